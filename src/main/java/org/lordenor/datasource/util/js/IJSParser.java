package org.lordenor.datasource.util.js;

import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

/**
 * Interface for simple parser for very restricted subset of JavaScript.
 * <p>
 * The purpose of a parser is to translate JavaScript objects expressed as
 * literals back into Java objects.
 */
public interface IJSParser {
    /**
     * Parse a stream and provide the resulting data as a Map.
     * 
     * @param stream input stream containing JavaScript text to be parsed
     * @return Map of parsed results
     * @throws Exception parsing problem
     */
    Map parseDataMap(InputStream stream) throws Exception;

    /**
     * Parse a stream and provide the resulting data as a single object.
     * 
     * @param stream input stream containing JavaScript text to be parsed
     * @return Object parsed results
     * @throws Exception parsing problem
     */
    Object parseDataStruct(InputStream stream) throws Exception;

    /**
     * Parse like the {@link #parseDataMap(InputStream)} method but reads
     * input using a Reader.
     * 
     * @param reader char stream containing JavaScript text to be parsed
     * @return Map of parsed results
     * @throws Exception parsing problem
     */
    Map parseDataMap(Reader reader) throws Exception;

    /**
     * Parse like the {@link #parseDataStruct(InputStream)} method but reads
     * input using a Reader.
     * 
     * @param reader char stream containing JavaScript text to be parsed
     * @return Object parsed results
     * @throws Exception parsing problem
     */
    Object parseDataStruct(Reader reader) throws Exception;

    /**
     * Indicates whether or not to preserve literal null values in the output.
     * 
     * @param yesNo true if literal null values are to be preserved
     */
    void preserveLiteralNulls(boolean yesNo);
}

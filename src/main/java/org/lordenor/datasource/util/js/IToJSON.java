package org.lordenor.datasource.util.js;

import java.io.IOException;
import java.io.Writer;

/**
 * Interface implemented by an object that can give itself as expressed in the JavaScript language.
 * 
 *
 */
public interface IToJSON {
    /** write the notation for invocation of in the JavaScript language
     * @param out the writer to receive the JavaScript text
     * @param jsTrans the translater in use
     * @throws UnconvertableException
     * @throws Exception other problem 
     * @throws IOException the IO problem
     */
    void toJSON(Writer out, JSTranslater jsTrans)  throws IOException, UnconvertableException, Exception;
}

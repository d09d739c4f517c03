/*
 * Declares an importer that reads records from a Reader into a datasource.
 */
package org.lordenor.datasource.interfaces;

import java.io.Reader;

public interface IDataImporter {
    public static final String LINE_NUMBER = "lineNumber__";
    long importToDataSource(Reader reader, String dataSourceId) throws Exception;
    

}

/*
 * Wraps Apache POI constructors so package callers get an empty XLSX workbook and rich text
 * strings through POI's Workbook and RichTextString interfaces.
 */
package org.lordenor.datasource.util;

import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class OOXMLDataExport {
	
	
	static Workbook getXSSFWorkbook() throws Exception{
		return new XSSFWorkbook();
	}

	static RichTextString getXSSFRichTextString(String str){
		return new XSSFRichTextString(str);
	}
	
	
	
}

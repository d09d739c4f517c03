package org.lordenor.datasource.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExcelFormulaParserTest {

	/** A formula field's functions and operators are renamed to Excel's before the export writes the formula. */
	@Test
	public void renamesToExcelNames() {
		assertEquals("power(A2,2)+rand()*B2+1", ExcelFormulaParser.transform("pow(A2,2)+random()*B2++"));
	}
}

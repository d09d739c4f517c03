package org.lordenor.datasource.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.LinkedMap;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.lordenor.datasource.DSField;
import org.lordenor.datasource.interfaces.IDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the first sheet of a workbook into a list of ordered maps, one per non-empty row, keyed by
 * resolved field names. Settings are kept on the instance, and importStream replaces the workbook,
 * header row and schema field list on each call.
 */
public class ExcelDataImport {

	private final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Static convenience method that configures a new instance and imports the
	 * stream. The schema argument is not applied to the import.
	 * 
	 * @param in
	 * @param schema
	 * @param columnRemap
	 * @param ignoreLeadingRows
	 * @param firstCol
	 * @param lastCol
	 * @param firstRowIsMetadata
	 * @return List
	 * @throws Exception
	 *             if stream missing, or parse fails in some other way.
	 */
	public static List importExcelStream(InputStream in, IDataSource schema,
			Map columnRemap, int ignoreLeadingRows, int firstCol,
			int lastCol, boolean firstRowIsMetadata) throws Exception {
		ExcelDataImport edi = new ExcelDataImport();
		edi.setIgnoreLeadingRows(ignoreLeadingRows);
		edi.setFirstRowMetadata(firstRowIsMetadata);
		edi.setFirstColumnToImport(firstCol);
		edi.setLastColumnToImport(lastCol);
		edi.setColumnRemap(columnRemap);
		return edi.importStream(in);
	}

	private int firstColumnToImport = 0;

	public int getFirstColumnToImport() {
		return firstColumnToImport;
	}

	public void setFirstColumnToImport(int firstColumnToImport) {
		this.firstColumnToImport = firstColumnToImport;
	}

	/**
	 * Exclusive upper bound on column index; MAX_VALUE means "up to the last cell of each row".
	 */
	private int lastColumnToImport = Integer.MAX_VALUE;

	/**
	 * With a header row and stopAtBlankHeader, the first missing header cell at or after the first
	 * import column caps the range, unless it lies past the configured limit. Example: headers in
	 * columns 0-3 with column 4 missing and a limit of 10 gives 4.
	 */
	public int getLastColumnToImport() {
		// Start at first column and stop at first blank header cell.
		if (shouldStopAtBlankHeader() && isFirstRowMetadata() && metadataRow != null) {
			// Needs metadataRow, so this only gives a header-based answer after importStream has
			// read the header row.
			for (int i = getFirstColumnToImport(); i < metadataRow
					.getLastCellNum(); i++) {
				if (metadataRow.getCell(i) == null) {
					if (i > lastColumnToImport) {
						// The blank header lies beyond the configured limit,
						// so the configured value applies.
						break;
					}
					return i; // First cell that has nothing in it ends
								// things.
				}
			}
		}
		return lastColumnToImport;
	}

	public void setLastColumnToImport(int lastColumnToImport) {
		this.lastColumnToImport = lastColumnToImport;
	}

	private int ignoreLeadingRows = 0;

	public int getIgnoreLeadingRows() {
		return ignoreLeadingRows;
	}

	public void setIgnoreLeadingRows(int ignoreLeadingRows) {
		this.ignoreLeadingRows = ignoreLeadingRows;
	}

	private boolean firstRowMetadata = true;

	public boolean isFirstRowMetadata() {
		return firstRowMetadata;
	}

	public void setFirstRowMetadata(boolean firstRowMetadata) {
		this.firstRowMetadata = firstRowMetadata;
	}

	private boolean stopAtBlankHeader = true;

	private IDataSource dataSource;

	private Map columnRemap;

	private InputStream in;

	private Row metadataRow;

	private List fields;

	public boolean shouldStopAtBlankHeader() {
		return stopAtBlankHeader;
	}

	public void setStopAtBlankHeader(boolean stopAtBlankHeader) {
		this.stopAtBlankHeader = stopAtBlankHeader;
	}

	public IDataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(IDataSource dataSource) {
		this.dataSource = dataSource;
	}

	public Map getColumnRemap() {
		return columnRemap;
	}

	public void setColumnRemap(Map columnRemap) {
		this.columnRemap = columnRemap;
	}

	public ExcelDataImport() {
	}

	public ExcelDataImport(InputStream in) {
		this();
		this.in = in;
	}

	public List importStream(InputStream in) throws Exception {
		this.in = in;
		return importStream();
	}

	private Workbook workbook;

	private DataFormat dataFormat;

	/**
	 * Extract records from excel file stream, using the first sheet within the
	 * document, and getting the first row to serve as field names.
	 * 
	 * @return A list of records from the excel document. The field names in
	 *         each record can be matched in names and case with fields from the
	 *         datasource passed in at set up time.
	 * @throws Exception
	 *             if stream missing, or parse fails in some other way.
	 */
	public List importStream() throws Exception {

		InputStream input = null;
		try {
			// A missing or empty stream is reported as an IOException carrying a fixed message,
			// and the original cause is dropped.
			input = DataUtils.isEmptyStream(in);
		} catch (IOException ex) {
			throw new IOException("No file provided");
		}

		workbook = WorkbookFactory.create(input);
		dataFormat = workbook.createDataFormat();
		Sheet sheet = workbook.getSheetAt(0);

		if (dataSource != null) {
			// Schema field names are used later by toFieldName to match case-insensitive header
			// names to the exact schema spelling.
			fields = dataSource.getFieldNames();
		}

		// Skipped rows come before the header, so with 2 ignored rows and a header row, the header
		// is row 2 and data starts at row 3.
		int start = getIgnoreLeadingRows();

		if (isFirstRowMetadata()) { // record first row as titles
			// getRow may return null for an undefined row, and then header-based naming is
			// skipped.
			metadataRow = sheet.getRow(start);
			start++;
		}

		List list = new ArrayList();

		// loop through rows
		for (int i = start; i <= sheet.getLastRowNum(); i++) {
			Row row = sheet.getRow(i);
			if (row != null) {
				Map record = new LinkedMap();
				// getLastCellNum is one past the last cell, so it serves as an exclusive bound,
				// the same as the configured last column.
				int lastCol = Math.min(getLastColumnToImport(), row
						.getLastCellNum());

				// loop through cells
				for (int j = getFirstColumnToImport(); j < lastCol; j++) {
					Cell cell = row.getCell(j);

					if (cell != null) {
						int cellType = cell.getCellType();

						if (cellType == Cell.CELL_TYPE_FORMULA) {
							// Formula cells are typed by their cached result, so values come from
							// the last calculation stored in the file and nothing is evaluated
							// here.
							cellType = cell.getCachedFormulaResultType();
						}

						Object value = null;

						switch (cellType) {
						case Cell.CELL_TYPE_STRING:
							value = cell.getStringCellValue();
							if (value == null) {
								continue;
							}
							if (((String) value).equals("")) {
							}
							break;
						case Cell.CELL_TYPE_NUMERIC:
							if (isDateCell(cell)) {
								value = cell.getDateCellValue();
							} else {
								double workVal = cell.getNumericCellValue();
								// Whole numbers become Long and others Double. For example, 3.0
								// gives 3L and 3.5 gives 3.5. Values beyond the long range
								// saturate in Math.round.
								if (workVal == Math.floor(workVal)) {
									// integer type
									value = new Long(Math.round(workVal));
								} else {
									value = new Double(workVal);
								}
							}
							break;
						case Cell.CELL_TYPE_BOOLEAN:
							value = new Boolean(cell.getBooleanCellValue());
							break;
						case Cell.CELL_TYPE_FORMULA:
							log.warn("Found cell claiming to be CELL_TYPE_FORMULA at cell ("
									+ i + ", " + j + ")");
							break;
						case Cell.CELL_TYPE_ERROR:
							log
									.warn("Found cell claiming to be CELL_TYPE_ERROR at cell ("
											+ i + ", " + j + ")");
							break;
						case Cell.CELL_TYPE_BLANK:
							break;
						}

						// Blank, error and unreadable cells add no key, so a record may lack
						// columns that other rows have.
						if (value != null) {
							// See if there is a remap value for column
							// identifier.
							record.put(getFieldName(cell), value);
						}
					}
				}

				// Rows whose cells all produced no value are dropped, so list positions do not
				// match sheet row numbers.
				if (record.size() != 0) {
					// don't add in empty records
					list.add(record);
				}
			}
		}

		return list;
	}

	/**
	 * Current implementation relies on either a match between a field name to
	 * the xls metadata (first row of data), or match the cell's number format.
	 * <p>
	 * First tries to match in schema, if available. Second, tries to match in
	 * spreadsheet properties, actual number format.
	 * 
	 * @param cell
	 * @return boolean
	 */
	protected boolean isDateCell(final Cell cell) {
		// Schema typing wins over cell formatting. A schema field of any non-date type forces
		// numeric reading even for a cell formatted as a date.
		bb: { // block placed at top to document this functionality.
			if (dataSource != null) {
				DSField field = getSchemaFieldForCell(cell);
				if (field != null) {
					if ("date".equals(field.getType())
							|| "datetime".equals(field.getType())
							|| "time".equals(field.getType())) {
						return true;
					} else {
						return false; // we have a non-date field.
					}
				}
			}
		}
		return isDateFormat(cell.getCellStyle().getDataFormat());
	}

	protected boolean isDateFormat(final short format) {

		String fmtString = dataFormat.getFormat(format);
		if (fmtString == null) {
			return false;
		}
		fmtString = fmtString.toUpperCase();
		// Heuristic on the format text only: any format containing YY, MM, DD or HH, in any case,
		// counts as a date.
		if (fmtString.contains("YY") || fmtString.contains("MM")
				|| fmtString.contains("DD") || fmtString.contains("HH")) {
			return true;
		}
		return false;
	}

	/**
	 * Resolves the field name for a cell: the matching schema field, if any,
	 * then a column remap by index or by header title, then the header title
	 * itself, and finally the spreadsheet column identifier.
	 * 
	 * @param cell
	 * @return String
	 */
	protected String getFieldName(final Cell cell) {
		bb: { // block placed at top to document this functionality.
			DSField field = getSchemaFieldForCell(cell);
			if (field != null) {
				return field.getName();
			}
		}
		int col = cell.getColumnIndex();
		if (columnRemap != null) {
			// Index remaps are looked up by String key, for example "3", as in getSchemaFieldForCell.
			if (columnRemap.get(col + "") != null) {
				return (String) columnRemap.get(col + "");
			}
			if (metadataRow != null) {
				// A missing or non-string header cell gives a null title.
				String title = headerTitle(col);
				if (title != null && columnRemap.get(title) != null) {
					return (String) columnRemap.get(title);
				}
			}
		}
		if (metadataRow != null) {
			String title = headerTitle(col);
			if (title != null) {
				return toFieldName(title);
			}
		}

		// Used when there is no header row or the header cell holds no string.
		return toSpreadsheetColumnId(col);
	}

	private String headerTitle(int col) {
		Cell header = metadataRow.getCell(col);
		if (header == null || header.getCellType() != Cell.CELL_TYPE_STRING) {
			return null;
		}
		return header.getStringCellValue();
	}

	/**
	 * Transforms a user entered title into a field name. For example,1st Name
	 * from an XLS file would be transformed to 1stName.
	 * <p>
	 * If spaces are in the name, eliminate them.
	 * 
	 * @param title
	 * @return String. The field name
	 */
	protected String toFieldName(String title) {
		String fieldName = "";

		title = title.trim();
		// Only titles containing a space are camel-cased. Spaces and hyphens are dropped, the next
		// character is uppercased and all others are lowercased. For example, "First Name" gives
		// "firstName", but "First-Name" is kept as is.
		if (title.contains(" ")) {
			boolean nextCap = false;
			for (int i = 0; i < title.length(); i++) {
				char char1 = title.charAt(i);
				if (char1 != ' ' && char1 != '-') {
					String charAt = title.substring(i, i + 1);
					fieldName = fieldName + ((nextCap) ? charAt.toUpperCase() : charAt.toLowerCase());
					nextCap = false;
				} else {
					nextCap = true;
				}
			} // end for
		} else {
			fieldName = title;
		}

		// Fix case of fields - if field found by string compare, make the
		// implied field the same as the defined field.
		if (fields != null) {
			String schemaFieldName;
			for (Iterator i = fields.iterator(); i.hasNext();) {
				schemaFieldName = (String) i.next();
				// Case-insensitive match returns the schema's spelling, so "firstname" becomes
				// "firstName" if the schema has it.
				if (schemaFieldName.toLowerCase().equals(
						fieldName.toLowerCase())) {
					return schemaFieldName;
				}
			}
		}

		return fieldName;
	}

	/**
	 * Translate a cell index to spreadsheet column identifier. For example the
	 * first column, index = 0, is A, and the 27th column, index = 26 is AA.
	 * 
	 * @param index
	 * @return String letter representation of the index.
	 */
	protected String toSpreadsheetColumnId(int index) {
		String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// Only handles two letters. Index 26 gives 1 and 0, which makes "AA", and index 51 makes
		// "AZ". Indexes of 702 and above go past "Z" in the first letter and throw.
		int firstIndex = index / 26;
		int secondIndex = (index) % 26;

		if (firstIndex == 0) {
			return letters.substring(secondIndex, secondIndex + 1);
		} else {
			return (letters.substring(firstIndex - 1, firstIndex) + letters
							.substring(secondIndex, secondIndex + 1));
		}
	}

	/**
	 * Matches a cell to the schema field, using column remaps, existing spread
	 * sheet meta data (first row, if set of processing the file as such), and
	 * matches to technical field names.
	 * 
	 * @param cell
	 * @return Matching field, or null if there is no field in the schema which
	 *         matches, or schema is null.
	 */
	protected DSField getSchemaFieldForCell(final Cell cell) {
		if (dataSource == null) {
			return null;
		}
		String remap = null;

		int col = cell.getColumnIndex();
		if (columnRemap != null) {
			// Index remaps are looked up by String key, for example "3", as in getFieldName.
			if (columnRemap.get(col + "") != null) {
				remap = (String) columnRemap.get(col + "");
			}
			if (metadataRow != null) {
				String title = headerTitle(col);
				// A title remap overrides an index remap. Without either, a title match is tried,
				// then the camel-cased title.
				if (title != null && columnRemap.get(title) != null) {
					remap = (String) columnRemap.get(title);
				} else if (title != null) {
					// Try to match title to schema field title.
					if (remap == null) {
						remap = matchFieldTitle(title);
					}
					// Use auto generated name when field matching fails.
					if (remap == null) {
						remap = toFieldName(title);
					}
				}
			}
		}
		// Reached also when there is no columnRemap, so header titles can still match schema
		// titles.
		if (remap == null && metadataRow != null) {
			// Try to match title to schema field title.
			remap = matchFieldTitle(headerTitle(col));
		}

		if (remap == null) {
			return null;
		}

		// if remap is a field name, this will work, otherwise it won't. Can
		// return null in either event
		return dataSource.getField(remap);
	}

	/**
	 * Determine if the title provided matches exactly a title of a field in the
	 * schema.
	 * 
	 * @param title
	 * @return If match produced, name of field which matched, otherwise null.
	 */
	protected String matchFieldTitle(String title) {
		if (title == null || dataSource == null) {
			return null;
		}
		DSField field;
		String fieldName;
		for (Iterator i = dataSource.getFieldNames().iterator(); i.hasNext();) {
			fieldName = (String) i.next();
			field = dataSource.getField(fieldName);
			// Exact, case-sensitive comparison against each field's title, and the first match in
			// getFieldNames order wins.
			if (title.equals(field.getTitle())) {
				return fieldName;
			}
		}
		return null;
	}

	public static void main(String[] args) {
	}
}

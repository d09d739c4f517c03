/*
 * Builds an Excel workbook from a list of records, as XLS through HSSF or XLSX through
 * OOXMLDataExport, and writes it out as bytes. getExportObject works in a fixed order: it chooses
 * columns and header titles, adds an optional title row, and reserves the header rows while
 * computing header spans. It then writes one row per record with values, formulas, styles and
 * background colors, followed by the footer, the header rows and the column widths. Cell styling
 * is merged from each record's "<field>$style" entries, the DataSource field properties and the
 * export settings, then turned into CellStyles, Fonts and DataFormats cached on the instance.
 * writeExportObject serializes the finished workbook to streams or writers.
 */
package org.lordenor.datasource.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.lordenor.datasource.DSField;
import org.lordenor.datasource.DataSource;
import org.lordenor.datasource.common.Reflection;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.configuration.Config;

/**
 * An instance holds the state of one export: the workbook, headers, header spans and caches, all
 * filled by getExportObject. Nothing here resets them, so the static entry points build a new
 * instance for every export.
 */
public class ExcelDataExport {
	
	private static Util.Logger log = Util.getLogger();
	
	/**
	 * Tokens are runs of word characters. In a formula such as "a * b", each token found in the
	 * formula's variable map is swapped for a cell reference, and every other token, such as
	 * function names and numbers, is copied unchanged.
	 */
	private static final Pattern WORD_PATTERN = Pattern.compile("\\w+");
	private static final String DEFAULT_EXCEL_FORMAT = "General";
	/**
	 * Pixel heights from the settings are multiplied by this to get row heights in twips, so a
	 * 30-pixel header becomes 450 twips.
	 */
	private static final float BASE_PIXELS_TO_TWIPS_MULTIPLIER = 15;
	private static float PIXELS_TO_TWIPS_MULTIPLIER;
	static {
		// When export.headerHeights.scale is set, the short cast cuts the scaled multiplier to a
		// whole number: a scale of 1.5 gives 22.5, stored as 22.
		Float f = Config.getGlobal().getFloat("export.headerHeights.scale");
		if(f != null) PIXELS_TO_TWIPS_MULTIPLIER = (short)(int)(BASE_PIXELS_TO_TWIPS_MULTIPLIER * f);
		else PIXELS_TO_TWIPS_MULTIPLIER = BASE_PIXELS_TO_TWIPS_MULTIPLIER;
	}
	
	private Workbook workbook;
	/**
	 * Set at the start of getExportObject. getAlignment, the header-span code and the
	 * number-format converter read its settings and currency symbol.
	 */
	private DataExport export;
	/**
	 * Header titles, one per export column. Header spans find their columns by index into this
	 * list, and rearrangeSpannedColumns and calcOtherFields may reorder it or rename entries.
	 */
	List<String> headers;
	/**
	 * exportSpans is decided by calcHeaderSpans and chooses between span output and a single
	 * header row. wrapHeaders comes from exportWrapHeaderTitles.
	 */
	private boolean exportSpans, wrapHeaders;
	/**
	 * Per-type default formats, consulted for Date values of DataSource fields that have no format
	 * of their own.
	 */
	private Config defaultformatsByType = Config.getGlobal().getSubtree("export.format.default");
	
	/**
	 * Matches HTML line-break tags such as <br>, <BR/> or <br />.
	 */
	protected Pattern pattern = Pattern.compile("<[Bb][Rr]\\s*/?>");
	
	/**
	 * Created once per export when headers are shown. Header cells choose the left, right or
	 * center variant by column alignment, and span title cells use the centered span style.
	 */
	CellStyle headerSpanStyle, headerStyle, headerLeftStyle, headerRightStyle, headerCenterStyle;
	/**
	 * Filled by calcHeaderSpans and calcOtherFields, then drawn by outputHeaderSpans after the
	 * data rows are written.
	 */
	List<HeaderSpan> headerSpans = new ArrayList<HeaderSpan>();
	
	/**
	 * Caches keyed by color string, style combination, font properties and format string. The
	 * cached CellStyle, Font and DataFormat objects are created by this instance's workbook, so
	 * they belong to that workbook alone.
	 */
	private Map colorCache = new HashMap();
	private Map styleCache = new HashMap();
	private Map fontCache = new HashMap();
	private Map formatCache = new HashMap();
	
	//CSS color names mapped to rgb() strings
	private static Map<String, String> colorMap = new HashMap<String, String>();
	
	/**
	 * Resolved by name through Reflection; setExportObject checks supplied objects against this
	 * type.
	 */
	public static Class getExportObjectType() throws ClassNotFoundException {
		return Reflection.classForName("org.apache.poi.ss.usermodel.Workbook");
	}
	
	/**
	 * This overload passes null settings and a null DataSource, so getExportObject starts from an
	 * empty settings map.
	 */
	static void exportResultSet(DataExport export, boolean xlsx, List dataRows, Map columnRemap,
		                         Writer writer) throws Exception {
		ExcelDataExport dataExport = new ExcelDataExport();
		dataExport.export(export, xlsx, dataRows, columnRemap, writer, null, null);
	}
	
	static void exportResultSet(DataExport export, boolean xlsx, List dataRows, Map columnRemap, 
		                        Writer writer, Writer secondWriter, Map settings, DataSource dataSource)
		                 throws Exception {
		ExcelDataExport dataExport = new ExcelDataExport();
		dataExport.export(export, xlsx, dataRows, columnRemap, writer, secondWriter, settings, dataSource);
	}
	
	static void exportResultSet(DataExport export, boolean xlsx, List dataRows, Map columnRemap,
            Writer writer, Writer secondWriter, OutputStream stream, OutputStream secondStream, Map settings, DataSource dataSource)
                 throws Exception {
		ExcelDataExport dataExport = new ExcelDataExport();
		dataExport.export(export, xlsx, dataRows, columnRemap, writer, secondWriter, stream, secondStream, settings, dataSource);
	}
	
	/**
	 * Writes the workbook bytes straight to the stream, skipping the char conversion used for
	 * writers.
	 */
	public static void exportResultSet(DataExport export, boolean xlsx, List dataRows,
			                            Map columnRemap, OutputStream out) throws Exception {
		ExcelDataExport dataExport = new ExcelDataExport();
		dataExport.export(export, xlsx, dataRows, columnRemap, out, null, null);
	}
	
	/**
	 * The narrower overloads all lead into the ten-argument export with unused destinations set to
	 * null. writeExportObject uses the writers when the first stream is null and the streams
	 * otherwise.
	 */
	void export(DataExport export, boolean xlsx, List dataRows, Map columnRemap, 
			     OutputStream out, Map settings, DataSource dataSource) throws Exception {
		export(export, xlsx, dataRows, columnRemap, null, null, out, null, settings, dataSource);
	}
	
	void export(DataExport export, boolean xlsx, List dataRows, Map columnRemap, 
			     Writer writer, Map settings, DataSource dataSource) throws Exception {
		export(export, xlsx, dataRows, columnRemap, writer, null, null, null, settings, dataSource);
	}
	
	void export(DataExport export, boolean xlsx, List dataRows, Map columnRemap, 
		     Writer writer, Writer secondWriter, Map settings, DataSource dataSource) throws Exception {
		export(export, xlsx, dataRows, columnRemap, writer, secondWriter, null, null, settings, dataSource);
	}

	/**
	 * The workbook is fully built before writing starts, so a failure while building throws before
	 * any output is produced.
	 */
	public void export(DataExport export, boolean xlsx, List dataRows, Map columnRemap, Writer writer,
		Writer secondWriter, OutputStream stream, OutputStream secondStream, Map settings, DataSource dataSource) throws Exception {
		Object exportObject = getExportObject(export, xlsx, dataRows, columnRemap, settings, dataSource);
		writeExportObject(exportObject, writer, secondWriter, stream, secondStream);
	}
		
	/**
	 * Returns the filled Workbook. columnRemap maps column names to header titles. dataRows
	 * entries are Maps, or objects of any kind when a DataSource is given to read their
	 * properties.
	 */
	public Object getExportObject(DataExport export, boolean xlsx, List dataRows, Map<String, String> columnRemap,
			                       Map settings, DataSource dataSource) throws Exception {   
		int row = 0;
		int col = 0;
		this.export = export;
		try {
			// XSSF classes are reached through OOXMLDataExport, so a missing OOXML jar shows up
			// here as NoClassDefFoundError and is rethrown as an explanatory Exception.
			if(xlsx) {
				try {
					workbook = OOXMLDataExport.getXSSFWorkbook();
				} catch(NoClassDefFoundError ncdfe) {
					throw new Exception("Trouble loading Apache POI OOXML classes - are the poi-ooxml and "+
							            "poi-ooxml-schemas .jar files deployed?  These are required in "+
							            "addition to the base POI .jar if you want to export in Excel "+
							            "2007 format", ncdfe);
				}
			} else {
				workbook = new HSSFWorkbook();
			}
	
			// Later steps read export.settings directly for alignments, spans and widths. When no
			// settings were given, the new empty map therefore also becomes export.settings if
			// that was unset.
			if(settings == null) {
				settings = new HashMap();
				if(export.settings == null) export.settings = settings;
			}
			wrapHeaders = DataUtils.getBoolean(settings, "exportWrapHeaderTitles");
			Sheet worksheet = workbook.createSheet();
	
			//obtain columns to export based on settings.order and columnRemap
			Collection columns;
			// With an explicit order, that list is the column list, and headers get the remapped
			// titles in the same order, falling back to the column name. For example, order [id,
			// qty] with remap {qty: Quantity} gives headers [id, Quantity].
			if(export.order != null) {
				columns = export.order;
				if(columnRemap != null) {
					headers = new ArrayList<String>();
					for(Iterator i = export.order.iterator(); i.hasNext(); ) {
						String col1 = (String)i.next();
						String v = columnRemap.get(col1);
						if(v != null) headers.add(v);
						else headers.add(col1);
					}
				} else {
					headers = new ArrayList<String>(columns);
				}
	
			} else {
				// Without an order, the remap map defines the columns: its keys are the columns
				// and its values, in the same iteration order, are the headers.
				if(columnRemap == null) columnRemap = export.getColumnNames(dataRows);
				columns = columnRemap.keySet();
				headers = new ArrayList<String>(columnRemap.values());
			}
	
			//optional title row above the headers
			row = 0;
			col = 0;
			
			// A non-empty exportHeader goes into row 0, merged across as many columns as there are
			// headers. An empty row follows, so the next content starts at row 2.
			String exportHeader = (String)settings.get("exportHeader");
			if(exportHeader != null && !exportHeader.equals("")) {
				Row xlRow = worksheet.createRow(row++);
				worksheet.addMergedRegion(new CellRangeAddress(0, 0, 0, headers.size() -1));
				Cell cell = xlRow.createCell(col, Cell.CELL_TYPE_STRING);
				cell.setCellValue(exportHeader);
				xlRow = worksheet.createRow(row++);
			}
			
			// exportHeaderless is parsed only when present; otherwise headers are shown.
			boolean headerless = false;
			int headerRow = 0;
			if(settings.get("exportHeaderless") != null)
				headerless = DataUtils.asBoolean(settings.get("exportHeaderless"), false);
			
			if(!headerless) {
				
				//Cell style defaults for header.
				headerSpanStyle = workbook.createCellStyle();
				headerSpanStyle.setAlignment(CellStyle.ALIGN_CENTER);
				headerSpanStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
				headerStyle = workbook.createCellStyle();
				headerStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
				headerLeftStyle = workbook.createCellStyle();
				headerLeftStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
				headerLeftStyle.setAlignment(CellStyle.ALIGN_LEFT);
				headerRightStyle = workbook.createCellStyle();
				headerRightStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
				headerRightStyle.setAlignment(CellStyle.ALIGN_RIGHT);
				headerCenterStyle = workbook.createCellStyle();
				headerCenterStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
				headerCenterStyle.setAlignment(CellStyle.ALIGN_CENTER);
				if(wrapHeaders) {
					headerSpanStyle.setWrapText(true);
					headerStyle.setWrapText(true);
					headerLeftStyle.setWrapText(true);
					headerRightStyle.setWrapText(true);
					headerCenterStyle.setWrapText(true);
				}
				
				// calcHeaderSpans returns the first row after any span rows, or the row unchanged
				// when there are no spans. That row becomes headerRow, which stays empty until
				// after the data rows, and data starts one row below it. With no title and one
				// level of spans with fields, the spans fill rows 0 and 1, headerRow is 1 and data
				// starts at row 2.
				row = calcHeaderSpans(worksheet, export, row);
				// Runs after span calculation because it needs exportSpans to decide between
				// renaming headers and adding vertical spans.
				calcOtherFields(worksheet, export, row);
				headerRow = row++;
			}

			// Write the output to the sheet
			List formulaFields = (List)settings.get("formulaFields");
			List formulaRemap = (List)settings.get("formulaRemap");
			String formulaText, newVar;
			Map vars, newVars, formula, indexedColumns = new HashMap();
			Integer index = 0;
			StringBuffer replaceBuffer;
			
			// Maps each column name to its position in columns, the index later used for formula
			// cell references.
			for(Iterator i = columns.iterator(); i.hasNext(); index++) {
				indexedColumns.put((String)i.next(), index);
			}
			
			FormulaEvaluator fe = null;
			Map formulas = new HashMap();
			if(formulaFields != null) {
				fe = workbook.getCreationHelper().createFormulaEvaluator();
					
				// Each variable is translated to the index of the column it names. A variable
				// whose column isn't exported drops the whole formula, leaving that column with
				// plain values. For example, formulaVars {p: price, q: qty} with columns [name,
				// price, qty] gives newVars {p: 1, q: 2}.
				for(int i = 0; i < formulaFields.size(); i++) {
					formula = (Map)formulaFields.get(i);
		
					vars = (Map)formula.get("formulaVars");
					newVars = new HashMap();
					boolean ignoreFormulaField = false;
					
					if(vars != null) {
						for(Iterator i2 = vars.entrySet().iterator(); i2.hasNext(); ) {
							Map.Entry<String, String> entry = (Map.Entry<String, String>)i2.next();
							String key = entry.getKey();
							
							if(!newVars.containsKey(key)) {
		                        Integer k = (Integer)indexedColumns.get(entry.getValue());
								if(k == null) {
									ignoreFormulaField = true;
									break;
		                        }
								newVars.put(key, k);
							}
						}
					}
					
					if(!ignoreFormulaField) {
						formula.put("newVars", newVars);
						formulas.put((String)formula.get("name"), formula);
					}
				}
			}

			Map record;
			// Reads the four background color settings once; each cell then asks for a color by
			// data-row and column number.
			BackgroundColors bgColors = new BackgroundColors(settings);
			
			// For XLS, the loop stops once 65536 sheet rows, header rows included, are used, which
			// is the HSSF row limit. XLSX has no cap here.
			for(Iterator datarowIter = dataRows.iterator(); 
			     datarowIter.hasNext() && (xlsx || row < 65536); ) {
				
				Object dataRow = datarowIter.next();
				// Records that are neither Maps nor readable through a DataSource are logged and
				// skipped, as are null property maps, so they leave no row.
				if(dataRow instanceof Map) 
					record = (Map)dataRow;
				else if(dataSource != null)
					record = dataSource.getProperties(dataRow);
				else {
					log.log(2, 2, "Either provide a collection of Maps or a "+
							"DataSource; can't export "+dataRow.getClass().getName());
					
					continue;
				}
				
				if(record == null) continue;
			    
				String v;
				col = 0;
				Row xlRow = worksheet.createRow(row++);
				col = 0;
			 
			    for(Iterator colIter = columns.iterator(); colIter.hasNext(); ) {
					String key = (String)colIter.next();
					// Entries named <field>$style carry styling for another column and are not
					// exported themselves. Skipping them before col++ means they take no sheet
					// column.
					if(key.indexOf("$style") != -1) {
						continue;
					}
					
					Object oValue = record.get(key);
					v = (oValue == null ? null: oValue.toString());
					Cell cell = null;
					
					// The companion entry is either a single style map or a list. A list of
					// several elements describes rich text: element 0 holds the whole value and
					// later elements hold styled fragments.
					Object auxValue = record.get(key + "$style");
					List styles = null;
					if(auxValue != null) {
						if(auxValue instanceof List) {
							styles = (List)auxValue;
						} else {
							styles = new ArrayList();
							styles.add(auxValue);
						}
					}
					
					// Must run before firstStyleElts is read, so that a rich-text cell gets its
					// fill from any fragment that has one.
					normalizeBackgroundColor(styles);
					Map firstStyleElts = null;
					if(styles != null) firstStyleElts = (Map)styles.get(0);
					
					// rawValue is the unformatted value behind a displayed string. It replaces the
					// value when a format applies (format, exportFormat, or dateFormatter on a
					// Date). A numeric rawValue also replaces a displayed string that itself
					// parses as a number: "1234" becomes the number, while "1,234" fails to parse
					// and stays text.
					if(firstStyleElts != null && firstStyleElts.get("rawValue") != null) {
						if(firstStyleElts.get("format") != null
				                || firstStyleElts.get("exportFormat") != null
				                || (firstStyleElts.get("dateFormatter") != null && firstStyleElts.get("rawValue") instanceof Date)){
							oValue = firstStyleElts.get("rawValue");		
						}
						
						//If it's a number, export the number instead of a string representation
						// of the number
						Object rawValue = firstStyleElts.get("rawValue");
						if(oValue instanceof String && rawValue instanceof Number) {
			                boolean exportNumber = true;
			                try {
			                    Double.parseDouble((String)oValue);
			                } catch(NumberFormatException nfe) {
			                    exportNumber = false;
			                }
			                
			                if(exportNumber) {
			                    oValue = rawValue;
			                }
						}
					}
					
					//Background color: exportDefaultBGColor / 
					//                   exportAlternateRowBGColor /
					//                   exportRowBGColors' /
					//                   exportColumnBGColors  - row/col #s start at 0
					int offset = 1 + (headerless ? 0 : (headerRow + 1));
					// The row number given to BackgroundColors counts data rows from 0. row has
					// already moved past this row, so with no title and headerRow 0, offset is 2.
					// The first data row is written at sheet row 1, row is then 2, and it gets
					// number 0.
					String bgColor = bgColors.getColorForCell(row - offset, col);
					// A background color from the settings never overrides one given in the cell's
					// own style data.
					if(bgColor != null) {
						if(firstStyleElts == null) 
							firstStyleElts = new HashMap();
						
						if(firstStyleElts.get("backgroundColor") == null) 
							firstStyleElts.put("backgroundColor", bgColor);
					}
									
					//If there's a formula for this column, assign it here.
					boolean formulaWasSet = false;
					formula = (Map)formulas.get(key);
					
					// Variables are rewritten as references to the current sheet row (row - 1,
					// since row has already advanced), then transformed by ExcelFormulaParser. For
					// example, text "p * q" with newVars {p: 1, q: 2} on sheet row index 3 becomes
					// "B4 * C4".
					if(formula != null) {
						formulaText = (String)formula.get("text");

						vars = (Map)formula.get("newVars");
						Matcher matcher = WORD_PATTERN.matcher(formulaText);
						replaceBuffer = new StringBuffer();

						while(matcher.find()) {
							Integer matchAsInt = (Integer)vars.get(matcher.group());
							if(matchAsInt != null) {
								newVar = (new CellReference(row-1, matchAsInt)).formatAsString();
								matcher.appendReplacement(replaceBuffer, newVar);
							}
						}
						matcher.appendTail(replaceBuffer);
						String transformedFormula = ExcelFormulaParser.transform(replaceBuffer.toString());
						
						// fe is non-null here, because formulas only gains entries when
						// formulaFields was given.
						cell = xlRow.createCell(col, Cell.CELL_TYPE_FORMULA);
						cell.setCellFormula(transformedFormula); 
						cell.setCellStyle(getCellStyle(firstStyleElts, false, null, oValue, col));
						
						// A formula that evaluates to an error is cleared and formulaWasSet stays
						// false, so the plain value is written into the same cell below.
						if(fe.evaluateFormulaCell(cell) == Cell.CELL_TYPE_ERROR){
							cell.setCellFormula(null); //blank out the cell
						} else {
							formulaWasSet = true;
						}
					}
					
					// field stays null without a DataSource, and for columns the DataSource
					// doesn't define.
					DSField field = null;
					if(dataSource != null)
						field = dataSource.getField(key);

					// No cell is created when there is neither a value nor style data, but col
					// still advances, so the cell stays blank.
					if(!formulaWasSet && (oValue != null || firstStyleElts != null)) {
						//Strings of fields unknown to the DataSource are converted to numbers
						// where possible; values starting with 0 are left alone as they are
						// likely item#s/identifiers.
						if(oValue instanceof String && 
							dataSource != null &&
							field == null &&
							((String)oValue).trim().indexOf("0") != 0) {
							
							// Only strings whose last character isn't a letter are tried. "12.5"
							// becomes 12.5 and "1e5" becomes 100000.0, while "3kg" stays text.
							// Strings starting with 0, such as "007" or "0.5", were already
							// excluded above.
							String work = ((String)oValue).trim();
							if(work.length() > 0) {
								char last = work.charAt(work.length() -1);
								if(!Character.isLetter(last)) {
									try {
										oValue = new Double((String)oValue);
									} catch(NumberFormatException e) {}
								}
							}	
						}
									
						// Numeric cells store the double value; the number format comes from the
						// style attached further down.
						if(oValue instanceof Number) {
							cell = xlRow.createCell(col, Cell.CELL_TYPE_NUMERIC);
							cell.setCellValue(((Number)oValue).doubleValue());
						} else if(oValue instanceof Date) {
							//Dates are written either as Excel date numbers or, with the
							// exportDatesAsFormattedString setting, as formatted Strings.
						if(DataUtils.getBoolean(settings, "exportDatesAsFormattedString")) {
								cell = xlRow.createCell(col, Cell.CELL_TYPE_STRING);
									Date dateValue = (Date)oValue;
								String dateAsString = null;
								// The format is the field's exportFormat, or else global
								// export.format.<type>, with datetime assumed for an untyped
								// field. With no field, or no format found, the value falls back
								// to DataUtils.fastDateFormat.
								if(dataSource != null && field != null) {
									String fmt = field.getProperty("exportFormat");
									if(fmt == null) {
										String type = field.getType();
										if(type == null) type = "datetime";
										
										Config formatsByType = Config.getGlobal().getSubtree("export.format");
										fmt = formatsByType.getString(type);
									} 
									
									if (fmt != null) {
										SimpleDateFormat sdf = new SimpleDateFormat(fmt);
										dateAsString = sdf.format(dateValue);
									}
								}
								
								if(dateAsString == null)
									dateAsString = DataUtils.fastDateFormat(dateValue);
									
								cell.setCellValue(dateAsString);
						} else {
								// DateUtil.getExcelDate gives an Excel serial number, which only
								// displays as a date once the style below attaches a date format.
								cell = xlRow.createCell(col, Cell.CELL_TYPE_NUMERIC);
							double jvDoubleDate = DateUtil.getExcelDate((Date)oValue);
							cell.setCellValue(jvDoubleDate);
						}
						} else if(oValue instanceof Collection) {
							//Collection values without a separator defined are treated as strings.
							String newString = null;
							// When the field is multiple and has a multipleValueSeparator,
							// elements are joined with it and null elements are skipped: [a, null,
							// b] with ", " gives "a, b". Otherwise, or when every element is null,
							// the collection's toString is used.
							if(dataSource != null && 
								dataSource.getField(key) != null) {
								
								String separator = field.getProperty("multipleValueSeparator");
								if(separator != null && 
							            field.isMultiple()) {
									Iterator colOValuesIter = ((Collection)oValue).iterator();
									while(colOValuesIter.hasNext()) {
							        	Object colObj = colOValuesIter.next();
										if(colObj == null) continue;
										
										if(newString == null) newString = colObj.toString();
										else {
											newString = newString + separator + colObj.toString();
										}
									}
								}
							}
							
							if(newString == null) {
								newString = (oValue == null ? null : oValue.toString());
							}
							
							cell = xlRow.createCell(col, Cell.CELL_TYPE_STRING);
							cell.setCellValue(newString);					
					} else {
								cell = xlRow.createCell(col, Cell.CELL_TYPE_STRING);
						cell.setCellValue(oValue == null ? null : oValue.toString());
							}
	        		 
							
	        		// Style data may be wrapped as {style: {...}}; the inner map is what
	        		// getCellStyle reads.
	        		if(firstStyleElts != null) {
	        			if(firstStyleElts.get("style") != null)
							firstStyleElts = (Map)firstStyleElts.get("style");
								
	        			// A date with no format in its style data falls back to the toString date
	        			// format; reassigning oValue has no further effect on the already written cell.
	        			if(oValue instanceof Date) {	
							//There are three ways to label a date:
							 // exportFormat, format, dateFormatter
	        				String dsfFormat = null;
							dsfFormat = (String)firstStyleElts.get("exportFormat");
							if(dsfFormat == null) dsfFormat = (String)firstStyleElts.get("format"); 
							if(dsfFormat == null) 
									dsfFormat = (String)firstStyleElts.get("dateFormatter");
							
							if(dsfFormat != null) {
								cell.setCellStyle(getCellStyle(firstStyleElts, false, null, oValue, col));
							}
							else {
								cell.setCellStyle(getCellStyle(firstStyleElts, true, "toString", oValue, col));
								oValue = v;
							}
		        		} else {
	        				cell.setCellStyle(getCellStyle(firstStyleElts, 
												                   false, null, oValue, col));
	        			}
	        		} else if(oValue instanceof Date || oValue instanceof Number) {
						// With no cell style data, the format comes from the field: exportFormat,
						// then format, and for dates dateFormatter, the per-type default and
						// finally toString. A Number with no format passes dsfFormat null with
						// justApplyFormat true, which getCellStyle turns into General. A Date of
						// an unknown field reaches the toString pattern by the same route.
						String dsfFormat = null;
						
						if(dataSource != null) {
							if(field != null) {
								dsfFormat = field.getProperty("exportFormat");
								if(dsfFormat == null) dsfFormat = field.getProperty("format");
								if(dsfFormat == null && oValue instanceof Date) 
									dsfFormat = field.getProperty("dateFormatter");  
								if(dsfFormat == null && oValue instanceof Date) {
									dsfFormat = defaultformatsByType.getString(field.getType());
		                            
									if(dsfFormat == null) 
										dsfFormat = "toString";
								}
							}
						} else if(oValue instanceof Date) {
							dsfFormat = "toString";
						}

						cell.setCellStyle(getCellStyle(firstStyleElts, true, dsfFormat, oValue, col));
					} else {
						cell.setCellStyle(getCellStyle(firstStyleElts, false, null, oValue, col));
					}
					
						// With several style elements, the plain value is replaced by rich text
						// built from v, the value's string form before any conversion, so that
						// each fragment keeps its own font.
						if(styles != null && styles.size() > 1) {
							cell.setCellValue(buildRichTextString(styles, v));						
						}
					}
					col++;
				}
			}
			
			// Only logged; the workbook keeps the rows that fit.
			if(!xlsx && row >= 65536)
				log.log(2, 2, 
					     "Dataset contains more than 65535 rows, making " + 
					     "it too large for the XLS format.  Exporting just " + 
					     "the first 65535 rows");
			
			
			//Add footer into further rows.
			String exportFooter = (String)settings.get("exportFooter");
	
			// The footer goes two rows past the last data row, with the row in between left empty,
			// and is merged across the header width. For XLS it is dropped once row has reached
			// 65535.
			if(exportFooter != null && !exportFooter.equals("")) {
				if(xlsx || row < 65535) {
					Row xlRow = worksheet.createRow(row++);
					xlRow = worksheet.createRow(row);
					worksheet.addMergedRegion(new CellRangeAddress(row, row, 0, headers.size() -1));
					Cell cell = xlRow.createCell(0, Cell.CELL_TYPE_STRING);   
					cell.setCellValue(exportFooter);
				}
			}

			if(!headerless) {
				// The single header row is written last into the row reserved as headerRow. When
				// header spans are enabled, outputHeaderSpans draws all header rows instead.
				if(!exportSpans) {
					// create header row
					Row xlRow = worksheet.createRow(headerRow);
					// exportHeaderHeight must be a Long holding pixels. It is scaled to twips, so
					// 30 pixels gives 450 twips at the default multiplier.
					if(settings.get("exportHeaderHeight") != null) {
						int pixelHeight = ((Long)settings.get("exportHeaderHeight")).intValue();
						xlRow.setHeight((short)(int)(pixelHeight * PIXELS_TO_TWIPS_MULTIPLIER));
					}
					col = 0;
					// Headers naming $style entries are skipped without advancing col, as in the
					// data loop.
					for(Iterator i = headers.iterator(); i.hasNext(); ) {
						String header = (String)i.next();
						if(header.indexOf("$style") != -1) {
							continue;
						}
						
						if(header != null) {
							Cell cell = xlRow.createCell(col, Cell.CELL_TYPE_STRING);
							cell.setCellValue(header);
							// The alignment comes from element 0 of the column's exportAlignments
							// entry. When none is set, the cell keeps the plain vertically
							// centered header style.
							short alignment = getAlignment(col, true);
							switch(alignment) {
								case CellStyle.ALIGN_LEFT:
									cell.setCellStyle(headerLeftStyle);
									break;
								case CellStyle.ALIGN_RIGHT:
									cell.setCellStyle(headerRightStyle);
									break;
								case CellStyle.ALIGN_CENTER:
									cell.setCellStyle(headerCenterStyle);
									break;
									default:
									cell.setCellStyle(headerStyle);
									break;
							}
						}
						col++;
					}
				} else {
					outputHeaderSpans(worksheet);
				}
			}
	
			// exportFieldPixelWidths must be a list of Long pixel widths, one per column, used
			// with the Double exportWidthScale. POI widths are in 1/256 of a character, so 100 px
			// at scale 0.1 gives 2560, ten characters. A width of -1 auto-sizes that column
			// instead.
			if(export.settings.get("exportFieldPixelWidths") instanceof List) {
				List pxWidths = (List)export.settings.get("exportFieldPixelWidths");
	     		float scale = ((Double)export.settings.get("exportWidthScale")).floatValue();
				
				for(int i = 0; i < columns.size(); i++) {
					int numPx = ((Long)pxWidths.get(i)).intValue();
					if(numPx != -1) {
			     		worksheet.setColumnWidth(i, (int)(numPx * 256 * scale));
					} else {
						worksheet.autoSizeColumn(i);
					}
				}
			} else {
				// Without pixel widths every column is auto-sized. A failure on one column is
				// ignored so the rest still get sized.
				for(int i = 0; i < columns.size(); i++) {
					try {
						worksheet.autoSizeColumn(i);
					} catch(Exception e) {
	
					}
				}
			}
		} catch(Throwable t) {
			// The stack trace is printed in every case. Errors such as NoClassDefFoundError are
			// wrapped in an Exception, so callers handle only Exception.
			t.printStackTrace();
			if(t instanceof Exception) throw (Exception)t;
			throw new Exception(t);
		}
		return workbook;
	}
	
	/**
	 * Checks exportObject against the class of the workbook field but serializes the workbook
	 * field itself, so getExportObject or setExportObject must have run on this instance first.
	 * The second destination gets a separate full write of the same workbook.
	 */
	public void writeExportObject(Object exportObject, Writer writer, Writer secondWriter, 
			 OutputStream stream, OutputStream secondStream) throws Exception {
		if(!workbook.getClass().isAssignableFrom(exportObject.getClass()))
			throw new Exception("The supplied export object is of type " +
												exportObject.getClass().getName() + ".  We were " +
												"expecting an object of type " +
												workbook.getClass().getName() + " (or a subclass)");
										 
		//Write the output
		if(stream == null) {
			// Each byte becomes the char with its unsigned value 0..255, so byte -1 becomes char
			// 255, with no charset decoding involved.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			workbook.write(bos);
			byte[] byteArray = bos.toByteArray();
			char[] charArray = new char[byteArray.length];
			for(int j = 0; j < byteArray.length; j++)
				charArray[j] =  (char)(byteArray[j] & 0xff);
						
			writer.write(charArray);
			if(secondWriter != null)
				secondWriter.write(charArray);
		} else {
			workbook.write(stream);
			if(secondStream != null) {
				workbook.write(secondStream);
			}
		}
	}

	/**
	 * Accepts any Workbook implementation, so a workbook supplied by the caller can then be
	 * written by writeExportObject.
	 */
	public void setExportObject(Object exportObject) throws Exception {
		if(!getExportObjectType().isAssignableFrom(exportObject.getClass()))
			throw new Exception("The supplied export object is of type " +
												exportObject.getClass().getName() +	".  We were " +
												"expecting an object of type " +
												getExportObjectType().getName() + " (or a subclass)");
		workbook = (Workbook)exportObject;
	}
	
	/**
	 * Changes only rich-text style lists, where element 0 has a value. If element 0's style has no
	 * backgroundColor, the first one found in any element's style is copied into element 0's
	 * style, which is created when missing. The cell fill is taken from element 0 alone.
	 */
	private void normalizeBackgroundColor(List styles) {
		if(styles == null) return;
		Map firstElt = (Map)styles.get(0);
		if(firstElt.get("value") == null) return;
		firstElt = (Map)firstElt.get("style");
		
		if((firstElt != null && firstElt.get("backgroundColor") != null)) return;
		Map element;
		Map style;
		for(int i = 0; i < styles.size(); i++) {
			element = (Map)styles.get(i);
			style = (Map)element.get("style");
			if(style != null && style.get("backgroundColor") != null) {
				if(firstElt == null) {
					firstElt = (Map)styles.get(0);
					firstElt.put("style", new HashMap());
					firstElt = (Map)firstElt.get("style");
				}
				firstElt.put("backgroundColor", style.get("backgroundColor"));
				return;
			}
		}
	}
	
	/**
	 * Maps a color string to the index of the nearest HSSF palette color, measuring distance as
	 * the sum of absolute differences of the rgbToHsl values. Those values stay within 0..239 for
	 * hue and 0..40 for saturation and lightness, so any palette entry beats the starting distance
	 * of 960. Results are cached per color string.
	 */
	private short getClosestColor(String color) {
		if(colorCache.get(color) != null) return ((Short)colorCache.get(color)).shortValue();
		
		int[] rgbTriplet = parseColorString(color);
		int[] hslTriplet = rgbToHsl(rgbTriplet[0], rgbTriplet[1], rgbTriplet[2]);
		
		Map colorMap = HSSFColor.getIndexHash();
		float delta = 960;
		short colorCode = 64;
		
		for(Iterator i = colorMap.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry)i.next();
			Integer key = (Integer)entry.getKey();
			HSSFColor xColor = (HSSFColor)entry.getValue();
			short[] triplet = xColor.getTriplet();
			int[] xTriplet = rgbToHsl(triplet[0], triplet[1], triplet[2]);
			
			float hueDelta = Math.abs(hslTriplet[0] - xTriplet[0]);
			float satDelta = Math.abs(hslTriplet[1] - xTriplet[1]);
			float lumDelta = Math.abs(hslTriplet[2] - xTriplet[2]);
			
			if(hueDelta + satDelta + lumDelta < delta) {
				delta = hueDelta + satDelta + lumDelta;
				colorCode = key.shortValue();
			}
		}
		
		colorCache.put(color, new Short(colorCode));
		return colorCode;
	}
	
	/**
	 * Returns hue, saturation and lightness in 240 and 40 steps. Hue is the usual 0..6 sector
	 * value times 40, with negatives wrapped by adding 240; saturation and lightness are
	 * multiplied by 40; all three are rounded. Pure red (255, 0, 0) gives [0, 40, 20], and pure
	 * blue (0, 0, 255) gives [160, 40, 20].
	 */
	private int[] rgbToHsl(int r, int g, int b) {
		double hr = r / 255.0;
		double hg = g / 255.0;
		double hb = b / 255.0;
		double hmin = Math.min(Math.min(hr, hg), hb);
		double hmax = Math.max(Math.max(hr, hg), hb);
		double delta = hmax - hmin;
		double h = 0.0;
		double s = 0.0;
		double l = 0.0;
		l = (hmax + hmin) / 2;
		
		// Grays have equal channels, so hue and saturation are 0 and only lightness varies.
		if(hmax == hmin) {
			s = 0;
			h = 0;
		} else {
			if(l < 0.5) 
				s = (hmax - hmin) / (hmax + hmin);
			else
				s = (hmax - hmin) / (2.0 - hmax - hmin);
			
			if(hr == hmax)
				h = (hg - hb) / delta;
			else if(hg == hmax)
				h = 2.0 + (hb - hr) / delta;
			else
				h = 4.0 + (hr - hg) / delta;
		}
		
		h = Math.floor(h * 40 + 0.5);
		if(h < 0) h += 240;
		s = Math.floor(s * 40 + 0.5);
		l = Math.floor(l * 40 + 0.5);
		
		int[] rtnVal = new int[]{
			(int)h, (int)s, (int)l
		};
		return rtnVal;
	}
	
	/**
	 * Builds or reuses a CellStyle for a color, background, format and column alignment. The style
	 * data's format, then dateFormatter, take precedence over dsfFormat. justApplyFormat forces a
	 * data format even when format is null, letting the value type pick a default. Every style is
	 * set to wrap text.
	 */
	private CellStyle getCellStyle(Map cellStyleElements, boolean justApplyFormat,
			                        String dsfFormat, Object oValueToFormat, int col) {
		Font thisFont = null;
		CellStyle newStyle = null;
		DataFormat xlFormat = null;
		
		String format = null;
		String color = null;
		String backgroundColor = null;
		short alignment = getAlignment(col, false);

		if(cellStyleElements != null) {
	    	color = (String)cellStyleElements.get("color");
			backgroundColor = (String)cellStyleElements.get("backgroundColor");
	    	format = (String)cellStyleElements.get("format");
			if(format == null) format = (String)cellStyleElements.get("dateFormatter");
		}
		
		if(format == null) {
			format = dsfFormat;
		}
		
		// Cache key over the properties that shape the style. A cell with only a #f00 background,
		// in a column without alignment, gives "color:null,bg#f00,format:null,align:-32768".
		String combo = "color:" + color + ",bg" + backgroundColor + ",format:" +
			            format + ",align:" + alignment;
		if(styleCache.get(combo) != null) {
			newStyle = (CellStyle)styleCache.get(combo);
		} else {
			thisFont = getFont(cellStyleElements);
			
			if(format != null || justApplyFormat) {
				// DataFormat objects are cached per format string, null included; the format index
				// is looked up below.
				if(formatCache.get(format) != null) {
					xlFormat = (DataFormat)formatCache.get(format);
				} else {
					xlFormat = workbook.createDataFormat();
					formatCache.put(format, xlFormat);
				}
			} 
			newStyle = workbook.createCellStyle();
			if(backgroundColor != null) {
				newStyle.setFillForegroundColor(getClosestColor(backgroundColor));
				newStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
			}
			if(thisFont != null) newStyle.setFont(thisFont);
			// Named date formatters are tried first. Otherwise the format is treated as a number
			// pattern for Number values and as a date pattern for anything else. A null format
			// becomes General or the toString date pattern respectively.
			if(xlFormat != null) {
				//Convert the supplied format to an Excel format if possible,
				// falling back to the toString() formatter if no Excel
				// format can be found.
				String excelFormat = excelFormatFromLordeNorDSDateFormatter(format);
				
				if(excelFormat == null) {
					if(oValueToFormat instanceof Number) {
						excelFormat = 
							excelFormatFromLordeNorDSNumberFormat(format);
					} else {
						excelFormat = 
							excelFormatFromLordeNorDSDateFormat(format);
					}
				}
				short formatIndex = 
						xlFormat.getFormat(excelFormat);
				newStyle.setDataFormat(formatIndex);
			}
			// Short.MIN_VALUE from getAlignment means no alignment is configured, so the default
			// is kept.
			if(alignment != Short.MIN_VALUE) 
				newStyle.setAlignment(alignment);
			newStyle.setWrapText(true);
			styleCache.put(combo, newStyle);
		}
		return newStyle;
	}

	/**
	 * exportAlignments holds, per column index, a two-element list of header and cell alignment
	 * names. Any other name, or a missing entry, yields Short.MIN_VALUE.
	 */
	private short getAlignment(int col, boolean isHeader) {
		String simpleAlign = null;
		List align = (List)export.settings.get("exportAlignments");
		if(align != null) {
			align = (List)align.get(col);
			if(align != null) {
				simpleAlign = (String)align.get(isHeader ? 0 : 1);
			}
		}
		
		short alignment = Short.MIN_VALUE;
		if("left".equals(simpleAlign)) {
			alignment = CellStyle.ALIGN_LEFT;
		} else if("right".equals(simpleAlign)) {
			alignment = CellStyle.ALIGN_RIGHT;
		} else if("center".equals(simpleAlign)) {
			alignment = CellStyle.ALIGN_CENTER;
		}
		return alignment;
	}

	/**
	 * Returns null unless the style data sets at least one of color, fontFamily, fontWeight,
	 * fontSize or fontStyle. Fonts are cached on the concatenated values, with nulls included as
	 * text: color "red" alone gives the key "rednullnullnullnull".
	 */
	private Font getFont(Map cellStyleElements) {
		Font thisFont = null;
		String color = null;
		String fontFamily = null;
		String fontWeight = null;
		String fontSize = null;
		String fontStyle = null;

		if(cellStyleElements != null) {
			color = (String)cellStyleElements.get("color");

			fontFamily = (String)cellStyleElements.get("fontFamily");
			fontWeight = (String)cellStyleElements.get("fontWeight");
			fontSize = (String)cellStyleElements.get("fontSize");
			fontStyle = (String)cellStyleElements.get("fontStyle");

			if(color != null || fontFamily != null || fontWeight != null || fontSize != null || fontStyle != null) {
				String key = (new StringBuffer()).append(color).append(fontFamily)
					.append(fontWeight).append(fontSize).append(fontStyle).toString();

				if(fontCache.get(key) != null) {
					thisFont = (Font)fontCache.get(key);
				} else {
					thisFont = workbook.createFont();
					if(color != null)
						thisFont.setColor(getClosestColor(color));
					if(fontFamily != null)
						thisFont.setFontName(mapFontFamily(fontFamily));
					if(fontWeight != null) 
						thisFont.setBoldweight(mapFontWeight(fontWeight));
					if(fontSize != null) 
						thisFont.setFontHeightInPoints(mapFontSize(fontSize));
					if(fontStyle != null)
						thisFont.setItalic(isFontItalic(fontStyle));
					fontCache.put(key, thisFont);
				}
			}
		}
		return thisFont;
	}
	
	protected String mapFontFamily(String cssFontName) {
		//Overrideable mapping between requested CSS font and local equivalent.
		return cssFontName;
	}
	
	/**
	 * Bold for bold, bolder, or a string between "500" and "900" in string order, so "600" is bold
	 * and "400" is normal.
	 */
	protected short mapFontWeight(String fontWeight) {
		if("bold".equals(fontWeight) || "bolder".equals(fontWeight) || 
			("500".compareTo(fontWeight) <= 0 && "900".compareTo(fontWeight) >= 0)) {
			return Font.BOLDWEIGHT_BOLD;
		}
		return Font.BOLDWEIGHT_NORMAL;
	}
	
	/**
	 * The size must be a plain integer number of points; text with units such as "12px" throws
	 * NumberFormatException out of the export.
	 */
	protected short mapFontSize(String fontSize) {
		return Short.parseShort(fontSize);
	}
	
	protected boolean isFontItalic(String fontStyle) {
		if("italic".equals(fontStyle) || "oblique".equals(fontStyle))
			return true;
		return false;
	}

	/**
	 * Translates named date formatters to Excel patterns and returns null for any other name,
	 * which sends getCellStyle on to pattern conversion.
	 */
	private String excelFormatFromLordeNorDSDateFormatter(String scFormatter) {
		String excelFormat = null;
		if("toUSShortDate".equals(scFormatter)) {
			excelFormat = "MM/DD/YYYY";
		} else if("toUSShortDateTime".equals(scFormatter)
				|| "toUSShortDatetime".equals(scFormatter)) {
			excelFormat = "MM/DD/YYYY HH:MM";
		} else if("toEuropeanShortDate".equals(scFormatter)) {
			excelFormat = "DD/MM/YYYY";
		} else if("toEuropeanShortDateTime".equals(scFormatter)
				|| "toEuropeanShortDatetime".equals(scFormatter)) {
			excelFormat = "DD/MM/YYYY HH:MM";
		} else if("toEuropeanShortDateTime".equals(scFormatter)) {
			excelFormat = "DD/MM/YYYY HH:MM";
		} else if("toJapanShortDate".equals(scFormatter)) {
			excelFormat = "YYYY/MM/DD";
		} else if("toJapanShortDateTime".equals(scFormatter)
				|| "toJapanShortDatetime".equals(scFormatter)) {
			excelFormat = "YYYY/MM/DD HH:MM";
		} else if("toSerializeableDate".equals(scFormatter)) {
			excelFormat = "YYYY-MM-DD HH:MM:SS";
		} else if("toDateStamp".equals(scFormatter)) {
			excelFormat = "YYYYMMDDTHHMMSS";
		} else if("toString".equals(scFormatter)) {
			excelFormat = "DDD MMM DD YYYY HH:MM:SS";
		}
		return excelFormat;
	}
	
	/**
	 * Converts a date pattern to Excel syntax by replacing every lowercase a with AM/PM and runs
	 * of E with ddd or dddd. Other letters pass through unchanged.
	 */
	private String excelFormatFromLordeNorDSDateFormat(String scFormat) {
		if(scFormat == null) {
			//Return as the toString() formatter.
			return excelFormatFromLordeNorDSDateFormatter("toString");
		} else {
			String excelFormat = scFormat;
			//Warn about formatting elements Excel doesn't support
			if(excelFormat.matches("YY?Y?Y?|LL?L?L?|CC?|cc?|w?|D?|u") || excelFormat.indexOf('\u2030') != -1) 
				log.log(2, 2, "Date format \"" + scFormat + 
							 "\" contains formatting elements that are " + 
					         "not supported by Excel.  See the client-side " +
						     "documentation for the \"exportFormat\" " + 
					         "DataSource property");	
			
			// EEEE must be replaced before the shorter E pattern; in the other order, EEEE would
			// match as EEE plus E and become dddddd. For example, "EEE, MMM d h:mm a" becomes
			// "ddd, MMM d h:mm AM/PM".
			excelFormat = excelFormat.replaceAll("a", "AM/PM");
			excelFormat = excelFormat.replaceAll("EEEE", "dddd");
			excelFormat = excelFormat.replaceAll("EE?E?", "ddd");
			return excelFormat;
		}
	}
	
	/**
	 * Converts a DecimalFormat pattern to an Excel number format; a null pattern gives General.
	 */
	private String excelFormatFromLordeNorDSNumberFormat(String scFormat) {
		if(scFormat == null) {
			return DEFAULT_EXCEL_FORMAT;
		} else{
			String excelFormat = scFormat;
			//Number formatter is expected to be in DecimalFormat format (JavaDoc)
			// There are some differences between that and what Excel accepts,
			// so fix 'em up here. 			
	
			if(excelFormat.indexOf('\u2030') != -1) { 
				log.log(2, 2, "Number format \"" + scFormat + 
							 "\" contains formatting elements that are " + 
						     "not supported by Excel.  See the client-side " +
							 "documentation for the \"exportFormat\" " + 
							 "DataSource property");
				// After the warning, the per-mille sign is replaced by a space.
				excelFormat = excelFormat.replace('\u2030', ' ');
			}
			
			//First handle the currency symbol (\u00a4), which needs 
			// to be replaced with the appropriate symbol for the export. 
			
			excelFormat = excelFormat.replace("\u00a4", export.currencySymbol);
			
			//Wrap every run of characters that aren't pattern characters
			// (#0.%,;$+(:^'{<=-)!&~}> ) in double-quotes, then turn single
			// apostrophes into double-quotes.
	
			excelFormat = excelFormat.replaceAll("[^#0\\.%,;\\$\\+\\(:\\^'\\{" 
					+ "<=\\-\\)!&~}> ]+", "\"$0\"");
			// Lone apostrophes become double quotes; doubled ones are left for the next step,
			// which turns '' into a literal apostrophe.
			excelFormat = excelFormat.replaceAll("(?<!')'(?!')", "\""); 
			//now unescape the escaped single-quotes
			excelFormat = excelFormat.replace("''", "'"); 
			
			//JavaDoc says that number patterns can start with a comma, but Excel
			// doesn't like that.  Prepend a # to a leading comma and to any comma
			// not preceded by a quote, period, # or 0.
			excelFormat = excelFormat.replaceAll("^,|(?<![\".#0]),", "#$0");
			// Worked through: "¤#,##0 units" with currency symbol "$" becomes $#,##0 "units". The
			// dollar sign is a pattern character, so only the word is quoted, and the comma
			// follows # so it is untouched. A leading comma, as in ",##0", becomes "#,##0".
			return excelFormat;
		}
	}
	
	/**
	 * Applies each fragment's font to consecutive ranges after element 0's text, so value must
	 * start with element 0's text and continue with the fragments in order. For example, element
	 * texts "Total: " and "42" put element 1's font on characters 7 to 9 of "Total: 42". Fragments
	 * without font properties advance the position without styling.
	 */
	private RichTextString buildRichTextString(
        List arrayStyles, String value
    ) throws Exception {
		RichTextString myRXString = workbook.getCreationHelper().createRichTextString(value);

	    //Element 0 holds the leading text; fonts are applied to the following
	    //elements' text in sequence.
	    String wholeValue = (String)((Map)arrayStyles.get(0)).get("value");
	    Map element;
	    int j = wholeValue.length();
	    Font f;
	    
	    for(int i = 1; i < arrayStyles.size(); i++) {
	    	element = (Map)arrayStyles.get(i);
	    	String subString = (String)element.get("value");
    		element = (Map)element.get("style");
    		
	    	f = getFont(element);
	    	
	    	if(f != null) {
	    		myRXString.applyFont(j, j + subString.length(), f);	
	    	}
	    	j+=subString.length();
	    }
	
		return myRXString;
	}
	
	/**
	 * Returns the three channel values, or null after logging when the string can't be parsed. CSS
	 * names resolve through colorMap case-insensitively, and "#f0c" expands to "#ff00cc", giving
	 * [255, 0, 204].
	 */
	private int[] parseColorString(String pColor) {
		//Accepts CSS color names, #RGB, #RRGGBB and rgb(...) values.
		String color = pColor;
		if(color == null) 
			return null;
		
		int[] result = new int[3];
		
		if(colorMap.containsKey(color.toLowerCase()))
			color = colorMap.get(color.toLowerCase());
		
		if(color.charAt(0) == '#') {
			//If the color is only 3 characters long (ignoring the initial #),
			// expand it to be six characters long by repeating each character 
			// twice.
			if(color.length() == 4) {
				char[] chars = 
					{'#', color.charAt(1), color.charAt(1),
					 color.charAt(2), color.charAt(2),
					 color.charAt(3), color.charAt(3)};
				
				color = new String(chars);
			}
			
			if(color.length() != 7) {
				log.log(2, 2, "Unable to parse color " + 
						 pColor);
				return null;
			}
			
			try {
				result[0] = Integer.parseInt(color.substring(1,3), 16);
				result[1] = Integer.parseInt(color.substring(3,5), 16);
				result[2] = Integer.parseInt(color.substring(5), 16);
				return result;
			} catch(NumberFormatException nfe) {
				log.log(2, 2, "Unable to parse color " + 
						 pColor);
				return null;
			}
		} else if(color.startsWith("rgb(")) {
			// Strips "rgb(" and the final character, then splits on commas: "rgb(255, 0, 0)" gives
			// 255, 0 and 0.
			color = color.substring(4, color.length() - 1);
			
			String[] triplet = color.split(",");
			for(int k = 0; k < triplet.length; k++) triplet[k] = triplet[k].trim();
			if(triplet.length != 3) {
				log.log(2, 2, "Unable to parse color " + 
						 pColor);
				return null;
			}
			
			try {
				// The first component alone decides whether percentages are used; each percentage
				// is multiplied by 2.55 and floored.
				if(triplet[0].indexOf("%") == -1) {
					result[0] = Integer.parseInt(triplet[0]);
					result[1] = Integer.parseInt(triplet[1]);
					result[2] = Integer.parseInt(triplet[2]);
				} else {
					triplet[0] = triplet[0].substring(0, triplet[0].length() - 1);
					triplet[1] = triplet[1].substring(0, triplet[1].length() - 1);
					triplet[2] = triplet[2].substring(0, triplet[2].length() - 1);
					
					result[0] = (int)Math.floor(Integer.parseInt(triplet[0])*2.55f);
					result[1] = (int)Math.floor(Integer.parseInt(triplet[1])*2.55f);
					result[2] = (int)Math.floor(Integer.parseInt(triplet[2])*2.55f);
				}
				return result;
			} catch(NumberFormatException nfe) {
				log.log(2, 2, "Unable to parse color " + 
						 pColor);
				return null;
			}
		} else {
			log.log(2, 2, "Unable to parse color " + 
					 pColor);
			return null;
		}
	}
	
	/**
	 * Header spans are drawn only when exportHeaderSpans is non-empty and
	 * exportShowHeaderSpanTitles, if present, is true. Otherwise the row index comes back
	 * unchanged and a single header row is used.
	 */
	protected int calcHeaderSpans(Sheet worksheet, DataExport export, int rowIdx) {
		List spans = (List)export.settings.get("exportHeaderSpans");
		exportSpans = (spans != null && spans.size() > 0);
		if(exportSpans && export.settings.containsKey("exportShowHeaderSpanTitles")) {
			exportSpans = DataUtils.asBoolean(export.settings.get("exportShowHeaderSpanTitles"));
		}
		
		if(!exportSpans)
			return rowIdx;
		
		return _calcHeaderSpans(worksheet, spans, rowIdx, 0);
	}

	/**
	 * Records one HeaderSpan per span at rowIdx and, for leaf spans, one per field at rowIdx + 1,
	 * recursing into nested spans one row down. Returns the row index after the deepest span row,
	 * so top-level spans with fields at rowIdx 0 return 1.
	 */
	protected int _calcHeaderSpans(Sheet worksheet, List spans, int rowIdx, int colIdx) {
		
		int tmpRowIdx = rowIdx + 1;
		
		Map span;
		String title;
		Short height = -1;
		Long temp;
		List fields;
		Map field;
		HeaderSpan hs;
		
		List columnsSpanned;
		
		for(Iterator i = spans.iterator(); i.hasNext(); ) {
			span = (Map)i.next();
			title = (String)span.get("title");
			height = -1;
			temp = (Long)span.get("height");
			if(temp != null) {
				height = temp.shortValue();
			}
			// Columns come sorted from getColumnsSpanned. A gap between them triggers
			// rearrangeSpannedColumns to move the headers together, and the scan stops there.
			columnsSpanned = getColumnsSpanned(span);
		
			List subSpans = (List)span.get("spans");
			if(subSpans != null) {
				tmpRowIdx = Math.max(tmpRowIdx, 
						             rowIdx + _calcHeaderSpans(worksheet, 
						            		 subSpans, rowIdx + 1, colIdx));
			}
			
			colIdx += columnsSpanned.size();
			
			int firstColIdx = -1;
			int lastColIdx = -1;
			int tmpColIdx;
			for(int j = 0; j < columnsSpanned.size(); j++) {
				tmpColIdx = ((Integer)columnsSpanned.get(j)).intValue();
				if(firstColIdx == -1) {
					firstColIdx = tmpColIdx;
				} else if(tmpColIdx != lastColIdx + 1) {
					//The fields of this span aren't in contiguous columns.
					// Reorder the columns to collect them together.
					rearrangeSpannedColumns(columnsSpanned);
					break;
				}
				lastColIdx = tmpColIdx;
			}
			
			// A span whose fields match no header falls back to the running column count as a
			// one-column span.
			if(firstColIdx <= -1 || lastColIdx <= -1) {
				firstColIdx = colIdx;
				lastColIdx = colIdx;
			}
			
			hs = new HeaderSpan();
			hs.row = rowIdx;
			hs.startCol = firstColIdx;
			hs.endCol = lastColIdx;
			hs.title = title;
			hs.height = height;
			headerSpans.add(hs);

			if(subSpans == null) {
				fields = (List)span.get("fields");
				
				if(fields != null) {
					for(Iterator i2 = fields.iterator(); i2.hasNext(); ) {
						field = (Map)i2.next();
						hs = new HeaderSpan();
						hs.row = rowIdx + 1;
						
						// Field cells are found in headers by name, then by title; the result is
						// -1 when neither matches.
						hs.endCol = hs.startCol = headers.indexOf(field.get("name"));
						if(hs.endCol == -1) hs.endCol = hs.startCol = headers.indexOf(field.get("title"));
						
						hs.title = (String)field.get("title");
						hs.height = -1;
						headerSpans.add(hs);				
					}
				}
			}
		}
		return tmpRowIdx;
	}

	/**
	 * Collects the header indexes of every field under a span, recursing through nested spans and
	 * resolving fields by name, then title, and returns them sorted. Unknown fields, and spans
	 * with neither spans nor fields, are logged and skipped.
	 */
	protected List<Integer> getColumnsSpanned(Map span) {
		List columns = new ArrayList();
		List subSpans = (List)span.get("spans");
		if(subSpans != null) {
			for(Iterator i = subSpans.iterator(); i.hasNext(); ) {
				columns.addAll(getColumnsSpanned((Map)i.next()));
			}
		} else {
			List fields = (List)span.get("fields");
			if(fields != null) {
				for(Iterator i = fields.iterator(); i.hasNext(); ) {
					Map field = (Map)i.next();
					if(field != null) {
						String fieldName = (String)field.get("name");
						int colIdx = headers.indexOf(fieldName);
						if(colIdx == -1) {
							fieldName = (String)field.get("title");
							colIdx = headers.indexOf(fieldName);
							if(colIdx == -1) {
								//headerSpan definition names an unknown field
								log.log(2, 2, "headerSpan" +
										 " definition names an unknown field '" +
										 fieldName + "' - ignoring");
								continue;
							}

							columns.add(colIdx);
						} else {
							columns.add(colIdx);
						}
					}
				}
			} else {
				log.log(2, 2, "Found a headerSpan " +
					    "definition with neither spans nor fields defined " +
					    "- ignoring");
			}
		}
		
		Collections.sort(columns);
		return columns;
	}
	
	/**
	 * Moves each listed column that doesn't directly follow the first one to sit right after the
	 * first column's header. For example, headers [A, B, C, D] with cols [0, 2] become [A, C, B,
	 * D]. Only headers is reordered; the data column order is unchanged.
	 */
	protected void rearrangeSpannedColumns(List<Integer> cols) {
		List copyHeaders = new ArrayList(headers);
		
		int colIdx2 = cols.get(0);
		int lastColIdx2 = colIdx2;
		String colName;
		String lastColName;
		int tmpColIdx;

		for(int j = 1; j < cols.size(); j++) {
			tmpColIdx = cols.get(j);
			if(tmpColIdx != lastColIdx2 + 1) {
				colName = headers.get(tmpColIdx);
				lastColName = headers.get(lastColIdx2);
				
				copyHeaders.remove(colName);
				copyHeaders.add(copyHeaders.indexOf(lastColName) + 1, colName);
			}
		}
		
		headers = copyHeaders;
	}
	
	//Applies the exportOtherFields titles
	protected void calcOtherFields(Sheet worksheet, DataExport export, int rowIdx) {
		// exportOtherFields maps column names to titles. Without spans, each header is renamed in
		// place, looked up in an unmodified copy so a new title can't be matched by a later key.
		// With spans, a HeaderSpan covering rows 0 through rowIdx of that column is added, and
		// outputHeaderSpans merges it vertically.
		Map otherFields = (Map)export.settings.get("exportOtherFields");

		if(otherFields != null) {
			int pos;
			List copyHeaders = (exportSpans ? headers : new ArrayList(headers));
			HeaderSpan hs;
			String title;
			for(Iterator i = otherFields.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry entry = (Map.Entry)i.next();
				pos = copyHeaders.indexOf(entry.getKey());
				if(pos >= 0) {
					title = (String)entry.getValue();
					if(exportSpans) {
						hs = new HeaderSpan();
						hs.row = 0;
						hs.endRow = rowIdx;
						hs.startCol = pos;
						hs.endCol = pos;
						hs.title = title;
						headerSpans.add(hs);
					} else {
						headers.set(pos, title);
					}
				}
			}
		}
	}
	
	/**
	 * Writes every HeaderSpan, creating rows as needed. The title goes in the start cell, the
	 * other cells are blank but styled, and spans covering several columns or rows are merged.
	 */
	protected void outputHeaderSpans(Sheet worksheet) {
		
		//Size row based on: (EXCEL_HEADER_HEIGHT - (known heights)) 
		// / (number of default sized rows).
		
		//If the user specified a header height, use it.
		short height = -1;
		if(export.settings.get("exportHeaderHeight") != null) {
			height = ((Long)export.settings.get("exportHeaderHeight")).shortValue();
		}
		
		short usableHeight = height;

		Map rowInfo = new HashMap();
		short defaultHeaderHeight = 23;
		
		int maxRow = 0;
		
		// With exportHeaderHeight set, the pixel height is shared out: rows with an explicit span
		// height keep it, and the remainder is split evenly over the other rows. For example, a
		// total of 60 with row 0 at 20 and row 1 unspecified gives row 1 a default of 40.
		if(height != -1) {
			HeaderSpan hs;
			for(Iterator i = headerSpans.iterator(); i.hasNext(); ) {
				hs = (HeaderSpan)i.next();
				if(hs.row > maxRow) maxRow = hs.row;
				
				// A row's height is the first explicit height among its spans; -1 means automatic.
				if(!rowInfo.containsKey(hs.row)) {
					rowInfo.put(hs.row, hs.height);
				} else {
					if(hs.height != -1 && ((Short)rowInfo.get(hs.row)).shortValue() == -1) {
						rowInfo.put(hs.row, hs.height);
					}
				}
			}
	
			short autoHeightRows = 0;
			Short entry;
			for(Iterator i = rowInfo.values().iterator(); i.hasNext(); ) {
				entry = (Short)i.next();
				if(entry.shortValue() == -1) {
					autoHeightRows++;
				} else {
					usableHeight -= entry.shortValue();
				}
			}
			
			if(autoHeightRows > 0)
				defaultHeaderHeight = (short)(usableHeight / autoHeightRows);
		}
		
		Row myRow;
		Cell cell;
		List<Row> rowsSized = new ArrayList<Row>();
		for(Iterator i = headerSpans.iterator(); i.hasNext(); ) {
			HeaderSpan hs = (HeaderSpan)i.next();
			
			myRow = worksheet.getRow(hs.row);
			if(myRow == null) myRow = worksheet.createRow(hs.row);
			
			// Each row is sized once, by the first span drawn in it.
			if(height != -1 && !rowsSized.contains(myRow)) {
				if(hs.height != -1) 
					myRow.setHeight((short)(int)(hs.height * PIXELS_TO_TWIPS_MULTIPLIER)); 
				else 
					myRow.setHeight((short)(int)(defaultHeaderHeight * PIXELS_TO_TWIPS_MULTIPLIER));
				rowsSized.add(myRow);
			}
			
			for(int j = hs.startCol; j <= hs.endCol; j++) {
				cell = myRow.createCell(j, Cell.CELL_TYPE_STRING);
				if(j == hs.startCol)
					cell.setCellValue(hs.title);
				
				// Cells in the last header row take the column alignment styles; upper rows take
				// the centered span style.
				if(hs.row == maxRow) {
					short alignment = getAlignment(hs.startCol, true);
					switch(alignment) {
						case CellStyle.ALIGN_LEFT:
							cell.setCellStyle(headerLeftStyle);
							break;
						case CellStyle.ALIGN_CENTER:
							cell.setCellStyle(headerCenterStyle);
							break;
						case CellStyle.ALIGN_RIGHT:
							cell.setCellStyle(headerRightStyle);
							break;
						default:
							cell.setCellStyle(headerStyle);
							break;
					}
				} else {
					cell.setCellStyle(headerSpanStyle);
				}
			}
			
			if(hs.startCol != hs.endCol || (hs.endRow >= 0 && hs.row != hs.endRow)) {
				worksheet.addMergedRegion(new CellRangeAddress(hs.row, hs.endRow >= 0 ? hs.endRow : hs.row, hs.startCol, hs.endCol));
			}
		}
		
		// The last header row absorbs any rounding: it gets the full height in twips minus the
		// other rows' heights. For example, 60 pixels in total with a 20-pixel row 0, at 15 twips
		// per pixel, give 900 - 300 = 600 twips.
		if(height != -1) {
			Row myRow3 = worksheet.getRow(maxRow);
			short rowsSizedHeight = 0;
			for(Iterator i = rowsSized.iterator(); i.hasNext(); ) {
				Row myRow2 = (Row)i.next();
				if(myRow2.getRowNum() != maxRow)
					rowsSizedHeight += myRow2.getHeight();
			}
			
			height = (short)(int)(height * PIXELS_TO_TWIPS_MULTIPLIER - rowsSizedHeight);
			if(height > 0) myRow3.setHeight(height);
		}
	}
	
	 /**
	  * Position and size of one header cell block. endRow -1 means the span occupies only row, and
	  * height -1 means automatic height.
	  */
	 private class HeaderSpan {
		 public int row;
		 public int endRow = -1;
		 public int startCol;
		 public int endCol;
		 public String title;
		 public short height;
	}	
		 /**
		  * Chooses a background color for a data cell from the export settings.
		  */
		 private class BackgroundColors {
	        private Map<String, String> defaultForNumberedRows;
	        private Map<String, String> defaultForNumberedColumns;
	        private String defaultForOddRow;
	        private String defaultForAnyRow;
	        
	        private BackgroundColors(Map settings) {
	            defaultForAnyRow = (String)settings.get("exportDefaultBGColor");
	            defaultForOddRow = (String)settings.get("exportAlternateRowBGColor");
	            defaultForNumberedRows = (Map)settings.get("exportRowBGColors");
	            defaultForNumberedColumns = (Map)settings.get("exportColumnBGColors");
	        }
	        
	        private String getColorForCell(int row, int col) {
	            // numbered rows, then numbered columns, then odd rows, then any row
	            String out = null;
	            
	            // Row and column keys are decimal strings of data-row and column numbers counted
	            // from 0. With exportRowBGColors {"0": red} and an alternate color, row 0 is red,
	            // rows 1, 3 and 5 get the alternate, and other even rows get exportDefaultBGColor,
	            // or null when none is set.
	            if(defaultForNumberedRows != null && defaultForNumberedRows.get(String.valueOf(row)) != null) {
	                out = defaultForNumberedRows.get(String.valueOf(row));
	            } else if(defaultForNumberedColumns != null && defaultForNumberedColumns.get(String.valueOf(col)) != null) {
	                out = defaultForNumberedColumns.get(String.valueOf(col));
	            } else if(defaultForOddRow != null && row % 2 != 0) { 
	                out = defaultForOddRow; 
	            } else {  
	                out = defaultForAnyRow;
	            }
	            
	            return out;
	        }
	    }
	static {
		// Keys are lowercase because parseColorString lowercases names before the lookup; values
		// use the rgb() form it parses.
		colorMap.put("aliceblue","rgb(240, 248, 255)");
		colorMap.put("antiquewhite","rgb(250, 235, 215)");
		colorMap.put("aqua","rgb(0, 255, 255)");
		colorMap.put("aquamarine","rgb(127, 255, 212)");
		colorMap.put("azure","rgb(240, 255, 255)");
		colorMap.put("beige","rgb(245, 245, 220)");
		colorMap.put("bisque","rgb(255, 228, 196)");
		colorMap.put("black","rgb(0, 0, 0)");
		colorMap.put("blanchedalmond","rgb(255, 235, 205)");
		colorMap.put("blue","rgb(0, 0, 255)");
		colorMap.put("blueviolet","rgb(138, 43, 226)");
		colorMap.put("brown","rgb(165, 42, 42)");
		colorMap.put("burlywood","rgb(222, 184, 135)");
		colorMap.put("cadetblue","rgb(95, 158, 160)");
		colorMap.put("chartreuse","rgb(127, 255, 0)");
		colorMap.put("chocolate","rgb(210, 105, 30)");
		colorMap.put("coral","rgb(255, 127, 80)");
		colorMap.put("cornflowerblue","rgb(100, 149, 237)");
		colorMap.put("cornsilk","rgb(255, 248, 220)");
		colorMap.put("crimson","rgb(220, 20, 60)");
		colorMap.put("cyan","rgb(0, 255, 255)");
		colorMap.put("darkblue","rgb(0, 0, 139)");
		colorMap.put("darkcyan","rgb(0, 139, 139)");
		colorMap.put("darkgoldenrod","rgb(184, 134, 11)");
		colorMap.put("darkgray","rgb(169, 169, 169)");
		colorMap.put("darkgreen","rgb(0, 100, 0)");
		colorMap.put("darkkhaki","rgb(189, 183, 107)");
		colorMap.put("darkmagenta","rgb(139, 0, 139)");
		colorMap.put("darkolivegreen","rgb(85, 107, 47)");
		colorMap.put("darkorange","rgb(255, 140, 0)");
		colorMap.put("darkorchid","rgb(153, 50, 204)");
		colorMap.put("darkred","rgb(139, 0, 0)");
		colorMap.put("darksalmon","rgb(233, 150, 122)");
		colorMap.put("darkseagreen","rgb(143, 188, 143)");
		colorMap.put("darkslateblue","rgb(72, 61, 139)");
		colorMap.put("darkslategray","rgb(47, 79, 79)");
		colorMap.put("darkturquoise","rgb(0, 206, 209)");
		colorMap.put("darkviolet","rgb(148, 0, 211)");
		colorMap.put("deeppink","rgb(255, 20, 147)");
		colorMap.put("deepskyblue","rgb(0, 191, 255)");
		colorMap.put("dimgray","rgb(105, 105, 105)");
		colorMap.put("dodgerblue","rgb(30, 144, 255)");
		colorMap.put("firebrick","rgb(178, 34, 34)");
		colorMap.put("floralwhite","rgb(255, 250, 240)");
		colorMap.put("forestgreen","rgb(34, 139, 34)");
		colorMap.put("fuchsia","rgb(255, 0, 255)");
		colorMap.put("gainsboro","rgb(220, 220, 220)");
		colorMap.put("ghostwhite","rgb(248, 248, 255)");
		colorMap.put("gold","rgb(255, 215, 0)");
		colorMap.put("goldenrod","rgb(218, 165, 32)");
		colorMap.put("gray","rgb(128, 128, 128)");
		colorMap.put("green","rgb(0, 128, 0)");
		colorMap.put("greenyellow","rgb(173, 255, 47)");
		colorMap.put("honeydew","rgb(240, 255, 240)");
		colorMap.put("hotpink","rgb(255, 105, 180)");
		colorMap.put("indianred","rgb(205, 92, 92)");
		colorMap.put("indigo","rgb(75, 0, 130)");
		colorMap.put("ivory","rgb(255, 255, 240)");
		colorMap.put("khaki","rgb(240, 230, 140)");
		colorMap.put("lavender","rgb(230, 230, 250)");
		colorMap.put("lavenderblush","rgb(255, 240, 245)");
		colorMap.put("lawngreen","rgb(124, 252, 0)");
		colorMap.put("lemonchiffon","rgb(255, 250, 205)");
		colorMap.put("lightblue","rgb(173, 216, 230)");
		colorMap.put("lightcoral","rgb(240, 128, 128)");
		colorMap.put("lightcyan","rgb(224, 255, 255)");
		colorMap.put("lightgoldenrodyellow","rgb(250, 250, 210)");
		colorMap.put("lightgrey","rgb(211, 211, 211)");
		colorMap.put("lightgreen","rgb(144, 238, 144)");
		colorMap.put("lightgreen","rgb(144, 238, 144)");
		colorMap.put("lightpink","rgb(255, 182, 193)");
		colorMap.put("lightsalmon","rgb(255, 160, 122)");
		colorMap.put("lightseagreen","rgb(32, 178, 170)");
		colorMap.put("lightskyblue","rgb(135, 206, 250)");
		colorMap.put("lightslategray","rgb(119, 136, 153)");
		colorMap.put("lightsteelblue","rgb(176, 196, 222)");
		colorMap.put("lightyellow","rgb(255, 255, 224)");
		colorMap.put("lime","rgb(0, 255, 0)");
		colorMap.put("limegreen","rgb(50, 205, 50)");
		colorMap.put("linen","rgb(250, 240, 230)");
		colorMap.put("magenta","rgb(255, 0, 255)");
		colorMap.put("maroon","rgb(128, 0, 0)");
		colorMap.put("mediumaquamarine","rgb(102, 205, 170)");
		colorMap.put("mediumblue","rgb(0, 0, 205)");
		colorMap.put("mediumorchid","rgb(186, 85, 211)");
		colorMap.put("mediumpurple","rgb(147, 112, 219)");
		colorMap.put("mediumseagreen","rgb(60, 179, 113)");
		colorMap.put("mediumslateblue","rgb(123, 104, 238)");
		colorMap.put("mediumspringgreen","rgb(0, 250, 154)");
		colorMap.put("mediumturquoise","rgb(72, 209, 204)");
		colorMap.put("mediumvioletred","rgb(199, 21, 133)");
		colorMap.put("midnightblue","rgb(25, 25, 112)");
		colorMap.put("mintcream","rgb(245, 255, 250)");
		colorMap.put("mistyrose","rgb(255, 228, 225)");
		colorMap.put("moccasin","rgb(255, 228, 181)");
		colorMap.put("navajowhite","rgb(255, 222, 173)");
		colorMap.put("navy","rgb(0, 0, 128)");
		colorMap.put("oldlace","rgb(253, 245, 230)");
		colorMap.put("olive","rgb(128, 128, 0)");
		colorMap.put("olivedrab","rgb(107, 142, 35)");
		colorMap.put("orange","rgb(255, 165, 0)");
		colorMap.put("orangered","rgb(255, 69, 0)");
		colorMap.put("orchid","rgb(218, 112, 214)");
		colorMap.put("palegoldenrod","rgb(238, 232, 170)");
		colorMap.put("palegreen","rgb(152, 251, 152)");
		colorMap.put("paleturquoise","rgb(175, 238, 238)");
		colorMap.put("palevioletred","rgb(219, 112, 147)");
		colorMap.put("papayawhip","rgb(255, 239, 213)");
		colorMap.put("peachpuff","rgb(255, 218, 185)");
		colorMap.put("peru","rgb(205, 133, 63)");
		colorMap.put("pink","rgb(255, 192, 203)");
		colorMap.put("plum","rgb(221, 160, 221)");
		colorMap.put("powderblue","rgb(176, 224, 230)");
		colorMap.put("purple","rgb(128, 0, 128)");
		colorMap.put("red","rgb(255, 0, 0)");
		colorMap.put("rosybrown","rgb(188, 143, 143)");
		colorMap.put("royalblue","rgb(65, 105, 225)");
		colorMap.put("saddlebrown","rgb(139, 69, 19)");
		colorMap.put("salmon","rgb(250, 128, 114)");
		colorMap.put("sandybrown","rgb(244, 164, 96)");
		colorMap.put("seagreen","rgb(46, 139, 87)");
		colorMap.put("seashell","rgb(255, 245, 238)");
		colorMap.put("sienna","rgb(160, 82, 45)");
		colorMap.put("silver","rgb(192, 192, 192)");
		colorMap.put("skyblue","rgb(135, 206, 235)");
		colorMap.put("slateblue","rgb(106, 90, 205)");
		colorMap.put("slategray","rgb(112, 128, 144)");
		colorMap.put("snow","rgb(255, 250, 250)");
		colorMap.put("springgreen","rgb(0, 255, 127)");
		colorMap.put("steelblue","rgb(70, 130, 180)");
		colorMap.put("tan","rgb(210, 180, 140)");
		colorMap.put("teal","rgb(0, 128, 128)");
		colorMap.put("thistle","rgb(216, 191, 216)");
		colorMap.put("tomato","rgb(255, 99, 71)");
		colorMap.put("turquoise","rgb(64, 224, 208)");
		colorMap.put("violet","rgb(238, 130, 238)");
		colorMap.put("wheat","rgb(245, 222, 179)");
		colorMap.put("white","rgb(255, 255, 255)");
		colorMap.put("whitesmoke","rgb(245, 245, 245)");
		colorMap.put("yellow","rgb(255, 255, 0)");
		colorMap.put("yellowgreen","rgb(154, 205, 50)");
	}
}

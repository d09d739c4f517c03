/*
 * Checks that records are imported from CSV and Excel and exported to text and Excel formats,
 * against a running host. CSV import goes through the host command "importToDataSource Employee
 * <path>" after the content is written to a temp file. Export and Excel import are reached by
 * reflection on classes loaded from the datasource bundle. The text and workbook helpers both
 * build their settings through dataExport, then call one of two exportResultSet overloads. Tests
 * pick out their own Employee rows by email suffix, so rows imported by other tests are ignored.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.osgi.framework.Bundle;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Import and export of records; export and Excel import are called as another bundle would. */
public class ImportExportTest {

	@Test
	public void importsCsvThroughTheLauncher() throws Throwable {
		// The import command answers with the count of imported rows as a string, so three data
		// lines give "3"; the second line leaves hired empty.
		assertEquals("3", Host.get().call("importToDataSource Employee " + file(
				"name,email,salary,hired\nAda,ada@imp.i11,5000,2020-01-15\nBo,bo@imp.i11,6000,\nCy,cy@imp.i11,7000,2019-12-31\n")));
		StringBuilder shown = new StringBuilder();
		// The fetch returns every employee under "data", so only rows with this test's email
		// suffix are kept.
		for (JsonNode e : Host.op("Employee", "fetch", null).get("data")) {
			if (e.get("email").asText().endsWith("@imp.i11")) shown.append(e.get("name").asText() + " " + e.get("salary") + " " + e.get("hired") + ";");
		}
		// The empty hired field reads back as JSON null, unquoted, while dates come back as quoted
		// day strings.
		assertEquals("Ada 5000 \"2020-01-15\";Bo 6000 null;Cy 7000 \"2019-12-31\";", shown.toString());

		String error = Host.get().call("importToDataSource Employee " + file("name,email,salary\nDi,di@imp.i11,1\nEd,ed@imp.i11,abc\n"));
		assertTrue(error, error.startsWith("ERROR") && error.contains("lineNumber__=3"));
	}

	@Test
	public void readsTheFirstSheetOfXlsAndXlsx() throws Throwable {
		// The same sheet is written once as .xls (HSSF) and once as .xlsx (XSSF), and both must
		// read back alike.
		for (Workbook wb : new Workbook[] {new HSSFWorkbook(), new XSSFWorkbook()}) {
			Sheet sheet = wb.createSheet();
			Date hired = new Date(1579046400000L);
			CellStyle dateStyle = wb.createCellStyle();
			// Without a date format the cell holds only a number; with it, DateUtil sees a date
			// and the importer yields a Date.
			dateStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
			// As the expected output shows, "Hired On" becomes the key hiredOn while "Name" and
			// "Salary" keep their text.
			row(sheet, 0, "Name", "Salary", "Hired On");
			row(sheet, 1, "Ada", 5000.0, hired).getCell(2).setCellStyle(dateStyle);
			// Row 2 stays empty and yields no record; Bo has no third cell, so his record has no
			// hiredOn key.
			row(sheet, 3, "Bo", 5.5);
			// Text on the second sheet never shows up in the result, because only the first sheet
			// is read.
			wb.createSheet().createRow(0).createCell(0).setCellValue("not read");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			wb.write(bytes);
			// The IDataSource parameter type must also come from the bundle's class loader, or
			// getMethod finds no match.
			Method importExcel = bundleClass("org.lordenor.datasource.util.ExcelDataImport")
					.getMethod("importExcelStream", InputStream.class, bundleClass("org.lordenor.datasource.interfaces.IDataSource"), Map.class,
							int.class, int.class, int.class, boolean.class);
			// The method is static, so the target is null; the whole double 5000.0 prints as 5000
			// in the records, while 5.5 keeps its fraction.
			Object records = importExcel.invoke(null, new ByteArrayInputStream(bytes.toByteArray()), null, null, 0, 0, Integer.MAX_VALUE, true);
			assertEquals("[{Name=Ada, Salary=5000, hiredOn=" + hired + "}, {Name=Bo, Salary=5.5}]", records.toString());
			// a column remapped by its index, as in a request's map, names the column
			Object remapped = importExcel.invoke(null, new ByteArrayInputStream(bytes.toByteArray()), null, Collections.singletonMap("1", "pay"), 0, 0, Integer.MAX_VALUE, true);
			// Key "1" is the zero-based index of the Salary column (Name is 0), so only that
			// column is renamed to pay.
			assertEquals("[{Name=Ada, pay=5000, hiredOn=" + hired + "}, {Name=Bo, pay=5.5}]", remapped.toString());
		}
	}

	@Test
	public void exportsFetchedRecordsInEachFormat() throws Throwable {
		// Two rows are imported, and Ben has no hired date.
		assertEquals("2", Host.get().call("importToDataSource Employee " + file("name,email,salary,hired\nAnn,ann@exp.i11,100,2020-01-15\nBen,ben@exp.i11,200,\n")));
		// These maps come from the datasource's getProperties, so hired is a Date here, not JSON
		// text.
		List<Map> rows = fetchEmployees("@exp.i11");
		Date hired = (Date) rows.get(0).get("hired");
		List<String> fields = Arrays.asList("name", "salary", "hired");
		// Every value and column name is quoted, the Date gains a time of 00:00:00, null becomes
		// "" and the last row has no trailing newline.
		String csv = "Staff\n\"name\",\"salary\",\"hired\"\n\"Ann\",\"100\",\"2020-01-15 00:00:00\"\n\"Ben\",\"200\",\"\"";
		assertEquals(csv, text(rows, fields, "exportAs", "csv", "exportHeader", "Staff\n"));
		// The pdf setting is asserted to give exactly the csv text through the Writer overload.
		assertEquals(csv, text(rows, fields, "exportAs", "pdf", "exportHeader", "Staff\n"));
		// JSON keeps salary as a number, writes the date as a day string and null as null, with
		// one record per line.
		assertEquals("Staff\n[\n{\"name\":\"Ann\",\"salary\":100,\"hired\":\"2020-01-15\"},\n{\"name\":\"Ben\",\"salary\":200,\"hired\":null}\n]",
				text(rows, fields, "exportAs", "json", "exportHeader", "Staff\n"));
		// XML writes the date in the form utc() builds, and leaves out Ben's null hired element
		// entirely.
		assertEquals("Staff\n<List>\n<record>\n    <name>Ann</name>\n    <salary>100</salary>\n    <hired>" + utc(hired) + "</hired>\n</record>\n"
				+ "<record>\n    <name>Ben</name>\n    <salary>200</salary>\n</record>\n</List>",
				text(rows, fields, "exportAs", "xml", "exportHeader", "Staff\n"));
		for (String as : new String[] {"xls", "ooxml"}) {
			Sheet sheet = workbook(rows, fields, "exportAs", as, "exportHeader", "Staff").getSheetAt(0);
			// The header text fills row 0 and an empty row ("-") follows. Salaries read back as
			// doubles (100.0), and a null date leaves no cell. hired is rewrapped as a plain Date
			// so its text matches what getDateCellValue returns.
			assertEquals(as, "Staff|-|name salary hired|Ann 100.0 " + new Date(hired.getTime()) + "|Ben 200.0|", cells(sheet));
		}
	}

	@Test
	public void csvQuotingDelimitersAndLineNumbers() throws Throwable {
		// The name holds a quote, a comma and a line break, each of which forces CSV quoting.
		Map row = record("name", "Say \"hi\",\nall", "email", "q@csv.i11", "salary", 1);
		List<String> fields = Arrays.asList("name", "email", "salary");
		// Quotes inside the value are doubled, and rows end with \r\n under dos style, while the
		// line break inside the quoted value stays \n.
		assertEquals("\"name\";\"email\";\"salary\"\r\n\"Say \"\"hi\"\",\nall\";\"q@csv.i11\";\"1\"",
				text(Arrays.asList(row), fields, "exportDelimiter", ";", "lineBreakStyle", "dos"));
		// the importer reads the export back; the quoted line break counts for the line numbers
		String csv = text(Arrays.asList(row), fields) + "\n\"Bad\",\"bad@csv.i11\",\"x\"";
		String error = Host.get().call("importToDataSource Employee " + file(csv));
		assertTrue(error, error.contains("lineNumber__=4"));
		// The valid record is stored with its quote, comma and line break intact.
		assertEquals("Say \"hi\",\nall", fetchEmployees("@csv.i11").get(0).get("name"));
	}

	@Test
	public void datesAndNumbersInEachFormat() throws Throwable {
		Date when = new Date(1614834367000L);
		Date day = java.sql.Date.valueOf("2021-03-04");
		List rows = Arrays.asList(record("when", when, "day", day, "n", 12.5, "k", 7L));
		List<String> fields = Arrays.asList("when", "day", "n", "k");
		// CSV formats dates in the default time zone, so the expected text is built with the same
		// pattern instead of a fixed string.
		String local = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(when);
		assertEquals("\"when\",\"day\",\"n\",\"k\"\n\"" + local + "\",\"2021-03-04 00:00:00\",\"12.5\",\"7\"", text(rows, fields));

		JsonNode json = new ObjectMapper().readTree(text(rows, fields, "exportAs", "json")).get(0);
		// "when" carries an offset, so it is compared as an Instant and the zone does not matter.
		assertEquals(when.toInstant(), OffsetDateTime.parse(json.get("when").asText()).toInstant());
		// The java.sql.Date becomes a day string, while the double and the long stay JSON numbers.
		assertEquals("\"2021-03-04\" 12.5 7", json.get("day") + " " + json.get("n") + " " + json.get("k"));

		String xml = text(rows, fields, "exportAs", "xml");
		// XML writes both dates in UTC; the local-midnight day may fall on another date in UTC,
		// hence utc(day) and not a literal.
		assertTrue(xml, xml.contains("<when>" + utc(when) + "</when>") && xml.contains("<day>" + utc(day) + "</day>")
				&& xml.contains("<n>12.5</n>") && xml.contains("<k>7</k>"));

		for (String as : new String[] {"xls", "ooxml"}) {
			// Row 1 is read because, with no header setting, row 0 holds the column names.
			Row data = workbook(rows, fields, "exportAs", as).getSheetAt(0).getRow(1);
			assertTrue(as, DateUtil.isCellDateFormatted(data.getCell(0)) && DateUtil.isCellDateFormatted(data.getCell(1)));
			// Excel stores every number as a double, so the long 7 reads back as 7.0; both dates
			// come back equal to the originals.
			assertEquals(as, Arrays.asList(when, day, 12.5, 7.0),
					Arrays.asList(data.getCell(0).getDateCellValue(), data.getCell(1).getDateCellValue(), data.getCell(2).getNumericCellValue(), data.getCell(3).getNumericCellValue()));
		}
	}

	@Test
	public void headerlessAndFooterInEachFormat() throws Throwable {
		// "x<&" exercises XML escaping. The fields list b before a, the opposite of the record
		// order, so the output shows columns follow the fields list.
		List rows = Arrays.asList(record("a", "x<&", "b", 2), record("a", "y", "b", 3));
		List<String> fields = Arrays.asList("b", "a");
		// Headerless drops the column-name line, and in CSV the footer follows the last row with
		// no line break.
		assertEquals("\"2\",\"x<&\"\n\"3\",\"y\"END", text(rows, fields, "exportHeaderless", true, "exportFooter", "END"));
		// In JSON, and in XML below, a line break comes before the footer.
		assertEquals("[\n{\"b\":2,\"a\":\"x<&\"},\n{\"b\":3,\"a\":\"y\"}\n]\nEND", text(rows, fields, "exportAs", "json", "exportFooter", "END"));
		assertEquals("<List>\n<record>\n    <b>2</b>\n    <a>x&lt;&amp;</a>\n</record>\n<record>\n    <b>3</b>\n    <a>y</a>\n</record>\n</List>\nEND",
				text(rows, fields, "exportAs", "xml", "exportFooter", "END"));
		for (String as : new String[] {"xls", "ooxml"}) {
			Sheet sheet = workbook(rows, fields, "exportAs", as, "exportHeaderless", true, "exportFooter", "END").getSheetAt(0);
			// Without a header row the data starts at row 0, and the footer goes after one empty
			// row.
			assertEquals(as, "2.0 x<&|3.0 y|-|END|", cells(sheet));
		}
	}

	/**
	 * Searches the host's bundles for the datasource bundle and loads the class through it; throws
	 * ClassNotFoundException if that bundle is absent.
	 */
	private static Class<?> bundleClass(String name) throws Throwable {
		for (Bundle b : Host.get().getContext().getBundles()) {
			if ("org.lordenor.datasource".equals(b.getSymbolicName())) return b.loadClass(name);
		}
		throw new ClassNotFoundException(name);
	}

	private static String file(String content) throws Exception {
		// The content is written as UTF-8 to a temp file removed at JVM exit, and its path is
		// given to the import command.
		File f = File.createTempFile("i11", ".csv");
		f.deleteOnExit();
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f.getPath();
	}

	/** Employees whose email ends with the suffix: fetched with a DSRequest, made records by their datasource. */
	private static List<Map> fetchEmployees(String suffix) throws Throwable {
		Class<?> type = bundleClass("org.lordenor.datasource.DSRequest");
		// The constructor's first parameter type is the manager class from the bundle, and the
		// argument is the host's manager service.
		Object request = type.getConstructor(bundleClass(Launcher.MANAGER), String.class, String.class)
				.newInstance(Host.get().service(Launcher.MANAGER), "Employee", "fetch");
		Object response = type.getMethod("execute").invoke(request);
		Object ds = type.getMethod("getDataSource").invoke(request);
		List<Map> rows = new ArrayList<>();
		for (Object bean : (List) response.getClass().getMethod("getDataList").invoke(response)) {
			// Each fetched bean is turned into a map of its properties by its data source.
			Map row = (Map) Launcher.call(ds, "getProperties", bean);
			if (((String) row.get("email")).endsWith(suffix)) rows.add(row);
		}
		// Sorting by id gives a stable order, so index 0 is the same row on every run; ids must be
		// Longs, or the cast fails.
		rows.sort(Comparator.comparing(r -> (Long) r.get("id")));
		return rows;
	}

	private static Map record(Object... keysAndValues) {
		Map map = new LinkedHashMap();
		// Arguments are read as key/value pairs into a LinkedHashMap that keeps their order; an
		// odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	private static Object dataExport(Object... settings) throws Throwable {
		Map map = record(settings);
		// putIfAbsent lets a caller's own style, such as dos, win; otherwise the unix default
		// gives \n line breaks.
		map.putIfAbsent("lineBreakStyle", "unix");
		return bundleClass("org.lordenor.datasource.util.DataExport").getMethod("getDataExport", Map.class).invoke(null, map);
	}

	/** Text formats, written to a Writer with the fields as columns. */
	private static String text(List rows, List<String> fields, Object... settings) throws Throwable {
		Object export = dataExport(append(settings, "exportFields", fields));
		StringWriter out = new StringWriter();
		export.getClass().getMethod("exportResultSet", List.class, List.class, Writer.class).invoke(export, rows, fields, out);
		return out.toString();
	}

	/** Excel formats, written to an OutputStream and opened with POI. */
	private static Workbook workbook(List rows, List<String> fields, Object... settings) throws Throwable {
		Object export = dataExport(append(settings, "exportFields", fields));
		// The Excel overload takes a column map, so each field maps to itself, and the DSResponse
		// argument is null.
		Map columns = record();
		for (String f : fields) columns.put(f, f);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		export.getClass().getMethod("exportResultSet", Iterator.class, Map.class, OutputStream.class, bundleClass("org.lordenor.datasource.DSResponse"))
				.invoke(export, rows.iterator(), columns, out, null);
		// WorkbookFactory detects from the bytes whether the output is .xls or .xlsx.
		return WorkbookFactory.create(new ByteArrayInputStream(out.toByteArray()));
	}

	private static Object[] append(Object[] a, Object... b) {
		// copyOf keeps a and pads it to the combined length, then b is copied in after it.
		Object[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	private static Row row(Sheet sheet, int index, Object... values) {
		Row row = sheet.createRow(index);
		for (int i = 0; i < values.length; i++) {
			Cell cell = row.createCell(i);
			// Any value that is neither a String nor a Date must be a Double, or the cast throws.
			if (values[i] instanceof String) cell.setCellValue((String) values[i]);
			else if (values[i] instanceof Date) cell.setCellValue((Date) values[i]);
			else cell.setCellValue((Double) values[i]);
		}
		return row;
	}

	/** The sheet's rows as "cell cell|", dates as Dates, an empty row as "-". */
	private static String cells(Sheet sheet) {
		StringBuilder s = new StringBuilder();
		for (Row row : sheet) {
			StringBuilder line = new StringBuilder();
			// Numeric cells with a date format print as Dates; every other cell prints through its
			// toString.
			for (Cell c : row) line.append(" " + (c.getCellTypeEnum() == org.apache.poi.ss.usermodel.CellType.NUMERIC && DateUtil.isCellDateFormatted(c) ? c.getDateCellValue() : c));
			// An empty row gives "-"; otherwise the leading space of the joined cells is cut off.
			s.append(line.length() == 0 ? "-" : line.substring(1)).append("|");
		}
		return s.toString();
	}

	/** A date as the XML export writes it: UTC, without a zone. */
	private static String utc(Date date) {
		// The Date's millis are formatted in UTC, for example as 2021-03-04T00:00:00, with no zone
		// suffix.
		return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(date.getTime()));
	}
}

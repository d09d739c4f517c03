package org.lordenor.datasource.util;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.oro.text.perl.Perl5Util;
import org.lordenor.datasource.DSField;
import org.lordenor.datasource.DSRequest;
import org.lordenor.datasource.DSResponse;
import org.lordenor.datasource.DataSource;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.configuration.Config;
import org.lordenor.datasource.util.js.IBeanFilter;
import org.lordenor.datasource.util.js.JSONFilter;
import org.lordenor.datasource.util.js.JSTranslater;

/**
 * DataExport is a general-purpose class for exporting data in a variety
 * of formats (CSV, JSON, XML and Excel).
 */
public class DataExport {

    /**
     * Convenience function that fails silently and returns a "blank" DataExport
     * if the provided Map is null.
     *
     * @param settings the Map of export settings
     * @return a new DataExport instance
     */
    public static DataExport getDataExport(Map settings) throws Exception {
        return getDataExport(settings, null);
    }

    /**
     * Convenience function that fails silently and returns a "blank" DataExport
     * if the provided Map is null.
     *
     * @param settings the Map of export settings
     * @param dsRequest the DSRequest (currently not used)
     * @return a new DataExport instance
     */
    public static DataExport getDataExport(Map settings, DSRequest dsRequest) throws Exception {

        // Settings map onto fields one by one. A null map returns an instance built from the
        // no-arg constructor: CSV output, comma delimiter, system line break and no settings map.
        DataExport dataExport = new DataExport();

        if (settings != null) {
            dataExport.settings = settings;

            if (settings.get("exportAs") instanceof String) {
                // Lowercasing first lets "JSON" or "Xml" match the lowercase names that
                // getFormatIdForFormat compares against. Any unrecognised name becomes CSV.
                dataExport.outputType = getFormatIdForFormat(((String)settings.get("exportAs")).toLowerCase());
            }

            if (settings.get("lineBreakStyle") instanceof String) {
                // Both the style id and the break string come from the same lowercased name, so
                // they always agree. The constructors set only the style id and leave lineBreak at
                // the system separator.
                dataExport.lineBreakStyle = getLineBreakStyleIdForLineBreakStyle(((String)settings.get("lineBreakStyle")).toLowerCase());
                dataExport.lineBreak = getLineBreakForLineBreakStyle(((String)settings.get("lineBreakStyle")).toLowerCase());
            }

            // A null "exportFields" means no explicit order, and columns then come from the column
            // map or from the rows themselves.
            dataExport.order = (List)settings.get("exportFields");

            dataExport.exportDelimiter = (String)settings.get("exportDelimiter");
            // An empty delimiter is treated like a missing one, because an empty string would run
            // CSV values together.
            if(dataExport.exportDelimiter == null || dataExport.exportDelimiter.equals("")) {
                dataExport.exportDelimiter = ","; // default to comma if not passed
            }

            Object dsObj = settings.get("dataSource");
            if(dsObj instanceof DataSource) {
                dataExport.dataSource = (DataSource)dsObj;
            }
            else if(dsObj != null) {
                // a "dataSource" setting that isn't a DataSource is ignored
                dataExport.dataSource = null;
            }

            dataExport.header = (String)settings.get("exportHeader");
            // The default of false means headers are written unless "exportHeaderless" is set to a
            // true value.
            dataExport.headerless = DataUtils.asBoolean(settings.get("exportHeaderless"), false);
            dataExport.footer = (String)settings.get("exportFooter");
            dataExport.exportRawValues = DataUtils.asBoolean(settings.get("exportRawValues"), false);

            // containsKey is used, so a key that is present with a null value replaces "$" with
            // null. It is not ignored.
            if (settings.containsKey("exportCurrencySymbol"))
                dataExport.currencySymbol = (String)(settings.get("exportCurrencySymbol"));

        } // else just return a blank DataExport

        return dataExport;
    }

    /**
     * Given a String describing an export format, returns the int code
     * recognized internally. Will default to CSV (1) if the
     * string does not match a known one.
     * @param format The name/code of the format.
     * @return An int representing this format.
     */
    public static int getFormatIdForFormat(String format) {
        // Names are compared case-sensitively. Callers must pass lowercase names, as getDataExport
        // does.
        final int formatId;
        if (format.equals("json")) {    
            formatId = JS_LITERAL;
        } else if (format.equals("xml")) {
            formatId = XML;
        } else if (format.equals("xls")) {
            formatId = XLS;
        } else if (format.equals("ooxml")) {
            formatId = OOXML;
        } else {
            formatId = CSV;
        }
        return formatId;
    }

    public static int getFormatIdForImageFormat(String format) {
        final int formatId;
        // The string is compared with the literal first, so a null format yields PNG instead of
        // throwing.
        if ("jpeg".equals(format)) {
            formatId = JPEG;    
        } else {
            formatId = PNG;
        }
        return formatId;
    }

    /**
     * Given a String describing an export format, returns the HTML
     * mime type for serving the file. Will default to "text/csv" if the
     * string does not match a known format.
     * @param format The name/code of the format.
     * @return A String representing the HTML mime type for this format.
     */
    public static String getMimeTypeForFormat(String format) {
        // Unknown names fall to CSV in getFormatIdForFormat, so they map to "text/csv".
        return getMimeTypeForFormat(getFormatIdForFormat(format));
    }

    /**
     * Given a String describing an image format, returns the HTML
     * mime type for serving the file. Will default to "image/png" if the
     * string does not match a known format.
     * @param format The name/code of the format.
     * @return A String representing the HTML mime type for this format.
     */
    public static String getMimeTypeForImageFormat(String format) {
        return getMimeTypeForImageFormat(getFormatIdForImageFormat(format));
    }

    /**
     * Given a string representation of a linebreak style, returns an int code
     * recognized internally. Will default to system (4) if the
     * string does not match a known one.
     * @param lineBreakStyle The name of the linebreak style.
     * @return An int representing this linebreak style.
     */
    public static int getLineBreakStyleIdForLineBreakStyle(String lineBreakStyle) {
        final int lineBreakStyleId;
        if (lineBreakStyle.equals("unix")) {
            lineBreakStyleId = UNIX_LINEBREAK;
        } else if (lineBreakStyle.equals("mac")) {
            lineBreakStyleId = MAC_LINEBREAK;
        } else if (lineBreakStyle.equals("dos")) {
            lineBreakStyleId = DOS_LINEBREAK;
        } else {
            lineBreakStyleId = DEFAULT_LINEBREAK;
        }
        return lineBreakStyleId;
    }

    /**
     * Given a string representation of a linebreak style, returns the String
     * representation needed to create that linebreak. Will default to the
     * "line.separator" property if the string does not match a known style.
     * @param lineBreakStyle The name of the linebreak style.
     * @return A String containing the correct linebreak characters.
     */
    public static String getLineBreakForLineBreakStyle(String lineBreakStyle) {
        final String lineBreak;
        if (lineBreakStyle.equals("unix")) {
            lineBreak = "\n";
        } else if (lineBreakStyle.equals("mac")) {
            lineBreak = "\r";
        } else if (lineBreakStyle.equals("dos")) {
            lineBreak = "\r\n";
        } else {
            // This is resolved on every call, so it follows the JVM's current "line.separator"
            // property.
            lineBreak = System.getProperty("line.separator");
        }
        return lineBreak;
    }

    /**
     * Given an int representation of an export format, returns the HTML
     * mime type for serving the file. Will default to "text/csv" if the
     * code does not match a known format.
     * @param formatId An int code representing the export format.
     * @return A String representing the HTML mime type for this format.
     */
    public static String getMimeTypeForFormat(int formatId) {
        final String mimeType;
        switch (formatId) {
            case JS_LITERAL:
                mimeType = "application/json";
                break;
            case XML:
                mimeType = "text/xml";
                break;
            case XLS:
                // The legacy XLS type carries an explicit ISO-8859-1 charset. The other types
                // carry none.
                mimeType = "application/msexcel;charset=iso-8859-1";
                break;
            case OOXML:
                mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                break;
            case CSV:
            default:
              mimeType = "text/csv";
        }
        
        return mimeType;
    }

    /**
     * Given an int representation of an image format, returns the HTML
     * mime type for serving the file. Will default to "image/png"
     * if the code does not match a known format.
     * @param formatId An int code representing the image format.
     * @return A String representing the HTML mime type for this format.
     */
    public static String getMimeTypeForImageFormat(int formatId) {
        final String mimeType;
        switch (formatId) {
            case JPEG:
                mimeType = "image/jpeg";
                break;
            case PNG:
            default:
                mimeType = "image/png";
        }
        
        return mimeType;
    }

    public static boolean isExcel(int exportType) {
        // Both Excel variants share the POI-based path and skip the text header and footer.
        if (exportType == XLS || exportType == OOXML) {
            return true;
        } else {
            return false;
        }
    }

    private static Util.Logger log = Util.getLogger();
    private static Config config = Config.getGlobal();
    protected static JSTranslater jsTrans = new JSTranslater(null);
    protected List<String> order;
    protected int outputType;
    /**
     * The style id and the lineBreak string are separate fields. Only getDataExport sets both.
     * Output always uses lineBreak.
     */
    protected int lineBreakStyle = DEFAULT_LINEBREAK; // defaults to system style
    protected String lineBreak = System.getProperty("line.separator");
    protected DataSource dataSource;

    /**
     * Serialize a data set in comma-separated value (CSV) format, with the first line containing
     * field headers, and each subsequent line containing field values.
     */
    public static final int CSV = 1;
    /**
     * JavaScript literal expression
     */
    public static final int JS_LITERAL = 2;
    /**
     * Extensible Markup Language (XML)
     */
    public static final int XML = 3;
    /**
     * Microsoft Excel 2003 and earlier
     */
    public static final int XLS = 4;
    /**
     * Microsoft Office Open XML
     */
    public static final int OOXML = 5;

    /**
     * PNG image
     */
    public static final int PNG = 101;
    /**
     * JPEG image
     */
    public static final int JPEG = 102;

    /**
     * Same as {@link #CSV}
     */
    public static final int DEFAULT_OUTPUT = CSV;
    
    protected String exportDelimiter = ",";
    
    /**
     * Mac-style carriage return (CR) as line separator ("\r")
     */
    public static final int MAC_LINEBREAK = 1;
    /**
     * Unix-style linefeed (LF) as line separator ("\n")
     */
    public static final int UNIX_LINEBREAK = 2;
    /**
     * Windows-style carriage return / linefeed (CR/LF) line separator ("\r\n")
     */
    public static final int DOS_LINEBREAK = 3;
    /**
     * run-time lookup of {@link System#getProperty}: "line.separator"
     */
    public static final int DEFAULT_LINEBREAK = 4;

    protected String header;
    protected boolean headerless;
    protected String footer;
    protected Map settings;
    protected boolean exportRawValues;

    public String currencySymbol = "$";

    /**
     * The caches are keyed by the original field format string, and each instance has its own.
     * SimpleDateFormat and DecimalFormat are not thread-safe, so one DataExport must not format
     * values on several threads at once.
     */
    protected Map<String, SimpleDateFormat> dateFormatCache =
            new HashMap<String, SimpleDateFormat>();

    protected Map<String, DecimalFormat> numberFormatCache =
            new HashMap<String, DecimalFormat>();

    /**
     * A new DataExport that defaults to CSV output with the system linebreak.
     */
    public DataExport() {
        // The constructors chain down to the five-argument one. Each step fills the next parameter
        // with its default.
        this(DEFAULT_OUTPUT);
    }

    /**
     * A new DataExport with the provided output type and the system linebreak.
     *  @param output see {@link #CSV}, {@link #JS_LITERAL} for available output
     * formats (default is {@link #CSV})
     */
    public DataExport(int output) {
        this(output, DEFAULT_LINEBREAK);
    }

    /**
     * A new DataExport with the provided output type and linebreak.
     *  @param output see {@link #CSV}, {@link #JS_LITERAL} for available output
     * formats (default is {@link #CSV})
     * @param lineBreak see {@link #MAC_LINEBREAK}, {@link #UNIX_LINEBREAK}, {@link #DOS_LINEBREAK}, {@link #DEFAULT_LINEBREAK}
     */
    public DataExport(int output, int lineBreak) {
        this(output, lineBreak, null);
    }

    /**
     * A new DataExport with the provided output type, linebreak and export
     * order (values will be serialized in order of their definition in this list).
     * @param output see {@link #CSV}, {@link #JS_LITERAL} for available output
     * formats (default is {@link #CSV})
     * @param lineBreak see {@link #MAC_LINEBREAK}, {@link #UNIX_LINEBREAK},
     * {@link #DOS_LINEBREAK} and {@link #DEFAULT_LINEBREAK}
     * @param columnOrder a List of field names (Strings) indicating the order
     * in which fields should be serialized, or {@code null} to export record
     * properties as they are iterated over
     */
    public DataExport(int output, int lineBreak, List columnOrder) {
        this(output, lineBreak, columnOrder, null);
    }

    /**
     * A new DataExport with the provided output type, linebreak, export order,
     * and DataSource.
     * @param output see {@link #CSV}, {@link #JS_LITERAL} for available output
     * formats (default is {@link #CSV})
     * @param lineBreak see {@link #MAC_LINEBREAK}, {@link #UNIX_LINEBREAK},
     * {@link #DOS_LINEBREAK} and {@link #DEFAULT_LINEBREAK}
     * @param columnOrder a List of field names (Strings) indicating the order
     * in which fields should be serialized, or {@code null} to export record
     * properties as they are iterated over
     * @param ds a DataSource instance used to read the properties of records
     * that are not Maps
     */
    public DataExport(int output, int lineBreak, List columnOrder,
            DataSource ds) {
        this(output, lineBreak, columnOrder, ds, null);
    }

    /**
     * Full constructor - set export type, linebreak, ordered list of fields to
     * export, DataSource and delimiter.
     * @param output see {@link #CSV}, {@link #JS_LITERAL} for available output
     * formats (default is {@link #CSV})
     * @param lineBreak see {@link #MAC_LINEBREAK}, {@link #UNIX_LINEBREAK},
     * {@link #DOS_LINEBREAK} and {@link #DEFAULT_LINEBREAK}
     * @param columnOrder a List of field names (Strings) indicating the order
     * in which fields should be serialized, or {@code null} to export record
     * properties as they are iterated over
     * @param ds a DataSource instance used to read the properties of records
     * that are not Maps
     * @param delimiter the delimiter placed between values (defaults to a comma)
     */
    public DataExport(int output, int lineBreak, List columnOrder,
            DataSource ds, String delimiter) {
        this.outputType = output;
        this.lineBreakStyle = lineBreak;
        this.order = columnOrder;
        this.dataSource = ds;
        // Only null falls back to a comma here. An empty delimiter passed to this constructor is
        // kept as is.
        this.exportDelimiter = delimiter != null ? delimiter : ",";
    }

    /**
     * Set the function of this export: for instance, {@link #CSV}.
     * @param output see {@link #CSV}, {@link #JS_LITERAL} for available output
     * formats (default is {@link #CSV})
     */
    public void setOutputType(int output) {
        this.outputType = output;
    }

    /**
     * Optionally specify the order for exporting fields - by default, field
     * order in the exported file will match the order encountered when walking
     * through the source DataSet.
     *
     * @param order a List of field names
     */
    public void setOrder(List order) {
        this.order = order;
    }

    /**
     * Optionally specify the order for exporting fields from a String[]
     * list (see {@link #setOrder(List)})
     * @param order an array of field names (the order
     * specified here will be reflected in the order of fields in the resulting
     * export target)
     */
    public void setOrder(String[] order) {
        // This replaces any earlier order. Field names are exported in array order.
        this.order = DataUtils.arrayToList(order);
    }

    public void setDataSource(DataSource ds) {
        this.dataSource = ds;
    }

    /**
     * Write out this resultset in the configured format.
     * @param rows a List of Maps of the beans to export
     * @param out a Writer to receive the serialized result set
     * @throws Exception if the underlying OutputStream suffers any
     * IO exceptions (or the format specified is not supported)
     */
    @SuppressWarnings("unchecked")
    public void exportResultSet(List rows, Writer out) throws Exception {
        exportResultSet(rows, (Map) null, out);
    }

    /**
     * Write out this resultset in the configured format.
     * @param rows a List of Maps of the beans to export
     * @param columns a List of column names to export
     * @param out the writer where serialized rows will be written
     * @throws Exception if the underlying OutputStream suffers any
     * IO exceptions (or the format specified is not supported)
     */
    @SuppressWarnings("unchecked")
    public void exportResultSet(List rows, List columns, Writer out)
            throws Exception {
        exportResultSet(rows, DataUtils.identityMap(columns), out);
    }

    /**
     * Write out this resultset in the configured format.
     * @param rows a List of Maps of the beans to export
     * @param columnRemap a Map of property names to column display names,
     * or {@code null} to use the property names found in the rows
     * @param out a Writer to receive the serialized result set
     * @return size of serialized output in characters
     * @throws Exception if the underlying OutputStream suffers any
     * IO exceptions (or the format specified is not supported)
     */
    @SuppressWarnings("unchecked")
    public int exportResultSet(List rows, Map columnRemap, Writer out)
            throws Exception {
        // Without a remap, every key seen in any row becomes a column whose display name is the
        // key itself.
        if (columnRemap == null) columnRemap = getColumnNames(rows);
        return this.exportResultSet(rows.iterator(), columnRemap, out, null);
    }

    /**
     * Write out this resultset in the configured format.
     * @param iterator an Iterator for the beans to export
     * @param columns a Map of properties to export (the key is the
     * property name in the source object, the corresponding value the column name
     * to use in the export target)
     * @param primary the writer where serialized rows will be written
     * @param secondary an optional second writer receiving the same output
     * @return size of serialized output in characters
     * @throws Exception if the underlying OutputStream suffers any
     * IO exceptions (or the format specified is not supported)
     */
    public int exportResultSet(Iterator iterator, Map columns, Writer primary,
            Writer secondary)
            throws Exception {
        return exportResultSet(iterator, columns, primary, secondary, null, null, null);
    }
    /**
     * Write out this resultset in the configured format.
     * @param iterator an Iterator for the beans to export
     * @param columns a Map of properties to export (the key is the
     * property name in the source object, the corresponding value the column name
     * to use in the export target)
     * @param os the OutputStream where serialized rows will be written
     * @param dsResponse an optional DSResponse holding a cached export object
     * @return size of serialized output in characters
     * @throws Exception if the underlying OutputStream suffers any
     * IO exceptions (or the format specified is not supported)
     */
    public int exportResultSet(Iterator iterator, Map columns, OutputStream os,
            DSResponse dsResponse)
            throws Exception {
        return exportResultSet(iterator, columns, null, null, os, null, dsResponse);
    }
    /**
     * Write out this resultset in the configured format.
     * @param iterator an Iterator for the beans to export
     * @param columns a Map of properties to export (the key is the
     * property name in the source object, the corresponding value the column name
     * to use in the export target)
     * @param primaryStream the OutputStream where serialized rows will be written
     * @param secondaryStream an optional second OutputStream receiving the same output
     * @param dsResponse an optional DSResponse holding a cached export object
     * @return size of serialized output in characters
     * @throws Exception if the underlying OutputStream suffers any
     * IO exceptions (or the format specified is not supported)
     */
    public int exportResultSet(Iterator iterator, Map columns,
            OutputStream primaryStream, OutputStream secondaryStream, DSResponse dsResponse)
            throws Exception {
        return exportResultSet(iterator, columns, null, null, primaryStream, secondaryStream, dsResponse);
    }

    /**
     * Write out this resultset in the configured format.
     * @param iterator an Iterator for the beans to export
     * @param columns a Map of properties to export (the key is the
     * property name in the source object, the corresponding value the column name
     * to use in the export target)
     * @param primary the writer where serialized rows will be written
     * @param secondary an optional second writer receiving the same output
     * @param primaryStream the OutputStream used when no primary writer is given
     * @param secondaryStream the OutputStream used when no secondary writer is given
     * @param dsResponse an optional DSResponse holding a cached export object
     * @return size of serialized output in characters
     * @throws Exception if the underlying OutputStream suffers any
     * IO exceptions (or the format specified is not supported)
     */
    public int exportResultSet(Iterator iterator, Map columns, Writer primary,
            Writer secondary,
            OutputStream primaryStream, OutputStream secondaryStream,
            DSResponse dsResponse)
            throws Exception {
        int contentLength = 0;

        // With neither a writer nor a stream, output goes to an in-memory buffer that the caller
        // never sees. Only the returned length is observable then.
        if (primary == null) {
            if (primaryStream != null) primary = new OutputStreamWriter(primaryStream);
            else primary = new CharArrayWriter();
        }

        // secondary is always non-null after this block, so the secondary writes below always go
        // somewhere.
        if (secondary == null) {
            if (secondaryStream != null) secondary = new OutputStreamWriter(secondaryStream);
            else secondary = new CharArrayWriter();
        }

        // Excel formats have no place for a free-text header line, so the header is written only
        // for text formats.
        if (!isExcel(outputType)) {
            if (this.header != null && !this.header.equals("")) {
                contentLength += write(primary, secondary, this.header);
            }
        }

        // The header is already written at this point, so a null iterator still emits it. The
        // return value is 0 and does not count the header.
        if (iterator == null) {
            log.log(4, 4, "Null iterator passed to export process");
            return 0;
        }

        List rows = null;
        if (this.outputType == JS_LITERAL) {
            // jsTrans is static and shared by every DataExport. Its strict JSON, XML Schema date
            // and UTC settings are saved here and restored after the array is written, so other
            // users of the translator see their own settings again.
            synchronized (jsTrans) {
            boolean saveStrictMode = jsTrans.getStrictJSONMode();
            jsTrans.strictJSONMode();
            boolean saveXmlSchemaDate = jsTrans.shouldWriteXMLSchemaDate();
            jsTrans.setWriteXMLSchemaDate(true);
            boolean saveUseUTC = jsTrans.shouldUseUTCInXMLSchemaDates();
            // Dates are written as XML Schema strings in local time, not UTC.
            jsTrans.setUseUTCInXMLSchemaDates(false);
            try {
            contentLength += writeln(primary, secondary, "[");
            Map row;
            StringWriter work;
            while (iterator.hasNext()) {
                row = getRecord(iterator.next());
                row = formatValues(row);

                // The remap renames keys to display names, and drops properties not in the column
                // map when a map is given.
                row = DataUtils.remapRow(row, columns, false);
                // Records that end up empty are skipped entirely, including their separator.
                if (row.size() != 0) {
                    work = new StringWriter();
                    jsTrans.toJS(row, work);
                    contentLength += write(primary, secondary, work.toString());

                    // The comma and line break go only between elements. Whether a next element
                    // exists is judged from the iterator, before the next record is checked for
                    // emptiness.
                    if (iterator.hasNext()) {
                        contentLength += writeln(primary, secondary, ",");
                    }
                }
            }
            // The closing bracket goes on its own line after the last element.
            contentLength += writeln(primary, secondary);
            contentLength += write(primary, secondary, "]");
            } finally {
            jsTrans.setStrictJSONMode(saveStrictMode);
            jsTrans.setWriteXMLSchemaDate(saveXmlSchemaDate);
            jsTrans.setUseUTCInXMLSchemaDates(saveUseUTC);
            }
            }
        } else if (this.outputType == XML) {
            Map out;
            StringWriter work;
            contentLength += writeln(primary, secondary, "<List>");
            while (iterator.hasNext()) {
                out = getRecord(iterator.next());
                out = formatValues(out);
                out = DataUtils.remapRow(out, columns, false);

                if (out.size() != 0) {
                    work = new StringWriter();
                    org.lordenor.datasource.util.xml.XML.recordToXML("record", out, work, false, null);
                    contentLength += write(primary, secondary, work.toString());
                }
            }
            contentLength += write(primary, secondary, "</List>");
        } else if (this.outputType == CSV) {
            Collection columnNames;
            List headers;
            // An explicit order fixes both which fields are written and their sequence. Display
            // names are looked up in the column map, falling back to the field name. For example,
            // order [id, nm] with map {nm: "Name"} gives headers [id, Name].
            if (this.order != null) {  /** Format is explicitly declared */
                columnNames = this.order;
                if (columns == null)
                    headers = new ArrayList(columnNames);
                else {
                    headers = new ArrayList();
                    Iterator h = order.iterator();
                    while (h.hasNext()) {
                        Object next = h.next();
                        Object value = columns.get(next);
                        if (value != null) headers.add(value);
                        else headers.add(next);
                    }
                }
            } else {
                // With no order and no column map, the columns can only be found by reading every
                // record first. This drains the iterator into memory.
                if (columns == null) {
                    rows = new ArrayList();
                    while (iterator.hasNext()) {
                        rows.add(getRecord(iterator.next()));
                    }
                    columns = getColumnNames(rows);
                    iterator = rows.iterator();
                }
                // columnNames and headers come from the same map, so position i names the same
                // column in both. Column order follows the map's iteration order, which for a
                // HashMap is unspecified.
                columnNames = columns.keySet();
                headers = new ArrayList(columns.values());
            }
            // cols drives the value order of every data row, so headers and values line up by
            // index.
            String[] cols = DataUtils.listToStringArray(columnNames);

            if (!headerless) {
                List spans = null;
                boolean exportSpans = true;

                if (settings != null) {
                    spans = (List)settings.get("exportHeaderSpans");
                    // Span titles are on by default and are turned off only by an explicit
                    // "exportShowHeaderSpanTitles" setting.
                    if (settings.containsKey("exportShowHeaderSpanTitles")) {
                        exportSpans = DataUtils.asBoolean(settings.get("exportShowHeaderSpanTitles"));
                    }
                }

                if (spans != null && exportSpans) {
                    addSpanTitlesToHeaders(headers, spans, null);
                }

                if (settings != null) {

                    // Also for non-excel exports we can use the exportOtherFields
                    Map otherFields = (Map)settings.get("exportOtherFields");
                    if (otherFields != null) {

                        // The index into headers must match cols. An "exportOtherFields" title
                        // replaces the header text at the position of the same field.
                        for (int i = 0; i < cols.length; i++) {
                            String fieldName = cols[i];
                            String fieldTitle = (String)otherFields.get(fieldName);
                            if (fieldTitle != null) {
                                headers.set(i, new Header(fieldName, fieldTitle));
                            }
                        }
                    }
                }

                // Headers are always wrapped in double quotes, with the configured delimiter
                // between them.
                contentLength += writeln(primary, secondary, getDelimitedHeaders(headers, this.exportDelimiter, "\""));
            }

            Map out;
            // in case we're processing a very long results set out should
            // be flushed every so often so memory is cleared out
            int count = 0;
            // Flushing every batchSize records (1000 by default) pushes data through to the
            // stream, so a long result set is not held in writer buffers.
            int batchSize = config.getInt("sql.streaming.batchSize", 1000);

            long start = System.currentTimeMillis();
            while (iterator.hasNext()) {
                out = getRecord(iterator.next());
                out = formatValues(out);

                // Empty records produce no line at all.
                if (out.size() != 0) {
                    
                    contentLength +=
                        write(primary, secondary, getDelimitedValuesForRow(out, cols, this.exportDelimiter,"\""));

                    // Line breaks separate rows only, so the last row has no trailing break unless
                    // a footer adds one.
                    if (iterator.hasNext()) {
                        contentLength += writeln(primary, secondary);
                    }

                    count++;
                    if(count % batchSize == 0) {
                        primary.flush();
                        if (secondary != null) secondary.flush();
                        // Resetting count keeps the modulus check simple and the counter small on
                        // very long exports.
                        count = 0;
                    }
                }
            }
            log.log(4, 4, "Export took " +
                    (System.currentTimeMillis() - start) + "ms");

        } else if (isExcel(this.outputType)) {
            try {
                ExcelDataExport ede = new ExcelDataExport();
                Object exportObject = null;
                // A cached export object on the response lets a repeated download skip rebuilding
                // the workbook. A new one is stored back at line 755.
                if (dsResponse != null) exportObject = dsResponse.getExportObject(null);
                if (exportObject == null) {
                    // Excel building needs the whole row list, so the iterator is drained into
                    // memory here.
                    if (rows == null) {
                        rows = new ArrayList();
                        while (iterator.hasNext()) {
                            rows.add(getRecord(iterator.next()));
                        }
                    }
                    exportObject = ede.getExportObject(this,
                            this.outputType == OOXML,
                            rows,
                            columns,
                            settings,
                            dataSource
                        );
                    if (dsResponse != null) dsResponse.setExportObject(exportObject);

                } else {
                    ede.setExportObject(exportObject);
                } // end (exportObject == null)

                // The workbook is written only when a stream target exists. Writer-only callers
                // get the object built and cached but receive no output.
                if (primaryStream != null || secondaryStream != null) {
                    ede.writeExportObject(exportObject, primary, secondary, primaryStream, secondaryStream);        
                }
            } catch (NoClassDefFoundError ncdfe) {
                throw new Exception("Trouble loading Apache POI classes - "
                        + "is the  POI .jar file deployed?", ncdfe);
            }
        } else {
            throw new Exception("Invalid output type: " +
                    String.valueOf(this.outputType));
        }


        // Excel output went straight to the streams, so only the streams are flushed and no footer
        // is added. contentLength does not include the workbook bytes.
        if (outputType == XLS || outputType == OOXML) {
            if (primaryStream != null) primaryStream.flush();
            if (secondaryStream != null) secondaryStream.flush();
        } else {
            if (this.footer != null && !this.footer.equals("")) {
                // JSON and XML end with a closing tag, so the footer goes on a new line. For CSV
                // the footer line break is not added, and the footer follows the last row
                // directly.
                if (this.outputType == JS_LITERAL ||
                        this.outputType == XML) {
                    contentLength += writeln(primary, secondary);
                }
                contentLength += write(primary, secondary, this.footer);
            }

            primary.flush();
            if (secondary != null) secondary.flush();
        }
        
        return contentLength;
    }

    /**
     * Set the titles of grouped columns into the fields headers.
     *
     * This is used to take headerSpans and modify the headers so that they match
     * what is being output.
     *
     * @param headers The headers to update.
     * @param spans The list of spans defined.
     * @param prefixParam The prefix to put in front of the header's title. This
     * is used with nested calls to the function to make sure that multiple
     * levels of headerSpans are combined with the header.
     */
    private void addSpanTitlesToHeaders(List headers, List spans, String prefixParam)
    {
        // prefixParam accumulates parent span titles on recursion. For example, spans "Sales" >
        // "Q1" with the default separator give "Sales - Q1 - " in front of each field title.
        if (spans == null)
            return;

        Iterator i = spans.iterator();

        while(i.hasNext())
        {
            // prefix restarts from the parent prefix for every sibling span, so one sibling's
            // title never leaks into the next.
            String prefix = (prefixParam == null ? "" : prefixParam);

            Map span = (Map)i.next();

            prefix += span.get("title");

            // A "exportSpanTitleSeparator" key that is present but null means no separator. Only a
            // missing key gives " - ".
            if (settings.containsKey("exportSpanTitleSeparator")) {

                String separator = (String)(settings.get("exportSpanTitleSeparator"));

                if (separator != null) {
                    prefix += separator;
                }
            } else {
                prefix += " - ";
            }

            // A span has either nested spans or a field list. The field list is read only when
            // there are no nested spans.
            List subSpans = (List)span.get("spans");

            if (subSpans != null) {
                addSpanTitlesToHeaders(headers, subSpans, prefix);
            } else {
                Iterator j = ((List)span.get("fields")).iterator();
                while (j.hasNext())
                {
                    Map field = (Map)j.next();
                    String fieldName = (String)field.get("name");
                    String header = (String)field.get("title");

                    // Matching is by the plain field-name string. Once a header has been replaced
                    // by a Header object it no longer matches, so each field receives at most one
                    // span title.
                    int index = headers.indexOf(fieldName);

                    if (index == -1) {
                        log.log(2, 2,
                            "Found unknown field '" + fieldName + "' while " +
                            "adding headerSpan titles to field headers.  " +
                            "Ignoring."
                        );
                    } else {
                        header = prefix + header;
                        headers.set(index, new Header(fieldName, header));
                    }
                }
            }
        }
    }

    /**
     * The returned length counts the string once, not once per writer.
     */
    private int write(Writer primary, Writer secondary, String string) throws IOException {
        if(primary != null) primary.write(string);
        if(secondary != null) secondary.write(string);
        return string.length();
    }

    /**
     * Only the primary's length is returned. The secondary is a mirror and is not counted twice.
     */
    private int writeln(Writer primary, Writer secondary, String string) throws IOException {
        int length;
        length = writeln(primary, string);
        writeln(secondary, string);
        return length;
    }

    private int writeln(Writer primary, Writer secondary) throws IOException {
        int length;
        length = writeln(primary);
        writeln(secondary);
        return length;
    }

    private int writeln(Writer out, String string) throws IOException {
        if(out != null) {
            out.write(string);
            out.write(lineBreak);
        }
        // The length is counted even when out is null, so the totals describe the intended output.
        return string.length() + lineBreak.length();
    }

    private int writeln(Writer out) throws IOException {
        if(out != null) {
            out.write(lineBreak);
        }
        return lineBreak.length();
    }

    protected String getDelimitedHeaders(String[] headers, String delimiter,
            String quoteChar) {
        return getDelimitedHeaders(Arrays.asList(headers), delimiter, quoteChar);
    }

    protected String getDelimitedHeaders(Collection headers, String delimiter,
            String quoteChar) {
        StringBuffer out = new StringBuffer();
        Object header;
        for (Iterator i = headers.iterator(); i.hasNext();) {
            header = i.next();
            // Null headers become empty quoted cells. Header objects contribute their title text.
            if (header == null) header = "";
            else if (header instanceof Header) header = ((Header)header).header;
            if (quoteChar != null) {
                // Header text is wrapped but quote characters inside it are not doubled, unlike
                // values in getDelimitedValuesForRow.
                header = quoteChar + header + quoteChar;
            }
            out.append(header);
            if (i.hasNext()) {
                out.append(delimiter);
            }
        }
        return out.toString();
    }
    
    /**
     * The result is an identity map holding the union of keys across all rows, so a key appearing
     * only in row 5 still becomes a column. Every row must be a Map.
     */
    protected Map getColumnNames(List rows) {
        Map columns = new HashMap();
        for (Iterator listEnum = rows.iterator(); listEnum.hasNext();) {
            Map row = (Map)listEnum.next();
            for (Iterator rowEnum = row.keySet().iterator();
                rowEnum.hasNext();) {
                Object column = rowEnum.next();
                columns.put(column, column);
            }
        }
        return columns;
    }


    /**
     * Serialize a Java Collection of Maps or Beans into a String.
     */
    public String getDelimitedValues(Collection rows, Collection columns,
            String delimiter, String quoteChar) {
        return getDelimitedValues(rows, DataUtils.listToStringArray(columns),
                delimiter, quoteChar);
    }

    /**
     * Serialize a Java Collection of Maps or Beans into a String.
     */
    public String getDelimitedValues(Collection rows, String[] columns,
            String delimiter, String quoteChar) {
        StringWriter output = new StringWriter();
        PrintWriter out = new PrintWriter(output);
        Object o;
        Map row;
        for (Iterator e = rows.iterator(); e.hasNext();) {
            o = e.next();
            // Non-Map rows need a DataSource to read their properties. Without one, they are
            // logged and skipped.
            if (o instanceof Map) {
                row = (Map)o;
            } else {
                if (this.dataSource == null) {
                    log.log(2, 2, "Either provide a collection of Maps " +
                            "or a DataSource; can't export " +
                            o.getClass().getName());
                    continue;
                }
                row = this.dataSource.getProperties(o);
            }

            out.print(getDelimitedValuesForRow(row, columns, delimiter, quoteChar));
            // Line breaks go between rows only, not after the last one.
            if (e.hasNext()) printLine(out, "");
        }
        out.flush();
        return output.toString();
    }
    
    public String getDelimitedValuesForRow(Map row, Collection columns,
            String delimiter, String quoteChar) {
        return getDelimitedValuesForRow(row, DataUtils.listToStringArray(columns),
                delimiter, quoteChar);                
    }

    public String getDelimitedValuesForRow(Map row, String[] columns,
            String delimiter, String quoteChar) {

        StringBuffer serialized = new StringBuffer();
        String stringValue;

        int i=0;
        while(true) {
            // Precondition: columns must hold at least one entry, since the loop reads columns[0]
            // before any length check. A null column name yields an empty cell.
            Object value = columns[i]!=null ? row.get(columns[i]) : null;
            DSField field = null;
            if (dataSource != null) field = dataSource.getField(columns[i]);
            try {
                if (value == null) {
                    stringValue = "";
                } else if (value instanceof Date) {
                    boolean omitTime = false;
                    if (field != null) {
                        // Dates in fields of type "date" drop the time part. Other Date values
                        // keep it.
                        omitTime = "date".equals(field.getType());
                    }
                    stringValue = 
                        DataUtils.fastDateFormat((Date) value, omitTime);
                } else {
                    stringValue = value.toString();
                }
            } catch (Exception ex) {
                // A value whose conversion throws becomes an empty cell and does not abort the
                // export.
                stringValue = "";
            }

            if (quoteChar != null) {
                Perl5Util perl = new Perl5Util();
                // double any quote characters in the value, then wrap it in quotes
                String pattern;
                // The substitution pattern uses the quote character as its search text. When the
                // quote is "/", the pattern switches to "#" as its delimiter so the slash does not
                // end the pattern early.
                if (quoteChar.equals("/")) {
                    pattern = "s#" + quoteChar + "#" +
                        quoteChar + quoteChar + "#g";
                } else {
                    pattern = "s/" + quoteChar + "/" +
                        quoteChar + quoteChar + "/g";
                }
                stringValue = perl.substitute(pattern, stringValue);
                // Quotes inside a value are doubled before wrapping. For example, with quote " the
                // value a"b is written as "a""b".
                stringValue = quoteChar + stringValue + quoteChar;
            }
            serialized.append(stringValue);
            
            // A delimiter goes between values only. For example, three columns give two delimiters
            // and no trailing one.
            if (++i >= columns.length) break;
            else serialized.append(delimiter);
        }
        return serialized.toString();
    }


    /**
     * Print a line, with a line break afterwards.
     * @param out PrintWriter to print to
     * @param printText String to print
     */
    public void printLine(PrintWriter out, String printText) {
        // An empty string prints just the line break.
        if (!printText.equals("")) out.print(printText);
        out.print(this.lineBreak);
    }

    /**
     * Maps are returned as the same object and null stays null. Other objects need the DataSource
     * to be turned into a Map.
     */
    public Map getRecord(Object data) {
        if (data instanceof Map) {
            return (Map)data;
        } else if (data == null) {
            return null;
        }

        if (dataSource == null) {
            log.log(2, 2, "Trying to export an object of type " +
                    data.getClass().getCanonicalName() + ", but dataSource " +
                    "is null.  Returning an empty Map.");
            return new HashMap();
        }

        // unwrap a JSONFilter so its bean filter can be applied to the properties
        IBeanFilter filter = null;
        // A JSONFilter is unwrapped so that the DataSource reads the wrapped bean. Its bean filter
        // is then applied to the resulting properties.
        if (data instanceof JSONFilter) {
            filter = ((JSONFilter)data).getBeanFilter();
            data = ((JSONFilter)data).getObj();
        }

        Map record = dataSource.getProperties(data);

        if (filter != null) {
            try {
                record = filter.filter(record);
            } catch (Exception ex) {
                // If filtering fails, the unfiltered record is kept and the export continues.
                log.log(2, 2, "Failed to filter record:'" + filter, ex);
            }
        }

        return record;
    }

    /**
     * This always returns a new map and leaves the input record unchanged.
     */
    protected Map formatValues(Map record) {
        Map newRecord = new HashMap();
        Set keys = record.keySet();

        String fieldName;
        Map style;
        Iterator i = keys.iterator();
        while (i.hasNext()) {
            fieldName = (String)i.next();
            
            // Keys ending in "$style" are companion metadata for another field. They are read
            // through that field's lookup and never exported themselves.
            if (fieldName.endsWith("$style")) continue;
            style = (Map)record.get(fieldName + "$style");
            
            if (style != null) {
                // When a style map is present, only exportRawValues chooses between its "rawValue"
                // and the stored value. Field formats are never applied to styled values.
                if (exportRawValues) {
                    if (style.get("rawValue") != null) {
                        newRecord.put(fieldName, style.get("rawValue"));
                    } else {
                        newRecord.put(fieldName, record.get(fieldName));
                    }
                } else {
                    newRecord.put(fieldName, record.get(fieldName));
                }
            } else if (dataSource == null || exportRawValues) {
                newRecord.put(fieldName, record.get(fieldName));
            } else {
                DSField field = dataSource.getField(fieldName);
                if (field == null) {
                    newRecord.put(fieldName, record.get(fieldName));
                } else {
                    // "exportFormat" takes precedence over the display "format".
                    String format = (String)field.get("exportFormat");
                    if (format == null) format = (String)field.get("format");
                    if (format == null) {
                        newRecord.put(fieldName, record.get(fieldName));
                    } else {
                        Object value = record.get(field.getName());
                        if (value instanceof Date) {
                            SimpleDateFormat sdf = dateFormatCache.get(format);
                            if (sdf == null) {
                                // "dddd" must be replaced before "ddd". Otherwise "dddd" would
                                // become "EEEd" instead of the full day name "EEEE".
                                String javaFormat = format.replace("dddd", "EEEE");
                                javaFormat = javaFormat.replace("ddd", "EEE");
                                sdf = new SimpleDateFormat(javaFormat);
                                dateFormatCache.put(format, sdf);
                            }
                            newRecord.put(fieldName, sdf.format((Date)value));
                        } else if (value instanceof Number) {
                            DecimalFormat df = numberFormatCache.get(format);
                            if (df == null) {
                                // The currency symbol is substituted when the format is first
                                // built. Later changes to currencySymbol do not affect formats
                                // already cached.
                                String javaFormat = format.replace("¤", currencySymbol);
                                df = new DecimalFormat(javaFormat);
                                numberFormatCache.put(format, df);
                            }
                            newRecord.put(fieldName, df.format((Number)value));
                        } else {
                            // Values that are neither Date nor Number are exported unchanged, even
                            // when a format is defined.
                            newRecord.put(fieldName, record.get(fieldName));
                        }
                    }
                }
            }
        }

        return newRecord;
    }

    /**
     * Holds a replaced header title together with its field name. A header slot that holds a
     * Header, not a String, has already been given a title.
     */
    private static final class Header
    {
        public final String fieldName;
        public final String header;

        public Header(String fieldName, String header) {
            this.fieldName = fieldName;
            this.header = header;
        }
    }
}

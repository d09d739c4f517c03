package org.lordenor.datasource.util.js;

import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.lordenor.datasource.ValidationContext;
import org.lordenor.datasource.interfaces.IDataSourceManager;
import org.lordenor.datasource.type.CNXDate;
import org.lordenor.datasource.type.CNXTime;
import org.lordenor.datasource.util.DataUtils;

/**
 * Writes Java values as JavaScript, or as JSON in strict mode: Maps, Collections, Iterators, arrays,
 * strings, numbers, booleans, dates, IToJSON/IToJavaScript objects and beans (readable properties).
 * JSONFilter data is written through its bean filter.
 */
public class JSTranslater {
	/**
	 * Keys equal to one of these are quoted even in non-strict output, although their characters
	 * would pass as an identifier.
	 */
	private static final Set reservedWords = new HashSet(Arrays.asList(("break case catch class const continue debugger default delete do else enum export extends false finally for function if implements import in instanceof interface let new null package private protected public return static super switch this throw true try typeof var void while with yield").split(" ")));

	private IDataSourceManager dsMan;
	private boolean strictJSON;
	private boolean writeXMLSchemaDate;
	private boolean useUTCInXMLSchemaDates = true;
	private Locale locale = Locale.getDefault();
	/** The beans being written, by identity. */
	private final Set writing = Collections.newSetFromMap(new IdentityHashMap());

	public JSTranslater(IDataSourceManager dsMan) {
		this.dsMan = dsMan;
	}

	/** A new translater; its settings are its own, so callers may change them freely. */
	public static JSTranslater instance(IDataSourceManager dsMan) {
		return new JSTranslater(dsMan);
	}

	public JSTranslater strictJSONMode() {
		strictJSON = true;
		return this;
	}

	public void setStrictJSONMode(boolean strict) {
		strictJSON = strict;
	}

	public boolean getStrictJSONMode() {
		return strictJSON;
	}

	public void setWriteXMLSchemaDate(boolean write) {
		writeXMLSchemaDate = write;
	}

	public boolean shouldWriteXMLSchemaDate() {
		return writeXMLSchemaDate;
	}

	public void setUseUTCInXMLSchemaDates(boolean useUTC) {
		useUTCInXMLSchemaDates = useUTC;
	}

	public boolean shouldUseUTCInXMLSchemaDates() {
		return useUTCInXMLSchemaDates;
	}

	/** Locale of the date formats. */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public static boolean isValidJSIdentifier(String s) {
		// Null or empty never counts as an identifier, so a null map key, written as "null", is
		// always quoted.
		if (s == null || s.length() == 0 || reservedWords.contains(s))
			return false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A digit may not start an identifier: "a1" is written bare, "1a" quoted.
			if (!(Character.isLetter(c) || c == '$' || c == '_' || (i > 0 && Character.isDigit(c))))
				return false;
		}
		return true;
	}

	public String toJS(Object obj) throws Exception {
		StringWriter out = new StringWriter();
		toJS(obj, out);
		return out.toString();
	}

	public void toJS(Object obj, Writer out) throws Exception {
		if (obj == null) {
			out.write("null");
		} else if (obj instanceof IToJSON) {
			((IToJSON) obj).toJSON(out, this);
		} else if (obj instanceof IToJavaScript) {
			((IToJavaScript) obj).toJavaScript(out);
		} else if (obj instanceof String || obj instanceof Character || obj instanceof Enum) {
			// Enums are written by toString(), which is the constant name unless the enum
			// overrides it.
			writeString(obj.toString(), out);
		} else if (obj instanceof Boolean) {
			out.write(obj.toString());
		} else if (obj instanceof Number) {
			// JSON has no NaN or Infinity
			double d = ((Number) obj).doubleValue();
			out.write(strictJSON && (Double.isNaN(d) || Double.isInfinite(d)) ? "null" : obj.toString());
		} else if (obj instanceof Date) {
			writeDate((Date) obj, out);
		} else if (obj instanceof Map) {
			writeMap((Map) obj, out);
		} else if (obj instanceof JSONFilter) {
			JSONFilter filter = (JSONFilter) obj;
			Object data = filter.getObj();
			// a single object stays a single object; a Collection, Iterator or array gives an array
			if (data instanceof Collection || data instanceof Iterator || data instanceof Object[])
				writeList(filter.iterator(), filter.getBeanFilter(), out);
			else if (data == null)
				out.write("null");
			else
				writeBean(data, filter.getBeanFilter(), out);
		} else if (obj instanceof Collection) {
			writeList(((Collection) obj).iterator(), null, out);
		} else if (obj instanceof Iterator) {
			writeList((Iterator) obj, null, out);
		} else if (obj.getClass().isArray()) {
			out.write("[");
			// Reflection covers primitive arrays too, so an int[] is written element by element
			// like an Object[].
			for (int i = 0; i < Array.getLength(obj); i++) {
				if (i > 0)
					out.write(",");
				toJS(Array.get(obj, i), out);
			}
			out.write("]");
		} else {
			writeBean(obj, null, out);
		}
	}

	/**
	 * Writes a bean as its properties, or as its record through the bean filter. A bean met again
	 * while it is being written refers back to itself: that reference is written as null.
	 */
	private void writeBean(Object bean, IBeanFilter beanFilter, Writer out) throws Exception {
		// By identity, not equals: distinct but equal beans are each written in full; only a bean
		// still open higher up gives null.
		if (!writing.add(bean)) {
			out.write("null");
			return;
		}
		try {
			toJS(beanFilter == null ? DataUtils.getProperties(bean) : filter(beanFilter, bean), out);
		} finally {
			// Removed in finally, so the same bean met again later in a sibling branch is written
			// in full, even after an exception.
			writing.remove(bean);
		}
	}

	private void writeMap(Map map, Writer out) throws Exception {
		out.write("{");
		boolean first = true;
		for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			if (!first)
				out.write(",");
			first = false;
			// Any key type goes through String.valueOf, so an Integer key 1 becomes "1" and a null
			// key "null".
			String key = String.valueOf(e.getKey());
			// Non-strict output leaves a valid key bare, as in {name:1}; strict JSON always quotes
			// it, as in {"name":1}.
			if (!strictJSON && isValidJSIdentifier(key))
				out.write(key);
			else
				writeString(key, out);
			out.write(":");
			toJS(e.getValue(), out);
		}
		out.write("}");
	}

	private void writeList(Iterator i, IBeanFilter beanFilter, Writer out) throws Exception {
		out.write("[");
		for (boolean first = true; i.hasNext(); first = false) {
			if (!first)
				out.write(",");
			Object item = i.next();
			// Null items skip the bean filter and are written as null.
			if (beanFilter == null || item == null)
				toJS(item, out);
			else
				writeBean(item, beanFilter, out);
		}
		out.write("]");
	}

	/** A context-aware filter gets a ValidationContext on this translater's data source manager. */
	private Object filter(IBeanFilter beanFilter, Object bean) throws Exception {
		if (beanFilter instanceof IContextBeanFilter) {
			Map props = new HashMap();
			props.put("datasource.manager", dsMan);
			return ((IContextBeanFilter) beanFilter).filter(bean, new ValidationContext(props));
		}
		return beanFilter.filter(bean);
	}

	/**
	 * As an XML Schema string when that is set or in strict mode (date, time or dateTime, the last in
	 * UTC when that is set), else as a JS Date.
	 */
	private void writeDate(Date date, Writer out) throws Exception {
		if (!writeXMLSchemaDate && !strictJSON) {
			// Milliseconds since the epoch, e.g. new Date(86400000); this is not JSON, which is
			// why strict mode never reaches it.
			out.write("new Date(" + date.getTime() + ")");
			return;
		}
		SimpleDateFormat format;
		// The date and time subtypes are checked before the general case, since they are all Dates
		// too.
		if (date instanceof CNXDate || date instanceof java.sql.Date) {
			format = new SimpleDateFormat("yyyy-MM-dd", locale);
		} else if (date instanceof CNXTime || date instanceof java.sql.Time) {
			format = new SimpleDateFormat("HH:mm:ss", locale);
		} else if (useUTCInXMLSchemaDates) {
			format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", locale);
			// The literal 'Z' is right only because the zone is forced to UTC here.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
		} else {
			// XXX writes the default zone's offset, e.g. +02:00, or Z when the offset is zero.
			format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", locale);
		}
		// Forces Gregorian fields in the format's zone, so a locale whose default calendar differs
		// still gives Gregorian years.
		format.setCalendar(new GregorianCalendar(format.getTimeZone(), locale));
		writeString(format.format(date), out);
	}

	private static void writeString(String s, Writer out) throws Exception {
		StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029')
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		out.write(sb.append('"').toString());
	}
}

package org.lordenor.datasource.util;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.lordenor.datasource.DSField;
import org.lordenor.datasource.interfaces.IDataSource;
import org.lordenor.datasource.interfaces.IDataSourceManager;
import org.lordenor.datasource.util.js.JSTranslater;

/**
 * Static data helpers: list and map building, bean property reflection, type conversion and
 * boolean coercion. ValidationContext also puts an instance into templates as "util".
 */
public class DataUtils {

	/**
	 * Public no-arg constructor, so an instance can be handed to templates.
	 */
	public DataUtils() {
	}

	//-------------------------------------------------------------------------------------------
	// Lists
	//-------------------------------------------------------------------------------------------

	public static List buildList(Object o) {
		List list = new ArrayList();
		list.add(o);
		return list;
	}

	public static List buildList(Object a, Object b, Object c) {
		// Copied because Arrays.asList is fixed-size; the result can grow.
		return new ArrayList(Arrays.asList(a, b, c));
	}

	public static List makeList(Object o) {
		return buildList(o);
	}

	/** The value itself if it is a List, else a one-element List; null gives an empty List. */
	public static List makeListIfSingle(Object o) {
		if (o instanceof List) {
			// Returned as is, not copied: adding to the result changes the caller's list.
			return (List) o;
		}
		return o == null ? new ArrayList() : buildList(o);
	}

	/** One List of both values; a List adds its elements, null adds nothing. */
	public static List combineAsLists(Object a, Object b) {
		List list = new ArrayList();
		for (Object o : new Object[] { a, b }) {
			if (o instanceof List) {
				// Flattens one level only: a List inside a List stays a single element.
				list.addAll((List) o);
			} else if (o != null) {
				list.add(o);
			}
		}
		return list;
	}

	public static void addAll(List list, List toAdd) {
		if (toAdd != null) {
			list.addAll(toAdd);
		}
	}

	/** Appends the entries of toAdd that list does not hold yet. */
	public static void addAsList(List list, List toAdd) {
		for (Object o : toAdd) {
			// Compares with equals. Entries repeated within toAdd are added once, since list grows
			// as it goes.
			if (!list.contains(o)) {
				list.add(o);
			}
		}
	}

	public static List arrayToList(Object[] array) {
		return array == null ? null : new ArrayList(Arrays.asList(array));
	}

	/** The elements from index start up to, not including, end. */
	public static List arrayToList(Object[] array, int start, int end) {
		List list = new ArrayList();
		// An end past the array is clamped to its length; start must not be negative.
		for (int i = start; i < end && i < array.length; i++) {
			list.add(array[i]);
		}
		return list;
	}

	public static Object[] listToArray(List list) {
		return list.toArray();
	}

	public static String[] listToStringArray(Collection c) {
		String[] result = new String[c.size()];
		int i = 0;
		for (Object o : c) {
			// Null elements stay null rather than becoming "null".
			result[i++] = o == null ? null : o.toString();
		}
		return result;
	}

	public static List enumToList(Iterator it) {
		List list = new ArrayList();
		while (it.hasNext()) {
			list.add(it.next());
		}
		return list;
	}

	public static List commaSeparatedStringToList(String s) {
		List list = new ArrayList();
		// String.split drops trailing empty parts: "a,b," gives [a, b], while ",a" gives ["", a]
		// and "" gives [""].
		for (String part : s.split(",")) {
			list.add(part.trim());
		}
		return list;
	}

	/** Splits on the literal delimiter, keeping empty parts. */
	public static List simpleSplit(String s, String delimiter) {
		List list = new ArrayList();
		int from = 0;
		int at;
		// For example, "a,,b" with "," gives [a, "", b], and "a," gives [a, ""].
		while ((at = s.indexOf(delimiter, from)) != -1) {
			list.add(s.substring(from, at));
			from = at + delimiter.length();
		}
		list.add(s.substring(from));
		return list;
	}

	public static boolean containsByReference(List list, Object o) {
		for (Object entry : list) {
			// Identity, not equals: an equal but distinct object is not found.
			if (entry == o) {
				return true;
			}
		}
		return false;
	}

	/** The name if the list holds it, as a String or as a Map's "name"; else null. */
	public static String getListEntry(List list, String name) {
		for (Object entry : list) {
			Object entryName = entry instanceof Map ? ((Map) entry).get("name") : entry;
			if (name.equals(entryName)) {
				// Returns the given name, not the matched entry.
				return name;
			}
		}
		return null;
	}

	public static List setIntersection(List a, List b) {
		List list = new ArrayList(a);
		// Keeps a's order, and keeps its duplicates that also occur in b.
		list.retainAll(b);
		return list;
	}

	public static List setDisjunction(List a, List b) {
		List list = new ArrayList(a);
		// removeAll drops every occurrence in a, not just one.
		list.removeAll(b);
		return list;
	}

	//-------------------------------------------------------------------------------------------
	// Maps
	//-------------------------------------------------------------------------------------------

	public static Map buildMap(Object key, Object value) {
		Map map = new LinkedHashMap();
		map.put(key, value);
		return map;
	}

	public static Map buildMap(Object key1, Object value1, Object key2, Object value2) {
		Map map = buildMap(key1, value1);
		map.put(key2, value2);
		return map;
	}

	/** Copies all entries of source (if any) into destination and returns destination. */
	public static Map mapMerge(Map source, Map destination) {
		if (source != null) {
			// Keys already in destination are overwritten by source.
			destination.putAll(source);
		}
		return destination;
	}

	public static void putAllNotPresent(Map destination, Map source) {
		for (Object o : source.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			// A key present with a null value counts as present and is kept.
			if (!destination.containsKey(e.getKey())) {
				destination.put(e.getKey(), e.getValue());
			}
		}
	}

	/** Puts value under key, or combines it with the value already there into one List. */
	public static void putCombinedList(Map map, Object key, Object value) {
		Object old = map.get(key);
		// For example, old "a" and value "b" give [a, b]; old [a] and value [b, c] give a new list
		// [a, b, c].
		map.put(key, old == null ? value : combineAsLists(old, value));
	}

	/** Adds value to the List kept under key, starting one if needed. */
	public static void putMultiple(Map map, Object key, Object value) {
		Object old = map.get(key);
		// An existing List is changed in place. An absent key starts an empty list and a single
		// value starts a list holding it, so "a" then v gives [a, v].
		List list = old instanceof List ? (List) old : makeListIfSingle(old);
		list.add(value);
		map.put(key, list);
	}

	/** Entries of a whose keys are not in b. */
	public static Map mapDisjunction(Map a, Map b) {
		Map map = new LinkedHashMap();
		for (Object o : a.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			if (!b.containsKey(e.getKey())) {
				map.put(e.getKey(), e.getValue());
			}
		}
		return map;
	}

	public static Map subsetMap(Map map, List keys) {
		Map subset = new LinkedHashMap();
		for (Object key : keys) {
			if (map.containsKey(key)) {
				subset.put(key, map.get(key));
			}
		}
		return subset;
	}

	public static Map reverseMap(Map map) {
		Map reversed = new LinkedHashMap();
		for (Object o : map.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			// Duplicate values collapse: the last key with that value wins.
			reversed.put(e.getValue(), e.getKey());
		}
		return reversed;
	}

	public static Map identityMap(List list) {
		if (list == null) {
			// Null stays null rather than becoming an empty map.
			return null;
		}
		Map map = new LinkedHashMap();
		for (Object o : list) {
			map.put(o, o);
		}
		return map;
	}

	/** Indexes the Maps of the list on the value of the given property. */
	public static Map indexOnProperty(List list, String property) {
		Map map = new LinkedHashMap();
		for (Object o : list) {
			if (o instanceof Map) {
				// Non-Map entries are skipped. A later Map with the same property value replaces
				// an earlier one, and Maps lacking the property go under null.
				map.put(((Map) o).get(property), o);
			}
		}
		return map;
	}

	public static void incrementIntInMap(Map map, Object key) {
		// A value already there that is not an Integer throws ClassCastException.
		Integer count = (Integer) map.get(key);
		map.put(key, count == null ? 1 : count + 1);
	}

	public static Map getSortedMap(Map map) {
		// Keys must be mutually comparable; a null key throws.
		return new TreeMap(map);
	}

	/**
	 * The row's values under the names the column map gives their keys, in column order. Keys
	 * not in the map are dropped unless keepUnmapped; a null map leaves the row as it is.
	 */
	public static Map remapRow(Map row, Map columns, boolean keepUnmapped) {
		if (columns == null) {
			return row;
		}
		Map result = new LinkedHashMap();
		// For example, row {a=1, b=2} and columns {b=B} give {B=2}, or {B=2, a=1} with
		// keepUnmapped.
		for (Object o : columns.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			if (row.containsKey(e.getKey())) {
				result.put(e.getValue(), row.get(e.getKey()));
			}
		}
		if (keepUnmapped) {
			// An unmapped key is added only if no mapped name already took it.
			putAllNotPresent(result, mapDisjunction(row, columns));
		}
		return result;
	}

	/** Entries whose key starts with prefix + ".", with that part of the key removed. */
	public static Map getPrefixed(String prefix, Map map) {
		String start = prefix + ".";
		Map result = new LinkedHashMap();
		for (Object o : map.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			// Non-String keys are skipped. For prefix "pool", key "pool.maxActive" gives
			// "maxActive", and key "pool" itself is left out.
			if (e.getKey() instanceof String && ((String) e.getKey()).startsWith(start)) {
				result.put(((String) e.getKey()).substring(start.length()), e.getValue());
			}
		}
		return result;
	}

	/** The entry named prefix and those below it, keys unchanged. */
	public static Map getSubtreePrefixed(String prefix, Map map) {
		Map result = new LinkedHashMap();
		for (Object o : map.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			Object key = e.getKey();
			// "pool" and "pool.x" match; "poolSize" does not.
			if (prefix.equals(key) || key instanceof String && ((String) key).startsWith(prefix + ".")) {
				result.put(key, e.getValue());
			}
		}
		return result;
	}

	//-------------------------------------------------------------------------------------------
	// Booleans and numbers
	//-------------------------------------------------------------------------------------------

	/** Boolean for a Boolean or a "true"/"false" string, null otherwise. */
	public static Boolean asBooleanObject(Object o) {
		if (o instanceof Boolean || o == null) {
			return (Boolean) o;
		}
		// Only true or false convert, trimmed and in any case; "1" or "yes" give null.
		String s = o.toString().trim();
		if ("true".equalsIgnoreCase(s)) {
			return Boolean.TRUE;
		}
		return "false".equalsIgnoreCase(s) ? Boolean.FALSE : null;
	}

	public static boolean asBoolean(Object o, boolean defaultValue) {
		Boolean b = asBooleanObject(o);
		return b == null ? defaultValue : b.booleanValue();
	}

	public static boolean asBoolean(Object o) {
		return asBoolean(o, false);
	}

	public static boolean getBoolean(Map map, String key) {
		return asBoolean(map.get(key));
	}

	/** The default applies only when the key is absent. */
	public static boolean getBoolean(Map map, String key, boolean defaultValue) {
		// A present key whose value is null or not a boolean gives false, not the default.
		return map.containsKey(key) ? getBoolean(map, key) : defaultValue;
	}

	/** The value as a Boolean, false when absent: callers unbox it. */
	public static Boolean getBooleanObject(Map map, String key) {
		return Boolean.valueOf(asBoolean(map.get(key)));
	}

	public static long getLong(Map map, String key) {
		Object value = map.get(key);
		// An absent key throws NullPointerException. A fractional Number is truncated; a
		// fractional string throws NumberFormatException.
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
	}

	/** The value as a double, NaN when it is null or not a number. */
	public static double asDouble(Object o) {
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		try {
			// The NullPointerException of a null value is caught here too, giving NaN.
			return Double.parseDouble(o.toString().trim());
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	public static boolean isNumberType(Class c) {
		// Primitive number types count, but not boolean, char or void; Character counts as text,
		// not as a number.
		return c != null && (Number.class.isAssignableFrom(c)
				|| c.isPrimitive() && c != boolean.class && c != char.class && c != void.class);
	}

	public static boolean isTextType(Class c) {
		return c != null && (CharSequence.class.isAssignableFrom(c) || c == Character.class || c == char.class);
	}

	//-------------------------------------------------------------------------------------------
	// Strings
	//-------------------------------------------------------------------------------------------

	public static boolean isIdentifier(String s) {
		// An empty string is not an identifier; null throws.
		if (s.length() == 0 || !Character.isJavaIdentifierStart(s.charAt(0))) {
			return false;
		}
		for (int i = 1; i < s.length(); i++) {
			if (!Character.isJavaIdentifierPart(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** Number of newline-terminated lines in s. */
	public static int countCompleteLines(String s) {
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			// Only LF counts, so a last line without one is not counted: "a\nb\n" gives 2, "a\nb"
			// gives 1.
			if (s.charAt(i) == '\n') {
				count++;
			}
		}
		return count;
	}

	/** "firstName" or "FIRST_NAME" becomes "First Name". */
	public static String deriveTitleFromName(String name) {
		if (name.equals(name.toUpperCase())) {
			// Lowered so an all-caps name is not split at every letter; a name with no letters
			// matches its upper case too.
			name = name.toLowerCase();
		}
		StringBuilder title = new StringBuilder();
		boolean wordStart = true;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c == '_' || c == ' ') {
				wordStart = true;
				continue;
			}
			if (i > 0 && Character.isUpperCase(c) && !Character.isUpperCase(name.charAt(i - 1))) {
				// A new word starts where lower case turns upper. A run of capitals stays
				// together, so "parseURL" becomes "Parse URL".
				wordStart = true;
			}
			if (wordStart && title.length() > 0) {
				// No leading space, and repeated underscores or spaces give a single space.
				title.append(' ');
			}
			title.append(wordStart ? Character.toUpperCase(c) : c);
			wordStart = false;
		}
		return title.toString();
	}

	public static String getStackTrace(Throwable t) {
		return ExceptionUtils.getStackTrace(t);
	}

	/** Hex digest of the value with the named algorithm (MD5, SHA, SHA-256...). */
	public static String hashValue(String value, String algorithm) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance(algorithm).digest(value.getBytes("UTF-8"))) {
			// Two lowercase hex digits per byte, negative bytes included, so an MD5 digest gives
			// 32 characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** One-way code for a name, so it can be matched without being shown. */
	public static String hashValue(String value) throws Exception {
		return hashValue(value, "MD5");
	}

	public static String base64Encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static String base64Encode(InputStream in) throws IOException {
		// Reads to the end of the stream and leaves it open.
		return base64Encode(in.readAllBytes());
	}

	public static String fastDateFormat(Date date, boolean omitTime) {
		// FastDateFormat instances are cached and thread-safe; the time zone is the JVM default.
		return FastDateFormat.getInstance(omitTime ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(date);
	}

	public static String fastDateFormat(Date date) {
		return fastDateFormat(date, false);
	}

	/** Readable, indented dump of maps, lists and arrays; other objects go through JSTranslater. */
	public static String prettyPrint(IDataSourceManager dsMan, Object o) {
		StringBuilder out = new StringBuilder();
		prettyPrint(dsMan, o, out, "");
		return out.toString();
	}

	private static void prettyPrint(IDataSourceManager dsMan, Object o, StringBuilder out, String indent) {
		String inner = indent + "    ";
		if (o instanceof Map) {
			out.append("{");
			for (Iterator i = ((Map) o).entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				out.append("\n").append(inner).append(e.getKey()).append(": ");
				prettyPrint(dsMan, e.getValue(), out, inner);
				// A comma follows every entry but the last, and the closing brace goes on its own
				// line at the outer indent; an empty map prints {}.
				out.append(i.hasNext() ? "," : "\n" + indent);
			}
			out.append("}");
		} else if (o instanceof Collection || o instanceof Object[]) {
			Collection c = o instanceof Collection ? (Collection) o : Arrays.asList((Object[]) o);
			out.append("[");
			for (Iterator i = c.iterator(); i.hasNext();) {
				out.append("\n").append(inner);
				prettyPrint(dsMan, i.next(), out, inner);
				out.append(i.hasNext() ? "," : "\n" + indent);
			}
			out.append("]");
		} else if (o instanceof String) {
			out.append('"').append(o).append('"');
		} else if (o == null || o instanceof Number || o instanceof Boolean || o instanceof Date
				|| o instanceof Character || o instanceof Enum || o instanceof Class) {
			out.append(o);
		} else {
			try {
				out.append(JSTranslater.instance(dsMan).toJS(o));
			} catch (Exception e) {
				// Falls back to toString when translation fails.
				out.append(o);
			}
		}
	}

	//-------------------------------------------------------------------------------------------
	// Streams and resources
	//-------------------------------------------------------------------------------------------

	/** The stream, wrapped so it can be re-read, or an IOException when it is null or empty. */
	public static InputStream isEmptyStream(InputStream in) throws IOException {
		if (in == null) {
			throw new IOException("No input stream");
		}
		InputStream buffered = new BufferedInputStream(in);
		// mark(1) is enough for the one byte read, and reset hands that byte back. Callers must
		// read from the returned stream, not from in.
		buffered.mark(1);
		if (buffered.read() == -1) {
			throw new IOException("Empty input stream");
		}
		buffered.reset();
		return buffered;
	}

	/** Path (or URL when not a plain file) of a class path resource; null when there is none. */
	public static String resourceFromClassLoader(String name) throws Exception {
		// A leading slash makes the name absolute rather than relative to this class's package.
		URL url = DataUtils.class.getResource(name.startsWith("/") ? name : "/" + name);
		if (url == null) {
			return null;
		}
		// A file: URL becomes a plain path; jar or bundle resources keep their URL form.
		return "file".equals(url.getProtocol()) ? new File(url.toURI()).getPath() : url.toString();
	}

	//-------------------------------------------------------------------------------------------
	// Bean properties
	//-------------------------------------------------------------------------------------------

	/** Property name to PropertyDescriptor for a bean or bean class, without "class". */
	public static Map getPropertyDescriptors(Object beanOrClass) throws Exception {
		Class c = beanOrClass instanceof Class ? (Class) beanOrClass : beanOrClass.getClass();
		Map map = new LinkedHashMap();
		for (PropertyDescriptor pd : Introspector.getBeanInfo(c).getPropertyDescriptors()) {
			// Skips the getClass() property every bean has.
			if (!"class".equals(pd.getName())) {
				map.put(pd.getName(), pd);
			}
		}
		return map;
	}

	/** Java type of a property of the class; a dotted name follows the path. */
	public static Class getPropertyType(Class c, String propertyName) throws Exception {
		for (String name : propertyName.split("\\.")) {
			// Each segment is looked up on the type of the one before, so "address.city" is the
			// type of city on the type of address. An unknown segment throws.
			PropertyDescriptor pd = (PropertyDescriptor) getPropertyDescriptors(c).get(name);
			if (pd == null) {
				throw new Exception("No property '" + name + "' in class " + c.getName());
			}
			c = pd.getPropertyType();
		}
		return c;
	}

	public static Map getProperties(Object bean) throws Exception {
		return getProperties(bean, null);
	}

	/** Values of the named readable properties (all when names is null). */
	public static Map getProperties(Object bean, Collection names) throws Exception {
		Map descriptors = getPropertyDescriptors(bean);
		Map values = new LinkedHashMap();
		for (Object name : names == null ? descriptors.keySet() : names) {
			PropertyDescriptor pd = (PropertyDescriptor) descriptors.get(name);
			// Requested names with no readable property are skipped silently.
			if (pd != null && pd.getReadMethod() != null) {
				values.put(name, pd.getReadMethod().invoke(bean));
			}
		}
		return values;
	}

	public static Object setProperties(IDataSourceManager dsMan, Map values, Object bean) throws Exception {
		return setProperties(dsMan, values, bean, null, null, true);
	}

	public static Object setProperties(IDataSourceManager dsMan, Map values, Object bean, IDataSource ds)
			throws Exception {
		return setProperties(dsMan, values, bean, ds, null, true);
	}

	/**
	 * Sets the bean's writable properties from the map and returns the bean. With a data source,
	 * keys are its field names, mapped to their bean property names, and enums follow its
	 * translate strategy. propsToSet (null for all) limits the keys used; with convertValues each
	 * value is converted to its property's type. Keys without a writable property are skipped.
	 */
	public static Object setProperties(IDataSourceManager dsMan, Map values, Object bean, IDataSource ds,
			Collection propsToSet, boolean convertValues) throws Exception {
		Map descriptors = getPropertyDescriptors(bean);
		for (Object o : values.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			// Non-String keys are matched by their String.valueOf.
			String key = String.valueOf(e.getKey());
			if (propsToSet != null && !propsToSet.contains(key)) {
				continue;
			}
			DSField field = ds == null ? null : ds.getField(key);
			// A key naming a field of ds goes to that field's bean property; any other key is used
			// as the property name.
			PropertyDescriptor pd = (PropertyDescriptor) descriptors.get(field == null ? key : field.getBeanPropertyName());
			if (pd == null || pd.getWriteMethod() == null) {
				continue;
			}
			Object value = e.getValue();
			if (convertValues) {
				value = convert(dsMan, value, pd.getPropertyType(), ds);
			}
			pd.getWriteMethod().invoke(bean, value);
		}
		return bean;
	}

	//-------------------------------------------------------------------------------------------
	// Type conversion
	//-------------------------------------------------------------------------------------------

	public static Object castValue(Object value, Class type) throws Exception {
		return convert(null, value, type, null);
	}

	/** Converts value to type; enums follow the data source's enumTranslateStrategy. */
	public static Object castValue(Object value, Class type, IDataSource ds) throws Exception {
		return convert(null, value, type, ds);
	}

	/**
	 * Converts value to type: numbers (NumberFormatException or, for a fraction into a whole
	 * type, ArithmeticException), text, booleans, dates, enums, and Maps or beans into new
	 * instances of a bean class, filled through setProperties with dsMan.
	 */
	public static Object convertType(IDataSourceManager dsMan, Class type, Object value) throws Exception {
		return convert(dsMan, value, type, null);
	}

	private static Object convert(IDataSourceManager dsMan, Object value, Class type, IDataSource ds)
			throws Exception {
		if (value == null || type == null) {
			return value;
		}
		// So an int property accepts an Integer value without conversion.
		type = ClassUtils.primitiveToWrapper(type);
		if (type.isInstance(value)) {
			return value;
		}
		if (type == String.class) {
			// An enum gives name(), not toString().
			return value instanceof Enum ? ((Enum) value).name() : value.toString();
		}
		if (type == Character.class) {
			// Takes the first character only; an empty string throws
			// StringIndexOutOfBoundsException.
			return Character.valueOf(value.toString().charAt(0));
		}
		if (type == Boolean.class) {
			Boolean b = asBooleanObject(value);
			if (b == null) {
				throw new IllegalArgumentException("Not a boolean: " + value);
			}
			return b;
		}
		if (Number.class.isAssignableFrom(type)) {
			return toNumber(value, type);
		}
		if (Date.class.isAssignableFrom(type)) {
			// The Date subclass must have a public (long) constructor, as java.sql.Date, Time and
			// Timestamp do.
			return type.getConstructor(long.class).newInstance(toDate(value).getTime());
		}
		if (Calendar.class.isAssignableFrom(type)) {
			Calendar calendar = Calendar.getInstance();
			// Uses the default time zone and locale.
			calendar.setTime(toDate(value));
			return calendar;
		}
		if (type.isEnum()) {
			return toEnum(value, type, ds);
		}
		// a Map, or a bean outside the JDK, fills a new instance of the bean class
		if (value instanceof Map || !value.getClass().getName().startsWith("java.")) {
			Map properties = value instanceof Map ? (Map) value : getProperties(value);
			// The target type needs an accessible no-arg constructor.
			return setProperties(dsMan, properties, type.newInstance());
		}
		throw new IllegalArgumentException("Can't convert " + value.getClass().getName() + " to " + type.getName());
	}

	private static Object toNumber(Object value, Class type) {
		String s = value.toString().trim();
		if (type == Double.class) {
			// A Number converts directly, which may lose precision; only strings are parsed.
			return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(s);
		}
		if (type == Float.class) {
			return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(s);
		}
		// Parsed from toString, so Integer 5 becomes "5". A NaN or infinite Double throws
		// NumberFormatException.
		BigDecimal d = new BigDecimal(s);
		// A target of plain Number gets a BigDecimal.
		if (type == BigDecimal.class || type == Number.class) {
			return d;
		}
		if (type == Long.class) {
			// Exact: "3.0" gives 3, while "2.5" or a value outside the range throws
			// ArithmeticException.
			return d.longValueExact();
		}
		if (type == Integer.class) {
			return d.intValueExact();
		}
		if (type == Short.class) {
			return d.shortValueExact();
		}
		if (type == Byte.class) {
			return d.byteValueExact();
		}
		if (type == BigInteger.class) {
			return d.toBigIntegerExact();
		}
		throw new IllegalArgumentException("Can't convert " + value + " to " + type.getName());
	}

	/** A Date from a Date, Calendar, millisecond Number or ISO date/time string. */
	private static Date toDate(Object value) {
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Calendar) {
			return ((Calendar) value).getTime();
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		String s = value.toString().trim();
		// Tries in order a date-time with offset, a local date-time in the JVM zone, a date alone
		// as java.sql.Date and a time alone as java.sql.Time.
		for (int i = 0; i < 4; i++) {
			try {
				switch (i) {
				case 0:
					return Date.from(OffsetDateTime.parse(s).toInstant());
				case 1:
					// A space between date and time is accepted in place of T.
					return Date.from(LocalDateTime.parse(s.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant());
				case 2:
					return java.sql.Date.valueOf(LocalDate.parse(s));
				default:
					return Time.valueOf(LocalTime.parse(s));
				}
			} catch (DateTimeParseException e) {
				// try the next form
			}
		}
		throw new IllegalArgumentException("Not a date: " + s);
	}

	/**
	 * The enum constant for value: an ordinal for a number (or any value under the "ordinal"
	 * strategy), a toString() match under "string", else the constant name. A Map (the "bean"
	 * strategy) gives its constant or ordinal property.
	 */
	private static Object toEnum(Object value, Class type, IDataSource ds) {
		String strategy = ds == null ? null : ds.getEnumTranslateStrategy();
		if (value instanceof Map && ds != null) {
			// A Map with no constant property falls back to its ordinal property under the ordinal
			// strategy.
			Object constant = ((Map) value).get(ds.getEnumConstantProperty());
			if (constant == null) {
				value = ((Map) value).get(ds.getEnumOrdinalProperty());
				strategy = "ordinal";
			} else {
				value = constant;
			}
		}
		Object[] constants = type.getEnumConstants();
		if (value instanceof Number || "ordinal".equalsIgnoreCase(strategy)) {
			// Ordinal 0 is the first constant. "1.0" gives 1, while "1.5" throws
			// ArithmeticException and an ordinal out of range throws
			// ArrayIndexOutOfBoundsException.
			return constants[new BigDecimal(value.toString().trim()).intValueExact()];
		}
		if ("string".equalsIgnoreCase(strategy)) {
			for (Object c : constants) {
				// Case-sensitive match on toString().
				if (c.toString().equals(value.toString())) {
					return c;
				}
			}
			throw new IllegalArgumentException("No " + type.getName() + " shown as " + value);
		}
		// Needs the exact constant name; an unknown name throws IllegalArgumentException.
		return Enum.valueOf(type, value.toString());
	}
}

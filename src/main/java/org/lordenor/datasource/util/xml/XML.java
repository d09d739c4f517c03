package org.lordenor.datasource.util.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.collections.map.LinkedMap;
import org.apache.commons.jxpath.JXPathContext;
import org.lordenor.datasource.BasicDataSource;
import org.lordenor.datasource.DSField;
import org.lordenor.datasource.DSRequest;
import org.lordenor.datasource.DataSource;
import org.lordenor.datasource.ValidationContext;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.interfaces.IDataSource;
import org.lordenor.datasource.interfaces.IDataSourceManager;
import org.lordenor.datasource.io.CNXFile;
import org.lordenor.datasource.store.DataStructCache;
import org.lordenor.datasource.store.ProcessedFileCache;
import org.lordenor.datasource.type.CNXDate;
import org.lordenor.datasource.type.CNXTime;
import org.lordenor.datasource.util.DataUtils;
import org.lordenor.datasource.util.js.JSTranslater;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * XML utilities: parsing XML into DOM trees, translating DOM data into
 * records, and serializing records and collections back to XML.
 *
 */
public class XML {
	static Util.Logger log = Util.getLogger();
	
	static Set ignoreNamespaceAttributes = new HashSet();
	static {
		// xsi namespace: we don't want to reflect these local instance information attributes
		// within data
		ignoreNamespaceAttributes.add("http://www.w3.org/2000/10/XMLSchema-instance");
	}
	
	// performance tuning global variables
	public static int totalParseTime = 0;
	public static int totalDSParseTime = 0;

	/**
	 * Cache of XML DOM trees.
	 */
	static DocumentCache cache = new DocumentCache();

	static RecordsFromXMLCache recordsCache = new RecordsFromXMLCache();

	/**
	 * Prefix under which the {@link #selectNodes selectNodes} methods register the
	 * namespace of the document element, if it has one.
	 */
	static String defaultNamespacePrefix = null;
	
	/** Canonical XML date format -- used to format Dates to XML */
	public static SimpleDateFormat xmlDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);

	/**
	* Parse an XML string to "BeanUtils" maps. Results in an object tree of maps
	* and lists, with String leaves containing text values. 
	*
	* @param xmlString Text of an entity in XML format
	*/
	static public Map parseXMLToMap(String xmlString) throws Exception {
		
		InputSource source = new InputSource(new StringReader(xmlString));
		return parseXMLToMap(source);
		
	}
	
	/**
	 * Parse XML in an InputSource to a map.
	 * 
	 * @param source InputSource containing XML characters
	 * @return Resulting Map.
	 * @throws Exception Map creation error
	 */
	static public Map parseXMLToMap(InputSource source) throws Exception {
		
		XMLReader xmlReader = XMLReaderFactory.createXMLReader();
		// external entities are not loaded
		xmlReader.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				// Any external entity resolves to empty content, so the SAX parse never loads it.
				return new InputSource(new StringReader(""));
			}
		});
		XmlToMapHandler xmlToMapHandler = new XmlToMapHandler();
		// Repeated sibling elements with the same name are collected into a list instead of
		// overwriting one another.
		xmlToMapHandler.setUseListsForMultipleElements(true);
		xmlReader.setContentHandler(xmlToMapHandler);
		xmlReader.parse(source);
		return xmlToMapHandler.getResult();
			
	}

	/**
	 * Wrapper for parseXML(InputSource, boolean) that does not request schema validation
	 * 
	 * @param source XML InputSource to parse
	 * @return Resulting XML DOM
	 * @throws Exception Parsing error
	 * @see #parseXML(InputSource, boolean)
	 */
	static public Document parseXML(InputSource source) throws Exception {

		return parseXML(source, false);

	}


	/**
	 * Parse XML contained in supplied InputSource, return DOM.
	 * External entities are never expanded, and entity expansion is limited.
	 * Unless validate is set, schema references are also
	 * stubbed out. Any parser messages are returned via an
	 * XMLParsingException, if thrown.
	 */
	static public Document parseXML(InputSource source, boolean validate) throws Exception {

        String filename = source.getSystemId() != null ? source.getSystemId() : "(in memory stream)";
		InputStream is = null; 
		// The file named by the system id is opened and replaces the source only when no byte
		// stream was supplied. A stream opened here is closed in the finally block below, and a
		// caller's stream is left open.
		if(source.getSystemId() != null && source.getByteStream() == null) {
			// open the file named by the system id ourselves
            is = new CNXFile(source.getSystemId()).getInputStream();
            source = new InputSource(is);
		}
		
		try {
			
	        long start = System.currentTimeMillis();
	
			DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			// Together these settings turn off external general and parameter entities, XInclude
			// and entity-reference expansion, and apply the JAXP secure-processing limits to
			// entity expansion.
			parserFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setXIncludeAware(false);
			parserFactory.setExpandEntityReferences(false);
			DocumentBuilder parser = parserFactory.newDocumentBuilder();
	
			// With validation on, no resolver is installed. External entity loading is still
			// disabled by the features set above.
			if(!validate) {
				parser.setEntityResolver(new EntityResolver() {
					public InputSource resolveEntity(String publicId, String systemId)
							throws SAXException, IOException {                             
						// With validation off, every DTD or schema reference resolves to a bare
						// XML declaration. The parser then gets an empty entity and never fetches
						// the referenced resource.
						return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
					}
				});
			}
	
			final List errors = new ArrayList();
			
			boolean fatalError = true;
			parser.setErrorHandler(new ErrorHandler() {
                public void warning(SAXParseException e) {
                	String message = "XML parser warning: file '"+ filename + "' line " +
                    e.getLineNumber() + ": "+e;
                	errors.add(message);
                	log.log(2, 2, message);
                }
                public void error(SAXParseException e) {
                	String message = "XML parser error: file '"+ filename + "' line " +
                    e.getLineNumber() + ": "+e;
                	errors.add(message);
                	log.log(2, 2, message);
                }
                public void fatalError(SAXParseException e) {
                	String message = "XML parser fatal error: file '"+ filename + "' line " +
                    e.getLineNumber() + ": "+e;
                	errors.add(message);
                	log.log(1, 1, message);
                }
			});
			
			Document doc = null;
			try {
				doc = parser.parse(source);
				// normalize() merges adjacent text nodes. Helpers such as
				// elementAsNamedProperties, which read only the first child, then see the whole
				// text.
				doc.normalize();
			} catch(SAXException saxE) {
				log.log(4, 4, "Exception thrown during XML parsing");
				// Warnings and errors collected by the handler above become the exception message
				// and are also attached as a list. The SAXException itself is not chained.
				XMLParsingException e = new XMLParsingException(DataUtils.prettyPrint(null, errors));
				e.setErrors(errors);
				throw e;
			}
	        long end = System.currentTimeMillis();
	        log.log(4, 4, "Parsed XML from " + filename + ": " + (end - start) + "ms");
	        totalParseTime += (end - start);
	        // Parse time is counted twice for ".ds.xml" files: once in totalParseTime and again in
	        // totalDSParseTime. printCounters subtracts one from the other to report "other"
	        // parsing.
	        if(filename != null && filename.endsWith(".ds.xml")) totalDSParseTime += (end - start);
	        return doc;

		} finally {
			try {
				if(is != null) is.close();
			} catch(Exception e) {
			}
		}
	}

	public static Document getXMLDocument(Map props, String filename) throws Exception {
		return getXMLDocument(props, filename, false);
	}
	/**
	 * Returns the parsed XML DOM for the supplied file. Keeps a cache of
	 * results, which is skipped if bypassCache is set
	 */
	public static Document getXMLDocument(Map props, String filename, boolean bypassCache) throws Exception {
		
		Map flags = new HashMap();
		// The flag is passed to the cache as a Boolean under "bypassCache". With false, a
		// previously parsed Document for the same file may be returned and shared with other
		// callers.
		flags.put("bypassCache", new Boolean(bypassCache));
		return (Document) cache.getObjectFromFile(props, new CNXFile(filename), flags);

	}

	public static Object toDSRecords(Map props, String filename, ValidationContext context, boolean bypassCache) throws Exception {
		return toDSRecords(props, XML.getXMLDocument(props, filename, bypassCache).getDocumentElement(), context);
	}

	public static Object toDSRecords(Map props, String filename, ValidationContext context) throws Exception {
		return toDSRecords(props, filename, context, false);
	}

	public static Object toDSRecords(Map props, String filename) throws Exception {
		return toDSRecords(props, filename, new ValidationContext(props));
	}

	public static Object toDSRecords(Map props, String filename, boolean bypassCache) throws Exception {
		return toDSRecords(props, filename, new ValidationContext(props), bypassCache);
	}

	public static Object toDSRecords(Map props, CNXFile xmlFile) throws Exception {
		return toDSRecords(props, new InputStreamReader(xmlFile.getInputStream()));
	}

	public static Object toDSRecords(Map props, CNXFile xmlFile, ValidationContext context) throws Exception {
		return toDSRecords(props, new InputStreamReader(xmlFile.getInputStream()), context);
	}
	/**
	 * Reads the supplied xml from the Reader, and calls {@link DataSource#recordsFromXML DataSource.recordsFromXML}
	 * for its document element.
	 */	
	public static Object toDSRecords(Map props, Reader xml) throws Exception {
		return toDSRecords(props, xml, new ValidationContext(props));
	}
	
	public static Object toDSRecords(Map props, InputSource source) throws Exception {
		return toDSRecords(props, source, new ValidationContext(props));
	}
	
	public static Object toDSRecords(Map props, Reader xml, ValidationContext context) throws Exception {
		return toDSRecords(props, new InputSource(xml), context);
	}
	
	public static Object toDSRecords(Map props, InputSource source, ValidationContext context) throws Exception {
		return toDSRecords(props, parseXML(source).getDocumentElement(), context);
	}

	/**
	 * Translates the supplied DOM tree into records, by way of
	 * {@link DataSource#recordsFromXML DataSource.recordsFromXML}.
	 */	
	public static Object toDSRecords(Map props, Element root) throws Exception {
		return toDSRecords(props, root, new ValidationContext(props));
	}
	
	public static Object toDSRecords(Map props, Element root, ValidationContext context) throws Exception {
		long start = System.currentTimeMillis();
		Object result = DataSource.recordsFromXML(props, root, context);
		long end = System.currentTimeMillis();
		log.log(4, 4, "DataSource record created from XML with document element: '"+root.getTagName()+"': "+ (end-start) +"ms");
		return result;
	}
	
	/**
	 * Wrapper for the JSTranslater.instance(null).toJS(toDSRecords(props, reader), out)
	 * call chain; returns ValidationContext used.
	 * @see #toJS(Map, Reader, Writer)
	 * @see #toJS(Map, Element, Writer)
	 */
	static public ValidationContext toJS(Map props, CNXFile xmlFile, Writer out) throws Exception {
		return toJS(props, xmlFile.getReader(), out);
	}
	
	/**
	 * Wrapper for the JSTranslater.instance(null).toJS(toDSRecords(props, reader), out)
	 * call chain; returns ValidationContext used.
	 * @see #toJS(Map, Reader, Writer)
	 * @see #toJS(Map, Element, Writer)
	 */
	static public ValidationContext toJS(Map props, String xmlString, Writer out) throws Exception {
		return toJS(props, new StringReader(xmlString), out);
	}
	
	/**
	 * Wrapper for the JSTranslater.instance(null).toJS(toDSRecords(props, reader), out)
	 * call chain; returns ValidationContext used.
	 * @see #toJS(Map, Reader, Locale, Writer)
	 * @see #toJS(Map, String, Writer)
	 * @see #toJS(Map, Element, Writer)
	 */
	static public ValidationContext toJS(Map props, String xmlString, Locale locale, Writer out) throws Exception {
		return toJS(props, new StringReader(xmlString), locale, out);
	}

	/**
	 * Wrapper for the JSTranslater.instance(null).toJS(toDSRecords(props, reader), out)
	 * call chain; returns ValidationContext used.
	 * @see #toJS(Map, Reader, Locale, Writer)
	 * @see #toJS(Map, Element, Writer)
	 */
	static public ValidationContext toJS(Map props, Reader xmlReader, Writer out) throws Exception {
		return toJS(props, xmlReader, null, out);
	}
	
	/**
	 * Wrapper for the JSTranslater.instance(null).toJS(toDSRecords(props, reader), out)
	 * call chain, using the supplied locale; returns ValidationContext used.
	 * @see #toJS(Map, Reader, Writer)
	 * @see #toJS(Map, Element, Writer)
	 */
	static public ValidationContext toJS(Map props, Reader xmlReader, Locale locale, Writer out) throws Exception {
		ValidationContext context = new ValidationContext(props);
		JSTranslater jst = JSTranslater.instance(null);
		jst.setLocale(locale);
		
		jst.toJS( toDSRecords(props, xmlReader, context), out);
		return context;
	}

	/**
	 * Wrapper for the JSTranslater.instance(null).toJS(toDSRecords(props, element), out)
	 * call chain; returns ValidationContext used.
	 * @see #toJS(Map, Reader, Writer)
	 * @see #toJS(Map, Reader, Locale, Writer)
	 */
	static public ValidationContext toJS(Map props, Element xmlElement, Writer out) throws Exception {
		ValidationContext context = new ValidationContext(props);
		
		JSTranslater.instance(null).toJS( toDSRecords(props, xmlElement, context), out);
		return context;
	}
	
	public static Object loadCacheableDSRecords(Map props, CNXFile xmlFile) throws Exception {
		return loadCacheableDSRecords(props, xmlFile, null);
	}
	public static Object loadCacheableDSRecords(Map props, CNXFile xmlFile, Map flags) throws Exception {
		return recordsCache.getObjectFromFile(props, xmlFile, flags);
	}

	static public String quoteXMLString(String node, boolean asAttr) throws Exception {
		StringWriter out = new StringWriter();
		quoteXMLString(node, out, asAttr);
		return out.toString();
	}
	/**
	 * Quote instances of &lt; &gt; &amp; in the supplied String, and write the result
	 * to the output stream. If asAttr is set, also quote " and newline
	 * in preparation for inclusion as an XML attribute.
	 * If the passed-in String does not contain any quotable characters it is
	 * written unchanged.
	 */
	static public void quoteXMLString(String node, Writer out, boolean asAttr) throws Exception {
		int i;
		boolean substituting = false;
		int last = 0;
		int len = node.length();
		for(i = 0; i < len; i++) {
			char c;
			// Each special character flushes the plain text since the last one, and last then
			// skips past it. Example: "a<b" is written as "a", then "&lt;", then "b". Quotes and
			// newlines also trigger a flush, but they are written unchanged unless asAttr is set.
			switch(c = node.charAt(i)) {
				case '<':
				case '>':
				case '"':
				case '&':
				case '\n':
					substituting = true;
					out.write(node.substring(last, i));
					last = i + 1;
					switch(c) {
						case '<':
							out.write("&lt;");
							break;
						case '>':
							out.write("&gt;");
							break;
						case '"':
							if(asAttr) out.write("&quot;"); else out.write(c);
							break;
						case '&':
							out.write("&amp;");
							break;
						case '\n':
							if(asAttr) out.write("&#010;"); else out.write(c);
							break;
						default:
							break;
					}
			}
		}
		// If nothing was substituted, the string is written in one piece. Otherwise only the tail
		// after the last special character remains to be written.
		if(substituting) {
			out.write(node.substring(last));
		} else {
			out.write(node);
		}
	}

	public static String toXML(NodeList nl) throws IOException {

		// A null list yields an empty string. Non-Node items are skipped.
		if(nl == null) return "";
		StringWriter out = new StringWriter();
		int len = nl.getLength();
		for(int i = 0; i < len; i++) {
			Object obj = nl.item(i);
			if(obj instanceof Node) toXML(out, (Node) obj);
		}
		return out.toString();

	}
	
	public static String toXML(Node n) throws IOException {

		if(n == null) return "";
		StringWriter out = new StringWriter();
		toXML(out, n);
		return out.toString();

	}
	public static void toXML(Writer out, Node n) throws IOException {
		toXML(out, n, getUnchangedTransformer());
	}

	public static void toXML(Writer out, Collection c, Transformer t) throws IOException {
		Iterator i = c.iterator();
		while(i.hasNext()) {
			Object o = i.next();
			if(o instanceof Node) toXML(out, (Node) o, t);
		}
	}
	/**
	* Translate a Node to its XML string representation, and write this
	* representation to the passed-in Writer. Uses the supplied transformer
	* to perform this translation. Transformation errors are ignored.
	* @see #getUnchangedTransformer getUnchangedTransformer
	*
	* @param out Writer to which the resulting text is written
	* @param node Node to serialize; if null, a newline is written
	* @param transformer Transformer performing the serialization
	*/
	public static void toXML(Writer out, Node node, Transformer transformer) throws IOException {
		
		// A null node writes a single newline, not nothing.
		if(node == null) { out.write("\n"); return; }
	
		try {
			// Exceptions from the transformer are swallowed. This includes a null transformer from
			// getUnchangedTransformer, so a failure simply produces no output.
			transformer.transform( new DOMSource(node), new StreamResult(out) );
		} catch(Exception e) {
		}
		
	}

	/**
	* Utility fn: given an XML Element, return the concatenation of its
	* non-blank text and CDATA children, ignoring child elements.
	* Returns null if there is no such text.
	*/
	static public String getElementText(Element element) {

		String ret = null;

		NodeList children = element.getChildNodes();
		for(int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if(child instanceof Element) continue;
			String s; 
			// These are the fixed DOM node names for text and CDATA nodes. Whitespace-only
			// segments are dropped, while kept segments are concatenated untrimmed.
			if("#text".equals(child.getNodeName()) ||
			   "#cdata-section".equals(child.getNodeName())) {
				s = child.getNodeValue();
				if(s != null && !"".equals(s.trim()))
					ret = ret == null ? s : ret + s;
			}
		}
		return ret;
	}

	static public List getChildren(Node node) {
		final NodeList nl = node.getChildNodes();
		// This is a live, read-only view over the NodeList, with no copy. Changes to the DOM show
		// through, and add or remove throw UnsupportedOperationException.
		return new AbstractList() {
			public Object get(int i) {
				return nl.item(i);
			}
			public int size() { return nl.getLength(); }
		};
	}
	
   /**
	* Returns a map of an XML element's children. The map keys are the children tagNames,
	* and each entry contains a list of all the Elements matching that tagName.
	*/
	static public Map getElementChildrenMap(Element elem) {

		Map elementChildren = new HashMap();

		NodeList children = elem.getChildNodes();
		Node child; 
		for(int i = 0; i < children.getLength(); i++) {
			child = children.item(i);
			if(!(child instanceof Element)) continue;
			Element e = (Element) child;
			// Children sharing a tag name are collected under one key by putMultiple, in document
			// order.
			DataUtils.putMultiple(elementChildren, e.getTagName(), e);
		}

		return elementChildren;

	}
	/**
	 * Returns a list of the children of the supplied element. Similar to the getElementChildrenMap,
	 * but returns a flattened list
	 */
	static public List getElementChildren(Element elem) {
		return getElementChildren(elem,(Map)null);
	}
	static public List getElementChildren(Element elem, String tagName) {
		// wrap the single tag name in a map, so the calling code doesn't have to build one
		return getElementChildren(elem, DataUtils.buildMap(tagName, new Object()));
	}

	@SuppressWarnings("unchecked")
	static public List getElementChildren(Element elem, Map tagNames) {
		List elementChildren = new ArrayList();

		NodeList children = elem.getChildNodes();
		Node child;
		for(int i=0;i<children.getLength();i++) {
			child = children.item(i);
			if(!(child instanceof Element)) continue;
			Element e = (Element)child;
			// A null map means no filtering: every child element is returned.
			if(tagNames == null || tagNames.containsKey(e.getTagName()))
				elementChildren.add(e);
		}

		return elementChildren;
	}
	/**
	* Given the supplied Element and attribute name, if the attribute exists, return its value.
	* Otherwise, return null.
	*/
	static public String getAttribute(Element elem, String attributeName) {

		// The check is needed because getAttribute returns "" for a missing attribute. Callers can
		// then tell absent (null) from empty ("").
		return ( elem.hasAttribute(attributeName)?  elem.getAttribute(attributeName) : null);

	}

	static public Map attributesToMap(Element elem) {
		return addAttributesToMap(elem, null);
	}
	/**
	 * Convert attributes of an element into a map.
	 *  
	 * @param elem Element on which to retrieve the attribute values
	 * @param target Existing map into which to add the values. May be null, values
	 *   will be added to a new map instance.
	 * @return Existing/created map containing all attribute/values.
	 */
	@SuppressWarnings("unchecked")
	static public Map addAttributesToMap(Element elem, Map target) {

		Map ret = (target == null? new LinkedMap() : target);
		Node curAttr; 

		if(elem.hasAttributes()) {

			NamedNodeMap attrs = elem.getAttributes();

			for(int i = 0; i < attrs.getLength(); i++) {
				curAttr = attrs.item(i);
				String namespace = curAttr.getNamespaceURI();
				// Attributes in the ignored schema-instance namespace are not copied into data.
				if(namespace != null && ignoreNamespaceAttributes.contains(namespace)) continue;
				String name = curAttr.getLocalName();
				// getLocalName is null for nodes built without namespaces, so the qualified node
				// name is used instead.
				if(name == null) name = curAttr.getNodeName();
				// An attribute named "_BLANK_" is stored under the empty-string key.
				if(name.equals("_BLANK_")) name = "";
				// The first value wins. Entries already in the target, such as child-element lists
				// placed by elementAsPropertyMap, are not overwritten by a same-named attribute.
				if(!ret.containsKey(name))  ret.put(name, curAttr.getNodeValue());

			}

		}
		return ret;

	}


	/**
	* Create a simple, basic XML transformer that will not change
	* the XML tree in any way, but is easy to set up and obtain.
	* It is intended for cases where XML snippets are acquired from
	* references such as JXPath.
	*/
	static public Transformer getUnchangedTransformer() {
		
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer unchanged = null;
		try {
			unchanged = tf.newTransformer();
			unchanged.setOutputProperty(OutputKeys.METHOD, "xml");
			unchanged.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			unchanged.setOutputProperty(OutputKeys.INDENT, "no");
			unchanged.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		} catch(Exception e) {
			log.log(1, 1, "Error trying to create basic XML transformer");
		}
		// This returns null if the factory could not build a transformer. toXML then swallows the
		// resulting failure and writes nothing.
		return unchanged;
	}

	/**
	 * Retrieve the element content of the supplied - presumed "simple" -
	 * element (eg <userid>someone</userid>). If such an element has no
	 * content, then return the value of the attribute "value" (eg
	 * <userid value="someone"/>).
	 */	 	
	static public String toSimpleValue(Element element) {

		// An element with no child nodes falls back to its "value" attribute, then to null for
		// xsi:nil="true", then to "". The nil check matches the literal prefix "xsi", not the
		// namespace.
		if(!element.hasChildNodes()) {
			String s = getAttribute(element, "value");
			if(s != null) return s;
			// <tag xsi:nil=true/> means null
			if("true".equals(element.getAttribute("xsi:nil"))) return null;
			return "";
		}

		Writer out = new StringWriter();
		NodeList children = element.getChildNodes();
		for(int i = 0; i < children.getLength(); i++) {
			try {
				Node child = children.item(i);
				if(child instanceof Text) {
					out.write( ((Text)child).getData() );
				} else if(child instanceof Element){
					// Nested elements are serialized as markup into the result. Comments and
					// processing instructions are skipped.
					toXML(out, child, getUnchangedTransformer());
				}
			} catch(IOException e) {}
		}

		return out.toString();
	}



	/**
	 * Return segment of xpath associated with an element - tag, and
	 * id/name attribute if present.
	 */
	static public String getXPathSegment(Element element) {

		String xpath = element.getTagName();
		if(element.hasAttribute("ID")) {
			// Attribute values are inserted unquoted, and ID takes precedence over name. Example:
			// <item name="caps"/> gives "item[@name=caps]".
			xpath += "[@ID="+element.getAttribute("ID")+"]";
		} else if(element.hasAttribute("name")) {
			xpath += "[@name="+element.getAttribute("name")+"]";
		}
		return xpath;
	}

	/**
	* Construct and return a JXPath reference for the supplied element.
	* Format /root/list/item[@name=caps]
	*/
	static public String getXPath(Element element) {

		String xpath = "";
		Element next = element;

		while(true) {
			xpath = "/" + getXPathSegment(next) + xpath;
			Node parent = next.getParentNode();
			// The walk stops at the first non-Element parent, normally the Document, or at a
			// detached node.
			if(parent == null) return xpath;
			if(!(parent instanceof Element)) return xpath;
			next = (Element) parent;
		}
	}
	public static List selectNodes(Object o, String xpath) {
		return selectNodes(o, xpath, null);
	}

	public static List selectNodes(Object o, String xpath, Map namespaces) {
		
		JXPathContext jxpathContext = JXPathContext.newContext(o);

		if(o instanceof Document || o instanceof Element) {
			Element target = o instanceof Element ? (Element)o : ((Document)o).getDocumentElement();
			String nsURI = target.getNamespaceURI();
			if(nsURI != null) {
						
				// The caller's map is filled in place, so the added default-namespace entry
				// remains in that map after the call.
				if(namespaces == null) {
					namespaces = new HashMap();
				}
				
				// The document element's namespace is registered under defaultNamespacePrefix,
				// which is null as declared here, but only when the caller has not already mapped
				// that prefix.
				if(namespaces.get(defaultNamespacePrefix) == null) {
					namespaces.put(defaultNamespacePrefix, nsURI);
				}					
			}
		}
		if(namespaces != null) {
			Iterator i =  namespaces.keySet().iterator();
			while(i.hasNext()) {
				String key = (String) i.next();
				String nsURI = (String) namespaces.get(key);
				jxpathContext.registerNamespace(key, nsURI);
			}
		}
		return jxpathContext.selectNodes(xpath);
	}

	/**
	 * Produce a property map (ie, keys are property names, values are property values)
	 * that describes the supplied element and its structure and content. Does not consider
	 * tag of element: ie, content of <code>&lt;parent&gt;&lt;child&gt;value&lt;/child&gt;&lt;/parent&gt;</code>
	 * and <code>&lt;other&gt;&lt;child&gt;value&lt;/child&gt;&lt;/other&gt;</code> would be wrapped
	 * in equal maps. An element without children and attributes is returned as its
	 * simple value. See {@link #elementAsNamedProperties} for an alternative
	 * handling of the tag.
	 * 
	 * @param element Element to convert to map.
	 * @return Transformed element.
	 */
	@SuppressWarnings("unchecked")
	public static Object elementAsPropertyMap(Element element) {
		
		Map childMap = getElementChildrenMap(element);
		// A leaf element with no attributes collapses to a String. Otherwise attributes are merged
		// into the child map, and child elements keep their entry when names clash.
		if(childMap.isEmpty() && !element.hasAttributes()) {
			return XML.toSimpleValue(element);
		} else {
			XML.addAttributesToMap(element, childMap);
			return childMap;
		}
		
	}
	
	/**
	 * Produce a *named* property map that describes the supplied element and its children/attributes,
	 * which will include the field <code>__tagName__</code> equal to the element name.
	 * Differs from {@link #elementAsPropertyMap} in handling of the tag name.
	 * Children without attributes and child elements contribute their text; children with
	 * attributes are stored as elements; other children contribute their own child elements.
	 * An element without child elements and attributes is returned as the value of its first child
	 * (null if xsi:nil is "true").
	 * 
	 * @param element Element to convert to a named-map.
	 * @return Transformed element.
	 */
	@SuppressWarnings("unchecked")
	public static Object elementAsNamedProperties(Element element) {
		List childElements = XML.getElementChildren(element);
		if(childElements.isEmpty()) {
			// The nil check is made only when there are no child elements, and it matches the
			// literal "xsi:nil" attribute name.
			if("true".equals(element.getAttribute("xsi:nil"))) {
				return null;
			} else if(!element.hasAttributes()) {
				// scalar
				Node child = element.getFirstChild();
				// Only the first child node's value is returned. With mixed or split content,
				// later nodes are ignored.
				return child != null?  child.getNodeValue() : null;
			}
		}
		Map result = new LinkedMap();
		result.put("__tagName__", element.getTagName());
		for(Iterator ii = childElements.iterator(); ii.hasNext();) {
			Element e = (Element)ii.next();
			String tagName = e.getTagName();
			List children = XML.getElementChildren(e);
			// A plain child with no attributes and no elements contributes its text. A child with
			// attributes is kept as the Element. Otherwise the child's own element children are
			// merged in under the child's tag.
			if((!e.hasAttributes()) && children.isEmpty()) {
				Node child = e.getFirstChild(); 
				if(child != null)
					DataUtils.putMultiple(result, tagName, child.getNodeValue());
			} else {
				if(e.hasAttributes())
					DataUtils.putMultiple(result, tagName, e);
				else
					DataUtils.putCombinedList(result, tagName, children);
			}
		}
		// Attributes are added last and never replace "__tagName__" or child entries of the same
		// name.
		XML.addAttributesToMap(element, result);
		return result;
	}
	
	static public String getData(Element e) {
		// concatenate the character data of the children rather than relying on e.getNodeValue()
		NodeList nl = e.getChildNodes();
		String output = "";
		for(int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			// CharacterData covers text, CDATA and comment nodes, so comment text is included too.
			if(n instanceof CharacterData) output += ((CharacterData)n).getData();
		}
		return output;
	}
	
	public static String nodeType(int nt) {
		 switch (nt) {
	     case Node.ELEMENT_NODE:
	         return "element";
	     case Node.ATTRIBUTE_NODE:
	         return "attribute";
	     case Node.TEXT_NODE:
	         return "text";
	     case Node.CDATA_SECTION_NODE:
	         return "cdata";
	     case Node.ENTITY_REFERENCE_NODE:
	         return "entity reference";
	     case Node.ENTITY_NODE:
	         return "entity";
	     case Node.PROCESSING_INSTRUCTION_NODE:
	         return "processing instruction";
	     case Node.COMMENT_NODE:
	         return "comment";
	     case Node.DOCUMENT_NODE:
	         return "document";
	     case Node.DOCUMENT_TYPE_NODE:
	         return "document type";
	     case Node.DOCUMENT_FRAGMENT_NODE:
	         return "document fragment";
	     case Node.NOTATION_NODE:
	         return "notation";
	     default:
	    	 return "";
		 }
	}
	
	static public void recordToXML(String tagName, Map recordMap, Writer w) throws Exception {
		recordToXML(tagName, recordMap, w, true, false, null);
	}

	static public void recordToXML(String tagName, Map recordMap, Writer w, DSRequest dsRequest) throws Exception {
		recordToXML(tagName, recordMap, w, true, false, dsRequest);
	}

	/**
	 * Create XML from a record and DataSource. Use this variant of recordToXML() to get
	 * childTagName from the DS
	 * @see #recordToXML(Map, String, Map, Writer, boolean, boolean, IDataSource, DSRequest)
	 */
	static public void recordToXML(String tagName, Map recordMap, DataSource dataSource, Writer w) throws Exception {
		recordToXML(null, tagName, recordMap, w, true, false, dataSource, null);
	}

	static public void recordToXML(String tagName, Map recordMap, Writer w, boolean attribs, DSRequest dsRequest) throws Exception {
		recordToXML(tagName, recordMap, w, attribs, false, dsRequest);
	}

	static public void recordToXML(String tagName, Map recordMap, Writer w, boolean attribs, 
			boolean collapseSingletons, DSRequest dsRequest) throws Exception {		
		recordToXML(null, tagName, recordMap, w, attribs, collapseSingletons, null, dsRequest);
	}
	/**
	 * Serialize record to XML
	 *
	 * @param tagName The name of the outermost enclosing element, e.g. "category"
	 * @param recordMap The Map containing all data to be serialized
	 * @param w The Writer with which to write the XML to.
	 * @see #recordToXML(String, Map, Writer, boolean, DSRequest)
	 */
	public static void recordToXML(Map propertyMap, String tagName, Map recordMap, Writer w, boolean attribs, 
			boolean collapseSingletons, IDataSource ds, DSRequest dsRequest) throws Exception {
		
		IDataSourceManager dsManager = propertyMap != null ? (IDataSourceManager)propertyMap.get("datasource.manager") : null;
			
		// A null record writes nothing, not even an empty element.
		if(recordMap == null) return;

		// Use attributes if available, subelements if not
		Collection deferredKeys = new ArrayList();
		w.write("<"+tagName);
		if(attribs) {
			// pump out attributes, queueing up non-attributes
			for(Iterator ii = recordMap.keySet().iterator(); ii.hasNext();) {
				String key = (String)ii.next();
				Object rawVal = recordMap.get(key);
				// With collapseSingletons, a one-element list of a String, Boolean or Number is
				// treated as that scalar, so it can become an attribute.
				if(collapseSingletons && rawVal instanceof List) {
					List l = (List)rawVal;
					if(l.size() == 1) {
						Object elem = l.get(0);
						if(elem instanceof String || elem instanceof Boolean || elem instanceof Number) // collapse 
							rawVal = elem;
					}
				}
				// Only String, Boolean and Number values become attributes; Dates, maps and lists
				// are written as child elements. Strings are attribute-quoted here; other values
				// use toString().
				if(rawVal instanceof String || rawVal instanceof Boolean || rawVal instanceof Number) {	
					if(rawVal instanceof String)
						rawVal = XML.quoteXMLString((String)rawVal, true);
					w.write(" "+key+"=\""+rawVal+"\"");
				} else {
					deferredKeys.add(key);
				} 
			}
		} else {
			// Without attribs, every key, including scalars, is written as a child element, in the
			// map's key order.
			deferredKeys = recordMap.keySet();
		}
		w.write(">");
		// The newline after the start tag is written only when child elements follow.
		if(deferredKeys.size()>0) w.write("\n");

		// pump out subelements
		for(Iterator ii = deferredKeys.iterator(); ii.hasNext();) {
			String key = (String)ii.next();
			List subs = DataUtils.makeListIfSingle(recordMap.get(key));
			// field definitions, if available, determine the child datasource and the
			// tag name of list entries
			String childTagName = null;
			IDataSource childDS = null;
			boolean listMode = false;
			if(ds != null) {
				DSField f = ds.getField(key);
				if(f != null) {
					// The field type serves both as the name of the child DataSource to look up
					// and as the default tag for list entries.
					childTagName = f.getType();
					if(childTagName != null && dsManager != null)
						childDS = dsManager.get(childTagName, dsRequest);
					// A "multiple" field wraps its entries in a <key> element, and each map entry
					// is tagged childTagName instead of key. That name comes from the field's
					// childTagName property if present, otherwise from its type.
					if(f.getBoolean("multiple")) {
						listMode = true;
						w.write("<"+key+">\n");
						if(f.get("childTagName") != null)
							childTagName = f.get("childTagName").toString();
					}
					// Inline "fields" on the field build a DataSource that replaces any one looked
					// up by type.
					if(f.get("fields") != null) {
						Map dsConfig = new HashMap();
						dsConfig.put("fields", f.get("fields"));
						childDS = DataSource.fromConfig(dsConfig, dsRequest);
					}
				}
			}
			for(Iterator jj = subs.iterator(); jj.hasNext();) {
				Object obj = jj.next();
				if(obj instanceof String || obj instanceof Boolean || obj instanceof Number || obj instanceof Date ||
						obj instanceof CNXDate || obj instanceof CNXTime) {
					// Strings are quoted for element content before toString(). Dates and other
					// scalars are written without quoting.
					if(obj instanceof String) obj = XML.quoteXMLString((String)obj, false);
					String output = obj.toString();
					// CNXDate and CNXTime are checked before Date because they are passed to
					// SimpleDateFormat.format as Dates. Reordering would send them to the UTC
					// date-time branch.
					if(obj instanceof CNXDate) output = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format((CNXDate)obj);
					else if(obj instanceof CNXTime) output = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format((CNXTime)obj);
					else if(obj instanceof Date) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
						// date-times are written in UTC
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						output = sdf.format((Date)obj);
					}
					w.write("    <"+key+">"+output+"</"+key+">\n");
				} else {
					// Non-map objects in this branch, such as nested lists, produce no output.
					if(obj instanceof Map) {						
						if(listMode) {
							recordToXML(propertyMap,
									childTagName, (Map)obj, w, attribs, collapseSingletons,
									childDS, dsRequest);
						}
						else {
							recordToXML(propertyMap,key, (Map)obj, w, attribs, collapseSingletons, 
									childDS, dsRequest);
						}
					}
					// other values are skipped
				}
			}
			
			if(listMode) w.write("</"+key+">\n");
		}
		w.write("</"+tagName+">\n");
		
	}
	
	/**
	 * Serialize a list of records to XML
	 *
	 * @param tagName The name of the element enclosing each record, e.g. "category"
	 * @param recordMaps The List containing all data maps to be serialized
	 * @see #recordToXML(String, Map, Writer, boolean, DSRequest)
	 */
	static public void recordsToXML(String tagName, List recordMaps, Writer w, boolean attribs, DSRequest dsRequest) throws Exception {
		Iterator i = recordMaps.iterator();
		while(i.hasNext()) recordToXML(tagName, (Map)i.next(), w, attribs, dsRequest);
	}

	/**
	 * Serialize nested objects (Maps, Collections...) to XML. Returns null for null input.
	 * @see #collectionsToXML(Writer, Object, String) collectionsToXML(Writer, Object, String)
	 */
	static public String collectionsToXMLString(Object o, String rootName) throws Exception {
		if(o == null) return null;
		StringWriter sw = new StringWriter();
		collectionsToXML(sw, o, rootName);
		return sw.toString();
	}

	/**
	 * Serialize nested objects (Maps, Collections...) to XML, with a root element
	 * named rootName. Leaves are written as text with an xsi:type attribute.
	 * @see #collectionsToDOM(Object, String) collectionsToDOM(Object, String)
	 * @see #_collectionsToXML(Object, Document, Element) _collectionsToXML(Object, Document, Element)
	 */
	static public void collectionsToXML(Writer out, Object o, String rootName) throws Exception {
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();

        // This uses a default factory transformer, so, unlike getUnchangedTransformer, an XML
        // declaration is written unless the platform default omits it.
        toXML(out, collectionsToDOM(o, rootName), transformer);
	}
	
	/**
	 * Turn nested collections (Maps, lists) into an XML DOM.
	 * 
	 * @param config Nested data to convert
	 * @param rootName Name of output document element
	 * @return Resulting document element
	 * @throws Exception Parser configuration or DOM error
	 */
	static public Element collectionsToDOM(Object config, String rootName) throws Exception {
		
		// init
		DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
		parserFactory.setNamespaceAware(true);
		DocumentBuilder db = parserFactory.newDocumentBuilder();
        Document doc = db.newDocument();
        Element docElement = doc.createElement(rootName);
        // The xsi prefix is declared as a plain attribute on the root, so the "xsi:type"
        // attributes set later are plain DOM attributes too.
        docElement.setAttribute("xmlns:xsi", "http://www.w3.org/1999/XMLSchema-instance");
        doc.appendChild(docElement);
        
        // populate
        _collectionsToXML(config, doc, docElement);
        return docElement;
	}

	static public void _collectionsToXML(Object o, Document doc, Element e) throws Exception {
           
        if(o instanceof Map) {
	
			e.setAttribute("xsi:type", "xsd:Object");
			
			Map m = (Map)o;

            for(Iterator i = m.keySet().iterator(); i.hasNext();) {
                Object key = i.next();
            	Object value = m.get(key);
            	
            	// Each map key's toString() becomes an element name, so a key that is not a legal
            	// XML name makes createElement throw a DOMException.
            	Element newElement = doc.createElement(key.toString());
            	_collectionsToXML(value, doc, newElement);
            	e.appendChild(newElement);
            }
            return;            
            
		} else if(o instanceof Collection) {

			Collection c = (Collection) o;
		
			e.setAttribute("xsi:type", "xsd:List");
			
			for(Iterator i = c.iterator(); i.hasNext();) {
				
				Object obj = i.next();
				// Collection entries are all named "elem", with their order preserved.
				Element newElement = doc.createElement("elem");
				_collectionsToXML(obj, doc, newElement);
				e.appendChild(newElement);

			}
			return;
			
		// convert non-collection type to data
		} else {		

			String s = null; // only dates need special formatting; other values use toString()
			
			// Calendars are converted to Dates first, so they are typed as xsd:dateTime.
			if(o instanceof Calendar) o = ((Calendar)o).getTime();
			
			if(o instanceof Byte) e.setAttribute("xsi:type", "xsd:byte");
			else if(o instanceof Boolean) e.setAttribute("xsi:type", "xsd:boolean");
			else if(o instanceof Date) {
				e.setAttribute("xsi:type", "xsd:dateTime");
				// This shares the static xmlDateFormat, which formats in the JVM default zone,
				// unlike the UTC date-times written by recordToXML.
				synchronized(xmlDateFormat) {
					s = xmlDateFormat.format((Date)o);
				}
			}
			else if(o instanceof BigDecimal) e.setAttribute("xsi:type", "xsd:decimal");
			else if(o instanceof Double) e.setAttribute("xsi:type", "xsd:double");
			else if(o instanceof Float) e.setAttribute("xsi:type", "xsd:float");
			else if(o instanceof Integer) e.setAttribute("xsi:type", "xsd:int");
			else if(o instanceof BigInteger) e.setAttribute("xsi:type", "xsd:integer");
			else if(o instanceof Long) e.setAttribute("xsi:type", "xsd:long");
			else if(o instanceof Short) e.setAttribute("xsi:type", "xsd:short");
			else e.setAttribute("xsi:type", "xsd:string");
			
			// A null value inside a map or list gets no text node, leaving the element empty.
			if(s == null && o != null) s = o.toString();
			if(s != null) e.appendChild(doc.createTextNode(s));
			
		}

	}
	
	/**
	 * Apply the supplied stylesheet to the supplied xml and write result to
	 * the stream. This is a wrapper for the method of the same name that
	 * operates on StreamSources and StreamResults.
	 * @see #applyXSLT(StreamSource,StreamSource,StreamResult) applyXSLT(StreamSource, StreamSource, StreamResult)
	 */
	static public void applyXSLT(Reader xml, Reader xslt, Writer out) throws Exception {
		applyXSLT(
			new StreamSource(xml),
			new StreamSource(xslt),
			new StreamResult(out)
		);
	}

	/**
	 * Supply inputstream contents (XML data) to the input stream for
	 * the XSL transform and process the result, transmitting it to
	 * the output stream.<p/>
	 * This is a wrapper for the method of the same name that
	 * operates on StreamSources and StreamResults. 
	 * @see #applyXSLT(StreamSource,StreamSource,StreamResult) applyXSLT(StreamSource, StreamSource, StreamResult)
	 */
	static public void applyXSLT(InputStream xml, InputStream xslt, OutputStream out) throws Exception {
		applyXSLT(
			new StreamSource(xml),
			new StreamSource(xslt),
			new StreamResult(out)
		);
	}
	/**
	 * Central implementation for the applyXSLT methods:
	 * Apply the stylesheet to the xml source, storing the output in result.
	 * @param xml Data transform source
	 * @param xslt Transformation source: <code>stylesheet</code>
	 * @param result Result
	 * @throws Exception Transformation or IO exception
	 */	
	static public void applyXSLT(StreamSource xml, StreamSource xslt, StreamResult result) throws Exception {
		
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer t = tf.newTransformer(xslt);

		t.transform(xml, result);

	}

	public static void resetCounters() {
		// These are plain static fields shared across the process, and they are reset without any
		// synchronization.
		totalParseTime = 0;
		totalDSParseTime = 0;
		DataSource.totalInstantiationTime = 0;
		ValidationContext.typeLookupTime = 0;
		DataStructCache.getInstanceFileCalls = 0;
		DataStructCache.getInstanceFileTime = 0;
		BasicDataSource.numRecords = 0;
		BasicDataSource.numFields = 0;
	}

	/**
	 * Log the profiling counters, then reset them.
	 */
	public static void printCounters(Util.Logger log) {
		log.log(4, 4, "******************************************************* Profiling ************");
		log.log(4, 4, "XML parsing: " + totalParseTime);
		log.log(4, 4, "- .ds.xml parsing: " + totalDSParseTime);
		log.log(4, 4, "- other XML parsing: " + (totalParseTime - totalDSParseTime));
		log.log(4, 4, "DS instantiation: " + DataSource.totalInstantiationTime);
		log.log(4, 4, "getInstanceFile(): " + DataStructCache.getInstanceFileTime);
		log.log(4, 4, "getInstanceFile() #calls: " + DataStructCache.getInstanceFileCalls);
		log.log(4, 4, "DataSources validated " + BasicDataSource.numRecords
				+ " records containing " + BasicDataSource.numFields + " fields");
		log.log(4, 4, "******************************************************* Profiling ************");
		// Printing also clears every counter, so each report covers only the period since the
		// previous one.
		resetCounters();
	}

	public static void main(String[] args) throws Exception {
		Util.Logger log = Util.getLogger();
		Object result = toDSRecords(null, "datasources/Test_DS.ds.xml");
		log.log(2, 2, "result: " + DataUtils.prettyPrint(null, result));
		result = toDSRecords(null, "sampleComm.xml");
		log.log(2, 2, "result: " + DataUtils.prettyPrint(null, result));
	}

	static class RecordsFromXMLCache extends ProcessedFileCache {
		@Override
		public Object loadObjectFromFile(Map props, CNXFile file) throws Exception {
			InputStream is = file.getInputStream();
			try {
				InputSource source = new InputSource(is);
				// The system id is set after the byte stream is attached, so parseXML does not
				// reopen the file. It still uses the id for parser messages, the timing log and
				// the ".ds.xml" counter.
				source.setSystemId(file.getCanonicalPath());
				return XML.toDSRecords(props, source);
			} finally {
				try {
					// The loader closes the stream it opened, whether parsing succeeds or fails. A
					// close failure is ignored.
					is.close();
				} catch(Exception e) {
				}
			}
		}
	}

	static class DocumentCache extends ProcessedFileCache {
		@Override
		public Object loadObjectFromFile(Map props, CNXFile file) throws Exception {
			InputStream is = file.getInputStream();
			try {
				InputSource source = new InputSource(is);
				// As with RecordsFromXMLCache, the byte stream is already present, so the
				// canonical path only labels messages and decides whether the parse time also
				// counts toward totalDSParseTime.
				source.setSystemId(file.getCanonicalPath());
				return XML.parseXML(source);
			} finally {
				try {
					is.close();
				} catch(Exception e) {
				}
			}
		}
	}

}

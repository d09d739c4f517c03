/*
 * Turns a SAX parse into nested HashMaps. Three parallel stacks hold each open element's name, a
 * map of its attributes and children, and a buffer for its text. startElement pushes one entry on
 * each stack, characters appends to the top buffer, and endElement pops all three and stores the
 * finished value in the parent's map.
 */
package org.lordenor.datasource.util.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlToMapHandler extends DefaultHandler {
    /**
     * When true, a repeated child name whose element has attributes or children turns the parent's
     * entry into a List instead of replacing it.
     */
    protected boolean useListsForMultipleElements = false;
    public static final String TEXT_VALUE = "__TEXT_VALUE__";
    
    public boolean getUseListsForMultipleElements() {
        return useListsForMultipleElements;
    }

    public void setUseListsForMultipleElements(boolean useListsForMultipleElements) {
        this.useListsForMultipleElements = useListsForMultipleElements;
    }

    private HashMap result = null;
    
    private Stack elements = new Stack();
    private Stack values = new Stack();
    private Stack textValues = new Stack();
    
    public Map getResult() {
        return result;
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        HashMap value = new HashMap();
        
        for (int i = 0; i < atts.getLength(); i++) {
            String attrName = atts.getQName(i);
            String attrValue = atts.getValue(i);
            
            value.put(attrName, attrValue);
        }
        
        elements.push(qName);
        values.push(value);
        textValues.push(new StringBuffer());
    }

    @SuppressWarnings("unchecked")
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String element = (String)elements.pop();
        HashMap value = (HashMap)values.pop();
        StringBuffer textValue = (StringBuffer)textValues.pop();
        String currentString = textValue.toString().trim();
        // A non-empty map means the element had attributes or children. Otherwise it is a leaf and
        // is stored as its trimmed text, or as null when there is none.
        if(value.size() > 0) {
            if(currentString.length() > 0) {
                value.put(TEXT_VALUE, currentString);
            }
            // With no parent this is the root, and its own map becomes the result without being
            // wrapped in the root's name.
            if(!values.empty()) {
                Map parent = (Map)values.peek();
                // value is never empty here. Example with the flag on: <r><i id="1"/><i
                // id="2"/></r> gives {i=[{id=1}, {id=2}]}.
                if (parent.containsKey(element) && useListsForMultipleElements && !value.isEmpty()) {
                    Object obj = parent.get(element);
                    List list;
                    if (obj instanceof List)
                        list = (List)obj;
                    else {
                        list = new ArrayList();
                        list.add(obj);
                    }
                    list.add(value);
                    parent.put(element, list);
                }
                else
                    parent.put(element, value.isEmpty() ? null : value);
            }
            else
                result = value;
        }
        else {
            // A repeated leaf name always replaces the earlier entry, whatever the list setting,
            // and a leaf root becomes a one-entry map keyed by its name.
            if(!values.empty())
                ((HashMap)values.peek()).put(element, currentString.length() > 0 ? currentString : null);
            else {
                result = new HashMap();
                result.put(element, currentString.length() > 0 ? currentString : null);
            }
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        StringBuffer textValue = (StringBuffer)textValues.peek();
        textValue.append(ch, start, length);
    }
}

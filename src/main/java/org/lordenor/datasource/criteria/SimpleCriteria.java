/*
 * Holds a map from field paths to filter values and tests whether a record map satisfies every
 * entry. valuesMatchCriteria resolves each key against the record through Evaluator.getPathValue
 * and hands the pair to compareValues. compareValues turns a List filter into several values that
 * must all match. compareSingleValue then picks the comparison from the data value's type: numbers
 * by parsing the filter's string form, dates by equality, and anything else as case-insensitive
 * text in the requested match style.
 */
package org.lordenor.datasource.criteria;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.lordenor.datasource.common.util.Util;

/**
 * A simple Associative Array based criteria implementation.
 *
 */
public class SimpleCriteria extends HashMap {
	private static final long serialVersionUID = 805040010287624875L;

	private Util.Logger log = Util.getLogger();

	public SimpleCriteria(Map map) {
		super(map);
	}

	/**
	 * Returns false at the first key whose comparison fails, so an empty criteria map matches any
	 * record. Each key is cast to String, so a non-String key throws ClassCastException.
	 */
	public boolean valuesMatchCriteria(Map values, String textMatchStyle) {
    	Iterator i = keySet().iterator();
    	while (i.hasNext()) {
    		String key = (String)i.next();
    		Object dataValue = Evaluator.getPathValue(values, key);
            Object filterValue = get(key);

            if (!compareValues(dataValue, filterValue, textMatchStyle))
            	return false;
    	}

        return true;
	}

    /**
     * Returns true if all of the specified filter values match the data value
     * @param dataValue
     * @param filterValue a single value or a list of values
     * @param textMatchStyle
     */
    private boolean compareValues(Object dataValue, Object filterValue, String textMatchStyle) {
        // A List filter means every element must match the same data value. In substring style,
        // ["ab","bc"] matches "abc" but ["ab","x"] does not. An empty List matches anything.
        List work = null;
        if (filterValue instanceof List) {
            work = (List)filterValue;
        } else {
            work = new ArrayList();
            work.add(filterValue);
        }

        Iterator i = work.iterator();
        while (i.hasNext()) {
            if (!compareSingleValue(dataValue, i.next(), textMatchStyle)) {
                return false;
            }
        }
        return true;
    }

    private boolean compareSingleValue(Object dataValue, Object filterValue, String textMatchStyle) {
        // A null data value matches only a null filter value, and never the empty string.
        if (dataValue == null) {
            if (filterValue == null) {
                return true;
            } else {
                return false;
            }
        }

        // A null filter against non-null data becomes the empty string. In substring or startsWith
        // style it then matches any text, since indexOf("") is 0.
        if (filterValue == null) {
            filterValue = "";
        }

        // Numeric data parses the filter's string form into the same wrapper type and compares
        // with equals, so filter "5" matches Integer 5. An unparsable filter throws
        // NumberFormatException.
        if (dataValue instanceof Double) {
            Double dataDouble = (Double)dataValue;
            Double filterDouble = Double.valueOf(filterValue.toString());
            return dataDouble.equals(filterDouble);

        } else if (dataValue instanceof Float) {
            Float dataFloat = (Float)dataValue;
            Float filterFloat = Float.valueOf(filterValue.toString());
            return dataFloat.equals(filterFloat);

        } else if (dataValue instanceof Long) {
            Long dataLong = (Long)dataValue;
            Long filterLong = Long.valueOf(filterValue.toString());
            return dataLong.equals(filterLong);

        } else if (dataValue instanceof Integer) {
            Integer dataInt = (Integer)dataValue;
            Integer filterInt = Integer.valueOf(filterValue.toString());
            return dataInt.equals(filterInt);

        } else if (dataValue instanceof Date) {
            // Date data needs a Date filter. Any other filter type is logged and counts as no
            // match; it is never parsed.
            if (! (filterValue instanceof Date)) {
                log.log(2, 2,
                				"Found data value of type Date for filter value of type " + filterValue.getClass().getName());
                return false;
            } else {
                return dataValue.equals(filterValue);
            }

        } else if (TEXT_MATCH_STYLE_SUBSTRING.equals(textMatchStyle)) {
            if (dataValue.toString().toLowerCase().indexOf(filterValue.toString().toLowerCase()) != -1) {
                return true;
            }
            return false;

        } else if (TEXT_MATCH_STYLE_STARTS_WITH.equals(textMatchStyle)) {
            if (dataValue.toString().toLowerCase().indexOf(filterValue.toString().toLowerCase()) == 0) {
                return true;
            }
            return false;

        } else {
            return dataValue.toString().toLowerCase().equals(filterValue.toString().toLowerCase());
        }
    }

    /**
     * These are the style names compareSingleValue checks against textMatchStyle; they are
     * compared with equals, so case matters.
     */
    public static final String TEXT_MATCH_STYLE_SUBSTRING = "substring";
    public static final String TEXT_MATCH_STYLE_STARTS_WITH = "startsWith";
}

/*
 * Builds a fetch request map in AdvancedCriteria form from a JSON array of column filters, joining
 * all filters with "and" and adding paging bounds and sort fields.
 */
package org.lordenor.datasource.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JSONCriteriaParserUtil {

	public static Map jsonFilter2CriteriaMap(String jsonFilter, int start, int pageSize, Map<String, Boolean> sortByColumnMap)
			throws Exception {

		// The input must parse to a JSON array; each element supplies field plus a data object
		// with type, value and an optional comparison.
		ArrayNode jsonFilterJson = (ArrayNode) new ObjectMapper().readTree(jsonFilter);
		Map queryMap = new HashMap();
		List crits = new ArrayList();
		Iterator<JsonNode> i = jsonFilterJson.elements();
		while (i.hasNext()) {
			JsonNode node = i.next();
			JsonNode data = node.get("data");
			String fieldName = node.get("field").textValue();
			String type = data.get("type").textValue();
			String operator = data.has("comparison") ? data.get("comparison").textValue() : null;
			// asText turns a JSON number into text, so numeric values reach fromString as strings.
			String value = data.get("value").asText();

			Map crit = new HashMap();
			crit.put("operator", toCriteriaOperator(type, operator));
			crit.put("fieldName", fieldName);
			crit.put("value", fromString(type, value));
			crits.add(crit);
		}

		Map opConfig = new HashMap();
		opConfig.put("queryType", "fetch");
		opConfig.put("textMatchStyle", "substring");
		opConfig.put("batchSize", pageSize);

		queryMap.put("criteria", crits);
		queryMap.put("_constructor", "AdvancedCriteria");
		queryMap.put("operator", "and");
		queryMap.put("startRow", start);
		// endRow is start plus pageSize, for example start 20 and pageSize 10 give rows 20 to 30.
		queryMap.put("endRow", start + pageSize);
		queryMap.put("operationConfig", opConfig);
		queryMap.put("keepParentsOnFilter", Boolean.TRUE);

		List<String> sortColumns = new ArrayList<String>();
		// Ascending columns go in by name and descending ones with a leading '-', so name mapped
		// to false becomes -name; the order follows the map's key iteration.
		if(!sortByColumnMap.isEmpty()) {
			Iterator<String> columnNamesIt = sortByColumnMap.keySet().iterator();
			String columnName = null;
			while(columnNamesIt.hasNext()) {
				columnName = columnNamesIt.next();
				Boolean asc = sortByColumnMap.get(columnName);
				if(asc) {
					sortColumns.add(columnName);	
				} else {
					sortColumns.add("-" + columnName);
				}
			}
		}

		queryMap.put("sortByFields", sortColumns);

		return queryMap;
	}

	private static Object fromString(String type, String value) {
		if ("numeric".equals(type)) {
			// BigDecimal throws NumberFormatException when a numeric filter value is not a number.
			return new BigDecimal(value);
		}
		return value;
	}

	/**
	 * With no comparison, and for eq, string fields get case-insensitive substring matching and
	 * other types equality; gt and lt map directly, and any other operator yields null.
	 */
	private static String toCriteriaOperator(String fieldType, String jsonOperator) {
		if (jsonOperator == null) {
			if ("string".equals(fieldType)) {
				return "iContains";
			}
			return "equals";
		}
		if ("gt".equals(jsonOperator)) {
			return "greaterThan";
		}
		if ("lt".equals(jsonOperator)) {
			return "lessThan";
		}
		if ("eq".equals(jsonOperator)) {
			if ("string".equals(fieldType)) {
				return "iContains";
			}
			return "equals";
		}
		return null;
	}

}

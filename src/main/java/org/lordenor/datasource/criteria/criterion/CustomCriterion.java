/*
 * A criterion kept as a map. The field name and value live in its "fieldName" and "value" entries,
 * next to any other entries copied from the constructor's data map, while the operator id is held
 * as a separate field.
 */
package org.lordenor.datasource.criteria.criterion;

import java.util.HashMap;
import java.util.Map;

import org.lordenor.datasource.criteria.Criterion;

public class CustomCriterion
	extends HashMap<String,Object>
	implements Criterion
{
	private String operatorId;

	public	String	getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(String operator) {
		this.operatorId = operator;
	}

	public void setFieldName(String fieldName) {
		put("fieldName", fieldName);
	}

	public void setValue(Object value) {
		put("value", value);
	}

	public Object getValue() {
		return get("value");
	}

	public String getFieldName() {
		return (String)get("fieldName");
	}

	/**
	 * super(data) copies every entry of data, so keys other than fieldName and value are kept and
	 * stay visible through the map.
	 */
	public CustomCriterion(String operatorId, Map<String,Object> data) {
		super(data);
		this.operatorId = operatorId;
	}
}

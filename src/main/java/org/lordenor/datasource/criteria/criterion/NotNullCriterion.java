/*
 * A field-only criterion whose constructor sets the operator id to "notNull". It has no value, so
 * getValue returns null and setValue throws IllegalArgumentException. It does not override
 * toString, so it prints in Object's default form.
 */
package org.lordenor.datasource.criteria.criterion;

import org.lordenor.datasource.criteria.Criterion;

public class NotNullCriterion
	implements Criterion
{
	public static final String ID = "notNull";

	String	mOperatorId;

	public	String	getOperatorId() {
		return mOperatorId;
	}

	public	void	setOperatorId(String operatorId) {
		mOperatorId = operatorId;
	}

	String	mFieldName;

	public	void	setFieldName(String fieldName) {
		mFieldName = fieldName;
	}

	public	String	getFieldName() {
		return mFieldName;
	}

	public	void	setValue(final Object value) {
		throw new IllegalArgumentException();
	}

	public	Object	getValue() {
		return null;
	}

	public NotNullCriterion(String fieldName) {
		setFieldName(fieldName);
		setOperatorId(ID);
	}
}

/*
 * A field-only criterion whose constructor sets the operator id to "isNull". It carries no value,
 * so getValue returns null and setValue throws IllegalArgumentException. toString renders it as
 * "{field isNull}".
 */
package org.lordenor.datasource.criteria.criterion;

import org.lordenor.datasource.criteria.Criterion;

public class IsNullCriterion
	implements Criterion
{
	/**
	 * This id is only the initial operator; setOperatorId can replace it afterwards.
	 */
	public static final String ID = "isNull";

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

	public IsNullCriterion(String fieldName) {
		setFieldName(fieldName);
		setOperatorId(ID);
	}

	@Override
	public String toString() {
		return "{"+mFieldName+" "+mOperatorId+"}";
	}
}

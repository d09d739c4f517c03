/*
 * Compares one field against another field instead of a literal. It stores the operator id, the
 * field name and the other field's name. Because there is no literal value, getValue returns null
 * and setValue throws IllegalArgumentException.
 */
package org.lordenor.datasource.criteria.criterion;

import org.lordenor.datasource.criteria.Criterion;

public class OtherFieldCriterion
	implements Criterion
{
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

	public	void	setOtherFieldName(String otherFieldName) {
		mOtherFieldName = otherFieldName;
	}

	public	String	getOtherFieldName() {
		return mOtherFieldName;
	}

	String	mOtherFieldName;

	public	void	setValue(final Object value) {
		throw new IllegalArgumentException();
	}

	public	Object	getValue() {
		return null;
	}

	/**
	 * The arguments come in the order field name, operator id, other field name, with the operator
	 * in the middle. The range and set criteria use the same order.
	 */
	public OtherFieldCriterion(
						String fieldName,
						String operatorId,
						String otherFieldName )
	{
		setOperatorId(operatorId);
		setFieldName(fieldName);
		setOtherFieldName(otherFieldName);
	}
}

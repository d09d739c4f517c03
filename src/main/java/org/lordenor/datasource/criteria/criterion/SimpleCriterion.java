/*
 * Holds a field name, an operator id and a single value. The operator can be given as a String id
 * or as an OperatorBase, in which case only its getID() result is kept. toString joins field,
 * operator id and value inside braces.
 */
package org.lordenor.datasource.criteria.criterion;

import org.lordenor.datasource.criteria.Criterion;
import org.lordenor.datasource.criteria.OperatorBase;

public class SimpleCriterion
	implements Criterion
{
	String	mOperatorId;

	public	String	getOperatorId()
	{
		return mOperatorId;
	}

	public	void	setOperatorId(String operatorId)
	{
		mOperatorId = operatorId;
	}

	/**
	 * Stores just the operator's id, not the operator object. A null operator throws
	 * NullPointerException here.
	 */
	public	void	setOperatorId(OperatorBase operatorId)
	{
		mOperatorId = operatorId.getID();
	}

	String	mFieldName;

	public	void	setFieldName(String fieldName) {
		mFieldName = fieldName;
	}

	public	String	getFieldName() {
		return mFieldName;
	}

	/**
	 * Any object is accepted here, including null. SimpleOperator.convertToMap copies it into the
	 * "value" entry as it is.
	 */
	Object	mValue;

	public	void	setValue(final Object value) {
		mValue = value;
	}

	public	Object	getValue() {
		return mValue;
	}

	public SimpleCriterion(
						String fieldName,
						String operatorId,
						Object value)
	{
		setFieldName(fieldName);
		setOperatorId(operatorId);
		setValue(value);
	}

	public SimpleCriterion(
						String fieldName,
						OperatorBase operatorId,
						Object value)
	{
		setFieldName(fieldName);
		setOperatorId(operatorId);
		setValue(value);
	}

	@Override
	public String toString() {
		return "{"+mFieldName+" "+mOperatorId+" "+mValue+"}";
	}
}

/*
 * Holds a field, an operator id and a list of candidate values. Both constructors store the values
 * through setValues, which copies them into a new ArrayList, so later changes to the caller's
 * collection or array are not seen. The single-value setter throws IllegalArgumentException, and
 * getValue returns null.
 */
package org.lordenor.datasource.criteria.criterion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.lordenor.datasource.criteria.Criterion;

public class SetCriterion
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

	public	void	setValue(final Object value) {
		throw new IllegalArgumentException();
	}

	public	Object	getValue() {
		return null;
	}

    /**
     * The internal list that getValues returns directly, so changes made through that result alter
     * this criterion.
     */
    List mValues;
	public	void	setValues(Collection values) {
		mValues	= new ArrayList(values);
	}
	/**
	 * Arrays.asList gives a fixed-size view backed by the array. Wrapping it in an ArrayList makes
	 * a resizable copy detached from the array.
	 */
	public	void	setValues(Object[] values) {
		mValues	= new ArrayList(Arrays.asList(values));
	}

	public	Collection	getValues() {
		return mValues;
	}

	public SetCriterion(
						String fieldName,
						String operatorId,
						Collection	values)
	{
		setFieldName(fieldName);
		setOperatorId(operatorId);
		setValues(values);
	}

	public SetCriterion(
						String fieldName,
						String operatorId,
						Object[] values)
	{
		setFieldName(fieldName);
		setOperatorId(operatorId);
		setValues(values);
	}
}

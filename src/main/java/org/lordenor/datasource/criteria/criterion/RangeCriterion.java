/*
 * Holds a field, an operator id and minimum and maximum bounds typed as Comparable. setValue
 * throws IllegalArgumentException and getValue returns null, because the bounds live in min and
 * max, which SimpleOperator.convertToMap copies into "min" and "max" entries. The typed subclasses
 * only narrow the bound types the constructor accepts.
 */
package org.lordenor.datasource.criteria.criterion;

import org.lordenor.datasource.criteria.Criterion;

public class RangeCriterion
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
	 * No order between min and max is enforced, and either bound may be null. The setters accept
	 * any Comparable, even one of a different type from the one a subclass constructor took.
	 */
	Comparable	minValue;

	public	void	setMin(Comparable value) {
		minValue	= value;
	}

	public	Comparable	getMin() {
		return minValue;
	}

    Comparable 	maxValue;

	public	void	setMax(Comparable value) {
		maxValue	= value;
	}

	public	Comparable	getMax() {
		return maxValue;
	}

	public RangeCriterion(
						String fieldName,
						String operatorId,
						Comparable minValue,
						Comparable maxValue )
	{
		this.setFieldName(fieldName);
		setOperatorId(operatorId);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}
}

/*
 * A RangeCriterion whose constructor accepts only Integer bounds and passes them unchanged to the
 * base class.
 */
package org.lordenor.datasource.criteria.criterion;

public class IntegerRangeCriterion
	extends RangeCriterion
{
	public IntegerRangeCriterion(
						String fieldName,
						String operatorId,
						Integer minValue,
						Integer maxValue )
	{
		super(fieldName, operatorId, minValue, maxValue);
	}
}

/*
 * A RangeCriterion whose constructor accepts only Float bounds and hands them on unchanged to the
 * base class.
 */
package org.lordenor.datasource.criteria.criterion;

public class FloatRangeCriterion
	extends RangeCriterion
{
	public FloatRangeCriterion(
						String fieldName,
						String operatorId,
						Float minValue,
						Float maxValue )
	{
		super(fieldName, operatorId, minValue, maxValue);
	}
}

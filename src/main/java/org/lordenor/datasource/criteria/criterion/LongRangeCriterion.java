/*
 * A RangeCriterion whose constructor accepts only Long bounds and passes them unchanged to the
 * base class.
 */
package org.lordenor.datasource.criteria.criterion;

public class LongRangeCriterion
	extends RangeCriterion
{
	public LongRangeCriterion(
						String fieldName,
						String operatorId,
						Long minValue,
						Long maxValue )
	{
		super(fieldName, operatorId, minValue, maxValue);
	}
}

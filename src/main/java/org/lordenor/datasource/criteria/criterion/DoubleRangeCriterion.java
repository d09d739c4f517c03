/*
 * A RangeCriterion whose constructor accepts only Double bounds and passes them unchanged to the
 * base class.
 */
package org.lordenor.datasource.criteria.criterion;

public class DoubleRangeCriterion
	extends RangeCriterion
{
	public DoubleRangeCriterion(
						String fieldName,
						String operatorId,
						Double minValue,
						Double maxValue )
	{
		super(fieldName, operatorId, minValue, maxValue);
	}
}

/*
 * A RangeCriterion whose constructor accepts only Date bounds and passes them unchanged to the
 * base class.
 */
package org.lordenor.datasource.criteria.criterion;

import java.util.Date;

public class DateRangeCriterion
	extends RangeCriterion
{
	public DateRangeCriterion(
						String fieldName,
						String operatorId,
						Date minValue,
						Date maxValue )
	{
		super(fieldName, operatorId, minValue, maxValue);
	}
}

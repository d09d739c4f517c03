/*
 * A LogicalCriterion fixed to operator id "not". Its constructors take the children as a list or
 * an array and set no limit on how many there are.
 */
package org.lordenor.datasource.criteria.criterion;

import java.util.List;

import org.lordenor.datasource.criteria.Criterion;

public class NotCriterion
	extends LogicalCriterion
{
	private static final String ID = "not";

	public NotCriterion(List<Criterion> criteria) {
		super(ID, criteria);
	}
	public NotCriterion(Criterion[] criteria) {
		super(ID, criteria);
	}
}

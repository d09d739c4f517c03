/*
 * A LogicalCriterion fixed to operator id "and", built from a list or an array of child criteria,
 * which the base class copies into its own list.
 */
package org.lordenor.datasource.criteria.criterion;

import java.util.List;

import org.lordenor.datasource.criteria.Criterion;

public class AndCriterion
	extends LogicalCriterion
{
	private static final String ID = "and";

	public AndCriterion(List<Criterion> criteria) {
		super(ID, criteria);
	}

	public AndCriterion(Criterion[] criteria) {
		super(ID, criteria);
	}
}

/*
 * A LogicalCriterion fixed to operator id "or". The list constructor takes a raw List, so its
 * elements are not checked as Criterion at compile time.
 */
package org.lordenor.datasource.criteria.criterion;

import java.util.List;

import org.lordenor.datasource.criteria.Criterion;

public class OrCriterion
	extends LogicalCriterion
{
	private static final String ID = "or";

	public OrCriterion(List criteria) {
		super(ID, criteria);
	}

	public OrCriterion(Criterion[] criteria) {
		super(ID, criteria);
	}
}

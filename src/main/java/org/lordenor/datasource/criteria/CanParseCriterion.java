package org.lordenor.datasource.criteria;

import java.util.Map;

/**
 * Facilitates parsing a criterion from criteriaData (a Map which came off the wire)
 */
public interface CanParseCriterion {
    /**
     * Called by Evaluator.parseCriterion for registered operators. The result may be null.
     */
    public Criterion parseCriterion(Map criteriaData);
}

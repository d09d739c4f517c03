package org.lordenor.datasource.criteria;

import java.util.Map;

public interface Operator {

    /**
     * The id keys both the default operator map and Evaluator's custom operator map, so it must be
     * unique.
     */
    public String getID();

    /**
     * This method performs the condition that the operator represents - such as operators that accept a value and check against a field in the values. Logical operators (and, or, not) evaluate their nested criteria through the evaluator.
     * @param values the map being tested against
     * @param criterion criterion to be tested
     * @param evaluator the evaluator being used for this transaction, used for locating custom operators
     * @return true if these values meet the criteria, false if they do not
     * @throws Exception if the operator itself fails
     */
    public boolean condition(Map values, Criterion criterion, Evaluator evaluator) throws Exception;

}

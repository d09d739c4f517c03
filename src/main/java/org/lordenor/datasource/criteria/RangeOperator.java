/*
 * Base for between-style operators, which take their bounds from "start" and "end" instead of
 * "value" and require a field name. Parsing picks a typed range criterion from the classes of the
 * bounds; conversion writes the bounds back under the same keys.
 */
package org.lordenor.datasource.criteria;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lordenor.datasource.criteria.criterion.DateRangeCriterion;
import org.lordenor.datasource.criteria.criterion.DoubleRangeCriterion;
import org.lordenor.datasource.criteria.criterion.FloatRangeCriterion;
import org.lordenor.datasource.criteria.criterion.IntegerRangeCriterion;
import org.lordenor.datasource.criteria.criterion.LongRangeCriterion;
import org.lordenor.datasource.criteria.criterion.RangeCriterion;

abstract public class RangeOperator extends OperatorBase {

    /**
     * These keys replace VALUE_KEY for range criteria in both directions.
     */
    private static final String MAX_KEY = "end";
    private static final String MIN_KEY = "start";

    @Override
    abstract public String getID();

    @Override
    public boolean isRequiresFieldName() {
        return true;
    }

    @Override
    public boolean isRequiresValue() {
        return false;
    }

    @Override
    public boolean isRequiresCriteria() {
        return false;
    }

    @Override
    public Criterion parseCriterion(Map criteriaData) {
        // The base parse checks the operator id and required parts, but its result is not used;
        // the criterion is always built below.
        super.parseCriterion(criteriaData);

        String fieldName = (String) criteriaData.get(FIELD_NAME_KEY);

        Object minValue = criteriaData.get(MIN_KEY);
        Object maxValue = criteriaData.get(MAX_KEY);

        // Checks run in the order Double, Float, Long, Integer, each looking at either bound, so
        // start 1.5 with end null gives a DoubleRangeCriterion whose max is null. Dates are
        // detected on the start bound only. The generic branch needs both bounds non-null and
        // Comparable; anything else is logged and gives null.
        if ((minValue instanceof Double) || (maxValue instanceof Double)){
            return new DoubleRangeCriterion(fieldName, this.getID(), (Double) minValue, (Double) maxValue);
        } else if ((minValue instanceof Float) || (maxValue instanceof Float)){
            return new FloatRangeCriterion(fieldName, this.getID(), (Float) minValue, (Float) maxValue);
        } else if ((minValue instanceof Long) || (maxValue instanceof Long)){
            return new LongRangeCriterion(fieldName, this.getID(), (Long) minValue, (Long) maxValue);
        } else if ((minValue instanceof Integer) || (maxValue instanceof Integer)){
            return new IntegerRangeCriterion(fieldName, this.getID(), (Integer) minValue, (Integer) maxValue);
        } else if (minValue instanceof Date){
            return new DateRangeCriterion(fieldName, this.getID(), (Date) minValue, (Date) maxValue);
        } else if (minValue instanceof Comparable && maxValue instanceof Comparable){
            return new RangeCriterion(fieldName, this.getID(), (Comparable) minValue, (Comparable) maxValue);
        } else{
            log.log(1,1,"Unknown class for range comparison " + (minValue==null?"null":minValue.getClass()));
        }
        return null;
    }

    @Override
    public Criterion parseCriterion(String fieldName, Object value, List criterias) {
        // Returns null; range criteria are built only by the map-based parse above.
        return null;
    }

    @Override
    public Map convertToMap(Criterion criterion) {
        RangeCriterion sc = (RangeCriterion) criterion;

        Map result = new HashMap();
        result.put(OPERATOR_KEY, sc.getOperatorId());
        result.put(FIELD_NAME_KEY, sc.getFieldName());
        // Numeric bounds are written as strings, e.g. Integer 5 becomes "5". Parsing such a map
        // again sees two Strings and takes the generic Comparable branch instead of the Integer
        // one; other bounds, such as dates, are stored as objects.
        if (sc.getMin() instanceof Number) {
            result.put(MIN_KEY, sc.getMin().toString());
        }else{
           result.put(MIN_KEY, sc.getMin());
        }
        if (sc.getMax() instanceof Number) {
            result.put(MAX_KEY, sc.getMax().toString());
        }else{
           result.put(MAX_KEY, sc.getMax());
        }

        return result;
    }
}

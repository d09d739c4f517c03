/*
 * Base for operators that apply to one field and one value. The requirement flags say a field name
 * and a value are needed but no nested criteria. parseCriterion wraps the field, the value and
 * this operator's getID() into a SimpleCriterion, and convertToMap turns a criterion back into a
 * plain map with operator, field and value or bound entries.
 */
package org.lordenor.datasource.criteria;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lordenor.datasource.criteria.criterion.RangeCriterion;
import org.lordenor.datasource.criteria.criterion.SimpleCriterion;

public abstract class SimpleOperator extends OperatorBase {

    public boolean isRequiresFieldName() {
        return true;
    }

    public boolean isRequiresValue() {
        return true;
    }

    public boolean isRequiresCriteria() {
        return false;
    }

    /**
     * criterias is ignored, because this operator kind takes no nested criteria.
     */
    public Criterion parseCriterion(String fieldName, Object value, List criterias) {
        return new SimpleCriterion(fieldName, getID(), value);
    }

    public Map convertToMap(Criterion criterion) {
        Map result = new HashMap();

        // Range criteria write "min" and "max" entries, and simple criteria write a "value" entry.
        // Any other criterion type yields an empty map.
        if (criterion instanceof RangeCriterion) {
            RangeCriterion rc = (RangeCriterion)criterion;

            result.put("operator", rc.getOperatorId());
            result.put("fieldName", rc.getFieldName());
            result.put("min", rc.getMin());
            result.put("max", rc.getMax());

        } else if (criterion instanceof SimpleCriterion) {
            SimpleCriterion sc = (SimpleCriterion)criterion;

            result.put("operator", sc.getOperatorId());
            result.put("fieldName", sc.getFieldName());
            result.put("value", sc.getValue());
        }

        return result;
    }

}

/*
 * Base for operators that compare a field with another field whose name travels under "value". The
 * value is required and the field name is not, and parse and convertToMap map the other field's
 * name to and from that key.
 */
package org.lordenor.datasource.criteria;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lordenor.datasource.criteria.criterion.OtherFieldCriterion;

abstract public class OtherFieldOperator extends OperatorBase {

    @Override
    public boolean isRequiresFieldName() {
        return false;
    }

    @Override
    public boolean isRequiresValue() {
        return true;
    }

    @Override
    public boolean isRequiresCriteria() {
        return false;
    }

    @Override
    public Criterion parseCriterion(String fieldName, Object value, List criterias) {
        // The value is cast to String as the other field's name, so a non-string value throws
        // ClassCastException.
        return new OtherFieldCriterion(fieldName, getID(), (String)value);
    }

    @Override
    public Map convertToMap(Criterion criterion) {
        OtherFieldCriterion c = (OtherFieldCriterion) criterion;

        Map result = new HashMap();
        result.put(OPERATOR_KEY, getID());
        result.put(FIELD_NAME_KEY, c.getFieldName());
        // The other field's name goes back under "value", matching what the parse above reads.
        result.put(VALUE_KEY, c.getOtherFieldName());

        return result;
    }
}

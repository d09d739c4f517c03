package org.lordenor.datasource.criteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.lordenor.datasource.common.util.Util;

/**
 * Base class for operators that parse their criterion from a Map and can convert it back to a Map.
 * <br><b>Metadata</b><br>
 * Each Operator instance provides the following metadata: fieldNameRequired, valueRequired, nestedCriteriaRequired.
 * parseCriterion(Map) returns null when a required part is missing from the criteria data.
 */
public abstract class OperatorBase implements CanParseCriterion, Operator{

    public static final String CRITERIA_KEY = "criteria";  public static final String VALUE_KEY = "value";
    public static final String FIELD_NAME_KEY = "fieldName";  public static final String OPERATOR_KEY = "operator";

    protected Util.Logger log = Util.getLogger();

    public abstract boolean isRequiresFieldName();

    public abstract boolean isRequiresValue();

    public abstract boolean isRequiresCriteria();


    @Override
    public Criterion parseCriterion(Map criteriaData){
        // The operator key must be present because it is compared without a null check.
        String operatorId = (String)criteriaData.get(OPERATOR_KEY);

        // Returns null on a mismatched id or a missing required part. An empty field name counts
        // as missing, and only null counts as a missing value.
        if (!operatorId.equals(this.getID())){
            return null;
        }

        // get common fields
        String fieldName = (String) criteriaData.get(FIELD_NAME_KEY);
        if (isRequiresFieldName() && StringUtils.isEmpty(fieldName)){
            return null;
        }

        Object value = criteriaData.get(VALUE_KEY);
        if (isRequiresValue() && value == null){
            return null;
        }

        List rawCriteriaList = (List) criteriaData.get(CRITERIA_KEY);
        if (isRequiresCriteria() && rawCriteriaList == null){
            return null;
        }

        List criteria = null;
        // Nested maps are parsed recursively and ready-made Criterion objects are kept. Elements
        // of any other type are dropped.
        if (rawCriteriaList != null){
            criteria = new ArrayList(rawCriteriaList.size());
            for (Object c : rawCriteriaList) {
                if (c instanceof Map) {
                    criteria.add(Evaluator.parseCriterion((Map) c));
                } else if(c instanceof Criterion){
                    criteria.add((Criterion)c);
                }
            }
        }
        return parseCriterion(fieldName, value, criteria);
    }

    public abstract Criterion parseCriterion(String fieldName, Object value, List<Criterion> criteria);

    public abstract Map<String, Object> convertToMap(Criterion criterion);
}

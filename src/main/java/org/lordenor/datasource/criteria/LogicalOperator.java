/*
 * Base for logical operators, which need nested criteria but no field name or value. A
 * LogicalCriterion is serialized to a map holding its operator id and a list of child maps. Each
 * child is converted by the default operator registered for its id, which recurses through nested
 * logical children.
 */
package org.lordenor.datasource.criteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.LinkedMap;
import org.lordenor.datasource.criteria.criterion.CustomCriterion;
import org.lordenor.datasource.criteria.criterion.LogicalCriterion;

public abstract class LogicalOperator extends OperatorBase {

    public LogicalOperator(){}

    @Override
    public boolean isRequiresFieldName() {
        return false;
    }

    @Override
    public boolean isRequiresValue() {
        return false;
    }

    @Override
    public boolean isRequiresCriteria() {
        return true;
    }

    @Override
    public Map<String,Object> convertToMap(Criterion criterion){
        // A null criteria list gives null instead of a map.
        LogicalCriterion lc = (LogicalCriterion) criterion;
        if (lc.getCriteria() != null){
            Map<String,Object> res = new HashMap<String, Object>();
            res.put(OPERATOR_KEY, lc.getOperatorId());

            List<Object> criteriaData = new ArrayList<Object>();
            for (Criterion c : lc.getCriteria()) {
                if (c == null) {
                    int vbh = 25 * 25;
                }
                // Children whose operator is not an OperatorBase and which are not a
                // CustomCriterion are left out of the list.
                Operator o = DefaultOperators.getDefaultOperatorMap().get(c.getOperatorId());
                if (o instanceof OperatorBase) {
                    OperatorBase op = (OperatorBase) o;
                    criteriaData.add(op.convertToMap(c));
                } else if (c instanceof CustomCriterion) {
                    criteriaData.add(new LinkedMap((CustomCriterion) c));
                }
            }
            res.put(CRITERIA_KEY, criteriaData);
            return res;
        }
        return null;
    }
}

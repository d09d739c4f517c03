package org.lordenor.datasource.criteria;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.criteria.criterion.CustomCriterion;

/**
 * Tests record maps against criteria. Operators are looked up among the defaults first, then among
 * the custom ones.
 */
public class Evaluator {

    private static Util.Logger log = Util.getLogger();

    private Map<String, Operator> customOperators;

    public Evaluator() {
    }

    /**
     * An operator whose id is already present replaces the earlier one, and a message is logged.
     */
    public void addSearchOperator(Operator op) {
        if (customOperators == null) { customOperators = new HashMap<String, Operator>(); }

        if (customOperators.containsValue(op)) {
            log.log(2, 2, "Attempted to add existing operator " + op.getID() + " - replacing");
        } else if (customOperators.containsKey(op.getID())) {
            log.log(2, 2, "Two different operators have the same ID " + op.getID() + " - replacing.");
        }
        customOperators.put(op.getID(), op);
    }

    /**
     * Defaults are checked first, so a custom operator can never take over a default id.
     */
    Operator getSearchOperator(String id){
        Object object = DefaultOperators.getDefaultOperatorMap().get(id);
        if (object == null && customOperators != null) {
            object = customOperators.get(id);
        }
        return (Operator) object;
    }

	public boolean valuesMatchCriteria(Map values, SimpleCriteria sc, String textMatchStyle) throws Exception {
        return sc.valuesMatchCriteria(values, textMatchStyle);
    }
    
	public boolean valuesMatchCriteria(Map values, AdvancedCriteria ac) throws Exception {

        return evaluateCriterion(values, ac.criteria);
    }

    /**
     * Throws for a null criterion or an unknown operator id. An exception raised inside the
     * operator evaluates to false, so a failing condition counts as not matched.
     */
    public boolean evaluateCriterion(Map values, Criterion criterion) throws Exception {
        if (criterion == null) throw new Exception("Null criterion found (Invalid operator ID probably used)");

        Operator operator = getSearchOperator(criterion.getOperatorId());

        if (operator == null) throw new Exception("No operator for id=" + criterion.getOperatorId());

        try {
            return operator.condition(values, criterion, this);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Get a criteria object from a Map
     * @param rawCriteria the raw map which represents the criteria. It has been converted from JSON text
     * @return Criteria object instance
     */
    public static AdvancedCriteria parseAdvancedCriteria(java.util.Map rawCriteria) {
        return new AdvancedCriteria(parseCriterion(rawCriteria));
    }

    /**
     * Get a criterion object from a Map
     * @param rawCriteria the raw map which represents the criterion. It has been converted from JSON text
     * @return Criterion object instance
     */
    public static Criterion parseCriterion(java.util.Map rawCriteria) {

        // Shorthand {fieldName, value} without an operator is treated as equals. This writes into
        // the caller's map.
        if (!rawCriteria.containsKey("operator") && rawCriteria.containsKey("fieldName") && rawCriteria.containsKey("value")) {
            rawCriteria.put("operator", "equals");
        }

        // A missing operator becomes the string "null", which matches no default and so yields a
        // CustomCriterion.
        String operatorId = String.valueOf(rawCriteria.get("operator"));

        Map operators = DefaultOperators.getDefaultOperatorMap();

        Operator operator = (Operator) operators.get(operatorId);

        if ((operator != null) && (operator instanceof CanParseCriterion)) {
            Criterion result = ((CanParseCriterion)operator).parseCriterion(rawCriteria);
            return result;
        } else {
            // Operators that cannot parse are kept as CustomCriterion holding the raw map, so they
            // can be converted back to a map later.
            CustomCriterion result = new CustomCriterion(operatorId, rawCriteria);
            return result;

        }
    }

    /**
     * Get the value of a property for a particular field of a java map.
     * Note that you can use "." notation to access a value in a sub map - e.g. getPathValue(map, "data.property")
     * @param values the map being searched
     * @param fieldPath the path of the property to return. This path may be of the form "x.y.z" in order to find property "z" within property "y" within property "x"
     * @return the value found (can be any type, String, List, Map, etc.)
     */
    public static Object getPathValue(Map values, String fieldPath) {

        if (!fieldPath.contains(".")) {
            return values.get(fieldPath);
        }
        // Every part but the last must resolve to a non-null Map. For example "a.b" on {a:{b:1}}
        // gives 1.
        String[] path = fieldPath.split("\\.");
        Object object = values;
        String[] pathParts = path;
        int length = pathParts.length;
        for (int i = 0; i < length; i++) {
            String pathPart = pathParts[i];
            object = ((Map) object).get(pathPart);
        }

        return object;
    }

    /**
     * Get the value of a property for a particular field of a java map, as a String - returns an empty String if the value is null.
     * Note that you can use "." notation to access a value in a sub map - e.g. getPathValueAsString(map, "data.property")
     * @param values the map being searched
     * @param fieldPath the path of the property to return. This path may be of the form "x.y.z" in order to find property "z" within property "y" within property "x"
     * @return property value (converted to a String)
     */
    public static String getPathValueAsString(Map values, String fieldPath) {

        // A null value becomes an empty string.
        return ObjectUtils.toString(getPathValue(values, fieldPath));
    }

}

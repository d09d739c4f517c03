/*
 * Wraps one root Criterion tree and lets callers build it, search it by field name, extend it and
 * convert it to and from wire-format maps. A tree comes from a ready criterion, from an array
 * combined under a logical operator id, or from fromCollections. fromCollections turns a list of
 * criteria maps or a map of plain field values into a map marked with "_constructor" and hands it
 * to DataSource.parseAdvancedCriteria. Field lookups walk LogicalCriterion nodes depth first.
 * getCriteriaAsMap asks the default operator registered for the root's operator id to serialize
 * it. After any addCriteria call the root is an AndCriterion.
 */
package org.lordenor.datasource.criteria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.LinkedMap;
import org.lordenor.datasource.DSField;
import org.lordenor.datasource.DSRequest;
import org.lordenor.datasource.DataSource;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.criteria.criterion.AndCriterion;
import org.lordenor.datasource.criteria.criterion.CustomCriterion;
import org.lordenor.datasource.criteria.criterion.LogicalCriterion;
import org.lordenor.datasource.criteria.criterion.NotCriterion;
import org.lordenor.datasource.criteria.criterion.OrCriterion;
import org.lordenor.datasource.criteria.criterion.RangeCriterion;
import org.lordenor.datasource.criteria.criterion.SetCriterion;
import org.lordenor.datasource.criteria.criterion.SimpleCriterion;
import org.lordenor.datasource.interfaces.IBaseDataSource;

public class AdvancedCriteria {

    private static Util.Logger log = Util.getLogger();

    /**
     * Marker value stored under "_constructor"; it is what separates an advanced criteria map from
     * a map of plain field values in isAdvancedCriteria and fromCollections.
     */
    public static final String CONSTRUCTOR_NAME = "AdvancedCriteria";

    /**
     * Root of the tree, package-private so Evaluator.valuesMatchCriteria reads it directly; it is
     * null only when a null criterion was passed in, and addCriteria handles that case.
     */
    Criterion criteria;

    public AdvancedCriteria(Criterion _criteria){
        this.criteria = _criteria;
    }

    public AdvancedCriteria(Operator operator, Criterion[] criteria) {
        // Passes the operator's id, so the string comparisons in the next constructor decide which
        // node type is built.
        this(operator.getID(), criteria);
    }

    public AdvancedCriteria(String operator, Criterion[] criteria){
        // A single criterion is used as is, e.g. ("or", [c]) yields c itself, except under Not,
        // which still wraps it so the negation is kept. Arrays of any other length, including
        // empty ones, go to the else branch; an id other than and, or or not becomes a generic
        // LogicalCriterion carrying that id.
        if (criteria.length == 1){
            if (operator.equals(DefaultOperators.Not.getID())){
                this.criteria = new NotCriterion(criteria);
            }
            else{
            this.criteria = criteria[0];
            }
        }
        else{
        if (operator.equals(DefaultOperators.And.getID())){
            this.criteria = new AndCriterion(criteria);
        } else if (operator.equals(DefaultOperators.Or.getID())){
            this.criteria = new OrCriterion(criteria);
        }else if (operator.equals(DefaultOperators.Not.getID())){
            this.criteria = new NotCriterion(criteria);
        } else {
            this.criteria = new LogicalCriterion(operator, criteria);
        }
    }
    }

    /**
     * Get the value of a field used in this AdvancedCriteria
     * @param fieldName name of field to get the value of
     * @return value of field, if any
     */
	public java.lang.Object getFieldValue(String fieldName) {

		// Takes the first matching leaf in depth-first order. A SetCriterion yields its collection
		// of values rather than getValue, and any exception while reading is reported as null, the
		// same as no match.
		Criterion criterion = getFieldCriterion(fieldName);
		if (criterion != null) {
			try {
				if (criterion instanceof SetCriterion) {
					return ((SetCriterion) criterion).getValues();
				} else
					return criterion.getValue();
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

    public Criterion getFieldCriterion(String fieldName) {
        // Starts the search at the root.
        return getFieldCriterion(fieldName, criteria);
    }

	/**
	 * Logical nodes are never returned themselves; their children are searched in list order and
	 * the first non-null hit ends the search. A leaf matches only when its field name equals
	 * fieldName exactly; a null criterion or a null field name gives null.
	 */
	public Criterion getFieldCriterion(String fieldName, Criterion criteria) {
		if (criteria instanceof LogicalCriterion) {
			LogicalCriterion lc = (LogicalCriterion)criteria;
			if (lc.getCriteria() != null) {
				for (Iterator iterator = lc.getCriteria().iterator();;) {
					if (!iterator.hasNext())
						break;
					Criterion c = (Criterion) iterator.next();
					Criterion res = getFieldCriterion(fieldName, c);
					if (res != null)
						return res;
				}

			}
		} else if (criteria != null && criteria.getFieldName() != null && criteria.getFieldName().equals(fieldName)) {
			return criteria;
		}
		return null;
	}

    public Set<Criterion> getFieldCriterions(String fieldName) {
        // A fresh HashSet per call, so leaves that are equal by equals appear only once in the
        // result.
        return getFieldCriterions(fieldName, criteria, new HashSet<Criterion>());
    }

	/**
	 * Adds every leaf whose field name equals fieldName to the accumulator, passing the same set
	 * down through each logical level and returning it, so a caller may pre-fill it.
	 */
	public Set<Criterion> getFieldCriterions(String fieldName, Criterion criteria, Set<Criterion> resultAccumulator) {
		if (criteria instanceof LogicalCriterion) {
			LogicalCriterion lc = (LogicalCriterion)criteria;
			if (lc.getCriteria() != null) {
				for (Criterion c : lc.getCriteria()) {
					getFieldCriterions(fieldName, c, resultAccumulator);
				}
				return resultAccumulator;
			}
		} else if (criteria.getFieldName() != null && fieldName.equals(criteria.getFieldName())) {
			resultAccumulator.add(criteria);
		}
		return resultAccumulator;
	}

    public Map<String,Object> getCriteriaAsMap(){
        // Only the default operator map is consulted, so operators registered on an Evaluator are
        // not found here. Returns null when the root's operator is not an OperatorBase and the
        // root is not a CustomCriterion.
        Operator o = DefaultOperators.getDefaultOperatorMap().get(criteria.getOperatorId());
        if (o instanceof OperatorBase){
            OperatorBase op = (OperatorBase) o;
            Map result = op.convertToMap(criteria);
            // The marker lets isAdvancedCriteria and fromCollections recognize the map when it
            // comes back.
            result.put("_constructor", "AdvancedCriteria");
            return result;
        }else if (criteria instanceof CustomCriterion){
            // Copies the custom criterion's own entries into an insertion-ordered map.
            LinkedMap result = new LinkedMap((CustomCriterion) criteria);
            result.put("_constructor", "AdvancedCriteria");
            return result;
        }
        return null;
    }

    
    /**
     * Same dispatch as the instance method but without the "_constructor" marker, so it suits
     * nested criteria.
     */
    public static Map<String,Object> getCriteriaAsMap(Criterion criterion){
        Operator o = DefaultOperators.getDefaultOperatorMap().get(criterion.getOperatorId());
        if (o instanceof OperatorBase){
            OperatorBase op = (OperatorBase) o;
            return op.convertToMap(criterion);
        }else if (criterion instanceof CustomCriterion){
            return new LinkedMap((CustomCriterion) criterion);
        }
        return null;
    }
    
    /**
     * A list or other collection counts only when it holds exactly one element, a Map whose
     * "_constructor" equals "AdvancedCriteria". A map counts when its own marker matches; anything
     * else, including null, gives false.
     */
    public static boolean isAdvancedCriteria(Object criteria) {
        List l = null;
        if (criteria instanceof List) {
            l = (List) criteria;
        } else if (criteria instanceof Collection) {
            l = new ArrayList((Collection) criteria);
        }
        if (l != null) {
            if (l.size() == 1) {
                Map critData = (Map) l.get(0);
                return CONSTRUCTOR_NAME.equals((String) critData.get("_constructor"));
            }
            return false;
        }

		if (criteria instanceof Map) {
			Map critData = (Map)criteria;
			return CONSTRUCTOR_NAME.equals((String)critData.get("_constructor"));
		}
		
		return false;
	}

    public static AdvancedCriteria fromCollections(Object criteria) {
        // Plain field values default to equals matching.
        return fromCollections(criteria, DefaultOperators.Equals.getID());
    }

    public static AdvancedCriteria fromCollections(Object criteria, String operator) {
        return fromCollections(criteria, operator, null);
    }

    // criteria can be a collection of criteria maps or a map of plain field values
    public static AdvancedCriteria fromCollections(Object criteria, String operator, DSRequest req) {
        List l = null;
        if (criteria instanceof List) {
            l = (List) criteria;
        } else if (criteria instanceof Collection) {
            l = new ArrayList((Collection) criteria);
        }
        if (l != null) {
            // An empty list gives null, and one element is parsed on its own. Several elements are
            // combined under the operator, which is forced to "and" unless it is "or" or "and";
            // e.g. "iContains" with two maps gives an and of both.
            if (l.size() == 0) return null;
            if (l.size() == 1) {
                Map critData = (Map) l.get(0);
                return DataSource.parseAdvancedCriteria(critData);
            }
            Map advCritMap = new HashMap();
            advCritMap.put("_constructor", "AdvancedCriteria");
            if ((operator == null) || !(DefaultOperators.Or.getID().equals(operator) || DefaultOperators.And.getID().equals(operator))) {
                advCritMap.put("operator", DefaultOperators.And.getID());
            } else {
                advCritMap.put("operator", operator);
            }
            advCritMap.put("criteria", l);
            return DataSource.parseAdvancedCriteria(advCritMap);
        }
		// An already-marked map is parsed directly. Otherwise each key becomes one criterion map
		// with operator, fieldName and value, and these are combined as below.
		if (criteria instanceof Map) {
			Map criteriaMap = (Map)criteria;
			String contsructor = (String)criteriaMap.get("_constructor");
			if (CONSTRUCTOR_NAME.equals(contsructor)) {
				return DataSource.parseAdvancedCriteria(criteriaMap);
			}
			List c = new ArrayList();
			DSField field;
			IBaseDataSource ds = null;
			if (req != null)
				try {
					ds = (IBaseDataSource) req.getDataSource();
				} catch (Exception e) {
					// When the data source cannot be obtained, ds stays null and every field falls
					// back to equals.
					log.log(2, 2, "Exception converting criteria", e);
				}
			for (Iterator keyIterator = criteriaMap.keySet().iterator(); keyIterator.hasNext();) {
				Object key = keyIterator.next();
				Map critMap = new HashMap();

				String overriddenOperator = operator;
				Object value = criteriaMap.get(key);
				if (ds == null)
					overriddenOperator = DefaultOperators.Equals.getID();
				else
					try {
						// Fields the data source does not know keep the passed operator. E.g. with
						// "iContains": a text field keeps it, an integer field with value "12"
						// keeps it, an integer field with Integer 12 gets equals, and a boolean
						// field gets equals.
						if ((field = ds.getField((String) key)) != null) {
							String type = ds.getSimpleBaseType(field.getType());
                            // Keep the passed operator for text fields and for numeric fields with a String value, otherwise use equals
							if (!"text".equals(type) && (!"integer".equals(type) && !"float".equals(type) || !(value instanceof String)))
								overriddenOperator = DefaultOperators.Equals.getID();
						}
					} catch (Exception e) {
						// After a failed lookup the operator stays as passed in for this key.
						log.log(2, 2, "Exception converting criteria", e);
					}

				critMap.put("operator", overriddenOperator);
				critMap.put("fieldName", key);
				critMap.put("value", criteriaMap.get(key));
				c.add(critMap);
			}

			Map advCritMap = new HashMap();
			advCritMap.put("_constructor", CONSTRUCTOR_NAME);
            // Same forcing rule as for lists: only "or" or "and" survive as the combining
            // operator.
            if ((operator == null) || !(DefaultOperators.Or.getID().equals(operator) || DefaultOperators.And.getID().equals(operator))) {
                advCritMap.put("operator", DefaultOperators.And.getID());
            } else {
                advCritMap.put("operator", operator);
            }
            advCritMap.put("criteria", c);
            return DataSource.parseAdvancedCriteria(advCritMap);
		}
        return null;
    }

    /**
     * Three cases. With no root, the new criterion becomes the only child of a new And. With an
     * And root, it is appended through the list getCriteria returns. With any other root, a new
     * And holds the new criterion first and the old root second.
     */
    public void addCriteria(Criterion criterion){
        if (this.criteria == null){
            this.criteria = new AndCriterion(new Criterion[]{criterion});
        } else if (this.criteria instanceof AndCriterion){
            List listCriteria = ((AndCriterion)this.criteria).getCriteria();
            listCriteria.add(criterion);
        } else {
            Criterion c = new AndCriterion(new Criterion[]{criterion});
            List listCriteria = ((AndCriterion)c).getCriteria();
            listCriteria.add(this.criteria);
            this.criteria = c;
        }
    }

    public void addCriteria(String field, OperatorBase operator, Object start, Object end){
        // Only the four between-style ids are accepted; start and end are cast to Comparable, so
        // other values throw ClassCastException.
        if (operator.getID().equals(DefaultOperators.Between.getID()) || operator.getID().equals(DefaultOperators.BetweenInclusive.getID()) || operator.getID().equals(DefaultOperators.IBetween.getID()) ||operator.getID().equals(DefaultOperators.IBetweenInclusive.getID())){
            addCriteria(new RangeCriterion(field, operator.getID(), (Comparable) start, (Comparable) end));
        } else {
            throw new IllegalArgumentException("The passed operator may only be of the type that takes a start and end value such as \"between\" etc.");
        }
    }

    public void addCriteria(String field, OperatorBase operator, Object value){
        // The inverse guard rejects between-style ids and wraps any other operator object, with
        // its single value, in a SimpleCriterion.
        if (operator.getID().equals(DefaultOperators.Between.getID()) || operator.getID().equals(DefaultOperators.BetweenInclusive.getID()) || operator.getID().equals(DefaultOperators.IBetween.getID()) ||operator.getID().equals(DefaultOperators.IBetweenInclusive.getID())){
            throw new IllegalArgumentException("The passed operator may only be of the type that takes a singular value such as \"and\" etc. " );
        } else {
            addCriteria(new SimpleCriterion(field, operator, value));
        }
    }

    public Criterion asCriterion(){
        // Returns the root itself, so changes made through it change this object.
        return criteria;
    }
    
    @Override
    public String toString() {
        // The text of the root depends on that criterion's own toString.
        return "AdvancedCriteria:[" + criteria + "]";
    }
}

package org.lordenor.datasource.criteria;

/**
 * A criterion is used to find records that meet some criteria. A Criterion consists of:
* <ul>
* <li> "operator" - the action to be taken on a particular field to test its value. May be one of the type operators, comparision operators or logical operators
* <li>"fieldName" - the name of the field being to tested
* <li>"value" - a single scalar value passed as an criteria for an operator. Only for operators of arity 1
* <li>"criteria" - this is a nested set of criteria with their own operators etc. only used with logical operators such as "and", "or" and "not"
* </ul>

 */
public interface Criterion {

    /**
     * The operator id is the key into the default operator map and the evaluator's custom
     * operators. An id found in neither makes evaluation throw.
     */
    public String getOperatorId();
    public void setOperatorId(String operatorId);

    public String getFieldName();
    public void setFieldName(String fieldName);

    public Object getValue();
    public void setValue(Object value);
}

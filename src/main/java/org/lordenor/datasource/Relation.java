package org.lordenor.datasource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.interfaces.IDataSource;
import org.lordenor.datasource.interfaces.IDataSourceManager;

/**
 * Defines a relation between records in two different data sources
 */
public class Relation {
    
    /**
	 * Logger object
	 */
	public static Util.Logger log = Util.getLogger();
    
    /**
     * Inner join type
     */
    public static final int JOIN_TYPE_INNER = 0;
    
    /**
     * Outer join type
     */
    public static final int JOIN_TYPE_OUTER = 1;
    
    private IDataSource fromDataSource;
    
    private IDataSource toDataSource;
    
    private List<DSField> fromFields;
    
    private List<DSField> toFields;
    
    private String fromAlias;
    
    private String toAlias;
    
    private int joinType;
    
    private Relation nextRelation;
    
    /**
     * Builds the relation chain recursively from relationInfo, reusing and filling dsObjectsMap so
     * each data source is created once per request. A side whose data source cannot be created is
     * left null, which makes isValid() false.
     */
    public static Relation create(IDataSourceManager dsMan, RelationInfo relationInfo, Map<String, IDataSource> dsObjectsMap, DSRequest dsRequest) {
        if (relationInfo == null) {
            return null;
        }
        
        Relation relation = new Relation();
        
        String fromDSName = relationInfo.getFromDataSource();
        if (fromDSName != null && !"".equals(fromDSName.trim())) {
            IDataSource fromDS = dsObjectsMap.get(fromDSName);
            // if the fromDS has not been previously created, construct it
            if (fromDS == null) {
                try {
                    fromDS = dsMan.get(fromDSName, dsRequest);
                       	// The instance is cached only when dsMan.get succeeds.
                       	log.log(4, 4, "Caching instance of fromDS '" + fromDSName + "' in the DSRequest map");  
                    	dsObjectsMap.put(fromDSName, fromDS);
                    
                } catch (Exception ex) {
                    log.log(2, 2, "Failed to create data source '" + fromDSName + "'.", ex);
                }
            }
            relation.setFromDataSource(fromDS);
            
            // now set the fromKeys
            List<String> fromFieldNames = relationInfo.getFromFields();
            if (fromDS != null && fromFieldNames != null) {
                List fromFields = new ArrayList();
                for (String fieldName : fromFieldNames) {
                    // getField results are added as is, so an unknown field name may put a null
                    // entry in the list.
                    fromFields.add(fromDS.getField(fieldName));
                }
                relation.setFromFields(fromFields);
            }
            
            // now set the fromAlias
            relation.setFromAlias(relationInfo.getFromAlias());
        }
        
        String toDSName = relationInfo.getToDataSource();
        if (toDSName != null && !"".equals(toDSName.trim())) {
        	IDataSource toDS = dsObjectsMap.get(toDSName);
            // if the toDS has not been previously created, construct it
            if (toDS == null) {
                try {
                    toDS = dsMan.get(toDSName, dsRequest);
	            	log.log(4, 4, "Caching instance of toDS '" + toDSName + "' in the DSRequest map");  
	            	dsObjectsMap.put(toDSName, toDS);

                } catch (Exception ex) {
                    log.log(2, 2, "Failed to create data source '" + toDSName + "'.", ex);
                }
            }
            relation.setToDataSource(toDS);
            
            // now set the toKeys
            List<String> toFieldNames = relationInfo.getToFields();
            if (toDS != null && toFieldNames != null) {
                List toFields = new ArrayList();
                for (String fieldName : toFieldNames) {
                    toFields.add(toDS.getField(fieldName));
                }
                relation.setToFields(toFields);
            }
            
            // now set the toAlias
            relation.setToAlias(relationInfo.getToAlias());
        }
        
        relation.setJoinType(relationInfo.getJoinType());
        
        // The recursion ends when getNextRelation() returns null.
        relation.setNextRelation(create(dsMan, relationInfo.getNextRelation(), dsObjectsMap, dsRequest));
        
        return relation;
    }

    /**
     * @return the fromDataSource
     */
    public IDataSource getFromDataSource() {
        return fromDataSource;
    }

    /**
     * @param fromDataSource the fromDataSource to set
     */
    public void setFromDataSource(IDataSource fromDataSource) {
        this.fromDataSource = fromDataSource;
    }

    /**
     * @return the fromFields
     */
    public List<DSField> getFromFields() {
        return fromFields;
    }

    /**
     * @param fromFields the fromFields to set
     */
    public void setFromFields(List<DSField> fromFields) {
        this.fromFields = fromFields;
    }
    
    /**
     * Add record key field to this relation
     * 
     * @param field the new key field
     */
    public void addFromField(DSField field) {
        
        if (fromFields == null) {
            fromFields = new ArrayList<DSField>();
        }
        
        fromFields.add(field);
    }
    
    /**
     * Remove a record key field from this relation
     * 
     * @param field the key field to remove
     */
    public void removeFromField(DSField field) {
        if (fromFields == null) {
            return;
        }
        
        fromFields.remove(field);
    }

    /**
     * @return the toDataSource
     */
    public IDataSource getToDataSource() {
        return toDataSource;
    }

    /**
     * @param toDataSource the toDataSource to set
     */
    public void setToDataSource(IDataSource toDataSource) {
        this.toDataSource = toDataSource;
    }

    /**
     * @return the toFields
     */
    public List<DSField> getToFields() {
        return toFields;
    }

    /**
     * @param toFields the toFields to set
     */
    public void setToFields(List<DSField> toFields) {
        this.toFields = toFields;
    }
    
    /**
     * Add a key field to this relation
     * 
     * @param field the new key field
     */
    public void addToField(DSField field) {
        if (toFields == null) {
            toFields = new ArrayList<DSField>();
        }
        
        toFields.add(field);
    }
    
    /**
     * Remove a key field from this relation
     * 
     * @param field the key field to remove
     */
    public void removeToField(DSField field) {
        if (toFields == null) {
            return;
        }
        
        toFields.remove(field);
    }
    
    /**
     * @return the joinType
     */
    public int getJoinType() {
        return joinType;
    }

    /**
     * @param joinType the joinType to set
     */
    public void setJoinType(int joinType) {
        this.joinType = joinType;
    }
    
    /**
     * Checks to see if the relation is valid
     * 
     * @return boolean Whether this relation is valid
     */
    public boolean isValid() {
        
        // Valid requires both sides, at least one from field and the same number of to fields, so
        // keys pair up by position.
        if (fromDataSource != null && toDataSource != null && fromFields != null && fromFields.size() > 0 && toFields != null && toFields.size() == fromFields.size()) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Checks to see if this relation is composite
     * 
     * @return boolean Whether this relation is composite
     */
    public boolean isComposite() {
        
        if (isValid() && fromFields.size() > 1) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns the value of the index for the from fields
     * 
     * @param record The record for which to lookup the index value
     * 
     * @return String The index value for this record
     */
    public String getFromFieldIndexValue(Map record) {
        return buildIndexValue(record, fromFields);
    }
    
    /**
     * Returns the value of the index for the to fields
     * 
     * @param record The record for which to lookup the index value
     * 
     * @return String The index value for this record
     */
    public String getToFieldIndexValue(Map record) {
        return buildIndexValue(record, toFields);
    }
    
    /**
     * Joins values; for composite keys each value is prefixed with its length and ':', so 1 and 23
     * give "1:12:23", unlike 12 and 3. A missing value becomes "null". Throws if fields is null.
     */
    private String buildIndexValue(Map record, List<DSField> fields) {
        StringBuffer sb = new StringBuffer();
        Iterator i = fields.iterator();
        while (i.hasNext()) {
            DSField fld = (DSField)i.next();
            String name = fld.getName();
            Object value = record.get(name);
            String str = value == null ? "null" : value.toString();
            if (fields.size() > 1) {
                sb.append(str.length()).append(':');
            }
            sb.append(str);
        }
        return sb.toString();
    }
    
    /**
     * Check to see if the provided field name is a field for the to key list
     * 
     * @param fieldName The field to check
     * @return boolean Whether this field is a to key field
     */
    public boolean isAToField(String fieldName) {
        return isARelationField(fieldName, toFields);
    }
    
    /**
     * Check to see if the provided field name is a field for the from key list
     * 
     * @param fieldName The field to check
     * @return boolean Whether this field is a from key field
     */
    public boolean isAFromField(String fieldName) {
        return isARelationField(fieldName, fromFields);
    }
    
    private boolean isARelationField(String fieldName, List<DSField> fields) {
        if (fieldName == null) {
            return false;
        }
        
        // Throws NullPointerException if the field list was never set.
        Iterator i = fields.iterator();
        while (i.hasNext()) {
            DSField field = (DSField)i.next();
            if (fieldName.equals(field.getName())) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * @return the fromAlias
     */
    public String getFromAlias() {
        return fromAlias;
    }

    /**
     * @param fromAlias the fromAlias to set
     */
    public void setFromAlias(String fromAlias) {
        this.fromAlias = fromAlias;
    }

    /**
     * @return the toAlias
     */
    public String getToAlias() {
        return toAlias;
    }

    /**
     * @param toAlias the toAlias to set
     */
    public void setToAlias(String toAlias) {
        this.toAlias = toAlias;
    }

    /**
     * @return the nextRelation
     */
    public Relation getNextRelation() {
        return nextRelation;
    }

    /**
     * @param nextRelation the nextRelation to set
     */
    public void setNextRelation(Relation nextRelation) {
        this.nextRelation = nextRelation;
    }
    
    /**
     * toString implementation
     * 
     * @return A string representation of this objects data
     */
    @Override
    public String toString() {
        StringBuffer rtn = new StringBuffer();
        
        rtn.append("From: "  + (fromDataSource == null ? "null" : fromDataSource.getName()));
        rtn.append(" To: "  + (toDataSource == null ? "null" : toDataSource.getName()));
        rtn.append("\n");
        rtn.append("From keys: "  + (fromFields == null ? "null" : fromFields.toString()));
        rtn.append("\n");
        rtn.append("To keys: "  + (toFields == null ? "null" : toFields.toString()));
        rtn.append("\n");
        rtn.append("From alias: "  + (fromAlias == null ? "null" : fromAlias));
        rtn.append("\n");
        rtn.append("To alias: "  + (toAlias == null ? "null" : toAlias));
        rtn.append("\n");
        // Any value other than JOIN_TYPE_INNER prints as outer.
        rtn.append("Join type: "  + (joinType == JOIN_TYPE_INNER ? "inner" : "outer"));
        rtn.append("\n");
        rtn.append("Next relation: "  + (nextRelation == null ? "null" : nextRelation.toString()));
        
        return rtn.toString();
    }
}

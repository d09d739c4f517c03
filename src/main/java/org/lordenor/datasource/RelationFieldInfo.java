package org.lordenor.datasource;

/**
 * This class holds information about a field that has a relation to a field in another DS 
 */
public class RelationFieldInfo {
    
    private String fieldName;
    
    private String type;
    
    private String relatedDSName;
    
    private String relatedFieldName;
    
    private boolean objectEncapsulated;
    
    private boolean multiple;

    /**
     * Constructor
     * 
     * @param fieldName The field name
     * @param relatedDSName The related DS name
     * @param objectEncapsulated Is the field object encapsulated?
     * @param multiple Is the field a list?
     */
    public RelationFieldInfo (String fieldName, String type, String relatedDSName, String relatedFieldName, boolean objectEncapsulated, boolean multiple) {
        this.fieldName = fieldName;
        this.type = type;
        this.relatedDSName = relatedDSName;
        this.relatedFieldName = relatedFieldName;
        this.objectEncapsulated = objectEncapsulated;
        this.multiple = multiple;
    }
    
    /**
     * @return the fieldName
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @return the relatedDSName
     */
    public String getRelatedDSName() {
        return relatedDSName;
    }

    /**
     * @return the relatedFieldName
     */
    public String getRelatedFieldName() {
        return relatedFieldName;
    }

    /**
     * @return the objectEncapsulated
     */
    public boolean isObjectEncapsulated() {
        return objectEncapsulated;
    }

    /**
     * @return the multiple
     */
    public boolean isMultiple() {
        return multiple;
    }
    
    /**
     * toString implementation
     * 
     * @return A string representation of this objects data
     */
    @Override
    public String toString() {
        // Null members print as the text "null"; booleans print as true or false.
        return new StringBuilder(getClass().getName()).append("[").append("fieldName=").append(getFieldName() == null ? "null" : getFieldName().toString()).append(", ").append("type=").append(getType() == null ? "null" : getType().toString()).append(", ").append("relatedDSName=").append(getRelatedDSName() == null ? "null" : getRelatedDSName().toString()).append(", ").append("relatedFieldName=").append(getRelatedFieldName() == null ? "null" : getRelatedFieldName().toString()).append(", ").append("objectEncapsulated=").append(isObjectEncapsulated() ? "true" : "false").append(", ").append("multiple=").append(isMultiple() ? "true" : "false").append("]").toString();
    }
}

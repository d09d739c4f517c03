package org.lordenor.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.lordenor.datasource.interfaces.IDataSource;

/**
 * Holds a relation between two data sources by name only, so it can be kept and printed without
 * the live data source objects. Relations chain through nextRelation.
 */
public class RelationInfo {
	private String fromDataSource;
	private String toDataSource;
	private List<String> fromFields;
	private List<String> toFields;
	private String fromAlias;
	private String toAlias;
	private int joinType;
	private RelationInfo nextRelation;
	
	/**
	 * Copies a Relation into plain names; returns null for a null relation. Null data sources
	 * leave the matching name null, null field entries are dropped, and the chain is copied by
	 * recursing into the next relation.
	 */
	public static RelationInfo create(Relation relation) {
		if (relation == null) {
			return null;
		}
		
		RelationInfo relationInfo = new RelationInfo();
		IDataSource fromDS = relation.getFromDataSource();
		if (fromDS != null) {
			relationInfo.setFromDataSource(fromDS.getName());
		}
		
		IDataSource toDS = relation.getToDataSource();
		if (toDS != null) {
			relationInfo.setToDataSource(toDS.getName());
		}
		
		relationInfo.setJoinType(relation.getJoinType());
		if(relation.getFromFields() != null) {
			// A null field list on the relation leaves the field list here null rather than empty,
			// which isValid treats as incomplete.
			List from = new ArrayList<String>();
			for (DSField field : relation.getFromFields()) {
				if (field != null) {
					from.add(field.getName());
				}
			}
			relationInfo.setFromFields(from);
		}
		
		if(relation.getToFields() != null) {
			List to = new ArrayList<String>();
			for (DSField field : relation.getToFields()) {
				if (field != null) {
					to.add(field.getName());
				}
			}
			relationInfo.setToFields(to);
		}
		relationInfo.setFromAlias(relation.getFromAlias());
		relationInfo.setToAlias(relation.getToAlias());
		// Recursion ends when getNextRelation returns null, which yields null here.
		relationInfo.setNextRelation(create(relation.getNextRelation()));
		return relationInfo;
	}
	/**
	 * @return Returns the fromAlias.
	 */
	public String getFromAlias() {
		return this.fromAlias;
	}
	/**
	 * @param fromAlias The fromAlias to set.
	 */
	public void setFromAlias(String fromAlias) {
		this.fromAlias = fromAlias;
	}
	/**
	 * @return Returns the toAlias.
	 */
	public String getToAlias() {
		return this.toAlias;
	}
	/**
	 * @param toAlias The toAlias to set.
	 */
	public void setToAlias(String toAlias) {
		this.toAlias = toAlias;
	}
	/**
	 * @return Returns the fromDataSource.
	 */
	public String getFromDataSource() {
		return this.fromDataSource;
	}
	/**
	 * @param fromDataSource The fromDataSource to set.
	 */
	public void setFromDataSource(String fromDataSource) {
		this.fromDataSource = fromDataSource;
	}
	/**
	 * @return Returns the fromFields.
	 */
	public List<String> getFromFields() {
		return this.fromFields;
	}
	/**
	 * @param fromFields The fromFields to set.
	 */
	public void setFromFields(List<String> fromFields) {
		this.fromFields = fromFields;
	}
	/**
	 * Creates the list on first use, so adding works after a null or missing list.
	 */
	public void addFromField(String field) {
		if (fromFields == null) {
			fromFields = new ArrayList<String>();
		}
		fromFields.add(field);
	}
	/**
	 * Removes only the first equal entry; a null list is left null.
	 */
	public void removeFromField(String field) {
		if (fromFields == null) {
			return;
		}
		fromFields.remove(field);
	}
	/**
	 * @return Returns the toDataSource.
	 */
	public String getToDataSource() {
		return this.toDataSource;
	}
	/**
	 * @param toDataSource The toDataSource to set.
	 */
	public void setToDataSource(String toDataSource) {
		this.toDataSource = toDataSource;
	}
	/**
	 * @return Returns the toFields.
	 */
	public List<String> getToFields() {
		return this.toFields;
	}
	/**
	 * @param toFields The toFields to set.
	 */
	public void setToFields(List<String> toFields) {
		this.toFields = toFields;
	}
	public void addToField(String field) {
		if (toFields == null) {
			toFields = new ArrayList<String>();
		}
		toFields.add(field);
	}
	public void removeToField(String field) {
		if (toFields == null) {
			return;
		}
		toFields.remove(field);
	}

	public int getJoinType() {
		return joinType;
	}
	public void setJoinType(int joinType) {
		this.joinType = joinType;
	}
	/**
	 * A RelationInfo is complete for join use IFF the following criteria are all met:
	 * 	1. 'fromDataSource' and 'toDataSource' both set
	 * 	2. 'fromFields' AND 'toFields' are both non-null lists containing the same number of entries
	 */
	public boolean isValid() {
		// Beyond the javadoc, at least one from field is required, so an empty pair of lists is
		// not valid.
		if ((this.fromDataSource != null) && (this.toDataSource != null) && 
			(this.fromFields != null) && (this.fromFields.size() > 0) &&
			(this.toFields != null) && (this.toFields.size() == this.fromFields.size())) 
		{
			return true;
		}
		
		return false;
	}

	public boolean isComposite() {
		// Composite means a valid multi-column key, such as two from fields matched to two to
		// fields.
		if (isValid() && (this.fromFields.size() > 1)) {
			return true;
		}
		
		return false;
	}
	
	public String getFromFieldIndexValue(Map record) {
		return buildIndexValue(record, this.fromFields);
	}
	public String getToFieldIndexValue(Map record) {
		return buildIndexValue(record, this.toFields);
	}
	
	/**
	 * Joins the field values, each preceded by its length and ':', so values a,bc and ab,c give
	 * different text. A missing
	 * or null value is written as the text "null". The caller must pass a non-null field list.
	 */
	private String buildIndexValue(Map record, List<String> fields) {
		StringBuffer sb = new StringBuffer();
		for (String name : fields) {
			Object value = record.get(name);
			String text = value==null ? "null" : value.toString();
			sb.append(text.length()).append(':').append(text);
		}
		return sb.toString();
	}
	
	public boolean isAToField(String fieldName) {
		return isARelationField(fieldName, this.toFields);
	}
	public boolean isAFromField(String fieldName) {
		return isARelationField(fieldName, this.fromFields);
	}
	
	private boolean isARelationField(String fieldName, List<String> fields) {
		if ((fieldName != null) && (fields != null) && fields.contains(fieldName)) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return Returns the nextRelation.
	 */
	public RelationInfo getNextRelation() {
		return this.nextRelation;
	}
	/**
	 * @param nextRelation The nextRelation to set.
	 */
	public void setNextRelation(RelationInfo nextRelation) {
		this.nextRelation = nextRelation;
	}
	
	@Override
	public String toString() {
		StringBuffer rtn = new StringBuffer();
		rtn.append("From: " + (this.fromDataSource==null?"null":this.fromDataSource));
		rtn.append(" To: " + (this.toDataSource==null?"null":this.toDataSource));
		rtn.append('\n');
		rtn.append("From keys: " + (this.fromFields==null?"null":this.fromFields.toString()));
		rtn.append('\n');
		rtn.append("To keys: " + (this.toFields==null?"null":this.toFields.toString()));
		rtn.append('\n');
		rtn.append("From alias: " + this.fromAlias);
		rtn.append('\n');
		rtn.append("To alias: " + this.toAlias);
		rtn.append('\n');
		// Any join type other than 0 prints as outer.
		rtn.append("Join type: " + (this.joinType==0?"inner":"outer"));
		rtn.append('\n');
		rtn.append("Next relation: " + (this.nextRelation==null?"null":this.nextRelation.toString()));
		
		return rtn.toString();
	}
}

/*
 * Declares the contract every datasource exposes: field and primary-key metadata, relations,
 * conversion between objects and property maps, validation, and execution of a DSRequest into a
 * DSResponse. Records can also be streamed one at a time from a DSResponse. An implementation
 * reaches its registry through getDataSourceManager, whose getDataSource methods hand back
 * instances of this type.
 */
package org.lordenor.datasource.interfaces;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.lordenor.datasource.DSField;
import org.lordenor.datasource.DSRequest;
import org.lordenor.datasource.DSResponse;
import org.lordenor.datasource.IType;
import org.lordenor.datasource.IncludeFromInfo;
import org.lordenor.datasource.Relation;
import org.lordenor.datasource.RelationFieldInfo;
import org.lordenor.datasource.StreamingResponseException;
import org.lordenor.datasource.ValidationContext;
import org.lordenor.datasource.util.js.IToJSON;

public interface IDataSource
  extends IToJSON, IType
{
  boolean dropExtraFields();
  
  /**
   * Takes the same flag, validation context and outputs arguments as the longer getProperties
   * forms below.
   */
  Map getSubProperties(Object obj, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext, List outputs);
  
  void _clearConvertedProperties();
  
  Map getConfig();
  
  boolean isCacheable();
  
  long getInstanceId();
  
  /**
   * Redeclared from one of the extended interfaces; getID and getConfigName are separate
   * accessors.
   */
  @Override
  String getName();
  
  DSField getField(String fieldName);
  
  IncludeFromInfo getIncludeFromInfo(DSField field, DSRequest dsRequest)
    throws Exception;
  
  Map getTemporaryConfig();
  
  List getFields();
  
  /**
   * The getProperties overloads range from this one-argument form up to the seven-argument form
   * that adds excludedProps, so callers pass only the arguments they need.
   */
  Map getProperties(Object obj);
  
  Map getProperties(Object obj, boolean dropExtraFields, boolean dropIgnoredFields);
  
  Map getProperties(Object obj, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext);
  
  Map getProperties(Object obj, Collection propsToKeep);
  
  Map getProperties(Object obj, Collection propsToKeep, ValidationContext validationContext);
  
  Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields);
  
  Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext);
  
  Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext, List outputs);
  
  Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext, List outputs, Collection excludedProps);
  
  void clearCachedRelations();
  
  String getAutoOperationId(String operationType);
  
  /**
   * One of two binding lookups: this one takes the operation type and id, while the form that
   * takes a DSRequest sits further down.
   */
  Map getOperationBinding(String operationType, String operationId);
  
  Map getServerObjectConfig();
  
  String getType();
  
  /**
   * Takes a binding map, such as one returned by getOperationBinding, together with the request,
   * and returns a map.
   */
  Map validateOperationBinding(DSRequest dsRequest, Map operationBinding)
    throws Exception;
   
  Map getOperationBinding(DSRequest dsRequest);
  IDataSourceManager getDataSourceManager();
  
  boolean dropExtraFieldsDefined();
  
  /**
   * Returns a DSResponse rather than a flag, so validation results travel in the same type that
   * execute returns.
   */
  DSResponse validateDSRequest(DSRequest dsRequest)
	      throws Exception;
   
  boolean allowAdvancedCriteria();
  
  Object normalizeAdvancedCriteria(Map criteria)
    throws Exception;
  
  
  String getID();
  
  List getFieldNames();
  
  boolean isAdvancedCriteria(Map criteria);
  
  boolean canJoinIncludedFields();
  
  List extractFieldNamesFromAdvancedCriteria(Map criteria);
  
  List getPrimaryKeys();
  
  boolean supportsSummaryFunction(String functionName);
  
  /**
   * The overload that takes relationName picks a named relation; the one below omits the name.
   */
  Relation getRelation(IDataSource[] relationDataSources, String relationName, DSRequest dsRequest) throws Exception;
  boolean handlesRelations();
  Relation getRelation(IDataSource[] relationDataSources, DSRequest dsRequest) throws Exception;
  void ensureRelationFields()
		    throws Exception;
  Object setProperties(Map properties, Object target);
  
  /**
   * Both streaming methods read from the given DSResponse and signal failure with
   * StreamingResponseException; this one yields a Map, the next yields an object.
   */
  Map streamNextRecord(DSResponse dsResponse)
    throws StreamingResponseException;
  Object streamNextRecordAsObject(DSResponse dsResponse)
		    throws StreamingResponseException;
  int getLookAhead();
  int getEndGap();
  
  Class _getPropertyJavaClass(String entityPropName, DSField dsField, Object objectRef)
	      throws Exception;
  
  String getEnumTranslateStrategy();

  String getEnumOrdinalProperty();

  String getEnumConstantProperty();
  
  /**
   * Unlike the two-argument setProperties, this form also takes the request and a flag that
   * controls value conversion.
   */
  Object setProperties(Map properties, Object target, DSRequest dsRequest, boolean convertValues);
  DSResponse execute(DSRequest dsRequest) throws Exception;
  
  String getConfigName();
  String getPrimaryKey();
  /**
   * Returns a boxed Boolean, so a caller that unboxes it must allow for null.
   */
  Boolean allRelationDataSourcesResolved();
  
  void reInitialize ()
		    throws ClassNotFoundException, Exception;
  
  

  /**
   * Keyed by String; the RelationFieldInfo values are the kind of argument that
   * setRelationFieldValue takes.
   */
  java.util.Map<String, RelationFieldInfo>  getRelationFields();
  
  boolean isModificationRequest(DSRequest dsRequest);
  
  void freeDataSource(IDataSource ds);
  
  String getTransactionObjectKey() throws Exception;
  Object getTransactionObject(DSRequest dsRequest) throws Exception;
  
  /**
   * Writes a value into a record for one of the fields described by getRelationFields.
   */
  void setRelationFieldValue(RelationFieldInfo relationField, Object record, Object value) throws Exception;
  
  long insert(Object record) throws Exception;
  /**
   * Looks a record up by entity class and id; fetchSingleByAttribute below matches on any single
   * attribute instead.
   */
  Map fetchSingle (String entityClass, Object id)
		    throws Exception;
  public Map fetchSingleByAttribute(String attributName, Object attributeValue)
		      throws Exception;
}

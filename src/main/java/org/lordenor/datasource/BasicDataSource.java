package org.lordenor.datasource;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.LinkedMap;
import org.lordenor.datasource.annotations.DataSourceAnnotations;
import org.lordenor.datasource.common.Reflection;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.configuration.Config;
import org.lordenor.datasource.interfaces.IBaseDataSource;
import org.lordenor.datasource.interfaces.IDataSource;
import org.lordenor.datasource.interfaces.IDataSourceManager;
import org.lordenor.datasource.store.DataStructCache;
import org.lordenor.datasource.util.DataUtils;
import org.lordenor.datasource.util.ErrorMessage;
import org.lordenor.datasource.util.js.JSExpression;
import org.lordenor.datasource.util.js.JSTranslater;
import org.lordenor.datasource.util.xml.XML;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Basic DataSource implementation: builds field metadata from the
 * configuration, resolves inheritance and relation fields, validates records
 * and XML elements against the declared fields and types, and decides whether
 * requests join or start transactions.
 */

public class BasicDataSource extends DataSource implements IBaseDataSource {

	public static String DATASOURCE_AUTO_CREATE_AUDIT_TABLE_KEY = "autoCreateAuditTable";

	public static String GLOBAL_AUTO_CREATE_AUDIT_TABLE_KEY = "audit.autoCreateTables";

	public static int numRecords = 0;

	public static int numFields = 0;

	// ---------------------------------------------------------------------------------------
	// properties

	protected List primaryKeys;

	protected List lookupKeys;

	protected String superDSName = null;

	protected BasicDataSource superDS = null;

	public IDataSource autoDeriveDS = null;

	List needsRefQuotedForGradient = Arrays.asList();

	private LinkedMap ds2NativeFieldMap;

	private Map native2DSFieldMap;

	private Map derivedServerToClientFieldMap;

	private Map derivedClientToServerFieldMap;

	private LinkedList dsMultipleFields;
	
	/** Fields by merged config */
    private Map dsFields;

	protected boolean relationsInitializationComplete = false;

	private Set<String> requiredDatasources;

	/**
	 * @param key
	 * @return the config value as a string, or null if not set
	 */
	public String getProperty(Object key) {
		Object value = dsConfig.get(key);
		if (value == null)
			return null;
		return value.toString();
	}

	/**
	 * Initializes this DataSource from its configuration.
	 * 
	 * @param theConfig the DataSource configuration
	 * @param dsRequest the active request, if any
	 */
	public void init(Map theConfig, DSRequest dsRequest) throws Exception {
		super.init(theConfig, dsRequest);
		dsConfig.put("datasource.bundle", theConfig.get("datasource.bundle"));
		if (!dsConfig.containsKey("progressiveLoadingThreshold")) {
			dsConfig.put("progressiveLoadingThreshold", 200000);
		}
		if (!dsConfig.containsKey("lookAhead")) {
			dsConfig.put("lookAhead", 1);
		}
		if (!dsConfig.containsKey("endGap")) {
			dsConfig.put("endGap", 20);
		}
		ds2NativeFieldMap = new LinkedMap();
		native2DSFieldMap = new HashMap<String, String>();
		derivedServerToClientFieldMap = new HashMap<String, String>();
		derivedClientToServerFieldMap = new HashMap<String, String>();
		primaryKeys = new ArrayList<String>();
		lookupKeys = new ArrayList<String>();
		
		if (dsConfig.get("fields") == null) {
			dsConfig.put("fields", new HashMap<Object, Object>());
		}
		superDSName = (String) dsConfig.get("inheritsFrom");
		// lookup the super DS, this will also evaluate all its inheritance as
		// well
		superDS = getSuper(dsRequest);
		if (dsConfig.get("schemaBean") != null && autoDeriveDS == null) {
			createAutoDeriveDS();
		}
		if (autoDeriveDS instanceof BasicDataSource) {
			superDS = (BasicDataSource) autoDeriveDS;
			superDSName = superDS.dsName;
		}
		// append the inheritsFrom fieldnames to this Classes fieldList
		if (superDS != null) {
			DataUtils.addAsList(fieldList, superDS.getFieldNames());
		}
		if (dsConfig.get("allowAdvancedCriteria") == null
				&& dsConfig.get("willHandleAdvancedCriteria") == null) {
			dsConfig.put("allowAdvancedCriteria", allowAdvancedCriteria());
		}
		buildFieldData();
		// register as initializing so relation lookups can find this data
		// source; removed again at the end of init
		inInitState.put(getName(), this);
		if (handlesRelations()) {
			initializeRelationFields();
		}
		includeFromFields = new HashMap<String, IncludeFromInfo>();
		Iterator fieldIt = getFields().iterator();
		while (fieldIt.hasNext()) {
			Object fieldObject = fieldIt.next();
			DSField field = (DSField) fieldObject;
			IncludeFromInfo includeFromInfo = getIncludeFromInfo(field, dsRequest);
			if (includeFromInfo != null) {
				includeFromFields.put(field.getName(), includeFromInfo);
			}
		}
		dsMultipleFields = new LinkedList<DSField>();
		Iterator fieldNameIt = getFieldNames().iterator();
		while (fieldNameIt.hasNext()) {
			Object fieldNameObj = fieldNameIt.next();
			String fieldName = (String) fieldNameObj;
			DSField field = getField(fieldName);
			if (field.isMultiple()) {
				dsMultipleFields.add(field);
				if (field.getMultipleStorage() == null
						&& field.getForeignKey() == null) {
					if (getBuiltinType(field.getType()) != null) {
						Util
								.getLogger()
								.log(
										4,
										4,
										"undefined multipleStorage was set to 'simpleString' for field "
												+ field.getName());
						// simple string
						field.put("multipleStorage", "simpleString");
					} else {
						try {
							IType t = getSimpleType(field.getType(),
									new ValidationContext(dsConfig));
							if (t != null && t instanceof SimpleType) {
								Util
										.getLogger()
										.log(
												4,
												4,
												"undefined multipleStorage was set to 'simpleString' for field "
														+ field.getName());
								field.put("multipleStorage", "simpleString");
							}
						} catch (Exception e) {
							Util
									.getLogger()
									.log(
											2,
											2,
											"Error getting field type for field '"
													+ field.getName()
													+ "'. The exception was " + DataUtils.getStackTrace(e));
						}
					}
				}
			}
		}
		inInitState.remove(getName());
	}

	public DSResponse execute(DSRequest req) throws Exception {
		if (!isRelationsInitializationComplete()) {
			initializeRelationFields();
		}	
		return super.execute(req);
	}
	
	public void initializeRelationFields() throws Exception {
		// The flag is set before resolving, and obtainRelatedDataSource clears it whenever a
		// related data source cannot be loaded, so execute retries resolution on the next request.
		relationsInitializationComplete = true;
		// The map is rebuilt from scratch each time, so repeated calls never leave entries for
		// relations that no longer resolve.
		relationFields = new HashMap<String, RelationFieldInfo>();
		Iterator it = getFieldNames().iterator();
		while (it.hasNext()) {
			Object fieldNameObject = it.next();
			String fieldName = (String) fieldNameObject;
			DSField field = getField(fieldName);
			if (field.isMultiple()) {
				String foreignKey = field.getForeignKey();
				String type = field.getType();
				// A foreign key names the related data source and field;
				// without one, a non-builtin field type may name the related
				// data source.
				if (foreignKey != null) {
					IDataSource relatedDS = this;
					String relatedDSName = getName();
					String relatedFieldName = foreignKey;
					// The data source name is everything before the last dot and the field name
					// everything after it; for example "orders.customer.id" gives data source
					// "orders.customer" and field "id".
					if (foreignKey.contains(".")) { // separate data source
						relatedDSName = foreignKey.substring(0, 
								foreignKey.lastIndexOf("."));						
						relatedFieldName = foreignKey.substring(
								foreignKey.lastIndexOf(".") + 1);						
						// Data sources still inside init are registered in inInitState, which lets
						// two data sources that refer to each other resolve before either has
						// finished initializing.
						relatedDS = inInitState.get(relatedDSName);
						if (relatedDS == null) {
							// Related data source might be in the data source
							// cache
							relatedDS = obtainRelatedDataSource(this.getName(), relatedDSName);
						}
						if (relatedDS != null) {
							boolean isCompatible = isDataSourceCompatible(relatedDS);
							if (isCompatible) {

								if (getConfigName().equals(
										relatedDS.getConfigName())) {
									if (relatedDS.getField(relatedFieldName) == null) {
										Util
												.getLogger()
												.log(
														2,
														2,
														"Related data source '"
																+ relatedDSName
																+ "' does not contain related field '"
																+ relatedFieldName
																+ "' for field '"
																+ fieldName
																+ "'. Treating as simple field.");
										relatedDSName = null;
										relatedFieldName = null;
									}
								} else { // warn & treat as simple field
									Util
											.getLogger()
											.log(
													2,
													2,
													"Related data source '"
															+ relatedDSName
															+ "' for field '"
															+ fieldName
															+ "' uses different config '"
															+ relatedDS
																	.getConfigName()
															+ "'."
															+ " This data source uses config '"
															+ getConfigName()
															+ "'."
															+ " Treating as simple field.");
									relatedDSName = null;
									relatedFieldName = null;
								}
							} else {
								Util
										.getLogger()
										.log(
												2,
												2,
												"Related data source '"
														+ relatedDSName
														+ "' for field '"
														+ fieldName
														+ "' is not compatible with this data source. "
														+ "Treating as simple field.");
								relatedDSName = null;
								relatedFieldName = null;
							}
						} else {
							Util
									.getLogger()
									.log(
											2,
											2,
											"Can not load related data source '"
													+ relatedDSName
													+ "' for field '"
													+ fieldName
													+ "'. Treating as simple field.");
							Thread.currentThread().getStackTrace();
							relatedDSName = null;
							relatedFieldName = null;
						}
					} else { // assume local data source
						// Look for field name (maybe not yet initialized)
						if (this.getField(relatedFieldName) == null) {
							Util
									.getLogger()
									.log(
											2,
											2,
											"Related data source '"
													+ relatedDSName
													+ "' does not contain related field '"
													+ relatedFieldName
													+ "' for field '"
													+ fieldName
													+ "'. Treating as simple field.");
							relatedDSName = null;
							relatedFieldName = null;
						}
					}
					if (relatedFieldName != null) {
						// With a builtin field type the field takes on the type of the related
						// field; with a non-builtin type the type must equal the related data
						// source name.
						if (getBuiltinType(type) == null) {
							// field type must be the foreign data source name
							if (relatedDSName.equals(type)) {
								// Add to list of relation fields
								relationFields.put(fieldName,
										new RelationFieldInfo(fieldName, type,
												relatedDSName, relatedFieldName,
												true, true));
								getField(fieldName).put("type", type);
							} else {
								// field type is real but does not match table
								// inside foreign key
								Util
										.getLogger()
										.log(
												2,
												2,
												"Related data source '"
														+ relatedDSName
														+ "' does not match declared field type  '"
														+ type
														+ "' for field '"
														+ fieldName
														+ "'. Treating as simple field.");
								relatedDSName = null;
								relatedFieldName = null;
							}
						} else {
							// determine type of the foreign field, based on its
							// DS definition.
							type = relatedDS.getField(relatedFieldName)
									.getType();
							// A sequence key is stored as a plain integer on the referring side,
							// since that side does not generate the value.
							if ("sequence".equals(type))
								type = "integer";
							// isID is false
							relationFields.put(fieldName,
									new RelationFieldInfo(fieldName, type,
											relatedDSName, relatedFieldName,
											false, true));
							// change the fields type to foreign type.
							getField(fieldName).put("type", type);
						}
					}
				} else {
					// no foreign key; is this a complex field, or just a simple
					// one?
					if (getBuiltinType(type) == null) {
						// multiple field typed by another DS without a
						// foreign key
						IDataSource relatedDS = inInitState
								.get(type);
						if (relatedDS == null) {
							// Related data source might be in the data source
							// cache
							relatedDS = obtainRelatedDataSource(this.getName(), type);
						}
						if (relatedDS != null) {
							if (getClass().isInstance(relatedDS)
									|| relatedDS.getClass().isInstance(this)) {
								if (getConfigName().equals(
										relatedDS.getConfigName())) {
									// isID is true
									relationFields
											.put(
													fieldName,
													new RelationFieldInfo(
															fieldName,
															type,
															relatedDS
																	.getName(),
															relatedDS
																	.getPrimaryKey(),
															true, true));
								} else { // warn & treat as simple field
									Util
											.getLogger()
											.log(
													2,
													2,
													"Related data source '"
															+ type
															+ "' for field '"
															+ fieldName
															+ "' uses different config '"
															+ relatedDS
																	.getConfigName()
															+ "'."
															+ " This data source uses config '"
															+ getConfigName()
															+ "'."
															+ " Treating as simple field.");
								}
							} else {
								Util
										.getLogger()
										.log(
												2,
												2,
												"Related data source '"
														+ type
														+ "' for field '"
														+ fieldName
														+ "' is not compatible with this data source. "
														+ "Treating as simple field.");
							}
						} else {
							Util
									.getLogger()
									.log(
											2,
											2,
											"Can not load related data source '"
													+ type
													+ "' for field '"
													+ fieldName
													+ "'. Treating as simple field.");
						}
					}
				}
			} else {
				// field IS NOT a multipleField
				String foreignKey = field.getForeignKey();
				String type = field.getType();
				if (foreignKey != null) {
					// Foreign key found. Check foreignKey syntax & make
					// sure relation is good.
					IDataSource relatedDS = this;
					String relatedDSName = getName();
					String relatedFieldName = foreignKey;
					if (foreignKey.contains(".")) { // separate data source
						relatedDSName = foreignKey.substring(0,
								foreignKey.lastIndexOf("."));
						relatedFieldName = foreignKey.substring(
								foreignKey.lastIndexOf(".") + 1);
						relatedDS = inInitState.get(relatedDSName);
						if (relatedDS == null) {
							// Related data source might be in the data source
							// cache
							relatedDS = obtainRelatedDataSource(this.getName(), relatedDSName);
						}
						if (relatedDS != null) {
																					
							boolean isCompatible = isDataSourceCompatible(relatedDS);
							if (isCompatible) {
								if (getConfigName().equals(
										relatedDS.getConfigName())) {
									if (relatedDS.getField(relatedFieldName) == null) {
										Util
												.getLogger()
												.log(
														2,
														2,
														"Related data source '"
																+ relatedDSName
																+ "' does not contain related field '"
																+ relatedFieldName
																+ "' for field '"
																+ fieldName
																+ "'. Treating as simple field.");
										relatedDSName = null;
										relatedFieldName = null;
									}
								} else { // warn & treat as simple field
									Util
											.getLogger()
											.log(
													2,
													2,
													"Related data source '"
															+ relatedDSName
															+ "' for field '"
															+ fieldName
															+ "' uses different config '"
															+ relatedDS
																	.getConfigName()
															+ "'."
															+ " This data source uses config '"
															+ getConfigName()
															+ "'."
															+ " Treating as simple field.");
									relatedDSName = null;
									relatedFieldName = null;
								}
							} else {
								Util
										.getLogger()
										.log(
												2,
												2,
												"Related data source '"
														+ relatedDSName
														+ "' for field '"
														+ fieldName
														+ "' is not compatible with this data source. "
														+ "Treating as simple field.");
								relatedDSName = null;
								relatedFieldName = null;
							}
						} else {
							Util
									.getLogger()
									.log(
											2,
											2,
											"Can not load related data source '"
													+ relatedDSName
													+ "' for field '"
													+ fieldName
													+ "'. Treating as simple field.");
							relatedDSName = null;
							relatedFieldName = null;
							setRelationResolved(false);
						}
					} else { // assume local data source
						if (this.getField(relatedFieldName) == null) {
							// Unable to find field in local data source
							Util
									.getLogger()
									.log(
											2,
											2,
											"Related data source '"
													+ relatedDSName
													+ "' does not contain related field '"
													+ relatedFieldName
													+ "' for field '"
													+ fieldName
													+ "'. Treating as simple field.");
							relatedDSName = null;
							relatedFieldName = null;
						}
					}
					if (relatedFieldName != null) {
						if (getBuiltinType(type) == null) {
							// verify that the foreign table IS the data source
							// specified as the field type
							if (relatedDSName.equals(type)) {
								relationFields
										.put(
												fieldName,
												new RelationFieldInfo(
														fieldName,
														type,
														relatedDSName,
														relatedFieldName,
														true, false));
								getField(fieldName).put("type", type);
							} else {
								// field type is real but does not match
								// table inside foreign key
								Util
										.getLogger()
										.log(
												2,
												2,
												"Related data source '"
														+ relatedDSName
														+ "' does not match declared field type  '"
														+ type
														+ "' for field '"
														+ fieldName
														+ "'. Treating as simple field.");
								relatedDSName = null;
								relatedFieldName = null;
							}
						} else {
							// determine type of the foreign field, based on
							// its data source definition.
							type = relatedDS.getField(relatedFieldName)
									.getType();
							if ("sequence".equals(type))
								type = "integer";
							// isID is false.
							relationFields.put(fieldName,
									new RelationFieldInfo(fieldName, type,
											relatedDSName, relatedFieldName,
											false, false));
							// Change the fields type to the foreign fields's
							// type.
							getField(fieldName).put("type", type);
							// Add a valueXPath property to the field, so that
							// the foreign field can be found in the resulting
							// record xml.
							getField(fieldName).put("valueXPath",
									fieldName + "/" + relatedFieldName);
						}
					}
				} else {
					// No foreign key; is this a complex field, or just a
					// simple one?
					if (getBuiltinType(type) == null) {
						// single value field typed by another DS without a
						// foreign key
						IDataSource relatedDS = inInitState
								.get(type);
						if (relatedDS == null) {
							// Related data source might be in the data source
							// cache
							relatedDS = obtainRelatedDataSource(this.getName(), type);
						}
						if (relatedDS != null) {
							// Unlike the multiple-field branch, a single-value field typed by
							// another data source also requires the related data source to handle
							// relations.
							if ((getClass().isInstance(relatedDS) || relatedDS
									.getClass().isInstance(this))
									&& relatedDS.handlesRelations()) {
								if (getConfigName().equals(
										relatedDS.getConfigName())) {
									// isID is true
									relationFields
											.put(
													fieldName,
													new RelationFieldInfo(
															fieldName,
															type,
															relatedDS
																	.getName(),
															relatedDS
																	.getPrimaryKey(),
															true, false));
								} else { // warn & treat as simple field
									Util
											.getLogger()
											.log(
													2,
													2,
													"Related data source '"
															+ type
															+ "' for field '"
															+ fieldName
															+ "' uses different config '"
															+ relatedDS
																	.getConfigName()
															+ "'."
															+ " This data source uses config '"
															+ getConfigName()
															+ "'."
															+ " Treating as simple field.");
								}
							} else {
								Util
										.getLogger()
										.log(
												2,
												2,
												"Related data source '"
														+ type
														+ "' for field '"
														+ fieldName
														+ "' is not compatible with this data source. "
														+ "Treating as simple field.");
							}
						} else {
							Util
									.getLogger()
									.log(
											2,
											2,
											"Can not load related data source '"
													+ type
													+ "' for field '"
													+ fieldName
													+ "'. Treating as simple field.");
						}
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// public DataSource methods
	/**
	 * Looks up a related data source through the DataSourceManager and marks
	 * relation initialization incomplete if it is not available.
	 * 
	 * @return the related data source, or null
	 */
	private IDataSource obtainRelatedDataSource(String targetDSName, String relatedDSName)
			throws Exception {
		IDataSource relatedDS = getDataSourceManager().getDataSource(
				relatedDSName);
		// A lookup that fails clears the completion flag; a later lookup that succeeds does not
		// set it again.
		this.relationsInitializationComplete &= (relatedDS != null);
		if (relatedDS == null) {
			Util.getLogger().log(2,
							2,
							"Related data source '"+relatedDSName+"' is not available for target data source '"
									+targetDSName+"'. Marking  relationsInitializationComplete false'");
		}		
		return relatedDS;
	}

	/**
	 * Looks up a related data source for the given request and marks relation
	 * initialization incomplete if it is not available.
	 * 
	 * @return the related data source, or null
	 */
	private IDataSource obtainRelatedDataSource(String targetDSName, String relatedDSName, DSRequest dsRequest)
			throws Exception {
		IDataSource relatedDS = getDataSourceManager().getDataSource(
				relatedDSName, dsRequest);
		this.relationsInitializationComplete &= (relatedDS != null);
		if (relatedDS == null) {
			Util.getLogger().log(2,
							2,
							"Related data source '"+relatedDSName+"' is not available for target data source '"
									+targetDSName+"'. Marking  relationsInitializationComplete false'");
		}		
		return relatedDS;
	}
	

	/**
	 * Given two data sources, determine if they are compatible, 
	 * using the unwrapped implementation, if necessary.
	 * @param dataSourceObject
	 * @return whether the data sources are compatible
	 */
	private Boolean isDataSourceCompatible(Object dataSourceObject) {
		// If one class is a concrete instance and the other is proxied, we need 
		// to perform a comparison of the implemented interfaces as opposed to
		// concrete types.	
		if (!isProxiedDataSource(dataSourceObject)) {
			if (getClass().isInstance(dataSourceObject)
					|| dataSourceObject.getClass().isInstance(this)) {
				return true;
			}
		} else {
			// Proxied data source: compare implemented interfaces.
			List<Class> thisInterfaces = new ArrayList<Class>();
			for (Class iface : getClass().getInterfaces()) {
				thisInterfaces.add(iface);
			}
			List<Class> otherInterfaces = new ArrayList<Class>();
			for (Class iface : dataSourceObject.getClass().getInterfaces()) {						
				// Any one shared directly declared interface is enough; interfaces inherited from
				// superclasses are not checked.
				if (thisInterfaces.contains(iface)) {
					return true;
				}
			}
		}
		return false;	
	}
	
	private Boolean isProxiedDataSource(Object ds) {
		return Proxy.isProxyClass(ds.getClass());
	}

	/**
	 * Builds the combined field data: indexes the configured fields by name,
	 * adds generated metadata fields for binary fields, wraps every field in a
	 * DSField and fills the native-name, key and valueMap data.
	 * 
	 * @exception Exception
	 */
	protected void buildFieldData() throws Exception {
		// handle back-compat:
		// - if <field> entries have an "includeFrom", but no "name", assume
		// that the last segment of the "includeFrom" is the desired local name
		Object origRawFields = dsConfig.get("fields");
		// Fields may arrive as a list of maps; they are indexed by "name" once, so later passes
		// always see a map keyed by field name.
		if (origRawFields instanceof List) {
			Iterator it = ((List) origRawFields).iterator();
			while (it.hasNext()) {
				Object fieldObject = it.next();
				if (fieldObject instanceof Map) {
					Map field = (Map) fieldObject;
					if (!field.containsKey("name")) {
						String includeFrom = (String) field.get("includeFrom");
						if (includeFrom != null) {
							// An includeFrom without a name takes the last dotted segment as its
							// local name, for example "Order.total" gives "total".
							if (includeFrom.contains(".")) {
								includeFrom = includeFrom
										.substring(includeFrom
												.lastIndexOf(".") + 1);
							}
							field.put("name", includeFrom);
						}
					}
				}
			}
			dsConfig.put("fields", DataUtils.indexOnProperty(
					(List) origRawFields,"name"));
		}
		dsFields = DataUtils.mapMerge(getRawFields(),
				new LinkedMap());
		// Metadata fields are looked up among inherited field names as well as local ones, so a
		// super data source that already declares "photo_filename" is not given a second copy.
		List allFields = new ArrayList(fieldList);
		allFields.addAll(dsFields.keySet());
		Map newFields = new LinkedHashMap();
		Iterator fieldKeys = dsFields.keySet().iterator();
		while (fieldKeys.hasNext()) {
			String fieldName = (String) fieldKeys.next();
			Object fd = dsFields.get(fieldName);
			newFields.put(fieldName, fd);
			// The raw entry is copied through unchanged before being skipped, so the later
			// conversion pass still sees it.
			if (!(fd instanceof Map)) {
				// can't add filename and filesize if we can't tell whether
				// we're a binary field; skip this field.
				Util
						.getLogger()
						.log(
								2,
								2,
								dsName
										+ ": specification of field '"
										+ fieldName
										+ "' invalid: "
										+ DataUtils
												.prettyPrint(
														getDataSourceManager(),
														fd));
				continue;
			}
			Map fieldData = (Map) fd;
			String type = (String) fieldData.get("type");
			// Each binary, blob or imageFile field gets three hidden, read-only companion fields,
			// _filename, _filesize and _date_created, unless they are declared already.
			if (type != null && (type.equals("binary")
					|| type.equals("blob") || type.equals("imageFile"))) {
				String nativeName = (String) fieldData.get("nativeName");
				// binary, blob, and imageFile type fields have generated
				// metadata fields: filename, filesize and date_created.
				// lookup whether those fields have been independently
				// defined - if not, define them.
				String metadataName = DataUtils.getListEntry(
						allFields,fieldName + "_filename");
				if (metadataName == null) {
					Map filename = new HashMap();
					filename
							.put("name", fieldName + "_filename");
					filename.put("type", "text");
					filename.put("length", new Long(255));
					filename.put("title", "Name");
					filename.put("hidden", new Boolean(true));
					filename.put("canEdit", new Boolean(false));
					// if this is a customSQL field, include
					// the customSQL
					filename.put("customSQL", fieldData
							.get("customSQL"));
					if (nativeName != null) {
						// The companion native name follows the field's native name, for example
						// native "IMG" gives "IMG_filename".
						filename.put("nativeName", nativeName
								+ "_filename");
					}
					newFields.put(fieldName + "_filename", filename);
				} else {
					Map map = (Map) dsFields.get(metadataName);
					if (map == null) {
						map = new HashMap();
					}
					// Declared companion fields keep their own hidden, canEdit and customSQL
					// settings; only missing keys get defaults.
					if (!map.containsKey("hidden")) {
						map.put("hidden", new Boolean(true));
					}
					if (!map.containsKey("canEdit")) {
						map.put("canEdit", new Boolean(false));
					}
					if (!map.containsKey("customSQL")) {
						map.put("customSQL", fieldData
								.get("customSQL"));
					}
					newFields.put(metadataName,map);
				}
				metadataName = DataUtils.getListEntry(
						allFields,fieldName + "_filesize");
				if (metadataName == null) {
					Map filesize = new HashMap();
					filesize
							.put("name", fieldName + "_filesize");
					filesize.put("type", "number");
					filesize.put("title", "Size");
					filesize.put("hidden", new Boolean(true));
					filesize.put("canEdit", new Boolean(false));
					filesize.put("customSQL", fieldData
							.get("customSQL"));
					if (nativeName != null) {
						filesize.put("nativeName", nativeName
								+ "_filesize");
					}
					newFields.put(fieldName + "_filesize", filesize);
				} else {
					Map map = (Map) dsFields.get(metadataName);
					if (map == null) {
						map = new HashMap();
					}
					if (!map.containsKey("hidden")) {
						map.put("hidden", new Boolean(true));
					}
					if (!map.containsKey("canEdit")) {
						map.put("canEdit", new Boolean(false));
					}
					if (!map.containsKey("customSQL")) {
						map.put("customSQL", fieldData
									.get("customSQL"));
					}
					newFields.put(metadataName,map);
				}
				metadataName = DataUtils.getListEntry(
						allFields,fieldName + "_date_created");
				if (metadataName == null) {
					Map date_created = new HashMap();
					date_created.put("name", fieldName
							+ "_date_created");
					date_created.put("type", "datetime");
					date_created.put("title", "Date Created");
					date_created.put("hidden", new Boolean(true));
					date_created.put("canEdit", new Boolean(false));
					date_created.put("customSQL", fieldData
									.get("customSQL"));
					if (nativeName != null) {
						date_created.put("nativeName", nativeName
								+ "_date_created");
					}
					newFields.put(
							fieldName + "_date_created",
							date_created);
				} else {					
					Map map = (Map) dsFields.get(metadataName);
					if (map == null) {
						map = new HashMap();
					}
					if (!map.containsKey("hidden")) {
						map.put("hidden", new Boolean(true));
					}
					if (!map.containsKey("canEdit")) {
						map.put("canEdit", new Boolean(false));
					}
					if (!map.containsKey("customSQL")) {
						map.put("customSQL", fieldData
									.get("customSQL"));
					}
					newFields.put(metadataName,map);
				}
			}
		}
		dsFields = newFields;
		// go through our list of fields & calculate some field-specific related
		// data
		Iterator fieldNames = new ArrayList(dsFields.keySet()).iterator();		
		while (fieldNames.hasNext()) {
			String fieldName = (String) fieldNames.next();
			Map fieldData = null;
			// a field definition parsed as a List means a corrupt definition
			if (dsFields.get(fieldName) instanceof ArrayList) {
				String errorMessage = "Corrupt DataSource detected";
				Util.getLogger().log(2,
						2, errorMessage);
				throw new Exception(errorMessage);
			}
			fieldData = (Map) dsFields.get(fieldName);
			DSField field = null;
			// we want to convert any field that isn't already a DSField
			// into a DSField
			if (!(fieldData instanceof DSField)) {
				field = new DSField(fieldData, this);
				dsFields.put(fieldName, field);
			} else {
				field = (DSField) fieldData;
			}						
			if (!field.containsKey("name")) {
				field.put("name", fieldName);
			}
			if (field.getType() == null) {
				field.put("type", "text");
			}
			if (!fieldList.contains(fieldName)) {
				fieldList.add(fieldName);
			}
			// derived fields only get a client->server name mapping
			if (field.isDerived()) {
				if (field.getNativeName() == null) {
					derivedClientToServerFieldMap.put(fieldName, fieldName);
				} else {
					derivedClientToServerFieldMap.put(fieldName, field
							.getNativeName());
				}
			} else {
				// Ignored fields are left out of the native-name mapping but can still be primary
				// or lookup keys.
				if (!field.ignore()) {
					if (field.getNativeName() == null) {
						ds2NativeFieldMap.put(fieldName,
								fieldName);
					} else {
						ds2NativeFieldMap.put(fieldName,
								field.getNativeName());
					}
				}
				if (field.isPrimaryKey()) {
					primaryKeys.add(fieldName);
				}
				if (field.isLookupKey()) {
					lookupKeys.add(fieldName);
				}
			}
			if (field.containsKey("valueMapEnum")) {
				Object valueMapEnum = field.get("valueMapEnum");
				if (valueMapEnum != null) {
					Class valueEnumClass = null;
					try {
						valueEnumClass = Reflection.classForName(valueMapEnum
								.toString());
					} catch (Exception ex) {
						Util.getLogger().log(2,
								2,
								"Failed to instantiate enumeration "
										+ valueMapEnum.toString()
										+ " specified in \"valueMapEnum\" property.");
					}
					if (valueEnumClass != null) {
						if (valueEnumClass.isEnum()) {
							if (dsConfig.get("enumTranslateStrategy") == null) {
								Map enumValues = Reflection.getEnumValues(
										valueEnumClass, "intEnum"
												.equals(field.getType()));
								field.put("valueMap", enumValues);
								// The valueMap is written to both the DSField and the original
								// map, so readers of either copy see it.
								fieldData.put("valueMap", enumValues);
							} else {
								String enumTranslateStrategy = getEnumTranslateStrategy();
								// The "bean" strategy leaves the valueMap unset.
								if (!"bean".equals(enumTranslateStrategy)) {
									Map enumValues = Reflection.getEnumValues(
											valueEnumClass,
											enumTranslateStrategy);
									field.put("valueMap", enumValues);
									fieldData.put("valueMap", enumValues);
								}
							}
						} else {
							Util.getLogger().log(2,
									2,
									"Class " + valueMapEnum.toString()
											+ " specified in \"valueMapEnum\""
											+ " property is not enumeration.");
						}
					}
				}
			}
		}
		// Reversing assumes native names are unique; when two fields share a native name, only one
		// of them survives in the reverse map.
		native2DSFieldMap = DataUtils.reverseMap(ds2NativeFieldMap);
		derivedServerToClientFieldMap = DataUtils
				.reverseMap(derivedClientToServerFieldMap);

		// save the incoming list of types indexed on "ID"
		Object rawTypes = dsConfig.get("types");
		if (rawTypes instanceof List) {
			dsConfig.put("types", DataUtils.indexOnProperty(
					(List) rawTypes, "ID"));
		}
	}

	/**
	 * Gets a field of this dataSource by name. If there isn't a field with
	 * this name, the super DataSource is asked.
	 * 
	 * @param fieldName
	 *            String: the name of the desired field
	 * @return DSField: the field, or null if not found
	 */
	public DSField getField(String fieldName) {
		if (fieldName == null) {
			return null;
		}
		if (this.dsFields == null) {
			return null;
		}
		DSField field = (DSField) this.dsFields.get(fieldName);
		// Lookups fall through the whole inheritsFrom chain, so a field declared here shadows a
		// super field of the same name.
		if (field == null && getSuper() != null) {
			field = getSuper().getField(fieldName);
		}
		return field;
	}

	// ---------------------------------------------------------------------------------------
	// helper methods

	/**
	 * Returns the simple type def object. This will be usually be a built-in
	 * type, though can be a locally defined type as well.
	 * <p>
	 * Note: if the local type declares fields, this method returns null
	 * 
	 * @param typeId
	 *            String: the name of the simpleType to be found
	 * @return Map: the map of the simpleType attributes
	 * @exception Exception
	 */
	protected Map getSimpleTypeDef(String typeId) throws Exception {
		Map typeDef = getBuiltinType(typeId);
		if (typeDef != null) {
			return typeDef;
		}
		typeDef = getLocalType(typeId);
		if (typeDef != null) {
			// A local type that declares fields is treated as a data source definition, not a
			// simple type, so it yields null here.
			if (typeDef.get("fields") == null) {
				return typeDef;
			}
		}
		return null;
	}

	/**
	 * Walks up the "inheritsFrom" chain to determine the base type - this will
	 * will be a built-in type for ultimately inherited locally defined types
	 * 
	 * @param typeId
	 *            String: the name of the simpleType to be found
	 * @return String: the name of the simpleType ultimately inherited from
	 * @exception Exception
	 */
	public String getSimpleBaseType(String typeId) throws Exception {
		// Walks parent links until a type with no inheritsFrom is reached; an unknown parent stops
		// the walk at the last type that was found.
		while (true) {
			Map typeDef = getSimpleTypeDef(typeId);
			if (typeDef == null)
				break;
			String parentTypeId = (String) typeDef.get("inheritsFrom");
			if (parentTypeId == null)
				return typeId;
			Map parentTypeDef = getSimpleTypeDef(parentTypeId);
			if (parentTypeDef == null) {
				getLogger().log(2,
						2,
						"type: " + typeId + " declares inheritsFrom: "
								+ parentTypeId
								+ " but parentTypeId could not be found");
				return typeId;
			}
			typeId = parentTypeId;
		}
		return null;
	}

	/**
	 * Generate a DataSource from a bean class using annotations (or Java class
	 * introspection) and use it as the auto-derived super DataSource.
	 */
	protected void createAutoDeriveDS() throws Exception {
		createAutoDeriveDS(dsConfig);
	}

	protected void createAutoDeriveDS(Map theConfig) throws Exception {
		// The derived data source is cached under ID plus "_inheritsFrom", so every data source
		// that names the same schemaBean under the same ID shares one instance.
		String ID = (String) theConfig.get("ID") + "_inheritsFrom";
		// see if we've created this already...
		Object dsObject = DataStructCache.getCachedObjectWithNoConfigFile(ID);
		if (dsObject instanceof DataSource) {
			this.autoDeriveDS = (DataSource) dsObject;
			return;
		}
		String beanName = (String) theConfig.get("schemaBean");
		if (beanName == null) {
			beanName = (String) theConfig.get("beanClassName");
		}
		if (beanName == null)
			return;
		Map soConfig = new HashMap();
		ServerObject serverObject = null;
		RequestContext context = new RequestContext();
		if (serverObject == null) {
			soConfig
					.put("datasource.bundle", dsConfig.get("datasource.bundle"));
			soConfig.put("className", beanName);
			soConfig.put("lookupStyle", "new");
			serverObject = new ServerObject(getDataSourceManager(), soConfig,
					context, "Looking up schemaBean as direct Java object");
		}
		if (serverObject == null) {
			Util
					.getLogger()
					.log(
							2,
							2,
							"DataSource "
									+ this.getName()
									+ ": Failed to look up schemaBean '"
									+ beanName
									+ "' as either a Spring bean or a direct Java object");
			return;
		}
		Object soInstance = serverObject.getInstance();
		if (soInstance == null) {
			Util
					.getLogger()
					.log(
							2,
							2,
							"DataSource "
									+ this.getName()
									+ ": Failed to instantiate schemaBean '"
									+ beanName + "'");
			return;
		}
		try {
			Map parentConfig = null;
			try {
				// Annotation parsing is tried first; a NoClassDefFoundError is logged and falls
				// through to plain class introspection.
				parentConfig = DataSourceAnnotations
						.getDataSourceConfigFromAnnotatedClass(soInstance
								.getClass(), false, false, (String) theConfig
								.get("serverType"), (String) theConfig
								.get("serverConstructor"));
			} catch (NoClassDefFoundError ncdfe) {
				Util
						.getLogger()
						.log(
								4,
								4,
								"NoClassDefFoundError when trying annotations, almost certainly because we have no javax.persistence on the classpath. Annotations are not available.");
			}
			if (parentConfig == null) {
				// fall back on just treating this as a Java class and
				// auto-discovering
				// attributes
				Object[] params = new Object[1];
				params[0] = soInstance.getClass().getName();
				parentConfig = (Map) Reflection.invokeNonVisibleStaticMethod(
						"org.lordenor.datasource.util.DataUtils",
						"_getDataSourceConfigFromJavaClass", params);
			}
			parentConfig.put("datasource.manager",
					ensureDataSourceManager(theConfig));
			if (parentConfig != null) {
				parentConfig.put("ID", ID);
				parentConfig.put("serverType", theConfig.get("serverType"));
				// pass an explicitly configured table name through to the
				// derived DataSource
				if (theConfig.get("tableName") != null)
					parentConfig.put("tableName", theConfig.get("tableName"));
				if (theConfig.get("quoteTableName") != null)
					parentConfig.put("quoteTableName", theConfig
							.get("quoteTableName"));
				parentConfig.put("__autoConstruct", "DataSource");
				// The derived data source is built with no request.
				this.autoDeriveDS = fromConfig(parentConfig, null);
				// stash this for later use when building other DS's based on
				// the
				// same schemabean
				DataStructCache.addCachedObjectWithNoConfigFile(ID,
						this.autoDeriveDS);
			}
		} catch (Exception e) {
			Util.getLogger().log(2,
					2,
					"Exception trying to invoke DataUtils method", e);
		}
	}

	/**
	 * Check whether a simple type inherits from a certain base type. Always
	 * false here.
	 * 
	 * @param type
	 *            - Type to consult.
	 * @param string
	 *            - Base type to check.
	 */
	public boolean simpleTypeInheritsFrom(String type, String string) {
		return false;
	}

	// ---------------------------------------------------------------------------------------
	// Public Accessor methods

	/**
	 * Returns a List of this DataSource's primary keys: those of the super
	 * implementation plus the fields marked as primary keys.
	 * 
	 * @return the primary key field names
	 */
	public List getPrimaryKeys() {
		List pks = new ArrayList();
		// The list returned by super is extended in place with this level's keys, not copied.
		pks = super.getPrimaryKeys();
		DataUtils.addAll(pks, this.primaryKeys);
		return pks;
	}

	/**
	 * @return the lookup key field names
	 */
	public List getLookupKeys() {
		List pks = new ArrayList();
		pks = super.getLookupKeys();
		DataUtils.addAll(pks, this.lookupKeys);
		return pks;
	}

	/**
	 * Returns the wildcards matching any number of characters in patterns
	 * ("*" unless configured by "patternMultiWildcard").
	 * 
	 * @return the multi-character wildcards
	 */
	public List<String> getPatternMultiWildcards() {
		List multiWildcards = new LinkedList();
		Object patternMultiWildcard = dsConfig.get("patternMultiWildcard");
		// An unset wildcard gives "*"; a String value gives one wildcard and a List gives all of
		// its entries. A value of any other type gives an empty list.
		if (patternMultiWildcard == null) {
			multiWildcards.add("*");
		} else if (patternMultiWildcard instanceof String) {
			multiWildcards.add(patternMultiWildcard.toString());
		} else if (patternMultiWildcard instanceof List) {
			multiWildcards.addAll((List) patternMultiWildcard);
		}
		return multiWildcards;
	}

	/**
	 * Returns the wildcards matching a single character in patterns ("%" and
	 * "?" unless configured by "patternSingleWildcard").
	 * 
	 * @return the single-character wildcards
	 */
	public List<String> getPatternSingleWildcards() {
		List singleWildcards = new LinkedList();
		Object patternSingleWildcard = dsConfig.get("patternSingleWildcard");
		if (patternSingleWildcard == null) {
			singleWildcards.add("%");
			singleWildcards.add("?");
		} else if (patternSingleWildcard instanceof String) {
			singleWildcards.add(patternSingleWildcard.toString());
		} else if (patternSingleWildcard instanceof List) {
			singleWildcards.addAll((List) patternSingleWildcard);
		}
		return singleWildcards;
	}

	/**
	 * Returns the super DataSource, looking it up without a request.
	 * 
	 * @return the super DataSource, or null
	 */
	protected BasicDataSource getSuper() {
		return getSuper(null);
	}

	/**
	 * Returns the super DataSource: the auto-derived one if present, otherwise
	 * the one named by "inheritsFrom", looked up for the given request.
	 * 
	 * @param dsRequest
	 */
	protected BasicDataSource getSuper(DSRequest dsRequest) {
		// An auto-derived data source always replaces any inheritsFrom super.
		if (autoDeriveDS instanceof BasicDataSource) {
			superDS = (BasicDataSource) (this.autoDeriveDS);
			superDSName = superDS.dsName;
		}
		if (superDS == null && superDSName != null) {
			getLogger().log(4,
					4,
					"Looking up superDS of DataSource " + this.getName()
							+ ": '" + superDSName + "'");
			try {
				superDS = (BasicDataSource) obtainRelatedDataSource(getName(), superDSName, dsRequest);
			} catch (Exception e) {
				getLogger().log(
						2,
						2,
						"Exception loading DataSource " + superDSName + ": "
								+ DataUtils.getStackTrace(e));
			}
			if (superDS == null) {
				getLogger().log(
						2,
						2,
						"DataSource " + this.getName()
								+ " declared to inherit from DataSource "
								+ superDSName + " which could not be loaded");
				// After a failed load the name is cleared, so later calls do not retry the lookup
				// or log again.
				superDSName = null;
			}
		}
		return superDS;
	}

	/**
	 * @return always null
	 */
	public String getSuperDSName() {
		return null;
	}

	// ---------------------------------------------------------------------------------------
	// Accessor methods

	/**
	 * Generate a DataSource from the given properties supplied in the Map.
	 * 
	 * @param theConfig
	 *            The DataSource theConfig Map
	 * @param dsRequest
	 *            The active Request, if relevant
	 * @exception Exception
	 */
	public static DataSource fromConfig(Map theConfig, DSRequest dsRequest)
			throws Exception {
		IDataSourceManager dsMan = (IDataSourceManager) theConfig
				.get("datasource.manager");
		String ID = (String) theConfig.get("ID");
		String dsType = getType(theConfig);
		// Without an explicit type, a tableName implies "sql" and anything else falls back to
		// "basic".
		if (dsType == null) {
			if (theConfig.get("tableName") != null) {
				dsType = "sql";
			} else {
				dsType = "basic";
			}
		}
		String serverClass = (String) theConfig.get("serverConstructor");
		DataSource ds = null;
		if (serverClass != null) {
			Util.getLogger().log(
					4,
					4,
					"Using class " + serverClass
							+ " as implementer for DataSource " + ID);
			try {
				ds = (DataSource) Reflection.newInstance(serverClass);
			} catch (ClassNotFoundException e) {
				Util.getLogger().log(
						4,
						4,
						"Using class Bundle " + serverClass
								+ " as implementer for DataSource " + ID);
				if (dsMan != null) {
					Class<?> cls = dsMan.loadClass(serverClass);
					if (cls == null) {
						throw new DataSourceServerClassNotYetLoaded(String
								.format(
										"Class %s not yer loaded for datasource %s",
										serverClass, ID));
					}
					ds = (DataSource) cls.newInstance();
				} else {
					Util.getLogger().log(
							1,
							1,
							"DS with class " + serverClass + " not found");
				}
			}
		}
		if (ds == null) {
			if (dsType.equals("table") || dsType.equals("sql")) {
				ds = (DataSource) InterfaceProvider.load("SQLDataSource");
			} else if (dsType.equals("jpa2")) {
				ds = (DataSource) InterfaceProvider.load("JPA2DataSource");
			} else if (dsType.equals("jpa2service")) {
				String module = (String) theConfig.get("module");
				ds = (DataSource) InterfaceProvider.loadImplementor(module,
						serverClass);
			} else if (dsType.equals("session")) {
				ds = (DataSource) InterfaceProvider.load("SessionDataSource");
			} else {
				ds = new BasicDataSource();
			}
		}
		// The manager must be set before initialize, because init looks up super and related data
		// sources through it.
		ds.setDataSourceManager(dsMan);
		ds.initialize(theConfig, dsRequest);
		return ds;
	}

	/**
	 * Returns the config for the local "type" whose "ID" equals that provided
	 * in 'typeId'. Does not create or return a live DataSource.
	 * <p>
	 * Walks up the "inheritsFrom" chain for inherited local types
	 * 
	 * @param typeID
	 *            String: the name of the simpleType to be found
	 * @return Map: the map of the local simpleType
	 * @exception Exception
	 */
	protected Map getLocalType(String typeID) throws Exception {
		if (typeID != null && dsConfig != null) {
			try {
				getLogger().log(
						4,
						4,
						"getLocalType using " + dsConfig + " on typeId "
								+ typeID);
				// if it's defined here, use it
				Map types = (Map) dsConfig.get("types");
				// Local types take precedence; lookup then climbs the super chain. Exceptions are
				// printed and turned into null.
				if (types != null && types.get(typeID) != null)
					return (Map) types.get(typeID);
				if (getSuper() == null)
					return null;
				// ask our super, we may inherit a type definition from there
				return getSuper().getLocalType(typeID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns the type for the given id: a built-in or local simple type, a
	 * live DataSource for a locally declared or known DataSource, or a custom
	 * simple type.
	 * 
	 * @param typeId
	 *            String: the name of the type to be found
	 * @param context
	 *            ValidationContext: the context of the associated validation
	 *            operation
	 * @return the type
	 * @throws Exception
	 */
	protected IType getType(String typeId, ValidationContext context)
			throws Exception {
		Map typeDef = getBuiltinType(typeId);
		if (typeDef != null) {
			return makeType(typeId, typeDef);
		}
		// We have a locally declared type
		typeDef = getLocalType(typeId);
		if (typeDef != null) {
			getLogger().log(
					4,
					4,
					"Using local type " + typeId);
			// a local type with fields is a DataSource definition
			if (typeDef.get("fields") != null) {
				IDataSource ds = context.getType(typeId);
				if (ds == null) {
					ds = DataSource
							.fromConfig(typeDef, context.getDSRequest());
				}
				return ds;
			} else {
				return makeType(typeId, typeDef);
			}
		}
		IDataSource ds = findDataSource(typeId, context);
		if (ds != null)
			return ds;
		return getSimpleType(typeId, context);
	}

	/**
	 * Supply a custom simpleType from the validation context.
	 * 
	 * @param typeId
	 *            String
	 * @param context
	 *            ValidationContext
	 * @return IType
	 * @throws Exception
	 */
	public IType getSimpleType(String typeId, ValidationContext context)
			throws Exception {
		if (dsConfig == null) {
			dsConfig = new HashMap();
		}
		return context.getCustomSimpleType(typeId, this);
	}

	/**
	 * Returns a live DataSource for the given name: a locally declared one, or
	 * one supplied by the validation context.
	 * 
	 * @param dsName
	 *            String: the name of the DataSource to find
	 * @param context
	 *            ValidationContext
	 * @return IDataSource: the DataSource
	 * @exception Exception
	 */
	protected IDataSource findDataSource(String dsName,
			ValidationContext context) throws Exception {
		if (dsName == null) {
			return null;
		}
		Map type = getLocalType(dsName);
		if (type != null && type.get("fields") != null) {
			// looks like a local DS, return the DS
			getLogger().log(4,
							4,
							"Getting DataSource "+dsName+" as a locally defined type");
			IDataSource ds = context.getType(dsName);
			if (ds == null) {
				ds = DataSource
						.fromConfig(type, context.getDSRequest());
			}
			return ds;
		}
		// the "Object" DataSource looks types up schemaless
		boolean schemaless = "Object".equals(this.dsName) ? true : false;
		return context.getType(dsName, schemaless);
	}

	/**
	 * Makes a type from the given typeDef. The created type is cached in the
	 * __cachedType property of the typeDef.
	 * 
	 * @param typeId
	 *            String
	 * @param typeDef
	 *            Map
	 * @return SimpleType: The converted SimpleType
	 * @exception Exception
	 */
	protected IType makeType(String typeId, Map typeDef) throws Exception {
		if (typeDef == null)
			return null;
		// The SimpleType is cached inside the type definition map itself, so every lookup of the
		// same definition reuses one instance.
		SimpleType type = (SimpleType) typeDef.get("__cachedType");
		if (type != null)
			return type;
		getLogger().log(
				4,
				4,
				"Creating simple type validator for simple type: " + typeId);
		type = new SimpleType(getDataSourceManager(), typeId,
				getSimpleTypeValidators(typeDef), typeDef);
		typeDef.put("__cachedType", type);
		return type;
	}

	/**
	 * Given a simpleType definition, return the 'validators' expressed for the
	 * simpleType, account for any potential inheritance
	 * 
	 * @param type
	 * @return the combined validators
	 */
	public Object getSimpleTypeValidators(Map type) throws Exception {
		Object validators = type.get("validators");
		String parentTypeID = (String) type.get("inheritsFrom");
		if (parentTypeID != null) {
			Map parentType = getLocalType(parentTypeID);
			if (parentType == null) {
				// check built-in types
				parentType = getBuiltinType(parentTypeID);
			}
			// combine the parent type's validators with this type's
			Object parentValidators = parentType.get("validators");
			validators = DataUtils.combineAsLists(parentValidators, validators);
		}
		return validators;
	}

	/**
	 * Returns the type declared on the element by "xsi:type" or
	 * "constructor".
	 * 
	 * @param element
	 * @param context
	 * @return the declared type, or null
	 */
	public IType getExplicitType(Element element, ValidationContext context)
			throws Exception {
		IType type = null;
		String xsType = element.getAttribute("xsi:type");
		if (xsType != null) {
			// An "xsd:" prefix is stripped, so "xsd:string" resolves as "string".
			if (xsType.startsWith("xsd:")) {
				xsType = xsType.substring(4);
			}
			type = getType(xsType, context);
			if (type != null) {
				return type;
			}
		}
		String constructor = element.getAttribute("constructor");
		type = getType(constructor, context);
		return type;
	}

	/**
	 * Validates the data against this DataSource in a new validation context.
	 * 
	 * @param data
	 *            Object the data to convert
	 * @exception Exception
	 * @return Object
	 */
	public Object toRecords(Object data) throws Exception {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("datasource.manager", this.getDataSourceManager());
		return toRecords(data, new ValidationContext(props));
	}

	/**
	 * Validates a record or a list of records against this DataSource.
	 * 
	 * @param data Object the incoming data
	 * @param context
	 * @exception Exception
	 * @return Object
	 */
	public Object toRecords(Object data, ValidationContext context)
			throws Exception {
		if (data instanceof Map) {
			Map dataMap = (Map) data;
			// A map whose xsi:type is xsd:List is unwrapped to its "elem" content; any other
			// "-xsi:type" key is dropped.
			if (dataMap.containsKey("-xsi:type")
					&& dataMap.get("-xsi:type").equals("xsd:List")) {
				data = dataMap.get("elem");
			} else {
				dataMap.remove("-xsi:type");
			}
		}
		if (data instanceof List) {
			List recordList = (List) data;
			long start = System.currentTimeMillis();
			Object result = toRecords(recordList, context);
			long end = System.currentTimeMillis();
			getLogger()
					.log(
							4,
							4,
							"Done validating "
									+ recordList.size()
									+ " '"
									+ getName()
									+ "'s at path '"
									+ context.getPath()
									+ "': "
									+ (end - start)
									+ "ms"
									+ (recordList.size() == 0 ? ""
											: " (avg "
													+ ((end - start) / recordList
															.size()) + ")"));
			return result;
		}
		long start = System.currentTimeMillis();
		Object result = toRecord(data, context);
		long end = System.currentTimeMillis();
		getLogger().log(
						4,
						4,
						"Done validating a '"+getName()
								+ "' at path '"+ context.getPath()+ "': "+ (end - start)+ "ms");
		return result;
	}

	/**
	 * Validates an array of records that match this DataSource
	 * 
	 * @param data List: the data to validate
	 * @param context ValidationContext: the context of the validation operation
	 * @exception Exception
	 * @return List: the validated array of records
	 */
	public Object toRecords(List data, ValidationContext context)
			throws Exception {
		if (data == null)
			return null;
		getLogger().log(
				4,
				4,
				"Validating " + data.size() + " '" + getName()
						+ "'s at path '" + context.getPath() + "'");
		List records = new ArrayList();
		// An index segment is added only below the root, so paths read like "parent/0".
		boolean addIndex = "".equals(context.getPath()) ? false : true;
		for (int i = 0; i < data.size(); i++) {
			if (addIndex)
				context.addPath(i + "");
			records.add(toRecord(data.get(i), context));
			if (addIndex)
				context.removePathSegment();
		}
		return records;
	}

	/**
	 * validates a single record that conforms with this DataSource
	 * 
	 * @param data
	 *            Object the data value to convert into a record for processing
	 * @param context
	 *            ValidationContext
	 * @return Object
	 * @exception Exception
	 */
	public Object toRecord(Object data, ValidationContext context)
			throws Exception {
		if (data == null)
			return null;
		getLogger().log(4,
				4,
				"Validating a '" + getName() + "' at path '"+ context.getPath() + "'");
		numRecords++;
		if (data instanceof Element) {
			return elementAsRecord((Element) data, context);
		} else if (!(data instanceof Map)) {
			// A bare String id is accepted silently when ids are allowed; any other value is
			// logged and returned unchanged.
			if (!context.idAllowed() || !(data instanceof String)) {
				getLogger().log(2,
						2,
						"Unexpected Java type '" + data.getClass()
								+ "' passed to DataSource '" + getName()
								+ "'" + " at path '" + context.getPath()
								+ "'");
			}
			return data;
		}
		Map record = (Map) data;
		// a record holding only a "ref" string becomes a JSExpression
		if (record.keySet().size() == 1
				&& record.get("ref") instanceof String)
			return new JSExpression((String) record.get("ref"));
		context.addPath(this.getName());
		context.addToTemplateContext("dataSource", this);
		// Validation works on a copy, so the caller's map is never changed; the key set is copied
		// too because validation rewrites values.
		record = new LinkedMap(record);
		// validate each field
		Set keys = new HashSet(record.keySet());
		Iterator keyIterator = keys.iterator();
		while (keyIterator.hasNext()) {
			String fieldName = (String) keyIterator.next();
			DSField field = getField(fieldName);
			Object value = record.get(fieldName);
			if (field == null) {
				handleExtraValue(record, fieldName, value, context);
			} else if (value != null && !(value instanceof JSExpression)) {
				record.put(fieldName, validateFieldValue(record, field, value,
						context));
			}
		}
		checkStructure(record, context);
		checkAutoConstruct(record, context);
		context.removePathSegment();
		return record;
	}

	/**
	 * returns the field type of the field with the given name
	 * 
	 * @param fieldName
	 *            String: the name of the desired field
	 * @param context
	 *            ValidationContext: the context of the operation
	 * @exception Exception
	 * @return IType: the FieldType of the specified field
	 */
	protected IType getFieldType(String fieldName, ValidationContext context)
			throws Exception {
		DSField field = getField(fieldName);
		if (field == null)
			return null;
		String typeId = field.getType();
		IType baseType = getType(typeId, context);
		if (baseType instanceof DataSource) {
			// this field is the type of a locally declared DataSource.
			return baseType;
		}
		if (field.get("fields") != null) {
			// inline field definitions are turned into a new DataSource
			Map aConfig = new HashMap();
			aConfig.put("fields", field.get("fields"));
			return DataSource.fromConfig(aConfig, context.getDSRequest());
		} else {
			Object fieldValidators = field.get("validators");
			// If this is an enum type, and we didn't find a isOneOf then we
			// need to find the valueMap and add an isOneOf.
			boolean isEnumType = simpleTypeInheritsFrom(typeId, "enum")
					|| simpleTypeInheritsFrom(typeId, "intEnum");
			Map relatedRecordValidator = null;
			// With validateRelatedRecords on, every foreign key field gets a hasRelatedRecord
			// validator unless it already declares one as a String, a Map or a List entry.
			if (Boolean.TRUE.equals(dsConfig.get("validateRelatedRecords"))) {
				if (field.getForeignKey() != null) {
					boolean explicitExists = false;
					if (fieldValidators != null) {
						if (fieldValidators instanceof String) {
							// We have an explicit string validator
							if ("hasRelatedRecord".equals(fieldValidators)) {
								explicitExists = true;
							}
						} else if (fieldValidators instanceof Map) {
							// We have an explicit map validator
							String type = (String) ((Map) fieldValidators)
									.get("type");
							if ("hasRelatedRecord".equals(type)) {
								explicitExists = true;
							}
						} else if (fieldValidators instanceof List) {
							// Or perhaps explict validator is a List
							Iterator validatorIterator = ((List) fieldValidators)
									.iterator();
							while (validatorIterator.hasNext()) {
								Object val = validatorIterator.next();

								if (val instanceof String) {
									// We have an explicit string validator
									if ("hasRelatedRecord".equals(val)) {
										explicitExists = true;
									}
								} else if (val instanceof Map) {
									// We have an explicit map validator
									Map map = (Map) val;
									if ("hasRelatedRecord".equals(map
											.get("type"))) {
										explicitExists = true;
										break;
									}
								}
							}
						}
					}

					if (!explicitExists) {
						// Auto-derive built-in 'hasRelatedRecord' validator
						relatedRecordValidator = new HashMap();
						relatedRecordValidator.put("type", "hasRelatedRecord");
					}
				}
			}
			// With no inline or related-record validators, a non-enum field uses its base type
			// directly.
			if (fieldValidators == null && relatedRecordValidator == null) {
				if (!isEnumType) {
					return baseType;
				}
				fieldValidators = new ArrayList();
			}
			// validators already evaluated for this field
			SimpleType type = (SimpleType) field.get("__cachedType");
			if (type != null)
				return type;
			Object typeValidators = null;
			if (baseType != null)
				typeValidators = ((SimpleType) baseType).getValidators();
			List allValidators = DataUtils
					.makeListIfSingle(DataUtils.combineAsLists(typeValidators,
							fieldValidators));
			allValidators = DataUtils.makeListIfSingle(DataUtils
					.combineAsLists(allValidators, relatedRecordValidator));
			if (allValidators == null) {
				allValidators = new ArrayList();
			}
			boolean found = false;
			Collection list = null;
			Iterator i = allValidators.iterator();
			while (i.hasNext()) {
				Object candidate = i.next();
				if (!(candidate instanceof Map))
					continue;
				Map validator = (Map) candidate;
				if (!"isOneOf".equals(validator.get("type")))
					continue;
				found = true;
				// An isOneOf validator without its own "list" is given the field's legal values.
				if (validator.containsKey("list"))
					continue;
				if (list == null)
					list = getLegalValues(field);
				if (list == null || list.size() == 0) {
					getLogger().log(2,
							2,
							"invalid isOneOf validator with no validator.list"
									+ " and no field.valueMap at field: "
									+ fieldName + " of type: " + typeId);
					continue;
				}
				validator.put("list", list);
			}
			if (isEnumType && !found) {
				if (list == null)
					list = getLegalValues(field);
				if (list == null || list.size() == 0) {
					getLogger().log(2,
							2,
							"invalid field of enum type has no field.valueMap"
									+ " at field: " + fieldName + " of type: "
									+ typeId);
				} else {
					getLogger().log(
									4,
									4,
									"for field: "
											+ fieldName
											+ " adding automatically generated isOneOf validator with values: "
											+ DataUtils
													.prettyPrint(
															getDataSourceManager(),
															list));
					// The generated isOneOf goes first, so legal-value checks run before the other
					// validators.
					allValidators.add(0, DataUtils.buildMap("type", "isOneOf",
							"list", list));
				}
			}
			// install a generated SimpleType instance as the type for this
			// field
			getLogger().log(
							4,
							4,
							"Creating field validator for field "
									+ getName() + "." + field.getName()
									+ ", of simple" + " type: "
									+ field.getType()
									+ ", with inline validators: "
									+ fieldValidators
									+ ", and type validators: "
									+ typeValidators);
			type = new SimpleType(getDataSourceManager(), typeId, allValidators);
			// cache the created type as a field attribute
			field.put("__cachedType", type);
			return type;
		}
	}

	/**
	 * Returns the legal values for the specified field: the keys (or entries)
	 * of the field's valueMap, or else of the valueMap of its local type.
	 * 
	 * @param field
	 *            DSField
	 * @return Collection
	 * @throws Exception
	 */
	protected Collection getLegalValues(DSField field) throws Exception {
		String typeId = field.getType();
		Object valueMap = field.get("valueMap");
		if (valueMap == null) {
			Map localType = getLocalType(typeId);
			if (localType != null) {
				valueMap = localType.get("valueMap");
			}
		}
		Collection list = null;
		if (valueMap instanceof Map) {
			// For a map valueMap the keys are the legal values; for a collection valueMap the
			// entries are.
			list = ((Map) valueMap).keySet();
		} else if (valueMap instanceof Collection) {
			list = (Collection) valueMap;
		}
		return list;
	}

	/**
	 * Validates a field value against the field's type.
	 * 
	 * @param record
	 *            Map: the record in which the field appears
	 * @param field
	 *            DSField: the field
	 * @param value
	 *            Object: the value of the field to validate
	 * @param context
	 *            ValidationContext
	 * @exception Exception
	 * @return Object: the validated field
	 */
	protected Object validateFieldValue(Map record, DSField field, Object value,
			ValidationContext context) throws Exception {
		return validateFieldValue(record, field.getName(), null, value, context);
	}

	/**
	 * @param record
	 * @param fieldName
	 * @param declaredType
	 * @param value
	 * @param context
	 * @return the validated value
	 */
	protected Object validateFieldValue(Map record, String fieldName,
			IType declaredType, Object value, ValidationContext context)
			throws Exception {
		numFields++;
		context.addPath(fieldName);
		context.addToTemplateContext("field", this.getField(fieldName));
		context.addToTemplateContext("record", record);
		try {
			DSField field = getField(fieldName);
			IType fieldType = getFieldType(fieldName, context);
			// An explicitly declared element type overrides the field's own type.
			IType type = (declaredType != null) ? declaredType : fieldType;
			if (type == null && field != null) {
				// we don't know the type of this field
				getLogger().log(2,
						2,
						"No such type '" + field.getType()
								+ "', not processing field value at "
								+ context.getPath());
				// Without a known type the raw value is returned unchanged.
				return value;
			}
			getLogger().log(
							4,
							4,
							"Validating field:\n" + context.getPath() + " as "
									+ getName() + "." + fieldName + " type: "
									+ type.getName());
			boolean enabledIdAllowed = false;
			boolean enabledPropertiesOnly = false;
			try {
				// propertiesOnly and idAllowed are switched on only for this value and only if
				// they were not already set; the finally block turns off just what was switched on
				// here.
				if (field != null && field.isPropertiesOnly()
						&& !context.isPropertiesOnly()) {
					context.setPropertiesOnly();
					enabledPropertiesOnly = true;
				}
				if (field != null && field.getBoolean("idAllowed")
						&& !context.idAllowed()) {
					context.setIdAllowed();
					enabledIdAllowed = true;
				}
				// make the record and this DataSource current for the type
				context.setCurrentRecord(record);
				context.setCurrentDataSource(this);
				Object v = type.create(value, context);
				return v;
			} finally {
				if (enabledPropertiesOnly) {
					context.setPropertiesOnly(false);
				}
				if (enabledIdAllowed) {
					context.setIdAllowed(false);
				}
				if (!(fieldType instanceof DataSource)) {
				}
			}
		} finally {
			context.removePathSegment();
		}
	}

	/**
	 * Finds the type for the given element from its tag name; xsi:type
	 * attributes are not considered.
	 * 
	 * @param element
	 *            Element
	 * @param context
	 *            ValidationContext
	 * @return IType
	 * @throws Exception
	 */
	public IType findElementType(Element element, ValidationContext context)
			throws Exception {
		if (element == null)
			return null;
		String tagName = element.getTagName();
		IType type = getType(tagName, context);
		return type;
	}

	/**
	 * Converts an XML element into a validated record of this DataSource, or
	 * delegates to the type the element declares.
	 * 
	 * @param element
	 * @param context
	 * @return the record or value
	 * @throws Exception
	 */
	public Object elementAsRecord(Element element, ValidationContext context)
			throws Exception {
		IType elementType = getExplicitType(element, context);
		// An explicit simple type handles the whole element.
		if (elementType != null && elementType instanceof SimpleType) {
			getLogger().log(4,
					4,
					"elementAsRecord using explicitly declared simple type: "
							+ elementType.getName() + " at: "
							+ context.getPath());
			return ((SimpleType) elementType).create(element, context);
		}
		if (elementType == null) {
			elementType = findElementType(element, context);
		}
		if (elementType != null && elementType instanceof DataSource) {
			DataSource dsType = (DataSource) elementType;
			String declaredType = dsType.getName();
			// if elementType is a different type, delegate validation to it
			if (!declaredType.equals(getName())) {
				// Delegation still happens when the types do not match; the mismatch is only
				// logged.
				if (!dsType.inheritsFrom(getName())
						&& !declaredType.equals("JSExpression")
						&& !declaredType.equals("JS")
						&& !getName().equals("Object")) {
					getLogger().log(
							2,
							2,
							"Element is an instance of type "
									+ dsType.getName() + ", which does"
									+ " not inherit from declared field type "
									+ getName() + " at "
									+ context.getPath());
				}
				getLogger().log(
						4,
						4,
						this.getName() + " delegating validation to type: "
								+ dsType.getName() + " at "
								+ context.getPath());
				Object result = dsType.toRecords(element, context);
				return result;
			}
			// drop through with elementType of "this" for record construct
		}
		// An element holding only a non-empty ref attribute and no child elements becomes a
		// reference.
		if (element.hasAttributes() && element.hasAttribute("ref")
				&& element.getAttribute("ref").length() > 0
				&& element.getAttributes().getLength() == 1
				&& XML.getElementChildren(element).size() == 0) {
			if ("fillGradient".equals(element.getNodeName())) {
				Element parent = (Element) element.getParentNode();
				IType parentType = getExplicitType(parent, context);
				if (parentType == null) {
					parentType = findElementType(parent, context);
				}
				String type = parentType.getName();
				// only encode ref as a string if we have a valid JS
				// identifier, otherwise encode as a JSExpression.
				if (needsRefQuotedForGradient.contains(type)
						&& JSTranslater.isValidJSIdentifier(element
								.getAttribute("ref"))) {
					getLogger()
							.log(
									4,
									4,
									"ref is for a fillGradient item inside a DrawItem. Returning as string, to make sure gets quoted correctly");
					return element.getAttribute("ref");
				}
			}
			return new JSExpression(element.getAttribute("ref"));
		}
		context.addPath(XML.getXPathSegment(element));
		Map record = new LinkedMap();
		String oldBundleName = null;
		// While the "DataSource" definition is parsed, the bundle name comes from fmt:bundle, else
		// from the ID or loadID clause in the field name; the previous name is restored at the
		// end.
		if ("DataSource".equals(getName())) {
			// figure out a source-specific resource bundle name
			oldBundleName = context.getBundleName();
			context.setBundleName(null);
			NodeList children = element.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				String name = child.getNodeName();
				if (name.equals("fmt:bundle") && (child instanceof Element)) {
					Map childAttrs = XML.attributesToMap((Element) child);
					String basename = (String) childAttrs.get("basename");
					context.setBundleName(basename);
					break;
				}
			}
			// Fallback - parse context.fieldName for an ID=[bundleName] clause.
			if (context.getBundleName() == null) {
				String fieldName = context.getFieldName();
				int index = fieldName.indexOf("@ID=");
				if (index == -1)
					index = fieldName.indexOf("@loadID=");
				if (index == -1) {
					getLogger().log(
									2,
									2,
									"Attempting to set default i18n resource bundle name, encountered"
											+ " an unexpected context fieldName property: "
											+ fieldName);
				} else {
					int index2 = fieldName.indexOf("]", index);
					int index3 = fieldName.indexOf(",", index);
					// The name ends at the first "]" or ",", whichever comes first; for example
					// "@ID=orders]" gives "orders".
					if (index2 > 0 && (index2 < index3 || index3 == -1)) {
						context.setBundleName(fieldName.substring(fieldName.indexOf("=", index) + 1,
								index2));
					} else if (index3 > 0) {
						context.setBundleName(fieldName.substring(fieldName.indexOf("=", index) + 1,
								index3));
					} else {
						getLogger()
								.log(
										2,
										2,
										"Attempting to set default i18n resource bundle name, "
												+ "did not find delimiting ']' or comma in the context fieldName property: "
												+ fieldName);
					}
				}
			}
			if (context.getBundleName() == null)
				context.setBundleName(oldBundleName);
		}
		Map attributes = XML.attributesToMap(element);
		Iterator attrIterator = attributes.keySet().iterator();
		while (attrIterator.hasNext()) {
			String attrName = (String) attrIterator.next();
			DSField field = getField(attrName);
			Object attrValue = attributes.get(attrName);
			if (field == null) {
				record.put(attrName, attrValue);
				handleExtraValue(record, attrName, attrValue, context);
			} else {
				record.put(attrName, validateFieldValue(record, field,
						attrValue, context));
			}
		}
		// output elements as "fieldName:actualValue" as long as fieldName is
		// known
		List children = XML.getElementChildren(element);
		Iterator childIterator = children.iterator();
		while (childIterator.hasNext()) {
			Element child = (Element) childIterator.next();
			String fieldName = child.getTagName();
			DSField field = getField(fieldName);
			// A _conx_name attribute renames the target field and is removed, so it is not
			// validated as a field.
			if (child.hasAttribute("_conx_name")) {
				fieldName = child.getAttributeNS(null, "_conx_name");
				child.removeAttribute("_conx_name");
			}
			elementType = getExplicitType(child, context);
			if (elementType != null) {
				try {
					DataUtils.putCombinedList(record, fieldName,
							validateFieldValue(record, fieldName, elementType,
									child, context));
				} finally {
					if (!(elementType instanceof DataSource)) {
					}
				}
				// Element has explicitly-typed value, skip further checks.
				continue;
			}
			List indirectChildren = XML.getElementChildren(child);
			boolean haveSingleJSExpression = false;
			// A multiple field whose single child is a JSExpression is treated as a single value
			// instead of a list.
			if (field != null && field.isMultiple()
					&& indirectChildren.size() == 1) {
				// JSExpressions in multiple fields are special
				Element onlyChild = (Element) (indirectChildren.get(0));
				IType type = getExplicitType(onlyChild, context);
				if (type == null)
					type = findElementType(onlyChild, context);
				if (type instanceof JSExpressionType) {
					haveSingleJSExpression = true;
				}
			}
			if (field != null && field.isMultiple()
					&& !haveSingleJSExpression) {
				if (indirectChildren.size() > 0) {
					Object value = indirectChildren;
					DataUtils.putCombinedList(record, fieldName,
							validateFieldValue(record, field, value, context));
				} else if (!"true".equals(child.getAttribute("xsi:nil"))) {
					if (child.hasAttributes()) {
						DataUtils.putCombinedList(record, fieldName,
								validateFieldValue(record, field, child,
										context));
					} else {
						// a text value, or an empty list
						String value = XML.toSimpleValue(child);
						// Blank text gives an empty list; non-blank text gives an id or a
						// JSExpression. Both only apply when no value was already set for that
						// field.
						if (value != null && !"".equals(value.trim())) {
							if (context.idAllowed()) {
								if (!record.containsKey(fieldName))
									record.put(fieldName, value);
							} else {
								if (!record.containsKey(fieldName))
									record.put(fieldName, new JSExpression(
											value));
							}
						} else {
							if (!record.containsKey(fieldName))
								record.put(fieldName, new ArrayList());
						}
					}
				}
				// else skip the nil element
				continue;
			}
			// A single nested child element is validated as the field value; if no type is found
			// it is dropped.
			if (indirectChildren.size() == 1) {
				Element indirectChild = (Element) indirectChildren.get(0);
				elementType = findElementType(indirectChild, context);
				// if we have an elementType, we keep the nesting as-is
				if (elementType != null
						&& !Boolean.TRUE.equals(context
								.get("skipSpecialTreatmentOfSingleIndirectChild"))) {
					try {
						// may be overridden by moveTo
						if (field != null) {
							String moveToField = field.getProperty("moveTo");
							if (moveToField != null)
								fieldName = moveToField;
						}
						DataUtils
								.putCombinedList(record, fieldName,
										validateFieldValue(record, fieldName,
												elementType, indirectChild,
												context));
						if (elementType instanceof DataSource) {
						}
					} finally {
						if (!(elementType instanceof DataSource)) {
						}
					}
				}
				continue;
			}
			// we know about the field - treat this as field:fieldValue
			if (field != null) {
				// find the actual name of the field, honoring moveTo
				String moveToField = field.getProperty("moveTo");
				if (moveToField != null)
					fieldName = moveToField;
				DataUtils.putCombinedList(record, fieldName,
						validateFieldValue(record, field, child, context));
			} else {
				handleExtraElementValue(record, fieldName, child,
						indirectChildren, context);
			}
		}
		// An element with no child elements is read as text: the whole value when it has no
		// attributes, otherwise stored as "#text".
		if (children.isEmpty()) {
			// look for a TextNode/CDATASection child as simple value
			String value = XML.toSimpleValue(element);
			if (value == null || "".equals(value.trim()))
				value = XML.getElementText(element);
			if (value != null && !"".equals(value.trim())) {
				// without attributes the text is the whole value; otherwise
				// it is stored as "#text"
				if (attributes.isEmpty()) {
					if (context.idAllowed()) {
						return value;
					} else {
						return new JSExpression(value);
					}
				} else {
					record.put("#text", value);
				}
			}
		}
		checkStructure(record, context);
		checkAutoConstruct(record, context);
		if ("DataSource".equals(getName())) {
			context.setBundleName(oldBundleName);
		}
		context.removePathSegment();
		return record;
	}

	/**
	 * Handles an element that was not recognized as a field
	 * 
	 * @param record
	 *            Map
	 * @param fieldName
	 *            String
	 * @param child
	 *            Element
	 * @param indirectChildren
	 *            List
	 * @param context
	 *            ValidationContext
	 * @throws Exception
	 */
	protected void handleExtraElementValue(Map record, String fieldName,
			Element child, List indirectChildren, ValidationContext context)
			throws Exception {
		Object value = null;
		if (indirectChildren.size() == 0 && !child.hasAttributes()) {
			value = XML.toSimpleValue(child);
		} else if ("true".equals(child.getAttribute("xsi:nil"))) {
			value = null;
		} else {
			IDataSource objectDS = context.getType("Object");
			value = ((DataSource) objectDS).toRecord(child, context);
		}
		if (!record.containsKey(fieldName)) {
			record.put(fieldName, value);
		} else {
			DataUtils.putCombinedList(record, fieldName, value);
		}
		handleExtraValue(record, fieldName, value, context);
	}

	/**
	 * Marks the record for client-side construction with its "constructor"
	 * (or this DataSource's client constructor), and adds the configured
	 * scClassName.
	 * 
	 * @param record
	 * @param context
	 */
	public void checkAutoConstruct(Map record, ValidationContext context) {
		// With propertiesOnly, the constructor is kept as "_constructor" so nothing is
		// auto-constructed.
		boolean propertiesOnly = context.isPropertiesOnly()
				|| DataUtils.getBoolean(record, "propertiesOnly");
		String constructor = (String) record.get("constructor");
		if (constructor == null) {
			constructor = getClientConstructor();
		}
		if (constructor != null) {
			if (!propertiesOnly) {
				record.put("__autoConstruct", constructor);
			} else {
				// never autoConstruct if propertiesOnly has been set, just
				// keep the constructor
				record.put("_constructor", constructor);
			}
			if (record.containsKey("constructor")) {
				record.remove("constructor");
			}
		}
		if (!record.containsKey("scClassName")) {
			String scClassName = (String) dsConfig.get("scClassName");
			if (scClassName != null) {
				record.put("scClassName", scClassName);
			}
		}
	}

	/**
	 * @return the configured instance constructor
	 */
	public String getClientConstructor() {
		String constructor = (String) dsConfig.get("instanceConstructor");
		if (constructor == null) {
			constructor = (String) dsConfig.get("Constructor");
		}
		return constructor;
	}

	/**
	 * Checks required fields and normalizes values of multiple fields and
	 * fields with a unique property. Stops at the first JSExpression value.
	 * 
	 * @param record
	 * @param context
	 */
	public void checkStructure(Map record, ValidationContext context) {
		Iterator i = getFieldNames().iterator();
		while (i.hasNext()) {
			String fieldName = (String) i.next();
			DSField field = getField(fieldName);
			Object value = record.get(fieldName);
			if (!checkRequired(record, field, value, context))
				continue;
			if (value == null && !record.containsKey(fieldName))
				continue;
			// The first JSExpression value ends checking for all the remaining fields.
			if (value instanceof JSExpression) {
				return;
			}
			// wrap any single values that need to be Multiple
			if (field.isMultiple() && value != null) {
				value = DataUtils.makeListIfSingle(value);
			}
			record.put(fieldName, value);
			// A uniqueProperty turns the value into a map keyed by that property.
			if (field.getUniqueProperty() != null) {
				value = DataUtils.indexOnProperty(DataUtils
						.makeListIfSingle(value), field.getUniqueProperty());
				record.put(fieldName, value);
			}
		}
	}

	/**
	 * Checks that a required field has a value, adding an error to the
	 * context if not.
	 * 
	 * @param record
	 * @param field
	 * @param value
	 * @param context
	 * @return false if a required value is missing
	 */
	public boolean checkRequired(Map record, DSField field, Object value,
			ValidationContext context) {
		if (!field.isRequired())
			return true;
		// A field is missing when its value is an empty string, or when it is null and either
		// propertiesOnly is off or the key is present.
		if (!("".equals(value) || value == null
				&& (!context.isPropertiesOnly() || record
						.containsKey(field.getName()))))
			return true;
		context.addError(field.getName(),
				new ErrorMessage("Field is required"));
		return false;
	}

	/**
	 * Called for a value of a field not declared in this DataSource; only
	 * logs it.
	 * 
	 * @param record
	 * @param fieldName
	 * @param value
	 * @param context
	 */
	protected void handleExtraValue(Map record, String fieldName, Object value,
			ValidationContext context) throws Exception {
		if (value == null)
			return;
		getLogger().log(
				4,
				4,
				"Value provided for unknown field: " + getName() + "."
						+ fieldName + ": value is: " + value);
	}

	/**
	 * @param dsName
	 * @return whether this DataSource is or inherits from the named one
	 */
	public boolean inheritsFrom(String dsName) {
		if (getName().equals(dsName)) {
			return true;
		} else if (getSuper() != null && getSuper().inheritsFrom(dsName)) {
			return true;
		}
		return false;
	}

	/**
	 * Whether audit tables should be created automatically, either globally
	 * or for this audited DataSource.
	 * 
	 * @return boolean
	 */
	public boolean isAutoCreateAuditTableActive() {
		String auditAutoCreate = (String) Config
				.getProperty(GLOBAL_AUTO_CREATE_AUDIT_TABLE_KEY);
		// The global setting wins; otherwise both "audit" and the per-data-source key must be the
		// string "true".
		if (auditAutoCreate != null && "true".equals(auditAutoCreate)) {
			return true;
		} else if (getConfig().containsKey("audit")
				&& "true".equals(getConfig().get("audit"))
				&& getConfig().containsKey(DATASOURCE_AUTO_CREATE_AUDIT_TABLE_KEY)
				&& "true".equals(getConfig().get(DATASOURCE_AUTO_CREATE_AUDIT_TABLE_KEY))) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if a transaction should be started for this request.
	 * 
	 * @param req
	 *            the provided request
	 * @param ignoreExistingTransaction
	 *            whether to check for an active transaction as part of the
	 *            predicate
	 * @exception Exception
	 * @return boolean
	 */
	public boolean shouldAutoStartTransaction(DSRequest req,
			boolean ignoreExistingTransaction) throws Exception {
		// we must have a transactional context
		if (req == null) {
			return false;
		}
		// we cannot begin a transaction if one is already running
		if (!ignoreExistingTransaction && getTransactionObject(req) != null) {
			return false;
		}
		if (!shouldAutoJoinTransaction(req)) {
			return false;
		}
		if (req.getDataSourceRequestManager() == null) {
			return false;
		}
		String type = req.getOperationType();
		String id = req.getOperationId();
		boolean isUpdate = isModificationRequest(req);
		// Modification requests start a transaction unless a queue policy of 4 overrides the
		// configuration.
		if (isUpdate) {
			if (policyShouldOverrideConfig(req)) {
				int policy = req.getDataSourceRequestManager()
						.getTransactionPolicy();
				if (policy == 4) {
					return false;
				}
			}
			return true;
		}
		if (policyShouldOverrideConfig(req)) {
			int policy = req.getDataSourceRequestManager()
					.getTransactionPolicy();
			if (policy == 4) {
				return false;
			} else if (policy == 3) {
				return true;
			} else if (policy == 2) {
				return req.getDataSourceRequestManager()
						.requestQueueIncludesUpdates();
			}
		} else {
			int policy = inferConfigTransactionPolicy(req);
			if (policy == 3) {
				return true;
			} else if (policy == 2) {
				return req.getDataSourceRequestManager()
						.requestQueueIncludesUpdates();
			}
		}
		return false;
	}

	/**
	 * @param req
	 * @throws Exception
	 */
	public void freeResources(DSRequest req) throws Exception {
	}

	/**
	 * @param req
	 * @throws Exception
	 */
	public void freeQueueResources(DSRequest req) throws Exception {
		try {
			Map includes = req.getCachedDataSourceInstances();
			if (includes != null) {
				Iterator i = includes.keySet().iterator();
				while (i.hasNext()) {
					DataSource ds = (DataSource) includes.get(i.next());
					// The request's own data source is skipped here and freed only by its owner.
					if (ds != req.getDataSource()) {
						getDataSourceManager().free(ds);
					}
				}
			}
			if (req.getDataSource() != this) {
				getDataSourceManager().free(this);
			}
		} catch (Exception e) {
			Util.getLogger().log(2,
					2,
					"Exception freeing QueueResources", e);
		} finally {
			// This forces subsequent requests to do clean lookups later
			req.setDataSource(null);
		}
		return;
	}

	/**
	 * Infers the transaction policy from the request override, the operation
	 * and DataSource configuration and the provider level; otherwise 4.
	 * 
	 * @param req
	 * @return the policy
	 */
	private int inferConfigTransactionPolicy(DSRequest req) throws Exception {
		if (req != null && req.getDataSourceRequestManager() != null) {
			Boolean reqOverride = req.shouldJoinTransaction();
			if (reqOverride != null) {
				// An explicit request override maps true to policy 3 and false to policy 4.
				return reqOverride ? 3
						: 4;
			}
		}
		Boolean work = this.autoJoinAtOperationLevel(req);
		if (work != null) {
			return (work.booleanValue()) ? 3
					: 4;
		}
		work = autoJoinAtDataSourceLevel();
		if (work != null) {
			return work.booleanValue() ? 3
					: 4;
		}
		int tp = getProviderLevelTransactionPolicy(req);
		if (tp != 0) {
			return tp;
		}
		// The global policy is computed but not used; the result always falls back to 4.
		tp = getGlobalLevelTransactionPolicy(req);
		// revert to none when no prediction was made
		return 4;
	}

	/**
	 * @param req
	 * @return whether the request should join a transaction
	 * @exception Exception
	 */
	public boolean shouldAutoJoinTransaction(DSRequest req) throws Exception {
		if (req != null && req.getDataSourceRequestManager() != null) {
			// explicit request overrides take precedence
			Boolean reqOverride = req.shouldJoinTransaction();
			if (reqOverride != null) {
				return (reqOverride.booleanValue());
			}
			// Cache sync requests follow the decision made for their primary request, with the
			// existing transaction ignored.
			if (req.isCacheSyncRequest()) {
				return shouldAutoStartTransaction(req
						.getPrimaryDSRequest(), true);
			}
		}
		Boolean work = autoJoinAtOperationLevel(req);
		if (work == null) {
			work = autoJoinAtDataSourceLevel();
			if (work == null) {
				// fall back on the transaction policy of the request queue
				if (req != null && req.getDataSourceRequestManager() != null) {
					int policy = req.getDataSourceRequestManager()
							.getTransactionPolicy();
					if (policy == 4) {
						return false;
					} else if (policy == 3) {
						return true;
					} else if (policy == 2) {
						return req.getDataSourceRequestManager()
								.requestQueueIncludesUpdates();
					} else if (policy == 1) {
						return req.getDataSourceRequestManager()
								.requestQueueIncludesPriorUpdate(req);
					}
				}
				work = autoJoinAtProviderLevel(req);
				if (work == null) {
					work = autoJoinAtGlobalLevel(req);
				}
			}
		}
		if (work == null) {
			return false;
		}
		return work.booleanValue();
	}

	/**
	 * @param req
	 * @return whether the queue's transaction policy overrides configuration
	 * @exception Exception
	 */
	protected boolean policyShouldOverrideConfig(DSRequest req)
			throws Exception {
		// explicit request overrides take precedence
		if (req != null && req.getDataSourceRequestManager() != null) {
			Boolean reqOverride = req.shouldJoinTransaction();
			if (reqOverride != null) {
				return reqOverride;
			}
			// A queue policy of 0 never overrides the configuration.
			if (req.getDataSourceRequestManager().getTransactionPolicy() == 0) {
				return false;
			}
		}
		Boolean work = autoJoinAtOperationLevel(req);
		if (work == null)
			work = autoJoinAtDataSourceLevel();
		// The queue policy decides only when neither the operation nor the data source sets
		// autoJoinTransactions.
		if (work == null)
			return true;
		return false;
	}

	/**
	 * Reads autoJoinTransactions from the operation binding of the request.
	 * 
	 * @param req
	 *            the active DSRequest
	 * @return the autoJoinTransactions value, or null if not set
	 * @exception Exception
	 */
	protected Boolean autoJoinAtOperationLevel(DSRequest req) throws Exception {
		// Assumes a non-null request that has a data source.
		Map operationBinding = req.getDataSource().getOperationBinding(
				req.getOperationType(), req.getOperationId());
		if (operationBinding == null) {
			return null;
		}
		return DataUtils.asBooleanObject(operationBinding
				.get("autoJoinTransactions"));
	}

	/**
	 * Reads autoJoinTransactions from the DataSource configuration.
	 * 
	 * @return the true | false | null value
	 */
	protected Boolean autoJoinAtDataSourceLevel() {
		return DataUtils.asBooleanObject(dsConfig
				.get("autoJoinTransactions"));
	}

	/**
	 * Provider-level autoJoinTransactions setting; none here.
	 * 
	 * @param req
	 * @return null
	 */
	protected Boolean autoJoinAtProviderLevel(DSRequest req) {
		return null;
	}

	/**
	 * Provider-level transaction policy; 0 (none declared) here.
	 * 
	 * @param req
	 * @return the policy
	 */
	public int getProviderLevelTransactionPolicy(DSRequest req) {
	    return 0;
	}
	
	/**
	 * Access the global autoJoinTransactions value.
	 * 
	 * @param req
	 *            the active DSRequest
	 * @return the autoJoinTransactions value, or null if undetermined
	 */
	protected Boolean autoJoinAtGlobalLevel(DSRequest req) {
		String autoJoin = config.getString("autoJoinTransactions");
		if (autoJoin == null) {
			return null;
		}
		// immediately take directives that will not inspect the queue
		else if (autoJoin.equalsIgnoreCase("true")
				|| autoJoin.equalsIgnoreCase("ALL")) {
			return Boolean.TRUE;
		} else if (autoJoin.equalsIgnoreCase("false")
				|| autoJoin.equalsIgnoreCase("NONE")) {
			return Boolean.FALSE;
		}
		if (req != null && req.getDataSourceRequestManager() != null) {
			// FROM_FIRST_CHANGE and ANY_CHANGE give the same answer here; both ask whether the
			// queue includes updates.
			if (autoJoin.equalsIgnoreCase("FROM_FIRST_CHANGE")) {
				return Boolean.valueOf(req.getDataSourceRequestManager()
						.requestQueueIncludesUpdates());
			} else if (autoJoin.equalsIgnoreCase("ANY_CHANGE")) {
				return Boolean.valueOf(req.getDataSourceRequestManager()
						.requestQueueIncludesUpdates());
			} else {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Maps the global autoJoinTransactions value to a transaction policy.
	 * 
	 * @param req
	 *            the active DSRequest
	 * @return the policy, 0 if not set or unknown
	 */
	protected int getGlobalLevelTransactionPolicy(DSRequest req) {
		String autoJoin = config.getString("autoJoinTransactions");
		if (autoJoin == null) {
			return 0;
		}
		else if (autoJoin.equalsIgnoreCase("true")
				|| autoJoin.equalsIgnoreCase("ALL")) {
			return 3;
		} else if (autoJoin.equalsIgnoreCase("false")
				|| autoJoin.equalsIgnoreCase("NONE")) {
			return 4;
		} else if (autoJoin.equalsIgnoreCase("FROM_FIRST_CHANGE")) {
			return 1;
		} else if (autoJoin.equalsIgnoreCase("ANY_CHANGE")) {
			return 2;
		} else {
			return 0;
		}
	}

	/**
	 * Whether relation fields have been initialized.
	 * 
	 * @return boolean whether initialized
	 */
	protected boolean isRelationsInitializationComplete() {
		// Relations count as initialized only when the flag is set, this data source handles
		// relations and at least one relation field was recorded; a data source whose fields hold
		// no relations therefore reruns initializeRelationFields on every execute.
		return (relationsInitializationComplete && handlesRelations() && !relationFields.isEmpty());
	}

	/**
	 * Initializes the relation fields if that is not complete yet.
	 * 
	 * @exception Exception
	 */
	protected void ensureCompleteRelationsInitialization() throws Exception {
		if (!isRelationsInitializationComplete()) {
			initializeRelationFields();
		}
	}
	
	public void ensureRelationFields() throws Exception {
		ensureCompleteRelationsInitialization();
	}
	
	public Set<Class> getRequiredServices() throws Exception {
		throw new UnsupportedOperationException();
	}
	
	public Set<Class> getNonRequiredServices() throws Exception {
		throw new UnsupportedOperationException();
	}
	
	public Set<String> getRequiredDataSources() {
		if (requiredDatasources == null) {
			requiredDatasources = new HashSet<String>();
		}
		// This rebuilds relationFields empty and marks relations complete while only collecting
		// names.
		relationsInitializationComplete = true;
		Iterator it = getFieldNames().iterator();
		relationFields = new HashMap<String, RelationFieldInfo>();
		while (it.hasNext()) {
			String relatedDSName = null;
			Object fieldNameObject = it.next();
			String fieldName = (String) fieldNameObject;
			DSField field = getField(fieldName);
			String foreignKey = field.getForeignKey();
			field.getType();
			if (field.isMultiple()) {
				// the foreign key names the related data source
				if (foreignKey != null) {
					IDataSource relatedDS = this;
					relatedDSName = getName();
					String relatedFieldName = foreignKey;
					// Only the data source part of a dotted foreign key is collected; an undotted
					// key names this data source.
					if (foreignKey.contains(".")) { // separate data source								
						relatedDSName = foreignKey.substring(0, foreignKey.lastIndexOf("."));
						relatedFieldName = foreignKey.substring(foreignKey.lastIndexOf(".") + 1);
					} 
				}
			} else { // field IS NOT a multipleField
				if (foreignKey != null) {
					IDataSource relatedDS = this;
					relatedDSName = getName();
					String relatedFieldName = foreignKey;
					if (foreignKey.contains(".")) { // separate data source
						relatedDSName = foreignKey.substring(0,
								foreignKey.lastIndexOf("."));
						relatedFieldName = foreignKey.substring(foreignKey
								.lastIndexOf(".") + 1);						
					} 
				}
			}
			if (relatedDSName != null) {
				requiredDatasources.add(relatedDSName);
			}
		}
		return requiredDatasources;
	}
	
	public Set<String> getRequiredDataSources(Map config) throws Exception {
		Set<String> requiredSources = new HashSet<String>();
        Map fields = buildFieldData(config);
		Iterator it = fields.keySet().iterator();
		Map<String,RelationFieldInfo> relationFields = new HashMap<String, RelationFieldInfo>();
		while (it.hasNext()) {
			String relatedDSName = null;
			Object fieldNameObject = it.next();
			String fieldName = (String) fieldNameObject;
			DSField field = (DSField) fields.get(fieldName);
			String foreignKey = field.getForeignKey();
			field.getType();
			if (field.isMultiple()) { // field IS a multipleField
				// the foreign key names the related data source
				if (foreignKey != null) {
					IDataSource relatedDS = this;
					relatedDSName = getName();
					String relatedFieldName = foreignKey;
					if (foreignKey.contains(".")) { // separate data source								
						relatedDSName = foreignKey.substring(0, foreignKey.lastIndexOf("."));
						relatedFieldName = foreignKey.substring(foreignKey.lastIndexOf(".") + 1);
					} 
				}


			} else { // field IS NOT a multipleField
				if (foreignKey != null) {
					IDataSource relatedDS = this;
					relatedDSName = getName();
					String relatedFieldName = foreignKey;
					if (foreignKey.contains(".")) { // separate data source
						relatedDSName = foreignKey.substring(0, foreignKey.lastIndexOf("."));
						relatedFieldName = foreignKey.substring(foreignKey.lastIndexOf(".") + 1);					
					} 
				}
			}
			if (relatedDSName != null) {
				requiredSources.add(relatedDSName);
			}
		}
		return requiredSources;
	}
		
    /**
     * Works on the supplied config and rewrites its "fields" and "types" entries into indexed
     * maps; "fields" must be a List.
     */
    protected Map buildFieldData(Map config) throws Exception {
        List<Map> origRawFields = (List) config.get("fields");
        for (Object fieldObject : origRawFields) {
            if (fieldObject instanceof Map) {
                Map field = (Map) fieldObject;
                if (!field.containsKey("name")) {
                    String includeFrom = (String) field.get("includeFrom");
                    if (includeFrom != null) {
                        if (includeFrom.contains(".")) {
                            includeFrom = includeFrom.substring(includeFrom
                                    .lastIndexOf(".") + 1);
                        }
                        field.put("name", includeFrom);
                    }
                }
            }
        }
        config.put("fields", DataUtils.indexOnProperty(origRawFields, "name"));
        Map localFields = new org.apache.commons.collections.map.LinkedMap();
        List allFields = origRawFields;
        Map newFields = new LinkedHashMap();
        Iterator fieldIterator = allFields.iterator();
        while (fieldIterator.hasNext()) {
            Map fieldData = (Map) fieldIterator.next();
            String fieldName = (String) fieldData.get("name");
            newFields.put(fieldName, fieldData);
            String type = (String) fieldData.get("type");
            if (type != null
                    && (type.equals("binary") || type.equals("blob") || type
                    .equals("imageFile"))) {
                String nativeName = (String) fieldData.get("nativeName");
                // binary, blob, and imageFile type fields have generated
                // metadata fields: filename, filesize and date_created.
                // lookup whether those fields have been independently
                // defined - if not, define them.
                String metadataName = DataUtils.getListEntry(
                        allFields,fieldName + "_filename");
                if (metadataName == null) {
                    Map filename = new HashMap();
                    filename.put("name", fieldName + "_filename");
                    filename.put("type", "text");
                    filename.put("length", new Long(255));
                    filename.put("title", "Name");
                    filename.put("hidden", new Boolean(true));
                    filename.put("canEdit", new Boolean(false));
                    // if this is a customSQL field, include
                    // the customSQL
                    filename.put("customSQL", fieldData.get("customSQL"));
                    if (nativeName != null) {
                        filename.put("nativeName", nativeName + "_filename");
                    }
                    newFields.put(fieldName + "_filename", filename);
                } else {
                    // localFields is still empty here, so existing companion fields always receive
                    // fresh default maps.
                    Map map = (Map) localFields.get(metadataName);
                    if (map == null) {
                        map = new HashMap();
                    }
                    if (!map.containsKey("hidden")) {
                        map.put("hidden", new Boolean(true));
                    }
                    if (!map.containsKey("canEdit")) {
                        map.put("canEdit", new Boolean(false));
                    }
                    if (!map.containsKey("customSQL")) {
                        map.put("customSQL", fieldData.get("customSQL"));
                    }
                    newFields.put(metadataName,map);
                }
                metadataName = DataUtils.getListEntry(allFields, fieldName
                        + "_filesize");
                if (metadataName == null) {
                    Map filesize = new HashMap();
                    filesize.put("name", fieldName + "_filesize");
                    filesize.put("type", "number");
                    filesize.put("title", "Size");
                    filesize.put("hidden", new Boolean(true));
                    filesize.put("canEdit", new Boolean(false));
                    filesize.put("customSQL", fieldData.get("customSQL"));
                    if (nativeName != null) {
                        filesize.put("nativeName", nativeName + "_filesize");
                    }
                    newFields.put(fieldName + "_filesize", filesize);
                } else {
                    Map map = (Map) localFields.get(metadataName);
                    if (map == null) {
                        map = new HashMap();
                    }
                    if (!map.containsKey("hidden")) {
                        map.put("hidden", new Boolean(true));
                    }
                    if (!map.containsKey("canEdit")) {
                        map.put("canEdit", new Boolean(false));
                    }
                    if (!map.containsKey("customSQL")) {
                        map.put("customSQL", fieldData.get("customSQL"));
                    }
                    newFields.put(metadataName,map);
                }
                metadataName = DataUtils.getListEntry(allFields, fieldName
                        + "_date_created");
                if (metadataName == null) {
                    Map date_created = new HashMap();
                    date_created.put("name", fieldName + "_date_created");
                    date_created.put("type", "datetime");
                    date_created.put("title", "Date Created");
                    date_created.put("hidden", new Boolean(true));
                    date_created.put("canEdit", new Boolean(false));
                    date_created.put("customSQL", fieldData.get("customSQL"));
                    if (nativeName != null) {
                        date_created.put("nativeName", nativeName + "_date_created");
                    }
                    newFields.put(fieldName + "_date_created", date_created);
                } else {					
                    Map map = (Map) localFields.get(metadataName);
                    if (map == null) {
                        map = new HashMap();
                    }
                    if (!map.containsKey("hidden")) {
                        map.put("hidden", new Boolean(true));
                    }
                    if (!map.containsKey("canEdit")) {
                        map.put("canEdit", new Boolean(false));
                    }
                    if (!map.containsKey("customSQL")) {
                        map.put("customSQL", fieldData.get("customSQL"));
                    }
                    newFields.put(metadataName,map);
                }
            }
        }
        localFields = newFields;
        Set<String> fieldNameSet = new HashSet<String>();
        // go through our list of fields & calculate some field-specific related data
        Iterator fieldNames = new ArrayList(localFields.keySet()).iterator();
        while (fieldNames.hasNext()) {
            String fieldName = (String) fieldNames.next();
            Map fieldData = null;
            // a field definition parsed as a List means a corrupt definition
            if (localFields.get(fieldName) instanceof ArrayList) {
                String errorMessage = "Corrupt DataSource detected";
                Util.getLogger().log(2,
                        2, errorMessage);
                throw new Exception(errorMessage);
            }
            fieldData = (Map) localFields.get(fieldName);
            DSField field = null;
            // we want to convert any field that isn't already a DSField
            // into a DSField
            if (!(fieldData instanceof DSField)) {
                field = new DSField(fieldData, this);
                localFields.put(fieldName, field);
            } else {
                field = (DSField) fieldData;
            }						
            if (!field.containsKey("name")) {
                field.put("name", fieldName);
            }
            if (field.getType() == null) {
                field.put("type", "text");
            }
            if (!fieldNameSet.contains(fieldName)) {
                fieldNameSet.add(fieldName);
            }
            if (field.containsKey("valueMapEnum")) {
                Object valueMapEnum = field.get("valueMapEnum");
                if (valueMapEnum != null) {
                    Class valueEnumClass = null;
                    try {
                        valueEnumClass = Reflection.classForName(valueMapEnum
                                .toString());
                    } catch (Exception ex) {
                        Util.getLogger().log(2,
                                2,
                                "Failed to instantiate enumeration "
                                + valueMapEnum.toString()
                                + " specified in \"valueMapEnum\" property.");
                    }
                    if (valueEnumClass != null) {
                        if (valueEnumClass.isEnum()) {
                            if (config.get("enumTranslateStrategy") == null) {
                                Map enumValues = Reflection.getEnumValues(
                                        valueEnumClass, "intEnum"
                                        .equals(field.getType()));
                                field.put("valueMap", enumValues);
                                fieldData.put("valueMap", enumValues);
                            } else {
                                // The strategy is read from this data source's config, not the
                                // supplied one.
                                String enumTranslateStrategy = getEnumTranslateStrategy();
                                if (!"bean".equals(enumTranslateStrategy)) {
                                    Map enumValues = Reflection.getEnumValues(
                                            valueEnumClass,
                                            enumTranslateStrategy);
                                    field.put("valueMap", enumValues);
                                    fieldData.put("valueMap", enumValues);
                                }
                            }
                        } else {
                            Util.getLogger().log(2,
                                    2,
                                    "Class " + valueMapEnum.toString()
                                    + " specified in \"valueMapEnum\""
                                    + " property is not enumeration.");
                        }
                    }
                }
            }
        }
        // save the incoming list of types indexed on "ID"
        Object rawTypes = config.get("types");
        if (rawTypes instanceof List) {
            config.put("types", DataUtils.indexOnProperty((List) rawTypes,
                    "ID"));
        }
        return localFields;
    }
}

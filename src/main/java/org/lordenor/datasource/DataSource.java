package org.lordenor.datasource;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.LinkedMap;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;
import org.apache.commons.jxpath.ri.model.beans.BeanPropertyPointer;
import org.lordenor.datasource.common.Reflection;
import org.lordenor.datasource.common.ReflectionArgument;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.configuration.Config;
import org.lordenor.datasource.criteria.AdvancedCriteria;
import org.lordenor.datasource.criteria.Evaluator;
import org.lordenor.datasource.interfaces.IDataSource;
import org.lordenor.datasource.interfaces.IDataSourceManager;
import org.lordenor.datasource.util.DataUtils;
import org.lordenor.datasource.util.ErrorReport;
import org.lordenor.datasource.util.JXPathBeanPointer;
import org.lordenor.datasource.util.JXPathContextObjectFactory;
import org.lordenor.datasource.util.OSGiUtils;
import org.lordenor.datasource.util.js.IBeanFilter;
import org.lordenor.datasource.util.js.IContextBeanFilter;
import org.lordenor.datasource.util.js.IToJSON;
import org.lordenor.datasource.util.js.JSONFilter;
import org.lordenor.datasource.util.js.JSTranslater;
import org.lordenor.datasource.util.xml.XML;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataSource implements IDataSource, IType {
    protected Util.Logger log;
    public static boolean useAxisForSQLDS;

    /**
     * The global Config instance.
     */
    public static Config config = org.lordenor.datasource.configuration.Config.getGlobal();

    protected Map<String, RelationFieldInfo> relationFields;

    //A placeholder for DataSources currently in initialization state
    protected static final Map<String, DataSource> inInitState = Collections.synchronizedMap(new HashMap<String, DataSource>());

    /** The name of this DataSource. */
    protected String dsName;

    /**
     * The in-memory configuration of this DataSource, as returned by getConfig().
     */
    protected Map dsConfig;

    /** The name and location of the backing configuration file for this DataSource. */
    protected String dsConfigFile;

    /** Cached List of DS field names. */
    protected List fieldList;

    /** Cache map for relations, keyed by include path (and includeVia, if any). */
    private Map<String, RelationInfo> cachedRelations = new HashMap<String, RelationInfo>();

    /** The next instanceId to assign. @see #getInstanceId */
    protected static long nextInstanceId = 1;

    /** The unique instanceId for this DataSource. @see #getInstanceId */
    protected long instanceId;

    protected Map<String, IncludeFromInfo> includeFromFields;
    // cache of converted properties
    private Map<DSField, Class> convertedProps = new HashMap<DSField, Class>();

    //count of instantiations per DataSource name
    public static Map creationCount = new HashMap();

    public static int totalInstantiationTime = 0;
    public static int totalDataSources = 0;

    /**
     * A version of the DataSource config with annotations.
     */
    protected Map dsConfigAnnotated;
    protected boolean passive = false;
    // timestamp when this config was loaded from file (or -1 if not loaded from file)
    protected long configTimestamp = -1;
    Evaluator evaluator;
    protected Boolean relationsResolved = true;
    private final String TRANSACTION_OBJECT_KEY = null;
    protected IDataSourceManager dataSourceManager;

	protected BundleContext bundleContext;

    public void stop() {
    }

	public void start() throws ClassNotFoundException, Exception {
        log=Util.getLogger();
        useAxisForSQLDS = config.getBoolean("useAxisForSQLDS", false);
    }

	protected Util.Logger getLogger() {
	    // The logger is created on first use, from the bundle context when one is set.
	    if (log == null) {
	        if (this.bundleContext == null) {
	            log = Util.getLogger();
	        } else {
	            log = Util.getLogger(this.bundleContext);
	        }
	    }
	    return log;
	}

	/** @copyDetails IDataSource#getName */
	public String getName() {
		return this.dsName;
	}

	/**
	 * Returns the DataSource config with annotations applied.
	 *
	 * @return The annotated configuration, or null.
	 */
	public Map getAnnotatedConfig() {
		return this.dsConfigAnnotated;
	}

	/**
	 * Returns the last row in the DataSource.
	 *
	 * @return The last row in the DataSource.
	 * @throws Exception if not supported by this DataSource
	 */
	public Object getLastRow() throws Exception {
		throw new Exception("Not supported by this DataSource ("+this.getName() +")");
	}

	/**
	 * Returns the last primaryKeys in the DataSource.
	 *
	 * @return The last primary keys.
	 * @throws Exception if not supported by this DataSource
	 */
	public Map getLastPrimaryKeys() throws Exception {
		throw new Exception("Not supported by this DataSource ("+this.getName() +")");
	}


	/**
	 * Returns a list of DSField's - describes the fields in this list.
	 *
	 * Does not return ignored fields.
	 *
	 * @return A List of DSField's.
	 */
	public List getFields() {
	    return getFields(true);
	}

    public List getFields(boolean dropIgnored) {
        List fieldNames = getFieldNames(dropIgnored);
        if (fieldNames == null) {
            return null;
        }
        List fields = new ArrayList<DSField>();
        for (Iterator i = fieldNames.iterator(); i.hasNext();) {
            fields.add(getField((String)i.next()));
        }
        return fields;
    }

    public Map<String, RelationFieldInfo> getRelationFields() {
        return relationFields;
    }

    protected Object getRelationFieldValue(RelationFieldInfo relationFieldInfo, Object obj, List recursedList, ValidationContext vc)
            throws Exception {
        // default implementation uses reflection
        return DataUtils.getProperties(obj
                , DataUtils.buildList(relationFieldInfo.getFieldName())).get(relationFieldInfo.getFieldName());
    }

    public void setRelationFieldValue(RelationFieldInfo relationFieldInfo, Object obj, Object value)
            throws Exception {

        // default implementation uses reflection
        DataUtils.setProperties(this.dataSourceManager
                , DataUtils.buildMap(relationFieldInfo.getFieldName(), value), obj, this);

    }

    public boolean handlesRelations() {
        return false;
    }

	public Map getRawFields() {
		return (Map)this.dsConfig.get("fields");
	}

	public DSField getField(String fieldName) {
	    return null;
	}

	public String getConfigName() {
		return "";
	}

	public List getFieldNames() {
	    return getFieldNames(true);
	}

    public List getFieldNames(boolean dropIgnored) {
        // With dropIgnored false, the cached list itself is returned, so callers must not modify
        // it; it may also be null. With dropIgnored true, callers get a new list every time.
        if (!dropIgnored) {
            return fieldList;
        }
        if (fieldList == null){
            fieldList = new ArrayList();
        }
        List fieldNames = new ArrayList<String>(fieldList);
        Iterator i = fieldNames.iterator();
        while (i.hasNext()) {
            DSField field = getField((String)i.next());
            // Assumes getField returns a field for every cached name; this base class returns null
            // for all names.
            if (field.ignore()) {
                i.remove();
            }
        }
        return fieldNames;
    }

	/**
	 * Returns the column names that the caller wants to output from the DataSource.
	 *
	 * - Implements the "outputs" concept in the DSRequest.
	 * - Resolves any settings at the operationBindings level.
	 *
	 * @param request The DSRequest to handle output columns for.
	 *
	 * @return A List of output columns, or (when all columns should be returned) - null.
	 */
	public List computeOutputColumns(DSRequest request) {
		List outputColumns = null;

		// Sanity check.
		if (request == null)
			return null;

		//
		// First resolve any defined outputs at the operationBinding level, as these are the preset values
		// coming from the configuration of the DS.
		//
		String opType = request.getOperationType();
		String opId = request.getOperationId();
		Map opBinding = this.getOperationBinding(opType, opId);

		// If this operation has a specific operation binding, check for specified outputs.
		if (opBinding != null && opBinding.get("outputs") != null) {
			String outputString = (String)opBinding.get("outputs");
			// The binding's outputs are a comma-separated string; each name is trimmed. For
			// example, "id, name" becomes ["id","name"].
			String[] outputArray = outputString.split(",");
			outputColumns = new ArrayList();
			for (int i=0; i<outputArray.length; i++)
				outputColumns.add(outputArray[i].trim() );
		}

		//
		// Now process the request outputs settings, which should override the operation binding settings
		// (if any exist).
		//
		if (request.outputs() != null) {

			// Narrow down the already narrowed down list .
			if (outputColumns != null) {

				// All requested outputs need to be in the original list.
				if ( !outputColumns.containsAll( request.outputs()) )
					return null;

				outputColumns = request.outputs();
			}

			// Use the outputs from the request .
			else {

				// All requested outputs need to be valid field names.
				if ( !(this.getFieldNames().containsAll(request.outputs())) )
					return null;

				outputColumns = request.outputs();
			}
		}

		// Sanity check.  Might happen if the values defined at the operation binding level
		// are invalid.
		if (outputColumns != null && outputColumns.isEmpty() )
			return null;

		// Either the client or the DataSource has restricted the columns, return them.
		return outputColumns;
	}

	/** @copyDetails IDataSource#getOperationBinding(DSRequest) */
	public Map getOperationBinding(DSRequest req) {
		return this.getOperationBinding(req.getOperationType(), req.getOperationId());
	}

	/**
	 * @param operationType - One of the standard operations types.
	 *
	 * @return The operation binding (e.g. Map) that matches this operation.
	 */
	public Map getOperationBinding(String operationType) {
		return this.getOperationBinding(operationType, getAutoOperationId(operationType));
	}

    /** @copyDetails IDataSource#getAutoOperationId(String operationType) */
	public String getAutoOperationId(String operationType) {
		return this.getName() + "_" + operationType;
	}


	/** @copyDetails IDataSource#getOperationBinding(String, String) */
	public Map getOperationBinding(String operationType, String operationId) {

		// Get the list of all operation bindings.
		List operationBindings = this.getOperationBindings();
		if (operationBindings == null) {
			return null;
		}

		// Check if the caller is looking for an auto-operationId (DataSourceName + '_' + OperationType ).
		boolean operationIdIsAuto = operationId != null &&
							        operationId.equals(this.getAutoOperationId(operationType));

		// A binding without an operationId, returned if nothing else matches.
		Map autoOperationBinding = null;

		// Search for a matching operation-Type and id in the operation bindings.
		for (Iterator i=operationBindings.iterator(); i.hasNext(); ) {
			Map operationBinding = (Map)i.next();
			// Bindings are matched by operationType first, so operationType must be non-null here
			// or equals throws.
			if ( !operationType.equals(operationBinding.get("operationType"))) {
				continue;
			}
			String bindingOperationId = (String)operationBinding.get("operationId");

			// Check for an exact operationId match.
			if (operationId != null && operationId.equals(bindingOperationId))
				return operationBinding;

			// Remember the binding without an operationId.
			else if (bindingOperationId == null) {
				autoOperationBinding = operationBinding;
			}
		}

		// If there is an "auto" operation binding, use that.
		if (autoOperationBinding != null) {
			return autoOperationBinding;
		}

		//No auto operation bindings, return null.
		else {
			return null;
		}
	}

    public List getOperationBindings () {
        return getOperationBindings( this.dsConfig );
    }

    /**
     * @param dsConfig A DataSource's configuration Map.
     * @return List of operation bindings from the config
     */
    public static List getOperationBindings (Map dsConfig) {
        return (List)dsConfig.get("operationBindings");
    }


	/** @copyDetails IDataSource#isAdvancedCriteria(Map) */
	public boolean isAdvancedCriteria(Map criteria) {
		if (criteria == null)
			return false;

		String constructor = (String)criteria.get("_constructor");
		if ("AdvancedCriteria".equals(constructor))
			return true;

		String fieldName = (String)criteria.get("fieldName");
		String operator = (String)criteria.get("operator");

		// Implicit advanced criteria: a criteria map is treated as a single advanced criterion
		// only when the DataSource has no fields literally named "fieldName" or "operator", the
		// fieldName value names a real field, and an operator is present. A plain equality map
		// like {fieldName:..., operator:...} on such a DataSource is therefore never misread.
		if (this.getField("fieldName") == null &&
			this.getField("operator") == null &&
			this.getField(fieldName) != null &&
			operator != null) {
			return true;
		}

		return false;
	}

    /** @copyDetails DataSource#normalizeAdvancedCriteria(Map)  */
    public Map normalizeAdvancedCriteria(Map criteria) throws Exception {
        return normalizeAdvancedCriteria(criteria, false);
    }

    public Map normalizeAdvancedCriteria(Map criteria, boolean subLevel) throws Exception {

        // A criterion whose value is a List, with one of the operators below, is expanded into
        // one sub-criterion per value.

        String[] canNormalizeArray = {"equals", "iEquals", "notEqual", "iNotEqual", "startsWith", "iStartsWith",
                "notStartsWith", "iNotStartsWith", "endsWith", "iEndsWith", "notEndsWith", "iNotEndsWith",
                "contains", "iContains", "notContains", "iNotContains", "equalsField", "notEqualField",
                "containsField", "startsWithField", "endsWithField"};
        List canNormalize = Arrays.asList(canNormalizeArray);

        // Negated operators: their expanded sub-criteria are joined with "and"
        String[] negatedArray = {"notEqual", "iNotEqual", "notStartsWith", "iNotStartsWith", "notEndsWith",
                "iNotEndsWith", "notContains", "iNotContains", "notEqualField"};
        List negated = Arrays.asList(negatedArray);

        // Nested levels are always normalized, because their parent has already been recognized as
        // advanced. Only the top level must pass isAdvancedCriteria.
        if (criteria != null && (subLevel || isAdvancedCriteria(criteria))) {
            Map norm = new HashMap();

            // Only the top level gets the AdvancedCriteria marker and carries strictSQLFiltering;
            // nested nodes stay plain maps.
            if (!subLevel) {
                norm.put("_constructor", "AdvancedCriteria");
                if (criteria.get("strictSQLFiltering") != null) {
                    norm.put("strictSQLFiltering", criteria.get("strictSQLFiltering"));
                }
            }

            //maintain level
            if (criteria.containsKey("criteria")) {
                norm.put("operator", criteria.get("operator"));
                List normSubCrit = new ArrayList();
                if (!(criteria.get("criteria") instanceof List)) {
                    throw new Exception("Invalid AdvancedCriteria structure - expected a List");
                }

                // call recursively for sub-structure
                for (Iterator i = ((List)criteria.get("criteria")).iterator(); i.hasNext();) {
                    Object subObj = i.next();
                    if (!(subObj instanceof Map)) {
                        throw new Exception("Invalid AdvancedCriteria structure - expected a Map");
                    }
                    normSubCrit.add(normalizeAdvancedCriteria((Map)subObj, true));
                }

                norm.put("criteria", normSubCrit);

                return norm;

            } else if (canNormalize.contains(criteria.get("operator"))) {
                String operator = (String)criteria.get("operator");

                // A List value is expanded into one criterion per element. For example, equals
                // with ["a","b"] becomes an "or" of equals "a" and equals "b". notEqual with the
                // same list becomes an "and".
                if (criteria.get("value") instanceof List) {
                    Iterator i = ((List)criteria.get("value")).iterator();

                    if (i.hasNext()) {
                        List normSubCrit = new ArrayList();
                        //negated operators selecting from multiple values require "and" between criteria
                        // (e.g. "Everything but IDs "111", "222", "333") - non-negated require "or" between
                        // criteria (e.g. "Just IDs "111","222", "333")
                        norm.put("operator", negated.contains(operator)
                                ? "and"
                                : "or");

                        while (i.hasNext()) {
                            Map normSubCriterion = new HashMap();
                            normSubCriterion.put("fieldName", criteria.get("fieldName"));
                            normSubCriterion.put("operator", operator);
                            normSubCriterion.put("value", i.next());
                            normSubCrit.add(normSubCriterion);
                        }
                        norm.put("criteria", normSubCrit);
                        return norm;
                    } else {
                        //degenerate condition where the value list is empty
                        norm.put("operator", operator);
                        norm.put("fieldName", criteria.get("fieldName"));
                        norm.put("value", null);
                    }
                } else {
                    return criteria;
                }
            } else {
                return criteria;
            }

            return norm;
        } else {                    //not advanced
            return criteria;
        }
    } // normalizeAdvancedCriteria(Map, boolean)

	/** @copyDetails IDataSource#allowAdvancedCriteria() */
	public boolean allowAdvancedCriteria() {
		Object obj = this.dsConfig.get("allowAdvancedCriteria");

		return DataUtils.asBoolean(obj, this.getDefaultAllowAdvancedCriteria());
	}

	/**
	 * Returns the default "allowAdvancedCriteria" setting for this DS type if the setting is
	 * not specifically defined in the config.
	 */
	protected boolean getDefaultAllowAdvancedCriteria() {
		return true;
	}



	//-------------------------------------------------------------------------------------------------------------
	// operationTypes (fetch, add, update, etc).
	//-------------------------------------------------------------------------------------------------------------

	public static boolean isModificationOperation(String operationType) {
		if (!isAdd(operationType)
			&& !isRemove(operationType)
			&& !isUpdate(operationType)
			&& !("replace".equals(operationType)))
		{
			   return false;
		}
		return true;
	}

	public boolean isModificationOperation(String opType, String opId) {

		// Check for "traditional" modification operations.
		if (isModificationOperation(opType)) {
		    return true;
		}

		// An operation binding with sqlType 'update' is also a write operation.
		Map opBinding = this.getOperationBinding(opType, opId);
		if (opBinding != null && "update".equals(opBinding.get("sqlType"))) {
		    return true;
		}

		// No more checks, return false.
		return false;

	}

	public static boolean isFetch(String opType) {
		if (!"fetch".equals(opType)
			&& !"select".equals(opType)
			&& !"filter".equals(opType)) {
			   return false;
		   }
		return true;
	}

	public static boolean isAdd(String opType) {
		if (!"add".equals(opType)
			&& !("insert".equals(opType))) {
			   return false;
		   }
		return true;
	}

	public static boolean isRemove(String opType) {
		if (!"remove".equals(opType)
			&& !("delete".equals(opType))) {
			   return false;
		   }
		return true;
	}

	public static boolean isUpdate(String opType) {
		   return "update".equals(opType);

	}

	public static boolean isDownload(String opType) {
		if (!"downloadFile".equals(opType)
		 && !"viewFile".equals(opType)) {
			return false;
		}
		return true;
	}

	public static boolean isCustom(String opType) {
		return "custom".equals(opType);
	}

	public static boolean isCrud(String opType) {
		if (!isAdd(opType) && !isFetch(opType) && !isUpdate(opType) && !isRemove(opType)) {
			return false;
		}
		return true;
	}

	public static boolean isAddOrUpdate(String opType) {
		if (!isAdd(opType) && !isUpdate(opType)) {
			return false;
		}
		return true;
	}

	public static boolean isValidate(String opType) {
	       return "validate".equals(opType);
	}


	//-------------------------------------------------------------------------------------------------------------
	// Streaming DS support
	//-------------------------------------------------------------------------------------------------------------

	/** @copyDetails IDataSource#getID() */
	public String getID() {
		return this.getName();
	}

	public boolean hasNextRecord(DSResponse response) throws StreamingResponseException {
		throw new StreamingResponseException("Streaming is not supported by this DataSource type");
	}

	public Map streamNextRecord(DSResponse response) throws StreamingResponseException {
		throw new StreamingResponseException("Streaming is not supported by this DataSource type");
	}

    public Object streamNextRecordAsObject(DSResponse response) throws StreamingResponseException {
        throw new StreamingResponseException("Streaming is not supported by this DataSource type");
    }

	//-------------------------------------------------------------------------------------------------------------
	// Caching and streaming support.
	//-------------------------------------------------------------------------------------------------------------

	/** @copyDetails IDataSource#getEndGap() */
	public int getEndGap() {

		Object fromConfig = this.dsConfig.get("endGap");
		if (fromConfig == null) {
			// With no endGap in the config the default is 20. A String value is parsed, and a
			// non-numeric value throws NumberFormatException.
			return 20;
		}

		// Did the developer put this value in the DS as a String?
		if (fromConfig instanceof Integer) {
			return ((Integer)fromConfig).intValue();
		} else	{
			return Integer.parseInt(fromConfig.toString());
		}
	}

	/** @copyDetails IDataSource#getLookAhead() */
	public int getLookAhead() {

		// Sanity check.
		Object fromConfig = this.dsConfig.get("lookAhead");
		if (fromConfig == null) {
			// With no lookAhead in the config the default is 1; a String value is parsed in the
			// same way.
			return 1;
		}

		// Did the developer put this value in the DS as a String?
		if (fromConfig instanceof Integer) {
			return ((Integer)fromConfig).intValue();
		} else	{
			return Integer.parseInt(fromConfig.toString());
		}
	}


	//-------------------------------------------------------------------------------------------------------------
	// Misc.
	//-------------------------------------------------------------------------------------------------------------

	/** @copyDetails IDataSource#getPrimaryKey() */
	public String getPrimaryKey() {
		List pks = this.getPrimaryKeys();
		// Only the first primary key is returned. With a composite key the others are ignored.
		if (pks == null || pks.size() == 0 || pks.get(0) == null) {
			return null;
		} else {
			return pks.get(0).toString();
		}
	}

	/** @copyDetails DataSource#getLookupKey()  */
	public String getLookupKey() {
		List pks = this.getLookupKeys();
		if (pks == null || pks.size() == 0 || pks.get(0) == null) {
			return null;
		} else {
			return pks.get(0).toString();
		}
	}

	/** @copyDetails IDataSource#getPrimaryKeys() */
	public List getPrimaryKeys() {
		return new ArrayList(); // Default is no primary key - to be overridden by subclasses.
	}

	/** @copyDetails DataSource#getLookupKeys() */
	public List getLookupKeys() {
		return new ArrayList(); // Default is no lookup key - to be overridden by subclasses.
	}


	//-------------------------------------------------------------------------------------------------------------
	// Get Properties from a bean
	//-------------------------------------------------------------------------------------------------------------

	/** @copyDetails IDataSource#getProperties(Object) */
	public Map getProperties(Object obj) {
		return this.getProperties(obj, true, true);
	}

	public Map getProperties(Object obj, boolean dropExtraFields, boolean dropIgnoredFields) {
		return this.getProperties(obj, null, dropExtraFields, dropIgnoredFields);
	}

	/** @copyDetails IDataSource#getProperties(Object, boolean, boolean, ValidationContext)  */
	public Map getProperties(Object obj, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext) {
		return this.getProperties(obj, null, dropExtraFields, dropIgnoredFields, validationContext);
	}

	/** @copyDetails IDataSource#getProperties(Object, Collection) */
	public Map getProperties(Object obj, Collection propsToKeep) {
		return this.getProperties(obj, propsToKeep, false, false);
	}

	/** @copyDetails IDataSource#getProperties(Object, Collection, ValidationContext) */
	public Map getProperties(Object obj, Collection propsToKeep, ValidationContext validationContext) {
		return this.getProperties(obj, propsToKeep, false, false, validationContext);
	}


	/** @copyDetails IDataSource#getProperties(Object, Collection, boolean, boolean) */
	public Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields) {
		return this.getProperties(obj, propsToKeep, dropExtraFields, dropIgnoredFields, null);
	}

	/** @copyDetails IDataSource#getProperties(Object, Collection, boolean, boolean, ValidationContext)  */
	public Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields,
			ValidationContext validationContext) {
		return getProperties(obj, propsToKeep, dropExtraFields, dropIgnoredFields, validationContext, null);
	}

	public Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields,
			ValidationContext validationContext, List recursedList) {
		return getProperties(obj, propsToKeep, dropExtraFields, dropIgnoredFields, validationContext, recursedList, null);
	}



	public Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields, 
			ValidationContext validationContext, List recursedList, Collection propsToDrop) {

		if (obj == null)
			return null;

		// initialize the recursion prevention list if not passed in
		if (recursedList == null)
			recursedList = new ArrayList();
		else
			recursedList = new ArrayList(recursedList);

		// If we've encountered this object before in the list then we're looping, just return null for this recursion
		if (DataUtils.containsByReference(recursedList, obj)) {
			log.log(2, 2,
				obj.getClass().getName() + " contains a (potentially indirect) looping reference to itself.  " +
				"Returning null for recursed value.");
			return null;
		}

		// Add this one to the list so no more direct recursion occurs
		recursedList.add(obj);

		// State tracking variables.
		JXPathContext context = null;
		List tryAsBean = null;				// Property names we'll try to get as bean properties.
		Map ignoredFields = new HashMap();	// Field names dropped as ignored.
        List hadRelation = null;			// Field names whose values we've gotten as relation fields.
        List hadXPath = null;                 // Field names whose values we've gotten via valueXPath.
		LinkedHashMap result = new LinkedHashMap();		// the result data structure
		Config config = null;
        boolean recordIsPlainMap = false;

        // Summary and consolidated-output records are plain Maps: don't use valueXPath or relations for them
        if (validationContext != null && validationContext.getDsRequest() != null && obj instanceof Map) {
            recordIsPlainMap = validationContext.getDsRequest().isSummary();

            if (!recordIsPlainMap)
                recordIsPlainMap = validationContext.getDsRequest().getConsolidatedOutputs() != null && validationContext.getDsRequest().getConsolidatedOutputs().size() > 0;
            if (!recordIsPlainMap)
                recordIsPlainMap = validationContext.getDsRequest().getSummaryFunctionFields() != null &&
                        validationContext.getDsRequest().getSummaryFunctionFields().size() > 0;
        }

        // Loop through all of the known fieldNames.
		List fieldNames = getFieldNames(false);
		for (Iterator i = fieldNames.iterator(); i.hasNext();) {
			String fieldName = (String) i.next();

			if (propsToKeep != null && !propsToKeep.contains(fieldName)) {
                continue;
            }

			//Here we process properties to drop from transformation.
			if (propsToDrop != null && propsToDrop.contains(fieldName)) {
				continue;
			}
			DSField field = this.getField(fieldName);
            RelationFieldInfo relationFieldInfo = relationFields != null ? relationFields.get(fieldName) : null;

			//
			// Handle "ignore: true"
			//
			if (dropIgnoredFields && DataUtils.getBoolean(field, "ignore")) {
				ignoredFields.put(fieldName, "ignore");

			}

			//	Drop fields marked as "unknownType"
			else if (dropExtraFields && DataUtils.getBoolean(field, "unknownType")) {
				Map fields = (Map)this.dsConfig.get("fields");

				if (!fields.containsKey(fieldName)) {
				}
			}

            else if (handlesRelations() && relationFieldInfo != null && !recordIsPlainMap && !(obj instanceof Map)) {
                if (relationFieldInfo != null) {
                    // do extraction of relationship field
                    try {
                        result.put(fieldName
                                , getRelationFieldValue(relationFieldInfo, obj, recursedList, validationContext));
                        if (hadRelation == null) {
                            hadRelation = new ArrayList();
                        }
                        hadRelation.add(fieldName);
                    } catch (Exception e) {
                        log.log(2, 2,
                                "Couldn't get value for property '" + fieldName +
                                        "' for datasource '" + this.getName() + "' - ignoring. " +
                                        "Actual error: " + DataUtils.getStackTrace(e));
                    }
                }
            }

			//
			// Handle the "valueXPath" setting of this field, which declares exactly how the value
			// of this property is retrieved.
			//
			else {
				String valueXPath = field.getValueXPath();

				if (valueXPath != null && !recordIsPlainMap) { //Do not use xpath if we need to take the field from the Map

                    //add the field to the list of fields that were gotten via valueXPath.
                    if (hadXPath == null) {
                        hadXPath = new ArrayList();
                    }
                    hadXPath.add(fieldName);

					// One JXPathContext is shared by all valueXPath fields of this record, created
					// on the first field that needs it.
					if (context == null)
						context = JXPathContext.newContext(obj);

					// Always use lenient setting so "undefined" values aren't handled as fatal
					context.setLenient(true);

					// Extra validation is on only while the JXPath calls run. The finally block
					// below switches it off even when an evaluation throws, so later unrelated
					// JXPath use is not affected.
					JXPathBeanPointer.enableAdditionalValidation();

					// Always be sure to disable extra validation no matter what happens.
					try {
                        Object value = null;

                        // A multiple field collects every node the path matches. When nothing
                        // matches, the value stays null rather than an empty list.
                        if (field.isMultiple()) {
                            //getting value by iteration to support xpath in multiple values
                            List valueList = null;
                            for (Iterator valueIterator = context.iterate(valueXPath); valueIterator.hasNext();) {
                                if (valueList == null) {
                                    valueList = new ArrayList();
                                }
                                valueList.add(valueIterator.next());
                            }
                            value = valueList;
                        } else {
                            value = context.getValue(valueXPath);
                        }

                        //getting a sub-DataSource for the field type
                        IDataSource subDS = null;
                        if (validationContext != null)
                            subDS = validationContext.getType(field.getType());
                        else
                            subDS = this.getDataSourceManager().get(field.getType(), null);
                        //the sub-DataSource will be null if the type is not a DataSource
                        if (subDS != null)
                            value = getSubValue(subDS, field, value, dropExtraFields, dropIgnoredFields, validationContext, recursedList);

                        result.put(fieldName, value);

                    } catch (Exception e) {
						log.log(2, 2,
								"Couldn't get value at valueXPath: " + valueXPath +
								" for datasource: " + this.getName() +
								" - ignoring.  Actual error: " + e.toString(), e);
					}
					finally {
						JXPathBeanPointer.disableAdditionalValidation();
					}

				}

				// No XPath declared in the config, so try to get the value as a bean property.
				else {

					if (tryAsBean == null) {
                        tryAsBean = new ArrayList();
					}

					tryAsBean.add(fieldName);
				}
			}
        } // for (fieldNames)


		//
		// Get the remaining values from the bean (or Map) and merge them into the result.
		//
		if (!dropExtraFields || tryAsBean != null || propsToKeep != null) {
			Map beanValues = null;

			if (!(obj instanceof Map)) {
					try {
						if (propsToKeep != null) {

							// Remove the fields retrieved via valueXPath.
							if (hadXPath != null) {
                                // copy in case propsToKeep is unmodifiable
                                propsToKeep = new ArrayList(propsToKeep);
								propsToKeep.removeAll(hadXPath);
							}

							// Remove the relation fields.
							if (hadRelation != null) {
                                // copy in case propsToKeep is unmodifiable
                                propsToKeep = new ArrayList(propsToKeep);
                                propsToKeep.removeAll(hadRelation);
							}

                            beanValues = DataUtils.getProperties(obj, propsToKeep);
						}

						else {

							//
							// Remove from the list of valueXPath properties.
							//
							if (hadXPath != null && tryAsBean != null) {
                                tryAsBean.removeAll(hadXPath);
							}

							//
							// Remove from the list of relation properties.
							//
							if (hadRelation != null && tryAsBean != null) {
                                tryAsBean.removeAll(hadRelation);
							}

							if (dropExtraFields) {
								beanValues = DataUtils.getProperties(obj, tryAsBean);
                            }

							// Not dropping extra fields, so get all bean properties except the ignored, valueXPath and relation fields.
							else {
								// With extra fields kept, every readable bean property is taken
								// except the ignored, valueXPath and relation fields, so
								// properties not declared in the DataSource are also returned.
								Set properties = DataUtils.getPropertyDescriptors(obj).keySet();

								if (ignoredFields != null) {
									properties.removeAll(ignoredFields.keySet());
								}

								if (hadXPath != null) {
                                    properties.removeAll(hadXPath);
							    }

								if (hadRelation != null) {
                                    properties.removeAll(hadRelation);
								}

								beanValues = DataUtils.getProperties(obj, properties);

							}

						}

					} catch (Exception e) {
						log.log(2, 2,
								"Couldn't get values: " + tryAsBean + " for datasource: " +
								this.getName() + " - ignoring.  Actual error: " + e.toString());
						beanValues = new HashMap();
					}
			}
			else {
				beanValues = new HashMap();
			}

			//
			// For values of DataSource-typed fields, get their properties from the sub-DataSource.
			//
			for (Iterator i = beanValues.keySet().iterator(); i.hasNext();) {
				String key = i.next().toString();

				if (propsToDrop != null && propsToDrop.contains(key)) {
					i.remove();
				} else {

					DSField field = this.getField(key.toString());

					if (field != null) {

						//If the value is an IToJSON, do not process it
						if (!(beanValues.get(key) instanceof IToJSON)) {

							try {
								IDataSource subDS;
								if (validationContext != null) {
                                    subDS = validationContext.getType(field.getType());
                                } else {
                                    subDS = this.getDataSourceManager().get(field.getType(), null);
                                }


								if ( subDS != null ) {
									Object value = getSubValue(subDS, field, beanValues.get(key), dropExtraFields, dropIgnoredFields, validationContext, recursedList);
									beanValues.put(key, value);
								}
							}
							catch (Exception e) {
								log.log(2, 2,
										"Error looking for sub-DataSource " + field.getType() +
										" in datasource: " + this.getName(), e);
							}
						}
					}
				}
			}

			// A Map record is read by key. With propsToKeep given, only those keys are read. When
			// extras are dropped, only the declared fields not yet handled are read. Otherwise
			// every key except the ignored fields is read.
			if (obj instanceof Map) {
				Iterator i = null;
				if (propsToKeep != null) {
					i = propsToKeep.iterator();
				} else if (dropExtraFields) {
					i = tryAsBean.iterator();
				} else {
				   i = DataUtils.mapDisjunction((Map)obj, ignoredFields).keySet().iterator();
				}

				while (i.hasNext()) {
					Object key = i.next();

					if (propsToDrop != null && propsToDrop.contains(key)) {
						continue;
                    }
					else
						if (beanValues.get(key) == null) {
							Object value = ((Map)obj).get(key);
							DSField field = this.getField(key.toString());

							if (field != null) {

								//If the value is an IToJSON, do not process it
								if (!(value instanceof IToJSON)) {

									try {
										IDataSource subDS;
										if (validationContext != null) {
			                                subDS = validationContext.getType(field.getType());
			                            } else {
			                                subDS = this.getDataSourceManager().get(field.getType(), null);
			                            }


										if ( subDS != null ) {
											value = getSubValue(subDS, field, value, dropExtraFields, dropIgnoredFields, validationContext, recursedList);
										}
									}
									catch (Exception e) {
										log.log(2, 2,
												"Error looking for sub-DataSource " + field.getType() +
												" in datasource: " + this.getName(), e);
									}
								}
							}
							if (value != null) {
								beanValues.put(key, value);
                            }
						}
				}
			}
			else // try to get missing properties with a generic getter
				if (DataSource.config.getBoolean("supportDynamicBeans", false) &&
					tryAsBean != null && dropExtraFields) {
					try {
						Method getter = Reflection.findMethod(obj, "get");
						if (getter != null) {
							for (Iterator i = tryAsBean.iterator(); i.hasNext();) {
								String propertyName = (String)i.next();
								if (beanValues.get(propertyName) == null) { //Do not override value got by bean getters
									Object[] params = { propertyName };
									Object value = getter.invoke(obj, params);
									DSField field = this.getField(propertyName.toString());
									if (field != null) {

										//If the value is an IToJSON, do not process it
										if (!(value instanceof IToJSON)) {

											try {
												IDataSource subDS;
												if (validationContext != null) {
													subDS = validationContext.getType(field.getType());
												} else {
													subDS = this.getDataSourceManager().get(field.getType(), null);
												}


												if ( subDS != null ) {
													value = getSubValue(subDS, field, value, dropExtraFields, dropIgnoredFields, validationContext, recursedList);
												}
											}
											catch (Exception e) {
												log.log(2, 2,
														"Error looking for sub-DataSource " + field.getType() +
														" in datasource: " + this.getName(), e);
											}
										}
									}
									if (value != null) {
										beanValues.put(propertyName, value);
                                    }
								}
							}

						}
					} catch (Exception e) {
						// NoSuchMethodException means the object has no generic getter, which is
						// an expected case and so is not logged.
						if (!(e instanceof NoSuchMethodException)) {
							log.log(2, 2,
									"Error trying to mine dynamic bean.  Actual error: " + e.toString());
						}
					}
				}

			// Remove the valueXPath fields, which have already been handled.
			if (hadXPath != null) {
				// Values fetched via valueXPath are already in the result. Removing them from
				// beanValues keeps the bean read from adding them again.
				for (Iterator it = hadXPath.iterator(); it.hasNext();) {
					Object key = it.next();
					if (hadXPath.contains(key)) {
						beanValues.remove(key);
                    }

				}
            }

			// Earlier entries win: relation and valueXPath values put into the result first are
			// not replaced by plain bean values.
			DataUtils.putAllNotPresent( result, beanValues );
		}

		//
		// Post-process the values: Date handling and encoding of binary fields.
		//
		for (Iterator i = fieldNames.iterator(); i.hasNext();) {
			String fieldName = (String)i.next();
			Object value = result.get(fieldName);

			if (value != null && value instanceof Date &&
				!(value instanceof Date) &&
				!(value instanceof Date)) {

						DSField field = this.getField(fieldName);

						String fieldType = null;

						try {
						    BasicDataSource bds_this = (BasicDataSource)this;
							fieldType = bds_this.getSimpleBaseType(field.getType());

							if ("date".equals(fieldType) &&
								!bds_this.simpleTypeInheritsFrom(field.getType(), "datetime") &&
								!bds_this.simpleTypeInheritsFrom(field.getType(), "dateTime")) {

								value = new Date(((Date)value).getTime());
								result.put(fieldName, value);
							}

							else if ("time".equals(fieldType)) {
								value = new Date(((Date)value).getTime());
								result.put(fieldName, value);
							}
						} catch ( Exception e ) {
							log.log(2, 2,
									"Unable to look up simpleBaseType for field: " + fieldName, e);
							continue;
						}
			}

			// Encoding values if necessary
			else if (validationContext != null && validationContext.getEncodeBinaryFields()) {
				DSField field = this.getField(fieldName);
				if (field != null && field.shouldEncodeInResponse()) {
					// A File is opened as a stream so it can be base64-encoded like any other
					// InputStream. If the file cannot be opened, the field keeps its original
					// value in the result.
					if (value instanceof File) {
						try {
							value = new FileInputStream((File) value);
						} catch (FileNotFoundException ex) {
							log.log(2, 2
									, "Failed to open file " + ((File) value).getName() + ". Skipping.", ex);
							value = null;
						}
					}
					// Do we now have a valid InputStream instance (either originally or resolved just above) ?
					if (value instanceof InputStream) {
						try {
							String encoded = DataUtils.base64Encode((InputStream) value);
							result.put(fieldName, encoded);
						} catch (Exception ex) {
							log.log(2, 2, "Failed to read from input stream. Skipping.", ex);
						}
                    } else if (value instanceof byte[]) {
                        String encoded = DataUtils.base64Encode((byte[]) value);
                        result.put(fieldName, encoded);

                    } else if (value instanceof Byte[]) {
                        // Byte[] is unboxed element by element into byte[] before encoding. A null
                        // element would throw at this point.
                        byte[] work = new byte[((Byte[])value).length];
                        for (int j = 0; j < work.length; j++) {
                            work[j] = ((Byte[])value)[j];
                        }
                        String encoded = DataUtils.base64Encode(work);
                        result.put(fieldName, encoded);
                    }
                }
            }
		}

		return result;
	}

	public Map getBuiltinType(String typeID) throws Exception {

		if (typeID == null) {
			return null;
		}

		return this.dataSourceManager.getBuiltinType(typeID);
	}

	private Object getSubValue(IDataSource subDS, DSField field, Object value, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext, List recursedList) {
		// dropExtraFields for sub-values comes from the sub-DataSource
		dropExtraFields = subDS.dropExtraFields();

		if (value == null) {
			return null;
        }

		// A JSONFilter wrapping a Collection is expanded item by item. Each item keeps the same
		// bean filter, so the filter applies to every element rather than to the collection as a
		// whole.
		if (value instanceof JSONFilter && ((JSONFilter) value).getObj() instanceof Collection) {

			JSONFilter filter = (JSONFilter) value;
			List list = new ArrayList();
			Collection valueCollection = (Collection) filter.getObj();
			for (Iterator i = valueCollection.iterator(); i.hasNext();) {
				Object item = i.next();
				IBeanFilter beanFilter = filter.getBeanFilter();
				Map record = subDS.getSubProperties(new JSONFilter(item, beanFilter), dropExtraFields, dropIgnoredFields, validationContext, recursedList);
				list.add(record);
			}
			return list;
		}

		// For a java Collection or a multiple field, pull out a list
		if ( value instanceof Collection || field.getBoolean("multiple") ) {
			List list = new ArrayList();
            if (value instanceof Collection) {
                for (Iterator i = ((Collection)value).iterator(); i.hasNext();) {
                    Map record = subDS.getSubProperties(i.next(), dropExtraFields, dropIgnoredFields, validationContext, recursedList);
                    list.add(record);
                }

                return list;
            }

            // support Map as a sub Collection
            else if (value instanceof Map) {
                Iterator i = ((Map)value).keySet().iterator();
                Map map = new HashMap();

                for (;i.hasNext();) {

                    Object key = i.next();

                    Object mapValue = ((Map)value).get(key);
                    // Simple values inside a Map are kept as they are; only complex values are
                    // turned into sub-records.
                    if (isSerializable(mapValue)) {
                        map.put(key, mapValue);
                        continue;
                    }

                    Map record = subDS.getSubProperties(mapValue, dropExtraFields, dropIgnoredFields, validationContext, recursedList);
                    map.put(key, record);
                }
                return map;
            }

            else {
                list.add( subDS.getSubProperties( value, dropExtraFields, dropIgnoredFields, validationContext, recursedList ) );
				return list;
			}
		}
		else {
			return subDS.getSubProperties( value, dropExtraFields, dropIgnoredFields, validationContext, recursedList );
		}
	}

	//-------------------------------------------------------------------------------------------------------------
	// Set Properties to a bean
	//-------------------------------------------------------------------------------------------------------------

	/** @copyDetails IDataSource#setProperties(Map, Object) */
	public Object setProperties(Map properties, Object target) {
		return this.setProperties( properties, target, null, true);
	}

    public Object setProperties(Map properties, Object target, DSRequest dsRequest) {
        return this.setProperties( properties, target, dsRequest, true);
    }


	/**
	 * @copyDetails IDataSource#setProperties(Map, Object, DSRequest, boolean)
	 */
	public Object setProperties(Map properties, Object target, DSRequest dsRequest, boolean clearContext) {
		// Sanity check.
		if (properties == null) {
			properties = new HashMap();
        }


		JXPathContext context = null;
		Map tryAsBean = null; // The property values we'll try to set as bean properties.
		Map adaptedProperties = new HashMap(); // Adapted property values.

		for (Iterator i = properties.keySet().iterator(); i.hasNext();) {
			String fieldName = (String)i.next();
			DSField field = this.getField(fieldName);
			if (field == null) {
				continue; // No name match in the DSField's.
			}
			Object value = properties.get(fieldName);

			// Relation fields
            if (handlesRelations() && relationFields != null && relationFields.containsKey(fieldName)) {
                RelationFieldInfo relationFieldInfo = relationFields.get(fieldName);
				if (relationFieldInfo != null) {
					// do update of relationship field
					try {
                        setRelationFieldValue(relationFieldInfo, target, value);

					} catch (Exception e) {
						log.log(2, 2,
								"Couldn't set property '" + fieldName + "' for datasource '" + this.getName() +
								"'. Actual error: " + DataUtils.getStackTrace(e));
					}
				}
				continue;
			}

			 // The write path takes precedence, and the read valueXPath is used when no write path
			 // is set.
			 String valueXPath = field.getValueWriteXPath();
			 valueXPath = valueXPath != null ? valueXPath :field.getValueXPath();

			if (valueXPath == null) {
				// No valueXPath, so set this property as a bean property.
				if (tryAsBean == null) {
					tryAsBean = new HashMap();
				}
				// Only Collection and Map values are adapted to the setter's parameter type, for
				// example to build the declared element type. Scalars are passed unchanged to
				// DataUtils.setProperties.
				if ((value instanceof Collection) ||
					value instanceof Map) {
						try {
							PropertyDescriptor pd = null;
                            try {
                                pd = new PropertyDescriptor(fieldName, target.getClass());
                            } catch (IntrospectionException ex) {
                              // no such property - carry on without adapting
                            }
							if (pd != null) {
								value = adaptValue(pd, field, value, dsRequest);

								adaptedProperties.put( fieldName, value );
							}
						} catch (Exception e) {
							log.log(2, 2,
									"Exception trying to adapt collection/map: " + fieldName +
									" for datasource: " + this.getName() + ".  Actual error: " + e.toString());
						}
				}

				tryAsBean.put( fieldName, value );
			}

			// A valueXPath is declared for this property, so set it using the context.
			else {

				// One JXPathContext per call, created when first needed.
				if (context == null) {
					context = JXPathContext.newContext(target);
					context.setFactory(JXPathContextObjectFactory.getInstance() );
				}
				// Create the parent path of the value, if there is one.
				if ( valueXPath.contains("/") ) {
					try {
						context.createPath(valueXPath.substring(0, valueXPath.lastIndexOf("/")) );
					} catch (Exception e) {
						log.log(2, 2,
								"Exception trying to create path for valueXPath: " + valueXPath +
								" for datasource: " + this.getName() + ".  Actual error: " + e.toString());
					}
				}

				//
				// If the pointer is a bean property pointer, adapt the value to the property type.
				//
				Object adaptedValue = value;
				try{
					// Adaptation needs the actual bean and property name behind the path. Only
					// bean properties are adapted; for other pointer types the raw value is set.
					Pointer p = context.getPointer(valueXPath);
					if (p instanceof BeanPropertyPointer) {
						BeanPropertyPointer bpp = (BeanPropertyPointer)p;
						Object bean = ((BeanPropertyPointer)p).getBean();

						PropertyDescriptor pd = new PropertyDescriptor(bpp.getPropertyName(), bean.getClass());

						if (pd != null) {
							adaptedValue = adaptValue(pd, field, value, dsRequest);

						}
					}
				} catch (Exception e) {
					log.log(2, 2,
							"Exception trying to adapt value for valueXPath: " + valueXPath +
							" for datasource: " + this.getName() + ".  Actual error: " + e.toString());
				}


				//
				// Set the (potentially adapted) value at the xpath.
				//
				try {
					context.setValue(valueXPath, adaptedValue);
				} catch (Exception e) {
					log.log(2, 2,
							"Couldn't set value at valueXPath: " + valueXPath +
							" for datasource: " + this.getName() + " - ignoring.  Actual error: " + e.toString());
				}
			}
		}


		// Put the adapted values into the properties and the tryAsBean map.
		for ( Iterator i = adaptedProperties.keySet().iterator(); i.hasNext(); ) {
			Object key = i.next();
			properties.put(key, adaptedProperties.get(key) );
			tryAsBean.put(key, adaptedProperties.get(key) );
		}

		if(tryAsBean != null)
			try
		{
				DataUtils.setProperties( this.dataSourceManager, tryAsBean, target, this, null, clearContext);

		} catch (Exception e) {
				log.log(2, 2,
						"Exception trying to set properties for datasource: " + this.getName() +
						" from: " + tryAsBean + " to: " + target + ". Actual error: " + e.toString() );
				e.printStackTrace();
		}


		return target;
	}

	/**
	 * Adapts the passed property value to the type of the property's setter.
	 *
	 * @param pd The Bean Property Descriptor for the property we want to use.
	 * @param field The DSField from the ds that we're trying to convert to something java-usable.
	 * @param value The value we're trying to coerce or adapt to the correct Java/bean object type.
	 *
	 * @throws Exception If we couldn't find or invoke the getters/setters
	 * @return Object
	 */
	private Object adaptValue(PropertyDescriptor pd, DSField field, Object value, DSRequest dsRequest)
		throws Exception {

		Class javaClass = null;
		Class javaCollectionClass = null;
		Class javaKeyClass = null;
		// Java classes declared on the field override the derived ones.
		try {
			javaClass = this._getPropertyJavaClass(field.getName(), field, value);

			String	typeName = field.getProperty("javaCollectionClass");
			if (typeName != null) {
				javaCollectionClass = Reflection.classForName(typeName);
			}

			typeName = field.getProperty("javaKeyClass");
			if (typeName != null) {
				javaKeyClass = Reflection.classForName(typeName);
			}
		} catch (Exception e) {
			log.log(2, 2 ,e.getClass().getName() + " " + e.getMessage() +
					" encountered " +
					"whilst trying to derive Java classes from override class names for DataSource '" +
					this.getName() + "', field name '" + field.getName() + "'");
		}

		Method method = pd.getWriteMethod();
		Class[] argTypes = method.getParameterTypes();

		List genericInfo = VersionSafeChecker.getGenericParameterTypes( method );
		VersionSafeChecker.GenericParameterNode targetGenericInfo = null;
		if ((genericInfo != null) && (genericInfo.size() > 0)) {
			targetGenericInfo = (VersionSafeChecker.GenericParameterNode)genericInfo.get(0);
		}
		// When the first generic node describes the parameter type itself, its child is used, so
		// adaptation is driven by the element or type-argument info. For example, for List<Foo> it
		// is driven by Foo.
		if ((targetGenericInfo != null) && (targetGenericInfo.getClassByIndex(0) == argTypes[0])) {
			// The root node describes the parameter type itself, so use its child node
			targetGenericInfo = targetGenericInfo.getChildNode();
		}

		// value must be non-null here. This method is only reached with Collection or Map values
		// or from the xpath branch.
		ReflectionArgument reflectionArg = new ReflectionArgument( value.getClass(), value, true, true );

		if (argTypes.length > 0) {
            //get typeDS if any
            String fieldType = field.getType();
            IDataSource subDataSource = fieldType == null ? null : this.getDataSourceManager().get(fieldType, dsRequest);
            value = Reflection.adaptValue(this.dataSourceManager, argTypes[0], targetGenericInfo, reflectionArg, null,
                    subDataSource, javaClass, javaCollectionClass, javaKeyClass, dsRequest);
		}
        return value;
	}


	/** Indicates if the value is of a simple type (String, Number, Boolean, Date) */
	private boolean isSerializable(Object obj) {
		if (obj instanceof String ||
				obj instanceof Number ||
				obj instanceof Boolean ||
				obj instanceof Date) {
			return true;
        }
		return false;
	}

	/** @copyDetails IDataSource#dropExtraFields() */
	public boolean dropExtraFields() {
		Boolean dropExtraFields = (Boolean)dsConfig.get("dropExtraFields");

		// Default is to drop extra fields
		if (dropExtraFields == null || dropExtraFields) {
			return true;
		}
		else {
			return false;
		}
	}



	//-------------------------------------------------------------------------------------------------------------
	// Sub-property Manipulation.
	//-------------------------------------------------------------------------------------------------------------

	/**
	 * @copyDetails IDataSource#getSubProperties(Object, boolean, boolean, ValidationContext, List)
	 */
	public Map getSubProperties(Object value, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext, List recursedList) {

		//the subvalue transformed to a record
		Map record = null;

		JSONFilter filter = null;
		IBeanFilter beanFilter = null;

		if (value instanceof JSONFilter) {
			filter = (JSONFilter)value;
			value = filter.getObj();
			beanFilter = filter.getBeanFilter();
		}

		try {

			if (beanFilter instanceof IContextBeanFilter) { //Process a context filter
				record = ((IContextBeanFilter)beanFilter).filter(value, validationContext);
			} else if (beanFilter != null) { //Process a code filter
				record = beanFilter.filter(value);
			} else { //Getting standard properties
				record = this.getProperties(value, null, dropExtraFields, dropIgnoredFields, validationContext, recursedList);
			}
		} catch (Exception e) {
			log.log(2, 2,
					"Error trying to get sub-object properties", e);
		}

		return record;

	}

	public void _clearConvertedProperties() {

	}


	/** @copyDetails IDataSource#getConfig() */
	public Map getConfig() {
		return this.dsConfig;
	}

	protected DataSource getSuper() {
		return null;
	}
	public DataSource getAutoDeriveDS() {
		return null;
	}


	/** @copyDetails DataSource#_getPropertyJavaClass(String, DSField, Object)  */
	public Class _getPropertyJavaClass(String propertyName, DSField field, Object value) throws Exception {
		// The converted class is cached per field, including a null result, so the javaClass
		// lookup runs once for each field.
		if (convertedProps.containsKey(field)) {
			return convertedProps.get(field);
		}
		Class c = getPropertyJavaClass(propertyName, field, value);
		convertedProps.put(field, c);
		return c;
	}

	/** @copyDetails DataSource#getPropertyJavaClass(String, DSField, Object)  */
	public Class getPropertyJavaClass(String propertyName, DSField field, Object value) throws Exception {
		if (field == null)
			return null;
		// Check for a java specific class
		String	typeName = field.getProperty("javaClass");
		if (typeName != null) {
			return Reflection.classForName(typeName);
		} else
			return null;
	}

	/** @copyDetails IDataSource#allRelationDataSourcesResolved() */
	public Boolean allRelationDataSourcesResolved() {
		return relationsResolved;
	}

	public void setRelationResolved(Boolean resolved) {
		relationsResolved = resolved;
	}

    /** @copyDetails DataSource#getEnumTranslateStrategy()  */
    public String getEnumTranslateStrategy() {
        return null;
    }

    /** @copyDetails DataSource#getEnumOrdinalProperty()  */
    public String getEnumOrdinalProperty(){
        return null;
    }

    /** @copyDetails DataSource#getEnumConstantProperty()  */
    public String getEnumConstantProperty(){
        return null;
    }

    /** @copyDetails DataSource#recordsFromXML(Map, Object) */
    public static Object recordsFromXML(Map props, Object data) throws Exception {
        return recordsFromXML(props, data, new ValidationContext(props));
    }

    /** @copyDetails DataSource#recordsFromXML(Map, Object, ValidationContext) */
    public static Object recordsFromXML(Map props, Object data, ValidationContext context) throws Exception {

        IDataSourceManager dsMan = (IDataSourceManager)props.get("datasource.manager");

		// iterate over LIST OR SINGLE ELEMENT
		if (data instanceof List) {
			return recordsFromXML(props, (List) data, context);
		}

		if (!(data instanceof Element)) {
			return data;
		}
		Element element = (Element)data;

		IDataSource ds = getElementType(element, context);

		if (ds == null) {
			// First, test for special cases.
			if ("true".equals(element.getAttribute("xsi:nil"))) {
				Object nilValue = null;
				return nilValue;
			} else if (!element.hasAttributes() && XML.getElementChildren(element).isEmpty()) {
				Object simpleValue = XML.toSimpleValue(element);
				return simpleValue;
			}

			// Otherwise use the generic Object type.
			ds = context.getType( "Object" );
		}

		Object result = ((DataSource) ds).toRecords(element, context);

		// A DataSource with a loadID refers to an existing DataSource: use that one's config.
		if ("DataSource".equals(ds.getName())) {
            String loadID = (String)((Map)result).get("loadID");
            if (loadID != null) {
                IDataSource refDS = null;
					try {
	                    refDS = dsMan.getDataSource(loadID, context.getDSRequest());
						if (refDS == null) {
	                    throw new Exception("Unable load DataSource reference by loadID: " + loadID);
						}
	                    result = refDS.getConfig();
					}
					finally {
						dsMan.freeDataSource(refDS);
					}
            }
        }

		// if we have validation errors, log them.
		if (context.hasErrors()) {
				Util.getLogger().log( 2, 2,
		                    "Validation errors validating a '" + ds.getName() + "':\n" + DataUtils.prettyPrint(dsMan, context.getErrors()));
		}

		if ( result instanceof Map ) {
			((DataSource)ds).setDataSourceManager(dsMan);
		}

		return result;
	}

	public void setDataSourceManager(IDataSourceManager dsMan) {
		this.dataSourceManager = dsMan;
	}

	public Object toRecords(Object data) throws Exception {
		return toRecords(data, new ValidationContext(this.dsConfig));
	}

	public Object toRecords(Object data, ValidationContext context) throws Exception {
		throw new Exception("This DataSource does not support validation");
	}

	public Object toRecord(Object data) throws Exception {
		return toRecord(data, new ValidationContext(this.dsConfig));
	}

	public Object toRecord(Object data, ValidationContext context) throws Exception {
		throw new Exception("This DataSource does not support validation");
	}

	public static IDataSource getElementType(Element element, ValidationContext context)
			throws Exception {
		if (element == null) {
			return null;
		}
		String tagName = element.getTagName();

		// An explicit constructor attribute takes priority over the element name.
		String constructor = element.getAttribute("constructor");
		IDataSource ds = context.getType( constructor );
		if (ds != null) {
			return ds;
		}

		// otherwise use the element name
		ds = context.getType( tagName );

		return ds;
	}

	/** @copyDetails DataSource#recordsFromXML(Map, List) */
	public static Object recordsFromXML(Map props, List elements) throws Exception {
        return recordsFromXML(props, elements, new ValidationContext(props));
    }

	/** @copyDetails DataSource#recordsFromXML(Map, List, ValidationContext) */
	public static Object recordsFromXML(Map props, List elements, ValidationContext context) throws Exception {

        List values = new ArrayList();
        for (Iterator e = elements.iterator(); e.hasNext();) {
            values.add(recordsFromXML(props, e.next(), context));
        }
        return values;
    }


	/**
	 * Factory method creating a DataSource from a configuration map.
	 *
	 * @param theConfig a DataSource configuration map.
	 * @param dsRequest the DsRequest.
	 *
	 * @return a DataSource object
	 * @throws Exception if there's an underlying problem.
	 */
	public static DataSource fromConfig(Map theConfig, DSRequest dsRequest) throws Exception {

		if (config.getBoolean("datasource.detect.bad.creation",false)) {
			Exception e = new Exception(
					"We are in DataSource.fromConfig() and we came through PoolableDataSourceFactory.makeUnpooledObject(), but did not come through DataSourceManager.getDataSource().  This could lead to concurrency problems!");
			StackTraceElement[] ste = e.getStackTrace();
			boolean ok = true;
			for (int i = 0; i < ste.length; i++) {
				if ("org.lordenor.datasource.DataSourceManager".equals(
						ste[i].getClassName()
						) &&
					"getDataSource".equals(
							ste[i].getMethodName()
							)) {
					ok = true;
				}
			}
			if (!ok) {
				if (config.getBoolean("datasource.reject.bad.creation",false)) {
					throw e;
				} else {
					Util.getLogger().log( 2, 2,
							"Potential concurrency problem", e);
				}
			}
		}

    	String dsType = DataSource.getType(theConfig);

		// "view" DataSources are built directly and initialized here. Every other type is
		// delegated to BasicDataSource.
		if ("view".equals(dsType)) {
			DataSource ds = new VirtualDataSource();
			ds.initialize(theConfig, null);
			return ds;
		} else {
			return BasicDataSource.fromConfig(theConfig, dsRequest);
		}


	}

	/**
	 * Escapes a value for use in a where clause; this implementation returns null.
	 *
	 * @param data 			a Map or List
	 * @param reference		a field which is the reference for validation  
	 * 
	 * @return escaped value
	 */
	public Object escapeValueForWhereClause(Object data, String reference) {
		return null;
	}

	/**
	 * Determines the DataSource type from the config.
	 *
	 * @return the String representing the type of DS we are dealing with.
	 */
	public static String getType(Map dsConfig) {
		// The type comes from the first key present, in this order: serverType, type,
		// dataSourceType, a constructor other than "DataSource", "webService" when
		// serviceNamespace is set, dataFormat, and "xml" when recordXPath is set. Without any of
		// them the type is null.
		Object type = dsConfig.get("serverType");
		if (type == null) {
			type = dsConfig.get("type");
		}
		if (type == null) {
			type = dsConfig.get("dataSourceType");
		}
		if (type == null && dsConfig.get("constructor") != null && !("DataSource".equals(dsConfig.get("constructor")))) {
			type = dsConfig.get("constructor");
		}
		if (type == null && dsConfig.get("serviceNamespace") != null) {
			type = "webService";
		}
		if (type == null) {
			type = dsConfig.get("dataFormat");
		}
		if (type == null && dsConfig.get("recordXPath") != null) {
			type = "xml";
		}

		return (String)type;
	}

    /**
     * Returns the DataSource type as declared in the config.
     *
     * @return the String representing the type of DS we are dealing with.
     */
    public String getType() {
        return getType(dsConfig);
    }

	/** @copyDetails DataSource#fromXML(Map, org.w3c.dom.Element) */
    public static DataSource fromXML(Map props, org.w3c.dom.Element elem) throws Exception {
        return fromXML(props, elem, null);
    }

	/** @copyDetails DataSource#fromXML(Map, org.w3c.dom.Element, DSRequest) */
    public static DataSource fromXML(Map props, org.w3c.dom.Element elem, DSRequest dsRequest) throws Exception {
        return fromConfig((Map)XML.toDSRecords(props, elem), dsRequest);
    }

	/** @copyDetails DataSource#fromXML(Map, org.w3c.dom.Document) */
	public static DataSource fromXML(Map props, org.w3c.dom.Document doc) throws Exception {
        return fromXML(props, doc.getDocumentElement());
    }

	/** @copyDetails DataSource#fromXML(Map, org.w3c.dom.Document, DSRequest) */
    public static DataSource fromXML(Map props, org.w3c.dom.Document doc, DSRequest dsRequest) throws Exception {
        return fromXML(props, doc.getDocumentElement(), dsRequest);

    }

	/** @copyDetails DataSource#fromXML(Map, String) */
    public static DataSource fromXML(Map props, String xml) throws Exception {
        return fromXML(props, new StringReader(xml));
    }

	/** @copyDetails DataSource#fromXML(Map, String, DSRequest) */
    public static DataSource fromXML(Map props, String xml, DSRequest dsRequest) throws Exception {
        return fromXML(props, new StringReader(xml), dsRequest);
    }

	/** @copyDetails DataSource#fromXML(Map, Reader) */
	public static DataSource fromXML(Map props, Reader reader) throws Exception {
        return fromXML(props, reader, null);
    }

	/** @copyDetails DataSource#fromXML(Map, Reader, DSRequest) */
    public static DataSource fromXML(Map props, Reader reader, DSRequest dsRequest) throws Exception {
        Map map = (Map)XML.toDSRecords(props, reader);
        // The caller's props override any keys of the same name parsed from the XML, because they
        // are merged in afterwards.
        map.putAll(props);
        return fromConfig(map, dsRequest);
    }

	//-------------------------------------------------------------------------------------------------------------
	// Initialization
	//-------------------------------------------------------------------------------------------------------------

    /** @copyDetails DataSource#initialize(Map, DSRequest)   */
    public final void initialize(Map theConfig, DSRequest dsRequest) throws Exception {
        // init always runs before initialized(). The method is final so subclasses cannot reorder
        // these two steps.
        init(theConfig, dsRequest);
        initialized();
    }

    /** @copyDetails DataSource#init(Map, DSRequest)   */
	public void init(Map theConfig, DSRequest dsRequest) throws Exception {

        Util.getLogger().log(4, 4, "DSMANAGER=" + theConfig);

        // Ids come from one static counter and are assigned under the class lock, so concurrent
        // inits never share an id. The counter is not reset, so ids rise for the life of the
        // class.
        synchronized (DataSource.class) {
            // assign a unique instance id to this DataSource
            instanceId = nextInstanceId++;
        }

        // The config is merged into a new LinkedMap so this DataSource owns its copy and keeps
        // insertion order. Later edits such as includeFrom's canEdit and valueXPath do not touch
        // the caller's map.
        this.dsConfig = DataUtils.mapMerge(theConfig, new LinkedMap());

		this.dsName = (String) this.dsConfig.get("ID");

        this.fieldList = new ArrayList();

        if (this.dsName == null) {
            log.log(4, 4, "dsConfig with no ID: " + DataUtils.prettyPrint(dataSourceManager, this.dsConfig));
        }

        if (config.getBoolean("debug.dataSource.creation" , false)) {
            log.log( 4, 4,"Creating instance of DataSource '" + this.dsName + "' with instanceId " + this.instanceId);
        }

		// just stats for now
		synchronized (creationCount) {
		DataUtils.incrementIntInMap(creationCount, this.dsName);
		}
		totalDataSources++;
    }

    /** Called after init(); subclasses may override. */
    protected void initialized() throws Exception {
    }

	/**
	 * @copyDetails IDataSource#getDataSourceManager()
	 */
	public IDataSourceManager getDataSourceManager() {
		return this.dataSourceManager;
	}
	//-------------------------------------------------------------------------------------------------------------
	// Convenience methods that build and execute a DSRequest against this DataSource
	//-------------------------------------------------------------------------------------------------------------

	public List fetch(Object criteria) throws Exception {
		DSRequest req = new DSRequest(this.getDataSourceManager(), this.getName(), "fetch");
		req.setCriteria(criteria);
		return req.execute().getDataList();
	}

	public List fetch(String key, Object value) throws Exception {
		return fetch(DataUtils.buildMap(key, value));
	}

	/** Fetch the record matching a single attribute value
	 * 	@param key The attribute name
	 *  @param value The attribute value
	 *  @return The response record
	 */
	public Map fetchSingleByAttribute(String key, Object value) throws Exception {
		DSRequest req = new DSRequest(this.getDataSourceManager(), this.getName(), "fetch");
		req.setCriteria(DataUtils.buildMap(key, value));
		DSResponse resp = req.execute();
		return resp.getRecord();
	}

	public List filter(Object criteria) throws Exception {
		DSRequest req = new DSRequest(this.getDataSourceManager(), this.getName(), "filter");
		req.setCriteria(criteria);
		return (req.execute().getDataList());
	}

	public List filter(String key, Object value) throws Exception {
		return (filter(DataUtils.buildMap(key, value)));
	}

	public long add(Object values) throws Exception {
		DSRequest req = new DSRequest(this.getDataSourceManager(), this.getName(), "add");
		req.setValues(values);
		return (req.execute().getAffectedRows());
	}

	public long replace(Object values) throws Exception {
		DSRequest req = new DSRequest(this.getDataSourceManager(), this.getName(), "replace");
		req.setValues(values);
		return (req.execute().getAffectedRows());
	}

	public long update(Object criteria, Object values) throws Exception {
		DSRequest req = new DSRequest(this.getDataSourceManager(), this.getName(), "update");
		req.setCriteria(criteria);
		req.setValues(values);
		return (req.execute().getAffectedRows());
	}

	public long remove(Object criteria) throws Exception {
		DSRequest req = new DSRequest(this.getDataSourceManager(), this.getName(), "remove");
		req.setCriteria(criteria);
		return (req.execute().getAffectedRows());
	}

	public long insert(Object values) throws Exception {
		return add(values);
	}

	public long delete(Object criteria) throws Exception {
		return remove(criteria);
	}

	public List select(Object criteria) throws Exception {
		return fetch(criteria);
	}

	public List select(String key, Object value) throws Exception {
		return fetch(key, value);
	}

	public Map selectSingle(Object criteria) throws Exception {
		return fetchSingle(criteria);
	}

	public Map selectSingle(String key, Object value) throws Exception {
		return fetchSingle(key, value);
	}

	 /**
     * Finds a single record matching the criteria; not supported by this class.
	 *
     * @param criteria - search criteria (Map of attribute:value pairs)
     *
     * @return The single record
	 * @throws Exception always, in this class.
	 */
    public Map selectUnique(Map criteria) throws Exception {
        throw new Exception("not supported by this class");
    }

	public Map fetchSingle(String key, Object value) throws Exception {
		return forceSingle(fetch(key,value));
	}

	public Map fetchSingle(Object criteria) throws Exception {
		return forceSingle(fetch(criteria));
	}

	/**
	 * Check for a single result, throw an exception if there are several or return the Map otherwise
	 *
	 * @param result Result list obtained from a fetch type call.
	 * @return The single result if exists.
	 */
	protected Map forceSingle(List result) throws Exception {
		// An empty list gives null, while more than one result throws; exactly one Map is
		// returned.
		if (result.isEmpty()) {
			return null;
		}
		if (result.size() > 1) {
			throw new Exception("Fetched multiple results when trying single");
		}
		return (Map)result.get(0);
	}

    /**
     * Check for a single result, throw an exception if there are several or return the object otherwise.
     * The object can be a Map but it can also be a single value.
     * @param result Result list obtained from a fetch type call.
     * @return The single result if exists.
     */
    protected Object forceSingleObject(List result) throws Exception {
        if (result == null || result.isEmpty()) {
            return null;
        }
        if (result.size() > 1) {
            throw new Exception("Fetched multiple results when trying single");
        }
        return result.get(0);
    }



	/** @copyDetails Evaluator#parseAdvancedCriteria(Map) */
	public static AdvancedCriteria parseAdvancedCriteria(Map rawCriteria) {
		return Evaluator.parseAdvancedCriteria(rawCriteria);
	}

	public IncludeFromInfo getIncludeFromInfo(DSField field, DSRequest dsRequest) throws Exception {

		// Info already built for this field is reused. Otherwise it is resolved here, whether or
		// not a DSRequest is passed.
		if (includeFromFields != null && includeFromFields.get(field.getName()) != null) {
			return includeFromFields.get(field.getName());
		}

		String text = (String) field.get("includeFrom");
		if (text == null) {
			return null;
		}

		IncludeFromInfo includeFromInfo = new IncludeFromInfo();

		// Parse the string.
		String[] parsed = text.split("\\.");

		if (parsed.length < 2) {
			log.log(2, 2, "Field " + field.getName() + " has invalid IncludeFromDefinition definition: '" + includeFromInfo +
					"'.  Should be of the form 'dataSourceName.fieldName'. " +
					"You can also define multiple data sources to request certain " +
					" path to connect indirectly related data sources: " +
					"'dataSourceName1.dataSourceName2.fieldName'.");
			return null;
		}

		String includePath = text.substring(0, text.lastIndexOf("."));
		String includedFieldName = text.substring(text.lastIndexOf(".")+1);

		// Resolve the DataSources of the include path.
		IDataSource[] dataSources = new IDataSource[parsed.length-1];
		String[] dataSourceNames = new String[parsed.length-1];

        for (int i=0; i<parsed.length-1; i++) {
            String dsName = parsed[i];
            // DataSources are looked up in this order: ones still in initialization, then the
            // request's cache, then the manager. Checking initialization first lets mutually
            // including DataSources resolve each other while they are still being built.
            IDataSource ds = inInitState.get(dsName);
            if (ds == null && dsRequest != null)
                ds = dsRequest.getCachedDataSourceInstance(dsName);
            if (ds == null){
                ds = dataSourceManager.get(dsName, dsRequest);
                log.log( 4, 4, "Caching instance of DS '"+dsName+"' in the DSRequest/RPCManager map" );
                if (dsRequest != null) {
                    // Freshly loaded DataSources are cached on the request, so later includeFrom
                    // fields in the same request do not load them again.
                    dsRequest.cacheDataSourceInstance(dsName, ds);
                }
            }

            if (ds == null) {
                log.log(2, 2, "includeFrom field named '" + field.getName() + "' refers to a " +
                        "related DataSource ('" + dsName + "') that does not exist. Ignoring this field.");
                return null;
            }

            dataSources[i] = ds;
            dataSourceNames[i] = dsName;
        }

		includeFromInfo.setThisDataSourceName(this.getName());
		includeFromInfo.setThisFieldName(field.getName());
		includeFromInfo.setIncludedFieldName(includedFieldName);
		includeFromInfo.setIncludePath(includePath);
		includeFromInfo.setDataSourceNames(dataSourceNames);

		// Find the relation between this DataSource and the included one (possibly through several DataSources).
		String includeVia = field.getProperty("includeVia");
		Relation relationObject = getRelation(dataSources, includeVia, dsRequest);

		if ( relationObject == null || !relationObject.isValid() ) {
			log.log( 2, 2, "includeFrom field named '" + field.getName() + "' refers to a " +
					"related DataSource ('" + dataSourceNames[dataSourceNames.length-1] + "'). " +
					"Failed to discover relation between data sources. Ignoring this field.");
			return null;
		}

		includeFromInfo.setRelation(RelationInfo.create(relationObject));

		if ( includeVia != null && !"".equals( includeVia.trim() )) {
			includeFromInfo.setIncludeVia( includeVia );
        }

		// Get the DataSource that includeFrom refers to.
		IDataSource includeFromDS = dataSources[ dataSources.length-1 ];
		DSField includedField = includeFromDS.getField( includedFieldName );

		if (includedField == null) {
			log.log( 2, 2, "includeFrom field named '" + field.getName() + "' refers to a '" + includedFieldName + "' " +
					"field that does not exist in '" + includeFromDS.getName() + "' data source. " + "Ignoring this field.");
			return null;
		}

		// Resolves the target field's own includeFrom first, so that chains of includeFrom across
		// DataSources can be followed when the valueXPath is built below.
		includeFromInfo.setTargetIncludeFrom( includeFromDS.getIncludeFromInfo( includedField, dsRequest ) );
		includeFromInfo.setTargetInspected( true );

		Map configField = null;
		Map configFieldsList = (Map)getConfig().get("fields");

		if (configFieldsList != null) {
			configField = (Map) configFieldsList.get(field.getName());
        }
        // An included field is read-only unless canEdit was set explicitly. The change is written
        // to both the DSField and the raw config map, so the config sent to clients agrees.
        if ( !field.getBoolean( "canEdit" ) ) {
            field.put("canEdit", "false");

			if (configField != null) {
				configField.put( "canEdit", "false");
            }
        }

		// Copy the properties of the included field that are not defined locally.
		for (Object propertyName : includedField.keySet()) {
			//exclude the properties which shouldn't be copied into the including field
			if ( propertyName == null
			    || "primaryKey".equals(propertyName)
				|| "foreignKey".equals(propertyName)
				|| "required".equals(propertyName)
				|| "validators".equals(propertyName)
				|| propertyName.toString().startsWith("editRequires")
				|| propertyName.toString().startsWith("updateRequires")
                || propertyName.toString().startsWith("initRequires")
			) {
					continue;
				}
			// "type" always overrides the local value. Every other property is copied only when
			// the field does not already define it.
			if ("type".equals(propertyName)) {
				field.put(propertyName, includedField.get(propertyName));
				if (configField != null) {
					configField.put (propertyName, includedField.get(propertyName));
                }
				continue;
			}
			if (!field.containsKey(propertyName)) {
				field.put(propertyName, includedField.get(propertyName));

				if (configField != null) {
					configField.put( propertyName, includedField.get(propertyName));
                }

            }
		}

		if (this.handlesRelations()) {
            // Build the valueXPath from the relation chain
            RelationInfo r = includeFromInfo.getRelation();
            String propertyName = null;
            // Builds a path from the first from-field of each link in the chain. For example,
            // links with from-fields "customer" and "address" plus the included field "city" give
            // "customer/address/city".
            while (r != null) {
                if (propertyName == null) {
                    propertyName = r.getFromFields().get(0);
				}
                else {
                    propertyName += ("/" + r.getFromFields().get(0));
                }
                r = r.getNextRelation();
            }
            // When the target field is itself an includeFrom field, its already built valueXPath
            // is appended instead of its bare name.
            if (includeFromInfo.getTargetIncludeFrom() != null) {
                propertyName += ("/" +  includedField.getValueXPath());
			}
            else {
                propertyName += "/" + includedFieldName;
			}
            field.put("valueXPath", propertyName);

            if (configField != null) {
                configField.put( "valueXPath", propertyName);
            }

        }
			includeFromInfo.setPrepared(true);
            return includeFromInfo;


	} //getIncludeFromInfo


    /**
     * Add RelationInfo to cache for relation path.
     *
     * @param key for cache
     * @param relationInfo to cache
     */
    protected void addCachedRelationInfo(String key, RelationInfo relationInfo) {
        cachedRelations.put(key, relationInfo);
    }

    /**
     * Remove cached RelationInfo for the key.
     *
     * @param key for cache
     */
    protected void removeCachedRelation(String key) {
        cachedRelations.remove(key);
    }

    /**
     * @param key key for cache
     * @return RelationInfo or null, if cache does not exists for the key.
     */
     protected RelationInfo getCachedRelationInfo(String key) {
         return cachedRelations.get(key);
     }

    /**
     * Clear all cached relation
     */
    public void clearCachedRelations() {
        cachedRelations.clear();
    }

	public Relation getRelation(IDataSource relatedDS, String includeVia) throws Exception {
		return getRelation( new IDataSource[] { relatedDS }, includeVia, true, null);
	}

	/** @copyDetails IDataSource#getRelation(IDataSource) */
	public Relation getRelation(IDataSource relatedDS) throws Exception {
		return getRelation( new IDataSource[] { relatedDS }, null, true, null );
	}

	/** @copyDetails IDataSource#getRelation(IDataSource, boolean) */
	public Relation getRelation(IDataSource relatedDS, boolean logProblems) throws Exception {
		return getRelation( new IDataSource[] { relatedDS }, null, logProblems, null );
	}

	/** @copyDetails IDataSource#getRelation(IDataSource, DSRequest) */
	public Relation getRelation(IDataSource relatedDS, DSRequest dsRequest) throws Exception {
		return getRelation( new IDataSource[] { relatedDS }, null, true, dsRequest );
	}

	/** @copyDetails IDataSource#getRelation(IDataSource, boolean, DSRequest) */
	public Relation getRelation(IDataSource relatedDS, boolean logProblems, DSRequest dsRequest) throws Exception {
		return getRelation( new IDataSource[] { relatedDS }, null, logProblems, dsRequest );
	}

	/** @copyDetails IDataSource#getRelation(IDataSource[], DSRequest) */
	public Relation getRelation(IDataSource[] relatedDS, DSRequest dsRequest) throws Exception {
		return getRelation( relatedDS, null, true, dsRequest );
	}

	/** @copyDetails IDataSource#getRelation(IDataSource[], String, DSRequest) */
	public Relation getRelation(IDataSource[] relatedDS, String includeVia, DSRequest dsRequest) throws Exception {
		return getRelation( relatedDS, includeVia, true, dsRequest );
	}

	/** @copyDetails IDataSource#getRelation(IDataSource[], boolean, DSRequest) */
	public Relation getRelation(IDataSource[] relatedDSArray, boolean logProblems, DSRequest dsRequest) throws Exception {
		return getRelation( relatedDSArray, null, logProblems, dsRequest );
	}

	/** @copyDetails IDataSource#getRelation(IDataSource[], String, boolean, DSRequest) */
	public Relation getRelation(IDataSource[] relatedDSArray, String includeVia, boolean logProblems, DSRequest dsRequest) throws Exception {

		String includePath = "";

		for ( IDataSource ds: relatedDSArray ) {
			if (!"".equals(includePath))
				includePath += ".";
			includePath += ds.getName();
		}

		// Key for the relation cache: the include path plus includeVia, if any.
		String cachedRelationKey = includePath + ( (includeVia != null) ? "*" + includeVia : "" );

		// Without a dot, includeVia stays a single-element array, possibly holding null. Index 0
		// is always valid for the single-DataSource case.
		String[] includeViaArray = { includeVia };

		if ( includeVia != null && includeVia.contains(".") )
			includeViaArray = includeVia.split("\\.");

		// Use the DSRequest's DataSource cache if we have a DSRequest.
		Map dsObjectsMap = (dsRequest != null) ? dsRequest.getCachedDataSourceInstances() : inInitState;
		// inInitState is a synchronized map, but a bulk copy from it still needs its monitor held
		// so that a concurrent put cannot change it mid-copy.
		synchronized (inInitState) {
			dsObjectsMap.putAll(inInitState);
		}

		// A cached RelationInfo is turned back into a Relation against the current DataSource
		// instances. Callers therefore get live objects for this request rather than the instances
		// used when the path was first found.
		if ( getCachedRelationInfo(cachedRelationKey) != null && dsObjectsMap != null) {
			log.log( 4, 4, "Returning cached relation for " + this.getName() + " -> " + includePath + " (the relation is not necessarily direct)" );
			return Relation.create( this.dataSourceManager, getCachedRelationInfo(cachedRelationKey), dsObjectsMap, dsRequest );
		}

		Relation relation = null;

		// A single related DataSource: direct or indirect lookup.
		if ( relatedDSArray.length == 1 ) {
			// A fresh seenBefore map is passed for each top-level lookup, so the recursive
			// search's visited set never leaks between calls.
			relation = _getRelation( this, relatedDSArray[0], includeViaArray[0], logProblems, dsObjectsMap, new HashMap(), false );
		}

		// Several DataSources: chain the direct relations from the last one back to this DataSource.
		else {
			// Walks the chain backwards, from the last pair of named DataSources down to the pair
			// (this, first). Each new link is pointed at the link built just before it, so the
			// finished chain starts at this DataSource. For example, with three names A.B.C the
			// loop runs i=1 (B to C), i=0 (A to B), then i=-1 (this to A).
			for ( int i=relatedDSArray.length-2; i >= -1; i-- ) {
				IDataSource baseDS = null;
				IDataSource relatedDS = null;

				if ( i >= 0 ) {
					baseDS = relatedDSArray[i];
					relatedDS = relatedDSArray[i+1];
				}
				else {
					baseDS = this;
					relatedDS = relatedDSArray[i+1];
				}

				String useIncludeVia = null;

				// When includeVia names fewer hops than there are DataSources, hops beyond its end
				// get null, which matches any foreign key. For example, "fk1" with path A.B leaves
				// the hop at index 1 unconstrained. Otherwise each hop i+1 takes its own
				// includeVia segment.
				if ( includeViaArray.length < relatedDSArray.length ) {
					useIncludeVia = (includeViaArray.length > (i+1)) ? includeViaArray[i+1] : null;
				}
				else {
					useIncludeVia = includeViaArray[i+1];
				}
				// Only direct links are accepted for each hop of an explicit path, so the path
				// named in includeFrom is followed exactly and never widened by a recursive
				// search.
				Relation r = _getRelation( baseDS, relatedDS, useIncludeVia, logProblems, dsObjectsMap, null, true );
				// One missing hop breaks the whole chain, so the result is dropped rather than
				// returning a partial path.
				if ( r == null ) {
					// No relation for these so dont need to continue
					relation = null;
					break;
				}
				if ( relation != null ) {
					r.setNextRelation( relation );
				}
				relation = r;
			}
		}

		String nextDS = "";
		// If we were able to construct a valid relation, cache and return it.
		if ( relation != null && relation.isValid() ) {
			String msg = "Path selected from " + this.getName() + " to " + includePath + ": ";

			Relation r = relation;
			while ( r != null ) {
				msg += " -> " + r.getFromDataSource().getName();
				nextDS = r.getToDataSource().getName();
				r = r.getNextRelation();
			}
			msg += " -> " + nextDS;
			log.log( 4, 4, msg );

			// Only valid relations are cached. A failed lookup is recomputed every time and ends
			// in the exception below.
			addCachedRelationInfo(cachedRelationKey, RelationInfo.create( relation ));

			return relation;
		}

		String message = "DataSource " + this.getName() + " includes fields from DataSource " +
				includePath + " but we cannot establish a direct or indirect relation " +
				"between those DataSources.  You must specify foreignKey field(s) " +
				"on the including DataSource ("+this.getName()+") that either express " +
				"a direct relationship to "+includePath+", or express an indrect relationship " +
				"via one or more intervening tables";

		if ( logProblems ) {
			log.log( 2, 2, message );
		}

		// A missing relation is always signalled by an exception, never by a null return.
		// logProblems only controls whether the message is also logged.
		throw new ForeignKeyNotFoundException(message);
	}

	/**
	 * Computes the relation between baseDS and relatedDS from their foreignKey fields.
	 * Unless directOnly is set, searches recursively through the DataSources that baseDS
	 * has foreign keys to, and picks the shortest path.
	 *
	 * @param baseDS
	 * @param relatedDS
	 * @param includeVia
	 * @param logProblems
	 * @param dsObjectsMap
	 * @param seenBefore
	 * @param directOnly
	 * @return Relation between two DataSources
	 * @throws Exception
	 */
	public Relation _getRelation( IDataSource baseDS, IDataSource relatedDS, String includeVia,
			boolean logProblems, Map<String, IDataSource> dsObjectsMap,
			Map seenBefore, boolean directOnly
			) throws Exception {

		Relation relation = new Relation();
		relation.setFromDataSource(baseDS);
		relation.setToDataSource(relatedDS);
		boolean foundLink = false;
		// Records every foreign-key field of baseDS, grouped by the DataSource it points at, even
		// when a direct link is found. The recursive search below uses these as the next hops.
		Map fkSets = new HashMap();//Foreign keys of baseDS, by target DataSource name, for the recursive search

		// Look for a direct foreign key from baseDS to relatedDS
		for (Iterator i = baseDS.getFields().iterator(); i.hasNext(); ) {
			DSField field = (DSField) i.next();

			// When includeVia is given, only the field with that exact name may supply the link.
			// All other foreign keys are skipped, and they are also left out of the candidates for
			// the recursive search.
			if ((field.getForeignKey() != null) &&
			    (includeVia == null || includeVia.equals(field.getName()))) {

				String[] parsed = field.getForeignKey().split("\\.");
				String dsName = null;

				// A foreign key without a dot refers to a field of the same DataSource. It only
				// links when baseDS and relatedDS have the same name (a self-relation), and the
				// field is then used on both sides.
				if (parsed.length == 1) {
					dsName = baseDS.getName();
					if (baseDS.getName().equals(relatedDS.getName() ) ) {
						relation.addFromField(field);
						relation.addToField(field);
						relation.setJoinType(field.getJoinType());
						foundLink = true;
					}
				}
				else {
					// Only "ds.field" foreign keys take part. A key with more dots leaves dsName
					// null; the field is still grouped under null in fkSets but never links.
					if (parsed.length == 2) {
						dsName = parsed[0];
						if (relatedDS.getName().equals(parsed[0] ) ) {
							relation.addFromField(field);
							relation.addToField(relatedDS.getField( parsed[1] ) );
							relation.setJoinType(field.getJoinType());
							foundLink = true;
						}
					}
				}

				List fks = null;

				if (fkSets.containsKey(dsName) ) {
					fks = (List) fkSets.get(dsName);
				}
				else {
					fks = new ArrayList();
					fkSets.put(dsName, fks);
				}
				fks.add(field);
			}
		}

		// Look for a direct foreign key from relatedDS to baseDS
		if (!foundLink) {
			for (Iterator i = relatedDS.getFields().iterator(); i.hasNext(); ) {
				DSField field = (DSField)i.next();
				if (field.getForeignKey() != null) {
					String[] parsed = field.getForeignKey().split("\\.");
					if (parsed.length == 1) {
						if (relatedDS.getName().equals(baseDS.getName() ) ) {
							relation.addFromField(field);
							relation.addToField(field);
							relation.setJoinType(field.getJoinType());
							foundLink = true;
						}
					}
					else {
						if (parsed.length == 2) {
							if ( baseDS.getName().equals( parsed[0] ) ) {
								relation.addFromField( baseDS.getField( parsed[1] ) );
								relation.addToField(field);
								relation.setJoinType(field.getJoinType());
								foundLink = true;
							}

						}
					}
				}
			}
		}

		// In directOnly mode the relation is returned even without a link. Callers must check
		// isValid() or, as the chain builder does, rely on its null check.
		if (directOnly) {
			return relation;
		}

		// No direct link: try the DataSources that baseDS has foreign keys to.
		if (!foundLink && dsObjectsMap != null ) {

			List candidates = new ArrayList();
			for (Iterator j = fkSets.keySet().iterator(); j.hasNext(); ) {
				String dsName = (String) j.next();
				// seenBefore is shared across the whole recursion, so each DataSource is expanded
				// at most once. This stops cycles of foreign keys from recursing forever. It also
				// means a DataSource reached first by a longer branch is not tried again through a
				// shorter one.
				if (!seenBefore.containsKey(dsName) ) {

					IDataSource ds = (DataSource) dsObjectsMap.get(dsName);
					if (ds == null) {
						// DataSources not yet in the working map are loaded from the manager and
						// added to it, so later lookups in the same search reuse the instance.
						ds = dataSourceManager.get(dsName, null);
						if (ds == null) {
							throw new Exception("DataSource '" + baseDS.getName() +
									"' declares a foreignKey " +
									"relation to DataSource '" + dsName +
									"', which does not exist."
									);
						} else {
							dsObjectsMap.put( dsName, ds );
						}
					}

					List fks = (List)fkSets.get(dsName);

					seenBefore.put(dsName, ds);

					// includeVia applies only to the first hop; deeper hops accept any foreign
					// key.
					Relation candidate = _getRelation(ds, relatedDS, null, logProblems, dsObjectsMap, seenBefore, directOnly);

					if (candidate != null && candidate.isValid())
					{
						Map subDSandRelation = new HashMap();

						subDSandRelation.put("relation", candidate);
						subDSandRelation.put("ds", ds);
						subDSandRelation.put("fks", fks);

						candidates.add(subDSandRelation);

					}
				}
			}

			// Pick the shortest candidate path.
			int shortest = Integer.MAX_VALUE;
			int index = -1;
			for (int j = 0; j < candidates.size(); j++) {
				Relation r = (Relation)((Map)candidates.get(j) ).get("relation");
				int length = 1;
				while (r.getNextRelation() != null) {
					r = r.getNextRelation();
					length++;
				}
				if (length < shortest) {
					shortest = length;
					index = j;
					String msg = "Found new shortest path from " + baseDS.getName() + " to " + relatedDS.getName() + ".  Path is: " + baseDS.getName();
					r = (Relation)((Map)candidates.get(j) ).get("relation");
					String nextDS = "";
					while (r != null) {
						msg += " -> " + r.getFromDataSource().getName();
						nextDS = r.getToDataSource().getName();
						r = r.getNextRelation();
					}
					msg += " -> " + nextDS;
					log.log( 4, 4, msg );
				}
				else {
					String nextDS = "";
					String msg = "Ignoring a path from " + baseDS.getName() + " to " + relatedDS.getName() + " - we already know of one at least as as short.  The ignored path is: " + baseDS.getName();
					r = (Relation)((Map)candidates.get(j) ).get("relation");
					while (r != null) {
						msg += " -> " + r.getFromDataSource().getName();
						nextDS = r.getToDataSource().getName();
						r = r.getNextRelation();
					}
					msg += " -> " + nextDS;
					log.log( 4, 4, msg );
				}
			}

			if (index != -1) {

				DataSource ds = (DataSource) ( (Map)candidates.get(index) ).get("ds");
				List fks = (List) ( (Map) candidates.get(index) ).get("fks");
				Relation selected = (Relation) ( (Map) candidates.get(index) ).get("relation");
				// The winning candidate is spliced in. This relation becomes the first hop from
				// baseDS to the intermediate DataSource, using all of baseDS's foreign keys to it,
				// and it is followed by the candidate's chain to relatedDS.
				relation.setToDataSource(ds);
				relation.setFromFields(fks);

				for (Iterator j = fks.iterator(); j.hasNext(); ) {
					DSField field = (DSField) j.next();

					String[] parsed = field.getForeignKey().split("\\.");

					if (parsed.length == 1) {
						if ( ds.getName().equals( ds.getName() ) ) {
							relation.addToField(field);
							relation.setJoinType(field.getJoinType());
						}
					}
					else {
						if (parsed.length == 2) {
							if ( ds.getName().equals( parsed[0] ) ) {
								relation.addToField( ds.getField(parsed[1] ) );
								relation.setJoinType(field.getJoinType() );

							}

						}
					}
				}

				relation.setNextRelation(selected);
			}
		}

		return relation;

	}

	/** @copyDetails IDataSource#canJoinIncludedFields() */
	public boolean canJoinIncludedFields() {
		return false;
	}


	/**
	 * Validates the operation binding; this implementation returns it unchanged.
	 * @param dsRequest A DSRequest
	 * @param operationBinding Operation binding Map from dsConfig
	 * @throws Exception if there is any underlying problem
	 * @return Map
	 */
	public Map validateOperationBinding(DSRequest dsRequest, Map operationBinding) throws Exception {
		return operationBinding;
	}

	/** @copyDetails IDataSource#getServerObjectConfig() */
	public Map getServerObjectConfig() {
		return (Map) this.dsConfig.get("serverObject");
	}

	/** @copyDetails IDataSource#extractFieldNamesFromAdvancedCriteria(Map) */
	public List extractFieldNamesFromAdvancedCriteria(Map advancedCriteria) {
		List fieldNames = new ArrayList();
		List criteria = (List) advancedCriteria.get("criteria");
		// A criterion without a "criteria" list is wrapped in a one-element list, so a single
		// criterion and a group are handled the same way.
		if (criteria == null) { //Simple criterion
			criteria = new ArrayList(); //Make a List to make more generic
			criteria.add(advancedCriteria);
		}
		return extractFieldNamesRecursively(criteria, fieldNames);
	}

	/**
	 * Recursively collects the field names used in a list of criteria.
	 *
	 * @param criteria A list of AdvancedCriteria
	 * @param fieldNames A list of field names
	 * @return List A list of ALL the field names that have been found from all over the AdvancedCriteria.
	 */
	public List extractFieldNamesRecursively(List criteria, List fieldNames) {

		for (Iterator i = criteria.iterator(); i.hasNext(); ) {
			Map criterion = (Map) i.next();
			if (criterion.containsKey("criteria") ) {
				extractFieldNamesRecursively((List)criterion.get("criteria"), fieldNames);
			}
			else {
				if (criterion.containsKey("fieldName") ) {
					String fieldName = (String) criterion.get("fieldName");
					if (!fieldNames.contains(fieldName)) {
						fieldNames.add(fieldName);
					}
				}
			}
		}

		return fieldNames;
	}


	/**
	 * Extracts a Map of field values from the advanced criteria; the first value found for a field wins.
	 *
	 * @param advancedCriteria An AdvancedCriteria
	 * @return Map A Map of criteria where the key is the field name, and the value is the
	 * 			   value of the entry in the AdvancedCriteria for the field criteria.
	 */
	public Map extractValuesFromAdvancedCriteria(Map advancedCriteria) {
		Map values = new HashMap();
		List criteria = (List) advancedCriteria.get("criteria");
		if (criteria == null) { //Simple criterion
			criteria = new ArrayList(); //Make a List to make more generic
			criteria.add(advancedCriteria);
		}
		return extractValuesRecursively(criteria, values);
	}

	/**
	 * Recursively collects field values from a list of criteria.
	 *
	 * @param criteria A list of AdvancedCriteria
	 * @param values A Map containing criteria values
	 * @return Map A Map where the key is the field name, and the value is the
	 * 			   value of the entry in the AdvancedCriteria for the field criteria.
	 */
	public Map extractValuesRecursively(List criteria, Map values) {
		for (Iterator i = criteria.iterator(); i.hasNext(); ) {
			Map criterion = (Map) i.next();
			if (criterion.containsKey("criteria") ) {
				extractValuesRecursively((List) criterion.get("criteria"), values);
			}
			else {
				if (criterion.containsKey("fieldName") ) {
					String fieldName = (String) criterion.get("fieldName");
					Object value = criterion.get("value");
					// The first value found in depth-first order wins, so a field repeated deeper
					// in the criteria keeps its earliest value.
					if (!values.containsKey(fieldName)) {
						values.put(fieldName, value);
					}
				}
			}
		}
		return values;
	}

	/**
	 * No summary functions are supported by this class.
	 */
	public boolean supportsSummaryFunction(String functionName) {
		return false;
	}


	public void clearState() {
		clearAnnotatedConfig();
	}

	/** @copyDetails IDataSource#clearAnnotatedConfig() */
	public void clearAnnotatedConfig() {
		dsConfigAnnotated = null;
	}

	public void passivate() {
		passive = true;
	}

	/** @copyDetails IDataSource#isStale() */
	public boolean isStale() {
		// A config that was not loaded from a file (timestamp -1) is never stale. A config file
		// that has been deleted also does not count as stale.
		if (configTimestamp == -1) {
			return false;
		}
		String filename = dsConfigFile;
		File configFile = new File(filename);
		if (configFile.exists() && configFile.lastModified() > configTimestamp) {
			return true;
		}
		return false;
	}


	/** @copyDetails DataSource#forName(Map, String, DSRequest)  */
	public static DataSource forName(Map props, String dsName, DSRequest dsRequest) throws Exception {
		return DataSource.forName(props, dsName, dsRequest, false);
	}

	/** @copyDetails DataSource#forName(Map, String, DSRequest, boolean)  */
	public static DataSource forName(Map props, String dsName, DSRequest dsRequest, boolean isSchemaless)
			throws Exception {
		return DataSource.forName(props, dsName, "default", dsRequest, isSchemaless);
	}

	/** @copyDetails DataSource#forName(Map, String, String, DSRequest)  */
	public static DataSource forName(Map props, String dsName, String repoId, DSRequest dsRequest) throws Exception {
		return DataSource.forName(props, dsName, repoId, dsRequest, false);
	}

	/** @copyDetails DataSource#forName(Map, String, String, DSRequest, boolean)  */
	public static DataSource forName(Map props, String dsName, String repoId, DSRequest dsRequest, boolean isSchemaless)
			throws Exception {
		return DataSource.forName(props, dsName, DSRepoRegistry.loadDSRepo(props, repoId), dsRequest, isSchemaless);
	}

	public static DataSource forName(Map props, String dsName, DSRepo dsRepo, DSRequest dsRequest, boolean isSchemaless)
			throws Exception {
		return dsRepo.loadDS(props, dsName, dsRequest, isSchemaless);
	}

    /** @copyDetails IDataSource#activate() */
    public void activate() {
        this.passive = false;
    }

	/** @copyDetails IDataSource#isDynamic(String) */
	public static boolean isDynamic(String name) {
		return false;
	}

    /** @copyDetails IDataSource#getFieldJavaType(String) */
    public Class getFieldJavaType(String fieldName) {
        return getFieldJavaType(this.getField(fieldName));
    }

    /** @copyDetails IDataSource#getFieldJavaType(DSField) */
    public Class getFieldJavaType(DSField field) {
        return null;
    }



    /**
     * Fetches the record by ID - supports composite ID's in the form of a Map of
     * attribute name:value's.
     *
     * @param id The ID of the requested item. Can be a Map (for composite keys), or a basic data type.
     * 			  For a Map, the values of the primary key fields present in it are used.
     * 			  For a single value, it is used as the value of the first primary key.
     * @return The response record.
     * @throws Exception if the DataSource has no primary key field, or the fetch fails.
     */
    public Map fetchById(Object id) throws Exception {

        List pks = this.getPrimaryKeys();

        if (pks.size() == 0 ) {
            throw new Exception("Cannot fetch by ID - DataSource has no primary key field");
        }

        Map criteria = new HashMap();

        // A Map id uses only the primary-key entries it contains, so a partial Map gives a partial
        // criteria. Any other id is matched against the first primary key.
        if (id instanceof Map) {
            for (Object fieldName : pks) {
                if ( ((Map) id).containsKey(fieldName) ) {
                    criteria.put(fieldName, ((Map)id).get(fieldName));
                }
            }
        } else {
            criteria = new HashMap();
            criteria.put(this.getPrimaryKey(), id);
        }

        DSRequest req = new DSRequest(this.getDataSourceManager(), this.getName(), "fetch");
        req.setCriteria(criteria);

        DSResponse resp = req.execute();
        return resp.getRecord();
    }

	/** @copyDetails IDataSource#inheritsFrom(String) */
	public boolean inheritsFrom(String dsName) {
		return false;
	}

	/** @copyDetails IDataSource#matchesCriteria(Map, Map) */
	public boolean matchesCriteria(Map values, Map rawCriteria) throws Exception {
		AdvancedCriteria criteria = Evaluator.parseAdvancedCriteria(rawCriteria);
		return getEvaluator().valuesMatchCriteria(values, criteria);
	}

	Evaluator getEvaluator() {
		if (this.evaluator == null) {
			evaluator = new Evaluator();
		}
		return evaluator;
	}

	/** @copyDetails IDataSource#create(Object, ValidationContext)  */
	public Object create(Object data, ValidationContext context) throws Exception{
		return toRecords(data, context);
	}

	/** @copyDetails IDataSource#isCacheable()   */
	public boolean isCacheable() {
		return true;
	}

    /**
     * Get instance id for this datasource - for debugging purposes.
     */
    public long getInstanceId() {
        return instanceId;
    }




    /**
     * Executes the request, dispatching on its operation type.
     *
     * @param req the request
     * @return the result of the request.
     * @throws Exception if there's any underlying problem.
     */
    public DSResponse execute(DSRequest req) throws Exception {

        String operationType = req.getOperationType();

        // Validate the request, except for custom operations
        if (!isCustom(operationType)) {
            DSResponse validationFailure = validateDSRequest(req);
            if (validationFailure != null) return validationFailure;
        }

        // The request is marked started only after validation passes. A rejected request returns
        // before this point.
        req.setRequestStarted(true);

        req.recordTimingData("transformMultipleFields processing", DSRequest.TimingLogType.START);
        transformMultipleFields( req );
        req.recordTimingData("transformMultipleFields processing", DSRequest.TimingLogType.END);

        DSResponse res = null;
        //------------------------------------------------------------------------
        // FETCH, FILTER Operations
        //------------------------------------------------------------------------
        if (isFetch(operationType)) {
            req.getDataSource();

            try {
                res =  this.executeFetch(req);
            } catch (Exception ex) {
                 throw ex;
            }
            if (res != null) {
                transformMultipleFields(res);
            }
            return res;
        }

        //------------------------------------------------------------------------
        // ADD Operations
        //------------------------------------------------------------------------
        else if (isAdd(operationType)) {
            res = this.executeAdd(req);
            transformMultipleFields(res);
            // add skips auditing when the response records a transaction exception; remove and
            // update always go through the audit check.
            if (!res.getRequestHadTransactionException()) {
                makeAuditIfRequired(req, res);
            }
            return res;
           }

        //------------------------------------------------------------------------
        // REMOVE Operations
        //------------------------------------------------------------------------
        else if (isRemove(operationType)) {
            res = this.executeRemove(req);
            transformMultipleFields(res);
            makeAuditIfRequired(req, res);
            return res;
        }


        //------------------------------------------------------------------------
        // UPDATE Operations
        //------------------------------------------------------------------------
        else if (isUpdate(operationType)) {
            res = this.executeUpdate(req);
            transformMultipleFields(res);
            makeAuditIfRequired(req, res);
            return res;
           }


        //------------------------------------------------------------------------
        // REPLACE Operations
        //------------------------------------------------------------------------
        else if (operationType.equals("replace")) {
            // replace, loadSchema, download, validate and clientExport responses skip
            // transformMultipleFields and auditing.
            return this.executeReplace(req);
        }

        //------------------------------------------------------------------------
        // LOADSCHEMA Operations
        //------------------------------------------------------------------------
        else if (operationType.equals("loadSchema")) {
            return this.executeLoadDS(req);
        }

        //------------------------------------------------------------------------
        // DOWNLOADFILE / VIEWFILE Operations
        //------------------------------------------------------------------------
        else if (isDownload(operationType)) {
            return this.executeDownload(req);
        }

        //------------------------------------------------------------------------
        // VALIDATE: validation only, without doing the action
        //------------------------------------------------------------------------
        else if (operationType.equals("validate")) {
            DSResponse dsResponse = new DSResponse(this);

            dsResponse.setSuccess();

            return dsResponse;
        }

        //------------------------------------------------------------------------
        // CLIENT EXPORT
        //------------------------------------------------------------------------
        else if (operationType.equals("clientExport")) {
            return this.executeClientExport(req);
        }

        //------------------------------------------------------------------------
        // CUSTOM Operations
        //------------------------------------------------------------------------
        else {
            return this.executeCustom(req);
        }

    }

    /**
     * Execute a "fetch" operation - DS must override.
     *
     * @param req - the DSRequest
     * @return the fetch response
     */
    public DSResponse executeFetch(DSRequest req) throws Exception {
        return this.notSupported(req);
    }

    /**
     * Execute a "remove" operation - DS must override.
     *
     * @param req - the DSRequest
     * @return the remove response
     */
    public DSResponse executeRemove(DSRequest req) throws Exception {
        return this.notSupported(req);
    }

    /**
     * Execute an "add" operation - DS must override.
     *
     * @param req - the DSRequest
     * @return the add response
     */
    public DSResponse executeAdd(DSRequest req) throws Exception {
        return this.notSupported(req);
    }

    /**
     * Execute an "update" operation - DS must override.
     *
     * @param req - the DSRequest
     * @return the update response
     */
    public DSResponse executeUpdate(DSRequest req) throws Exception {
        return this.notSupported(req);
    }

    /**
     * Execute a "replace" operation - DS must override.
     *
     * @param req - the DSRequest
     * @return the replace response
     */
    public DSResponse executeReplace(DSRequest req) throws Exception {
        return this.notSupported(req);
    }

    /**
     * Execute a "downloadFile"/"viewFile" operation - DS must override.
     *
     * @param req - the DSRequest
     * @return the download response
     */
    public DSResponse executeDownload(DSRequest req) throws Exception {
        return this.notSupported(req);
    }

    /**
     * Execute a "custom" operation - DS must override.
     *
     * @param req - the DSRequest
     * @return the custom request response
     */
    public DSResponse executeCustom(DSRequest req) throws Exception {
        return this.notSupported(req);
    }

    /**
     * Execute a "clientExport" operation - DS must override to support.
     *
     * @param req - the DSRequest
     * @return the export response
     */
    public DSResponse executeClientExport(DSRequest req) throws Exception {
        return this.notSupported(req);
    }

    /**
     * Error handling method if DS does not support this operation.
     *
     * @param req - the DSRequest object
     * @return never returns normally
     * @throws Exception always.
     */
    protected DSResponse notSupported(DSRequest req) throws Exception {
        throw new OperationNotSupportedException("Operation type '" + req.getOperationType() + "' " +
                "not supported by this DataSource (" + this.getName() + ")");
    }



    /**
     * Returns the name and the JS form of the config of this DataSource.
     *
     * @param req - the DSRequest.
     * @return the DSResponse - with one record holding "dsName" and "dsData"
     */
    public DSResponse executeLoadDS(DSRequest req) throws Exception {
        Map result = new HashMap();

        result.put("dsName", this.getName());
        result.put("dsData", JSTranslater.instance(this.getDataSourceManager()).toJS(this));

        DSResponse dsResponse = new DSResponse(this);
        dsResponse.setBypassDataFilter(true);
        List list = new ArrayList();
        list.add(result);
        dsResponse.setData(list);
        return dsResponse;
    }

    private DSResponse makeAuditIfRequired(DSRequest req, DSResponse res) throws Exception {
        // Only successful responses are considered, and a response is returned only when the
        // DataSource config has audit set to something other than "false".
        if (res != null && !res.statusIsError()) {
            IDataSource ds = req.getDataSource();
            if (ds.getConfig().containsKey("audit") && !"false".equals(ds.getConfig().get("audit"))) {
                return res;
            }
            return null;
        }
        return null;
    }

    /**
     * Validate the DSRequest.
     *
     * @param dsRequest the DSRequest to validate
     * @return a DSResponse with validation error status, or null if validation did not fail
     * @throws Exception
     */
    public DSResponse validateDSRequest(DSRequest dsRequest) throws Exception {

        // If the dsRequest has already been validated, don't do it again.
        if (dsRequest.getBeenThroughValidation())
            return null;

        dsRequest.setBeenThroughValidation(true);

        List errors = DataSource.validateDSRequest(this.dsConfig, this, dsRequest);
        if (errors != null) {
            log.log(3, 3, dsRequest.getDataSourceName() + " Validation error: " + DataUtils.prettyPrint(this.getDataSourceManager(), errors));
            DSResponse dsResponse = new DSResponse(this);
            // Status -11 marks a validation error response.
            dsResponse.setStatus(-11);

            dsResponse.setErrors(errors);
            return dsResponse;
        }
        return null;
    }

    @SuppressWarnings("rawtypes")
	public static List validateDSRequest(Map props, DataSource dataSource, DSRequest dsRequest) throws Exception {
        // Only modification operations (except remove) and "validate" are validated.
        String operationType = dsRequest.getOperationType();
        // remove and non-modification operations other than "validate" return null, meaning
        // nothing to validate.
        if (isRemove(operationType) ||
                (!isModificationOperation(operationType) && !("validate".equals(operationType)))) {
            return null; // Nothing to validate.
        }

        // The validation context collects all validation errors.
        ValidationContext context = new ValidationContext(props);
        // Partial validation, and every update, check only the properties present, so fields
        // missing from an update are not reported as required.
        if ("partial".equals(dsRequest.getValidationMode() ) ) {
            context.setPropertiesOnly(true);
        }
        if (dsRequest.getOperationType().equals("update")) {
            context.setPropertiesOnly();
        }

        context.setDSRequest(dsRequest);

        // The converted records are stored on the request even when errors are found, so later
        // steps can see what was validated.
        dsRequest.setValidatedValues(dataSource.toRecords(dsRequest.getValueSets(), context));

        Util.getLogger().log(4, 4, "post-validation valueSet: "
                + DataUtils.prettyPrint((IDataSourceManager) props.get("datasource.manager"), dsRequest.getValueSets()));

        Map errors = context.getErrors();
        if (errors != null) {
            errors = ErrorReport.toImpliedForm(errors);

            List errorList = new ArrayList( );
            errorList.add(errors);
            return errorList;
        }

        return null;
    }

    public void transformMultipleFields(DSRequest req) {
    }

    public void transformMultipleFields(DSResponse res) {
    }

    public boolean dropExtraFieldsDefined() {
        if (dsConfig.get("dropExtraFields") != null) {
            return true;
        }
        return false;
    }

    public void reInitialize() throws ClassNotFoundException, Exception {
    }

    /**
     * Writes the config of this DataSource as JS, without the server-only settings.
     */
    public void toJSON(Writer out, JSTranslater jsTrans) throws Exception {
        Map dsConfig = getAnnotatedConfig();
        if (dsConfig == null) {
            dsConfig = getConfig();
        }
        // A shallow copy is made so that removing server-only keys does not alter the server
        // config. Nested maps are copied separately below before they are edited.
        Map maskedConfig = new HashMap(dsConfig);
        String tableName = (String) maskedConfig.remove("tableName");
        maskedConfig.remove("quoteTableName");
        maskedConfig.remove("dbName");
        maskedConfig.remove("schema");
        maskedConfig.remove("serverObject");
        maskedConfig.remove("serverConstructor");
        maskedConfig.remove("schemaBean");
        maskedConfig.remove("beanClassName");
        maskedConfig.remove("configBean");
        maskedConfig.remove("requires");
        maskedConfig.remove("requiresAuthentication");
        maskedConfig.remove("requiresRole");
        maskedConfig.remove("creatorOverrides");
        maskedConfig.remove("lookAhead");
        maskedConfig.remove("endGap");
        maskedConfig.remove("progressiveLoadingThreshold");
        maskedConfig.remove("qualifyColumnNames");
        maskedConfig.remove("quoteColumnNames");
        maskedConfig.remove("sqlPaging");
        maskedConfig.remove("scriptImport");
        maskedConfig.remove("script");

        List operationBindings = (List) maskedConfig.get("operationBindings");
        if (operationBindings != null) {
            List newBindings = new ArrayList();
            maskedConfig.put("operationBindings", newBindings);
            for (int i = 0; i < operationBindings.size(); i++) {
                // Each binding is copied before its server-side clauses are removed, so the
                // server's operation bindings are left intact.
                Map newBinding = new HashMap((Map) operationBindings.get(i));
                newBinding.remove("serverObject");
                newBinding.remove("customSQL");
                newBinding.remove("customHQL");
                newBinding.remove("customJQL");
                newBinding.remove("selectClause");
                newBinding.remove("tableClause");
                newBinding.remove("whereClause");
                newBinding.remove("valuesClause");
                newBinding.remove("orderClause");
                newBinding.remove("groupClause");
                newBinding.remove("groupWhereClause");
                newBinding.remove("language");
                newBinding.remove("requires");
                newBinding.remove("requiresAuthentication");
                newBinding.remove("requiresRole");
                newBinding.remove("creatorOverrides");
                newBinding.remove("allowMultiUpdate");
                newBinding.remove("customCriteriaFields");
                newBinding.remove("customFields");
                newBinding.remove("customValueFields");
                newBinding.remove("excludeCriteriaFields");
                newBinding.remove("methodArguments");
                newBinding.remove("qualifyColumnNames");
                newBinding.remove("serverMethod");
                newBinding.remove("skipRowCount");
                newBinding.remove("sqlPaging");
                newBinding.remove("sqlType");
                newBinding.remove("scriptImport");
                newBinding.remove("script");
                newBinding.remove("criteria");
                newBinding.remove("values");
                newBindings.add(newBinding);
            }
        }

        if (this instanceof BasicDataSource && ((BasicDataSource) this).autoDeriveDS != null) {
            IDataSource inheritsFrom = ((BasicDataSource) this).autoDeriveDS;
            maskedConfig.put("inheritsFrom", inheritsFrom);
        }

        // FK linking is on unless the setting is explicitly false, so a missing setting means
        // enabled.
        boolean autoLinkFKs = !Boolean.FALSE.equals(config.getBoolean("datasource.autoLinkFKs"));
        Map fields = (Map) maskedConfig.get("fields");
        DataSource superDS = ((BasicDataSource) this).getSuper();
        Set suppressedFilenames = new HashSet();
        if (fields != null) {
            List fieldList = new ArrayList();
            for (Iterator i = fields.keySet().iterator(); i.hasNext();) {
                String fieldName = (String) i.next();
                Object fieldObj = fields.get(fieldName);
                boolean copied = false;
                if (!(fieldObj instanceof Map)) {
                    fieldList.add(fieldObj);
                    continue;
                }
                Map fieldMap = new HashMap((Map) fieldObj);
                if (!fieldMap.containsKey("name")) {
                    if (!copied) {
                        fieldMap = new LinkedMap(fieldMap);
                        copied = true;
                    }
                    fieldMap.put("name", fieldName);
                }

                // Ignored fields are not sent
                if (DataUtils.getBoolean(fieldMap, "ignore")) {
                    // An ignored "X_filename" field marks field X, which is flagged
                    // filenameSuppressed further down. Names are compared without regard to case.
                    if (fieldName.toLowerCase().endsWith("_filename")) {
                        suppressedFilenames.add(fieldName.substring(0, fieldName.length() - "_filename".length()));
                    }
                    DSField superField = null;
                    if (superDS != null) {
                        superField = superDS.getField((String) fieldMap.get("name"));
                    }
                    if (superField != null) {
                        if (!copied) {
                            fieldMap = new LinkedMap(fieldMap);
                            copied = true;
                        }
                        // An ignored field that overrides a field of the super DataSource is
                        // hidden rather than removed, so the inherited definition is not shown in
                        // its place.
                        fieldMap.put("hidden", true);
                        fieldList.add(fieldMap);
                    }
                    continue;
                }

                if (fieldMap.get("tableName") != null && fieldMap.get("canEdit") == null) {
                    if (!copied) {
                        fieldMap = new LinkedMap(fieldMap);
                        copied = true;
                    }
                    fieldMap.put("canEdit", Boolean.FALSE);
                }

                // Defaults from the builtin type
                try {
                    String typeName = (String) fieldMap.get("type");
                    Map typeDef = getBuiltinType(typeName);
                    if (typeDef != null) {
                        if (fieldMap.get("hidden") == null && typeDef.get("hidden") != null) {
                            fieldMap.put("hidden", new Boolean(typeDef.get("hidden").toString()));
                        }
                        if (fieldMap.get("canView") == null && typeDef.get("canView") != null) {
                            fieldMap.put("canView", new Boolean(typeDef.get("canView").toString()));
                        }
                        if (fieldMap.get("canEdit") == null && typeDef.get("canEdit") != null) {
                            fieldMap.put("canEdit", new Boolean(typeDef.get("canEdit").toString()));
                        }
                        if (fieldMap.get("canSave") == null && typeDef.get("canSave") != null) {
                            fieldMap.put("canSave", new Boolean(typeDef.get("canSave").toString()));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String columnName = (String) fieldMap.get("nativeName");
                // A field with canView false keeps only name and canView, so none of its other
                // settings reach the client.
                if (!DataUtils.getBoolean(fieldMap, "canView", true)) {
                    // Fields that can't be viewed only keep their name and canView
                    Iterator keys = fieldMap.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        if (!"name".equals(key) && !"canView".equals(key)) {
                            keys.remove();
                        }
                    }
                } else {
                    fieldMap.remove("viewRequires");
                    fieldMap.remove("viewRequiresAuthentication");
                    fieldMap.remove("viewRequiresRole");
                    fieldMap.remove("editRequires");
                    fieldMap.remove("editRequiresAuthentication");
                    fieldMap.remove("editRequiresRole");
                    fieldMap.remove("initRequires");
                    fieldMap.remove("initRequiresAuthentication");
                    fieldMap.remove("initRequiresRole");
                    fieldMap.remove("updateRequires");
                    fieldMap.remove("updateRequiresAuthentication");
                    fieldMap.remove("updateRequiresRole");
                    fieldMap.remove("creatorOverrides");
                    fieldMap.remove("autoQuoteCustomExpressions");
                    fieldMap.remove("customCriteriaExpression");
                    fieldMap.remove("customInsertExpression");
                    fieldMap.remove("customSelectExpression");
                    fieldMap.remove("customSQL");
                    fieldMap.remove("customUpdateExpression");
                    fieldMap.remove("includeFrom");
                    fieldMap.remove("javaClass");
                    fieldMap.remove("javaCollectionClass");
                    fieldMap.remove("javaKeyClass");
                    fieldMap.remove("sequenceName");
                    fieldMap.remove("sqlDateFormat");
                    fieldMap.remove("sqlFalseValue");
                    fieldMap.remove("sqlStorageStrategy");
                    fieldMap.remove("sqlTrueValue");
                    fieldMap.remove("tableName");
                    fieldMap.remove("implicitSequence");
                    fieldMap.remove("typeInherited");
                    fieldMap.remove("typeExplicitlyDeclared");
                    List validatorList = (List) fieldMap.get("validators");
                    if (validatorList != null) {
                        // copy the validators so the server config is left untouched
                        List newValidators = new ArrayList();
                        for (int j = 0; j < validatorList.size(); j++) {
                            Map validatorMap = new HashMap((Map) validatorList.get(j));
                            validatorMap.remove("serverObject");
                            validatorMap.remove("serverCondition");
                            newValidators.add(validatorMap);
                        }
                        fieldMap.put("validators", newValidators);
                    }
                }

                String nativeFKs = (String) fieldMap.remove("nativeFK");
                if ("sql".equals(getType()) && autoLinkFKs) {
                    if (nativeFKs != null) {
                        String[] parts = nativeFKs.split("\\.");
                        try {
                            // Table and column names are hashed before they are sent, so the
                            // client can match foreign keys to columns without seeing the real
                            // names. The nativeFK value must have the form "table.column", or
                            // parts[1] throws and the error is logged.
                            String tableCode = DataUtils.hashValue(parts[0].toLowerCase());
                            String columnCode = DataUtils.hashValue(parts[1].toLowerCase());
                            fieldMap.put("fkTableCode", tableCode);
                            fieldMap.put("fkColumnCode", columnCode);
                        } catch (Exception e) {
                            log.log(1, 1, "Can't hash foreign key" + DataUtils.getStackTrace(e));
                        }
                    }
                    if (columnName == null) {
                        columnName = (String) fieldMap.get("nativeName");
                        if (columnName == null) {
                            columnName = (String) fieldMap.get("name");
                        }
                    }
                    fieldMap.remove("nativeName");
                    try {
                        String columnCode = DataUtils.hashValue(columnName.toLowerCase());
                        fieldMap.put("columnCode", columnCode);
                    } catch (Exception e) {
                        log.log(1, 1, "Can't hash columnName" + DataUtils.getStackTrace(e));
                    }
                }
                fieldList.add(fieldMap);
            }

            // Mark the fields whose "_filename" companion field is ignored
            for (Iterator i1 = suppressedFilenames.iterator(); i1.hasNext();) {
                String fieldName = (String) i1.next();
                if (fieldName != null) {
                    for (Iterator j = fieldList.iterator(); j.hasNext();) {
                        Map field = (Map) j.next();
                        String nameInList = (String) field.get("name");
                        if (nameInList != null && fieldName.toLowerCase().equals(nameInList.toLowerCase())) {
                            field.put("filenameSuppressed", true);
                            break;
                        }
                    }
                }
            }
            maskedConfig.put("fields", fieldList);
        }

        if (useAxisForSQLDS && "sql".equals(getType())) {
            dsConfig.put("__autoConstruct", "WSDataSource");
        }

        if ("sql".equals(getType()) && autoLinkFKs) {
            try {
                if (tableName == null) {
                    tableName = (String) maskedConfig.get("ID");
                }
                String tableCode = DataUtils.hashValue(tableName.toLowerCase());
                maskedConfig.put("tableCode", tableCode);
            } catch (Exception e) {
                log.log(1, 1, "Can't hash tableName" + DataUtils.getStackTrace(e));
            }
        }

        // Runtime objects the manager puts into the config are removed last, because the JS
        // translation cannot write them.
        maskedConfig.remove("datasource.manager");
        maskedConfig.remove("datasource.bundle");
        maskedConfig.remove("__autoConstruct");
        jsTrans.toJS(maskedConfig, out);
    }

    public String getTransactionObjectKey() throws Exception {
        return TRANSACTION_OBJECT_KEY;
    }

    public Object getTransactionObject(DSRequest req) throws Exception {
        return getTransactionObject(req, getTransactionObjectKey());
    }

    public static Object getTransactionObject(DSRequest req, String transactionObjectKey) throws Exception {
        if (req == null) {
            throw new Exception("DSRequest must not be null");
        }
        if (req.getDataSourceRequestManager() == null) {
            return null;
        }
        return req.getDataSourceRequestManager().getAttribute(transactionObjectKey);
    }

    public boolean isModificationRequest(DSRequest req) {
        return isModificationOperation(req.getOperationType(), req.getOperationId());
    }

    public void freeDataSource(IDataSource ds) {
        getDataSourceManager().free(ds);
    }

    public void ensureRelationFields() throws Exception {
    }

    public Map getTemporaryConfig() {
        return null;
    }

    /**
     * Gets the DataSourceManager from the config, either through an OSGi service lookup filter
     * or directly.
     */
    protected IDataSourceManager ensureDataSourceManager(Map theConfig) throws Exception {
        // A lookup filter, when present, takes precedence: the manager is found as an OSGi service
        // through bundleContext rather than read directly from the config.
        if (theConfig.containsKey("datasource.manager.lookup.filter")) {
            return (IDataSourceManager) OSGiUtils.getService(bundleContext,
                    theConfig.get("datasource.manager.lookup.filter").toString());
        }
        return (IDataSourceManager) theConfig.get("datasource.manager");
    }

}

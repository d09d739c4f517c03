package org.lordenor.datasource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.lordenor.datasource.application.AppBase;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.configuration.Config;
import org.lordenor.datasource.criteria.AdvancedCriteria;
import org.lordenor.datasource.criteria.Criterion;
import org.lordenor.datasource.criteria.DefaultOperators;
import org.lordenor.datasource.criteria.Evaluator;
import org.lordenor.datasource.criteria.SimpleCriteria;
import org.lordenor.datasource.criteria.criterion.AndCriterion;
import org.lordenor.datasource.criteria.criterion.SimpleCriterion;
import org.lordenor.datasource.interfaces.IDataSource;
import org.lordenor.datasource.interfaces.IDataSourceManager;
import org.lordenor.datasource.interfaces.IDataSourceRequestManager;
import org.lordenor.datasource.interfaces.IFreeResourcesHandler;
import org.lordenor.datasource.util.DataUtils;
import org.lordenor.datasource.util.JSONCriteriaParserUtil;
import org.lordenor.datasource.util.js.JSONFilter;

/**
 * Represents an operation on an {@link IDataSource}. The operation, the data source it
 * targets and its parameters are held in the request data.
 * <p>
 * A dsRequest associates an {@link #getOperation() operation} with an
 * {@link #getOperationConfig operation config} and the name of the
 * {@link #getDataSource dataSource} it is executed against. It also carries criteria,
 * values, sort order, grouping and paging settings such as {@link #getBatchSize}.
 */
public class DSRequest {

	/**
	 * START opens a nested span, END closes the innermost open span, and NORMAL records a single
	 * point under it.
	 */
	public enum TimingLogType {
		START, END, NORMAL
	}

	private Config config = Config.getGlobal();
	private static Util.Logger log = Util.getLogger();

	private DSTYPE type;
	private Map requestData;
	/**
	 * Starts at -1 until it is set from the operation config or from the request.
	 */
	private long batchSize = -1;
	private long startRow = 0;
	private long endRow = -1;
	private boolean paged;
	private boolean summary;

	private List<String> summaryFields;

	/**
	 * Reset at the start of execute and set by freeResources.
	 */
	private boolean resourcesFreed = false;
	private boolean preparedFieldData = false;

	private List consolidatedOutputs;

	private List summaryFunctionFields;

	private Map<String, SummaryFunctionType> summaryFunctions = null;

	/**
	 * Holds only cacheable instances, keyed by data source name.
	 */
	private Map<String, IDataSource> cachedDataSources = new java.util.HashMap<String, IDataSource>();
	private String operationType = null;
	private Map operationConfig = null;

	private Object sortBy = null;
	private String dataSourceName;
	private String repo;

	/**
	 * Shallow copies of the client's values and criteria, taken before any preparation changes the
	 * request data.
	 */
	Object clientSuppliedValues;
	Object clientSuppliedCriteria;

	private List outputs = null;

	private List<String> groupBy = null;
	private List includeFrom = new ArrayList();
	/**
	 * When true, execute skips preparation and DMI.
	 */
	private boolean beenThroughDMI = false;
	private List droppedFields;
	private boolean exportObjectCalled = false;
	private boolean _allowMultiUpdate = false;
	private List additionalOutputs = null;
	private IDataSource ds;
	private IDataSourceManager dataSourceManager;
	boolean requestStarted = false;
	/**
	 * Null means the default of true.
	 */
	private Boolean freeOnExecute = null;
	private Map attributes = new java.util.HashMap<String, Object>();
	/**
	 * isNestedSubRequest is set on related fetches so that they skip manual filter and sort.
	 */
	private boolean selectCriteriaFields = false, selectSortByFields = false, isNestedSubRequest = false;
	private boolean beenThroughValidation = false;
	private RequestContext context;

	private IDataSourceRequestManager dsrManager;

	// Whether this request should join a transaction started elsewhere
	private Boolean joinTransaction = null;

	// Whether this DSRequest is executing in an active transaction
	private Boolean partOfTransaction = null;

	private String operationId;
	private boolean isClientRequest = false;

	/**
	 * Unlike DSRequest(Map), these two constructors do not read operationConfig, criteria, sortBy,
	 * paging or the data source name from the request data. operationType and dataSourceName stay
	 * null until they are set.
	 */
	public DSRequest(DSTYPE type, Map requestData, int batchSize, int startRow, int endRow) {
		this.type = type;
		this.requestData = requestData;
		this.batchSize = batchSize;
		this.startRow = startRow;
		this.endRow = endRow;
		this.log = log;
	}

	public DSRequest(DSTYPE type, String jsonFilter, int batchSize, int startRow, int endRow) throws Exception {
		this.type = type;
		requestData = JSONCriteriaParserUtil.jsonFilter2CriteriaMap(jsonFilter, startRow, endRow,
				new java.util.HashMap());
		this.batchSize = batchSize;
		this.startRow = startRow;
		this.endRow = endRow;
		this.log = log;
	}

	public DSRequest() {
		this(new java.util.HashMap());
	}

	public DSRequest(IDataSourceManager dsMan, String dataSourceName, String operationType) {
		this(dataSourceName, operationType);
		this.dataSourceManager = dsMan;

		// Replacing requestData discards the empty criteria map that the Map constructor added.
		// Until setCriteria is called, getCriteria() returns a new empty map on each call. The
		// appID here is what getApp() uses to find the application.
		requestData = new HashMap();
		requestData.put("appID", "builtinApplication");
	}

	public DSRequest(String dataSourceName, String operationType) {
		this();

		// These are assigned after this() because the Map constructor sets operationType from the
		// empty request data, which would leave it null.
		this.operationType = operationType;
		this.dataSourceName = dataSourceName;
	}

	public DSRequest(IDataSourceManager dsMan, Map requestData) {
		this(requestData);

		this.dataSourceManager = dsMan;
	}

	public DSRequest(IDataSourceRequestManager dsrManager, IDataSourceManager dsMan, Map requestData) {
		this(requestData);

		this.dsrManager = dsrManager;
		this.dataSourceManager = dsMan;
	}

	public DSRequest(Map requestData) {

		// The caller's map is kept by reference. setParameter, setCriteria, setValues and the
		// other setters all write into it.
		this.requestData = requestData;

		// Always have a criteria map in the request data
		if (getRawCriteria() == null) {
			setCriteria(new java.util.HashMap());
		}

		// Gather a "joined" view of the server side operation configuration
		// with the operation config supplied in the request

		String operation = getOperation();
		Map reqOpConfig = (Map) getParameter("operationConfig");

		operationType = operation;
		Map operations = null;
		if (operations == null) {
			operations = new java.util.HashMap();
		}
		Map serverOpConfig = (Map) operations.get(operation);
		Object dataSource = null;

		// The data source and operation type come from the first source that provides them: the
		// server operation config, then a request operationConfig naming a dataSource, then an
		// operation name of the form <dataSource>_<operationType>.
		if (serverOpConfig != null) {
			dataSource = serverOpConfig.get("dataSource");
			if (serverOpConfig.get("type") != null) {
				operationType = (String) serverOpConfig.get("type");
			}
			if (dataSource != null) {
				if (dataSource instanceof String) {
					dataSourceName = (String) dataSource;
				} else {
					List dataSources = (List) dataSource;
					// When several data sources are listed, only the first is used. An empty list
					// throws IndexOutOfBoundsException.
					dataSourceName = (String) dataSources.get(0);
				}
			}

		} else if (reqOpConfig != null && reqOpConfig.get("dataSource") != null) {
			// This replaces the operation type taken from "operation". A request operationConfig
			// that names a dataSource but no operationType therefore leaves operationType null.
			operationType = (String) reqOpConfig.get("operationType");
			operationId = (String) reqOpConfig.get("operationId");
			dataSourceName = (String) reqOpConfig.get("dataSource");

			if (reqOpConfig.get("repo") instanceof String) {
				repo = (String) reqOpConfig.get("repo");
			}

		} else if (operation != null && operation.indexOf('_') != -1) {

			// operation named as <dataSource>_<operationType>
			operationType = operation.substring(operation.lastIndexOf('_') + 1);
			// The split is at the last underscore so data source names may themselves contain
			// underscores. For example, "order_item_fetch" gives dataSourceName "order_item" and
			// operationType "fetch".
			dataSourceName = operation.substring(0, operation.lastIndexOf('_'));

		}

		List allNulls = DataUtils.makeList("*");

		clientSuppliedCriteria = getParameter("criteria");
		// Shallow copies keep a snapshot of what the client sent. Later replacement or key removal
		// on the request's criteria and values, for example by trimCriteria or removeField, leaves
		// the snapshot as it was. A value that is neither a List nor a Map throws
		// ClassCastException.
		if (clientSuppliedCriteria != null) {
			if (clientSuppliedCriteria instanceof List) {
				clientSuppliedCriteria = new ArrayList((List) clientSuppliedCriteria);
			} else {
				clientSuppliedCriteria = new java.util.HashMap((Map) clientSuppliedCriteria);
			}
		}

		clientSuppliedValues = getParameter("values");
		if (clientSuppliedValues != null) {
			if (clientSuppliedValues instanceof List) {
				clientSuppliedValues = new ArrayList((List) clientSuppliedValues);
			} else {
				clientSuppliedValues = new java.util.HashMap((Map) clientSuppliedValues);
			}
		}

		if (outputs() == null) {
			Object outputs = getParameter("outputs");
			if (outputs instanceof List) {
				setOutputs((List) outputs);
			} else if (outputs instanceof String) {
				setOutputs(DataUtils.commaSeparatedStringToList((String) outputs));
			}
		}

		Map opConfig = new java.util.HashMap();

		// Merge the server side and the request side operation configuration
		DataUtils.mapMerge(serverOpConfig, opConfig);
		DataUtils.mapMerge(reqOpConfig, opConfig);

		setOperationConfig(opConfig);

		/**
		 * The sortBy parameter might have been included as a request parameter
		 * or as part of the operation config; if none specified, we attempt to
		 * read it from the operation config (if any)
		 * */
		Object sortOrder = getParameter("sortBy");
		// A sortBy request parameter takes precedence over one in the operation config.
		if (sortOrder == null) {
			sortOrder = opConfig.get("sortBy");
		}

		setSortBy(sortOrder);

		Object groupByParam = getParameter("groupBy");
		if (groupByParam != null) {
			if (groupByParam instanceof String) {
				// A single String is kept as one entry. Commas inside it are split later by
				// buildSummaryFields, so "region,year" groups by two fields.
				setGroupBy(new String[] { (String) groupByParam });
			} else if (groupByParam instanceof List) {
				setGroupBy((List) groupByParam);
			}
		}

		Object summaryFunctionsParam = getParameter("summaryFunctions");
		if (summaryFunctionsParam != null && summaryFunctionsParam instanceof Map) {
			setSummaryFunctions(convertMapOfStringToMapOfSummaryFunctionType((Map) summaryFunctionsParam));
		}

		/***
		 * The batch size is read from the operation config ("batchSize" or
		 * "resultSize"); a "resultSize" request parameter overrides it
		 */
		Object cfgBatchSize = opConfig.get("batchSize");
		if (cfgBatchSize == null) {
			cfgBatchSize = opConfig.get("resultSize");
		}
		if (cfgBatchSize != null) {
			// Only Long and String values are honoured here, so an Integer or other number type is
			// ignored. intValue() truncates a Long beyond the int range.
			if (cfgBatchSize instanceof Long) {
				Long longCfgResultSize = (Long) cfgBatchSize;
				setBatchSize(longCfgResultSize.intValue());
			}
			if (cfgBatchSize instanceof String) {
				String stringCfgResultSize = (String) cfgBatchSize;
				setBatchSize(Long.parseLong(stringCfgResultSize));
			}
		}

		// The request's resultSize is applied last, so it overrides the config. For example,
		// config batchSize 100 with resultSize "25" gives 25. A non-String parameter throws
		// ClassCastException, and non-numeric text throws NumberFormatException.
		String paramResultSize = (String) getParameter("resultSize");
		if (paramResultSize != null) {
			setBatchSize(Integer.parseInt(paramResultSize));
		}

		Object startRow = getParameter("startRow");
		if (startRow != null) {
			setStartRow(Long.parseLong(startRow.toString()));
		}

		// Only an endRow marks the request as paged. A startRow alone moves the window start but
		// leaves paged false.
		Object endRow = getParameter("endRow");
		if (endRow != null) {
			setEndRow(Long.parseLong(endRow.toString()));
			setPaged(true);
		}

	}

	/**
	 * Converts function names case-insensitively, so "sum" becomes SUM. Null or empty names and
	 * unknown names are logged and skipped. A null input gives an empty map, never null.
	 */
	private Map<String, SummaryFunctionType> convertMapOfStringToMapOfSummaryFunctionType(
			Map<String, String> incomingMap) {
		Map summaryFunctions = new java.util.HashMap<String, SummaryFunctionType>();
		if (incomingMap != null) {
			Iterator<Map.Entry<String, String>> entriesIt = incomingMap.entrySet().iterator();
			while (entriesIt.hasNext()) {
				Map.Entry<String, String> entry = entriesIt.next();

				if (StringUtils.isEmpty(entry.getValue())) {
					log.log(2, 2, "Encountered an empty or null SummaryFunctionType. Ignoring.");
					continue;
				}

				try {
					summaryFunctions.put(entry.getKey(), SummaryFunctionType.valueOf(entry.getValue().toUpperCase()));
				} catch (IllegalArgumentException e) {
					log.log(2, 2, "Encountered unknown SummaryFunctionType '" + entry.getValue() + "'. Ignoring.");
				}
			}
		}
		return summaryFunctions;
	}

	/**
	 * Handler registered for freeing resources. A handler that is a
	 * DataSource is not replaced by a handler that is not.
	 */
	private IFreeResourcesHandler freeResourcesHandler;

	/**
	 * Once a DataSource handler is registered, a handler that is not a DataSource is ignored.
	 * Every other replacement is logged and overwrites the existing handler. A null handler is
	 * stored when none is set; when one is already set, the log message throws
	 * NullPointerException.
	 */
	public DSRequest registerFreeResourcesHandler(IFreeResourcesHandler handler) {
		if (freeResourcesHandler != null && freeResourcesHandler instanceof DataSource
				&& !(handler instanceof DataSource)) {
			log.log(4, 4,
					"Ignored request to change the FreeResourcesHandler from a '"
							+ freeResourcesHandler.getClass().getName() + "' to a '" + handler.getClass().getName()
							+ "'");
		} else {
			if (freeResourcesHandler != null) {
				log.log(4, 4,
						"Clobbering existing FreeResourcesHandler of type '"
								+ freeResourcesHandler.getClass().getName() + "' with a '"
								+ handler.getClass().getName() + "'");
			}

			this.freeResourcesHandler = handler;
		}

		return this;
	}

	private DSRequest primaryDSRequest;

	public DSRequest setPrimaryDSRequest(DSRequest newValue) {
		this.primaryDSRequest = newValue;
		return this;
	}

	/**
	 * A request counts as a cache-sync request exactly when a primary request has been attached to
	 * it.
	 */
	public boolean isCacheSyncRequest() {
		if (primaryDSRequest != null) {
			return true;
		}

		return false;
	}

	/**
	 * Sets the values for the request.
	 * 
	 * @return The dsRequest object.
	 */
	public DSRequest setValues(Object values) {
		requestData.put("values", values);

		return this;
	}

	/**
	 * Sets the row number of the first desired row of the result set.
	 * 
	 * @return The dsRequest object.
	 */
	public DSRequest setStartRow(long startRow) {
		this.startRow = startRow;

		return this;
	}

	/**
	 * Returns the row number of the row following the last desired row of the
	 * result set.
	 * 
	 * @return The end row.
	 */
	public long getEndRow() {
		return this.endRow;
	}

	/**
	 * Sets the row number of the row following the last desired row of the
	 * result set.
	 * 
	 * @return The dsRequest object.
	 */
	public DSRequest setEndRow(long endRow) {
		this.endRow = endRow;

		return this;
	}

	/**
	 * Sets the summary functions for client initiated aggregations/grouping.
	 * 
	 * @return The dsRequest object.
	 */
	public DSRequest setSummaryFunctions(Map<String, SummaryFunctionType> summaryFunctions) {
		this.summaryFunctions = summaryFunctions;

		return this;
	}

	/**
	 * Returns the list of fields to group by.
	 * 
	 * @return
	 */
	public List<String> getGroupBy() {
		return groupBy;
	}

	/**
	 * Set the list of <code>groupBy</code> fields.
	 * 
	 * @param groupBy
	 * @return
	 */
	public DSRequest setGroupBy(List<String> groupBy) {
		this.groupBy = groupBy;
		return this;
	}

	/**
	 * Set the list of <code>groupBy</code> fields.
	 * 
	 * @param groupBy
	 * @return
	 */
	public DSRequest setGroupBy(String[] groupBy) {
		// The array is copied into an ArrayList because Arrays.asList is fixed-size.
		// buildSummaryFields removes invalid entries through the list's iterator, which would
		// throw UnsupportedOperationException on the fixed-size list.
		setGroupBy(new ArrayList<String>(Arrays.asList(groupBy)));
		return this;
	}

	/**
	 * Sets the field name or list of field names to sort by. A field name
	 * prefixed with "-" sorts descending.
	 * 
	 * @return The dsRequest object.
	 */
	public DSRequest setSortBy(Object sortBy) {
		this.sortBy = sortBy;
		return this;
	}

	public DSRequest setAdvancedCriteria(AdvancedCriteria advancedCriteria) {
		requestData.put("criteria", advancedCriteria.getCriteriaAsMap());

		return this;
	}

	/**
	 * Sets the criteria that the result should meet.
	 * <P>
	 * An {@link AdvancedCriteria} is stored in its map form; any other value is
	 * stored as is.
	 * 
	 * @return The dsRequest object.
	 */
	public DSRequest setCriteria(Object criteria) {
		if (criteria instanceof AdvancedCriteria) {
			setAdvancedCriteria((AdvancedCriteria) criteria);
		} else
			requestData.put("criteria", criteria);

		return this;
	}

	/**
	 * 
	 * @return
	 */
	public DSRequest setOutputs(List outputs) {
		this.outputs = outputs;
		return this;
	}


	/**
	 * Sets the criteria to a single field condition, replacing any existing
	 * criteria.
	 * 
	 * @param fieldName
	 *            The name of the field.
	 * @param value
	 *            The value.
	 */
	public DSRequest setCriteria(String fieldName, Object value) {
		Map map = new java.util.HashMap();
		map.put(fieldName, value);
		requestData.put("criteria", map);

		return this;
	}

	/**
	 * Returns the operation, for example "fetch"
	 * 
	 * @return The operation.
	 */
	public String getOperation() {
		return (String) getParameter("operation");
	}

	/**
	 * Returns the parameter, for example ("operation")
	 * 
	 * @return The parameter value.
	 */
	public Object getParameter(Object key) {
		return requestData.get(key);
	}

	/**
	 * Sets a parameter object for the remote call by key-value pair.
	 * 
	 * @return The dsRequest object.
	 */
	public DSRequest setParameter(Object key, Object value) {
		requestData.put(key, value);
		return this;
	}

	/**
	 * @return the type of DSRequest this is.
	 */
	public DSTYPE getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type of DSRequest this is.
	 */
	public void setType(DSTYPE type) {
		this.type = type;
	}

	/**
	 * Returns the request data.
	 * 
	 * @return Request data.
	 */
	public Map getRequestData() {
		return requestData;
	}

	public void setRequestData(Map requestData) {
		this.requestData = requestData;
	}

	public long getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(long batchSize) {
		this.batchSize = batchSize;
	}

	public long getStartRow() {
		return startRow;
	}

	public void setStartRow(int startRow) {
		this.startRow = startRow;
	}

	public void setEndRow(int endRow) {
		this.endRow = endRow;
	}

	public boolean isPaged() {
		return paged;
	}

	public void setPaged(boolean paged) {
		this.paged = paged;
	}

	public boolean isSummary() {
		return summary;
	}

	public void setSummary(boolean summary) {
		this.summary = summary;
	}

	public List<String> getSummaryFields() {
		return summaryFields;
	}

	/**
	 * The DataSource operation type : "add", "update", "fetch", etc.
	 */
	public String getOperationType() {
		return operationType;
	}

	/**
	 * The dsRequest OperationBinding.operationId property.
	 * <p>
	 * This property can be used to lookup fields from the operation binding directly rather than from
	 * the DataSource as a whole.
	 */
	public String getOperationId() {
		return this.operationId;
	}

	/**
	 * Client-specified outputs; always null here.
	 */
	public List outputs() {
		return null;
	}

	/**
	 * Criteria used by the datasource for fetch and remove operations to restrict the rows to be
	 * returned or removed. Criteria may be in simple or advanced format.
	 */
	public Map getCriteria() {
		return getCriteria(true);
	}

	/**
	 * @return The dsRequest object values.
	 */
	public Map getValues() {
		return getValues(true);
	}

	/**
	 * getValues(true) and getCriteria(true) call each other only for fetch/remove and add
	 * respectively. An operation type cannot be both, so they never recurse in a loop.
	 */
	public Map getValues(boolean returnCriteriaForFetch) {
		// fetch and remove use the criteria as their values
		if (returnCriteriaForFetch) {
			if (DataSource.isFetch(getOperationType()))
				return getCriteria();
			if (DataSource.isRemove(getOperationType()))
				return getCriteria();
		}

		Object values = getRawValues();
		if (values instanceof List) {
			List valueList = (List) values;
			// An empty list gives null. Several value sets give the first one, with a warning. A
			// single Map is returned as is, and any other type throws ClassCastException.
			if (valueList.size() == 0)
				return null;
			if (valueList.size() == 1)
				return (Map) valueList.get(0);
			log.log(2, 2, "getValues() called on dsRequest containing multiple sets of values, returning first in list.");
			return (Map) valueList.get(0);
		}
		return (Map) values;
	}

	public Object getRawValues() {
		return requestData.get("values");
	}

	public Map getCriteria(boolean returnValuesForAdd) {

		if (returnValuesForAdd && DataSource.isAdd(getOperationType()))
			return getValues();
		Object criteria = getRawCriteria();
		if (criteria instanceof List) {
			List criteriaList = (List) criteria;
			if (criteriaList.size() == 0)
				return null;
			if (criteriaList.size() == 1)
				return (Map) criteriaList.get(0);
			log.log(2, 2, "getCriteria() called on dsRequest containing multiple where clauses, returning first in list.");
			return (Map) criteriaList.get(0);
		}
		if (criteria instanceof Map)
			return (Map) criteria;
		// This fallback map is not stored in the request data, so changes made to it are lost.
		// That applies to removals through removeField while the raw criteria is null or not a Map
		// or List.
		return new java.util.HashMap();
	}

	public Object getRawCriteria() {
		return requestData.get("criteria");
	}

	public void setRawCriteria(Object rawCriteria) {
		requestData.put("criteria", rawCriteria);
	}

	/**
	 * List of fields to which summaryFunctions should be applied.
	 * 
	 * @return List of summaryFunctionFields, or null if none.
	 */
	public List getSummaryFunctionFields() {
		return summaryFunctionFields;
	}

	/**
	 * List of fields that will be returned, combined from the DSRequest outputs
	 * and the operation binding outputs. Null if not specified.
	 * 
	 * @return List of fields that will be returned.
	 */
	public List getConsolidatedOutputs() {
		return consolidatedOutputs;
	}

	/**
	 * The textMatchStyle property of the operation config.
	 * 
	 * @return
	 */
	public String getTextMatchStyle() {
		return (String) getOperationProperty("textMatchStyle");
	}

	/**
	 * Set the summaryFunctionFields property. Null if not specified.
	 * 
	 * @param summaryFunctionFields
	 *            List of fields to which a summary function should be applied.
	 */
	public void setSummaryFunctionFields(ArrayList summaryFunctionFields) {
		this.summaryFunctionFields = summaryFunctionFields;
	}

	/**
	 * Map of field names to the summary functions to apply to the result set.
	 * Null if none specified.
	 * 
	 * @return Map of summaryFunctions to apply
	 */
	public Map<String, SummaryFunctionType> getSummaryFunctions() {
		return summaryFunctions;
	}

	/**
	 * Hash table of cached datasource instances.<br>
	 * Note: method returns a refence to the DSRequest's own hash table.
	 * 
	 * @return Hash table of cached datasource instances.
	 */
	public Map<String, IDataSource> getCachedDataSourceInstances() {
		return cachedDataSources;
	}

	/**
	 * Set the operationConfig property.
	 * 
	 * @param operationConfig
	 *            The operationConfig to use.
	 */
	public DSRequest setOperationConfig(Map operationConfig) {
		this.operationConfig = operationConfig;
		return this;
	}

	/**
	 * A set of properties for this operation.
	 * 
	 * @return operationConfig properties.
	 */
	public Map getOperationConfig() {
		return operationConfig;
	}

	/**
	 * Looks up the property in operationProperties
	 * 
	 * @param property
	 *            The property to use.
	 * 
	 * @return The property value.
	 */
	public Object getOperationProperty(String property) {
		if (operationConfig == null || property == null)
			return null;
		return operationConfig.get(property);
	}

	/**
	 * Looks up the property in operationProperties, returning defaultValue if
	 * missing;
	 * 
	 * @param property
	 *            The property to use.
	 * 
	 * @return The property value.
	 */
	public Object getOperationProperty(String property, Object defaultValue) {
		Object value = getOperationProperty(property);
		return (value != null ? value : defaultValue);
	}

	/**
	 * Sets a property in operationConfig
	 * 
	 * @param property
	 *            The property to use.
	 * @param value
	 *            The value to set.
	 * 
	 * @return The dsRequest object.
	 */
	public DSRequest setOperationProperty(String property, Object value) {
		// The config map is created on first use. A null property name is silently ignored.
		if (operationConfig == null)
			operationConfig = new java.util.HashMap();

		if (property != null)
			operationConfig.put(property, value);

		return this;
	}

	/**
	 * A list of fields by which this request should be sorted.
	 * 
	 * @return the sortBy fields as a list.
	 */
	public List getSortByFields() {

		return DataUtils.makeListIfSingle(sortBy);
	}

	/**
	 * Returns the datasource specified by this dsRequest, looking it up through
	 * the dataSourceManager and caching it on first use.
	 * 
	 * @return dataSource
	 */

	public IDataSource getDataSource() throws Exception {
		// lookup a dataSource instance if we have a null 'dataSource'

		if (ds == null && getDataSourceName() != null) {
			// A data source that has been found is kept in ds and never looked up again. A null
			// result is retried on every call. A null dataSourceManager throws
			// NullPointerException once a name is set.
			ds = dataSourceManager.getDataSource(getDataSourceName(), this);
			if (ds != null)
				cacheDataSourceInstance(getDataSourceName(), ds);

			// If DSManager didn't provide a datasource, check the DSRequest
			// cached list
			if (ds == null) {
				ds = getCachedDataSourceInstance(getDataSourceName());
			}

			// If we still don't have a datasource instance
			if (ds == null) {
				// With a repo set, the instance is built directly for that repo instead of through
				// the manager. Either result is cached only if it is cacheable.
				String saveRepo = getRepo();
				if (saveRepo == null) {
					ds = dataSourceManager.getDataSource(getDataSourceName(), this);
				} else {
					// Create the datasource for the given repo.
					Map<String, Object> props = new HashMap();
					props.put("datasource.manager", dataSourceManager);
					ds = DataSource.forName(props, getDataSourceName(), saveRepo, this);
				}

				cacheDataSourceInstance(getDataSourceName(), ds);
			}

		}

		return ds;
	}

	public String getRepo() {
		return repo;
	}

	/**
	 * Returns the cached instance of the specified datasource.
	 * 
	 * @param dsName
	 *            datasource name.
	 * 
	 * @return The cached dataSource.
	 */
	public IDataSource getCachedDataSourceInstance(String dsName) {
		return getCachedDataSourceInstances().get(dsName);
	}

	/**
	 * Caches the specified datasource instance in the request object.
	 * 
	 * @param dsName
	 *            The dataSource name.
	 * @param ds
	 *            The datasource instance to cache.
	 * 
	 * @return The dsRequest object.
	 */
	public DSRequest cacheDataSourceInstance(String dsName, IDataSource ds) {
		// Only non-null, cacheable instances are stored. A later instance with the same name
		// replaces the earlier one.
		if ((ds != null) && ds.isCacheable()) {
			log.log(4, 4, "Caching instance " + ds.getInstanceId() + " of DS " + ds.getName()
					+ " from DSRequest.getDataSource()");
			getCachedDataSourceInstances().put(dsName, ds);

		}

		return this;
	}

	/**
	 * Removes the cached datasource instance for the given
	 * datasource
	 * 
	 * @return The dsRequest object.
	 */
	public DSRequest uncacheDataSourceInstance(String dsName) {
		getCachedDataSourceInstances().remove(dsName);

		return this;
	}

	public DSRequest getPrimaryDSRequest() {
		return primaryDSRequest;
	}

	/**
	 * Get the name of the user context.
	 * 
	 * @return user Name.
	 */
	public String getUserId() {
		return null;
	}

	/**
	 * Failures are reported as a response with status 0 and the exception message as data, not as
	 * a thrown exception.
	 */
	private DSResponse generateFailureResponse(Exception e) throws Exception {

		log.log(1, 1, "dsRequest.execute() failed with: " + e.getMessage());

		DSResponse dsResponse = new DSResponse(dataSourceManager, 0);

		dsResponse.setData(e.getMessage());
		dsResponse.setStatus(0);

		return dsResponse;
	}

	/**
	 * Processes the DSRequest.
	 * 
	 * @return The response.
	 * @throws Exception
	 */
	public DSResponse execute() throws Exception {
		// Init param
		resourcesFreed = false;
		DSResponse dsResponse = null;

		recordTimingData("DSRequest processing", TimingLogType.START);
		try {

			// A missing data source returns a failure response. The finally block still frees
			// resources and records timing.
			if (getDataSource() == null) {
				return generateFailureResponse(new DataSourceNotFoundException("Datasource "
						+ getDataSourceName() + " not found."));
			}

			// First build the DS field data.
			this.buildFieldData(false);

			recordTimingData("Declarative security checks", TimingLogType.START);
			recordTimingData("Declarative security checks", TimingLogType.END);

			// A request that has already been through DMI skips criteria preparation and DMI and
			// goes straight to the application.
			if (!beenThroughDMI) {
				recordTimingData("Field-level declarative security checks", TimingLogType.START);
				recordTimingData("Field-level declarative security checks", TimingLogType.END);

				recordTimingData("Prepare DSRequest for DMI", TimingLogType.START);

				// If the operation is add or update
				if ("update".equals(this.getOperationType()) || "add".equals(this.getOperationType())) {
					// Remove the values of fields that cannot be saved
					removeIllegalValues();
				}

				/*
				 * AdvancedCriteria normalization is only defined if there is a
				 * DataSource to go alongside with
				 */
				if (this.getDataSource() != null)
					this.setCriteria(this.getDataSource().normalizeAdvancedCriteria(this.getCriteria()));

				// Restrict criteria to the primary keys where required
				trimCriteria();

				// Hashing and creator/modifier population run after removeIllegalValues. Creator
				// and modifier fields are therefore filled even when they are declared canSave
				// false, and hashed values are not removed afterwards.
				if ("update".equals(this.getOperationType()) || "add".equals(this.getOperationType())) {

					// Hash the values of fields stored with a hash.
					hashFieldValues();

					// Populate creator fields on add and modifier fields on
					// add and update
					populateModifierAndCreatorFields("add".equals(this.getOperationType()));

				}

				recordTimingData("Prepare DSRequest for DMI", TimingLogType.END);

				recordTimingData("DMI", TimingLogType.START);
				dsResponse = DataSourceDMI.execute(dataSourceManager, this);
				recordTimingData("DMI", TimingLogType.END);
			}

			// A null DMI result means the request is executed through the application found by
			// appID.
			if (dsResponse == null) {
				// No response from the DMI, execute through the app
				dsResponse = this.getApp().execute(this.getDataSourceManager(), this, context);
			}

			// Set the operation type and data source on the response
			if (dsResponse != null) {

				dsResponse.setOperationType(this.getOperationType());

				// A data source already set on the response is kept.
				if (dsResponse.getDataSource() == null)
					dsResponse.setDataSource(this.getDataSource());
			}

			// Included values are fetched before filtering and sorting, because both may depend on
			// included fields.
			if (DataSource.isFetch(this.getOperationType())) {

				// Resolve included fields from related data sources, then
				// filter and sort manually where needed
				fetchRelatedValues(dsResponse);

				applyManualFilterAndSort(dsResponse);
			}

			/**
			 * handle the 'outputs' attribute (after include from handling so it
			 * can include included values)
			 * */
			List outputColumns = null;
			Map operationBinding = null;
			IDataSource ds = this.getDataSource();
			if (ds != null)
				operationBinding = ds.getOperationBinding(getOperationType(), getOperationId());

			// The binding's outputs must be a comma-separated String here. For example, "id, name
			// ,total" becomes ["id", "name", "total"].
			if (operationBinding != null && operationBinding.get("outputs") != null) {
				String outputString = (String) operationBinding.get("outputs");
				String[] outputArray = outputString.split(",");

				outputColumns = new ArrayList();
				for (int idx = 0; idx < outputArray.length; idx++) {
					outputColumns.add(outputArray[idx].trim());
				}
			}

			if (!("loadSchema".equals(this.getOperationType())) && outputs() != null) {

				if (outputColumns == null) {
					List fieldNames = ds.getFieldNames();

					/*
					 * disregard outputs if set to include any fields not known
					 * on this dataSource
					 */
					boolean ok = true;
					outputColumns = new ArrayList();
					Iterator outputIterator = outputs.iterator();
					while (outputIterator.hasNext()) {
						String outputName = (String) outputIterator.next();
						if (fieldNames.contains(outputName)) {
							outputColumns.add(outputName);
						} else if (IncludeFromDefinition.isDynamicInclusion(outputName)) {
							IncludeFromDefinition work = new IncludeFromDefinition(outputName, this);
							outputColumns.add(work.getThisFieldName());
						} else {
							ok = false;
							break;
						}
					}

					if (!ok) {
						log.log(2, 2,
								"The dsRequest contains a client-specified 'outputs' which contains "
										+ "a reference to a field that is not on this DataSource and is not "
										+ "a dynamic reference to a field on another DataSource.  Ignoring the client-specified "
										+ "value.");

						outputColumns = null;
					}

				} else {
					if (outputColumns.containsAll(outputs())) {
						// The server side outputs are a superset of the
						// client side outputs - use the client side
						outputColumns = outputs();

					} else {

						log.log(2, 2,
								"The dsRequest contains a client-specified 'outputs', but this is not "
										+ "a subset of the server-specified 'outputs' for this operation binding ("
										+ getOperationId() + "). Ignoring the "
										+ "client-specified " + "value.");

					}

				}

				consolidatedOutputs = outputColumns;

			}

			/***
			 * If the operationBinding contains some export attributes set them
			 * on the DSResponse
			 */
			if (operationBinding != null) {

				if (operationBinding.containsKey("exportResults")) {
					Boolean exportResults = (Boolean) operationBinding.get("exportResults");
					dsResponse.setExportResults(exportResults);
				}

				if (operationBinding.containsKey("exportFilename")) {
					dsResponse.setExportFilename((String) operationBinding.get("exportFilename"));
				}

				if (operationBinding.containsKey("exportAs")) {
					dsResponse.setExportAs((String) operationBinding.get("exportAs"));
				}

				if (operationBinding.containsKey("exportDelimiter")) {
					dsResponse.setExportDelimiter((String) operationBinding.get("exportDelimiter"));
				}

				if (operationBinding.containsKey("exportTitleSeparatorChar")) {
					dsResponse.setExportTitleSeparatorChar((String) operationBinding.get("exportTitleSeparatorChar"));
				}

				if (operationBinding.containsKey("lineBreakStyle")) {
					dsResponse.setLineBreakStyle((String) operationBinding.get("lineBreakStyle"));
				}

				if (operationBinding.containsKey("exportDisplay")) {
					dsResponse.setExportDisplay((String) operationBinding.get("exportDisplay"));
				}

				if (operationBinding.containsKey("exportHeader")) {
					dsResponse.setExportHeader((String) operationBinding.get("exportHeader"));
				}

				if (operationBinding.containsKey("exportHeaderless")) {
					// exportHeaderless is read with asBoolean, defaulting to false. The other
					// export flags are cast directly, so they must already be a Boolean or a
					// String.
					dsResponse.setExportHeaderless(DataUtils.asBoolean(operationBinding.get("exportHeaderless"),
							false));
				}

				if (operationBinding.containsKey("exportFooter")) {
					dsResponse.setExportFooter((String) operationBinding.get("exportFooter"));
				}

				if (operationBinding.containsKey("exportFields")) {
					final Map map = (Map) operationBinding.get("exportFields");
					// Only the value of the first entry is used
					Object value = map.get(map.keySet().toArray()[0]);
					// An empty exportFields map makes toArray()[0] throw
					// ArrayIndexOutOfBoundsException. A value that is not a List is ignored.
					if (value instanceof List)
						dsResponse.setExportFields((List) value);
				}

				if (operationBinding.containsKey("exportDatesAsFormattedString")) {
					Boolean exportDatesAsFormattedString = (Boolean) operationBinding
							.get("exportDatesAsFormattedString");
					dsResponse.setExportDatesAsFormattedString(exportDatesAsFormattedString);
				}
			}

		} finally {
			// This runs even if execution throws. freeOnExecute defaults to true when it was never
			// set.
			if (getFreeOnExecute()) {
				this.freeResources();
			}
			if (trackTimings()) {
				recordTimingData("DSRequest processing", TimingLogType.END);
				// dsResponse is null if an exception escaped, and then no timing is copied.
				copyTimingDataToResponse(dsResponse);
			}
		}

		return dsResponse;
	}

	private AppBase app;

	public AppBase getApp() throws Exception {

		if (app == null) {
			app = AppBase.findByAppID(getDataSourceManager(), this.getAppID());
		}

		return app;
	}

	/*****************************************************************************************
	 * Marks the resources held by this DSRequest as freed.
	 * 
	 * @return The dsRequest object.
	 */
	public DSRequest freeResources() {

		resourcesFreed = true;

		return this;
	}

	/**
	 * If we're returning timing data, copy the timing data to to the response
	 * so it is available on the client
	 */
	public DSRequest copyTimingDataToResponse(DSResponse dsResponse) {
		if (dsResponse != null) {
			dsResponse.setParameter("timing", getAttribute("timing"));
		}
		return this;
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	/**
	 * @param response
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void applyManualFilterAndSort(DSResponse response) throws Exception {
		// Manual filter and sort are only needed when included fields exist. Without them, the
		// data source query has already applied the criteria and sort.
		if (this.getIncludeFrom() == null || this.getIncludeFrom().size() == 0) {
			return;
		}
		if (isNestedSubRequest) {
			// also skip manual filter and sort logic, as those criteria are
			// built from already-manipulated results from their nested
			// relation. That is, we might return records to the parent record
			// that do not match the deep filter by design in this case
			return;
		}

		IDataSource ds = this.getDataSource();
		boolean isAdvanced = ds.isAdvancedCriteria(getCriteria());

		// Only data sources that cannot join included fields need the rows filtered here. The
		// criteria on included fields could not be applied in their query.
		if (!ds.canJoinIncludedFields()) {

			// First do filter, then sort
			// These fields will be in simple OR advanced format.
			int removed = 0;
			AdvancedCriteria ac = null;
			SimpleCriteria sc = null;
			Evaluator evaluator = new Evaluator();

			String textMatchStyle = (String) this.getOperationProperty("textMatchStyle");
			// A "filter" operation with no textMatchStyle matches text by substring. Any other
			// operation passes null to the evaluator.
			if (textMatchStyle == null && "filter".equals(this.getOperationType())) {
				textMatchStyle = "substring";
			}

			if (isAdvanced) {
				// The copy is shallow. mapRawAdvancedCriteria rewrites fieldName inside nested
				// criterion maps, and those maps are shared with the request's own criteria.
				Map criteria = new java.util.HashMap(getCriteria());
				mapRawAdvancedCriteria(criteria);
				ac = Evaluator.parseAdvancedCriteria(criteria);
			} else {
				sc = new SimpleCriteria(getCriteria());
				mapSimpleCriteria(sc);
			}

			// Included criteria fields are translated to their local names so they can be looked
			// up in the fetched records.
			List criteriaFields = new ArrayList(getCriteria().keySet());
			if(isAdvanced){
				criteriaFields = getDataSource().extractFieldNamesFromAdvancedCriteria(getCriteria());
			}
			mapRawCriteriaFieldNames(criteriaFields);
			
			
			// Just check response data here, complain and exit method if wrong
			// shape
			List dataList = null;
			Object data = response.getData();
			if (data instanceof List) {
				dataList = (List) data;
			} else if (data instanceof java.util.Map) {
				dataList = new ArrayList();
				dataList.add((Map) data);
			}
			// if wrong shape, but JSONFilter, handle the object
			else if (data instanceof JSONFilter) {
				data = ((JSONFilter) data).getObj();
				if (data instanceof List) {
					dataList = (List) data;
				} else if (data instanceof java.util.Map) {
					dataList = new ArrayList();
					dataList.add((Map) data);
				}
			}
			// uhoh, wrong shape
			if (dataList == null) {
				log.log(2, 2, "DSResponse data was of unexpected type: " + data.getClass().getName()
						+ ".  Abandoning manual filter/sort");
				return;
			}

			// Nothing to filter or sort in an empty result
			if (dataList.size() == 0) {
				log.log(4, 4, "In manual filter/sort, primary resultset was empty so nothing to do");
				return;
			}

			// inspect first record to make sure it has fields that were declared as
			// criteria fields. We warn if not - this may be expected, but it
			// usually isn't and it might help error diagnosis
			Object recordObj = dataList.get(0);
			// Only the first record is checked. The check just logs a warning and does not affect
			// filtering.
			if (!(recordObj instanceof java.util.Map)) {
				recordObj = getDataSource().getProperties(recordObj);
			}
			java.util.Map record = (java.util.Map) recordObj;
			String fieldList = "";
			Iterator fieldIterator = criteriaFields.iterator();
			while (fieldIterator.hasNext()) {
				String fieldName = (String) fieldIterator.next();
				if (!record.containsKey(fieldName)) {
					if (fieldList.length() > 0) {
						fieldList += ", ";
					}
					fieldList += fieldName;
				}
			}
			if (fieldList.length() > 0) {
				log.log(2, 2, "In manual filter, we found filter values for which there is no corresponding "
						+ "field in the first record of the resultset.  This may be expected, "
						+ "but it may be an indicator that you are not fetching all required fields - manual (ie, "
						+ "non-SQL) sort and filter can only work if you actually fetch the "
						+ "criteria and sortBy fields from the database. Affected fields: " + fieldList);
			}

			// now actually do the filtering
			Iterator recordIterator = response.getDataList().iterator();
			while (recordIterator.hasNext()) {
				recordObj = recordIterator.next();
				if (!(recordObj instanceof java.util.Map)) {
					recordObj = getDataSource().getProperties(recordObj);
				}
				record = (java.util.Map) recordObj;

				boolean matches;
				if (isAdvanced) {
					matches = evaluator.valuesMatchCriteria(record, ac);
				} else {
					matches = evaluator.valuesMatchCriteria(record, sc, textMatchStyle);
				}
				if (!matches) {
					removed++;
					recordIterator.remove();
				}
			}
			// if we filtered out results, adjust the response size counters
			if (removed > 0) {
				// The counters are lowered by the number of records removed. For example,
				// totalRows 40 and endRow 20 with 3 records filtered out become 37 and 17.
				response.setTotalRows(response.getTotalRows() - removed);
				response.setEndRow(response.getEndRow() - removed);
			}
		}

		// perform manual sorting where we can't guarantee that it was done in
		// the query
		if (!canSortInQuery()) {
			applyManualSort(response);
		}
	}

	private DSRequest mapRawCriteriaFieldNames(List names) {
		for (int index = 0; index < names.size(); index++) {
			String rawField = (String) names.get(index);
			IncludeFromDefinition incFrom = IncludeFromDefinition.forCriteriaField(includeFrom, rawField);
			if (incFrom != null) {
				names.set(index, incFrom.getThisFieldName());
			}
		}
		return this;
	}

	private DSRequest mapSimpleCriteria(SimpleCriteria sc) {
		// Iterating over a copy of the keys allows the loop to put and remove keys without a
		// ConcurrentModificationException.
		for (Iterator keyIterator = new ArrayList(sc.keySet()).iterator(); keyIterator.hasNext();) {
			String key = (String) keyIterator.next();
			Object criteriaValue = sc.get(key);
			IncludeFromDefinition incFrom = IncludeFromDefinition.forCriteriaField(includeFrom, key);
			if (incFrom != null) {
				sc.put(incFrom.getThisFieldName(), criteriaValue);
				sc.remove(key);
			}
		}
		return this;
	}

	private DSRequest applyManualSort(DSResponse response) {
		Collections.sort(response.getDataList(), comparator);
		return this;
	}

	/**
	 * Null records and null field values always sort before non-null ones, even for a "-"
	 * descending field, because the sign flip applies only to compareTo results. Values that are
	 * not Comparable compare as equal, so the comparison moves on to the next sortBy field.
	 */
	private Comparator comparator = new java.util.Comparator() {
		public int compare(Object arg0, Object arg1) {
			if (arg0 == null) {
				if (arg1 == null)
					return 0;
				return -1;
			}
			if (arg1 == null) {
				return 1;
			}

			java.util.Map firstMap;
			java.util.Map secondMap;

			// Records are compared as maps, and arg1 is assumed to have the same shape as arg0.
			// For entity objects, a failure to read properties makes the pair compare equal
			// instead of stopping the sort.
			if (arg0 instanceof java.util.Map) {
				firstMap = (java.util.Map) arg0;
				secondMap = (java.util.Map) arg1;
			} else {
				try {
					firstMap = getDataSource().getProperties(arg0);
					secondMap = getDataSource().getProperties(arg1);
				} catch (Exception e) {
					log.log(2, 2, "Exception during sorting", e);
					// Treat all entities as equal.
					return 0;
				}
			}

			Iterator fieldIterator = getSortByFields().iterator();
			while (fieldIterator.hasNext()) {
				String fieldName = (String) fieldIterator.next();

				// watch for - prefix, indicating descending sort
				boolean descending = false;
				// For example, sortBy ["-total", "name"] orders rows by total descending, then by
				// name ascending when the totals are equal.
				if (fieldName.indexOf("-") == 0) {
					fieldName = fieldName.substring(1);
					descending = true;
				}

				IncludeFromDefinition incFrom = IncludeFromDefinition.forSortByField(includeFrom, fieldName, true);
				// handle IncludeFrom sortByFields by converting them to local
				// field names
				if (incFrom != null) {
					fieldName = incFrom.getThisFieldName();
				}
				Object firstValue = firstMap.get(fieldName);
				Object secondValue = secondMap.get(fieldName);
				if (firstValue == null) {
					if (secondValue == null)
						continue;
					return -1;
				}
				if (secondValue == null) {
					return 1;
				}
				if (firstValue instanceof java.lang.Comparable) {

					int result = ((java.lang.Comparable) firstValue).compareTo(secondValue);
					if (result != 0)
						return result * (descending ? -1 : 1);
				}
			}
			return 0;

		}
	};

	// Sorting can be done in the query unless a sorted included field comes
	// through a data source that cannot join included fields.
	public boolean canSortInQuery() throws Exception {

		List sortByUndecorated = new ArrayList();
		Iterator sortIterator = getSortByFields().iterator();
		while (sortIterator.hasNext()) {
			String fieldName = new String((String) sortIterator.next());

			// watch for - prefix, indicating descending sort
			if (fieldName.indexOf("-") == 0) {
				fieldName = fieldName.substring(1);
			}
			sortByUndecorated.add(fieldName);
		}

		Iterator includeIterator = includeFrom.iterator();
		while (includeIterator.hasNext()) {
			IncludeFromDefinition incFrom = (IncludeFromDefinition) includeIterator.next();
			if (sortByUndecorated.contains(incFrom.getThisFieldName())
					|| sortByUndecorated.contains(incFrom.getDataSourceName() + "." + incFrom.getIncludedFieldName())) {
				while (incFrom != null) {
					if (!incFrom.getDataSource().canJoinIncludedFields()) {
						return false;
					}
					incFrom = incFrom.getTargetIncludeFrom();
				}
			}
		}

		return true;
	}

	/**
	 * Should this dsRequest release any resources that it has allocated
	 * automatically after it has been processed. Defaults to true.
	 * 
	 * @return boolean.
	 */
	public boolean getFreeOnExecute() {
		// Unset means true.
		return freeOnExecute == null ? true : freeOnExecute;

	}

	/**
	 * Trim criteria to the primary keys for remove, update and replace
	 * operations unless multiple updates are allowed
	 */
	private DSRequest trimCriteria() throws Exception {
		// Unless the operation binding allows multiple updates, remove, update and replace are
		// restricted to primary key criteria. For example, {id:5, status:"x"} with primary key
		// [id] becomes {id:5}.
		String opType = this.getOperationType();

		if (!this.getAllowMultiUpdate()
				&& (DataSource.isRemove(opType) || DataSource.isUpdate(opType) || "replace".equals(opType))) {
			Map criteria = getCriteria();
			List pkList = getDataSource().getPrimaryKeys();
			if (this.getIsAdvancedCriteria()) {
				criteria = _trimCriteria(criteria, pkList);
				// A top-level criterion that is neither a group nor a primary key clause trims to
				// null, and the criteria are set to null.
				if (criteria != null) criteria.put("_constructor", "AdvancedCriteria");
				setCriteria(criteria);
			} else {
				setCriteria(DataUtils.subsetMap(criteria, pkList));
			}
		}
		return this;
	}

	public boolean getAllowMultiUpdate() {
		// Only the operation binding can allow multiple updates; a request's own
		// operationConfig cannot.
		Map opBinding = null;

		// Any failure to read the binding, including a missing data source, falls back to the
		// request's own flag instead of failing. The binding value must be a Boolean.
		try {
			opBinding = this.getDataSource().getOperationBinding(getOperationType(), getOperationId());
		} catch (Exception e) {

		}

		if (opBinding != null) {
			Boolean multiUpdate = (Boolean) opBinding.get("allowMultiUpdate");
			if (multiUpdate != null) {
				return multiUpdate.booleanValue();
			}
		}

		return _allowMultiUpdate;
	}

	/**
	 * Groups keep their structure but lose non-key leaves, and the group map is changed in place.
	 * For example, and[id=1, status="x"] with primary key [id] becomes and[id=1]. A nested group
	 * with no key leaves stays as an empty group. A null key list leaves the criteria unchanged.
	 */
	private Map _trimCriteria(Map criteria, List pkList) {
		if (criteria == null)
			return null;
		if (pkList == null) {
			return criteria;
		}
		if (criteria.containsKey("criteria")) {
			List newCrit = new ArrayList();
			for (Iterator it = ((List) criteria.get("criteria")).iterator(); it.hasNext();) {
				Map c = (Map) it.next();
				c = _trimCriteria(c, pkList);
				if (c!=null) newCrit.add(c);
			}
			criteria.put("criteria", newCrit);
			return criteria;
		}
		if (criteria.containsKey("fieldName")) {
			String fieldName = (String) criteria.get("fieldName");
			if (pkList.contains(fieldName))
				return criteria;
			else
				return null;
		}
		return null;
	}

	/**
	 * returns the value of the exportObjectCalled flag.
	 */
	public boolean getExportObjectCalled() {
		return exportObjectCalled;
	}

	/**
	 * Sets the exportObjectCalled flag.
	 */
	public void setExportObjectCalled(boolean value) {
		exportObjectCalled = value;
	}

	boolean passesSecurityChecks() throws Exception {
		return passesSecurityChecks(null, null);
	}

	boolean passesSecurityChecks(DataSource ds, String fieldName) throws Exception {
		return true;
	}

	/**
	 * Record a given timing data point for this DSRequest, for returning
	 * diagnostic information to the client, provided "DSRequest.returnTimingData"
	 * is true
	 * 
	 * @param description
	 *            arbitrarily-named sigpost to record timestamp for
	 * @param type
	 *            start, end or single timing entry
	 */
	public void recordTimingData(String description, TimingLogType type) {
		recordTimingData(description, type, Long.MIN_VALUE);
	}

	// Ensure that we have all the ds data by this point
	public void buildFieldData(boolean overwrite) throws Exception {
		if (!overwrite && preparedFieldData) {
			return;
		} else if (DataSource.isFetch(getOperationType()) || DataSource.isAddOrUpdate(getOperationType())) {
			recordTimingData("includeFrom processing", TimingLogType.START);
			this.includeFrom = this.buildIncludeFromDefinitions(this.getDataSource(), true, null);
			recordTimingData("includeFrom processing", TimingLogType.END);
		}
		if (DataSource.isFetch(this.getOperationType())) {
			recordTimingData("groupBy processing", TimingLogType.START);
			buildSummaryFields();
			recordTimingData("groupBy processing", TimingLogType.END);
		}
		preparedFieldData = true;

	}

	/**
	 * Add the appropriate fields to the summary fields list. The summary fields
	 * list will contain all the fields that will be included in any
	 * aggregations.
	 */
	private void buildSummaryFields() {

		if (summaryFields == null) {
			summaryFields = new ArrayList<String>();
		} else {
			summaryFields.clear();
		}

		List groupByList = null;
		List newGroupByList = new ArrayList();
		Map summaryFunctionsMap = null;

		IDataSource ds = null;

		try {
			ds = getDataSource();
		} catch (Exception e) {
			// Ignored; without a datasource the fields are not validated
		}

		// calculate the global setting for if client requested summaries are allowed globally
		boolean allowClientRequestedSummaries = config.getBoolean("datasources.allowClientRequestedSummaries", true);

		if (ds != null) {

			// The datasource setting overrides the global one.
			allowClientRequestedSummaries = DataUtils.getBoolean(ds.getConfig(), "allowClientRequestedSummaries",
					allowClientRequestedSummaries);

			Map opBinding = ds.getOperationBinding(this);

			// The operation binding setting overrides the datasource one and
			// may declare its own groupBy and summary functions.
			if (opBinding != null) {
				allowClientRequestedSummaries = DataUtils.getBoolean(opBinding, "allowClientRequestedSummaries",
						allowClientRequestedSummaries);

				if (allowClientRequestedSummaries) {
					groupByList = DataUtils.makeListIfSingle(opBinding.get("groupBy"));
					summaryFunctionsMap = convertMapOfStringToMapOfSummaryFunctionType((Map) opBinding
							.get("summaryFunctions"));
				}
			}
		}

		// The binding's groupBy and summary functions replace the request's entirely. The
		// request's own values are used only when the binding defines neither.
		if (allowClientRequestedSummaries
				&& ((groupByList == null || groupByList.isEmpty()) && (summaryFunctionsMap == null || summaryFunctionsMap
						.isEmpty()))) {
			// If not found in the datasource OB - just take whatever we got
			// from the DSRequest
			groupByList = getGroupBy();
			summaryFunctionsMap = getSummaryFunctions();
		}

		// Validate the summary functions against the datasource
		if (groupByList != null && !groupByList.isEmpty() || summaryFunctionsMap == null
				|| summaryFunctionsMap.isEmpty() || summaryFunctionsMap != null) {

			if (summaryFunctionsMap == null) {
				summaryFunctionsMap = new java.util.HashMap<String, SummaryFunctionType>();
			}

			java.util.Iterator<String> keyIterator = summaryFunctionsMap.keySet().iterator();

			while (keyIterator.hasNext()) {
				String fieldName = keyIterator.next();

				if (ds != null) {

					SummaryFunctionType summaryFunctionType = (SummaryFunctionType) summaryFunctionsMap.get(fieldName);
					if (summaryFunctionType == null) {
						log.log(2, 2, "A null function name was specified in summaryFunctions for field '"
								+ ds.getName() + "." + fieldName + "'. Skipping.");
						keyIterator.remove();
						continue;
					} else if (!ds.supportsSummaryFunction(summaryFunctionType.getFunctionName())) {
						log.log(2, 2, "Function name: '" + summaryFunctionType.getFunctionName()
								+ "' specified in summaryFunctions for field '" + ds.getName() + "."
								+ fieldName + "' is not supported by this type of data source. Skipping.");
						keyIterator.remove();
						continue;
					}

					DSField field = ds.getField(fieldName);

					if (field == null) {
						log.log(2, 2, "Field name: '"
								+ fieldName
								+ "' specified in group-by or summaryFunctions is not defined in data source. Skipping.");
						keyIterator.remove();
						continue;

					} else if (!field.getBoolean("allowClientRequestedSummaries", allowClientRequestedSummaries)) {
						log.log(2, 2, "Client-requested summarization is NOT allowed for field '"
								+ fieldName + "' specified in group-by or summaryFunctions. Skipping.");
						keyIterator.remove();
					}

				} else {

					// No datasource - add the field unchecked
					if (!summaryFields.contains(fieldName)) {
						summaryFields.add(fieldName);
					}
				}
			}
		}

		if (groupByList != null) {

			Iterator groupByIterator = groupByList.iterator();

			while (groupByIterator.hasNext()) {
				String fieldNameString = (String) groupByIterator.next();
				if (fieldNameString == null) {
					continue;
				}
				boolean fieldShouldBeRemoved = false;
				// Each groupBy entry may list several comma-separated fields. Fields already in
				// summaryFunctions and duplicates are left out. For example, ["region, year",
				// "region"] with summaryFunctions {year: SUM} gives groupBy ["region"].
				for (String fieldName : fieldNameString.split(",")) {

					fieldName = fieldName.trim();
					if (summaryFunctionsMap != null && summaryFunctionsMap.containsKey(fieldName)) {
						log.log(2, 2, "Field name: '"
								+ fieldName
								+ "' is already specified in summary functions to use in select statement. Excluding it from group by clause.");
						continue;
					} else if (ds != null) {
						DSField field = ds.getField(fieldName);
						if (field == null) {
							log.log(2, 2, "Field name: '"
									+ fieldName
									+ "' specified in group-by or summary functions is not defined in data source. Skipping.");
							fieldShouldBeRemoved = true;
							continue;

						} else if (!field
								.getBoolean("allowClientRequestedSummaries", allowClientRequestedSummaries)) {
							log.log(2, 2, "Client-requested summarization is NOT allowed for field '"
									+ fieldName + "' specified in group-by or summary functions. Skipping.");
							fieldShouldBeRemoved = true;
							continue;
						}
					}

					if (!summaryFields.contains(fieldName)) {
						summaryFields.add(fieldName);
						newGroupByList.add(fieldName);
					}
				}

				// An entry containing any invalid field is removed from the source list. Its valid
				// fields are still kept in the new groupBy.
				if (fieldShouldBeRemoved) {
					groupByIterator.remove();
				}
			}

		}

		// Set the validated groupBy fields and summary functions
		setGroupBy(newGroupByList);
		setSummaryFunctions(summaryFunctionsMap);
	}

	public boolean shouldExportToFilesystem() {
		return DataUtils.asBoolean(this.getParameter("exportToFilesystem"), false);
	}

	/**
	 * Build a list of the includeFrom definitions associated with a datasource
	 * 
	 * @param dataSource
	 *            the dataSource to build the includeFrom list from
	 * 
	 * @param includeDynamics
	 *            if true, we'll honor includeFroms associated with 'outputs',
	 *            'sortBy' or criteria for other fields in the DS
	 * 
	 * @param fieldName
	 *            if set, only relations referring to this field are used
	 * 
	 * @return list of IncludeFromDefinitions
	 */
	public List buildIncludeFromDefinitions(IDataSource dataSource, boolean includeDynamics, String fieldName)
			throws Exception {
		List includeFrom = new ArrayList();

		// Without a data source instance held by this request, no includeFrom definitions are
		// built.
		if (ds == null) {
			return includeFrom;
		}

		// The data source's cacheRelations setting overrides the global one. False clears cached
		// relations on every build.
		if (ds.getConfig().get("cacheRelations") != null) {
			if (!DataUtils.getBoolean(ds.getConfig(), "cacheRelations"))
				ds.clearCachedRelations();
		} else { // use global setting
			if (!config.getBoolean("cacheRelations", true))
				ds.clearCachedRelations();
		}

		/*
		 * if we're using an outputs list, we don't want to perform any
		 * includeFroms for fields not in that list
		 */
		List dsOutputs = getOutputs();
		List obOutputs = null;

		Map opBinding = ds.getOperationBinding(getOperationType(), getOperationId());
		if (opBinding != null && opBinding.get("outputs") != null) {
			Object outputsObj = opBinding.get("outputs");
			if (outputsObj instanceof List) {
				obOutputs = (List) outputsObj;
			} else {
				obOutputs = DataUtils.commaSeparatedStringToList(outputsObj.toString());
			}
		}

		// When both lists exist, the result keeps the request's outputs that the binding also
		// allows, in request order. For example, ["id", "name", "secret"] against "id,name" gives
		// ["id", "name"] and logs "secret".
		if (dsOutputs != null) {
			if (obOutputs != null) {
				consolidatedOutputs = new ArrayList();
				StringBuffer droppedFields = new StringBuffer();

				Iterator outputIterator = dsOutputs.iterator();
				while (outputIterator.hasNext()) {
					String fldName = (String) outputIterator.next();
					if (!obOutputs.contains(fldName)) {
						if (droppedFields.length() > 0) {
							droppedFields.append(", ");
						}
						droppedFields.append(fldName);

					} else {
						consolidatedOutputs.add(fldName);
					}
				}
				if (droppedFields.length() > 0) {
					log.log(2, 2,
							"DataSource '"
									+ ds.getName()
									+ "', "
									+ "OperationBinding: '"
									+ getOperationId()
									+ "': "
									+ "A DSRequest.outputs attribute specified fields that are not "
									+ "included in the OperationBinding.outputs attribute.  Dropping "
									+ "the following disallowed fields: " + droppedFields);
				}
			} else {
				consolidatedOutputs = new ArrayList(dsOutputs);
			}
		} else if (obOutputs != null) {
			consolidatedOutputs = new ArrayList(obOutputs);
		}

		// iterate through the datasource fields, extracting any fields with
		// includeFroms associated with them (fields that are autoIncluded)
		Iterator fieldIterator = dataSource.getFields().iterator();
		while (fieldIterator.hasNext()) {
			DSField field = (DSField) fieldIterator.next();
			IncludeFromInfo incFrom = dataSource.getIncludeFromInfo(field, this);
			if (incFrom != null) {
				String realFieldName = field.getName();
				if (realFieldName == null) {
					realFieldName = incFrom.getIncludedFieldName();
				}

				// With a fieldName, only that field's relation is built. Otherwise summary and
				// outputs restrict which autoIncluded fields are kept.
				if (fieldName != null) {
					// if we have a fieldName, we're only interested in
					// relations that directly refer to the specified field.
					if (!fieldName.equals(realFieldName)) {
						continue;
					}
				} else {
					// field not present in summary - ignore
					if (isSummary() && !this.getSummaryFields().contains(field.getName())) {
						continue;
					}

					// we skip this field if the list of outputs was explicitly
					// set and doesn't include this field.
					if (consolidatedOutputs != null && !consolidatedOutputs.contains(field.getName())) {
						continue;
					}
				}

				includeFrom.add(IncludeFromDefinition.create(this.dataSourceManager, incFrom, this));
			}
		}

		// Make sure the additional outputs are populated
		this.getAdditionalOutputs();

		// Consolidate includeFrom definitions from outputs and criteria, only if
		// 'includeDynamics' was set to true when this method was called
		if (includeDynamics) {
			// go through additionalOutputs, looking for includeFrom definitions,
			// and ensure those are present in the includeFrom list as well
			for (DSField field : (List<DSField>) additionalOutputs) {
				String fldName = field.getName();
				if (isSummary() && !this.getSummaryFields().contains(field.getName())) {
					continue;
				}
				IncludeFromDefinition incFrom = new IncludeFromDefinition(field, field.getProperty("includeFrom"),
						this);
				incFrom.setDynamic(true);
				String thisFieldName = incFrom.getThisFieldName();

				// check that this field name doesn't already exist on this
				// dataSource
				if (ds.getField(thisFieldName) != null) {

					log.log(2, 2, "In outputs, definition '" + fldName + "' refers to a "
							+ "field name ('" + thisFieldName + "') that is already declared "
							+ "on this dataSource ('" + ds.getName() + "').  Ignoring this "
							+ "outputs entry.");
					continue;
				}

				// if the relationship points to a datasource that
				// doesn't exist, ignore it
				IDataSource relatedDS = incFrom.getDataSource();
				if (relatedDS == null) {
					log.log(2, 2, "In outputs, definition '" + fldName + "' refers to a "
							+ "related DataSource ('" + incFrom.getDataSourceName() + "') "
							+ "that does not exist.  Ignoring this outputs entry.");
					continue;
				}

				if (relatedDS.getField(incFrom.getIncludedFieldName()) == null) {
					log.log(2, 2, "In outputs, definition '" + fldName + "' refers to a "
							+ "field name ('" + incFrom.getIncludedFieldName() + "') that "
							+ "does not exist on the related DataSurce ('" + relatedDS.getName()
							+ "').  Ignoring this outputs entry.");
					continue;
				}

				// detect whether any related datasource is unavailable. If so,
				// mark the definition as in error.
				if (incFrom.getDataSourceNames() != null && incFrom.getDataSourceNames().length > 0) {
					for (String dsName : incFrom.getDataSourceNames()) {
						// An uncached related data source marks the definition as in error but
						// still adds it. fetchRelatedValues skips definitions that are in error.
						if (getCachedDataSourceInstance(dsName) == null) {
							log.log(2, 2, "In outputs, definition '" + fldName
									+ "' refers to a " + "related DataSource ('" + dsName
									+ "') that does not exist. Ignoring this field.");
							incFrom.setInError(true);
						}
					}
				}

				// locate a relationship between the datasource and the
				// includeFrom datasource
				incFrom.setRelation(ds.getRelation(incFrom.getDataSources(),
						field.getProperty("includeVia"), this));

				// if the relationship still hasn't been found,
				// complain and skip it.
				if (incFrom.getRelation() == null) {
					log.log(2, 2, "In outputs, definition '" + fldName + "' refers to a "
							+ "related DataSource ('" + incFrom.getDataSourceName()
							+ "') that is not related to this dataSource ('" + ds.getName()
							+ "'). You can only specify fields in related DataSources where a "
							+ "foreignKey property establishes the relation from this "
							+ "dataSource ('" + ds.getName() + "') to the related DataSource. "
							+ "Ignoring this outputs entry.");

					continue;
				}

				// the field is in order, add it to the list
				includeFrom.add(incFrom);
			}

			// check if the outputs list contains a dynamic includeFrom field
			// that hasn't been handled yet
			if (consolidatedOutputs != null) {
				Iterator consolidatedIterator = consolidatedOutputs.iterator();
				while (consolidatedIterator.hasNext()) {
					String fldName = (String) consolidatedIterator.next();
					// field not present in summary - ignore
					if (isSummary() && !this.getSummaryFields().contains(fldName)) {
						continue;
					}

					if (!IncludeFromDefinition.isDynamicInclusion(fldName)) {
						continue;
					}

					IncludeFromDefinition incFrom = new IncludeFromDefinition(fldName, this);
					incFrom.setDynamic(true);
					String thisFieldName = incFrom.getThisFieldName();

					/*
					 * check that this field name doesn't already exist on this
					 * dataSource
					 */
					if (ds.getField(thisFieldName) != null) {
						log.log(2, 2, "In outputs, definition '" + fldName + "' refers to a "
								+ "field name ('" + thisFieldName + "') that is already declared "
								+ "on this dataSource ('" + ds.getName() + "').  Ignoring this "
								+ "outputs entry.");

						consolidatedIterator.remove();
						continue;
					}

					/*
					 * if the relationship points to a datasource that doesn't
					 * exist, ignore it
					 */
					IDataSource relatedDS = incFrom.getDataSource();
					if (relatedDS == null) {
						log.log(2, 2, "In outputs, definition '" + fldName + "' refers to a "
								+ "related DataSource ('" + incFrom.getDataSourceName() + "') "
								+ "that does not exist.  Ignoring this outputs entry.");

						consolidatedIterator.remove();
						continue;
					}

					if (relatedDS.getField(incFrom.getIncludedFieldName()) == null) {
						log.log(2, 2, "In outputs, definition '" + fldName + "' refers to a "
								+ "field name ('" + incFrom.getIncludedFieldName() + "') that "
								+ "does not exist on the related DataSurce ('" + relatedDS.getName()
								+ "').  Ignoring this outputs entry.");

						consolidatedIterator.remove();
						continue;
					}

					/*
					 * detect whether any related datasource is unavailable. If
					 * so, mark the definition as in error.
					 */
					if (incFrom.getDataSourceNames() != null && incFrom.getDataSourceNames().length > 0) {
						for (String dsName : incFrom.getDataSourceNames()) {
							if (getCachedDataSourceInstance(dsName) == null) {
								log.log(2, 2, "In outputs, definition '" + fldName
										+ "' refers to a " + "related DataSource ('" + dsName
										+ "') that does not exist. Ignoring this field.");

								incFrom.setInError(true);

							}

						}

					}

					/* locate a relationship between the datasource and the */
					/* includeFrom datasource */
					incFrom.setRelation(ds.getRelation(incFrom.getDataSources(), this));

					/*
					 * if the relationship still hasn't been found, complain and
					 * skip it
					 */
					if (incFrom.getRelation() == null) {
						log.log(2, 2,
								"In outputs, definition '" + fldName + "' refers to a "
										+ "related DataSource ('" + incFrom.getDataSourceName()
										+ "') " + "that is not related to this dataSource ('"
										+ ds.getName()
										+ "'). You can only specify fields in related DataSources where a "
										+ "foreignKey property establishes the relation from this "
										+ "dataSource ('" + ds.getName()
										+ "') to the related DataSource. "
										+ "Ignoring this outputs entry.");
						consolidatedIterator.remove();
						continue;
					}

					/* the field is in order, add it to the list */
					includeFrom.add(incFrom);
				}
			}

			/*
			 * go through the various fields in 'criteria', look for includeFrom
			 * definitions, and add any definitions to the includeFrom list
			 */
			if (getCriteria() != null) {
				Iterator criteriaIterator;
				if (ds.isAdvancedCriteria(getCriteria())) {
					criteriaIterator = ds.extractFieldNamesFromAdvancedCriteria(getCriteria()).iterator();
				} else {
					// For simple criteria this is the live key set, so remove() deletes the
					// criterion from the request itself.
					criteriaIterator = getCriteria().keySet().iterator();
				}

				while (criteriaIterator.hasNext()) {
					String fldName = (String) criteriaIterator.next();
					/*
					 * handle criteria fields which are actually dynamic
					 * includeFrom definitions
					 */
					if (IncludeFromDefinition.isDynamicInclusion(fldName)) {
						IncludeFromDefinition incFrom = new IncludeFromDefinition(fldName, this);
						incFrom.setCriteria(true);
						incFrom.setDynamic(true);
						String thisFieldName = incFrom.getThisFieldName();

						/*
						 * check that this field name doesn't already exist on
						 * this dataSource
						 */
						if (ds.getField(thisFieldName) != null) {
							log.log(2, 2, "In criteria, definition '" + fldName
									+ "' refers to a " + "field name ('" + thisFieldName
									+ "') that is already declared " + "on this dataSource ('"
									+ ds.getName() + "').  Ignoring this " + "criteria entry.");
							criteriaIterator.remove();
							continue;
						}

						/*
						 * if the relationship points to a datasource that
						 * doesn't exist, ignore it
						 */
						IDataSource relatedDS = incFrom.getDataSource();
						if (relatedDS == null) {
							log.log(2, 2, "In criteria, definition '" + fldName
									+ "' refers to a " + "related DataSource ('"
									+ incFrom.getDataSourceName() + "') "
									+ "that does not exist.  Ignoring this criteria entry.");
							criteriaIterator.remove();
							continue;
						}

						if (relatedDS.getField(incFrom.getIncludedFieldName()) == null) {
							log.log(2, 2, "In criteria, definition '" + fldName
									+ "' refers to a " + "field name ('"
									+ incFrom.getIncludedFieldName() + "') that "
									+ "does not exist on the related DataSource ('"
									+ relatedDS.getName()
									+ "').  Ignoring this criteria entry.");
							criteriaIterator.remove();
							continue;
						}

						/*
						 * detect whether any related datasource is unavailable.
						 * If so, mark the definition as in error.
						 */
						if (incFrom.getDataSourceNames() != null && incFrom.getDataSourceNames().length > 0) {
							for (String dsName : incFrom.getDataSourceNames()) {
								if (getCachedDataSourceInstance(dsName) == null) {
									log.log(2, 2, "In criteria, definition '" + fldName
											+ "' refers to a " + "related DataSource ('"
											+ dsName + "') that does not exist. Ignoring this field.");

									incFrom.setInError(true);
								}
							}

						}

						/*
						 * locate a relationship between the datasource and the
						 * includeFrom datasource
						 */
						incFrom.setRelation(ds.getRelation(incFrom.getDataSources(), this));

						/*
						 * if the relationship still hasn't been found, complain
						 * and skip it
						 */
						if (incFrom.getRelation() == null) {
							log.log(2, 2, "In criteria, definition '" + fldName
									+ "' refers to a " + "related DataSource ('"
									+ incFrom.getDataSourceName() + "') "
									+ "that is not related to this dataSource ('"
									+ ds.getName()
									+ "'). You can only specify fields in related DataSources where a "
									+ "foreignKey property establishes the relation from this "
									+ "dataSource ('" + ds.getName()
									+ "') to the related DataSource. "
									+ "Ignoring this criteria entry.");

							criteriaIterator.remove();
							continue;
						}

						/* the field is in order, add it to the list */
						includeFrom.add(incFrom);
						continue;
					}

					// criteria field is not a dynamic includeFrom - look for a
					// matching additional output, otherwise for an
					// autoIncluded includeFrom on the field itself.
					boolean found = false;
					for (DSField field : (List<DSField>) additionalOutputs) {
						if (!fldName.equals(field.getName())) {
							continue;
						}
						IncludeFromDefinition incFrom = new IncludeFromDefinition(field, field
								.getProperty("includeFrom"), this);

						// mark that this field is used in criteria
						incFrom.setCriteria(true);
						includeFrom.add(incFrom);
						found = true;
						break;
					}

					// see if there is an autoincluded includeFrom for this
					// field that is not in the outputs
					if (!found
							&& (consolidatedOutputs != null && !consolidatedOutputs
									.contains(fldName))) {
						DSField field = ds.getField(fldName);

						// the field exists and has an includeFrom
						if (field != null && field.get("includeFrom") != null) {
							IncludeFromDefinition incFrom = new IncludeFromDefinition(field,
									(String) field.get("includeFrom"), this);

							// mark that this is a criteria field and locate the
							// relationship needed
							if (incFrom != null) {
								incFrom.setCriteria(true);
								incFrom.setRelation(ds.getRelation(incFrom.getDataSources(), field
										.getProperty("includeVia"), this));
								includeFrom.add(incFrom);
							}
						}
					}
				}
			}
		}

		// calculate sortBy-based includeFroms
		List sortBy = getSortByFields();
		if (sortBy != null && sortBy.size() != 0 && fieldName == null) {
			Iterator sortByIterator = sortBy.iterator();
			while (sortByIterator.hasNext()) {
				String fldName = (String) sortByIterator.next();
				// strip off the "-" prefix if descending sort was requested
				if ("-".equals(fldName.substring(0, 1))) {
					fldName = fldName.substring(1);
				}

				if (IncludeFromDefinition.isDynamicInclusion(fldName)) {
					IncludeFromDefinition incFrom = new IncludeFromDefinition(fldName, this);
					incFrom.setSortBy(true);
					incFrom.setDynamic(true);
					String thisFieldName = incFrom.getThisFieldName();

					/*
					 * check that this field name doesn't already exist on this
					 * dataSource
					 */
					if (ds.getField(thisFieldName) != null) {
						log.log(2, 2, "In sortBy, definition '" + fldName + "' refers to a "
								+ "field name ('" + thisFieldName + "') that is already declared "
								+ "on this dataSource ('" + ds.getName() + "').  Ignoring this "
								+ "sortBy entry.");

						sortByIterator.remove();
						continue;
					}

					/*
					 * if the relationship points to a datasource that doesn't
					 * exist, ignore it
					 */
					IDataSource relatedDS = incFrom.getDataSource();
					if (relatedDS == null) {
						log.log(2, 2, "In sortBy, definition '" + fldName + "' refers to a "
								+ "related DataSource ('" + incFrom.getDataSourceName() + "') "
								+ "that does not exist.  Ignoring this sortBy entry.");
						sortByIterator.remove();
						continue;
					}

					if (relatedDS.getField(incFrom.getIncludedFieldName()) == null) {
						log.log(2, 2, "In sortBy, definition '" + fldName + "' refers to a "
								+ "field name ('" + incFrom.getIncludedFieldName() + "') that "
								+ "does not exist on the related DataSource ('"
								+ relatedDS.getName() + "').  Ignoring this sortBy entry.");
						sortByIterator.remove();
						continue;
					}

					/*
					 * detect whether any related datasource is unavailable. If
					 * so, mark the definition as in error.
					 */
					if (incFrom.getDataSourceNames() != null && incFrom.getDataSourceNames().length > 0) {
						for (String dsName : incFrom.getDataSourceNames()) {
							if (getCachedDataSourceInstance(dsName) == null) {
								log.log(2, 2, "In sortBy, definition '" + fldName
										+ "' refers to a " + "related DataSource ('" + dsName
										+ "') that does not exist. Ignoring this field.");

								incFrom.setInError(true);
							}

						}

					}

					/* locate a relationship between the datasource and the */
					/* includeFrom datasource */
					incFrom.setRelation(ds.getRelation(incFrom.getDataSources(), this));

					/*
					 * if the relationship still hasn't been found, complain and
					 * skip it
					 */
					if (incFrom.getRelation() == null) {
						log.log(2, 2, "In sortBy, definition '" + fldName + "' refers to a "
								+ "related DataSource ('" + incFrom.getDataSourceName() + "') "
								+ "that is not related to this dataSource ('" + ds.getName()
								+ "'). You can only specify fields in related DataSources where a "
								+ "foreignKey property establishes the relation from this "
								+ "dataSource ('" + ds.getName() + "') to the related DataSource. "
								+ "Ignoring this sortBy entry.");
						sortByIterator.remove();
						continue;
					}

					/* the field is in order, add it to the list */
					includeFrom.add(incFrom);
					continue;
				}

				/*
				 * sortBy field is not a dynamic includeFrom - look for a
				 * matching additional output, otherwise for an autoIncluded
				 * includeFrom on the field itself
				 */
				boolean found = false;
				for (DSField field : (List<DSField>) additionalOutputs) {
					if (!fldName.equals(field.getName())) {
						continue;
					}
					IncludeFromDefinition incFrom = new IncludeFromDefinition(field, field
							.getProperty("includeFrom"), this);
					incFrom.setSortBy(true);
					includeFrom.add(incFrom);
					found = true;
					break;
				}

				/* see if there is an autoincluded includeFrom for this field */
				if (!found && (consolidatedOutputs != null && !consolidatedOutputs.contains(fldName))) {
					DSField field = ds.getField(fldName);

					if (field != null && field.get("includeFrom") != null) {
						IncludeFromDefinition incFrom = new IncludeFromDefinition(field,
								(String) field.get("includeFrom"), this);

						/* mark that this is a sortBy field */
						/* and locate the relationship needed */
						if (incFrom != null) {
							incFrom.setSortBy(true);
							incFrom.setRelation(ds.getRelation(incFrom.getDataSources(), field
									.getProperty("includeVia"), this));
							includeFrom.add(incFrom);
						}
					}
				}
			}
		}

		Iterator includeFromIterator = includeFrom.iterator();
		while (includeFromIterator.hasNext()) {
			IncludeFromDefinition incFrom = (IncludeFromDefinition) includeFromIterator.next();

			// Each definition is linked to the includeFrom of the field it points at, which forms
			// the chain walked by canSortInQuery and fetchRelatedValues.
			if (!incFrom.isTargetInspected()) {
				IDataSource includeDS = incFrom.getDataSource();
				DSField includedField = incFrom.getIncludedField();
				IncludeFromDefinition target = IncludeFromDefinition.create(dataSourceManager,
						includeDS.getIncludeFromInfo(includedField, this), this);

				incFrom.setTargetIncludeFrom(target);
			}

		}

		// Prepare the fields of every includeFrom definition
		includeFromIterator = includeFrom.iterator();
		while (includeFromIterator.hasNext()) {
			IncludeFromDefinition incFrom = (IncludeFromDefinition) includeFromIterator.next();
			if (!incFrom.isPrepared())
				incFrom.prepareField();

		}

		return includeFrom;
	}

	public boolean handlesRelations() {
		return false;
	}

	/**
	 * handle includeFrom fields by grouping datasources together, reassembling
	 * the results into the main response
	 * 
	 * @throws Exception
	 */
	private DSRequest fetchRelatedValues(DSResponse response) throws Exception {

		List mappedFieldNames = null;

		if (consolidatedOutputs != null)
			mappedFieldNames = new ArrayList(consolidatedOutputs);

		IDataSource ds = this.getDataSource();

		// A data source that cannot join gets one related fetch per distinct included data source.
		// Criteria-only definitions and those in error are skipped.
		if (!ds.canJoinIncludedFields()) {
			/*
			 * the datasource cannot join included fields, so a related
			 * dsRequest is executed for every included datasource
			 */
			List includedDataSources = new ArrayList();
			Iterator it = includeFrom.iterator();
			while (it.hasNext()) {
				IncludeFromDefinition incFrom = (IncludeFromDefinition) it.next();
				if (incFrom.isInError() || incFrom.isCriteria()) {
					/*
					 * ignore entries in error and criteria includeFrom entries
					 */
					continue;
				}

				/* only include in fetch consideration if specified by outputs */
				if ((mappedFieldNames == null || mappedFieldNames.contains(incFrom
						.getThisFieldName()))
						&& !includedDataSources.contains(incFrom.getDataSourceName())) {
					includedDataSources.add(incFrom.getDataSourceName());
				}
			}
			// for each unique datasource, execute a request to get the fields
			// for any record that has that value in it's foreign key.
			it = includedDataSources.iterator();
			while (it.hasNext()) {
				String dsName = (String) it.next();
				Relation relation = null;
				List outputs = new ArrayList();
				List mappedOutputs = new ArrayList();
				Iterator innerIt = includeFrom.iterator();
				while (innerIt.hasNext()) {
					IncludeFromDefinition incFrom = (IncludeFromDefinition) innerIt.next();
					if (incFrom.isInError() || incFrom.isCriteria())
						continue;

					if (dsName.equals(incFrom.getDataSourceName())) {
						// All definitions for one data source use the first definition's relation.
						if (relation == null)
							relation = incFrom.getRelation();

						mappedOutputs.add(incFrom.getThisFieldName());
						outputs.add(incFrom.getIncludedFieldName());
					}
				}

				// for each relation, apply criteria to the relationship and
				// assign results
				this.applyRelatedDSRequest(dsName, outputs, mappedOutputs, relation, response);

			}
			return this;
		}

		/*
		 * Follow each includeFrom chain to the first data source that cannot
		 * join included fields and fetch from that data source
		 */
		List includedDataSources = new ArrayList();

		Iterator it = includeFrom.iterator();
		while (it.hasNext()) {
			IncludeFromDefinition incFrom = (IncludeFromDefinition) it.next();

			if (incFrom.isInError() || incFrom.isCriteria()) {
				// ignore entries in error and criteria includeFrom entries
				continue;
			}
			// Each chain is followed to the first data source that cannot join. A chain where
			// every data source can join needs no separate fetch.
			while (incFrom != null && incFrom.getDataSource().canJoinIncludedFields()) {
				incFrom = incFrom.getTargetIncludeFrom();
			}
			if (incFrom != null
					&& (mappedFieldNames == null || mappedFieldNames.contains(incFrom
							.getThisFieldName()))
					/*
					 * Check if this datasource is already included
					 */
					&& !includedDataSources.contains(incFrom.getDataSourceName())) {

				includedDataSources.add(incFrom.getDataSourceName());
			}
		}

		// for each unique datasource, execute a request to get the fields for
		// any record that has that value in it's foreign key.
		it = includedDataSources.iterator();
		while (it.hasNext()) {
			String dsName = (String) it.next();
			Relation relation = null;
			List outputs = new ArrayList();
			List mappedOutputs = new ArrayList();
			Iterator innerIt = includeFrom.iterator();
			while (innerIt.hasNext()) {
				IncludeFromDefinition incFrom = (IncludeFromDefinition) innerIt.next();
				if (incFrom.isInError() || incFrom.isCriteria())
					continue;

				if (dsName.equals(incFrom.getDataSourceName())) {
					while (incFrom != null && incFrom.getDataSource().canJoinIncludedFields()) {
						incFrom = incFrom.getTargetIncludeFrom();
					}
					if (incFrom != null) {
						if (relation == null)
							relation = incFrom.getRelation();

						mappedOutputs.add(incFrom.getThisFieldName());
						outputs.add(incFrom.getIncludedFieldName());
					}
				}
			}
			// for each relation, apply criteria to the relationship and assign
			// results
			this.applyRelatedDSRequest(dsName, outputs, mappedOutputs, relation, response);
		}

		return this;
	}

	/**
	 * Map the field names of advanced criteria to the local included field
	 * names.
	 * 
	 * @param ac
	 * @return
	 */
	private DSRequest mapRawAdvancedCriteria(java.util.Map ac) {
		// Field names are rewritten in place, including those in nested groups.
		mapRawAdvancedCriteriaRecursively((List) ac.get("criteria"));
		return this;
	}

	/**
	 * Fetches the included fields from a related DataSource and merges them
	 * into the records of the original response.
	 * 
	 * 1. Collect the foreign key values from the original response. 2. Execute
	 * a fetch on the related DataSource with criteria built from those values.
	 * 3. Copy the requested fields of the matching related records into the
	 * original records.
	 * 
	 * @param dsName
	 *            The name of the related DataSource.
	 * @param outputs
	 *            The list of field names to fetch from the related DataSource.
	 * @param mappedOutputs
	 *            The list of field names they are stored under locally.
	 * @param relation
	 *            The relation between the DataSources.
	 * @param response
	 *            The original response.
	 * @return The parent DSRequest object.
	 * @throws Exception
	 */
	private DSRequest applyRelatedDSRequest(String dsName, List outputs, List mappedOutputs,
			Relation relation, DSResponse response) throws Exception {
		// Records come from getRecords(). An empty or null result returns before any related fetch
		// is issued.
		java.util.List dataList = response.getRecords();

		// nothing to retrieve for this DataSource
		if (dataList == null) {
			return this;
		} else if (dataList.size() == 0)
			return this;

		java.util.Map criteriaValuesMap = new java.util.HashMap();
		java.util.Set criteriaValuesSet = new java.util.HashSet();

		for (int recordIndex = 0; recordIndex < dataList.size(); recordIndex++) {
			java.util.Map record = (java.util.Map) dataList.get(recordIndex);
			// handle the trivial case of a single-field relation on a single
			// field value
			if (!relation.isComposite()) {
				// Only the first from-field is used for a non-composite relation. Null values and
				// repeated values are dropped by the set, so each key is requested once.
				Object value = record.get(relation.getFromFields().get(0).getName());
				if (value != null) {
					if (!criteriaValuesSet.contains(value)) {
						criteriaValuesSet.add(value);
					}
				}

				continue;
			} else {
				java.util.Map criteriaValue = new java.util.HashMap();

				// handle the case with multiple fields in the relationship
				List keyValues = new ArrayList();

				StringBuffer mapKey = new StringBuffer();
				for (int keyIndex = 0; keyIndex < relation.getFromFields().size(); keyIndex++) {
					// Map each foreign key field to the criteria map
					DSField fromField = relation.getFromFields().get(keyIndex);
					DSField toField = relation.getToFields().get(keyIndex);

					String keyFrom = fromField.getName();
					String keyTo = toField.getName();

					Object value = record.get(keyFrom);

					// A missing key value on an inner join drops the record
					if (value == null && fromField.getJoinType() == 0) {
						// Removing shifts every later record down one place, so the decrement
						// makes the loop look at the record that moved into this slot. setData
						// writes the shortened list back to the response, so the record is also
						// gone from the caller's result.
						dataList.remove(recordIndex--);
						response.setData(dataList);
						criteriaValue = null;

						break;
					}

					keyValues.add(value);
					
					if (mapKey.length() != 0) {
						mapKey.append("_");
					}
					
					// The key string joins the from-field values with "_". For example, values 10
					// and "A" give "10_A". A null value on a non-inner join contributes an empty
					// part, so 10 and null give "10_".
					mapKey.append(value == null ? "" : value.toString());
					
					criteriaValue.put(keyTo, value);
				}

				// Records with the same composite key share one criteria entry, so each distinct
				// key is fetched only once. A record dropped above has criteriaValue null and adds
				// nothing.
				if (criteriaValue != null && !criteriaValuesMap.containsKey(mapKey.toString())) {
					criteriaValuesMap.put(mapKey.toString(), criteriaValue);
				}
			}
		}

		/*
		 * apply the criteria to this related dsRequest
		 */
		DSRequest req = new DSRequest(dataSourceManager, dsName, "fetch");
		int toFieldIndex = 0;
		// The related join keys are added to the fetch so that each related row can be matched
		// back to its parent. Each one is stored under the parent's from-field name at the same
		// index, which keeps outputs and mappedOutputs parallel.
		for (Iterator toFieldIt = relation.getToFields().iterator(); toFieldIt.hasNext();) {
			DSField toField = (DSField) toFieldIt.next();
			if (!outputs.contains(toField.getName())) {
				outputs.add(toField.getName());
				mappedOutputs.add(relation.getFromFields().get(toFieldIndex).getName());
			}
			toFieldIndex++;
		}

		// also select included fields that are used in criteria
		for (Iterator criteriaIt = this.getCriteria().keySet().iterator(); criteriaIt.hasNext();) {
			String fieldName = (String) criteriaIt.next();
			IncludeFromDefinition incFrom = IncludeFromDefinition.forCriteriaField(includeFrom,
					fieldName);
			if (incFrom != null && incFrom.getDataSourceName().equals(dsName)) {
				outputs.add(incFrom.getIncludedFieldName());
				mappedOutputs.add(incFrom.getThisFieldName());
				req.setSelectCriteriaFields(true);
			}
		}

		// also select included fields that are used for sorting
		for (Iterator sortIt = this.getSortByFields().iterator(); sortIt.hasNext();) {
			String fieldName = (String) sortIt.next();
			IncludeFromDefinition incFrom = IncludeFromDefinition.forSortByField(includeFrom,
					fieldName, false);
			if (incFrom != null && incFrom.getDataSourceName().equals(dsName)) {
				outputs.add(incFrom.getIncludedFieldName());
				mappedOutputs.add(incFrom.getThisFieldName());
				req.setSelectSortByFields(true);
			}
		}

		req.setOutputs(outputs);

		DSResponse work = null;

		IDataSource ds = req.getDataSource();

		if (relation.isComposite()) {
			// different implementations for composite keys
			if (ds.allowAdvancedCriteria()) {

				int criteriaIndex = 0;
				// An OR of ANDs, one AND per distinct composite key value
				Criterion[] crits = new Criterion[criteriaValuesMap.keySet().size()];

				for (Iterator criteriaKeyIt = criteriaValuesMap.keySet().iterator(); criteriaKeyIt
						.hasNext();) {

					java.util.Map rawCrit = (java.util.Map) criteriaValuesMap.get(criteriaKeyIt
							.next());
					Criterion[] inner = new SimpleCriterion[rawCrit.keySet().size()];

					int innerIndex = 0;

					for (Iterator rawKeyIt = rawCrit.keySet().iterator(); rawKeyIt.hasNext();) {
						String fieldName = (String) rawKeyIt.next();
						inner[innerIndex++] = new SimpleCriterion(fieldName, "equals", rawCrit
								.get(fieldName));
					}

					crits[criteriaIndex++] = new AndCriterion(inner);
				}

				// This is one OR over one AND per distinct key. For example, keys (1,"A") and
				// (2,"B") become or[and[a=1,b="A"], and[a=2,b="B"]], where a and b are the
				// to-field names.
				req.setAdvancedCriteria(new AdvancedCriteria("or", crits));
				// Sub requests skip manual filter and sort. Their criteria come from parent keys,
				// and their rows must come back even when they do not match the parent's deep
				// filter.
				req.isNestedSubRequest = true;

				work = req.execute();

			} else {
				work = fetchRecordByRecord(ds, criteriaValuesMap);
			}

		} else {

			// single-field relations use one criteria value list
			java.util.Map criteria = new java.util.HashMap();
			// A single-field relation sends one criterion whose value is the list of distinct
			// foreign key values. If every record had a null key, the list is empty and the fetch
			// still runs.
			criteria.put(relation.getToFields().get(0).getName(),
					new ArrayList(criteriaValuesSet));
			req.setCriteria(criteria);
			req.isNestedSubRequest = true;

			work = req.execute();
		}

		if (work == null)
			return this;

		// Get the data in the correct format.
		Object responseData = work.getData();
		List responseList = null;
		if (responseData instanceof List) {
			responseList = (List) responseData;
		} else if (responseData instanceof java.util.Map) {
			responseList = new ArrayList();
			responseList.add((java.util.Map) responseData);
		}
		// if wrong shape, but JSONFilter, handle the object
		else if (responseData instanceof JSONFilter) {
			responseData = ((JSONFilter) responseData).getObj();
			if (responseData instanceof List) {
				responseList = (List) responseData;
			} else if (responseData instanceof java.util.Map) {
				responseList = new ArrayList();
				responseList.add((java.util.Map) responseData);
			}
		}
		// uhoh, wrong shape
		if (responseList == null) {
			log.log(2, 2,
					"Unable to handle response data during processing of related DSRequests. The custom DataSource returned a data member of type '"
							+ responseData.getClass().getName()
							+ "'; we expect a List of Maps or a "
							+ "single Map, or a JSONFilter wrapping a List of Maps or a single Map");
			return this;
		}

		// generate a key map to speed up lookup
		java.util.Map index = new java.util.HashMap();
		for (int resultIndex = 0; resultIndex < dataList.size(); resultIndex++) {
			java.util.Map record = (java.util.Map) dataList.get(resultIndex);

			// get the String value for the criteria field(s) in this record
			String criteriaValue = relation.getFromFieldIndexValue(record);

			int indexEntry = -1;
			java.util.Map subRecord = null;

			if (criteriaValue != null) {

				// look for a matching key in the map
				if (!index.containsKey(criteriaValue)) {
					// if index doesn't contain the key, we need to search
					// through the response list
					for (int responseIndex = 0; responseIndex < responseList.size(); responseIndex++) {
						subRecord = (java.util.Map) responseList.get(responseIndex);
						if (criteriaValue.equals(relation.getToFieldIndexValue(subRecord))) {
							// got a match! add it to the index table
							index.put(criteriaValue, responseIndex);
							indexEntry = responseIndex;
							break;
						}
					}
				} else {
					// if the index contains the key, it's pointing to a
					// position in the response list
					indexEntry = (Integer) index.get(criteriaValue);
					subRecord = (java.util.Map) responseList.get(indexEntry);
				}

				if (indexEntry != -1) {
					// we have a corresponding entry in the reponse list.
					// splice only the fields we requested into the record
					for (Iterator outputIt = outputs.iterator(), mappedIt = mappedOutputs
							.iterator(); outputIt.hasNext();) {
						String includedFieldName = (String) outputIt.next();
						String thisFieldName = (String) mappedIt.next();
						if (!relation.isAToField(includedFieldName)) {
							record.put(thisFieldName, subRecord.get(includedFieldName));
						}
					}
				} else {

					if (!relation.isComposite()) {

						// the response from the related DataSource doesn't
						// contain a corresponding value for the criteria
						// field - non-fatal error, but possibly unexpected.
						log.log(2, 2, "In response from related DataSource '" + dsName
								+ "' we could "
								+ "not find a record where primary key field '"
								+ relation.getToFields().get(0).getName()
								+ "' matched the value of the foreign key field '"
								+ relation.getFromFields().get(0).getName() + "' "
								+ "for value [" + criteriaValue + "]. "
								+ "Values from that related DS will be null");
					} else {

						// the response from the related DataSource doesn't
						// contain a corresponding value for the criteria
						// fields - non-fatal error, but possibly unexpected.
						log.log(2, 2, "In response from related DataSource '" + dsName
								+ "' we " + "encountered a record where primary key field values "
								+ "could not be matched with foreign key field values "
								+ "(in other words, there is a missing record in the response)");
					}
				}
			}
		}

		return this;
	}

	private void setSelectSortByFields(boolean b) {

	}

	/**
	 * Fetch a set of pks on an entity by fetching each pk separately. Used for
	 * entities with multiple field primary keys where the datasource does not
	 * allow AdvancedCriteria.
	 * 
	 * @param ds
	 *            The DataSource to use.
	 * @param criteriaValues
	 *            The values of the criteria.
	 * @return The response.
	 * @throws Exception
	 *             The operation failed.
	 */
	protected DSResponse fetchRecordByRecord(IDataSource ds, java.util.Map criteriaValues)
			throws Exception {
		// One fetch is made per distinct composite key. Only the first record of each is kept, and
		// keys with no match are logged and left out of the result.
		List dataList = new ArrayList();

		Iterator keyIterator = criteriaValues.keySet().iterator();
		while (keyIterator.hasNext()) {
			// process each criteria
			DSRequest req = new DSRequest(dataSourceManager, ds.getName(), "fetch");

			// Get the criteria from the map of criteria.
			req.setCriteria(criteriaValues.get(keyIterator.next()));
			req.isNestedSubRequest = true;
			

			DSResponse resp = req.execute();

			List records = resp.getRecords();

			if (records != null && records.size() != 0) {
				if (records.size() > 1) {
					log.log(2, 2, "Got more than one record from a PK fetch on DataSource "
							+ ds.getName()
							+ "; ignoring all but the first.  Criteria was: " + req.getCriteria());
				}

				dataList.add(records.get(0));

			} else {
				// missed pk completely. This is not treated as a fatal error.
				log.log(2, 2, "Got null or empty data from a fetch on DataSource " + ds.getName()
						+ " with criteria: " + req.getCriteria());
			}
		}
		DSResponse resp = new DSResponse(ds.getDataSourceManager());
		resp.setData(dataList);

		return resp;

	}

	/**
	 * Should we select fields that are involved in criteria from included
	 * DataSources when executing a dsRequest
	 * 
	 * @return Select selectCriteriaFields.
	 */
	public boolean selectCriteriaFields() {
		return selectCriteriaFields;
	}

	/**
	 * Set the selectCriteriaFields flag.
	 * 
	 * @param newVal
	 *            selectCriteriaFields.
	 * @return The dsRequest object.
	 */
	public DSRequest setSelectCriteriaFields(boolean newVal) {
		selectCriteriaFields = newVal;
		return this;

	}

	/**
	 * Map the criteria fields of an individual subCriteria list
	 * 
	 * @param criteria
	 *            The criteria to map.
	 * @return The dsRequest obj.
	 */
	private DSRequest mapRawAdvancedCriteriaRecursively(List criteria) {
		if (criteria == null || criteria.size() == 0)
			return this;

		Iterator criterionIterator = criteria.iterator();
		while (criterionIterator.hasNext()) {
			Map criterion = (Map) criterionIterator.next();
			String fieldName = (String) criterion.get("fieldName");
			if (fieldName != null) {
				IncludeFromDefinition incFrom = IncludeFromDefinition.forCriteriaField(includeFrom,
						fieldName);
				if (incFrom != null) {
					criterion.put("fieldName", incFrom.getThisFieldName());
				}
			}
			List subcriteria = (List) criterion.get("criteria");
			mapRawAdvancedCriteriaRecursively(subcriteria);
		}
		return this;
	}

	public boolean trackTimings() {
		if (config.getBoolean("DSRequest.returnTimingData", false))
			return true;
		return false;
	}
/*
 * <p> timing : {name : "Server processing", start : 9000239, end : 9100323,
 * children : [{name : ..., start : ..., end : ...,children [...]}] }
 */
	/**
	 * Record a given timing data point for this DSRequest, for returning
	 * diagnostic information to the client, provided "DSRequest.returnTimingData"
	 * is true
	 * 
	 * @param description
	 *            arbitrarily-named sigpost to record timestamp for
	 * @param type
	 *            start, end or single timing entry
	 * @param millis
	 *            time at which this event occured, defaults to the current
	 *            system time on the server
	 */
	public void recordTimingData(String description, TimingLogType type, long millis) {
		if (!trackTimings())
			return;

		// Long.MIN_VALUE stands for "use the current time".
		if (millis == Long.MIN_VALUE)
			millis = System.currentTimeMillis();

		Stack timingStack = (Stack) getAttribute("timingStack");
		// The root "Server processing" entry is created on the first call and stored as the
		// "timing" attribute. That attribute is what is copied to the response.
		if (timingStack == null) {
			timingStack = new Stack();
			setAttribute("timingStack", timingStack);
			Map timing = new org.apache.commons.collections.map.LinkedMap();
			timing.put("name", "Server processing");
			timing.put("start", millis);
			java.util.List children = new ArrayList();
			timing.put("children", children);
			setAttribute("timing", timing);
			timingStack.push(timing);

		}

		Map timing = (Map) timingStack.peek();
		if (type == TimingLogType.START) {
			Map work = new org.apache.commons.collections.map.LinkedMap();
			work.put("name", description);
			work.put("start", millis);
			List children = new ArrayList();
			work.put("children", children);

			((java.util.List) timing.get("children")).add(work);
			timingStack.push(work);

		} else if (type == TimingLogType.END) {
			timing.put("end", millis);
			timingStack.pop();
		} else {
			Map work = new org.apache.commons.collections.map.LinkedMap();
			work.put("name", description);
			work.put("millis", millis);
			((java.util.List) timing.get("children")).add(work);
		}
	}

	/*****************************************************************************************
	 * Removes the values of fields that cannot be saved (canSave false).
	 * 
	 * @return the dsRequest object.
	 */
	protected DSRequest removeIllegalValues() throws Exception {

		IDataSource ds = this.getDataSource();
		if (ds == null)
			return this;

		Iterator fieldIterator = ds.getFields().iterator();
		while (fieldIterator.hasNext()) {
			DSField field = (DSField) fieldIterator.next();
			// Fields default to savable. Only those with canSave false are stripped from the
			// values.
			if (!field.getBoolean("canSave", true)) {
				removeField(field.getName(), false);
			}
		}
		return this;
	}

	/**
	 * A list of field names which must be returned for this request.
	 * 
	 * @return The list of outputs to use.
	 */
	public List getOutputs() {
		return outputs;
	}

	/**
	 * Removes a field from the criteria (fetch) or the values of the
	 * dsRequest.
	 * 
	 * @param fieldName
	 *            The field name to remove.
	 * @param isFetch
	 *            If true, remove from the criteria and record it as dropped
	 * 
	 * @return The dsRequest object
	 */
	public DSRequest removeField(String fieldName, boolean isFetch) {
		if (isFetch) {
			if (droppedFields == null)
				droppedFields = new ArrayList();
			if (!droppedFields.contains(fieldName))
				droppedFields.add(fieldName);

			getCriteria(false).remove(fieldName);
		} else {
			// getValues(false) is null when no values are set or the list is empty. In that case
			// remove throws NullPointerException.
			getValues(false).remove(fieldName);
		}

		return this;
	}

	public List getAdditionalOutputs() {
		// The parameter is parsed once and cached, so later changes to additionalOutputs are not
		// seen.
		if (this.additionalOutputs == null) {
			this.additionalOutputs = new java.util.ArrayList();
			String additionalOutputsString = (String) getParameter("additionalOutputs");
			if (additionalOutputsString != null) {
				// entries have the form [name]!includeFrom, separated by commas
				String[] additionalOutputsList = additionalOutputsString.split(",");
				for (String singleAdditionalOutput : additionalOutputsList) {
					if (singleAdditionalOutput.contains("!")) {

						// Entries have the form alias!includeFrom. For example,
						// "custName!customer.name" gives a field custName, and "!order.total"
						// gives a field total. Entries without "!" are ignored.
						String[] properties = singleAdditionalOutput.split("!");

						Map fieldData = new java.util.HashMap();

						fieldData.put("includeFrom", properties[1]);
						if (properties[0] != null && !properties[0].trim().equals("")) {
							fieldData.put("name", properties[0]);
						} else {
							if (properties[1].contains(".")) {
								fieldData.put("name", properties[1]
										.substring(properties[1].lastIndexOf(".") + 1));
							} else {

								fieldData.put("name", properties[1]);
							}
						}
						fieldData.put("type", "text");
						additionalOutputs.add(new DSField(fieldData));
					}
				}

			}

		}
		return additionalOutputs;
	}

	/**
	 * Called before request is processed against dataSource to transform any field values which should be stored using
	 * a one-way hash.
	 * 
	 * @return The request object.
	 */
	private DSRequest hashFieldValues() throws Exception {

		if (getDataSource() == null)
			return this;

		List fields = getDataSource().getFields();
		Iterator fieldIterator = fields.iterator();
		while (fieldIterator.hasNext()) {

			DSField field = (DSField) fieldIterator.next();
			if (field.get("storeWithHash") != null) {
				// Only String values are hashed, and other types throw ClassCastException. With
				// several value sets, only the first one is changed.
				String value = (String) getValues().get(field.getName());
				if (value != null) {
					value = DataUtils.hashValue(value, (String) field.get("storeWithHash"));
					getValues().put(field.getName(), value);
				}
			}
		}

		return this;
	}

	public boolean getIsAdvancedCriteria() {
		Object criteria = getRawCriteria();
		return AdvancedCriteria.isAdvancedCriteria(criteria);
	}

	/**
	 * Populates any modifier, modifierTimestamp, creator and creatorTimestamp
	 * fields with appropriate values, based on the type of the fields.
	 * 
	 * @param addMode
	 *            if the request is an add
	 * @return The adjusted dsRequest
	 */
	private DSRequest populateModifierAndCreatorFields(boolean addMode) throws Exception {

		if (getDataSource() == null)
			return this;

		String modifier = this.getUserId();
		// One timestamp is shared, so on add the creator and modifier timestamps are equal.
		java.util.Date modifierTimestamp = new java.util.Date();

		List fields = getDataSource().getFields();
		Iterator fieldIterator = fields.iterator();
		while (fieldIterator.hasNext()) {

			DSField field = (DSField) fieldIterator.next();
			// field has magic type
			if ("modifier".equals(field.getType())) {
				getValues().put(field.getName(), modifier);

			} else if ("modifierTimestamp".equals(field.getType())) {

				getValues().put(field.getName(), modifierTimestamp);
			} else if ("creator".equals(field.getType())) {

				if (addMode) {
					getValues().put(field.getName(), modifier);
				} else {
					// On update, creator fields are removed from the values so the stored creator
					// is not overwritten.
					getValues().remove(field.getName());
				}
				// the creator is removed on update so it is not overwritten
			} else if ("creatorTimestamp".equals(field.getType())) {
				if (addMode) {
					getValues().put(field.getName(), modifierTimestamp);
				} else {
					getValues().remove(field.getName());
				}
			}

		}
		return this;
	}

	public java.util.Map getOldValues() {
		Object values = getRawOldValues();
		if (values instanceof List) {
			List oldValueList = (List) values;
			// Same rule as getValues: an empty list gives null, and several sets give the first
			// with a warning.
			if (oldValueList.size() == 0)
				return null;
			if (oldValueList.size() == 1)
				return (java.util.Map) oldValueList.get(0);
			log.log(2, 2, "getOldValues() called on dsRequest containing multiple sets of values, returning first in list.");
			return (java.util.Map) oldValueList.get(0);
		}
		return (java.util.Map) values;
	}

	public List getOldValueSets() {
		return DataUtils.makeListIfSingle(getRawOldValues());
	}

	public Object getRawOldValues() {
		return requestData.get("oldValues");
	}

	public DSRequest setOldValues(java.util.Map oldValues) {
		requestData.put("oldValues", oldValues);

		return this;
	}

	public void setBeenThroughDMI(boolean b) {
		beenThroughDMI = b;

	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setRequestStarted(boolean b) {
		requestStarted = b;

	}

	/**
	 * Set an arbitrary attribute
	 * 
	 * @param key
	 *            The key for the aspect to set.
	 * @param value
	 *            The value of the aspect to set.
	 * @return The dsRequest object.
	 */
	public DSRequest setAttribute(String key, Object value) {
		attributes.put(key, value);
		return this;
	}

	/**
	 * Gets the dataSourceManager.
	 * 
	 * @return dataSourceManager.
	 */
	public IDataSourceManager getDataSourceManager() {
		return dataSourceManager;
	}

	/**
	 * Sets the dataSourceManager.
	 * 
	 * @param dataSourceManager
	 *            the dataSourceManager.
	 */
	public void setDataSourceManager(IDataSourceManager dataSourceManager) {
		this.dataSourceManager = dataSourceManager;
	}

	public boolean getPendingAddFlag() {
		// Pending add flag is part of the request data. Use utility to
		// convert to boolean.
		return DataUtils.getBoolean(requestData, "pendingAdd", false);
	}

	public void setFreeOnExecute(boolean b) {

	}

	/**
	 * Directly provide the datasource instance to associate with this
	 * dsRequest. A previously set datasource is freed first.
	 * 
	 * @param ds
	 *            dataSource
	 */
	public DSRequest setDataSource(DataSource ds) throws Exception {
		// The previous instance is freed before being replaced. Passing null keeps dataSourceName,
		// so the next getDataSource() looks it up by name again.
		if (this.ds != null)
			this.getDataSource().freeDataSource(this.ds);

		this.ds = ds;
		if (ds != null)
			this.dataSourceName = ds.getName();

		return this;
	}

	public List getIncludeFrom() {
		return this.includeFrom;
	}

	public Boolean getGenerateRelatedUpdates() {
		Object generateRelatedUpdates = this.getParameter("generateRelatedUpdates");
		if (generateRelatedUpdates == null)
			return null;

		return DataUtils.asBoolean(generateRelatedUpdates);
	}

	public boolean getBeenThroughValidation() {
		return beenThroughValidation;
	}

	public DSRequest setBeenThroughValidation(boolean newValue) {
		this.beenThroughValidation = newValue;
		return this;
	}

	public String getValidationMode() {
		return (String) requestData.get("validationMode");
	}

	public List getValueSets() {
		// in fetch and remove, values are handled as if they were submitted via
		// criteria
		if (DataSource.isFetch(getOperationType()))
			return getCriteriaSets();
		if (DataSource.isRemove(getOperationType()))
			return getCriteriaSets();
		return DataUtils.makeListIfSingle(getRawValues());

	}

	public List getCriteriaSets() {
		return DataUtils.makeListIfSingle(getRawCriteria());

	}

	/**
	 * Set validated values for the request to use, stashing the original
	 * supplied values
	 * 
	 * @param values
	 *            The validated values to set.
	 * @return The dsRequest object.
	 */
	public DSRequest setValidatedValues(Object values) {
		// The first unvalidated values are stashed only once. A second call logs and returns
		// without applying the new values.
		if (requestData.containsKey("_unvalidatedValues")) {
			log.log(2, 2, "setValidatedValues called more than once for this DSRequest object");
			return this;
		}
		requestData.put("_unvalidatedValues", getRawValues());
		setValues(values);
		return this;
	}

	/**
	 * Gets the app id.
	 * 
	 * @return The id of the app.
	 */
	public String getAppID() {
		return (String) getParameter("appID");
	}

	public boolean isClientRequest() {
		return isClientRequest;
	}

	public String getOperationSource() {
		return (String) getParameter("operationSource");
	}

	/**
	 * Return a List of primary keys missing from this dsRequest's values for
	 * an <code>add</code> operation. If this dsRequest is not an
	 * <code>add</code> operation, always returns an empty List. If the
	 * "validate.primaryKeys.for.add" setting is false, always returns an
	 * empty List.
	 * 
	 * @return a non-null List - if none of the primaryKeys are missing, the
	 *         List is empty.
	 */
	public List getMissingPrimaryKeysForAdd() throws Exception {
		if ("add".equals(getOperationType()) && config.getBoolean("validate.primaryKeys.for.add", true) && isClientRequest
				&& !getAllowMultiUpdate()) {
			IDataSource ds = getDataSource();
			List passedKeys = new ArrayList(getValues().keySet());
			List keysPresent = DataUtils.setIntersection(ds.getPrimaryKeys(), passedKeys);
			List keysMissing = DataUtils.setDisjunction(ds.getPrimaryKeys(), keysPresent);

			// allow the client to leave out auto generated and custom
			// insert expression primaryKeys
			Iterator missing = keysMissing.iterator();
			while (missing.hasNext()) {
				DSField field = ds.getField((String) missing.next());
				if (field != null && (field.isAutoGenerated() || field.containsKey("customInsertExpression"))) {
					missing.remove();
				}
			}

			return keysMissing;
		}
		return new java.util.ArrayList();
	}

	public boolean isFreeOnExecuteSet() {
		if (freeOnExecute != null)
			return true;
		return false;
	}

	public java.util.Collection getDroppedFields() {
		return new ArrayList();
	}

	/**
	 * Gets the dataSourceRequestManager.
	 * 
	 * @return the dataSourceRequestManager for this request.
	 */
	public IDataSourceRequestManager getDataSourceRequestManager() {
		return dsrManager;
	}

	/**
	 * Sets the dataSourceRequestManager.
	 * 
	 * @param dsrManager
	 *            the dataSourceRequestManager.
	 */
	public void setDataSourceRequestManager(IDataSourceRequestManager dsrManager) {
		this.dsrManager = dsrManager;
	}

	public Boolean shouldJoinTransaction() {
		return joinTransaction;
	}

	public DSRequest setJoinTransaction(Boolean newValue)
			throws DSRequestAlreadyStartedException {
		// The setting can only change before request processing has started.
		if (requestStarted)
			throw new DSRequestAlreadyStartedException(
					"Request processing has started;  join transactions setting cannot be changed");

		joinTransaction = newValue;

		return this;
	}

	public void setPartOfTransaction(boolean newValue) {
		partOfTransaction = new Boolean(newValue);

		if (newValue)
			setFreeOnExecute(false);
	}

	/**
	 * Looks up the value of the field named by fieldName in the
	 * {@link #getValues values}, falling back to the criteria unless this is
	 * an add.
	 * 
	 * @param fieldName
	 *            Name of the field.
	 * 
	 * @return Value of the field
	 */
	public Object getFieldValue(Object fieldName) {
		// A value that is missing or null in the values falls back to the criteria, except for add
		// operations.
		Map valueSet = getValues();
		if (valueSet != null && valueSet.get(fieldName) != null)
			return valueSet.get(fieldName);

		if (DataSource.isAdd(getOperationType()))
			return null;

		return getCriteriaValue(fieldName);
	}

	/**
	 * Looks up the value of the field named by fieldName in the current
	 * criteria, first as {@link #getAdvancedCriteria AdvancedCriteria}, then
	 * in the simple criteria map.
	 * 
	 * @param fieldName
	 *            Name of the field.
	 * 
	 * @return the criteria value, or null if none.
	 */
	public Object getCriteriaValue(Object fieldName) {
		AdvancedCriteria ac = getAdvancedCriteria();
		if (ac != null) {
			Object res = ac.getFieldValue((String) fieldName);
			if (res != null)
				return res;
		}

		Map criteria = getCriteria();
		if (criteria != null && criteria.get(fieldName) != null)
			return criteria.get(fieldName);

		return null;
	}

	/**
	 * The current criteria normalized as a single {@link AdvancedCriteria}
	 * object.
	 * <P>
	 * Simple criteria values are matched with an operator chosen by the
	 * {@link #getTextMatchStyle textMatchStyle}: "startsWith" uses
	 * "istartsWith", "substring" uses "icontains", "exactCase" uses "equals",
	 * anything else uses "iequals".
	 */
	public AdvancedCriteria getAdvancedCriteria() {
		// explicit textMatchStyle
		String textMatchStyle = this.getTextMatchStyle();
		// iequals is the default when there is no textMatchStyle or it is not recognised.
		String op = DefaultOperators.IEquals.getID();
		if (textMatchStyle != null) {
			if (textMatchStyle.equals("startsWith")) {
				op = DefaultOperators.IStartsWith.getID();
			}
			else if (textMatchStyle.equals("substring")) {
				op = DefaultOperators.IContains.getID();
			}
			else if (textMatchStyle.equals("exactCase")) {
				op = DefaultOperators.Equals.getID();
			}
		}

		return AdvancedCriteria.fromCollections(getRawCriteria(), op, this);
	}

	public boolean isPartOfTransaction() {
		return Boolean.TRUE.equals(partOfTransaction);
	}

	public boolean isPartOfTransactionKnown() {
		if (partOfTransaction != null)
			return true;
		return false;
	}

}

package org.lordenor.datasource;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.interfaces.IDataSource;
import org.lordenor.datasource.interfaces.IDataSourceManager;
import org.lordenor.datasource.util.DataUtils;
import org.lordenor.datasource.util.ErrorMessage;
import org.lordenor.datasource.util.ErrorReport;
import org.lordenor.datasource.util.ExcelDataExport;
import org.lordenor.datasource.util.js.IBeanFilter;
import org.lordenor.datasource.util.js.IContextBeanFilter;
import org.lordenor.datasource.util.js.JSONFilter;

/**
 * Class which represents the response to a DSRequest
 */
public class DSResponse {

    private static Util.Logger log = Util.getLogger();

    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILURE = 0;

    /**
    * Indicates that the supplied credentials were incorrect
    */
    public static final int STATUS_LOGIN_INCORRECT = -5;

	/**
	* Indicates that the maximum number of unsuccessful login attempts was exceeded
	*/
	public static final int STATUS_MAX_LOGIN_ATTEMPTS_EXCEEDED = -6;


	/**
	* Indicates that the user needs to login to perform the requested operation
	*/
	public static final int STATUS_LOGIN_REQUIRED = -7;

	/**
	* Indicates that the user has sucessfully logged in.
	*/
	public static final int STATUS_LOGIN_SUCCESS = -8;

    /**
    * Indicates that an update was attempted without a primary key
    */
    public static final int UPDATE_WITHOUT_PK = -9;

    /**
     * Indicates that a transaction failed.
     */
    public static final int STATUS_TRANSACTION_FAILED = -10;

     /**
     * Indicates that the file could not be saved because it exceeded the maximum allowed size.
     */
    public static final int STATUS_MAX_FILE_SIZE_EXCEEDED = -12;

    /**
     * Indicates that field validations failed for the given operation
     */
    public static final int STATUS_VALIDATION_ERROR = -11;

    private IDataSource dataSource;


    /**
    * Map containing all the response data
    */
    protected Map responseData = new HashMap();

    /**
     * List containing all properties set on an object to support bindindKey 
     */
    protected ArrayList<String> setPropsList = new ArrayList<String>();

    /**
     * Indicates that data filtering should be bypassed completely.
     * <p>
     * @see getBypassDataFilter
     */
    private Boolean bypassDataFilter = new Boolean(false);

	/**
	* Indicates that extra fields (ie. values for fields that are not declared on the server side DataSource)
	* should be removed.
	*/
	private Boolean dropExtraFields = true;

    /**
     * Indicates how many rows were affected by a write operation (add, delete, update).  This value can also
     * be explicitly set at the server by calling setAffectectedRows().
     */
    long affectedRows = 0;


	/**
	* List of beans associated with this response.
	*/
	private List beanList;

	/**
	* Logical last row of the requested data.
	* @see setRequestEndRow
	*/
	private long requestEndRow;

    /**
     * Indicates the status of the request.
     */
    private int status = -20;

	/**
	* Related updates performed as part of this operation, as a List of DSResponse objects.
	*/
	private List relatedUpdates;

    /**
    * If the attempted update or add operation resulted in any errors, they are returned here.
	* This will return null if no errors were encountered.
    *
    * Set via. setErrors(). 
    */
    private List errors;

	/**
	 * If true, request the server-side transaction manager to close an open connection after
	 * performing this operation.
	 */
	private boolean requestConnectionClose = false;

	/**
	 * When the export is complete, should the server send a DSResponse to the browser?
	 */
	private boolean sendExportResponse = false; 

	/**
	 * Where to export the results to.  This only applies for server-side exports.
	 */
	OutputStream exportOutputStream = null; 

    /**
     * The spreadsheet object being exported from this DSResponse.
     */
    Object exportObject = null;


   /**
    * Context of an in-progress streamed response.
    */
    private Map streamingContext;

   /**
	* True if another record can be streamed from this response.
    */
    private boolean hasNextRecord;

    /**
    * Is this response the result of an in-progress operation?
    */
    private boolean progressiveLoading = false;


    /**
     * DataSourceManager passed to the validation context when building records.
     */
    private IDataSourceManager dataSourceManager;

    /**
    * 	Did the initial DSRequest for this DSResponse incur a transaction failure?
    */
    private boolean requestHadTransactionException =  false;

    
    public String getOperationType(){
    	return (String) responseData.get("operationType");
    }

    public DSResponse setOperationType(String value){
    	responseData.put("operationType", value);    	
    	return this;
    }

    /**
     * Gets a parameter, or properties if passed a String key
     */
    public Object getParameter(Object key){
    	return responseData.get(key);
    }    

    /**
     * Sets a parameter, or properties if passed a String key
     */
    public DSResponse setParameter(Object key,Object value){
        // A null value removes the key rather than storing null, so setData(null) leaves getData
        // returning null. A null key is ignored.
        if(key != null) {
            if(value != null) {
                responseData.put(key, value);
            } else {
                responseData.remove(key);
            }
        }
    	return this;
    }    

    /**
     * Set a properties, and update setPropsList, if to provide support for bindingKey
     */
    public DSResponse setProperty(String key, Object value) {
        setParameter(key, value);
        addPropertyToSetPropsList(key, value);
        return this;
    }

    /**
     * Add the property name to setPropsList if it is not null or remove it from setPropsList if value is null
     */
    private void addPropertyToSetPropsList(String key, Object value) {
        if(key != null) {
            if(value != null) {
                // Setting the same key twice lists it twice, and a null value removes only one
                // occurrence.
                setPropsList.add(key);
            } else {
                setPropsList.remove(key);
            }
        }
    }

    /**
     * Returns a list containing names of all properties set via the setProperty method on the DSResponse object
     * @return list of property names
     */
    public List<String> getSetPropsList() {
        return setPropsList;
    }

    /**
     * Gets a parameter, or properties if passed a String key
     */
    public Object getProperty(String key) {
        return getParameter(key);
    }


    /**
     * The status field starts at -20, but setSuccess below means every constructed response starts
     * at STATUS_SUCCESS. invalidateCache must be present because getInvalidateCache unboxes it
     * without a null check.
     */
    public DSResponse(IDataSourceManager dsMan){
        this.dataSourceManager = dsMan;
    	responseData.put("invalidateCache", new Boolean(false));
        responseData.put("isDSResponse", new Boolean(true));
        setSuccess();
    }

    public DSResponse(IDataSourceManager dsMan, int status){
    	this(dsMan);
    	this.setStatus(status);
    }

    public DSResponse(IDataSourceManager dsMan, Object data){
        this(dsMan);
        this.setData(data);
    }

    public DSResponse(IDataSourceManager dsMan, Object data, int status){
        this(dsMan);
        this.setData(data);
        this.setStatus(status);
    }

    public DSResponse(IDataSource dataSource){
        // These constructors read the manager from dataSource, so a null DataSource throws
        // NullPointerException.
        this(dataSource.getDataSourceManager());
        this.setDataSource(dataSource);
    }

    public DSResponse(IDataSource dataSource, int status){
        this(dataSource.getDataSourceManager());
        this.setDataSource(dataSource);
        this.setStatus(status);
    }

    public DSResponse(IDataSource dataSource, Object data){
        this(dataSource.getDataSourceManager());
        this.setDataSource(dataSource);
        this.setData(data);
    }

    public DSResponse(IDataSource dataSource, Object data, int status){
        this(dataSource.getDataSourceManager());
        this.setDataSource(dataSource);        
        this.setData(data);
        this.setStatus(status);
    }


    public Boolean getBypassDataFilter() {
    	return this.bypassDataFilter;
    }

    public DSResponse setBypassDataFilter(Boolean value) {
    	this.bypassDataFilter = value;
    	return this;
    }

	public Boolean getDropExtraFields() {
		return this.dropExtraFields;
	}

	public DSResponse setDropExtraFields(Boolean value) {        
		this.dropExtraFields = value;
		return this;
	}

    public long getAffectedRows() {
        return affectedRows;
    }

    public DSResponse setAffectedRows(long affectedRows) {
        this.affectedRows = affectedRows;
        return this;
    }

	/*
	* Should caches of data for the requested dataSource be purged and refreshed?
	* Defaults to false.
	*/
	 public boolean getInvalidateCache(){
	     // Removing this key through setParameter with a null value makes this unboxing throw a
	     // NullPointerException.
	     return ((Boolean)(responseData.get("invalidateCache"))).booleanValue();
	 }

	 public DSResponse setInvalidateCache(boolean invalidateCache){
	     responseData.put("invalidateCache", new Boolean(invalidateCache));
         return this;
	 }     


    /**
     * Set the response data - typically a JavaBean instance, a Map or a List of records.
     */
    public DSResponse setData(Object data) {
        DSResponse.this.setParameter("data", data);
        if (data instanceof List) {
            @SuppressWarnings("unchecked")
            final long rowCount = ((List) data).size();
            // Only List and Map data are logged with their size; other data is stored without
            // logging.
            log.log(3, 3,
                "DSResponse: List with " + rowCount + " items");
        } else if (data instanceof Map) {
            @SuppressWarnings("unchecked")
            final long rowCount = ((Map) data).size();
            log.log(3, 3,
                "DSResponse: Map with " + rowCount + " keys");
        }
        return DSResponse.this;
    }

    /**
     * Return the response data as a List, unwrapping a JSONFilter if present.
     * 
     * @return List instance containing the data for this response, or null if the data is not a List
     */
    public List getDataList() {
        Object data = getData();
        if (data instanceof JSONFilter)
            data = ((JSONFilter)data).getObj();
        if (data instanceof List)
            return (List)data;
        
        return null;
    }

	public Map getDataMap() {
		Object data = getData();
         if (data instanceof JSONFilter)
            data = ((JSONFilter)data).getObj();
        if (data instanceof Map)
            return (Map)data;

	    // If the data is a List whose first row is a Map, use that row as the record.
		List theData = getDataList();
		// A List whose first row is a Map stands in for a single record. getDataList unwraps a
		// JSONFilter again on its own.
		if (theData != null && !theData.isEmpty())
			if (theData.get(0) instanceof Map)
				return (Map)theData.get(0);
		
		return null;
	}

    public Object getData() {
        return DSResponse.this.getParameter("data");
    }
    
    public Object getDataField(String name) {
    	Map resultRow = getDataMap();
    	// No Map record, including an empty List, gives null for every field.
    	if (resultRow == null)
        	return null;
    	return resultRow.get(name);
   	}
	
	public List getBeanList(){
		return this.beanList;
	}

	public void setBeanList(List beanList){
		this.beanList = beanList;
	}


	public long getStartRow(){
	   Object startRow = responseData.get("startRow");
       if(startRow == null) return -1;
       // Any stored value whose text is a whole number is accepted, so a Long or a numeric String
       // works; other text throws NumberFormatException. Unset reads as -1.
       return Long.parseLong(startRow.toString());
	}

	public DSResponse setStartRow(long startRow){
		responseData.put("startRow", new Long(startRow));
		return this;
	}

	public long getEndRow(){
	   Object endRow = responseData.get("endRow");
       if(endRow == null) return -1;
       return Long.parseLong(endRow.toString());
	}

	public DSResponse setEndRow(long endRow){
		responseData.put("endRow", new Long(endRow));

		// ensure startRow does not exceed endRow
		long startRow = getStartRow();
		// startRow becomes max(0, endRow): startRow 50 with endRow 20 gives 20, and endRow -3
		// gives 0. An unset startRow reads as -1, so it only moves when endRow is below -1.
		if (startRow > endRow)
			setStartRow(Math.max(0, Math.min(startRow, endRow)));

		return this;
	}

	public long getTotalRows() {
       Object totalRows = responseData.get("totalRows");
       if(totalRows == null) return -1;
       return Long.parseLong(totalRows.toString());
	}


	public DSResponse setTotalRows(long totalRows) {
		responseData.put("totalRows", new Long(totalRows));
		return this;
	}


	/*
	* Sets the logical endRow of the requested data.
	*/
	 public void setRequestEndRow(long value) {
	     requestEndRow = value;
	 }

	 public long getRequestEndRow() {
	     return requestEndRow;
	 }

	/**
	 * Get the status of this DSResponse. STATUS_SUCCESS indicates success,
	 * STATUS_FAILURE indicates failure and negative codes indicate specific errors.
	 *
	 * @return the status code
	 */
	public int getStatus(){
		return status;
	}

    /**
    * Helper method which returns true if the current status indicates an error, else false
    *
    * @return boolean with a value of true if an error occured.
     */

    public boolean statusIsError() {
        // Only negative codes count as errors. STATUS_FAILURE is 0, so a plain failure is reported
        // as neither an error nor a success.
        if (status < 0)
            return true;
        else
            return false;
    }

    public boolean statusIsSuccess() {
        if (status == STATUS_SUCCESS)
            return true;
        else
            return false;
    }

	public DSResponse setStatus(int status){
		this.status = status;
		return this;
	}

    /**
     * Set success status.
     * @return the modified response instance
     */
    public DSResponse setSuccess() {
        this.setStatus(STATUS_SUCCESS);
        return this;
    }

    /**
     * Set failure status.
     * @return the modified response instance
     */
    public DSResponse setFailure() {
        this.setStatus(STATUS_FAILURE);
        return this;
    }

    /**
     * Set failure status. and pass back captured error message 
     * @param message Failure message.
     * @return the modified response instance
     */
    public DSResponse setFailure(String message) {
        this.setStatus(STATUS_FAILURE);
        this.setData(message);
        return this;
    }

    public IDataSource getDataSource() {
        return dataSource;
    }

    public DSResponse setDataSource(IDataSource iDataSource) {
        this.dataSource = iDataSource;
        return this;
    }

    /**
     * Each related update is a DSResponse object with its own operationType, data and DataSource.
     * 
     * @return the related updates
     */
    public List getRelatedUpdates() {
        return relatedUpdates;
    }

    public DSResponse addRelatedUpdate(DSResponse relatedUpdate) {
        // The related update inherits this response's DataSource and operation type only when it
        // has none. If both DataSources are null, getID throws a NullPointerException, so set
        // those values here before calling this.
        if (relatedUpdate.getDataSource() == null)
            relatedUpdate.setDataSource(this.getDataSource());
        relatedUpdate.setProperty("dataSource", relatedUpdate.getDataSource().getID());

        if (relatedUpdate.getOperationType() == null) 
            relatedUpdate.setOperationType(this.getOperationType());

		if( relatedUpdates == null){
			relatedUpdates = new ArrayList();
		}
    	this.relatedUpdates.add(relatedUpdate);
        return this;
    }

    /**
     * If the attempted update or add operation resulted in any errors, they are returned here.
     * This will return null if no errors were encountered.
     * @return the errors
     */
    public List getErrors() {
        return errors;
    }
    
    /**
     * Allows the caller to set an error directly. This will automatically set
     * the status of this DSResponse to STATUS_VALIDATION_ERROR.
     * @param errors the errors to set
     * @return the modified response instance
     */
    public DSResponse setErrors(List errors) {
        this.errors = errors;
        // Status becomes STATUS_VALIDATION_ERROR even for a null or empty list.
        setStatus(STATUS_VALIDATION_ERROR);
        return this;
    }

    public ErrorReport getErrorReport() {
        if(errors != null){
            // Throws IndexOutOfBoundsException on an empty list, and ClassCastException if the
            // first element is not an ErrorReport, which setErrors permits.
            return (ErrorReport)errors.get(0);
        }else{
            return null;
        }
    }

    public DSResponse addErrorReport(ErrorReport errorReport) {
        if (this.errors == null) {
            setErrorReport(errorReport);
        } else {
            // This may be the list given to setErrors, so that list must accept add.
            this.errors.add(errorReport);
        }
        return this;
    }

    /**
     * errors is replaced before addErrorReport runs, so addErrorReport takes its add branch;
     * reversing these two lines would make the two methods call each other without end.
     */
    public DSResponse setErrorReport(ErrorReport errorReport) {
        this.errors = new ArrayList();
        this.addErrorReport(errorReport);
        setStatus(STATUS_VALIDATION_ERROR);
        return this;
    }

    public DSResponse addError(String fieldName, ErrorMessage errorMessage) {
        ErrorReport errorReport = getErrorReport();
        if (errorReport == null) {
            errorReport = new ErrorReport();
            setErrorReport(errorReport);
        }
        // Only the first ErrorReport receives field errors; reports added later with
        // addErrorReport are never written to here.
        errorReport.addError(fieldName, errorMessage);
        setStatus(STATUS_VALIDATION_ERROR);
        return this;
    }

    public DSResponse addError(String fieldName, String errorMessage) {
        addError(fieldName,new ErrorMessage(errorMessage));
        return this;
    }

    /**
     * Return the contents of this DSResponse formatted for the JS
     *
     * @return a representation of this DSResponse as a Map for consumption by
     *         IScriptEngine run in JS environment
     */
    public Map getJSResponse() {
        return getJSResponse(false);
    }

    /**
     * Return the contents of this DSResponse formatted for the JS
     *
     * @param sortKeys if true, ensures that the outer response object has its properties sorted by key value.
     * 
     * @return a representation of this DSResponse as a Map for consumption by
     *         IScriptEngine run in JS environment
     */
    public Map getJSResponse(boolean sortKeys) {

    	// This writes into responseData itself, so calling it changes later getParameter results.
    	// Null errors removes the "errors" key.
    	DSResponse.this.setParameter("errors", errors);
    	DSResponse.this.setParameter("status", new Integer(getStatus()));
    	DSResponse.this.setParameter("affectedRows", new Long(getAffectedRows()));

        // Related updates are rendered unsorted whatever sortKeys is. A null or empty list leaves
        // any earlier "relatedUpdates" entry in place.
        if (relatedUpdates != null && !relatedUpdates.isEmpty()) {
            List jsResponseList = new ArrayList();
            for (final Iterator i = relatedUpdates.iterator(); i.hasNext();) {
                final DSResponse related = (DSResponse) i.next();
                jsResponseList.add(related.getJSResponse());
            }
            DSResponse.this.setParameter("relatedUpdates", jsResponseList);
        }

    	if(sortKeys){
            // The field itself is replaced, so later setters write into the sorted map.
            responseData = DataUtils.getSortedMap(responseData);
    	}

        return responseData;
    }

    /**
     * Return the size of the data list if the data is a List, otherwise the affectedRows value.
     * @return row count of the current data object
     */
    public long getRowCount() {
	// Only a List, wrapped or not, counts by size; a Map or bean falls back to affectedRows.
	final Object data = getData();
	
	Object wrappedData = data;
	if (wrappedData instanceof JSONFilter) {
	    JSONFilter beanFilter = (JSONFilter)wrappedData;
	    wrappedData = beanFilter.getObj();
	}
        if (wrappedData instanceof List) {
	    return ((List)wrappedData).size();
        }

        return affectedRows;
    }

	/**
	 * Request that the server close any open connection after performing the requested operation.
	 */
	public DSResponse requestConnectionClose(){
		requestConnectionClose = true;
		return this;
	}

	/**
	 * Was closing the open connection after this operation requested?
	 * @return true if requestConnectionClose() was called
	 */
	public boolean wantsConnectionClosed() {
		return requestConnectionClose;
	}


   public Map getRecord()

	{

		// Without a DataSource nothing can be converted, so this logs and returns null instead of
		// throwing.
		if (getDataSource() == null) {

		    log.log(2, 2,
				"Attempted to call getRecord() on a DSResponse with null DataSource");

			return null;

		}



		Object data = getData();
		IBeanFilter filter = null;

        if(data instanceof JSONFilter){
       		filter = ((JSONFilter)data).getBeanFilter();
      		data = ((JSONFilter)data).getObj();
        }

        // Only the first row of a List is converted; an empty List passes null to getProperties.
        if (data instanceof List) {
			if (((List)data).size() > 0)
				data = ((List)data).get(0);
			else
				data = null;
		}
        Map record = getDataSource().getProperties(data);
		if(filter!=null){
            try{

                // If filtering throws, the unfiltered record is returned after logging.
                record = filter.filter(record);
            } catch(Exception ex){
                log.log(2, 2, "Failed to filter record:'"+filter, ex);
			}
        }
		return record;

	}

	/**
	 * Accessor for the records in the DSResponse.
	 * <p>
	 * @return a list of java.util.Map (one Map per record row)
	 */
	public List getRecords()
	{
		final Map<String, Object> props = new HashMap<String, Object>();
	        // Records built this way see the DataSourceManager given at construction under this
	        // key in the validation context.
	        props.put("datasource.manager", dataSourceManager);
		return getRecords(new ValidationContext(props));
	}

	public List getRecords(ValidationContext vc){
		if (getDataSource() == null) {
		    log.log(2, 2,
				"Attempted to call getRecord() on a DSResponse with null DataSource");
			return null;
		}
		final List target = new ArrayList();


		Object data = getData();
		IBeanFilter filter = null;

        if(data instanceof JSONFilter){
       		filter = ((JSONFilter)data).getBeanFilter();
      		data = ((JSONFilter)data).getObj();
        }

		List source;
        
		// Any non-List value, including null, becomes a one-element list, so null data is still
		// passed to getProperties once rather than giving an empty result.
		if (!(data instanceof List)) {
		    source = new ArrayList();
		    source.add(data);
		} else {
		    source = (List)data;
		}
		
		for (Iterator i = source.iterator() ; i.hasNext();) {
			final Object record = i.next();
			final Map map;
			 // Map rows are used as they are; other beans are converted by the DataSource with the
			 // given validation context.
			 if(record instanceof Map){
			 	map = (Map)record;
			 }else{
	      		map = getDataSource().getProperties(record, true, true, vc);
			}
			if (filter == null) {
			    target.add(map);
			} else {
               try{
                   if(filter instanceof IContextBeanFilter){
                       target.add(((IContextBeanFilter)filter).filter(map, vc));
                   }else{
                       target.add(filter.filter(map));
                   }
               } catch(Exception ex){
                        // Unlike getRecord, a row whose filter throws is dropped from the result,
                        // so the returned list can be shorter than the data.
                        log.log(2, 2, "Failed to filter record:'"+map+"'. Skipping.", ex);
                        continue;
			   }
			}
		}
		return target;
	}

	public Object getFieldValue(String fieldName)
	{
        final Map record = this.getRecord();

		if (record == null) {
            log.log(2, 2, "Failed to get field '" + fieldName +
                    "' value. DSResponse has no data.");

            return null;
        }

		return record.get(fieldName);

	}

    public DSResponse setFieldValue(String fieldName, Object value) {
        Object dataObj;
        // An empty List throws IndexOutOfBoundsException. Unlike the getters, a JSONFilter wrapper
        // is not unwrapped here.
        if (getData() instanceof List)
            dataObj = ((List)getData()).get(0);
        else
            dataObj = getData();

        if (dataObj instanceof Map) {
            final Map dataMap = (Map) dataObj;
            // A Map row is changed in place, so the change is visible through getData.
            dataMap.put(fieldName, value);
        } else {
            Map newValues = new HashMap();
            newValues.put(fieldName, value);

            getDataSource().setProperties(newValues, dataObj);
        }
        return this;
    }

   public boolean getExportResults() {
       // Any stored value that is not a Boolean throws ClassCastException here.
       if (getParameter("exportResults") != null)
           return ((Boolean)getParameter("exportResults")).booleanValue();
       else
           return false;
   }

   public DSResponse setExportResults(Boolean exportResults) {
       // Unlike setParameter, null is stored as false, so the key stays present.
       if (exportResults == null) exportResults = Boolean.FALSE;
       setParameter("exportResults", (Object)exportResults);
       return this;
   }

   public DSResponse setExportResults(boolean exportResults) {
       setParameter("exportResults", (Object)new Boolean(exportResults));
       return this;
   }

	public String getExportAs(){
   		return (String)getParameter("exportAs");
	}

	public DSResponse setExportAs(String exportAs){
		setParameter("exportAs",(Object)exportAs);
		return this;
	}

	public String getExportDelimiter(){
		return (String)getParameter("exportDelimiter");
	}

	public DSResponse setExportDelimiter(String exportDelimiter){
		setParameter("exportDelimiter",(Object)exportDelimiter);
		return this;
	}

	public String getExportTitleSeparatorChar(){
		return (String)getParameter("exportTitleSeparatorChar");
	}

	public DSResponse setExportTitleSeparatorChar(String exportTitleSeparatorChar){
		setParameter("exportTitleSeparatorChar",(Object)exportTitleSeparatorChar);
		return this;
	}

	public String getExportFilename(){
		return (String)getParameter("exportFilename");
	}

	public DSResponse setExportFilename(String exportFilename){
		setParameter("exportFilename",(Object)exportFilename);
		return this;
	}

	public String getExportPath(){
        String path = (String)getParameter("exportPath");
		// An unset path reads as an empty string, never null.
		return path == null ? "" : path;
	}

	public DSResponse setExportPath(String exportPath){
		setParameter("exportPath",(Object)exportPath);
		return this;
	}

	public String getExportDisplay(){
		return (String)getParameter("exportDisplay");
	}

	public DSResponse setExportDisplay(String exportDisplay){
		setParameter("exportDisplay",(Object)exportDisplay);
		return this;
	}
	
    public String getLineBreakStyle() {
		return (String) getParameter("lineBreakStyle");
	}

	public DSResponse setLineBreakStyle(String lineBreakStyle) {
		setParameter("lineBreakStyle", (Object) lineBreakStyle);
		return this;
	}
	
	public List getExportFields(){
		return (List)getParameter("exportFields");
	}

	public DSResponse setExportFields(List exportFields){
		setParameter("exportFields",(Object)exportFields);
		return this;
	}

	public Map getExportFieldTitles(){
		return (Map)getParameter("exportFieldTitles");
	}

	public DSResponse setExportFieldTitles(Map exportFieldTitles){
		setParameter("exportFieldTitles",(Object)exportFieldTitles);
		return this;
	}

	public String getExportHeader(){
		return (String)getParameter("exportHeader");
	}

	public DSResponse setExportHeader(String exportHeader){
		setParameter("exportHeader",(Object)exportHeader);
		return this;
	}

    public boolean getExportHeaderless() {
        return DataUtils.asBoolean(getParameter("exportHeaderless"), false);
    }

    public DSResponse setExportHeaderless(boolean exportHeaderless) {
        setParameter("exportHeaderless", exportHeaderless);
        return this;
    }

	public String getExportFooter(){
		return (String)getParameter("exportFooter");
	}

	public DSResponse setExportFooter(String exportFooter){
		setParameter("exportFooter",(Object)exportFooter);
		return this;
	}

	public Boolean shouldExportToClient(){
        return DataUtils.asBooleanObject(getParameter("exportToClient"));
	}

	public DSResponse setExportToClient(Boolean exportToClient){
		setParameter("exportToClient",(Object)exportToClient);
		return this;
	}

    /**
     * Boolean indicating whether to export the data to export path on local filesystem
     * @return boolean value
     */
	public Boolean shouldExportToFilesystem(){
        return DataUtils.asBooleanObject(getParameter("exportToFilesystem"));
	}

    /**
     * Set boolean indicating whether to export the data to export path on local filesystem
     * @param exportToFilesystem
     */
    public DSResponse setExportToFilesystem(Boolean exportToFilesystem){
    	setParameter("exportToFilesystem",(Object)exportToFilesystem);
    	return this;
	}

	/**
	 * Kept outside responseData, so it never appears in getJSResponse.
	 */
	public Boolean shouldSendExportResponse(){
        return this.sendExportResponse;
	}

	public DSResponse setSendExportResponse(Boolean sendExportResponse){
		// The field is a primitive boolean, so passing null throws NullPointerException on
		// unboxing.
		this.sendExportResponse = sendExportResponse;
		return this;
	}

	public Boolean getExportDatesAsFormattedString(){
        return DataUtils.asBooleanObject(getParameter("exportDatesAsFormattedString"));
	}

	public DSResponse setExportDatesAsFormattedString(Boolean exportDatesAsFormattedString){
		setParameter("exportDatesAsFormattedString",(Object)exportDatesAsFormattedString);
		return this;
	}

	public DSResponse setExportDefaultBGColor(String exportDefaultBGColor){
		setParameter("exportDefaultBGColor",(Object)exportDefaultBGColor);
		return this;
	}

	public String getExportDefaultBGColor(){
		return (String)getParameter("exportDefaultBGColor");
	}

	public DSResponse setExportAlternateRowBGColor(String exportAlternateRowBGColor){
		setParameter("exportAlternateRowBGColor",(Object)exportAlternateRowBGColor);
		return this;
	}

	public String getExportAlternateRowBGColor(){
		return (String)getParameter("exportAlternateRowBGColor");
	}

	public DSResponse setExportRowBGColors(Map exportRowBGColors){
		setParameter("exportRowBGColors",(Object)exportRowBGColors);
		return this;
	}

	public Map getExportRowBGColors(){
		return (Map)getParameter("exportRowBGColors");
	}

	public DSResponse setExportColumnBGColors(Map exportColumnBGColors){
		setParameter("exportColumnBGColors",(Object)exportColumnBGColors);
		return this;
	}

	public Map getExportColumnBGColors(){
		return (Map)getParameter("exportColumnBGColors");
	}

    public DSResponse setExportRawValues(boolean exportRawValues) {
        // The cast autoboxes the primitive, so this key always holds a Boolean.
        setParameter("exportRawValues", (Boolean) exportRawValues);
        return this;
    }

    public boolean getExportRawValues() {
        // An unset value reads as false.
        Boolean b = (Boolean) getParameter("exportRawValues");
        return (b == null) ? false : b.booleanValue();
    }    

	public DSResponse setExportCurrencySymbol(String exportCurrencySymbol){
		setParameter("exportCurrencySymbol",(Object)exportCurrencySymbol);
		return this;
	}

	public String getCurrencySymbol(){
		return (String)getParameter("exportCurrencySymbol");
	}

	public OutputStream getExportTo(){
       return exportOutputStream;
	}

	public DSResponse setExportTo(OutputStream exportOutputStream){
		this.exportOutputStream = exportOutputStream;
		return this;
	}

    /**
     * Accessor for the spreadsheet export object. If it has not been built yet and a request
     * is supplied, the request is executed to obtain it.
     * @param dsRequest the request to execute when no export object is present yet
     * @return the export object
     * @throws Exception
     */
    public Object getExportObject(DSRequest dsRequest) throws Exception {
        // The request runs only while no export object exists. The recursive call passes null, so
        // it returns the executed response's object without running again.
        if((exportObject == null) && dsRequest != null){
            // The flag is set before execute so that it is already in place while the request
            // runs.
            dsRequest.setExportObjectCalled(true);
            DSResponse work = dsRequest.execute();
            // take the export object built by the executed request
            this.exportObject = work.getExportObject(null);
        }
        return this.exportObject;
    }

    /**
     * Sets the spreadsheet export object. The object must be of the type returned by
     * ExcelDataExport.getExportObjectType() or a subclass of it.
     * @param exportObject the object to export
     * @throws Exception if the object is not of the expected type
     */
    public DSResponse setExportObject(Object exportObject) throws Exception {
        Class desiredExportType = ExcelDataExport.getExportObjectType();
        // A null argument throws NullPointerException here rather than this Exception.
        if (!desiredExportType.isAssignableFrom(exportObject.getClass())) {
            throw new Exception("The supplied export object is of type " + exportObject.getClass().getName() + ".  " +
            "We were expecting an object of type " + desiredExportType.getName() + " (or a subclass).  Please see " +
            "the Javadoc for DSResponse.setExportObject for important warnings about the use of this API.");
        }
        this.exportObject = exportObject;
        return this;
    }

	/**
	*
	* Sets the context of an in-progress streamed response. The contents of the passed
	* Map are copied into a new HashMap.
	*/
	public DSResponse setStreamingContext(Map context) {
		// A null map throws NullPointerException. Later changes to the caller's map are not seen
		// here.
		streamingContext = new HashMap(context);
		return this;
	}

	public Map _getStreamingContext() {
		return streamingContext;
	}

	/**
	 *
	 * @param value true if another record can be retrieved by calling nextRecord().
	 */
	public DSResponse _setHasNextRecord(boolean value) {
        hasNextRecord = value;
        // Example: requestEndRow 100 with a look-ahead of 1 gives 101; if endRow is also 101 and
        // the end gap is 20, totalRows becomes 121. Any other endRow leaves totalRows untouched.
        // This step needs a DataSource, otherwise a NullPointerException is thrown.
        if (!hasNextRecord && isProgressiveLoading()) {
            // when progressive loading reaches the end, report the total row count
            long rEndRow = getRequestEndRow() + getDataSource().getLookAhead();
            if (getEndRow() == rEndRow)
                setTotalRows(rEndRow + getDataSource().getEndGap());
        }
		return this;
	}

	/**
	 * @return boolean indicating whether there is another record
	 */
	public boolean hasNextRecord() {
		return hasNextRecord;
	}

	/**
	 * Retrieve the next streamed record from the DataSource.
	 * 
	 * @return a map representing the record 
	 * @throws StreamingResponseException
	 */
	public Map nextRecord() throws StreamingResponseException {
        // Streaming goes through the DataSource, so a missing one is reported as
        // StreamingResponseException.
        if (this.getDataSource() == null)
            throw new StreamingResponseException("This method cannot be called on a DSResponse that has no associated DataSource");
		Map record = getDataSource().streamNextRecord(this);
        if (record != null)
            setEndRow(getEndRow()+1);
		return record;
	}

	/**
	 * Retrieve the next streamed record from the DataSource as an object.
	 * 
	 * @return the next object
	 * @throws StreamingResponseException
	 */
	public Object nextRecordAsObject() throws StreamingResponseException {
        if (this.getDataSource() == null)
            throw new StreamingResponseException("This method cannot be called on a DSResponse that has no associated DataSource");
		Object object = getDataSource().streamNextRecordAsObject(this);
        if (object != null)
            setEndRow(getEndRow()+1);
        return object;
	}


    public void setProgressiveLoading(boolean value) {
        progressiveLoading = value;
    }

    public boolean isProgressiveLoading() {
        return progressiveLoading;
    }

    public void setHadTransactionException(boolean value) {
        this.requestHadTransactionException = value;
    }

    public boolean getRequestHadTransactionException() {
        return this.requestHadTransactionException;
    }

}

package org.lordenor.datasource.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.dm.Component;
import org.lordenor.datasource.DSField;
import org.lordenor.datasource.DSRequest;
import org.lordenor.datasource.DSResponse;
import org.lordenor.datasource.DataSource;
import org.lordenor.datasource.DataSourceBeanFilter;
import org.lordenor.datasource.KeepPropertiesBeanFilter;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.configuration.Config;
import org.lordenor.datasource.interfaces.IBaseDataSource;
import org.lordenor.datasource.interfaces.IDataSource;
import org.lordenor.datasource.interfaces.IDataSourceManager;
import org.lordenor.datasource.interfaces.IDataSourceRequestManager;
import org.lordenor.datasource.interfaces.IDataSourceRequestManagerCompletionCallback;
import org.lordenor.datasource.interfaces.PartialCommitException;
import org.lordenor.datasource.interfaces.QueueAlreadyStartedException;
import org.lordenor.datasource.util.DataUtils;
import org.lordenor.datasource.util.js.IBeanFilter;
import org.lordenor.datasource.util.js.JSONFilter;
import org.lordenor.datasource.util.js.JSTranslater;
import org.osgi.framework.BundleContext;

/**
 * Queues one DSRequest per operation, runs them in queue order, keeps the response for each
 * request, and turns the responses into a JSON array. It also sets queueStatus on the responses
 * and notifies the registered completion callbacks on success or failure.
 */
public class DataSourceRequestManager
        implements IDataSourceRequestManager {

	private static final Config config = Config.getGlobal();

    // attributes set on this request manager
    private Map attributes = new HashMap();
    /**
     * Only the Map constructor sets this. parseRequestMap reads "operations" from it.
     */
    private Map requestMap;
    // Timer data - time at which this request manager started
    private long started;
	/**
	 * Keyed by DSRequest and holding at most one DSResponse per request. A request whose execute()
	 * threw has no entry here.
	 */
	private Map responseMap = new java.util.LinkedHashMap();

	/**
	 * Defaults to 3 when the configuration key is absent. setTransactionPolicy refuses changes
	 * once requestProcessingStarted is true.
	 */
	protected int transactionPolicy = Config.getGlobal().getInt("DataSourceRequestManager.transactionPolicy", 3);
    protected boolean requestProcessingStarted = false;
    /**
     * A LinkedHashSet, so callbacks keep their registration order. That order decides the call
     * order within the DataSource and non-DataSource groups in onSuccess and onFailure.
     */
    protected Set callbacks = new LinkedHashSet();

    private List requests;

    private List<String> reguestModules = new ArrayList<String>();
    
    private volatile IDataSourceManager m_dataSourceManager;
    private volatile BundleContext m_bundleContext;

    public void init(Component thisComponent) {
    }

    /**
     * Queues the single operation in request's data. Every queued DSRequest then gets the same
     * timestamp as both the end of construction and the start of processing.
     */
    public DataSourceRequestManager(IDataSourceManager dataSourceManager, BundleContext bundleContext, DSRequest request) throws Exception {
        this.m_dataSourceManager = dataSourceManager;
        this.m_bundleContext = bundleContext;
        // prepareDSRequest() also validates the request a bit
    	prepareDSRequest(request.getRequestData());
        // start the timer for this request manager
        started = System.currentTimeMillis();
        // Entries that are not DSRequests, such as the null queued for incomplete operations, get
        // no timing data.
        for (int i = 0; i < requests.size(); i++) {
            Object obj = requests.get(i);
            if (!(obj instanceof DSRequest)) continue;
            DSRequest dsRequest = (DSRequest) obj;
            dsRequest.recordTimingData("Transaction construction",
                                       DSRequest.TimingLogType.END,
                                       getStartedTimestamp());
            dsRequest.recordTimingData("Transaction processing",
                                       DSRequest.TimingLogType.START,
                                       getStartedTimestamp());
        }
    }

    /**
     * When isSingleOperation is true, requestMap is queued as one operation, no timing data is
     * recorded and started stays 0. Otherwise requestMap may hold an "operations" list.
     */
    public DataSourceRequestManager(IDataSourceManager dataSourceManager, BundleContext bundleContext, Map requestMap, boolean isSingleOperation) throws Exception {
        this.m_dataSourceManager = dataSourceManager;
        this.m_bundleContext = bundleContext;
        this.requestMap = requestMap;
        // prepareDSRequest() also validates the request a bit
    	if (!isSingleOperation) {
			parseRequestMap();
	        // start the timer for this request manager
	        started = System.currentTimeMillis();
	        for (int i = 0; i < requests.size(); i++) {
	            Object obj = requests.get(i);
	            if (!(obj instanceof DSRequest)) continue;
	            DSRequest dsRequest = (DSRequest) obj;
	            dsRequest.recordTimingData("Transaction construction",
	                                       DSRequest.TimingLogType.END,
	                                       getStartedTimestamp());
	            dsRequest.recordTimingData("Transaction processing",
	                                       DSRequest.TimingLogType.START,
	                                       getStartedTimestamp());
	        }
		} else {
	    	prepareDSRequest(requestMap);
		}
    }
    
    /**
     * Get the value of started.
     * 
     * @return Value of property started.
     */
    public long getStartedTimestamp() {
        return started;
    }

	/**
	 * Parse the request map. If this is a transaction, prepare DSRequests for
	 * each operation in the transaction. If this is a single operation, just
	 * prepare the single request.
	 * 
	 * @throws Exception
	 */
	private void parseRequestMap() throws Exception {
		Object operationList;

		Boolean nullValuesHandling = (Boolean) requestMap.get("omitNullMapValuesInResponse");
		List operationList1 = null;
		
		if (requestMap.containsKey("operations")) {
			Object list = requestMap.get("operations");
			
			// "operations" is either a plain List or a Map with xsi:type "xsd:List" whose "elem"
			// entry holds the List. Any other Map is rejected with an exception.
			if (list instanceof List) {
		    	operationList = (List) list;
			} else {
				if (((Map)list).get("xsi:type").equals("xsd:List"))
					operationList = (List) ((Map)list).get("elem");
				else
					throw new Exception("Invalid 'operations' format" + list.getClass().getName());
			}
		} else {
			// this is not a transaction
			operationList = ImmutableList.of(requestMap);
		}

		int requestNum = 0;
		
		Util.log(m_bundleContext, 4, "Processing " + ((List)operationList).size() + " requests.", null);

		Iterator i = ((List)operationList).iterator();
		while (i.hasNext()) {
			requestNum++;
			Object payload = i.next();
			
			Map payloadMap = (Map) payload;
			prepareDSRequest(payloadMap);
		}
	}	

	/**
	 * Always queues exactly one entry, so the queue keeps one slot per operation. When appID or
	 * operation is missing, the entry is null rather than a DSRequest.
	 */
	private void prepareDSRequest(Map requestData) throws Exception {
        DSRequest dsRequest = null;

        // By default clients may send additionalOutputs. The flag has to be set to false for them
        // to be dropped.
        if ((requestData.get("appID") != null) && (requestData.get("operation") != null)) {
            // drop client-supplied additional outputs unless they are allowed
        	if (!config.getBoolean("datasource.allowClientAdditionalOutputs", true)) {
        		requestData.remove("additionalOutputs");
        	}
            
			// accept 'where' as an alias for 'criteria'
        	Object criteria = requestData.remove("where");
        	// A "where" value replaces any "criteria" already present. The alias is resolved
        	// before the DSRequest is built from requestData.
        	if (criteria != null) {
                requestData.put("criteria", criteria);
        	}

			dsRequest = new DSRequest(this, m_dataSourceManager, requestData);

        	dsRequest.setFreeOnExecute(true);
            IBaseDataSource ds = (IBaseDataSource) dsRequest.getDataSource();

            // replace null values of text fields with empty strings
            if (ds != null && DataUtils.getBoolean(ds.getConfig(), "noNullUpdates")) {
                // Only the "criteria" and "values" maps are touched, and only null entries whose
                // field has the simple base type "text". For example, {name: null} becomes {name:
                // ""} for a text field, while a null for a non-text field is left as it is.
                Iterator keys = requestData.keySet().iterator();
                while(keys.hasNext()) {
                    Object key = keys.next();
                    if (key.equals("criteria") || key.equals("values")) {
                        Map values = (Map) requestData.get(key);
                        Iterator vKeys = values.keySet().iterator();
                        while(vKeys.hasNext()) {
                            String vKey = (String) vKeys.next();
                            Object value = values.get(vKey);
                            if (value == null) {
                                DSField field = ds.getField(vKey);
                                if (ds.getSimpleBaseType(field.getType()).equals("text")) {
                                    // Replacing the value of an existing key is not a structural
                                    // change to the map, so iterating vKeys does not fail with a
                                    // ConcurrentModificationException.
                                    values.put(vKey, "");
                                }
                            }
                        }
                    }
                }
            }
        }

        // place request on queue
        addRequest(dsRequest);
        
	}
	
	/**
	 * Creates the queue on first use. Until something is added, requests is null.
	 */
	public void addRequest(DSRequest req) {
        if (requests == null) {
            //initialize request queue
             requests = new ArrayList();
        }
        requests.add(req);
	}

    /**
     * Runs each request in queue order. If one request throws, the error is logged and the
     * remaining requests still run, but that request gets no response. As a result, the returned
     * array can be shorter than the queue.
     */
    public JsonNode processTransaction(boolean filterResult) throws Exception {
        Util.log(m_bundleContext, 4, "Performing " + requestCount() + " operation(s)", null);
       
        Iterator i = getRequests().iterator();
        boolean executeFailed = false;
    	while (i.hasNext()) {
    		Object r = i.next();
    		DSRequest dsRequest = (DSRequest) r;
    		try {
                this.processResponse(dsRequest, dsRequest.execute()); 
    		} catch (Exception e) {
    			executeFailed = true;
    			Util.log(m_bundleContext, 1, "Error Performing " + requestCount() + " operation(s)", e);
    		}
    	}
    	if (executeFailed || queueHasFailures()) {
    		onFailure();
    	} else {
    		onSuccess();
    	}
    	
    	// The filtered path applies DataSource field filtering to responses with status 1 and
    	// strips relatedUpdates. The plain path serializes each response as it is.
    	if (filterResult) {
    		return completeFilteredResponse();
    	} else {
    		return completeResponse();
    	}
    }
    
    /**
    * Given a request and a corresponding response, record the response for that request.
    *
    * @param rpcRequest    the RPCRequest responded to by the RPCResponse
    * @param rpcResponse   the RPCResponse that responds to the RPCRequest
    **/
    public void processResponse(DSRequest rpcRequest, DSResponse rpcResponse) throws Exception {

        // if we have already responded to that request, just fail with a text message
        if (responseMap.get(rpcRequest) != null) {
            // Recording a second response for the same request is refused, so the first response
            // is never overwritten.
            throw new Exception("send(rpcRequest, rpcResponse) called twice for the same rpcRequest.  Only one RPCResponse can be sent to an RPCRequest.");
        }
        responseMap.put(rpcRequest, rpcResponse);
    }

    /**
     * Transform the DataSourceResponse Map into a JSON Object for returning to the client.
     *   
     */
    private JsonNode completeResponse() {
        
        ObjectMapper mapper = new ObjectMapper();
    	ArrayNode resp = mapper.createArrayNode();
    	
        // call the JS translation engine
        JSTranslater jsTrans = JSTranslater.instance(m_dataSourceManager);
        jsTrans.setStrictJSONMode(true);
        jsTrans.setWriteXMLSchemaDate(true);
        
        // The array follows the order in which the requests were queued.
        Iterator i = responseMap.values().iterator();
        while (i.hasNext()) {
            Object r = i.next();
            DSResponse dsResp = (DSResponse) r;
            try {
                String jsRes = jsTrans.toJS(dsResp.getJSResponse());
				// Responses that fail to translate or parse are logged and left out of the array.
				// They do not abort the whole result.
				JsonNode jsonRes = (new ObjectMapper()).readTree(jsRes);
				resp.add(jsonRes);
            } catch (Exception e) {
    			Util.log(m_bundleContext, 4, "Collating " + responseMap.values().size() + " response(s)", e);
            }
        }

        return resp;

    }
    
    /**
     * Transform the DataSourceResponse Map into a JSON Object for returning to the client.
     *   
     */
    private JsonNode completeFilteredResponse() {
        
        ObjectMapper mapper = new ObjectMapper();
    	ArrayNode resp = mapper.createArrayNode();
    	
        // call the JS translation engine
        JSTranslater jsTrans = JSTranslater.instance(m_dataSourceManager);
        jsTrans.setStrictJSONMode(true);
        jsTrans.setWriteXMLSchemaDate(true);
        
        Iterator i = responseMap.keySet().iterator();
        while (i.hasNext()) {
            Object r = i.next();

            DSRequest req = (DSRequest) r;
            try {
                DSResponse dsResponse = (DSResponse) responseMap.get(req);
				JsonNode jsonRes = null;
				
				// Only responses with status 1 that do not bypass filtering go through the
				// DataSource field filter. Other responses are serialized unfiltered.
				if (dsResponse.getStatus() == 1 && !dsResponse.getBypassDataFilter()) {
					dsResponse = (DSResponse)filterDSResponseData(dsResponse, req.getDataSource());
				}
				
				Map filteredResp = dsResponse.getJSResponse();
				// relatedUpdates is never part of the filtered output.
				filteredResp.remove("relatedUpdates");
				String jsRes = jsTrans.toJS(filteredResp);
				jsonRes = (new ObjectMapper()).readTree(jsRes);
            				
				resp.add(jsonRes);
            } catch (Exception e) {
    			Util.log(m_bundleContext, 4, "Collating " + responseMap.values().size() + " response(s)", e);
            }
        }

        return resp;

    }

    /**
     * Returns the DSResponse, with its data replaced by a filtering wrapper, when ds is non-null
     * and the response does not bypass filtering. Otherwise it returns the raw "data" value.
     * Callers therefore get different types depending on those two conditions.
     */
    public static Object filterDSResponseData(DSResponse dsResponse, IDataSource ds) throws Exception {
        Map jsResponse = dsResponse.getJSResponse();
        Object data = jsResponse.get("data");

        if ((ds != null) && (!dsResponse.getBypassDataFilter())) {
            // dynamic field list
            if ((data instanceof JSONFilter)) {
                IBeanFilter beanFilter = ((JSONFilter) data).getBeanFilter();
                // An existing keep-properties filter is rebuilt against ds with the same property
                // list. A JSONFilter with any other bean filter is left unchanged.
                if ((beanFilter instanceof KeepPropertiesBeanFilter)) {

                    Collection propsToKeep = ((KeepPropertiesBeanFilter) beanFilter).getPropsToKeep();
                    Object obj = ((JSONFilter) data).getObj();
                    IBeanFilter newFilter = new DataSourceBeanFilter(ds, propsToKeep);
                    dsResponse.setData(new JSONFilter(obj, newFilter));
                }
            } else {// NON-DMI cases        

                // dynamic field list
                boolean dropExtraFields = config.getBoolean("DSResponse.dropExtraFields", false);
                // Precedence for dropExtraFields: the response's own setting first, then the
                // DataSource's setting if it defines one, then DSResponse.dropExtraFields from the
                // configuration, which defaults to false.
                if (dsResponse.getDropExtraFields() != null) {
                    dropExtraFields = dsResponse.getDropExtraFields().booleanValue();
                    Util.getLogger().log(4, 4, "DMI response, dropExtraFields: " + dropExtraFields);
                } else {
                    if (ds.dropExtraFieldsDefined()) {
                        dropExtraFields = ds.dropExtraFields();
                    }
                    Util.getLogger().log(4, 4, "non-DMI response, dropExtraFields: " + dropExtraFields);
                }
                dsResponse.setData(new JSONFilter(data, ds, dropExtraFields));
            }
            return dsResponse;
        }
        return data;
    }

    /**
     * Like the two-argument form, except the filter also takes the request's consolidated outputs
     * and dropped fields. Data that is already a JSONFilter is delegated to the two-argument form.
     */
    public static Object filterDSResponseData(DSRequest dsRequest, DSResponse dsResponse, IDataSource ds)
            throws Exception {
        Map jsResponse = dsResponse.getJSResponse();
        Object data = jsResponse.get("data");

        if ((ds != null) && (!dsResponse.getBypassDataFilter())) {
            if ((data instanceof JSONFilter)) {
                return filterDSResponseData(dsResponse, ds);
            }

            // dynamic field list
            boolean dropExtraFields = config.getBoolean("DSResponse.dropExtraFields", false);
            if (dsResponse.getDropExtraFields() != null) {
                dropExtraFields = dsResponse.getDropExtraFields().booleanValue();
                Util.getLogger().log(4, 4, "DMI response, dropExtraFields: " + dropExtraFields);
            } else {
                if (ds.dropExtraFieldsDefined()) {
                    dropExtraFields = ds.dropExtraFields();
                }
                Util.getLogger().log(4, 4, "non-DMI response, dropExtraFields: " + dropExtraFields);
            }

            DataSourceBeanFilter filter = new DataSourceBeanFilter(ds,
                                                          dsRequest.getConsolidatedOutputs(),
                                                          dsRequest.getDroppedFields(),
                                                          dropExtraFields,
                                                          true);
            dsResponse.setData(new JSONFilter(data, filter));
            return dsResponse;
        }

        return data;
    }
	
	private List getRequests() {
        return requests;
    }
    
    private int requestCount() {
        return requests.size();
    }

    /**
     * Get the value of an attribute that was set on the  {@link DataSourceRequestManager}
     * 
     * @param key The key to look up the value.
     * @return Object The attribute or <code>null</code> if not exists.
     */
    @Override
    public Object getAttribute(String key) {
        return (attributes.get(key));
    }

    /**
     * Get the transaction policy for this queue.  The default comes from the
     * configuration setting DataSourceRequestManager.transactionPolicy, or 3.
     */
    @Override
    public int getTransactionPolicy() {
        return transactionPolicy;
    }
    
    /**
     * Set an attribute on the {@link DataSourceRequestManager}. 
     * 
     * @param key Attribute key.
     * @param value Attribute value.
     */
    @Override
    public void setAttribute(String key, Object value) {
        attributes.put (key, value);
    }
    
    /**
     * Set the transaction policy for this queue.  This value must be set
     * before the queue is processed, otherwise a
     * {@link QueueAlreadyStartedException} is thrown.
     */
    public void setTransactionPolicy(int tp) throws QueueAlreadyStartedException {
        if (requestProcessingStarted) 
            throw new QueueAlreadyStartedException("Queue processing has " +
                "started; transaction policy cannot be changed");
        transactionPolicy = tp;
    }

    @Override
    public boolean requestQueueIncludesPriorUpdate(DSRequest req) {
        return _requestQueueIncludesPriorUpdate(req);
    }

    @Override
    public boolean requestQueueIncludesUpdates() {
        return _requestQueueIncludesPriorUpdate(null);
    }

    /**
     * With req null this reports whether any queued request is a modification. Otherwise it
     * reports whether req itself is a modification or any request queued before it is. Exceptions
     * while resolving a DataSource count as "not a modification".
     */
    private boolean _requestQueueIncludesPriorUpdate(DSRequest req) {
        try {
            if ((req != null) && (req.getDataSource().isModificationRequest(req))) {
                return true;
            }
        } catch(Exception e) {
            
        }
        Iterator i = requests.iterator();
        while (i.hasNext()) {
            Object requestObj = i.next();
            
            // return once we find the request itself
            if (requestObj != null && requestObj.equals(req)) return false;
            
            // look for any other requests which went to modification DataSources
            if (requestObj instanceof DSRequest) {
                DSRequest request = (DSRequest) requestObj;
                try {
                    if (request.getDataSource().isModificationRequest(request)) {
                        return true;
                    }
                } catch(Exception e) {
                    
                }
            }
        }
        
        // no modification request was found in the queue
        return false;
    }
    
    @Override
    public void registerCallback(IDataSourceRequestManagerCompletionCallback callback) {
        // The set already ignores duplicates, so a callback is registered at most once.
        if (!callbacks.contains(callback)) 
            callbacks.add(callback);
    }    
    
    /**
     * Only requests that have a response count. A status below 0 is a failure, and that includes
     * the -10 that onFailure assigns.
     */
    public boolean queueHasFailures() {
        // go through DSResponses from processing the queue and look to see if all n
        // were successful
        Iterator i =requests.iterator();
        while (i.hasNext()) {
            // check if the request was executed
            Object req = i.next();
            Object resp = responseMap.get(req);
            if (resp instanceof DSResponse) {
                DSResponse dsResponse = (DSResponse) resp;
                // were any requests unsuccessful?
                if (dsResponse.getStatus() < 0) return true;
            }
        }

        return false;
    }

    protected void onFailure() throws Exception {
        onFailure(null);
    }

    /**
     * With testDS null, this handles a real queue failure. With testDS set, only requests and
     * DataSource callbacks for a DataSource of that name are considered. Those requests are
     * treated as failed whatever their status, and exceptions from the transaction lookups or the
     * callback propagate to the caller.
     */
    protected void onFailure(IDataSource testDS) throws Exception {
        boolean transactionalFailure = false;

        Iterator requestIterator = requests.iterator();
        while (requestIterator.hasNext()) {
            Object obj = requestIterator.next();
            if (!(obj instanceof DSRequest)) continue;
            DSRequest req = (DSRequest) obj;

            IBaseDataSource ds = (IBaseDataSource) req.getDataSource();
            if ((testDS != null) && (ds != null) && (!ds.getName().equals(testDS.getName()))) {
                continue;
            }

            // check if the request was executed
            DSResponse resp = getResponse((DSRequest) obj);
            // The first failed request that belongs to a transaction, known or inferred through
            // auto-join, marks the whole queue as a transactional failure and ends the scan.
            if ((testDS != null) || ((resp != null) && (resp.getStatus() < 0))) {
                // okay, it failed

                // if this is a request that was part of a transaction, mark the 
                // whole thing failed
                if (req.isPartOfTransaction()) {
                    transactionalFailure = true;
                    break;
                } else if (!req.isPartOfTransactionKnown()) {
                    // if this DS auto-joins transactions and the request is handled
                    // within a transaction, its failure affects the whole queue
                    if ((ds != null) && ds.shouldAutoJoinTransaction(req) &&
                        (ds.shouldAutoStartTransaction(req, true) ||
                         requestQueueIncludesPriorUpdate(req))) {
                        transactionalFailure = true;
                        break;
                    }
                }
            }
        }
        
        Iterator responseIterator = requests.iterator();
        while (responseIterator.hasNext()) {
            // check if the request was executed
            Object obj = responseIterator.next();
            if (obj instanceof DSRequest) {
                DSResponse resp = getResponse((DSRequest) obj);

                // set the queueStatus field in every DSResponse for the request so the front 
                // end can easily interpret which requests failed and which succeeded (which
                // were part of a big rollback)
                if (resp != null) {
                    // Every recorded response gets queueStatus -1 on failure, including responses
                    // from requests that succeeded.
                    resp.setProperty("queueStatus", -1);
                }
                
                if (transactionalFailure) {
                    DSRequest req = (DSRequest) obj;

                    if ((testDS != null) && (testDS instanceof IBaseDataSource) &&
                        (req.getDataSource() instanceof IBaseDataSource)) {
                        // this is the test case - resolve the transaction object now
                        // so that if it's non-transactional, we get an exception which
                        // we throw from this method
                        IBaseDataSource testTxDS = (IBaseDataSource) testDS;
                        // These lookups are made only for their possible exception, which this
                        // method lets propagate in the test case.
                        testTxDS.getTransactionObject(req);
                        // go get the primary DataSource's transaction object to see if
                        // that's non-transactional
                        IBaseDataSource reqTxDS = (IBaseDataSource) req.getDataSource();
                        reqTxDS.getTransactionObject(req);
                    } else if ( // the request was part of a transaction
                                req.isPartOfTransaction() &&
                                // and still reports success, so it belongs to the
                                // transaction that failed
                                (resp != null) && (resp.getStatus() == 1)) {

                        // A status of 1 becomes -10. The response stays negative, so
                        // queueHasFailures now counts it as failed.
                        resp.setStatus(-10);
                    }
                }
            }
        }
        
        // call onFailure for registered DataSources and other IDataSourceRequestManagerCompletionCallbacks
        ArrayList list = new ArrayList();
        int dsPosition = 0;
        Iterator callbackIterator = callbacks.iterator();
        while (callbackIterator.hasNext()) {
            Object obj = callbackIterator.next();
            if (obj instanceof DataSource) {
                // place the DataSource at the beginning of the list to
                // address the possibility of non-DataSource IDataSourceRequestManagerCompletionCallbacks
                // attempting queries (they shouldn't, but this will help).
                list.add(dsPosition++, obj);
            } else {
                list.add(obj);
            }
        }
        Iterator orderedIterator = list.iterator();
        while (orderedIterator.hasNext()) {
            IDataSourceRequestManagerCompletionCallback callback =
                (IDataSourceRequestManagerCompletionCallback) orderedIterator.next();
            // In the test case, DataSources other than testDS are skipped, but non-DataSource
            // callbacks are still called.
            if ((testDS != null) && (callback instanceof DataSource) &&
                (!((DataSource) callback).getName().equals(testDS.getName()))) {
                continue;
            }
            try {
                callback.onFailure(this, transactionalFailure);
            } catch(Exception e) {
                if (testDS == null) {
                    Util.getLogger().log(2, 2, "Exception thrown during onFailure processing", e);
                } else {
                    throw e;
                }
            }
        }
    }
    
    /**
     * Assumes every queued request has a recorded response and sets queueStatus 0 on each one.
     */
    protected void onSuccess() throws Exception {
        Iterator i =requests.iterator();
        while (i.hasNext()) {
            // check if the request was executed
            // we're executing onSuccess(), so it must have succeeded
            Object requestObj = i.next();
            if (requestObj instanceof DSRequest) {
                DSRequest dsRequest = (DSRequest) requestObj;
                DSResponse dsResponse = getResponse(dsRequest);
                // set the queueStatus field in every DSResponse for the request so the front 
                // end can easily interpret which requests failed and which succeeded (which
                // were part of a big rollback)
                dsResponse.setProperty("queueStatus", 0);
            }
        }
        
        List partialCommits = new ArrayList();

        // call onSuccess for registered DataSources and other IDataSourceRequestManagerCompletionCallbacks
        ArrayList list = new ArrayList();
        int dsPosition = 0;
        Iterator callbackIterator = callbacks.iterator();
        while (callbackIterator.hasNext()) {
            Object obj = callbackIterator.next();
            if (obj instanceof DataSource) {
                // place the DataSource at the beginning of the list to
                // address the possibility of non-DataSource IDataSourceRequestManagerCompletionCallbacks
                // attempting queries (they shouldn't, but this will help).
                list.add(dsPosition++, obj);
            } else {
                list.add(obj);
            }
        }
        Iterator orderedIterator = list.iterator();
        while (orderedIterator.hasNext()) {
            IDataSourceRequestManagerCompletionCallback callback =
                (IDataSourceRequestManagerCompletionCallback) orderedIterator.next();
            try {
                // Every callback is attempted even after an earlier one fails. Failures are
                // collected and reported together afterwards.
                callback.onSuccess(this);
            } catch(Exception e) {
                String warning = "Exception thrown during onSuccess processing in class " + 
                                 callback.getClass().getName();
                if (callback instanceof DataSource) {
                    warning += " (DataSource " +
                               ((DataSource)callback).getName() + 
                               ")" +
                               " - changes might not have been committed";
                    partialCommits.add("DataSource " + ((DataSource)callback).getName());
                    Util.getLogger().log(2, 2, warning, e);

                    // note: this is still in a try/catch block
                    try {
                        // A DataSource that fails during onSuccess gets onFailure run in test mode
                        // for just that DataSource. Any exception from that is only logged.
                        onFailure((DataSource) callback);
                    } catch(Exception e2) {
                        Util.getLogger().log(2, 2, "Exception thrown during onFailure processing invoked to handle a failure detected during onSuccess", e2);
                    }
                } else {
                    partialCommits.add(callback.getClass().getName());
                    Util.getLogger().log(2, 2, warning, e);
                }
            }
        }
          
        // Thrown after all callbacks have run, listing each DataSource name or callback class that
        // failed.
        if (partialCommits.size() > 0) {
            throw new PartialCommitException(
                "Some callbacks failed during onSuccess processing - changes " +
                "might not have been committed.  Failing classes: " +
                partialCommits.toString());
        }
    }

    /**
     * Given a DSRequest, get a DSResponse.
     *
     * @param req the DSRequest used to get the DSResponse
     * @return the DSResponse, or null if not found
     */
    public DSResponse getResponse(DSRequest req) {
        // Returns null for requests with no recorded response, such as one whose execute() threw.
        Object resp = responseMap.get(req);
        if (resp instanceof DSResponse) {
            return (DSResponse) resp;
        }
        
        return null;
    }
}

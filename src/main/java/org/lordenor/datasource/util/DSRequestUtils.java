package org.lordenor.datasource.util;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lordenor.datasource.DSRequest;
import org.lordenor.datasource.interfaces.IDataSource;
import org.lordenor.datasource.interfaces.IDataSourceManager;

/**
 * Builds DSRequest bodies as nested Maps shaped like AdvancedCriteria and operation lists, so they
 * can be serialized to JSON unchanged.
 */
public class DSRequestUtils {

  /**
   * Shared by every method; ObjectMapper is thread-safe once configured, and it is never
   * reconfigured here.
   */
  static ObjectMapper mapper = new ObjectMapper();

  /**
   * Collects the DataSource ids of all requests in the given transactions, in order of first appearance.
   * Each DSRequest is converted from the dsRequestJson element of the input.  
   * 
   * @param transactions
   * @return set of DataSource ids
   * @throws JsonParseException
   * @throws JsonMappingException
   * @throws IOException
   */
  public static Set<String> getAllDataSourceIdsFromTransactions(ArrayNode transactions)
      throws JsonParseException, JsonMappingException, IOException
  {
    // LinkedHashMap keeps first-seen order and drops repeated ids, so three requests on A, B, A
    // yield the set A, B.
    Map<String, String> dsIdsMap = new LinkedHashMap<>(); // just need keys, set value some desired or default value
    DSRequest dsRequest;
    JsonNode dsRequestJson;
    Iterator<JsonNode> it = transactions.iterator();
    while (it.hasNext()) {
      dsRequestJson = it.next();
      // Each element is round-tripped through its JSON text into a raw Map because DSRequest is
      // built from a Map.
      Map requestMap = mapper.readValue(dsRequestJson.toString(), Map.class);
      dsRequest = new DSRequest(requestMap);
      dsIdsMap.put(dsRequest.getDataSourceName(), dsRequest.getDataSourceName());
    }
    // The returned set is a view backed by the local map; an empty transactions array gives an
    // empty set.
    return dsIdsMap.keySet();
  }

  public static JsonNode createAddNewRequestAsJson(IDataSourceManager dsMan, String datasourceId, String textMatchStyle,
      Object valueObj) throws Exception
  {
    DSRequest req = createAddNewRequest(dsMan, datasourceId, textMatchStyle, valueObj);
    return toJS(req);
  }

  private static JsonNode toJS(DSRequest req) {
    return mapper.valueToTree(req.getRequestData());
  }

  @SuppressWarnings({ "unchecked" })
  public static DSRequest createAddNewRequest(IDataSourceManager dsMan, String datasourceId, String textMatchStyle,
      Object valueObj) // valueObj: vo or Map
      throws Exception
  {
    IDataSource ds = dsMan.getDataSource(datasourceId);
    if (ds == null) {
      throw new IllegalArgumentException(String.format("DataSource %s was not found", datasourceId));
    }
    // The same Map is passed as values and oldValues, so both entries of the operation refer to
    // one object and a later change to one shows in the other.
    Map values = ds.getProperties(valueObj, true, true);
    // Wrapped form: the operation sits inside an "operations" list with transactionNum 1.
    DSRequest req = new DSRequest(dsMan, createRequestData(datasourceId, "add", textMatchStyle, values, values));
    return req;
  }

  @SuppressWarnings({ "unchecked" })
  public static DSRequest createAddNewSimpleRequest(IDataSourceManager dsMan, String datasourceId, String textMatchStyle,
      Object valueObj) throws Exception
  {
    IDataSource ds = dsMan.getDataSource(datasourceId);
    if (ds == null) {
      throw new IllegalArgumentException(String.format("DataSource %s was not found", datasourceId));
    }
    Map values = ds.getProperties(valueObj, true, true);
    // Simple form: the request data is the operation Map itself, with no "operations" wrapper.
    DSRequest req = new DSRequest(dsMan, createSimpleRequestData(datasourceId, "add", textMatchStyle, values, values));
    return req;
  }

  @SuppressWarnings({ "rawtypes" })
  public static JsonNode createAddNewSimpleRequestAsJson(IDataSourceManager dsMan, String datasourceId,
      String textMatchStyle, Map values) throws Exception
  {

    IDataSource ds = dsMan.getDataSource(datasourceId);
    if (ds == null) {
      throw new IllegalArgumentException(String.format("DataSource %s was not found", datasourceId));
    }
    DSRequest req = new DSRequest(dsMan, createSimpleRequestData(datasourceId, "add", textMatchStyle, values, values));
    return toJS(req);
  }

  /**
   * Creates add request with values provided as Map object.
   * Values are used as both values and oldValues.
   * @param dsMan
   * @param datasourceId
   * @param textMatchStyle
   * @param values
   * @return the add request
   * @throws Exception
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static DSRequest createAddNewRequest(IDataSourceManager dsMan, String datasourceId, String textMatchStyle,
      Map values) throws Exception
  {
    IDataSource ds = dsMan.getDataSource(datasourceId);
    if (ds == null) {
      throw new IllegalArgumentException(String.format("DataSource %s was not found", datasourceId));
    }
    DSRequest req = new DSRequest(dsMan, createRequestData(datasourceId, "add", textMatchStyle, values, values));
    return req;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static DSRequest createUpdateRequestByValuesMap(IDataSourceManager dsMan, String datasourceId,
      String textMatchStyle, Map values) throws Exception
  {

    IDataSource ds = dsMan.getDataSource(datasourceId);
    if (ds == null) {
      throw new IllegalArgumentException(String.format("DataSource %s was not found", datasourceId));
    }
    // Unlike the add builders, this request is built without the manager; the lookup above only
    // checks that the DataSource exists.
    DSRequest req = new DSRequest(createRequestData(datasourceId, "update", textMatchStyle, values, values));
    return req;
  }

  @SuppressWarnings({ "unchecked" })
  public static DSRequest createUpdateRequest(IDataSourceManager dsMan, String datasourceId, String textMatchStyle,
      Object valueObj) // valueObj: vo or Map
      throws Exception
  {

    IDataSource ds = dsMan.getDataSource(datasourceId);
    if (ds == null) {
      throw new IllegalArgumentException(String.format("DataSource %s was not found", datasourceId));
    }

    Map values = ds.getProperties(valueObj, true, true);
    DSRequest req = new DSRequest(createRequestData(datasourceId, "update", textMatchStyle, values, values));
    return req;
  }

  @SuppressWarnings({ "unchecked" })
  public static DSRequest createSimpleUpdateRequest(IDataSourceManager dsMan, String datasourceId,
      String textMatchStyle, Object valueObj) throws Exception
  {
    IDataSource ds = dsMan.getDataSource(datasourceId);
    if (ds == null) {
      throw new IllegalArgumentException(String.format("DataSource %s was not found", datasourceId));
    }
    Map values = ds.getProperties(valueObj, true, true);
    DSRequest req = new DSRequest(dsMan, createSimpleRequestData(datasourceId, "update", textMatchStyle, values, values));
    return req;
  }

  public static JsonNode createSimpleUpdateEmptyRequestAsJson(IDataSourceManager dsMan, String datasourceId)
      throws Exception
  {

    IDataSource ds = dsMan.getDataSource(datasourceId);
    if (ds == null) {
      throw new IllegalArgumentException(String.format("DataSource %s was not found", datasourceId));
    }
    // An update with empty values and oldValues gives callers a request shell to fill in later.
    DSRequest req = new DSRequest(dsMan,
        createSimpleRequestData(datasourceId, "update", "exact", new HashMap(), new HashMap()));

    return toJS(req);
  }

  public static DSRequest createFetchRequest(IDataSourceManager dsMan, String datasourceId, String textMatchStyle,
      Map criteria) throws Exception
  {

    IDataSource ds = dsMan.getDataSource(datasourceId);
    if (ds == null) {
      throw new IllegalArgumentException(String.format("DataSource %s was not found", datasourceId));
    }

    DSRequest req = new DSRequest(dsMan, createFetchRequestData(datasourceId, textMatchStyle, criteria));

    return req;
  }

  public static DSRequest createFetchEntityByCodeRequest(IDataSourceManager dsMan, String datasourceId, String code)
      throws Exception
  {

    IDataSource ds = dsMan.getDataSource(datasourceId);
    if (ds == null) {
      throw new IllegalArgumentException(String.format("DataSource %s was not found", datasourceId));
    }

    DSRequest req = new DSRequest(dsMan, createFetchEntityByCodeRequestData(datasourceId, code));

    return req;
  }

  /**
   * Generic use method to build fetch request with a single criterion object based on given attr. name and its value:
   * <code>
   *  If attr. name == 'transSerNo'
   *  <pre>
   *   {{{
   *   criteria: {
   *    operator: "and",
   *   _constructor: "AdvancedCriteria",
   *   criteria: [
   *              0: {
   *              fieldName: "transSerNo",
   *              xsi:type: "xsd:Object",
   *              operator: "equals",
   *              value: "DCDAL-2012000240"
   *    }
   *    ]
   *   }
   *    }}}
   *  </pre>           
   *  Constructed Map can be processed as JSON.
   *  
   * </code>  
   * @param dsMan
   * @param datasourceId
   * @param attributeName
   * @param attributeValue
   * @return the fetch request
   * @throws Exception
   *
   */
  public static DSRequest createFetchEntityByAttributeRequest(IDataSourceManager dsMan, String datasourceId,
      String attributeName, String attributeValue) throws Exception
  {

    IDataSource ds = dsMan.getDataSource(datasourceId);
    if (ds == null) {
      throw new IllegalArgumentException(String.format("DataSource %s was not found", datasourceId));
    }
    DSRequest req = new DSRequest(dsMan,
        createFetchEntityByAttributeRequestData(datasourceId, attributeName, attributeValue));

    return req;
  }

  public static DSRequest createFetchEntitiesByAttributesDataRequest(IDataSourceManager dsMan,
      String datasourceId, Map<String, Object> attrVals) throws Exception
  {

    IDataSource ds = dsMan.getDataSource(datasourceId);
    if (ds == null) {
      throw new IllegalArgumentException(String.format("DataSource %s was not found", datasourceId));
    }

    DSRequest req = new DSRequest(dsMan, createFetchEntitiesByAttributes(datasourceId, attrVals));

    return req;
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  private static Map createFetchEntityByCodeRequestData(String datasourceId, String code) {
    // LinkedHashMap keeps "_constructor", "criteria", "operator" in that order in the serialized
    // JSON.
    LinkedHashMap criteria = new LinkedHashMap();
    List<Map> ops = new ArrayList<>();

    criteria.put("_constructor", "AdvancedCriteria");
    // The list goes into the criteria before it is filled; the later add is still seen because the
    // map holds the same list.
    criteria.put("criteria", ops);
    criteria.put("operator", "and");

    Map<String, Object> op = new HashMap<String, Object>();

    op.put("fieldName", "code");
    op.put("xsi:type", "xsd:Object");
    op.put("operator", "equals");
    op.put("value", code);

    ops.add(op);

    return createFetchRequestData(datasourceId, "exact", criteria);

  }

  /**
   * Creates fetch request with search criteria which have a list of equality conditions on attributes.
   * Value in Map can be a list or simple type.
   *  
   * 
   * @param datasourceId
   * @param attributesValues
   * @return the fetch request data
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  private static Map createFetchEntitiesByAttributes(String datasourceId, Map<String, Object> attributesValues) {
    LinkedHashMap criteria = new LinkedHashMap();
    List<Map> ops = new ArrayList<>();

    criteria.put("_constructor", "AdvancedCriteria");
    criteria.put("criteria", ops);
    criteria.put("operator", "and");

    Map<String, Object> op = null;

    // One "equals" clause per map entry, joined by "and"; an empty map gives an empty criteria
    // list.
    for (String attr : attributesValues.keySet()) {
      op = new HashMap<String, Object>();
      op.put("fieldName", attr);
      op.put("xsi:type", "xsd:Object");
      op.put("operator", "equals");
      op.put("value", attributesValues.get(attr));
      ops.add(op);
    }

    return createFetchRequestData(datasourceId, "exact", criteria);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static Map createFetchEntityByAttributeRequestData(String datasourceId, String attributeName,
      String attributeValue)
  {
    LinkedHashMap criteria = new LinkedHashMap();
    List<Map> ops = new ArrayList<>();

    criteria.put("_constructor", "AdvancedCriteria");
    criteria.put("criteria", ops);
    criteria.put("operator", "and");

    Map<String, Object> op = new HashMap<String, Object>();

    op.put("fieldName", attributeName);
    op.put("xsi:type", "xsd:Object");
    op.put("operator", "equals");
    op.put("value", attributeValue);

    ops.add(op);

    return createFetchRequestData(datasourceId, "exact", criteria);
  }

  @SuppressWarnings({ "rawtypes" })
  private static Map createFetchRequestData(String datasourceId, String textMatchStyle, Map criteria) {
    // Every request built here uses component id "comp_1" and a single operation.
    return createFetchRequestOperation("comp_1", textMatchStyle, datasourceId, criteria);
  }

  @SuppressWarnings({ "unchecked" })
  private static Map createRequestData(String datasourceId, String operationType, String textMatchStyle, Map values,
      Map oldValues)
  {

    LinkedHashMap reqData = new LinkedHashMap();

    List operationsList = new ArrayList();
    reqData.put("operations", operationsList);

    LinkedHashMap op1 = createRequestOperation("comp_1", textMatchStyle, operationType, datasourceId, values,
        oldValues);
    operationsList.add(op1);
    reqData.put("transactionNum", 1);

    return reqData;

  }

  @SuppressWarnings({ "rawtypes" })
  private static Map createSimpleRequestData(String datasourceId, String operationType, String textMatchStyle,
      Map values, Map oldValues)
  {

    return createRequestOperation("comp_1", textMatchStyle, operationType, datasourceId, values, oldValues);

  }

  /**
   * Put given values to this request values
   * @param dsReq - DSRequest to complete with values
   * @param values - values to put
   * @param ignoreFieldNames - put to request values all values which names are not in this ingoreFieldNames
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public static void putAllOperation1Values(DSRequest dsReq, Map<String, Object> values,
      List<String> ignoreFieldNames)
  {

    Map op1Values;
    if (dsReq.getParameter("operations") != null) {
      // Wrapped requests keep values in the first operation; only index 0 is written, so later
      // operations are left untouched.
      Map op1Map = (Map) ((List) dsReq.getParameter("operations")).get(0);
      op1Values = (Map) op1Map.get("values");
    } else {
      // Simple requests hold "values" at the top level of the request data.
      op1Values = (Map) dsReq.getParameter("values");
    }

    for (String key : values.keySet()) {
      // A name in ignoreFieldNames is skipped even when it is present in values; every other key
      // overwrites what the request already has.
      if (!ignoreFieldNames.contains(key))
        op1Values.put(key, values.get(key));
    }

  }

  /**
   * Put values from this source request operation 1 values to this operation 1 values
   *  @param dsReq - DSRequest to complete with values
   * @param srcDsReq - DSRequest where to get new values
   * @param ignoreFieldNames - put to request values all values which names are not in this ingoreFieldNames
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static void putAllOp1ValuesFromSrcOp1Values(DSRequest dsReq, DSRequest srcDsReq, List<String> ignoreFieldNames)
  {
    // Only checked when assertions are enabled; otherwise a missing "operations" parameter fails
    // with NullPointerException and an empty list with IndexOutOfBoundsException.
    assert(((List) srcDsReq.getParameter("operations")).size() > 0) : "source Operations list has to be non-empty";

    Map srcMap = (Map) ((List) srcDsReq.getParameter("operations")).get(0);
    Object opValues = (Map) srcMap.get("values");
    // When the source values already contain "operations", they are nested one level deeper under
    // that key before being copied.
    if (((Map) opValues).containsKey("operations")) {
      opValues = ImmutableMap.of("operations", opValues);
    }
    putAllOperation1Values(dsReq, (Map) opValues, ignoreFieldNames);
  }

  /**
   *  Put values from this source request operation 1 values to this operation 1 values,
   *  wrapping them under "operations" when they do not already contain that key
   *  @param dsReq - DSRequest to complete with values
   * @param srcDsReq - DSRequest where to get new values
   * @param ignoreFieldNames - put to request values all values which names are not in this ingoreFieldNames
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static void putAllExceptOp1ValuesFromSrcOp1Values(DSRequest dsReq, DSRequest srcDsReq,
      List<String> ignoreFieldNames)
  {

    assert(((List) srcDsReq.getParameter("operations")).size() > 0) : "source Operations list has to be non-empty";

    Map srcMap = (Map) ((List) srcDsReq.getParameter("operations")).get(0);
    Object opValues = (Map) srcMap.get("values");
    // This is the reverse test of putAllOp1ValuesFromSrcOp1Values: values are wrapped only when
    // they lack an "operations" key.
    if (!((Map) opValues).containsKey("operations")) {
      opValues = ImmutableMap.of("operations", opValues);
    }
    putAllOperation1Values(dsReq, (Map) opValues, ignoreFieldNames);
  }

  /**
   * For wrapped requests this returns the "values" entry of the first operation Map; for
   * simple requests it returns "values".
   */
  public static Map getOp1DSRequestValues(DSRequest dsReq) {
    if (dsReq.getRequestData().get("operations") != null) {
      return (Map) ((Map) ((List) dsReq.getRequestData().get("operations")).get(0)).get("values");
    }
    return (Map) dsReq.getRequestData().get("values");
  }

  private static LinkedHashMap createRequestOperation(
      String componentId, String textMatchStyle, String operationType, String dataSource, Map values, Map oldValues)
  {

    LinkedHashMap op1 = new LinkedHashMap();
    op1.put("componentId", componentId);
    op1.put("appID", "builtinApplication");

    LinkedHashMap op1opConfig = new LinkedHashMap();
    op1.put("operationConfig", op1opConfig);
    op1opConfig.put("textMatchStyle", textMatchStyle);
    op1opConfig.put("operationType", operationType);
    op1opConfig.put("dataSource", dataSource);

    op1.put("values", values);
    op1.put("oldValues", oldValues);

    // The operation id joins DataSource and type, e.g. "orders" with "add" gives "orders_add".
    op1.put("operation", dataSource + "_" + operationType);

    return op1;

  }

  private static LinkedHashMap createFetchRequestOperation(String componentId, String textMatchStyle, String dataSource,
      Map criteria)
  {

    LinkedHashMap op1 = new LinkedHashMap();
    op1.put("componentId", componentId);
    op1.put("appID", "builtinApplication");

    LinkedHashMap op1opConfig = new LinkedHashMap();
    op1.put("operationConfig", op1opConfig);
    op1opConfig.put("textMatchStyle", textMatchStyle);
    op1opConfig.put("operationType", "fetch");
    op1opConfig.put("dataSource", dataSource);

    op1.put("criteria", criteria);

    // Fetch operations carry criteria rather than values and oldValues, and the id always ends in
    // "_fetch".
    op1.put("operation", dataSource + "_fetch");

    return op1;

  }

  @SuppressWarnings("unchecked")
  public static void applyValueFieldsToJSDSTransaction(ObjectNode jsTransaction, ObjectNode onwerEntityRefId) {

    assert(jsTransaction.get("operations") != null) : "jsTransaction.get(\"operations\") is NULL";

    // Operations are expected as an array under an "elem" field, not as an array directly under
    // "operations".
    ArrayNode ops = (ArrayNode) jsTransaction.get("operations").get("elem");

    ObjectNode values = null;

    // copy the owner reference fields into values and oldValues of every operation
    Iterator<JsonNode> it = ops.iterator();
    while (it.hasNext()) {
      JsonNode op = it.next();
      values = (ObjectNode) op.get("values");
      // Fields are changed in place in each operation node, so the return value is not needed; a
      // missing "values" or "oldValues" node gives a NullPointerException.
      values = mergeJsonFields(values, onwerEntityRefId);
      values = (ObjectNode) op.get("oldValues");
      values = mergeJsonFields(values, onwerEntityRefId);
    }

  }

  private static ObjectNode mergeJsonFields(ObjectNode target, JsonNode source) {

    String field;
    Iterator<String> it = source.fieldNames();
    while (it.hasNext()) {
      field = it.next();
      // An existing field with the same name is overwritten by the owner reference value.
      target.put(field, source.get(field));
    }

    return target;

  }

}

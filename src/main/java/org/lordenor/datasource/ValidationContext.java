package org.lordenor.datasource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.interfaces.IBaseDataSource;
import org.lordenor.datasource.interfaces.IDataSourceManager;
import org.lordenor.datasource.store.DataStructCache;
import org.lordenor.datasource.util.DataUtils;
import org.lordenor.datasource.util.ErrorReport;
import org.lordenor.datasource.util.xml.XML;
import org.lordenor.datasource.velocity.EditedRecordHandler;
import org.lordenor.datasource.velocity.StoredRecordHandler;
import org.w3c.dom.Element;

/**
 * Per-validation state: the current path and field name, the record and dataSource being
 * validated, collected errors, the result value, and the Velocity template context. Not shared
 * between threads; the caches and path are plain fields.
 */
public class ValidationContext extends HashMap{
    
    public static Util.Logger velocityLog = Util.getLogger();
    
    /**
     * Accumulates milliseconds spent in dataSource lookups across every instance, since it is
     * static; it is never reset here and is updated without synchronization.
     */
    public static int typeLookupTime;
    
    private DSRequest dsRequest= null;
    
    boolean propertiesOnly = false;

    Element currentElement = null;

    boolean useSchema = true;
    boolean idAllowed = false;
    
    /** A cache for custom schema types 
     * (to resolve circular type references, as well as improve performance) */
    Map<String, IBaseDataSource> typeCache = new HashMap<String, IBaseDataSource>();
    
    /** A cache for custom simple types, for improving performance */
    Map<String, IType> customSimpleTypeCache = new HashMap<String, IType>();

    /** Map of class names for values in templateContext,
     * kept so that type information is still available for null values.
     */
    protected Map templateContextClassNames;

    /** The errors */
    Map errors = null;

    /** The current field name */
    String fieldName = "";
    
    /** The resulting value. */
    Object resultingValue = null;
    
    /** Flag indicating whether the resulting value has been set */
    boolean valueIsSet = false;
    
    /** the current dataSource we're working with */
    DataSource currentDataSource = null;
    Map currentRecord = null;

    /** The full path to the current field being validated.
     *  A string.
     */
    String path = "";

    String bundleName;
    
    protected Map templateContext;
    
    protected EditedRecordHandler editedRecordHandler;
    
    protected StoredRecordHandler storedRecordHandler;
    
    private IDataSourceManager dataSourceManager;

    private Map props;

    public ValidationContext(Map props){
        
        // The manager must be in props under "datasource.manager", or getType will throw a
        // NullPointerException on its first uncached lookup.
        dataSourceManager = (IDataSourceManager)props.get("datasource.manager");
        this.props = props;
    }
    
    public Map getProps() {
        return props;
    }

    public Map getErrors() {
        return errors;
    }

    public DSRequest getDsRequest() {
        return dsRequest;
    }

    public void setDsRequest(DSRequest dsRequest) {
        this.dsRequest = dsRequest;
    }
    
    public IBaseDataSource getType(String typeName) throws Exception {
        return getType(typeName, false);
    }

    /** Gets the dataSource for the named type from the dataSourceManager.
     * Returns null for builtin types, or when schema is not used (except for "Object").
     * Will add the resulting dataSource to this.typeCache
     */
    public IBaseDataSource getType(String typeName, boolean isSchemaless) throws Exception {
        // A null or empty type name short-circuits before the cache, so it is never stored as a
        // key.
        if (typeName == null || "".equals(typeName)) return null;     

        // With schema off, only "Object" is still resolved; every other type yields null.
        if (!useSchema && !"Object".equals(typeName)) return null;

        //See if this dataSource is already in the typeCache
        if (typeCache.containsKey(typeName)) {
            return typeCache.get(typeName);
        }

        //typeName could be a builtIn type (eg 'text')
        if (dataSourceManager.getBuiltinType(typeName) != null) {
            // Builtin types are not cached, so each lookup of a builtin name asks the manager
            // again.
            return null;
        }

        long start = System.currentTimeMillis();
        // Resolves through the manager and records the elapsed time in typeLookupTime.
        IBaseDataSource ds = (IBaseDataSource) 
                                dataSourceManager.getDataSource(typeName, getDSRequest(), isSchemaless);
        long end = System.currentTimeMillis();
        typeLookupTime += end - start;
        
        //set it in the cache for next time.
        typeCache.put(typeName, ds);

        return ds;
    }    
    
    public DSRequest getDSRequest() {
        return dsRequest;
    }

    public boolean getEncodeBinaryFields() {
        return false;
    }

    /*
     * Whether to use schema types to validate the data.
     */
    public void setUseSchema() {
        setUseSchema(true);
    }
    
    public void setUseSchema(boolean value) {
        useSchema = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean hasErrors(){
        if (errors != null) return true;
        return false;
    }

    public void clearErrors(){
        errors = null;
    }
    
    /** set the resulting value of the validation
     * Has to be an Object because the resulting value could be a single value or a list 
     */
    public void setResultingValue(Object value){
        // valueIsSet stays true even for a null value, which lets callers tell "set to null" from
        // "not set".
        valueIsSet = true;
        resultingValue = value;
        
        //put the resulting value in the recordHandler so it can be referred 
        //to in velocity templates.
        editedRecordHandler.put(getFieldName(), value);
    }
    
    /** set the assocated record for velocity. 
     */
    public void setCurrentRecord(Map record){
        // The edited values are reset only when a different non-null record arrives; passing null
        // or the same record keeps them.
        if (record != null && !record.equals(currentRecord)) {
            editedRecordHandler.reset(); 
        }
        currentRecord = record;
        // Runs even when the record is unchanged, and needs the template context to be initialized
        // first.
        storedRecordHandler.setCurrentRecord();
    }

    public Map getCurrentRecord(){
        return currentRecord;
    }
    
    /** set the assocated DataSource for velocity. 
     */
    public void setCurrentDataSource(DataSource dataSource){
        // Compares by name, so two dataSource objects with the same name count as the same and
        // keep the edited values.
        if (dataSource != null && !dataSource.getName().equals(
                        currentDataSource == null ? null : currentDataSource.getName())) {
            editedRecordHandler.reset(); 
        }
        currentDataSource = dataSource;
        storedRecordHandler.setCurrentRecord();
    }

    public DataSource getCurrentDataSource(){
        return currentDataSource;
    }

    public String getPath() {
        return path;
    }

    public void clearResultingValue() {
        // Only the flag is cleared; the previous value is still returned by getResultingValue.
        valueIsSet = false;
    }
    
    public Map getTemplateContext() {
        return templateContext;
    }
    
    public String getBundleName(){
        return bundleName;
    }
    
    public void addToTemplateContext(Map addMap){
        // Created lazily; templateContext and templateContextClassNames are always built together.
        if (this.templateContext == null) initTemplateContext();
        for (Iterator i=addMap.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            Object value = addMap.get(key);
            templateContext.put(key, value);
        }
    }
    
    /**
     * Builds the standard template variables and registers a class name for each under the same
     * key. The stored record handler is built before the edited one because the edited handler
     * wraps it.
     */
    private void initTemplateContext() {
        templateContext = new HashMap();
        templateContext.put("log", velocityLog);

        templateContext.put("dataSources", new DataSourcesHandler(getDSRequest()));
        templateContext.put("util", new DataUtils());
        
        storedRecordHandler = new StoredRecordHandler(this);
        templateContext.put("storedRecord", storedRecordHandler);
        editedRecordHandler = new EditedRecordHandler(storedRecordHandler);
        templateContext.put("editedRecord", editedRecordHandler);
        
        templateContextClassNames = new HashMap();
        templateContextClassNames.put("log", Util.Logger.class.getName());        
        templateContextClassNames.put("dataSources", DataSourcesHandler.class.getName());
        templateContextClassNames.put("util", DataUtils.class.getName());        
        templateContextClassNames.put("storedRecord", storedRecordHandler.getClass().getName());
        templateContextClassNames.put("editedRecord", editedRecordHandler.getClass().getName());
    }

    /** Add a set of class names so they're available from the templateContext
     * for use in velocity
     */
    public void addToTemplateContextClassNames(Map addMap){
        // Calling this first also builds the full default template context.
        if (this.templateContextClassNames == null) initTemplateContext();
        for (Iterator i=addMap.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            Object value = addMap.get(key);
            templateContextClassNames.put(key, value);
        }
    }
    
    public void addToTemplateContext(Object key, Object value) {
        addToTemplateContext(key, value, null);
    }    

    public void addToTemplateContext(Object key, Object value, Class valueClass) {
        if (this.templateContext == null) initTemplateContext();
        templateContext.put(key, value);
        //store the class of the value, so the type is known even when the value is null
        if (value != null)
            templateContextClassNames.put(key, value.getClass().getName());
        else if (valueClass != null)
            templateContextClassNames.put(key, valueClass.getName());
    }

    /** Add a class name to templateContextClassNames so it's available from the templateContext
     * for use in velocity
     */
    public void addToTemplateContextClassNames(Object key, Object value){
        if (this.templateContextClassNames == null) initTemplateContext();
        templateContextClassNames.put(key, value);
    }
    
    /** Add an error to our list of errors */
    public void addError(Object newErrors) {
        addError(fieldName, newErrors);
    }

    public void addError(String fieldName, Object newErrors) {

        // Null errors are ignored and do not create the map, so hasErrors stays false.
        if (newErrors == null) return;
        
        if (errors == null){
            errors = new HashMap();
        }
        
        Util.Logger log = Util.getLogger();
        log.log(4, 4, "Adding validation errors at path '" + path + "/" + fieldName +
                "': " + newErrors);

        
        // Errors are grouped per record; for example with path "/order/items/qty" and field "qty",
        // they go under "/order/items".
        String recordPath = getCurrentRecordPath(fieldName);

        ErrorReport err = (ErrorReport)errors.get(recordPath);
        if (err == null) {
            err = new ErrorReport();
            err.put("recordPath", recordPath);
            if (currentElement != null) {
                // The XPath is captured only when the report is first created for this record
                // path.
                err.put("xpath", XML.getXPath(currentElement));
            }
            errors.put(recordPath, err);
        }
        // Merges with any errors already recorded for this field instead of replacing them.
        DataUtils.putCombinedList(err, fieldName, newErrors);
    }

    public String getCurrentRecordPath(String fieldName) {
        
        //compute the path to the record holding this field, by taking
        //the field's own segment off the end of the path
        String recordPath = path;
        // Only a trailing segment equal to the field is dropped; any other path is returned as is.
        if (fieldName != null && recordPath.endsWith("/" + fieldName)) {
            recordPath = recordPath.substring(0, recordPath.lastIndexOf("/"));
        }
        return recordPath;
    }

    public boolean resultingValueIsSet() {

        return valueIsSet;
    }
    
    public Object getResultingValue() {

        return resultingValue;
    }
    
    public boolean isPropertiesOnly() {

        return propertiesOnly;
    }

    public void setPropertiesOnly() {
        setPropertiesOnly(true);
    }
    
    public void setPropertiesOnly(boolean value) {
        propertiesOnly = value;
    }
    
    /** Gets a custom simple type by name, loading its type config file and
     * building the type with the given dataSource.
     * Will add the resulting type to this.customSimpleTypeCache
     */
    public IType getCustomSimpleType(String typeName, BasicDataSource dataSource)
            throws Exception {

        if (typeName == null || "".equals(typeName)) return null;     
        

        //See if this type is already in the customSimpleTypeCache
        IType res = customSimpleTypeCache.get(typeName);
        if (res != null) {
            return res;
        }
        
        //Get the config file for this type
        String typeConfigFile = DataStructCache.getInstanceFile(typeName, "datasources", "type");
        // An unknown type gives null and, unlike getType, the miss is not cached, so the lookup
        // repeats.
        if (typeConfigFile == null) return null;

        Map typeConfig = (Map)DataStructCache.loadInstance(props, typeConfigFile, typeName, "type");
        
        //construct the type
        res = dataSource.makeType(typeName, typeConfig);

        //set it in the cache for next time.
        customSimpleTypeCache.put(typeName, res);

        return res;
    }    

    public void addPath(String segment) {
        // For example, from "/a", addPath("b") gives path "/a/b" and fieldName "b".
        path += "/" + segment;
        fieldName = segment;
    }

    public void removePathSegment() {
        // Undoes addPath: "/a/b" becomes "/a" with fieldName "a". On a path without "/",
        // lastIndexOf returns -1 and substring throws.
        path = path.substring(0, path.lastIndexOf("/"));
        fieldName = path.substring(path.lastIndexOf("/") + 1, path.length());
    }
    
    public boolean idAllowed(){
        return idAllowed;
    }
    
    public void setIdAllowed(){
        setIdAllowed(true);
    }
    
    public void setIdAllowed(boolean value){
        idAllowed = value;
    }

    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }

    public void setDSRequest(DSRequest dsRequest) {
        this.dsRequest = dsRequest;
    }

}

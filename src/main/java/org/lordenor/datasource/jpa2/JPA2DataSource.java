package org.lordenor.datasource.jpa2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.Metamodel;

import org.amdatu.jta.Transactional;
import org.apache.commons.collections.map.LinkedMap;
import org.lordenor.datasource.BasicDataSource;
import org.lordenor.datasource.DSRequest;
import org.lordenor.datasource.DSResponse;
import org.lordenor.datasource.DataSource;
import org.lordenor.datasource.IncludeFromDefinition;
import org.lordenor.datasource.RelationFieldInfo;
import org.lordenor.datasource.common.Reflection;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.configuration.Config;
import org.lordenor.datasource.interfaces.IDataSource;
import org.lordenor.datasource.interfaces.IDataSourceRequestManagerCompletionCallback;
import org.lordenor.datasource.interfaces.IFreeResourcesHandler;
import org.lordenor.datasource.interfaces.IJPADataSource;
import org.lordenor.datasource.store.DataStructCache;
import org.lordenor.datasource.util.DataUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * JPA2DataSource is an implementation of DataSource to work with JPA
 *
 * Configuration Parameters:
 *
 * <b>beanClassName</b> Bean class associated with this data source
 * <b>autoDeriveSchema</b> / <b>schemaBean</b> derive the fields of this
 * datasource from a mapped JPA bean.
 * <b>idClassName</b> Id class associated with this data source
 */
@Transactional(Transactional.TxType.REQUIRES_NEW)
public class JPA2DataSource extends BasicDataSource implements
        IJPADataSource, IFreeResourcesHandler,
        IDataSourceRequestManagerCompletionCallback {

    /**
     * Keys read from the datasource configuration in initJPA().
     */
    public static final String BEAN_CLASS_PROPERTY = "beanClassName";
    public static final String AUTO_DERIVE_PROPERTY = "autoDeriveSchema";
    public static final String SCHEMA_BEAN_PROPERTY = "schemaBean";
    public static final String ID_CLASS_PROPERTY = "idClassName";

    public static final Character ESCAPE_CHARACTER = '~';
    protected Boolean useQualifiedClassName;
    protected boolean strictSQLFiltering = false;

    protected Class beanClass;
    protected String beanName;
    protected List<Map<String, Object>> extendedConfigFields;
    protected Map<String, String> fromBeans;
    private Map<String, Object> createQueryClauses;
    protected boolean shouldRollBackTransaction;
    private Boolean jpaInitialized = false;
    private Map additionalFields;

    private Boolean generateRelatedUpdates;
    private Class idClass;
    private List<DSResponse> relatedUpdates;

    private long count = 0;
    private String configName;

    private Map<String, Object> extendedConfig;
    private Map tempConfig;
    private JPA2ConnectionHolder connectionHolder;

    private volatile BundleContext m_context;

    private volatile Bundle m_moduleEntityManagerBundle;

    private volatile EntityManager m_entityManager;

    private String m_moduleName;

    private Object m_transaction;

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void start() throws ClassNotFoundException, Exception {
        super.start();
        // The module name comes from the config copied in init(), so init() must have run before
        // start(). The module bundle resolved here is what initJPA() uses as its class-loading
        // fallback.
        m_moduleName = (String) tempConfig.get("module");
        m_moduleEntityManagerBundle = getDataSourceManager().getModuleBundle(m_moduleName);
        initJPA();
    }

    /**
     * @return count of times this DataSource has been created.
     */
    public long getCreationCount() {
        return count;
    }

    @Override
    public EntityManager getEntityManager() {
        return m_entityManager;
    }

    public JPA2DataSource() {
        super();
        strictSQLFiltering = false;
        // Read from the global config once per instance, defaulting to false.
        useQualifiedClassName = new Boolean(Config.getGlobal()
                .getBoolean("jpa.useQualifiedClassName", Boolean.FALSE));
        createQueryClauses = new HashMap<>();
    }

    /**
     * Derives a datasource configuration from the JPA metamodel.
     *
     * @param schemaBean name of bean
     * @return the derived configuration, or null if it could not be derived
     */
    @Override
    public Map<String, Object> deriveDS(String schemaBean, String id, boolean extended) {
        try {
            Map schemaDSConfig = JPADSGenerator.getDataSourceConfigFromMetamodel(
                    schemaBean, getDataSourceManager().getModuleEntityManager(m_moduleName), m_moduleEntityManagerBundle, true, extended);
            schemaDSConfig.put("__autoConstruct", "DataSource");
            schemaDSConfig.put("ID", id);
            schemaDSConfig.put("__autoConstruct", "DataSource");
            schemaDSConfig.put("ID", id);
            return schemaDSConfig;
        } catch (Exception ex) {
            // Failures are logged and reported as null, so every caller must check the result.
            Util.getLogger().log(2, 2, "Failed to derive data source '"
                    + id + "' for class "
                    + schemaBean, ex);
        }
        return null;
    }

    /**
     * Stores the configuration and initializes JPA if a bundle context is
     * already available.
     *
     * @param theConfig properties of this datasource
     */
    @Override
    public void init(Map theConfig, DSRequest dsRequest) throws Exception {
        tempConfig = new HashMap(theConfig);
        // if not yet initialized, try init.
        if (!jpaInitialized && m_context != null) {
            initJPA();
        }
    }

    @Override
    public void reInitialize() throws ClassNotFoundException, Exception {
        // Only meaningful after start() has resolved the module bundle. The relation flag is set
        // before re-running initJPA().
        if (m_moduleEntityManagerBundle != null) {
            if (!allRelationDataSourcesResolved()) {
                setRelationResolved(true);
                initJPA();
            }
        }
    }

    /**
     * Internal method used to init the JPA Persistence backend.
     */
    private synchronized void initJPA() throws Exception, ClassNotFoundException {
        // The flag is raised before any work and lowered again by the catch below. Any exception
        // during setup therefore leaves it false, and execute() calls initJPA() again on the next
        // request instead of failing here.
        jpaInitialized = true;
        try {
            tempConfig.put("datasource.bundle", m_moduleEntityManagerBundle);
            configName = "";
            super.init(tempConfig, null);
            count++;

            if (config.getBoolean("datasources.jpa.trace.creation", false)) {
                Map map = new LinkedMap();
                map.put("time", System.currentTimeMillis());
                map.put("ID", dsConfig.get("ID"));
                map.put("config", dsConfig);
                // the stack trace shows where we're being called "from"
                map.put("stack", (new Exception()).getStackTrace());
            }

            configName = (String) dsConfig.get("jpaConfig");
            if (configName == null) {
                configName = "";
            }

            Object autoDerive = dsConfig.get(JPA2DataSource.AUTO_DERIVE_PROPERTY);
            Object schemaBean = dsConfig.get(JPA2DataSource.SCHEMA_BEAN_PROPERTY);
            if ((autoDerive != null && (autoDerive.toString()
                    .equalsIgnoreCase("true"))) || schemaBean != null) {
                // This key is shared through DataStructCache, so the derived schema datasource is
                // built once per ID and reused by later instances. For example, ID "orders" is
                // cached under "orders_inheritsFrom".
                String id = ((String) dsConfig.get("ID")) + "_inheritsFrom";

                Object dsObject = DataStructCache
                        .getCachedObjectWithNoConfigFile(id);

                // Reuse the cached entry only if it really is a datasource. Otherwise derive a new
                // one, which requires schemaBean.
                if (dsObject instanceof IDataSource) {
                    autoDeriveDS = (IDataSource) dsObject;
                } else {
                    if (schemaBean != null) {
                        Map schemaDSConfig = deriveDS(schemaBean.toString(), id, false);
                        if (schemaDSConfig != null) {
                            autoDeriveDS = DataSource.fromConfig(schemaDSConfig, null);
                            DataStructCache.addCachedObjectWithNoConfigFile(id, autoDeriveDS);
                        }
                    }
                    // Fails when autoDeriveSchema is set without schemaBean and nothing is cached,
                    // or when the schemaBean class could not be derived from the metamodel.
                    if (autoDeriveDS == null) {
                        throw new Exception("Unable to create autoDerive datasource for "
                                + "DataSource " + dsConfig.get("ID")
                                + ". '" + JPA2DataSource.SCHEMA_BEAN_PROPERTY
                                + "' did not refer to a valid mapped JPA bean");
                    }
                }
                // An explicit beanClassName in this datasource's config wins. The derived
                // datasource only supplies it when it is absent.
                if (dsConfig.get(JPA2DataSource.BEAN_CLASS_PROPERTY) == null) {
                    dsConfig.put(JPA2DataSource.BEAN_CLASS_PROPERTY, autoDeriveDS.getConfig().get(BEAN_CLASS_PROPERTY));
                }
                if (dsConfig.get(JPA2DataSource.ID_CLASS_PROPERTY) == null) {
                    // idClassName is taken from the derived datasource only once that datasource
                    // has finished its own JPA init. Otherwise idClass ends up null below.
                    if (((IJPADataSource) autoDeriveDS).isJPAInitialized()) {
                        dsConfig.put(JPA2DataSource.ID_CLASS_PROPERTY, autoDeriveDS.getConfig().get(ID_CLASS_PROPERTY));
                    }
                }
            }
            // beanClass is a very important property - it tells us the java
            // object for which we generate the metadata needed by JPA.
            // Fall back to the module's bundle if the class isn't visible here.

            try {
                // Try the normal class lookup first. If the bean class is not visible from here,
                // load it through the module's bundle instead.
                beanClass = Reflection.classForName((String) dsConfig.get(JPA2DataSource.BEAN_CLASS_PROPERTY));
            } catch (ClassNotFoundException e) {
                beanClass = m_moduleEntityManagerBundle.loadClass((String) dsConfig.get(JPA2DataSource.BEAN_CLASS_PROPERTY));
            }
            // derive the extended config, including its fields
            extendedConfig = deriveDS(beanClass.getName(),
                    (String) dsConfig.get("ID"), true);
            extendedConfigFields = (List) extendedConfig.get("fields");
            if (extendedConfigFields == null) {
                extendedConfigFields = new ArrayList<>();
            }
            // For a class with simple name "Order" this gives "_Order". Anonymous classes have an
            // empty simple name, which would leave just "_", so they get "_bean".
            beanName = "_" + beanClass.getSimpleName();
            if ("_".equals(beanName)) {
                beanName = "_bean";
            }

            Object idClassProperty = dsConfig.get(JPA2DataSource.ID_CLASS_PROPERTY);
            if (idClassProperty != null) {
                idClass = Reflection.classForName(idClassProperty.toString());
            } else {
                idClass = null;
            }
            // clear the cache of partial query clauses
            createQueryClauses.clear();
        } catch (Exception e) {
            jpaInitialized = false;
        }
    }

    @Override
    public Util.Logger getLogger() {
        if (m_context == null) {
            log.log(1, 1, "Bundle Context null for JPA2DataSource " + getName(), null);
            throw new IllegalArgumentException("Bundle Context null for JPA2DataSource " + getName());
        }
        return Util.getLogger(m_context);
    }
    private static final List supportedSummaryFunctions = new ArrayList() {
    };

    @Override
    public boolean handlesRelations() {
        return true;
    }

    @Override
    public DSResponse execute(DSRequest req) throws Exception {
        // These fields carry per-request state, so each execute() resets them before the request
        // manager logic decides on joining or starting a transaction.
        fromBeans = new HashMap<>();
        shouldRollBackTransaction = false;
        connectionHolder = null;
        req.registerFreeResourcesHandler(this);

        //manage transactions (join or start a new one)
        if (req.getDataSourceRequestManager() != null) {
            // When the client has not chosen, resources are kept until the request ends rather
            // than freed right after this execute.
            if (!req.isFreeOnExecuteSet()) { //free resources on request end by default
                req.setFreeOnExecute(false);
            }
            if (shouldAutoJoinTransaction(req)) {
                log.log(4, 4, "Auto-joining transactions.");
                connectionHolder = provideConnectionHolder(req);
            } else { //start a new DB transaction
                log.log(4, 4, "Creating EntityManager and starting transaction.");
                // The completion callback is only needed when resources outlive this execute;
                // otherwise they are freed on execute.
                if (!req.getFreeOnExecute()) { //get notified on request end
                    req.getDataSourceRequestManager().registerCallback(this);
                }
                req.setPartOfTransaction(false);
            }
        } else { //start a new DB transaction
            log.log(4, 4, "Creating EntityManager and starting transaction.");
        }

        //if it is the main data source of the request and includeFrom is active, add the dynamic included fields to the datasource
        if (req != null && req.getIncludeFrom() != null) {
            if (getName().equals(req.getDataSourceName())) {
                Iterator i = req.getIncludeFrom().iterator();
                while (i.hasNext()) {
                    IncludeFromDefinition incFrom = (IncludeFromDefinition) i.next();
                    if (incFrom.isDynamic()) {
                        // A dynamic include field is added only when this datasource defines no
                        // field of that name, so declared fields are never overridden.
                        if (getField(incFrom.getThisFieldName()) == null) {
                            if (additionalFields == null) {
                                additionalFields = new HashMap();
                            }
                            additionalFields.put(incFrom.getThisFieldName(), incFrom.getThisField());
                        }
                    }
                }
            }
        }
        generateRelatedUpdates = req.getGenerateRelatedUpdates();
        DSResponse resp = null;
        try {
            // Covers an earlier initJPA() that failed or never ran.
            if (!isJPAInitialized()) {
                initJPA();
            }
            resp = super.execute(req);
        } catch (Exception ex) {
            // Logged and rethrown so the caller's transaction handling sees the failure and can
            // roll back.
            log.log(1, 1, "Got exception while executing. Transaction will be rolled back.", ex);
            throw ex;
        }
        return resp;
    }

    /**
     * Joins the transaction held by the request manager, or starts a new one.
     */
    protected JPA2ConnectionHolder provideConnectionHolder(DSRequest req) throws Exception {
        // The holder is stored on the request manager under getTransactionObjectKey(). The first
        // request that auto-starts a transaction creates it, and later requests in the same
        // manager join it.
        Object holder = getTransactionObject(req);
        if (null == holder) {
            // no global transaction running
            if (shouldAutoStartTransaction(req, false)) {
                log.log(4, 4, "Creating EntityManager, starting transaction and setting it to RPCManager.");
                // set transaction to req's request manager, flag as started transaction
                connectionHolder = new JPA2ConnectionHolder(m_entityManager, new Object());
                req.getDataSourceRequestManager().setAttribute(getTransactionObjectKey(), connectionHolder);
                if (!req.getFreeOnExecute()) { //get notified on request end
                    req.getDataSourceRequestManager().registerCallback(this);
                }
                req.setPartOfTransaction(true);
            } else { //start a separate DB transaction
                log.log(4, 4, "Creating EntityManager and starting transaction. Separate DB transaction for this request.");
                if (!req.getFreeOnExecute()) { //get notified on request end
                    req.getDataSourceRequestManager().registerCallback(this);
                }
                req.setPartOfTransaction(false);
            }
        } else {
            // We are joining an existing transaction here, simply acquire the existing
            // JPA transaction object and be done with it.
            log.log(4, 4, "Acquiring EntityManager and current transaction from RPCManager.");
            // Anything else stored under the transaction key is rejected rather than cast.
            if (holder instanceof JPA2ConnectionHolder) {
                connectionHolder = (JPA2ConnectionHolder) holder;
            } else {
                throw new Exception("RPCManager does not hold instance of JPAConnectionHolder.");
            }
            req.setPartOfTransaction(true);
        }
        return connectionHolder;
    }

    @Override
    public DSResponse executeAdd(DSRequest req) throws Exception {
        Util.getLogger().log(4, 4, "Executing add.");

        // An add must carry every primary key field that is not generated by a sequence.
        List keysMissing = req.getMissingPrimaryKeysForAdd();
        if (keysMissing.size() > 0) {
            throw new UpdateWithoutPKException("Criteria received from the client for add "
                    + "operation is missing the following non-sequence primary key fields: "
                    + keysMissing.toString() + ". Either provide all primary "
                    + "key fields that are not sequences, or set "
                    + "allowMultiUpdate on the OperationBinding");
        }
        DSResponse dsResponse = new DSResponse(this);
        dsResponse.setSuccess();
        long affectedRows = 0;

        relatedUpdates = new ArrayList<>();

        // raw values of each record to add
        List<Map> valuesList = (List<Map>) req.getRawValues();
        List<Map> records = new ArrayList<>();
        boolean hadDupsAtInsert = false;

        // execute adds
        for (Map values : valuesList) {
            // Duplicates are neither counted nor returned. With 3 value maps of which 1 already
            // exists, affectedRows is 2 and the data holds 2 records.
            boolean hadDup = findOrAdd(req, values);
            if (!hadDup) {
                affectedRows++;
                records.add(values);
            }
            hadDupsAtInsert = hadDupsAtInsert || hadDup;
        }

        dsResponse.setData(records);
        dsResponse.setHadTransactionException(true);

        // only add the relation updates if there were no duplicates.
        if (!hadDupsAtInsert && (generateRelatedUpdates == null
                || Boolean.TRUE.equals(generateRelatedUpdates))) {
            // Add all related updates to dsResponse
            for (DSResponse relatedUpdate : relatedUpdates) {
                dsResponse.addRelatedUpdate(relatedUpdate);
            }
        }
        dsResponse.setAffectedRows(affectedRows);

        increaseOpCount();
        return dsResponse;
    }

    private boolean findOrAdd(DSRequest req, Map values) throws Exception {
        boolean hadDupsAtInsert = false;
        Object record = null;
        Serializable pk = null;

        try {
            record = beanClass.newInstance();
            this.setProperties(values, record);
            m_entityManager.persist(record);
            // Flushing inside the try makes a failure on this insert surface for this record. An
            // EntityExistsException marks it as a duplicate; anything else propagates.
            m_entityManager.flush();
        } catch (EntityExistsException ex) {
            hadDupsAtInsert = true;
        } catch (Throwable t) {
            throw t;
        }
        return hadDupsAtInsert;
    }

    private Object findByLookupField(DSRequest req) throws Exception {
        // This assumes that the DS's lookupKey is a simple field.

        String lupKeyName = this.getLookupKey();
        Serializable lupKey = this.createLookupKey(req);

        CriteriaBuilder cb = m_entityManager.getCriteriaBuilder();
        CriteriaQuery cq = cb.createQuery(beanClass);
        Metamodel m = m_entityManager.getMetamodel();
        EntityType et = m.entity(beanClass);
        Root root = cq.from(beanClass);
        cq.where(cb.equal(root.get(et.getSingularAttribute(lupKeyName)), lupKey));

        TypedQuery<Object> q = m_entityManager.createQuery(cq);
        Object record = q.getSingleResult();
        return record;

    }

    @Override
    public DSResponse executeRemove(DSRequest dsRequest) throws Exception {
        log.log(1, 1, "Executing remove.");
        DSResponse dsResponse = new DSResponse(getDataSourceManager());
        dsResponse.setSuccess();
        long affectedRows = 0;
        List<DSResponse> relatedObjects = new ArrayList<>();
        // The multi-update path removes every row matched by the request's query. The single path
        // removes by primary key only.
        if (dsRequest.getAllowMultiUpdate()) {
            Query query = createQuery(dsRequest)[0];
            List results = query.getResultList();
            Iterator i = results.iterator();
            while (i.hasNext()) {
                Object record = i.next();
                relatedObjects.addAll(getRelatedObjects(record));
                m_entityManager.remove(record);
                affectedRows++;
            }

            // The removed rows are not returned individually, so the client is told to invalidate
            // its cache instead.
            dsResponse.setInvalidateCache(true);

        } else {

            Serializable id = createPrimaryKey(dsRequest);
            Object record = m_entityManager.find(beanClass, id);
            if (record != null) {
                relatedObjects.addAll(getRelatedObjects(record));
                m_entityManager.remove(record);
                affectedRows++;
            } else {
                // A missing record is not an error; the response stays successful with
                // affectedRows 0.
                log.log(2, 2, "Did not remove. Record not found for PK=" + id);
            }

            // The criteria are echoed back as the removed record, and data filtering is bypassed
            // for that echo.
            dsResponse.setData(dsRequest.getCriteria());
            dsResponse.setBypassDataFilter(Boolean.TRUE);
        }
        if (!relatedObjects.isEmpty()) {
            // The removals must reach the database before the first refresh, otherwise refresh
            // cannot tell whether a related record was deleted with them. One flush is enough for
            // the whole loop.
            boolean flushed = false;
            for (DSResponse relatedUpdate : relatedObjects) {
                if (!flushed) {
                    m_entityManager.flush();
                    flushed = true;
                }
                Object object = relatedUpdate.getData();
                try {
                    // Attempt to refresh the record.  If the record still exists, then and only then should we treat the response as an update.
                    m_entityManager.refresh(object);
                } catch (Exception ex) {
                    // No need re-throw, as it is probably an EntityNotFoundException.
                    // Re-map the related record to its primary keys, marking it for removal
                    relatedUpdate.setData(relatedUpdate.getDataSource().getProperties(object,
                            relatedUpdate.getDataSource().getPrimaryKeys()));
                    // The related record no longer exists, so only its primary keys are sent,
                    // marked as a removal.
                    relatedUpdate.setOperationType("remove");
                }
                dsResponse.addRelatedUpdate(relatedUpdate);
            }

        }

        dsResponse.setAffectedRows(affectedRows);
        increaseOpCount();
        return dsResponse;
    }

    @Override
    public DSResponse executeUpdate(DSRequest req)
            throws Exception {
        log.log(4, 4, "Executing update.");
        DSResponse dsResponse = new DSResponse(getDataSourceManager());
        dsResponse.setSuccess();
        long affectedRows = 0;

        if (req.getValues() == null) {
            log.log(2, 2, "DSRequest with no values passed to executeUpdate(), no records modified.");
            dsResponse.setData(null);

        } else {
            relatedUpdates = new ArrayList<>();
            // With allowMultiUpdate, the same values are applied to every row the request's query
            // matches.
            if (req.getAllowMultiUpdate()) {

                Query q = createQuery(req)[0];
                List results = q.getResultList();
                for (Object record : results) {
                    // Apply changes (sets modified properties).
                    this.setProperties(req.getValues(), record);
                    m_entityManager.merge(record);
                    affectedRows++;
                }

                dsResponse.setData(results);
            } else {
                Serializable id = createPrimaryKey(req);
                Object record = m_entityManager.find(beanClass, id);
                if (record != null) {
                    this.setProperties(req.getValues(), record);
                    m_entityManager.merge(record);

                    m_entityManager.flush();
                    affectedRows++;
                } else {
                    log.log(2, 2, "Did not update. Record not found for PK=" + id);
                }

                dsResponse.setData(record);
            }

            if (generateRelatedUpdates == null
                    || Boolean.TRUE.equals(generateRelatedUpdates)) {
                // Add all related updates to dsResponse

                boolean flushed = false;
                for (DSResponse relatedUpdate : relatedUpdates) {

                    // Only entries marked "remove" are checked. If refresh succeeds the record
                    // still exists and is reported as an update instead.
                    if ("remove".equals(relatedUpdate.getOperationType())) {
                        if (!flushed) {
                            m_entityManager.flush();
                            flushed = true;
                        }
                        // If the related record can still be refreshed, treat it as an update.
                        try {
                            m_entityManager.refresh(relatedUpdate.getData());
                            relatedUpdate.setOperationType("update");
                        } catch (Exception ex) {
                            // keep it marked for removal, sending only its primary keys
                            relatedUpdate.setData(relatedUpdate.getDataSource().getProperties(relatedUpdate.getData(), relatedUpdate.getDataSource().getPrimaryKeys()));
                        }
                    }
                    dsResponse.addRelatedUpdate(relatedUpdate);
                }

            }
        }

        dsResponse.setAffectedRows(affectedRows);
        increaseOpCount();
        return dsResponse;
    }

    /**
     * Get the related DSResponse parts for a given JPA object, each marked
     * as an update.
     *
     * @param record JPA object to fetch related data from
     * @return List List of related objects and operation type
     * @throws Exception
     */
    public List<DSResponse> getRelatedObjects(Object record) throws Exception {

        List relatedObjects = new ArrayList();
        Map relationProperties;
        // Relation values are read from the record only when generateRelatedUpdates is
        // Boolean.TRUE. With null or false the map stays empty and an empty list is returned.
        if (Boolean.TRUE.equals(generateRelatedUpdates)) {
            relationProperties = new HashMap(DataUtils.getProperties(record, relationFields.keySet()));
        } else {
            relationProperties = new HashMap();
        }
        ensureRelationFields();

        Iterator i;
        for (String relationFieldName : relationFields.keySet()) {
            Object relatedObject = relationProperties.get(relationFieldName);
            if (relatedObject != null) {
                RelationFieldInfo relationFieldInfo = (RelationFieldInfo) relationFields.get(relationFieldName);
                IDataSource relatedDS = getDataSourceManager().getDataSource(relationFieldInfo.getRelatedDSName(), null);
                // A Map relation contributes each of its values, a Collection each element, and
                // any other value itself. Each item becomes a one-record response marked "update";
                // for example, a relation holding 3 children yields 3 responses.
                if (relatedObject instanceof Map) {
                    i = ((Map) relatedObject).values().iterator();
                    while (i.hasNext()) {
                        Object o = i.next();
                        DSResponse relatedUpdate = new DSResponse(relatedDS, o, 1);
                        relatedUpdate.setOperationType("update");
                        relatedObjects.add(relatedUpdate);
                    }
                } else if (relatedObject instanceof Collection) {
                    i = ((Collection) relatedObject).iterator();
                    while (i.hasNext()) {
                        Object o = i.next();
                        DSResponse relatedUpdate = new DSResponse(relatedDS, o, 1);
                        relatedUpdate.setOperationType("update");
                        relatedObjects.add(relatedUpdate);
                    }
                } else {
                    DSResponse relatedUpdate = new DSResponse(relatedDS, relatedObject, 1);
                    relatedUpdate.setOperationType("update");
                    relatedObjects.add(relatedUpdate);
                }
            }
        }

        return relatedObjects;
    }

}

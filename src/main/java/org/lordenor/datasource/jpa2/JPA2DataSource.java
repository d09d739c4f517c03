/*
 * Serves data-source requests (fetch, add, update, remove and custom) against JPA entities.
 * Request criteria become JPQL strings with numbered named parameters, which run through the
 * EntityManager. Setup happens in initJPA, reached from start, from init or lazily from execute;
 * it loads the bean class, may inherit fields from a datasource derived from the JPA metamodel,
 * and keeps the extended field configuration that isFieldPersistent reads. execute resets
 * per-request state, decides whether to join a transaction held by the request manager, then hands
 * over to the base class. createQuery assembles select, join, where, group and order parts and
 * records them for getJPQLClause, using parseAdvancedCriteria to build index-aligned parameter
 * lists; setRelationFieldValue reconciles relation values and queues related add, update and
 * remove responses in relatedUpdates.
 */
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
import javax.persistence.IdClass;
import org.lordenor.datasource.DSField;
import org.lordenor.datasource.ValidationContext;
import org.lordenor.datasource.annotations.DataSourceAnnotations;
import org.lordenor.datasource.velocity.Velocity;
import java.util.Optional;
import java.util.Set;
import javax.persistence.Parameter;
import java.util.Date;
import org.lordenor.datasource.SummaryFunctionType;
import org.lordenor.datasource.TextMatchStyle;
import org.apache.commons.lang.ObjectUtils;
import org.lordenor.datasource.interfaces.IDataSourceRequestManager;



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
     * Config key for the fully qualified entity class name. initJPA loads it with Reflection and
     * falls back to the module bundle; when the key is absent and a derived datasource exists, its
     * value is copied from that datasource's config.
     */
    public static final String BEAN_CLASS_PROPERTY = "beanClassName";
    /**
     * Config key that enables inheritance from a metamodel-derived datasource. Only the string
     * "true", in any letter case, counts: "TRUE" enables it and "yes" does not. Setting schemaBean
     * alone has the same effect.
     */
    public static final String AUTO_DERIVE_PROPERTY = "autoDeriveSchema";
    /**
     * Config key naming the mapped JPA bean handed to deriveDS. It is needed only when no usable
     * derived datasource is already cached under "<ID>_inheritsFrom"; without either one, initJPA
     * raises an exception and stays uninitialized.
     */
    public static final String SCHEMA_BEAN_PROPERTY = "schemaBean";
    /**
     * Config key for the composite id class. When it is set, createPrimaryKey instantiates this
     * class and fills its properties instead of casting a single field value.
     */
    public static final String ID_CLASS_PROPERTY = "idClassName";

    /**
     * Escape character written into every generated "like ... escape '~'" clause.
     * escapeValueForFilter prefixes '_' and '%' with it and doubles any literal occurrence, so
     * user text is matched literally.
     */
    public static final Character ESCAPE_CHARACTER = '~';
    /**
     * When true, FROM clauses name the entity by its fully qualified class name, otherwise by its
     * simple name. The constructor reads the default from the global setting
     * jpa.useQualifiedClassName, which is false when absent.
     */
    protected Boolean useQualifiedClassName;
    /**
     * Controls null handling in advanced criteria. When it is false, most predicates add explicit
     * "is null" or "is not null" terms so that null columns behave predictably. createQuery resets
     * it to false for each advanced criteria map and then reads it from the criteria or from the
     * datasource property.
     */
    protected boolean strictSQLFiltering = false;

    /**
     * Entity class loaded in initJPA. Every instantiation, metamodel lookup, property-type lookup
     * and FROM clause in this class depends on it, so nothing works until initJPA has succeeded.
     */
    protected Class beanClass;
    /**
     * Root alias used in all generated JPQL, formed as "_" plus the simple class name. For
     * example, class Order gives "_Order", and queries read "select _Order from Order _Order".
     */
    protected String beanName;
    /**
     * Field maps from the extended metamodel derivation. isFieldPersistent scans them for the
     * extIsFinal, extIsStatic and extIsTransient flags. The list is empty, not null, when the
     * derivation returned no fields.
     */
    protected List<Map<String, Object>> extendedConfigFields;
    /**
     * Maps a join path such as "_Order.customer" to the alias created for it, such as "customer1".
     * execute replaces it for each request, createQuery fills it, and getAliasedPropertyName reads
     * it, so joined aliases exist only after createQuery has run for the current request.
     */
    protected Map<String, String> fromBeans;
    /**
     * Clauses of the most recent createQuery, keyed by JPQLClauseType names plus "Parameters".
     * initJPA clears it, and getJPQLClause and getJPQLParameters read it.
     */
    private Map<String, Object> createQueryClauses;
    /**
     * Reset to false at the start of every execute call.
     */
    protected boolean shouldRollBackTransaction;
    /**
     * Raised at the start of initJPA and lowered again if setup throws. execute checks it through
     * isJPAInitialized and retries initJPA while it is false.
     */
    private Boolean jpaInitialized = false;
    /**
     * Dynamic includeFrom fields that execute registers for the main datasource of a request.
     * getField and getFieldNames consult it after the configured fields, and freeResources sets it
     * back to null.
     */
    private Map additionalFields;

    /**
     * Copied from the request in execute. executeAdd and executeUpdate treat null as true, while
     * getRelatedObjects reads relation values only when it is exactly Boolean.TRUE.
     */
    private Boolean generateRelatedUpdates;
    /**
     * Composite id class taken from idClassName, or null when that key is absent.
     */
    private Class idClass;
    /**
     * Related add, update and remove responses collected by setRelationFieldValue. executeAdd and
     * executeUpdate reset this list before applying values and then attach its entries to their
     * own response.
     */
    private List<DSResponse> relatedUpdates;

    /**
     * Incremented once for each initJPA pass that gets past super.init, so repeated initialization
     * raises it.
     */
    private long count = 0;
    /**
     * JPA configuration name from the "jpaConfig" key. It is set to the empty string while initJPA
     * runs and whenever the key is missing.
     */
    private String configName;

    /**
     * Result of the extended deriveDS call. Besides its "fields" list, setRelationFieldValue reads
     * the mappedBy entries from it when it creates collection elements.
     */
    private Map<String, Object> extendedConfig;
    /**
     * Private copy of the map passed to init. start reads "module" from it, initJPA adds
     * "datasource.bundle" and passes it to super.init, and getTemporaryConfig returns this same
     * map.
     */
    private Map tempConfig;
    /**
     * Transaction holder shared through the request manager when this request joined or started a
     * shared transaction, otherwise null. The onSuccess and onFailure callbacks and
     * increaseOpCount branch on whether it is null.
     */
    private JPA2ConnectionHolder connectionHolder;

    /**
     * Bundle context. getLogger throws when it is null, and init only calls initJPA when it is
     * set.
     */
    private volatile BundleContext m_context;

    /**
     * Bundle of the module that owns the entities. It is the fallback class loader for
     * beanClassName and is also passed to the metamodel derivation.
     */
    private volatile Bundle m_moduleEntityManagerBundle;

    /**
     * EntityManager behind every query, persist, merge, remove and refresh here.
     * setRelationFieldValue takes a reduced path that only sets bean properties when it is null.
     */
    private volatile EntityManager m_entityManager;

    /**
     * Module name read from the "module" config key. It selects the module bundle and entity
     * manager and also serves as the transaction object key.
     */
    private String m_moduleName;

    private Object m_transaction;

    @Override
    public void stop() {
        super.stop();
    }

    /**
     * Startup order matters: super.start runs first, then the module name is read from tempConfig,
     * so init must already have stored the config or tempConfig is still null here.
     */
    @Override
    public void start() throws ClassNotFoundException, Exception {
        super.start();
        m_moduleName = (String) tempConfig.get("module");
        // Resolves the module bundle before initJPA, because initJPA puts it into the config and
        // uses it to load the bean class.
        m_moduleEntityManagerBundle = getDataSourceManager().getModuleBundle(m_moduleName);
        // Runs setup here even if init already ran it, because init skips initJPA when no bundle
        // context was available at that time.
        initJPA();
    }

    /**
     * @return count of times this DataSource has been created.
     */
    public long getCreationCount() {
        // Counter incremented by initJPA, so it counts setup passes rather than Java object
        // creation.
        return count;
    }

    @Override
    public EntityManager getEntityManager() {
        return m_entityManager;
    }

    public JPA2DataSource() {
        super();
        strictSQLFiltering = false;
        // Read once per instance, so changing the global setting later does not affect datasources
        // that already exist.
        useQualifiedClassName = new Boolean(Config.getGlobal()
                .getBoolean("jpa.useQualifiedClassName", Boolean.FALSE));
        // Created here, before any init, so getJPQLClause can report "No clauses recorded" instead
        // of failing on a null map.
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
            // Derives a field configuration for the named bean from the module's entity manager
            // metamodel; the extended flag selects the richer variant that initJPA keeps in
            // extendedConfig.
            Map schemaDSConfig = JPADSGenerator.getDataSourceConfigFromMetamodel(
                    schemaBean, getDataSourceManager().getModuleEntityManager(m_moduleName), m_moduleEntityManagerBundle, true, extended);
            // Marks the derived map as an auto-constructed DataSource and stamps it with the
            // caller's id, for example "orders_inheritsFrom".
            schemaDSConfig.put("__autoConstruct", "DataSource");
            schemaDSConfig.put("ID", id);
            schemaDSConfig.put("__autoConstruct", "DataSource");
            schemaDSConfig.put("ID", id);
            return schemaDSConfig;
        } catch (Exception ex) {
            // On failure the error is logged and null is returned. initJPA's extended derivation
            // then fails when it reads "fields" from the null map, and its catch block leaves the
            // datasource uninitialized.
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
        // Copies the caller's map so that later additions, such as "datasource.bundle", never
        // change the caller's configuration.
        tempConfig = new HashMap(theConfig);
        // if not yet initialized, try init.
        if (!jpaInitialized && m_context != null) {
            initJPA();
        }
    }

    @Override
    public void reInitialize() throws ClassNotFoundException, Exception {
        // Runs only after start has resolved the module bundle, and only while some relation
        // datasources are still unresolved.
        if (m_moduleEntityManagerBundle != null) {
            if (!allRelationDataSourcesResolved()) {
                // The relation flag is raised before initJPA runs again, so a failing setup pass
                // does not trigger repeated re-initialization.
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
        // during setup is logged and leaves it false, and execute() calls initJPA() again on the
        // next request instead of failing here.
        jpaInitialized = true;
        try {
            // Puts the module bundle into the config before super.init, so the base datasource is
            // built with it.
            tempConfig.put("datasource.bundle", m_moduleEntityManagerBundle);
            // Reset so that an exception later in this pass leaves an empty name rather than the
            // previous one.
            configName = "";
            // Builds dsConfig and config from tempConfig. It runs again further down once a
            // derived datasource exists, so that fields can be inherited from it.
            super.init(tempConfig, null);
            count++;

            // Runs only when datasources.jpa.trace.creation is true. The LinkedMap keeps time, ID,
            // config and stack in insertion order.
            if (config.getBoolean("datasources.jpa.trace.creation", false)) {
                Map map = new LinkedMap();
                map.put("time", System.currentTimeMillis());
                map.put("ID", dsConfig.get("ID"));
                map.put("config", dsConfig);
                // the stack trace shows where we're being called "from"
                map.put("stack", (new Exception()).getStackTrace());
            }

            // A missing jpaConfig key becomes the empty string, so getConfigName never returns
            // null after this point.
            configName = (String) dsConfig.get("jpaConfig");
            if (configName == null) {
                configName = "";
            }

            Object autoDerive = dsConfig.get(JPA2DataSource.AUTO_DERIVE_PROPERTY);
            Object schemaBean = dsConfig.get(JPA2DataSource.SCHEMA_BEAN_PROPERTY);
            // Inheritance is active when autoDeriveSchema is "true" in any case or when schemaBean
            // is present; for example, schemaBean set with autoDeriveSchema "false" still triggers
            // it.
            if ((autoDerive != null && (autoDerive.toString()
                    .equalsIgnoreCase("true"))) || schemaBean != null) {
                // Cache key for the derived datasource; an ID of "orders" gives
                // "orders_inheritsFrom".
                String id = ((String) dsConfig.get("ID")) + "_inheritsFrom";

                // Looks for a derived datasource stored under that key by an earlier pass or by
                // another instance with the same ID.
                Object dsObject = DataStructCache
                        .getCachedObjectWithNoConfigFile(id);

                // Reuse the cached entry only if it is a datasource with a config (the jpa2 one that
                // BasicDataSource.init derives from annotations never has one). Otherwise derive a
                // new one, which requires schemaBean.
                if (dsObject instanceof IDataSource && ((IDataSource) dsObject).getConfig() != null) {
                    autoDeriveDS = (IDataSource) dsObject;
                } else {
                    if (schemaBean != null) {
                        // The non-extended derivation is used here; the extended one is taken
                        // later from the resolved bean class.
                        Map schemaDSConfig = deriveDS(schemaBean.toString(), id, false);
                        if (schemaDSConfig != null) {
                            // Gives the derived datasource this instance's manager, so that
                            // DataSource.fromConfig can build it inside the same manager.
                            schemaDSConfig.put("datasource.manager", getDataSourceManager());
                            autoDeriveDS = DataSource.fromConfig(schemaDSConfig, null);
                            // Caches the derived datasource so later passes and instances reuse it
                            // instead of deriving again.
                            DataStructCache.addCachedObjectWithNoConfigFile(id, autoDeriveDS);
                            // init again, so that the fields are inherited from the derived datasource
                            super.init(tempConfig, null);
                        }
                    }
                    // Reached when schemaBean is missing or deriveDS returned null. The exception
                    // is caught at the end of this method, which logs it and clears the
                    // initialized flag.
                    if (autoDeriveDS == null) {
                        throw new Exception("Unable to create autoDerive datasource for "
                                + "DataSource " + dsConfig.get("ID")
                                + ". '" + JPA2DataSource.SCHEMA_BEAN_PROPERTY
                                + "' did not refer to a valid mapped JPA bean");
                    }
                }
                // When beanClassName is not configured, the entity class is taken from the derived
                // datasource's config.
                if (dsConfig.get(JPA2DataSource.BEAN_CLASS_PROPERTY) == null) {
                    dsConfig.put(JPA2DataSource.BEAN_CLASS_PROPERTY, autoDeriveDS.getConfig().get(BEAN_CLASS_PROPERTY));
                }
                if (dsConfig.get(JPA2DataSource.ID_CLASS_PROPERTY) == null) {
                    // idClassName is taken from a plain derived datasource (serverType "jpa" gives a
                    // BasicDataSource), or from a JPA one once it has finished its own JPA init.
                    // Otherwise idClass ends up null below.
                    if (!(autoDeriveDS instanceof IJPADataSource) || ((IJPADataSource) autoDeriveDS).isJPAInitialized()) {
                        // Copies the id class name only when the derived datasource is plain or
                        // has finished its own JPA setup; otherwise idClassName stays unset and
                        // idClass ends up null.
                        dsConfig.put(JPA2DataSource.ID_CLASS_PROPERTY, autoDeriveDS.getConfig().get(ID_CLASS_PROPERTY));
                    }
                }
            }
            // beanClass is a very important property - it tells us the java
            // object for which we generate the metadata needed by JPA.
            // Fall back to the module's bundle if the class isn't visible here.

            try {
                // Tries the framework's class lookup first; a ClassNotFoundException falls through
                // to the module bundle's class loader.
                beanClass = Reflection.classForName((String) dsConfig.get(JPA2DataSource.BEAN_CLASS_PROPERTY));
            } catch (ClassNotFoundException e) {
                beanClass = m_moduleEntityManagerBundle.loadClass((String) dsConfig.get(JPA2DataSource.BEAN_CLASS_PROPERTY));
            }
            // derive the extended config, including its fields
            extendedConfig = deriveDS(beanClass.getName(),
                    (String) dsConfig.get("ID"), true);
            // A derivation without a "fields" entry gives an empty list, so isFieldPersistent can
            // iterate without a null check.
            extendedConfigFields = (List) extendedConfig.get("fields");
            if (extendedConfigFields == null) {
                extendedConfigFields = new ArrayList<>();
            }
            // Builds the root alias from the simple name; anonymous classes have an empty simple
            // name, which gives "_", so "_bean" is used instead.
            beanName = "_" + beanClass.getSimpleName();
            if ("_".equals(beanName)) {
                beanName = "_bean";
            }

            Object idClassProperty = dsConfig.get(JPA2DataSource.ID_CLASS_PROPERTY);
            if (idClassProperty != null) {
                // Loads the composite id class with the framework's class lookup only, without the
                // bundle fallback used for beanClass.
                idClass = Reflection.classForName(idClassProperty.toString());
            } else {
                idClass = null;
            }
            // clear the cache of partial query clauses
            createQueryClauses.clear();
        } catch (Exception e) {
            // Clears the flag raised at the top, so isJPAInitialized returns false and the next
            // execute retries the whole setup.
            jpaInitialized = false;
            // getLogger throws when no bundle context is set, so without one this logging call
            // itself raises out of initJPA.
            getLogger().log(1, 1, "JPA initialization failed for datasource " + tempConfig.get("ID"), e);
        }
    }

    @Override
    public Util.Logger getLogger() {
        // Bundle context is required. Without it the call is logged to the base log and an
        // IllegalArgumentException is thrown, so every method that logs through getLogger depends
        // on the context being set.
        if (m_context == null) {
            log.log(1, 1, "Bundle Context null for JPA2DataSource " + getName(), null);
            throw new IllegalArgumentException("Bundle Context null for JPA2DataSource " + getName());
        }
        return Util.getLogger(m_context);
    }
    /**
     * Summary functions accepted by supportsSummaryFunction, stored in upper case; callers rewrite
     * FIRST to MIN before checking.
     */
    private static final List supportedSummaryFunctions = new ArrayList() {
        {
            add("SUM");
            add("AVG");
            add("MIN");
            add("MAX");
            add("COUNT");
        }
    };

    @Override
    public boolean handlesRelations() {
        // Tells the framework that relation fields are resolved here, through
        // getRelationFieldValue and setRelationFieldValue.
        return true;
    }

    @Override
    public DSResponse execute(DSRequest req) throws Exception {
        // A fresh alias map per request keeps join aliases from the previous request out of
        // getAliasedPropertyName.
        fromBeans = new HashMap<>();
        shouldRollBackTransaction = false;
        // Cleared so the request is treated as standalone unless provideConnectionHolder attaches
        // it to a shared transaction below.
        connectionHolder = null;
        // Registers this datasource so freeResources runs for it and drops the dynamic includeFrom
        // fields.
        req.registerFreeResourcesHandler(this);

        //manage transactions (join or start a new one)
        if (req.getDataSourceRequestManager() != null) {
            // When the caller did not decide, resources are released when the whole request
            // finishes rather than right after execute.
            if (!req.isFreeOnExecuteSet()) { //free resources on request end by default
                req.setFreeOnExecute(false);
            }
            // Joining or starting a shared transaction is delegated to provideConnectionHolder,
            // which also sets the request's part-of-transaction flag.
            if (shouldAutoJoinTransaction(req)) {
                log.log(4, 4, "Auto-joining transactions.");
                connectionHolder = provideConnectionHolder(req);
            } else { //start a new DB transaction
                log.log(4, 4, "Creating EntityManager and starting transaction.");
                // Registers for the completion callbacks only when resources outlive execute, so
                // onSuccess and onFailure are called at the end of the request.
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
        // Copied before super.execute, so the add, update and remove paths see this request's
        // setting.
        generateRelatedUpdates = req.getGenerateRelatedUpdates();
        DSResponse resp = null;
        try {
            // Retries setup that failed earlier, so a datasource whose first initJPA threw can
            // recover on a later request.
            if (!isJPAInitialized()) {
                initJPA();
            }
            resp = super.execute(req);
        } catch (Exception ex) {
            // The exception is logged and rethrown unchanged; this method itself performs no
            // rollback.
            log.log(1, 1, "Got exception while executing. Transaction will be rolled back.", ex);
            throw ex;
        }
        return resp;
    }

    /**
     * Joins the transaction held by the request manager, or starts a new one.
     */
    protected JPA2ConnectionHolder provideConnectionHolder(DSRequest req) throws Exception {
        // Holder stored in the request manager under getTransactionObjectKey, that is, under the
        // module name.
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
                // Otherwise the request runs on its own and only registers for the completion
                // callbacks.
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
            // Anything stored under the module key must be a JPA2ConnectionHolder; any other
            // object aborts the request.
            if (holder instanceof JPA2ConnectionHolder) {
                connectionHolder = (JPA2ConnectionHolder) holder;
            } else {
                throw new Exception("RPCManager does not hold instance of JPAConnectionHolder.");
            }
            // Joining requests are marked as part of the transaction, so they share its outcome.
            req.setPartOfTransaction(true);
        }
        return connectionHolder;
    }

    @Override
    public DSResponse executeAdd(DSRequest req) throws Exception {
        Util.getLogger().log(4, 4, "Executing add.");

        // Every non-sequence primary key field must be present in an add. For example, a missing
        // "orderNo" on an entity keyed by it aborts the add with UpdateWithoutPKException before
        // anything is persisted.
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

        // Reset before the values are applied, so only relation changes from this add are
        // reported.
        relatedUpdates = new ArrayList<>();

        // raw values of each record to add
        List<Map> valuesList = (List<Map>) req.getRawValues();
        List<Object> records = new ArrayList<>();
        boolean hadDupsAtInsert = false;

        // execute adds
        for (Map values : valuesList) {
            // findOrAdd returns null for a duplicate. With three maps where the second one already
            // exists, affectedRows is 2, the data holds two entities, and the related updates are
            // dropped.
            Object added = findOrAdd(req, values);
            boolean hadDup = added == null;
            if (!hadDup) {
                affectedRows++;
                records.add(added);
            }
            hadDupsAtInsert = hadDupsAtInsert || hadDup;
        }

        dsResponse.setData(records);
        dsResponse.setHadTransactionException(false);

        // only add the relation updates if there were no duplicates.
        if (!hadDupsAtInsert && (generateRelatedUpdates == null
                || Boolean.TRUE.equals(generateRelatedUpdates))) {
            // Add all related updates to dsResponse
            for (DSResponse relatedUpdate : relatedUpdates) {
                dsResponse.addRelatedUpdate(relatedUpdate);
            }
        }
        dsResponse.setAffectedRows(affectedRows);

        // Counts this operation on the shared holder; it does nothing for a standalone request.
        increaseOpCount();
        return dsResponse;
    }

    /** The persisted record, with its generated keys, or null when it already existed. */
    private Object findOrAdd(DSRequest req, Map values) throws Exception {
        boolean hadDupsAtInsert = false;
        Object record = null;
        Serializable pk = null;

        try {
            // Needs a no-argument constructor on the bean class; the request values are copied
            // onto the new instance before it is persisted.
            record = beanClass.newInstance();
            this.setProperties(values, record);
            m_entityManager.persist(record);
            // flush forces the insert now, so a duplicate surfaces inside this try instead of at
            // commit time.
            m_entityManager.flush();
        } catch (EntityExistsException ex) {
            // Only EntityExistsException is treated as a duplicate; every other failure is
            // rethrown below unchanged.
            hadDupsAtInsert = true;
        } catch (Throwable t) {
            throw t;
        }
        return hadDupsAtInsert ? null : record;
    }

    private Object findByLookupField(DSRequest req) throws Exception {
        // This assumes that the DS's lookupKey is a simple field.

        String lupKeyName = this.getLookupKey();
        // The lookup key is the request's value for the lookup field, passed through castValue to
        // the bean property type.
        Serializable lupKey = this.createLookupKey(req);

        CriteriaBuilder cb = m_entityManager.getCriteriaBuilder();
        CriteriaQuery cq = cb.createQuery(beanClass);
        Metamodel m = m_entityManager.getMetamodel();
        EntityType et = m.entity(beanClass);
        Root root = cq.from(beanClass);
        // Builds "where lookupKey = value" from the metamodel attribute named by the lookup key
        // field.
        cq.where(cb.equal(root.get(et.getSingularAttribute(lupKeyName)), lupKey));

        TypedQuery<Object> q = m_entityManager.createQuery(cq);
        // getSingleResult throws when no row or more than one row matches, so the lookup key must
        // be unique.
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
        // With allowMultiUpdate, every row matching the criteria is removed; only the data query
        // from createQuery is used, not the count query.
        if (dsRequest.getAllowMultiUpdate()) {
            Query query = createQuery(dsRequest)[0];
            List results = query.getResultList();
            Iterator i = results.iterator();
            while (i.hasNext()) {
                Object record = i.next();
                // Related objects are collected before the remove, while the entity's relation
                // properties can still be read.
                relatedObjects.addAll(getRelatedObjects(record));
                m_entityManager.remove(record);
                affectedRows++;
            }

            // The rows removed are not echoed back individually, so the client is told to
            // invalidate its cache instead.
            dsResponse.setInvalidateCache(true);

        } else {

            // Single-record path: a null primary key means nothing is looked up, and only a
            // warning is logged.
            Serializable id = createPrimaryKey(dsRequest);
            Object record = id == null ? null : m_entityManager.find(beanClass, id);
            if (record != null) {
                relatedObjects.addAll(getRelatedObjects(record));
                m_entityManager.remove(record);
                affectedRows++;
            } else {
                log.log(2, 2, "Did not remove. Record not found for PK=" + id);
            }

            // Echoes the criteria back and bypasses the data filter, so the response shows which
            // record was targeted.
            dsResponse.setData(dsRequest.getCriteria());
            dsResponse.setBypassDataFilter(Boolean.TRUE);
        }
        if (!relatedObjects.isEmpty()) {
            boolean flushed = false;
            for (DSResponse relatedUpdate : relatedObjects) {
                if (!flushed) {
                    // Flushes once before the first refresh, so the database reflects the removals
                    // when each related record is checked.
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

        // Without values there is nothing to apply: the response is successful with null data and
        // zero affected rows.
        if (req.getValues() == null) {
            log.log(2, 2, "DSRequest with no values passed to executeUpdate(), no records modified.");
            dsResponse.setData(null);

        } else {
            // Reset before the values are applied, so only this update's relation changes are
            // attached to the response.
            relatedUpdates = new ArrayList<>();
            if (req.getAllowMultiUpdate()) {

                // With allowMultiUpdate, the values are applied to every row matching the criteria
                // and each row is merged; the data holds all of those rows.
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
                // Single-record path: looks the record up by primary key, and a missing or null
                // key only logs a warning.
                Serializable id = createPrimaryKey(req);
                Object record = id == null ? null : m_entityManager.find(beanClass, id);
                if (record != null) {
                    this.setProperties(req.getValues(), record);
                    m_entityManager.merge(record);

                    // Flushes right away, so the changed row is written before the related records
                    // are refreshed below.
                    m_entityManager.flush();
                    affectedRows++;
                } else {
                    log.log(2, 2, "Did not update. Record not found for PK=" + id);
                }

                dsResponse.setData(record);
            }

            // A null flag counts as true, as in executeAdd.
            if (generateRelatedUpdates == null
                    || Boolean.TRUE.equals(generateRelatedUpdates)) {
                // Add all related updates to dsResponse

                boolean flushed = false;
                for (DSResponse relatedUpdate : relatedUpdates) {

                    // Only remove entries are checked. After one flush, a related record that can
                    // still be refreshed still exists, so its entry becomes an update; one that
                    // cannot be refreshed is sent with its primary keys only.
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
        if (Boolean.TRUE.equals(generateRelatedUpdates)) {
            // Unlike the add and update paths, relation values are read only when the flag is
            // exactly TRUE; with a null flag the map stays empty and no related responses are
            // produced.
            relationProperties = new HashMap(DataUtils.getProperties(record, relationFields.keySet()));
        } else {
            relationProperties = new HashMap();
        }
        ensureRelationFields();

        Iterator i;
        // Each non-null relation value becomes one update response per element. A Map contributes
        // its values, a Collection its elements, and a single object itself; for example, a list
        // of three children gives three responses.
        for (String relationFieldName : relationFields.keySet()) {
            Object relatedObject = relationProperties.get(relationFieldName);
            if (relatedObject != null) {
                RelationFieldInfo relationFieldInfo = relationFields.get(relationFieldName);
                IDataSource relatedDS = getDataSourceManager().getDataSource(relationFieldInfo.getRelatedDSName(), null);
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



	/**
	 * Creates the primary key for use with this JPADataSource. For simple primary
	 * fields, this involves casting the request value to the property type. For
	 * composite keys, it involves creating a new instance of the primary key
	 * class and setting its properties.
	 * 
	 * @param req
	 *          The DSRequest to use to retrieve the primary key
	 * @return The primary key
	 * @throws Exception
	 *           Thrown if an error occurs
	 */
	private Serializable createPrimaryKey(DSRequest req) throws Exception {

		// Without a primary key field there is no id to build, and null is returned.
		String primaryKeyFieldName = getPrimaryKey();
		if (primaryKeyFieldName != null) {

			// Initialize the id as null. If the primaryKeyFieldName is not null, but
			// no primary key is found in the DSRequest, the id will remain null, and
			// it is okay to just return it as such.
			Serializable id = null;

			// IdClass allows to define composite keys without @EmbeddedId
			if (idClass != null) {

				// Composite key: a fresh instance of the id class is filled from the request
				// below.
				id = (Serializable) Reflection.instantiateClass(idClass.getName());

				Map values = req.getCriteria();

				// Determine if primary key is mapped as a IdClass
				boolean isIdClass = (DataSourceAnnotations.hasAnnotation(beanClass,
						new Class[]{IdClass.class})) || (!config.getBoolean("extIsEmbeddedId", true));

				// Build the id from the individual primary key parts in the criteria
				if (!isIdClass) {

					Map idValues = new HashMap();

					Iterator i = getPrimaryKeys().iterator();
					while (i.hasNext()) {

						Object primaryKeyPart = i.next();
						DSField primaryKeyPartField = getField(primaryKeyPart.toString());
						// Primary key fields may be mapped with a path into the embedded id.
						// Everything up to the first dot is dropped, so "id.orderNo" sets property
						// "orderNo" on the id instance.
						String beanPropertyName = primaryKeyPartField.getBeanPropertyName();

						// Simple properties only
						if (beanPropertyName.contains(".")) {
							beanPropertyName = beanPropertyName.substring(beanPropertyName
									.indexOf('.') + 1);
						}

						// Set the "real" primary key values to the id class from passed in
						// criteria
						Object valuePart = values.get(primaryKeyPart);
						// Each part is passed to castValue with the id class's own property type
						// before it is set.
						valuePart = DataUtils.castValue(valuePart,
								DataUtils.getPropertyType(idClass, beanPropertyName));
						idValues.put(beanPropertyName, valuePart);

					}

					DataUtils.setProperties(getDataSourceManager(), idValues, id);

				} else {

					// Primary key mapped as an IdClass: set all properties from the
					// request values.
					DataUtils.setProperties(getDataSourceManager(), req.getValues(), id);
				}

			} else {

				String primaryKeyPropertyName = getField(primaryKeyFieldName)
						.getBeanPropertyName();

				// Simple key: the request value for the primary key field is passed to castValue
				// with the bean property's type, for example the Long type of an "id" property.
				id = (Serializable) DataUtils.castValue(req
						.getFieldValue(primaryKeyFieldName),
						DataUtils.getPropertyType(beanClass, primaryKeyPropertyName));

			}

			return id;

		} else {
			return null;
		}
	}

	/**
	 * Creates the lookup key for use with this JPADataSource. A lookup key is seen
	 * as a non-composite ID field which is not a true primary key for this
	 * JPADataSource.
	 * 
	 * @param req
	 *          The DSRequest to use to retrieve the lookup key
	 * @return The lookup key
	 * @throws Exception
	 *           Thrown if an error occurs
	 */
	private Serializable createLookupKey(DSRequest req) throws Exception {

		// A lookup key is a simple ID field which is not a primary key.

		String lookupKeyFieldName = getLookupKey();
		// Same steps as the simple primary key case, but for the lookup key field; composite
		// lookup keys are not handled.
		String lookupKeyPropertyName = getField(lookupKeyFieldName)
				.getBeanPropertyName();

		Serializable id = (Serializable) DataUtils.castValue(req
				.getFieldValue(lookupKeyFieldName),
				DataUtils.getPropertyType(beanClass, lookupKeyPropertyName));

		return id;
	}

	/**
	 * Executes a custom query according to the customSQL or customJQL parameters
	 * set for the operation binding. If neither is set, nothing is executed and
	 * an empty successful response is returned. 'fetch' operations and 'custom'
	 * operations without an 'update' sqlType return results; other operations
	 * are executed as updates.
	 * 
	 * @param request
	 *          The DSRequest to use when executing the custom query
	 * @return The DSResponse to use to send the returned data back
	 * @throws Exception
	 *           Thrown if an error occurs
	 */
	@Override
	public DSResponse executeCustom(DSRequest request) throws Exception {

		log.log(1, 1, "Executing custom.");

		// A resulting DSResponse is always returned
		DSResponse dsResponse = new DSResponse(this);
		dsResponse.setSuccess();

		// May have operation bindings, which will contain info used in the query
		// below
		Map operationBinding = request.getDataSource().getOperationBinding(
				request.getOperationType(), request.getOperationId());

		// If operation binding is specified, then we may have custom SQL
		String customJQL = null;
		String customSQL = null;
		if (operationBinding != null) {
			customJQL = (String) operationBinding.get("customJQL");
			customSQL = (String) operationBinding.get("customSQL");
		}

		// Fail if the operation is of type custom and has specified neither
		// 'customSQL' nor 'customJQL'
		if (isCustom(request.getOperationType()) && customJQL == null
				&& customSQL == null) {
			log.log(2,
					2,
					"Operation '"
							+ operationBinding.get("operationId")
							+ "' on "
							+ "DataSource '"
							+ request.getDataSource().getName()
							+ "' is of type 'custom', but does not specify a 'customSQL' or 'customJQL' property. This is not "
							+ "valid - 'custom' operations have no built-in behavior");
			return dsResponse;
		}

		// Execute a query only if custom JQL or custom SQL is defined
		if (customJQL != null || customSQL != null) {

			// Operations that are not 'fetch', and either not 'custom' or 'custom'
			// with an 'update' sqlType, are executed as updates
			if (!isFetch(request.getOperationType())
					&& (!isCustom(request.getOperationType()) || "update"
							.equals(operationBinding.get("sqlType")))) {

				// Build a context map
				HashMap context = new HashMap();

				// Replace criteria values with variable names and add
				Map criteria = replaceCriteriaValuesWithVariableNames(request
						.getCriteria());
				context.put("criteria", criteria);
				// "where" is a second name for the same criteria placeholder map.
				context.put("where", criteria);

				// Replace values with variable names and add
				Map values = replaceCriteriaValuesWithVariableNames(request.getValues());
				context.put("values", values);

				// Create a query based on either the customJQL or customSQL using a
				// velocity context.
				Query query;
				if (customJQL != null) {
					// JPQL templates become createQuery and SQL templates become native queries;
					// customJQL wins when both are set.
					String queryString = Velocity.evaluateAsString(customJQL, context,
							request.getOperationType(), this, true);
					query = m_entityManager.createQuery(queryString);
				} else {
					String queryString = Velocity.evaluateAsString(customSQL, context,
							request.getOperationType(), this, true);
					query = m_entityManager.createNativeQuery(queryString);
				}

				// Apply criteria and values to the query
				attachNamedParameters(query, request.getCriteria());
				attachNamedParameters(query, request.getValues());

				// Update execution
				int affectedRows = query.executeUpdate();
				dsResponse.setAffectedRows(affectedRows);
				if (affectedRows > 0) {
					dsResponse.setInvalidateCache(true);
				} else {
					log.log(2, 2, request
							.getOperationType()
							+ " operation affected no rows");
				}

				// Set result data: criteria for remove, values for non-custom
				// operations
				if (isRemove(request.getOperationType())) {
					dsResponse.setData(request.getCriteria());
				} else if (!isCustom(request.getOperationType())) {
					dsResponse.setData(request.getValues());
				}

			} else {

				/*
				 * The operation type is 'fetch' or 'custom' without an 'update'
				 * sqlType. We will assume that we need to return potentially more than
				 * one record and build a context map based on the request.
				 */
				// Build a context map
				Map context = Velocity.getStandardContextMap(request);

				// Replace criteria values with variable names and add
				Map criteria = replaceCriteriaValuesWithVariableNames(request
						.getCriteria());
				context.put("criteria", criteria);
				context.put("where", criteria);

				// Replace values with variable names and add
				Map values = replaceCriteriaValuesWithVariableNames(request.getValues());
				context.put("values", values);

				// Create a query based on either the customJQL or customSQL using a
				// velocity context.
				Query query;
				if (customJQL != null) {
					String queryString = Velocity.evaluateAsString(customJQL, context,
							request.getOperationType(), this, true);
					query = m_entityManager.createQuery(queryString);
				} else {
					String queryString = Velocity.evaluateAsString(customSQL, context,
							request.getOperationType(), this, true);
					// Native fetches are mapped to the bean class, so each row is returned as an
					// entity.
					query = m_entityManager.createNativeQuery(queryString, beanClass);
				}

				// Apply criteria and values to the query
				attachNamedParameters(query, request.getCriteria());
				attachNamedParameters(query, request.getValues());

				// Fetch, execute, and return results
				int totalRows = -1;
				// A paged request asking for more rows than the batch size widens the batch;
				// startRow 0, endRow 100 and batchSize 75 give batchSize 100.
				if (request.isPaged() && request.getEndRow() != -1
						&& (request.getEndRow() - request.getStartRow()) > request
								.getBatchSize()) {
					request.setBatchSize(request.getEndRow() - request.getStartRow());
				}

				// The whole result is loaded before paging, so totalRows counts every matching
				// row.
				List results = query.getResultList();
				totalRows = results.size();

				if (results != null && !results.isEmpty()) {

					// Unwrap native SQL objects if needed
					if (results.get(0).getClass().isArray()) {
						List resultObjects = new ArrayList();
						Iterator i = results.iterator();
						while (i.hasNext()) {
							Object singleResult = i.next();
							resultObjects.add(((Object[]) singleResult)[0]);
						}
						results = resultObjects;
					}

					// Apply pagination requirements.
					if (request.isPaged()) {
						// Paging is applied in memory after the full result list is loaded. With
						// 45 rows, startRow 20 and batchSize 50, end (exclusive) = min(45, 20 + 50) = 45.
						int start = (int) request.getStartRow();
						int end = Math.min(results.size(), ((int) request.getStartRow())
								+ (int) request.getBatchSize());
						results = DataUtils.arrayToList(results.toArray(), start, end);
					}
				}

				// Set from the size before paging; it stays at the full count even when the page
				// returned is shorter.
				dsResponse.setTotalRows(totalRows);

				long startRow = 0;
				long endRow = 0;
				// With 45 total rows, startRow 20 and 25 returned rows, the response covers rows
				// 20 to 45; an empty result reports 0 to 0.
				if (dsResponse.getTotalRows() != 0L) {
					startRow = request.getStartRow();
					endRow = startRow + results.size();
				}

				dsResponse.setStartRow(startRow);
				dsResponse.setEndRow(endRow);
				dsResponse.setData(results);
			}

		}

		return dsResponse;

	}

	@Override
	public String getTransactionObjectKey() {
		// The module name is the key, so all datasources of one module share a single holder
		// within a request manager.
		return m_moduleName;
	}

	@Override
	public String getConfigName() {
		return configName;
	}

	@Override
	public List getFieldNames(boolean dropIgnored) {

		// Wraps the base list so the dynamic includeFrom fields can be appended without changing
		// the base datasource's own list.
		List fieldNames = new ArrayList(super.getFieldNames(dropIgnored));

		if (additionalFields != null) {
			fieldNames.addAll(additionalFields.keySet());
		}

		return fieldNames;

	}

	/**
	 * <p>
	 * Retrieves a specific clause of a generated JPQL query. If the query has not
	 * been executed before, an exception will be raised. For JPQL clause types,
	 * see the {@link JPQLClauseType} enumeration.
	 * </p>
	 * 
	 * @param clauseType
	 *          The clause type to retrieve
	 * @param req
	 *          The DSRequest used to retrieve the query clause
	 * @return The query clause specified, or null if it was not recorded
	 * @throws Exception
	 *           Thrown if an error occurs
	 */
	public String getJPQLClause(JPQLClauseType clauseType, DSRequest req)
			throws Exception {

		// Clauses are recorded only by createQuery, which fetch requests use; other operation
		// types are rejected up front.
		if (!DataSource.isFetch(req.getOperationType())) {
			throw new Exception(
					"getJPQLClause() currently supports 'fetch' queries only");
		}

		// Empty means no createQuery has run since the last initJPA cleared the map.
		if (createQueryClauses.size() == 0) {
			throw new Exception(
					"No clauses recorded - you must execute() the DSRequest first");
		}

		// A clause type that was never recorded gives null, while a recorded empty clause gives
		// "".
		if (!createQueryClauses.containsKey(clauseType.toString())) {
			return null;
		}

		// Reports the last createQuery on this instance, whichever request ran it.
		return createQueryClauses.get(clauseType.toString()).toString();

	}

	/**
	 * <p>
	 * Retrieves the parameter list of the last executed JPQL query. If the query
	 * has not been executed before, an exception will be raised.
	 * </p>
	 * 
	 * @param req
	 *          The DSRequest used to retrieve the list of parameters
	 * @return The List of parameters
	 * @throws Exception
	 *           Thrown if an error occurs
	 */
	public List getJPQLParameters(DSRequest req) throws Exception {

		if (!DataSource.isFetch(req.getOperationType())) {
			throw new Exception(
					"getJPQLParameters() currently supports 'fetch' queries only");
		}

		if (createQueryClauses.size() == 0) {
			throw new Exception(
					"No execution traces recorded - you must execute() the DSRequest first");
		}

		// Raw parameter values in p0, p1 order, as collected before the final castValue in
		// createQuery.
		return (List) createQueryClauses.get("Parameters");

	}

	/**
	 * Creates a query that looks up the related record whose related field
	 * equals the given relation value.
	 * 
	 * @param singleValue
	 *          The relation value to look up
	 * @param relationFieldInfo
	 *          The relationship
	 * @param relatedDS
	 *          The DataSource in the relationship
	 * @return A JPA Query instance
	 * @throws Exception
	 *           Thrown if an error occurs
	 */
	private Query getQueryForRelatedId(Object singleValue,
			RelationFieldInfo relationFieldInfo, IJPADataSource relatedDS)
			throws Exception {

		Object relatedId = singleValue;
		// Encapsulated values are whole objects, so the key is read from the map entry or bean
		// property named by the related field; other values are the key itself.
		if (relationFieldInfo.isObjectEncapsulated()) {
			if (singleValue instanceof Map) {
				relatedId = ((Map) singleValue).get(relationFieldInfo
						.getRelatedFieldName());
			} else {
				relatedId = DataUtils.getProperties(singleValue,
						DataUtils.buildList(relationFieldInfo.getRelatedFieldName())).get(
						relationFieldInfo.getRelatedFieldName());
			}
		}

		// Builds, for example, "select _Item from Item _Item where _Item.code = :p0" for a related
		// field named "code".
		Query query = m_entityManager
				.createQuery("select "
						+ relatedDS.getBeanName()
						+ " from "
						+ ((useQualifiedClassName) ? relatedDS.getBeanClass().getName()
								: relatedDS.getBeanClass().getSimpleName()) + " "
						+ relatedDS.getBeanName() + " where " + relatedDS.getBeanName()
						+ "." + relationFieldInfo.getRelatedFieldName() + " = :p0");

		// The key is passed to castValue with the related bean property's type, so a string id
		// matches a numeric column.
		Object castValue = DataUtils.castValue(relatedId, DataUtils
				.getPropertyType(relatedDS.getBeanClass(), relationFieldInfo
						.getRelatedFieldName()));

		query.setParameter("p0", castValue);

		return query;

	}

	/**
	 * Retrieves the value of a given relation field in a JPADataSource.
	 * 
	 * @param relationFieldInfo
	 *          The relationship to use to retrieve the value
	 * @param obj
	 *          The object containing the relationship field
	 * @param recurseList
	 *          The path taken in recursing through the field, used for detection
	 *          of circular references
	 * @param vc
	 *          The ValidationContext within which to check the field value
	 * @return The value of the specified relation field
	 * @throws Exception
	 *           Thrown if an error occurs
	 */
	@Override
	protected Object getRelationFieldValue(RelationFieldInfo relationFieldInfo,
			Object obj, List recurseList, ValidationContext vc) throws Exception {

		// A null object has no relation value.
		if (obj == null) {
			return null;
		}

		// Relation metadata must be complete before relatedDS and the field names below can be
		// resolved.
		ensureCompleteRelationsInitialization();

		// Only entities of this datasource's bean class are read; any other object ends in the
		// exception at the end of the method.
		if (beanClass.isInstance(obj)) {

			// Retrieve the specified property of the object.
			Object value = DataUtils.getProperties(obj,
					DataUtils.buildList(relationFieldInfo.getFieldName())).get(
					relationFieldInfo.getFieldName());

			// Return early with a null value if no value specified
			if (value == null) {
				return null;
			}

			// Get the related DataSource according to the relation in the field
			IDataSource relatedDS = getDataSourceManager().getDataSource(
					relationFieldInfo.getRelatedDSName(), null);
			// dropExtraFields defaults to true when the related datasource does not configure it.
			boolean dropExtraFields = DataUtils.getBoolean(
					relatedDS.getConfig(), "dropExtraFields", true);

			// Multiple relations return a Map or List that mirrors the property's shape; single
			// relations return one value.
			if (relationFieldInfo.isMultiple()) {

				// Multiple related values
				if (value instanceof Map) {

					// Map of related values
					if (relationFieldInfo.isObjectEncapsulated()) {

						// Encapsulated object(s). Get all of them and return a Map with equal
						// keys, mapping to the encapsulated objects
						HashMap pkMap = new HashMap();

						Iterator it = ((Map) value).keySet().iterator();
						while (it.hasNext()) {
							Object key = it.next();
							Object singleValue = ((Map) value).get(key);
							// Recursion guard by object identity: an element already on the
							// recursion path is logged and left out of pkMap, so cyclic graphs do
							// not recurse forever.
							if (!DataUtils.containsByReference(recurseList, singleValue)) {
								pkMap.put(key, relatedDS.getProperties(singleValue, null,
										dropExtraFields, true, vc, recurseList));
							} else {
								Util
										.getLogger()
										.log(2, 2,
												singleValue.getClass().getName()
														+ " contains a (potentially indirect) looping"
														+ " reference to itself.  Returning null for recursed value.");
							}
						}
						return pkMap;

					} else {

						// Object(s) referenced by specified property. Get all of them and
						// return a Map with equal keys, mapping to the component field of the
						// related field in that object
						HashMap pkMap = new HashMap();

						Iterator it = ((Map) value).keySet().iterator();
						while (it.hasNext()) {
							Object key = it.next();
							Object singleValue = ((Map) value).get(key);
							// Non-encapsulated map relations keep their keys and reduce each
							// element to its related field value, for example its id.
							pkMap.put(key, DataUtils.getProperties(singleValue,
									DataUtils.buildList(relationFieldInfo.getRelatedFieldName()))
									.get(relationFieldInfo.getRelatedFieldName()));
						}

						return pkMap;

					}

				} else if (value instanceof Collection) {

					// Collection of related values
					if (relationFieldInfo.isObjectEncapsulated()) {

						// Encapsulated object(s). Get all of them and return a List of the
						// encapsulated objects
						ArrayList pkList = new ArrayList();

						Iterator it = ((Collection) value).iterator();
						while (it.hasNext()) {
							Object singleValue = it.next();
							// Same identity check for collections; a looping element is logged and
							// left out of the list.
							if (!DataUtils.containsByReference(recurseList, singleValue)) {
								pkList.add(relatedDS.getProperties(singleValue, null,
										dropExtraFields, true, vc, recurseList));
							} else {
								Util
										.getLogger()
										.log(2, 2,
												singleValue.getClass().getName()
														+ " contains a (potentially indirect) looping"
														+ " reference to itself.  Returning null for recursed value.");
							}
						}
						return pkList;

					} else {

						// Object(s) referenced by specified property. Get all of them and
						// return a List of the component
						ArrayList pkList = new ArrayList();

						Iterator it = ((Collection) value).iterator();
						while (it.hasNext()) {
							Object singleValue = it.next();
							// Each element is reduced to its related field value, giving a list
							// such as [3, 7, 9].
							pkList.add(DataUtils.getProperties(singleValue,
									DataUtils.buildList(relationFieldInfo.getRelatedFieldName()))
									.get(relationFieldInfo.getRelatedFieldName()));
						}

						return pkList;

					}

				} else {

					// Not a Collection or a Map. Just one entity. Get the
					// appropriate value according to the definition of
					// objectEncapsulated.

					if (relationFieldInfo.isObjectEncapsulated()) {

						// Encapsulated object. Return its properties wrapped in a list

						if (!DataUtils.containsByReference(recurseList, value)) {
							// A single entity in a multiple field is returned as a one-element
							// list of its properties, matching the collection shape.
							return DataUtils.buildList(relatedDS.getProperties(value, null,
									dropExtraFields, true, vc, recurseList));
						} else {
							Util
									.getLogger()
									.log(2, 2,
											value.getClass().getName()
													+ " contains a (potentially indirect) looping"
													+ " reference to itself.  Returning null for recursed value.");
							return null;
						}

					} else {

						// Referenced by specified property. Return the correct component.
						return DataUtils.getProperties(value,
								DataUtils.buildList(relationFieldInfo.getRelatedFieldName()))
								.get(relationFieldInfo.getRelatedFieldName());

					}

				}

			} else {

				/*
				 * The field we are retrieving is a single value. Get the
				 * corresponding value according to the definition of objectEncapsulated
				 */

				if (relationFieldInfo.isObjectEncapsulated()) {

					// Encapsulated object. Return its properties.

					if (!DataUtils.containsByReference(recurseList, value)) {
						// A single encapsulated relation returns the related datasource's property
						// map, or null when the value is already on the recursion path.
						return relatedDS.getProperties(value, null, dropExtraFields, true,
								vc, recurseList);
					} else {
						Util
								.getLogger()
								.log(2, 2,
										value.getClass().getName()
												+ " contains a (potentially indirect) looping"
												+ " reference to itself.  Returning null for recursed value.");
						return null;
					}

				} else {

					// Referenced by specified property. Return the correct component.
					return DataUtils.getProperties(value,
							DataUtils.buildList(relationFieldInfo.getRelatedFieldName())).get(
							relationFieldInfo.getRelatedFieldName());
				}

			}

		}

		throw new Exception("Specified object is not instance of "
				+ beanClass.getName());

	}

	@Override
	public void setRelationFieldValue(RelationFieldInfo relationFieldInfo, Object obj, Object value) throws Exception {
		// The related datasource must be a JPA datasource; its bean class and bean name are used
		// to build lookup queries and new instances.
		IJPADataSource relatedDS = (IJPADataSource)getDataSourceManager().getDataSource(relationFieldInfo.getRelatedDSName(), null);

		// Check if obj is instance of this.beanClass
		if(beanClass.isInstance(obj)) {
			// The current value is read first, because the reconciliation below diffs against it
			// and edits it in place.
			Object oldValue = DataUtils.getProperties(obj, DataUtils.buildList(relationFieldInfo.getFieldName())).get(relationFieldInfo.getFieldName());

			// Without an entity manager nothing is looked up or persisted. An encapsulated value
			// is copied into a new instance; otherwise newValue stays null and the field is set to
			// null.
			if(m_entityManager == null) {
				Object newValue = null;
				
				if(relationFieldInfo.isObjectEncapsulated()) {
					newValue = relatedDS.getBeanClass().newInstance();
					if(value instanceof Map) {
						DataUtils.setProperties(getDataSourceManager(), (Map)value, newValue);
					} else {
						DataUtils.setProperties(getDataSourceManager(), DataUtils.getProperties(value), newValue);
					}
				}
				
				DataUtils.setProperties(getDataSourceManager(), DataUtils.buildMap(relationFieldInfo.getFieldName(), newValue), obj, this);
			
			} else {
				if(relationFieldInfo.isMultiple()) {
					
					// A null multiple property gets an empty ArrayList or HashMap chosen by its
					// declared type, and is then read back from the bean, so later edits go to the
					// instance the bean actually holds.
					if(oldValue == null) {
						// create new collection object
						Class propertyType = DataUtils.getPropertyType(beanClass, relationFieldInfo.getFieldName());
						if(Collection.class.isAssignableFrom(propertyType)) {
							oldValue = new ArrayList<>();
						} else if(Map.class.isAssignableFrom(propertyType)) {
							oldValue = new HashMap<>();
						}

						if(oldValue != null) {
							DataUtils.setProperties(getDataSourceManager(), DataUtils.buildMap(relationFieldInfo.getFieldName(), oldValue), obj);
							oldValue = DataUtils.getProperties(obj, DataUtils.buildList(relationFieldInfo.getFieldName())).get(relationFieldInfo.getFieldName());
						}
					}

					if(oldValue instanceof Map) {
						// Map

						if(value == null)
							value = (Object)new HashMap<>();

						if(!(value instanceof Map)) {
							throw new Exception("Can not update relation. Field " + relationFieldInfo.getFieldName() + " is Map but passed value is not Map");
						} else {
							// Keys are collected before removal, so the key set is not modified
							// while it is being iterated.
							ArrayList keysToRemove = new ArrayList<>();
							Iterator it = ((Map)oldValue).keySet().iterator();
							while(it.hasNext()) {
								Object key = it.next();
								if(!((Map)value).containsKey(key)) {
									keysToRemove.add(key);
								}
							}
							it = keysToRemove.iterator();
							while(it.hasNext()) {
								Object key = it.next();
								Object valueToRemove = ((Map)oldValue).remove(key);
								// Each removed map entry is reported as a remove of the related
								// record.
								DSResponse relatedUpdate = new DSResponse(relatedDS, valueToRemove, 1);
								relatedUpdate.setOperationType("remove");
								relatedUpdates.add(relatedUpdate);
							}
							
							it = ((Map)value).keySet().iterator();
							while(it.hasNext()) {
								Object key = it.next();
								Object singleValue = ((Map)value).get(key);
								// New keys are resolved against the database by related field. A
								// hit is updated and reported as an update; a miss creates, fills
								// and persists a new related record reported as an add.
								if(!((Map)oldValue).containsKey(key)) {
									Query queryForRelatedId = getQueryForRelatedId(singleValue, relationFieldInfo, relatedDS);
									List resultList = queryForRelatedId.getResultList();
									Object newValue = null;
									String relatedOperationType;
									if((resultList != null) && (!resultList.isEmpty())) {
										newValue = resultList.get(0);

										if(relationFieldInfo.isObjectEncapsulated()) {
											if(singleValue instanceof Map) {
												DataUtils.setProperties(getDataSourceManager(), (Map)singleValue, newValue);
											} else {
												DataUtils.setProperties(getDataSourceManager(), DataUtils.getProperties(singleValue), newValue);
											}
										}
										relatedOperationType = "update";
									} else {
										newValue = relatedDS.getBeanClass().newInstance();
										
										if(relationFieldInfo.isObjectEncapsulated()) {
											if(singleValue instanceof Map) {
												DataUtils.setProperties(getDataSourceManager(), (Map)singleValue, newValue);
											} else {
												DataUtils.setProperties(getDataSourceManager(), DataUtils.getProperties(singleValue), newValue);
											}
										} else {
											DataUtils.setProperties(getDataSourceManager(), DataUtils.buildMap(relationFieldInfo.getRelatedFieldName(), singleValue), newValue);
										}
										
										m_entityManager.persist(newValue);
										
										relatedOperationType = "add";
									}

									((Map)oldValue).put(key, newValue);

									DSResponse relatedUpdate = new DSResponse(relatedDS, newValue, 1);
									relatedUpdate.setOperationType(relatedOperationType);
									relatedUpdates.add(relatedUpdate);
								} else {
									// Existing keys keep their entity. Encapsulated values are
									// copied onto it and an update is reported.
									Object currentValue = ((Map)oldValue).get(key);
									if(relationFieldInfo.isObjectEncapsulated()) {
										if(singleValue instanceof Map) {
											DataUtils.setProperties(getDataSourceManager(), (Map)singleValue, currentValue);
										} else {
											DataUtils.setProperties(getDataSourceManager(), DataUtils.getProperties(singleValue), currentValue);
										}
									}
									DSResponse relatedUpdate = new DSResponse(relatedDS, currentValue, 1);
									relatedUpdate.setOperationType("update");
									relatedUpdates.add(relatedUpdate);
								}
							}
						}
					} else if(oldValue instanceof Collection) {
						// Collection

						if(value == null) {
							// A null new value means an empty list, so every current element is
							// removed.
							value = (Object)(new ArrayList<>());
						}

						if(!(value instanceof Collection)) {
							// A single non-collection value is wrapped into a one-element list.
							value = (Object)(DataUtils.buildList(value));
						}

						ArrayList newValues = new ArrayList<>();
						ArrayList addedValues = new ArrayList<>();
						Object newValue = null;
						Iterator it = ((Collection)value).iterator();
						while(it.hasNext()) {
							Object singleValue = it.next();

							// Each incoming value is resolved to an entity. A database hit is
							// reused and reported as an update; otherwise a new instance is built
							// below.
							Query queryForRelatedId = getQueryForRelatedId(singleValue, relationFieldInfo, relatedDS);
							List resultList = queryForRelatedId.getResultList();

							newValue = null;
							if((resultList != null) && (!resultList.isEmpty())) {
								newValue = resultList.get(0);

								if(relationFieldInfo.isObjectEncapsulated()) {
									if(singleValue instanceof Map) {
										DataUtils.setProperties(getDataSourceManager(), (Map)singleValue, newValue);
									} else {
										DataUtils.setProperties(getDataSourceManager(), DataUtils.getProperties(singleValue), newValue);
									}
								}
								
								DSResponse relatedUpdate = new DSResponse(relatedDS, newValue, 1);
								relatedUpdate.setOperationType("update");
								relatedUpdates.add(relatedUpdate);
							}

							
							if(newValue == null) {
								newValue = relatedDS.getBeanClass().newInstance();

								if(relationFieldInfo.isObjectEncapsulated()) {
									if(singleValue instanceof Map) {
										// When both the related field and the related datasource
										// name are known, the related datasource is passed to
										// setProperties along with the values.
										if((relationFieldInfo.getRelatedFieldName() != null) && (relationFieldInfo.getRelatedDSName() != null)) {
											DataUtils.setProperties(getDataSourceManager(), (Map)singleValue, newValue, getDataSourceManager().getDataSource(relationFieldInfo.getRelatedDSName()));
										} else {
											DataUtils.setProperties(getDataSourceManager(), (Map)singleValue, newValue);
										}
									} else {
										if((relationFieldInfo.getRelatedFieldName() != null) && (relationFieldInfo.getRelatedDSName() != null)) {
											DataUtils.setProperties(getDataSourceManager(), DataUtils.getProperties(singleValue), newValue, getDataSourceManager().getDataSource(relationFieldInfo.getRelatedDSName()));
										} else {
											DataUtils.setProperties(getDataSourceManager(), DataUtils.getProperties(singleValue), newValue);
										}
									}
								} else {
									DataUtils.setProperties(getDataSourceManager(), DataUtils.buildMap(relationFieldInfo.getRelatedFieldName(), singleValue), newValue);
								}


							// Field definitions of this entity from the extended config, used to
							// find the inverse side of the relation.
							List<Map> relFieldInfo = (List<Map>)extendedConfig.get("fields");

								Optional<Map> fieldProps = relFieldInfo.stream().filter(m -> (m.get("name")).equals(relationFieldInfo.getFieldName())).findFirst();
								// When the field declares mappedBy, the new element's back
								// reference is set to the owner; mappedBy "order" sets child.order
								// to obj before persisting.
								if(fieldProps.isPresent() && fieldProps.get().containsKey("mappedBy")) {
									String mappedByFieldName = (String)fieldProps.get().get("mappedBy");
									Map<String, Object> mappedBySideEntityProps = new HashMap<>();
									mappedBySideEntityProps.put(mappedByFieldName, obj);
									DataUtils.setProperties(getDataSourceManager(), DataUtils.buildMap(mappedByFieldName, obj), newValue);
								}

								// New elements are persisted immediately and remembered, so only
								// they are later reported as adds.
								m_entityManager.persist(newValue);

								addedValues.add(newValue);
							}

							newValues.add(newValue);
						}

						// Diffs by equals through contains: old [A, B] and new [B, C] remove A and
						// add C, while B stays untouched.
						ArrayList valuesToRemove = new ArrayList<>();
						ArrayList valuesToAdd = new ArrayList<>();

						it = ((Collection)oldValue).iterator();
						while(it.hasNext()) {
							Object singleValue = it.next();
							if(!newValues.contains(singleValue)) {
								valuesToRemove.add(singleValue);
							}
						}

						it = newValues.iterator();
						while(it.hasNext()) {
							Object singleValue = it.next();
							if(!((Collection)oldValue).contains(singleValue)) {
								valuesToAdd.add(singleValue);
							}
						}

						((Collection)oldValue).removeAll(valuesToRemove);

						it = valuesToRemove.iterator();
						while(it.hasNext()) {
							Object valueToRemove = it.next();
							DSResponse relatedUpdate = new DSResponse(relatedDS, valueToRemove, 1);
							relatedUpdate.setOperationType("remove");
							relatedUpdates.add(relatedUpdate);
						}

						((Collection)oldValue).addAll(valuesToAdd);

						// Only freshly created elements get add responses; existing records moved
						// into the collection were already reported as updates.
						it = addedValues.iterator();
						while(it.hasNext()) {
							Object addedValue = it.next();
							DSResponse relatedUpdate = new DSResponse(relatedDS, addedValue, 1);
							relatedUpdate.setOperationType("add");
							relatedUpdates.add(relatedUpdate);
						}
					} else throw new Exception("Can not update relation. Field " + relationFieldInfo.getFieldName() + " is neither Map nor Collection");

				} else {
					// One value
					boolean relatedRemove = false;
					Object newValue = null;

					Object relatedId = null;
					// Setting null clears the property and reports the previous related record, if
					// there was one, as removed.
					if(value == null) {
						if(oldValue != null) {
							relatedRemove = true;
						}
						
						DataUtils.setProperties(getDataSourceManager(), DataUtils.buildMap(relationFieldInfo.getFieldName(), null), obj, this);
					} else {
						// check if object that needs to be added to relation already exists
						if(relationFieldInfo.getRelatedFieldName() != null) {
							Query queryForRelatedId = getQueryForRelatedId(value, relationFieldInfo, relatedDS);
							List resultList = queryForRelatedId.getResultList();
							if((resultList != null) && (!resultList.isEmpty())) {
								newValue = resultList.get(0);
								
								if(relationFieldInfo.isObjectEncapsulated()) {
									if(value instanceof Map) {
										DataUtils.setProperties(getDataSourceManager(), (Map)value, newValue);
									} else {
										DataUtils.setProperties(getDataSourceManager(), DataUtils.getProperties(value), newValue);
									}
								}
								
								// Replacing a different old record also reports the old one as
								// removed; linking the same record again reports only the update.
								if((oldValue != null) && (!oldValue.equals(newValue))) {
									relatedRemove = true;
								}
								
								DataUtils.setProperties(getDataSourceManager(), DataUtils.buildMap(relationFieldInfo.getFieldName(), newValue), obj, this);
								DSResponse relatedUpdate = new DSResponse(relatedDS, newValue, 1);
								relatedUpdate.setOperationType("update");
								relatedUpdates.add(relatedUpdate);
							}

							if(newValue == null) {
								// Nothing found: an encapsulated value becomes a new persisted
								// record reported as an add, and any old record is reported as
								// removed.
								if(relationFieldInfo.isObjectEncapsulated()) {
									
									newValue = relatedDS.getBeanClass().newInstance();
									if(relationFieldInfo.isObjectEncapsulated()) {
										if(value instanceof Map) {
											DataUtils.setProperties(getDataSourceManager(), (Map)value, newValue);
										} else {
											DataUtils.setProperties(getDataSourceManager(), DataUtils.getProperties(value), newValue);
										}
									}
									
									m_entityManager.persist(newValue);
									
									if(oldValue != null) {
										relatedRemove = true;
									}
									
									DataUtils.setProperties(getDataSourceManager(), DataUtils.buildMap(relationFieldInfo.getFieldName(), newValue), obj, this);
									
									DSResponse relatedUpdate = new DSResponse(relatedDS, newValue, 1);
									relatedUpdate.setOperationType("add");
									relatedUpdates.add(relatedUpdate);
								} else {
									if(relatedId!=null) {
										Util.getLogger().log(2, 2, "Can not find related object with id=" + relatedId.toString() + ". Setting to NULL.");
									}
									
									// A non-encapsulated key with no matching record clears the
									// property, and any old record is reported as removed.
									if(oldValue != null) {
										relatedRemove = true;
									}
									
									DataUtils.setProperties(getDataSourceManager(), DataUtils.buildMap(relationFieldInfo.getFieldName(), null), obj, this);
								}
							}
						} else {
							// Without a related field name nothing is looked up. An encapsulated
							// value is copied into a new instance that is not persisted here;
							// otherwise the property is set to null.
							if(relationFieldInfo.isObjectEncapsulated()) {
								newValue = relatedDS.getBeanClass().newInstance();
								if(value instanceof Map) {
									DataUtils.setProperties(getDataSourceManager(), (Map)value, newValue);
								} else {
									DataUtils.setProperties(getDataSourceManager(), DataUtils.getProperties(value), newValue);
								}
							}
							
							DataUtils.setProperties(getDataSourceManager(), DataUtils.buildMap(relationFieldInfo.getFieldName(), newValue), obj, this);
						}
					}

					// The old record is reported as removed only after the new link is in place,
					// so the response lists the update or add before the remove.
					if(relatedRemove) {
						DSResponse relatedUpdate = new DSResponse(relatedDS, oldValue, 1);
						relatedUpdate.setOperationType("remove");
						relatedUpdates.add(relatedUpdate);
					}
				}
			}
		} else {
			throw new Exception("Can not set related value to specified object. Not instance of " + beanClass.getName());
		}
	}

	
	@Override
	public DSField getField(String fieldName) {
		// Configured fields take precedence; dynamic includeFrom fields are consulted only when no
		// configured field has that name.
		if (fieldName == null) {
			return null;
		}
		DSField field = super.getField(fieldName);
		if (field == null && additionalFields != null) {
			field = (DSField) additionalFields.get(fieldName);
		}
		return field;
	}

	
	@Override
	public Class getFieldJavaType(String fieldName) {
		return getFieldJavaType(getField(fieldName));
	}

	
	@Override
	public Class getFieldJavaType(DSField field) {
		// A null field is logged and gives null instead of throwing.
		if (field == null) {
			Util.getLogger().log(2, 2, "null field passed.");
			return null;
		}

		String propertyName = field.getBeanPropertyName();

		// try to get java type directly from descriptors
		try {
			// The type comes from the bean class property named by the field's bean property name;
			// a failed lookup is logged and gives null.
			return DataUtils.getPropertyType(beanClass, propertyName);
		} catch (Exception ex) {
			Util.getLogger().log(2, 2, "Failed to get java type for field \"" + field.getName() + "\": " + ex.getMessage());
		}

		return null;
	}

	// Binds only those criteria entries whose key matches a named parameter of the query
	private static void attachNamedParameters(Query query, Map criteria) {
		// Sets only names the query declares. With ":id" in the query and criteria {id: 5, name:
		// "x"}, only id is bound; JPA rejects unknown parameter names, which this check avoids.
		Set<Parameter<?>> parameters = query.getParameters();
		// Null or empty criteria bind nothing.
		if (criteria != null && criteria.size() > 0) {
			boolean parameterUpdated = false;

			Set keys = criteria.keySet();
			String key = null;
			for (Iterator i = keys.iterator(); i.hasNext();) {
				key = (String) i.next();
				parameterUpdated = false;
				for (Iterator iterator = parameters.iterator(); iterator.hasNext();) {
					Parameter parameter = (Parameter) iterator.next();
					if (parameter.getName().equals(key)) {
						parameterUpdated = true;
						break;
					}
				}
				if (parameterUpdated) {
					query.setParameter(key, criteria.get(key));
				}
			}
		}
	}

	// Maps every criteria key to its ":key" named-parameter placeholder
	private static Map replaceCriteriaValuesWithVariableNames(Map criteria) {
		Map map = new HashMap();
		Set keys = criteria.keySet();
		Iterator i = keys.iterator();
		String key = null;
		while (i.hasNext()) {
			key = (String) i.next();
			// Maps each key to its placeholder: {status: "open"} becomes {status: ":status"}.
			map.put(key, new StringBuilder().append(":").append(key).toString());
		}
		return map;
	}

	
	@Override
	public DSResponse executeFetch(DSRequest req) throws Exception {
		getLogger().log(4, 4, "Executing fetch.");
		DSResponse dsResponse = new DSResponse(this);
		dsResponse.setSuccess();

		// The first query fetches the rows and the second counts them; the second is null when
		// skipRowCount is set or a summary has no group-by field.
		Query[] queries = createQuery(req);

		Query q = queries[0];
		Query qCount = queries[1];

		long totalRows = -1;
		// Same batch widening as in executeCustom: startRow 0 and endRow 100 raise a batch of 75
		// to 100.
		if (req.isPaged()) {
			if (req.getEndRow() != -1 && ((req.getEndRow() - req.getStartRow()) > req.getBatchSize())) {
				req.setBatchSize(req.getEndRow() - req.getStartRow());
			}

			if (qCount != null) {
				List rowCountResult = qCount.getResultList();
				Long rowCount = null;

				// A single numeric row is the count. A grouped count query returns one row per
				// group, whose array does not parse as a number, so the number of rows is used
				// instead; for example, 12 groups give 12.
				if (rowCountResult.size() == 1) {
					try {
						rowCount = Long.parseLong(rowCountResult.get(0).toString());
					} catch (NumberFormatException e) {}
				}
				if (rowCount == null) {
					rowCount = new Long(rowCountResult.size());
				}

				totalRows = rowCount.longValue();

				// With a count query, paging happens in the database; without one, it happens in
				// memory further down.
				q.setFirstResult((int) req.getStartRow());
				q.setMaxResults((int) req.getBatchSize());
			}
		}

		List<Object[]> results = null;
		// A count of zero skips the data query entirely.
		if (totalRows == 0) {
			results = new ArrayList<Object[]>();
		} else {
			results = q.getResultList();
			if (results != null && !results.isEmpty()) {

				List outputs = null;
				// Summaries label columns with the summary field names; otherwise
				// computeOutputColumns lists the requested output fields.
				if (req.isSummary()) {
					outputs = req.getSummaryFields();
				} else {
					outputs = computeOutputColumns(req);
				}

				if (outputs != null) {
					// Rows are turned into maps whose keys are the field names, in select-list
					// order.
					results = transformQueryResult(results, outputs);
				} else if (results.get(0) instanceof Object[]) {
					// Plain array rows are reduced to their first column, which holds the root
					// entity when the select lists the full bean first.
					if (req.getSummaryFunctionFields() == null) {
						List resultObjects = new ArrayList();
						for (Iterator i = results.iterator(); i.hasNext();) {
							Object singleResult = i.next();
							resultObjects.add(((Object[]) singleResult)[0]);
						}
						results = resultObjects;
					} else {
						List resultObjects = new ArrayList();
						List beanList = new ArrayList();
						for (Object[] singleResult : results) {
							beanList.add(singleResult[0]);
							Map record = getProperties(singleResult[0], null, true, true, null, null, req.getSummaryFunctionFields());
							int counter = 1;
							// Subselect values are read from the end of the row. For fields [a, b]
							// and row [bean, x, y], b gets y and a gets x, matching the order in
							// which createQuery appended them.
							for (int i = req.getSummaryFunctionFields().size() - 1; i >= 0 ; i--) {
								record.put(req.getSummaryFunctionFields().get(i), singleResult[singleResult.length - counter]);
								counter++;
							}
							resultObjects.add(record);
						}
						results = resultObjects;
						// The entities themselves are kept in the bean list next to the property
						// maps.
						dsResponse.setBeanList(beanList);
					}
				}

				// In-memory paging when no count query ran: 45 rows with startRow 20 and batchSize
				// 50 keep rows 20 to 45 and report 45 in total.
				if (qCount == null && req.isPaged()) {
					totalRows = results.size();

					int start = (int) req.getStartRow();
					int end = Math.min(results.size(), ((int) req.getStartRow()) + (int) req.getBatchSize());
					results = DataUtils.arrayToList(results.toArray(), start, end);
				}
			}
		}
		// Without paging, the total is simply the number of rows returned.
		if (totalRows == -1) {
			totalRows = results.size();
		}

		dsResponse.setTotalRows(totalRows);

		long startRow = 0, endRow = 0;
		// An empty result reports rows 0 to 0, whatever startRow was requested.
		if (totalRows != 0) {
			startRow = req.getStartRow();
			endRow = startRow + results.size();
		}

		dsResponse.setStartRow(startRow);
		dsResponse.setEndRow(endRow);

		// The answer is written after this call, when the beans are detached: load the lazy
		// collections of the multiple fields while the persistence context is open.
		for (Object fieldName : getFieldNames(false)) {
			DSField field = getField((String) fieldName);
			if (field != null && field.isMultiple()) {
				for (Object record : (List<?>) results) {
					Object value = DataUtils.getProperties(record, DataUtils.buildList(fieldName)).get(fieldName);
					// Calling size forces the lazy collection to load while the entity manager is
					// still open.
					if (value instanceof Collection) ((Collection) value).size();
				}
			}
		}

		dsResponse.setData(results);

		return dsResponse;
	}

	/**
	 * Fragment of a where clause with its own parameters. parameterNames, parameters and
	 * beanParameterTypes must stay index-aligned, because createQuery binds entry i of each
	 * together; nextParameterNumber is the next free pN index, so sibling fragments never reuse a
	 * name.
	 */
	private class CriteriaPart {
		String wherePart = "";
		int nextParameterNumber = 0;
		List<String> parameterNames = new ArrayList<String>();
		List<Object> parameters = new ArrayList<Object>();
		List<Class> beanParameterTypes = new ArrayList<Class>();
	}

	// Builds the data query and its row count query (null when the count is skipped) for the request.
	private Query[] createQuery(DSRequest req)  throws Exception{
		String selectPart = "";
		String fromPart = "";
		String wherePart = "";
		String groupByPart = "";
		String orderByPart = "";
		String countQuerySelectPart = "";
		int groupByFieldCounter = 0;
		// Summary queries select only grouped fields and summary-function results, never whole
		// entities.
		if (req.isSummary()) {
			int beanNameCounter = 1;
			Iterator i = req.getSummaryFields().iterator();
			while (i.hasNext()) {
				String beanPropertyName;
				String fromBean;
				String fromBeanFull;
				String fieldName = (String) i.next();
				DSField field = getField(fieldName);
				if (field == null) {
					getLogger().log(2, 2,
							"Field name: '" + fieldName
									+ "' specified in group-by or field-functions is not defined in data source. Skipping.");
					continue;
				}
				if (isFieldPersistent(field.getName())) {
					beanPropertyName = field.getBeanPropertyName();
					fromBean = beanName;
					fromBeanFull = beanName;
					// Dotted paths become left outer joins with numbered aliases. "customer.name"
					// adds " left outer join _Order.customer customer1" and selects
					// customer1.name; fromBeans lets a later field on the same path reuse
					// customer1.
					if (beanPropertyName.indexOf('.') > 0) {
						while (beanPropertyName.indexOf('.') > 0) {
							String pathPart = beanPropertyName.substring(0, beanPropertyName.indexOf('.'));
							fromBeanFull += "." + pathPart;
							fromBean += "." + pathPart;
							if (!fromBeans.containsKey(fromBeanFull)) {
								pathPart += beanNameCounter++;
								fromBeans.put(fromBeanFull, pathPart);
								fromPart += " left outer join " + fromBean + " " + pathPart;
								fromBean = pathPart;
							} else
								fromBean = fromBeans.get(fromBeanFull);
							beanPropertyName = beanPropertyName.substring(beanPropertyName.indexOf('.') + 1);
						}
					}
					Map<String, SummaryFunctionType> summaryFunctionsMap = req.getSummaryFunctions();
					// A field with a summary function is selected as, for example,
					// "sum(_Order.total) as total" and is not grouped.
					if (summaryFunctionsMap != null && summaryFunctionsMap.containsKey(fieldName)) {
						String functionName = summaryFunctionsMap.get(fieldName).getFunctionName();
						String function = functionName + "(" + fromBean + "." + beanPropertyName + ") as "
								+ fieldName;
						selectPart += "".equals(selectPart) ? function : ", " + function;
						continue;
					}
					// Other summary fields are grouped, listed in the count query's select, and
					// counted so that the count query shape can be chosen later.
					String s = fromBean + "." + beanPropertyName;
					groupByPart += "".equals(groupByPart) ? s : ", " + s;
					countQuerySelectPart += "".equals(countQuerySelectPart) ? s : ", " + s;
					++groupByFieldCounter;
					s += " as " + fieldName;
					selectPart += "".equals(selectPart) ? s : ", " + s;
				}
			}
		} else {
			// The select list starts with the root alias, and each join created below appends its
			// alias, so joined entities are fetched together.
			String selectFullBeans = beanName;
			List outputs = computeOutputColumns(req);
			Map<String, Object> subSelects = null;
			int beanNameCounter = 1;
			Iterator i = getFields().iterator();
			while (i.hasNext()) {
				String beanPropertyName;
				String s;
				String fromBean;
				String fromBeanFull;
				Object fieldObject = i.next();
				DSField field = (DSField) fieldObject;
				// With outputs set, only listed fields are considered; with no outputs, every
				// field takes part.
				boolean fieldRequested = (outputs != null && outputs.contains(field.getName()));
				beanPropertyName = field.getBeanPropertyName();
				fromBeanFull = beanName;
				fromBean = beanName;
				if (fieldRequested || outputs == null)
					if (beanPropertyName.indexOf('.') > 0) {
						// A dotted field with a summaryFunction becomes a correlated subselect.
						// With "max" on "orders.date", field lastOrder gives "(select
						// max(orders1.date) from _Customer.orders orders1) as lastOrder".
						if (field.getProperty("summaryFunction") != null) {
							String functionName = field.getProperty("summaryFunction");
							// FIRST has no JPQL aggregate, so it is written as MIN.
							if ("FIRST".equals(functionName.toUpperCase()))
								functionName = "MIN";
							if (supportsSummaryFunction(functionName)) {
								String subFromBean = null;
								String subFromPart = null;
								while (beanPropertyName.indexOf('.') > 0) {
									String pathPart = beanPropertyName.substring(0, beanPropertyName.indexOf('.'));
									if (subFromBean == null) {
										subFromBean = beanName + "." + pathPart;
									} else {
										subFromBean += "." + pathPart;
									}
									pathPart += beanNameCounter++;
									if (subFromPart == null) {
										subFromPart = subFromBean + " " + pathPart;
									} else {
										subFromPart += " left outer join " + subFromBean + " " + pathPart;
									}
									subFromBean = pathPart;
		
									beanPropertyName = beanPropertyName.substring(beanPropertyName.indexOf('.') + 1);
								}
								if (subSelects == null) {
									subSelects = new HashMap<String, Object>();
								}
								subSelects.put(field.getName(),
										"(select " + functionName + "(" + subFromBean + "." + beanPropertyName + ") from "
												+ subFromPart + ") as " + field.getName());
							} else {
								getLogger().log(2, 2, "Function name: '" + functionName
										+ "' specified in summaryFunction attribute for field '" + getName() + "."
										+ field.getName() + "' is not supported by this type of data source. Skipping.");
							}
						}
						if (subSelects == null || !subSelects.containsKey(field.getName())) {
							// Joins are added unless the field sets useJoin to false, and only for
							// persistent fields.
							if (field.get("useJoin") == null || field.getBoolean("useJoin")) {
								if (isFieldPersistent(field.getName())) {
									while (beanPropertyName.indexOf('.') > 0) {
										String pathPart = beanPropertyName.substring(0, beanPropertyName.indexOf('.'));
										fromBeanFull += "." + pathPart;
										fromBean += "." + pathPart;
										if (!fromBeans.containsKey(fromBeanFull)) {
											pathPart += beanNameCounter++;
											fromBeans.put(fromBeanFull, pathPart);
											selectFullBeans += ", " + pathPart;
											fromPart += " left outer join " + fromBean + " " + pathPart;
											fromBean = pathPart;
										} else {
											fromBean = fromBeans.get(fromBeanFull);
										}
		
										beanPropertyName = beanPropertyName.substring(beanPropertyName.indexOf('.') + 1);
									}
								}
							}
						}
					} else if (fieldRequested) {
						// A requested plain field is selected under its field name, for example
						// "_Order.status as status".
						s = null;
						if (subSelects != null && subSelects.containsKey(field.getName())) {
							s = (String) subSelects.get(field.getName());
						} else {
							s = fromBean + "." + beanPropertyName + " as " + field.getName();
						}
						selectPart += "".equals(selectPart) ? s : ", " + s;
					}
			}
			// When no individual column was selected, the query returns whole entities plus any
			// subselects, and the subselect names are stored on the request so executeFetch can
			// map the trailing columns; both loops walk the same unmodified HashMap, so the orders
			// match.
			if ("".equals(selectPart)) {
				selectPart += selectFullBeans;
				if (subSelects != null) {
					for (String fieldName : subSelects.keySet()) {
						selectPart += ", " + subSelects.get(fieldName);
					}
					req.setSummaryFunctionFields(new ArrayList<String>(subSelects.keySet()));
				}
			}
		}
		int parameterCounter = 0;
		List parameterNames = new ArrayList();
		List parameters = new ArrayList();
		List beanParametersTypes = new ArrayList();
		Map<String, Object> criteria = req.getCriteria();
		if (criteria != null) {
			// Simple criteria: each key is a field name and each value is either a single value or
			// a list.
			if (!isAdvancedCriteria(criteria)) {
				for (String fieldName : criteria.keySet()) {
					// Unknown and non-persistent fields are skipped with a warning instead of
					// failing the query.
					DSField field = getField(fieldName);
					if (field == null) {
						getLogger().log(2, 2,
								"Field name: '" + fieldName + "' specified in criteria is not defined in data source. Skipping.");
						continue;
					} else if (!isFieldPersistent(field.getName())) {
						getLogger().log(2, 2,
								"Field name: '" + field.getName() + "' specified in criteria is non-persistent. Skipping.");
						continue;
					}
					RelationFieldInfo relationFieldInfo = relationFields.get(fieldName);
					String aliasedPropertyName = getAliasedPropertyName(fieldName);
					String propertyName = field.getBeanPropertyName();
					Object value = criteria.get(fieldName);
					Class propertyType = null;
					Exception propertyTypeException = null;
					try {
						propertyType = DataUtils.getPropertyType(beanClass, propertyName);
					} catch (Exception ex) {
						propertyTypeException = ex;
					}
					// Fields included from another datasource take their type from the last
					// datasource in the includeFrom chain.
					if (propertyType == null && includeFromFields.containsKey(fieldName)) {
						IncludeFromDefinition includeFrom = IncludeFromDefinition.create(dataSourceManager, includeFromFields.get(fieldName), req);
						while (includeFrom.getTargetIncludeFrom() != null) {
							includeFrom = includeFrom.getTargetIncludeFrom();
						}
						IJPADataSource includeFromDS = (IJPADataSource)includeFrom.getDataSource();
						try {
							propertyType = DataUtils.getPropertyType(includeFromDS.getBeanClass(),
									includeFrom.getIncludedFieldName());
						} catch (Exception ex) {
							propertyTypeException = ex;
						}
					}
					// Multiple relation fields take the type of the related datasource's related
					// field, so values are cast to key types.
					if (field.isMultiple() && relationFieldInfo != null) {
						JPA2DataSource relatedDS = (JPA2DataSource)dataSourceManager
								.getDataSource(relationFieldInfo.getRelatedDSName(), null);
						propertyType = DataUtils.getPropertyType(relatedDS.beanClass,
								relationFieldInfo.getRelatedFieldName());
					}
					// Without a type the value cannot be cast, and createQuery returns null
					// instead of a query pair.
					if (propertyType == null) {
						getLogger().log(2, 2,
								"Failed to detect type for field: '" + fieldName + "' specified in criteria. Skipping.",
								propertyTypeException);
						return null;
					} else if (value == null) {
						wherePart += ("".equals(wherePart) ? "" : " and ");
						if (relationFieldInfo != null && relationFieldInfo.isMultiple())
							wherePart += aliasedPropertyName + " is empty";
						else
							wherePart += aliasedPropertyName + " is null";
					} else if (value instanceof Iterable) {
						Iterable valueList = (Iterable) value;
						boolean hasNulls = false;
						JPA2DataSource relatedDS = null;
						DSField relatedField = null;
						String relatedpropertyName = null;
						Class relatedPropertyType = null;
						if (relationFieldInfo != null) {
							relatedDS = (JPA2DataSource)dataSourceManager.getDataSource(relationFieldInfo.getRelatedDSName(), null);
							relatedField = relatedDS.getField(relationFieldInfo.getRelatedFieldName());
							relatedpropertyName = relatedField.getBeanPropertyName();
							relatedPropertyType = DataUtils.getPropertyType(relatedDS.beanClass, relatedpropertyName);
						}
						String wherePartList = "";
						Iterator i = valueList.iterator();
						while (i.hasNext()) {
							Object typedParameterValue;
							Object singleValue = i.next();
							typedParameterValue = null;
							// Relation list values are joined with commas for use inside an
							// "exists (select ... in (...))" subquery; nulls only set the hasNulls
							// flag.
							if (relationFieldInfo != null) {
								if (singleValue == null) {
									hasNulls = true;
									continue;
								} else if (relationFieldInfo.isObjectEncapsulated()) {
									// Encapsulated relation values arrive as maps and are turned
									// into related entity instances to compare by identity.
									typedParameterValue = relatedDS.beanClass
											.newInstance();
									DataUtils.setProperties(dataSourceManager, (Map) singleValue,
											typedParameterValue);
									beanParametersTypes.add(relatedDS.beanClass);
									wherePartList += ("".equals(wherePartList) ? "" : ", ") + ":p" + parameterCounter;
									parameterNames.add("p" + parameterCounter++);
									parameters.add(typedParameterValue);
									continue;
								} else {
									try {
										typedParameterValue = DataUtils.castValue(singleValue, relatedPropertyType, this);
										beanParametersTypes.add(relatedPropertyType);
										wherePartList += ("".equals(wherePartList) ? "" : ", ") + ":p" + parameterCounter;
										parameterNames.add("p" + parameterCounter++);
										parameters.add(typedParameterValue);
									} catch (Exception ex) {
										getLogger().log(2, 2,
												"Failed to cast value for field '" + fieldName
														+ "'.\n" + ex.getMessage() + "\nSkipping.");
										continue;
									}
								}
							} else {
								try {
									typedParameterValue = DataUtils.castValue(singleValue, propertyType, this);
									// Values that cast to null count as nulls, so they add an "is
									// null" alternative rather than a parameter.
									if (typedParameterValue == null) {
										hasNulls = true;
										continue;
									}
									wherePartList += ("".equals(wherePartList) ? "" : " or ")
											+ (aliasedPropertyName + " = :p" + parameterCounter);
									parameterNames.add("p" + parameterCounter++);
									parameters.add(typedParameterValue);
									beanParametersTypes.add(propertyType);
								} catch (Exception ex) {
									getLogger().log(2, 2, "Failed to cast value for field '"
											+ fieldName + "'.\n" + ex.getMessage() + "\nSkipping.");
								}
							}
						}
						wherePart += "".equals(wherePart) ? "" : " and ";
						// Once the list pieces are collected, the clause form depends on whether
						// any non-null values survived, whether nulls were present, and whether
						// the field is a relation.
						if (!"".equals(wherePartList)) {
							if (hasNulls) {
								if (relationFieldInfo != null)
									if (relationFieldInfo.isObjectEncapsulated())
										wherePart += "(exists (select " + relatedDS.beanName + " from "
												+ aliasedPropertyName + " " + relatedDS.beanName + " where " + relatedDS.beanName + " in ("
												+ wherePartList + ")) or " + aliasedPropertyName + " is empty)";
									else
										wherePart += "(exists (select " + relatedDS.beanName + " from "
												+ aliasedPropertyName + " " + relatedDS.beanName + " where " + relatedDS.beanName + "."
												+ relatedpropertyName + " in (" + wherePartList + ")) or "
												+ aliasedPropertyName + " is empty)";
								else
									wherePart += "(" + wherePartList + " or " + aliasedPropertyName + " is null)";
							} else {
								if (relationFieldInfo != null)
									if (relationFieldInfo.isObjectEncapsulated())
										wherePart += "(exists (select " + relatedDS.beanName + " from "
												+ aliasedPropertyName + " " + relatedDS.beanName + " where " + relatedDS.beanName + " in ("
												+ wherePartList + ")) and " + aliasedPropertyName + " is not empty)";
									else
										wherePart += "(exists (select " + relatedDS.beanName + " from "
												+ aliasedPropertyName + " " + relatedDS.beanName + " where " + relatedDS.beanName + "."
												+ relatedpropertyName + " in (" + wherePartList + ")) and "
												+ aliasedPropertyName + " is not empty)";
								else
									wherePart += "((" + wherePartList + ") and " + aliasedPropertyName + " is not null)";
							}
						} else {
							// No usable values: relations test "is empty", nulls test "is null",
							// and otherwise the constant-false "1=2" is added.
							if (hasNulls) {
								if (relationFieldInfo != null)
									wherePart += "(" + aliasedPropertyName + " is empty)";
								else
									wherePart += "(" + aliasedPropertyName + " is null)";
							} else {
								if (relationFieldInfo != null)
									wherePart += "(" + aliasedPropertyName + " is empty)";
								else
									wherePart += "1=2";
							}
						}
					} else if (DataUtils.isTextType(propertyType) && relationFieldInfo == null) {
						// SUBSTRING matching uses a lower-case LIKE. The value "50%" becomes the
						// parameter "%50~%%", so the user's percent sign is matched literally.
						if (TextMatchStyle.SUBSTRING.getValue().equals(req.getTextMatchStyle())
								&& !field.shouldIgnoreTextMatchStyle()) {
							wherePart += "".equals(wherePart) ? "" : " and ";
							wherePart += ("(lower("
									+ aliasedPropertyName
									+ ") like :p"
									+ (parameterCounter)
									+ " escape '" + ESCAPE_CHARACTER + "')");
							parameterNames.add("p" + parameterCounter++);
							parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER).toLowerCase() + "%");
							beanParametersTypes.add(propertyType);
						} else if (TextMatchStyle.STARTS_WITH.getValue().equals(req.getTextMatchStyle()) && !field.shouldIgnoreTextMatchStyle()) {
							wherePart += "".equals(wherePart) ? "" : " and ";
							wherePart += ("(lower("
									+ aliasedPropertyName
									+ ") like :p"
									+ (parameterCounter)
									+ " escape '" + ESCAPE_CHARACTER + "')");
							parameterNames.add("p" + parameterCounter++);
							parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER).toLowerCase() + "%");
							beanParametersTypes.add(propertyType);
						} else {
							Object typedParameterValue = null;
							try {
								typedParameterValue = DataUtils.castValue(value, propertyType, this);
							} catch (Exception ex) {
								getLogger().log(2, 2, "Failed to cast value for field '"
										+ fieldName + "'.\n" + ex.getMessage() + "\nSkipping.");
							}
							wherePart += "".equals(wherePart) ? "" : " and ";
							wherePart += "(";
							// Exact matching is case-insensitive unless the request asks for
							// EXACT_CASE, or the field ignores the text match style and
							// ignoreTextMatchStyleCaseSensitive is "true".
							boolean caseSensitive = TextMatchStyle.EXACT_CASE.getValue().equals(req.getTextMatchStyle());
							if (!caseSensitive) {
								caseSensitive = field.shouldIgnoreTextMatchStyle()
										&& "true".equals(getConfig().get("ignoreTextMatchStyleCaseSensitive"));
							}
							if (!caseSensitive)
								wherePart += "lower(";
							
							wherePart += aliasedPropertyName;
							
							if (!caseSensitive)
								wherePart += ") = lower(";
							else
								wherePart += " = ";
							
							// Gives "(lower(_Order.name) = lower(:p0))" when case-insensitive and
							// "(_Order.name = :p0)" when case-sensitive.
							wherePart += ":p" + parameterCounter + ")";
							
							if (!caseSensitive)
								wherePart += ")";
							parameterNames.add("p" + parameterCounter++);
							parameters.add(typedParameterValue);
							beanParametersTypes.add(propertyType);
						}
					} else if (DataUtils.isNumberType(propertyType) && relationFieldInfo == null) {
						// Number fields use LIKE only for non-Number values, unless
						// jpa.substring.numeric.criteria is enabled; the column is converted with
						// concat(x,'') and the parameter is bound as a String.
						if (TextMatchStyle.SUBSTRING.getValue().equals(req.getTextMatchStyle())
								&& !field.shouldIgnoreTextMatchStyle().equals(Boolean.TRUE)
								&& (!(value instanceof Number) ||
										config.getBoolean("jpa.substring.numeric.criteria", false))) {
							wherePart += "".equals(wherePart) ? "" : " and ";
							wherePart += "(lower(concat(" + aliasedPropertyName + ",''))" + " like :p" + parameterCounter
									+ " escape '" + ESCAPE_CHARACTER + "')";
							parameterNames.add("p" + parameterCounter++);
							parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
							beanParametersTypes.add(String.class);
						} else if (TextMatchStyle.STARTS_WITH.getValue().equals(req.getTextMatchStyle()) &&
								!field.shouldIgnoreTextMatchStyle().equals(Boolean.TRUE) &&
								(!(value instanceof Number) ||
										config.getBoolean("jpa.substring.numeric.criteria", false))) {
							wherePart += "".equals(wherePart) ? "" : " and ";
							wherePart += "(lower(concat(" + aliasedPropertyName + ",''))" + " like :p" + parameterCounter
									+ " escape '" + ESCAPE_CHARACTER + "')";
							parameterNames.add("p" + parameterCounter++);
							parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
							beanParametersTypes.add(String.class);
						} else {
							Object typedParameterValue = null;
							try {
								typedParameterValue = DataUtils.castValue(value, propertyType, this);
							} catch (Exception ex) {
								getLogger().log(2, 2, "Failed to cast value for field '"
										+ fieldName + "'.\n" + ex.getMessage() + "\nSkipping.");
							}
							// Otherwise numbers use plain equality; a failed cast is logged and
							// binds a null parameter.
							wherePart += "".equals(wherePart) ? "" : " and ";
							wherePart += aliasedPropertyName + " = " + ":p" + parameterCounter;
							parameterNames.add("p" + parameterCounter++);
							parameters.add(typedParameterValue);
							beanParametersTypes.add(propertyType);
						}
					} else if (relationFieldInfo != null && field.isMultiple()) {
						Object typedParameterValue = null;
						try {
							typedParameterValue = DataUtils.castValue(value, propertyType, this);
						} catch (Exception ex) {
							getLogger().log(2, 2, "Failed to cast value for field '"
									+ fieldName + "'.\n" + ex.getMessage() + "\nSkipping.");
						}
						// A single value on a multiple relation is rewritten as an inSet
						// criterion, and the parameter counter continues from where that fragment
						// stopped.
						Map inSetCriteria = new HashMap();
						inSetCriteria.put("fieldName", field.getName());
						inSetCriteria.put("operator", "inSet");
						inSetCriteria.put("value", typedParameterValue);
						CriteriaPart criteriaPart = parseAdvancedCriteria(inSetCriteria, parameterCounter, req);
						if (criteriaPart != null) {
							wherePart += ("".equals(wherePart) ? "" : " and ") + criteriaPart.wherePart;
							parameterCounter = criteriaPart.nextParameterNumber;
							parameterNames.addAll(criteriaPart.parameterNames);
							parameters.addAll(criteriaPart.parameters);
							beanParametersTypes.addAll(criteriaPart.beanParameterTypes);
						}
					} else {
						String fieldType = field.getType();
						// Temporal fields given a non-Date value get the constant-false "1=2"
						// unless jpa.temporal.fields.require.date.criteria is turned off.
						if ("date".equals(fieldType) || "time".equals(fieldType) || "datetime".equals(fieldType)) {
							if (!(value instanceof Date)
									&& config.getBoolean("jpa.temporal.fields.require.date.criteria", true)) {
								wherePart += "".equals(wherePart) ? "" : " and ";
								wherePart += "1=2";
							}
						} else {
							Object typedParameterValue = null;
							// Encapsulated single relations compare against an entity built from
							// the criteria map.
							if (relationFieldInfo != null && relationFieldInfo.isObjectEncapsulated()) {
								JPA2DataSource relatedDS = (JPA2DataSource)dataSourceManager
										.getDataSource(relationFieldInfo.getRelatedDSName(), null);
								typedParameterValue = relatedDS.beanClass
										.newInstance();
								DataUtils.setProperties(dataSourceManager, (Map) value, typedParameterValue);
								wherePart += "".equals(wherePart) ? "" : " and ";
								wherePart += aliasedPropertyName + " = :p" + parameterCounter;
								parameterNames.add("p" + parameterCounter++);
								parameters.add(typedParameterValue);
								beanParametersTypes.add(propertyType);
								continue;
							}
							try {
								// Everything else is an equality test on the cast value; a failed
								// cast skips the field.
								typedParameterValue = DataUtils.castValue(value, propertyType, this);
								wherePart += "".equals(wherePart) ? "" : " and ";
								wherePart += aliasedPropertyName + " = :p" + parameterCounter;
								parameterNames.add("p" + parameterCounter++);
								parameters.add(typedParameterValue);
								beanParametersTypes.add(propertyType);
							} catch (Exception ex) {
								getLogger().log(2, 2, "Failed to cast value for field '"
										+ fieldName + "'.\n" + ex.getMessage() + "\nSkipping.");
							}
						}
					}
				}
			} else {
				// Strict mode is read from the criteria first and then from the datasource
				// property, and defaults to false.
				strictSQLFiltering = false;
				Object strictMode = criteria.get("strictSQLFiltering");
				if (strictMode == null)
					strictMode = getProperty("strictSQLFiltering");
				if (strictMode != null)
					strictSQLFiltering = (Boolean) DataUtils.castValue(strictMode, Boolean.class);
				// Numbering starts at p0, because advanced criteria replace the simple-criteria
				// path entirely.
				CriteriaPart criteriaPart = parseAdvancedCriteria(criteria, 0, req);
				if (criteriaPart != null) {
					wherePart = criteriaPart.wherePart;
					parameterNames.addAll(criteriaPart.parameterNames);
					parameters.addAll(criteriaPart.parameters);
					beanParametersTypes.addAll(criteriaPart.beanParameterTypes);
				}
			}
		}
		List<String> sortBy = req.getSortByFields();
		for (String fieldName : sortBy) {
			// A leading "-" marks descending order; "-total" sorts by total descending.
			DSField field = getField(fieldName.startsWith("-") ? fieldName.substring(1) : fieldName);
			if (field == null) {
				getLogger().log(2, 2,
						"Field name: '" + fieldName + "' specified in sort-by is not defined in data source. Skipping.");
				continue;
			}
			String aliasedPropertyName = getAliasedPropertyName(field.getName());
			String summaryFunction = null;
			if (req.getSummaryFunctions() != null) {
				SummaryFunctionType function = req.getSummaryFunctions().get(field.getName());
				if (function != null)
					summaryFunction = function.getFunctionName();
			}
			if (summaryFunction == null)
				summaryFunction = field.getProperty("summaryFunction");
			// Aggregated sort fields are wrapped in their function, so "-total" with SUM gives
			// "sum(_Order.total) desc".
			if (summaryFunction != null && !"".equals(summaryFunction.trim())) {
				if ("FIRST".equals(summaryFunction.toUpperCase()))
					summaryFunction = "MIN";
				aliasedPropertyName = summaryFunction.toLowerCase() + "(" + aliasedPropertyName + ")";
			}
			orderByPart += "".equals(orderByPart) ? "" : ", ";
			if (fieldName.startsWith("-"))
				orderByPart += aliasedPropertyName + " desc";
			else {
				orderByPart += aliasedPropertyName;
			}
		}
		// Final data query, for example "select _Order from Order _Order  left outer join
		// _Order.customer customer1".
		String qStr = "select " + selectPart + " from " + (useQualifiedClassName ? beanClass.getName() : beanClass.getSimpleName()) + " " + beanName + " "
				+ fromPart;
		boolean skipRowCount = false;
		Map opBinding = getOperationBinding(req);
		if (opBinding != null) {
			// An operation binding can set skipRowCount to suppress the count query.
			skipRowCount = DataUtils.getBoolean(opBinding, "skipRowCount", skipRowCount);
		}
		String qCountStr = null;
		if (!skipRowCount) {
			if (req.isSummary()) {
				// One group field is counted with count(distinct x). Several group fields give a
				// grouped query whose row count executeFetch uses. With no group field, no count
				// query is built.
				if (groupByFieldCounter == 1) {
					qCountStr = "select count(distinct " + countQuerySelectPart + ") from ";
					qCountStr += (useQualifiedClassName ? beanClass.getName() : beanClass.getSimpleName()) + " " + beanName + " " + fromPart;
				} else if (groupByFieldCounter > 1) {
					qCountStr = "select " + groupByPart + " from ";
					qCountStr += (useQualifiedClassName ? beanClass.getName() : beanClass.getSimpleName()) + " " + beanName + " " + fromPart + " group by " + groupByPart;
				}
			} else {
				// Plain fetches count root entities over the same joins and where clause.
				qCountStr = "select count(" + beanName + ") from ";
				qCountStr += (useQualifiedClassName ? beanClass.getName() : beanClass.getSimpleName()) + " " + beanName + " " + fromPart;
			}
		}
		// The where clause goes into both queries, while group by and order by go only into the
		// data query.
		if (!"".equals(wherePart)) {
			qStr += " where " + wherePart;
			if (qCountStr != null)
				qCountStr += " where " + wherePart;
		}
		if (!"".equals(groupByPart))
			qStr += " group by " + groupByPart;
		if (!"".equals(orderByPart))
			qStr += " order by " + orderByPart;
		getLogger().log(4, 4, "Query string: " + qStr);
		
		// Recorded after the query string is complete, so getJPQLClause returns exactly what was
		// sent.
		createQueryClauses.put(JPQLClauseType.Select.toString(), selectPart);
		createQueryClauses.put(JPQLClauseType.From.toString(), fromPart);
		createQueryClauses.put(JPQLClauseType.Where.toString(), wherePart);
		createQueryClauses.put(JPQLClauseType.Group.toString(), groupByPart);
		createQueryClauses.put(JPQLClauseType.Order.toString(), orderByPart);
		createQueryClauses.put(JPQLClauseType.All.toString(), qStr);
		createQueryClauses.put("Parameters", parameters);

		Query q = m_entityManager.createQuery(qStr);
		Query qCount = qCountStr == null ? null : m_entityManager.createQuery(qCountStr);
		for (int i = 0; i < parameters.size(); i++) {
			String parameterName = (String) parameterNames.get(i);
			Object parameterValue = parameters.get(i);
			Class beanParameterType = (Class) beanParametersTypes.get(i);
			// Each parameter is cast to its recorded type and bound under the same name to both
			// queries.
			Object typedParameterValue = DataUtils.castValue(parameterValue, beanParameterType, this);
			q.setParameter(parameterName, typedParameterValue);
			if (qCount != null)
				qCount.setParameter(parameterName, typedParameterValue);
			getLogger().log(4, 4,
					"Parameter " + parameterName + ": " + typedParameterValue);
		}
		Query[] ret = { q, qCount };
		return ret;
	}

	@Override
	public boolean supportsSummaryFunction(String functionName) {
		if (functionName == null)
			return false;
		// Case-insensitive: "avg" and "AVG" both match; null is never supported.
		return supportedSummaryFunctions.contains(functionName.toUpperCase());
	}

	private List transformQueryResult(List results, List fields) {
		List resultObjects = new ArrayList();
		Iterator i = results.iterator();
		while (i.hasNext()) {
			Object singleResult = i.next();
			Map record = new HashMap();
			// Columns are mapped by position: fields [region, total] and row ["EU", 120] give
			// {region: "EU", total: 120}; a non-array row goes under the first field.
			if (singleResult != null && singleResult.getClass().isArray()) {
				Object[] arrayResult = (Object[]) singleResult;
				for (int y = 0; y < arrayResult.length; y++)
					record.put(fields.get(y), arrayResult[y]);
			} else {
				record.put(fields.get(0), singleResult);
			}
			resultObjects.add(record);
		}
		return resultObjects;
	}

	/**
	 * Returns false for jpa 'tableField' definitions which correspond to java
	 * fields that will not be persisted via the JPA API because they are
	 * declared final, static or transient. Fields not listed there count as
	 * persistent when they are relation fields or have a value XPath.
	 */
	protected boolean isFieldPersistent(String fieldName) {
		if (fieldName == null)
			return false;
		// The first extended entry with this name decides: it is persistent unless it is final,
		// static or transient.
		Iterator iterator = extendedConfigFields.iterator();
		while (iterator.hasNext()) {
			Map field = (Map) iterator.next();
			if (fieldName.equals(field.get("name"))) {
				if (!Boolean.TRUE.equals(field.get("extIsFinal")) && !Boolean.TRUE.equals(field.get("extIsStatic"))
						&& !Boolean.TRUE.equals(field.get("extIsTransient")))
					return true;
				return false;
			}
		}
		// Fields without an extended entry are persistent when they are relations or have a value
		// XPath.
		if (relationFields.get(fieldName) != null)
			return true;
		DSField dsField = getField(fieldName);
		if (dsField != null) {
			String xPath = dsField.getValueXPath();
			if (xPath != null)
				return true;
		}
		return false;
	}

	/**
	 * Translates one advanced criterion (and its sub-criteria) into a JPQL where part with named parameters.
	 */
	private CriteriaPart parseAdvancedCriteria(Map<String, Object> criteria, int nextParameterNumber, DSRequest request) throws Exception {

		// A criterion without an operator is dropped, so the enclosing and/or ignores it.
		Object operator = criteria.get("operator");

		if (operator == null) {
			getLogger().log(2, 2, "Found criterion with a null operator. Skipping.");
			return null;
		}

		CriteriaPart criteriaPart = new CriteriaPart();
		// Starts numbering where the caller stopped, so names stay unique across the whole where
		// clause.
		criteriaPart.nextParameterNumber = nextParameterNumber;

		String op = operator.toString();

		String fieldName = null;
		try {
			// A missing fieldName makes toString throw, which leaves fieldName null; logical
			// operators do not need it.
			fieldName = criteria.get("fieldName").toString();
		} catch (Exception e) {
			//fieldName stays null when it is not given
		}

		Object subCriteria = criteria.get("criteria");

		if ("not".equalsIgnoreCase(op)) {

			if (subCriteria == null) {
				getLogger().log(2, 2, "Found criterion '" + op + "' with no defined sub-criteria. Skipping.");
				return null;
			}

			// "not" over a list negates the OR of its items: not [a, b] gives "not ((a or b))".
			// When every item is dropped, the result is null.
			if (subCriteria instanceof Iterable) {
				Map newCriteria = new HashMap(criteria);
				newCriteria.put("operator", "or");

				criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber, request);

				if (criteriaPart != null)
					criteriaPart.wherePart = "not (" + criteriaPart.wherePart + ")";
			} else {
				getLogger().log(2, 2, "Found criterion '" + op + "' with sub-criteria that is not instance of Iterable.\n" +
						"Returning predicate '1=2' (always false).");
				// Sub-criteria that are not a list make the whole criterion false.
				criteriaPart.wherePart = "1=2";
			}

			return criteriaPart;
		}

		if ("or".equalsIgnoreCase(op)) {

			if (subCriteria == null) {
				getLogger().log(2, 2, "Found criterion '" + op + "' with no defined sub-criteria. Skipping.");
				return null;
			}

			if (subCriteria instanceof Iterable) {

				List<CriteriaPart> restrictions = new ArrayList<>();
				Iterator i = ((Iterable) subCriteria).iterator();
				while (i.hasNext()) {
					Object criterion = i.next();

					if (criterion instanceof Map) {
						// Each sub-criterion continues the parameter numbering of the previous
						// one, so the fragments can be concatenated safely.
						CriteriaPart restriction = parseAdvancedCriteria((Map<String, Object>) criterion, criteriaPart.nextParameterNumber, request);

						if (restriction != null) {
							restrictions.add(restriction);
							criteriaPart.nextParameterNumber = restriction.nextParameterNumber;
						}
					} else
						getLogger().log(2, 2, "Found sub-criterion that is not instance of Map in criterion '" + op + "'. Skipping.");
				}

				// Joins the surviving fragments; or [status equals "open", qty greaterThan 5]
				// gives "(_Order.status = :p0 and _Order.status is not null or (_Order.qty > :p1
				// and _Order.qty is not null))".
				if (restrictions.size() > 0) {
					for (CriteriaPart restriction: restrictions) {
						if (!"".equals(criteriaPart.wherePart))
							criteriaPart.wherePart += " or ";

						criteriaPart.wherePart += restriction.wherePart;
						criteriaPart.parameterNames.addAll(restriction.parameterNames);
						criteriaPart.parameters.addAll(restriction.parameters);
						criteriaPart.beanParameterTypes.addAll(restriction.beanParameterTypes);
					}
					criteriaPart.wherePart = "(" + criteriaPart.wherePart + ")";
					return criteriaPart;
				} else {
					// With no surviving sub-criteria, null tells the parent to drop this group
					// entirely.
					return null;
				}
			} else {
				getLogger().log(2, 2, "Found criterion '" + op + "' with sub-criteria that is not instance of Iterable.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart = "1=2";
				return criteriaPart;
			}
		}

		if ("and".equalsIgnoreCase(op)) {

			if (subCriteria == null) {
				getLogger().log(2, 2, "Found criterion '" + op + "' with no defined sub-criteria. Skipping.");
				return null;
			}

			if (subCriteria instanceof Iterable) {

				List<CriteriaPart> restrictions = new ArrayList<>();
				Iterator i = ((Iterable) subCriteria).iterator();
				while (i.hasNext()) {
					Object criterion = i.next();

					if (criterion instanceof Map) {
						CriteriaPart restriction = parseAdvancedCriteria((Map<String, Object>) criterion, criteriaPart.nextParameterNumber, request);

						if (restriction != null) {
							restrictions.add(restriction);
							criteriaPart.nextParameterNumber = restriction.nextParameterNumber;
						}
					} else
						getLogger().log(2, 2, "Found sub-criterion that is not instance of Map in criterion '" + op + "'. Skipping.");
				}

				if (restrictions.size() > 0) {
					for (CriteriaPart restriction: restrictions) {
						if (!"".equals(criteriaPart.wherePart))
							criteriaPart.wherePart += " and ";

						criteriaPart.wherePart += restriction.wherePart;
						criteriaPart.parameterNames.addAll(restriction.parameterNames);
						criteriaPart.parameters.addAll(restriction.parameters);
						criteriaPart.beanParameterTypes.addAll(restriction.beanParameterTypes);
					}
					// Same as "or", with " and " between the fragments.
					criteriaPart.wherePart = "(" + criteriaPart.wherePart + ")";
					return criteriaPart;
				} else {
					return null;
				}
			} else {
				getLogger().log(2, 2, "Found criterion '" + op + "' with sub-criteria that is not instance of Iterable.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart = "1=2";
				return criteriaPart;
			}
		}

		//ignore 'regexp' criteria
		if (("regexp".equalsIgnoreCase(op) || "iregexp".equalsIgnoreCase(op))) {
			// Regular expression operators produce no predicate, so they do not restrict the
			// result.
			return null;
		}

		// All remaining operators test a field, so a criterion without one is dropped.
		if (fieldName == null) {
			getLogger().log(2, 2, "Found criterion '" + op + "' with no field specified. Skipping.");
			return null;
		}

		DSField field = getField(fieldName);

		if (field == null) {
			getLogger().log(2, 2, "Field name: '" + fieldName + "' specified in criteria is not defined in data source. Skipping.");
			return null;
		}

		if (!isFieldPersistent(field.getName())) {
			getLogger().log(2, 2, "Field name: '" + field.getName() + "' specified in criteria is non-persistent. Skipping.");
			return null;
		}

		RelationFieldInfo relationFieldInfo = relationFields.get(fieldName);

		JPA2DataSource relatedDS = null;
		DSField relatedField = null;
		String relatedpropertyName = null;
		Class relatedPropertyType = null;

		if (relationFieldInfo != null) {
			relatedDS = (JPA2DataSource)dataSourceManager.getDataSource(relationFieldInfo.getRelatedDSName(), null);
			relatedField = relatedDS.getField(relationFieldInfo.getRelatedFieldName());
			relatedpropertyName = relatedField.getBeanPropertyName();
			// For relations, the related key's type is used later for casting values in inSet.
			relatedPropertyType = DataUtils.getPropertyType(relatedDS.beanClass, relatedpropertyName);
		}

		String aliasedPropertyName = getAliasedPropertyName(fieldName);
		String propertyName = field.getBeanPropertyName();

		Class propertyType = null;
		Exception propertyTypeException = null;
		try {
			propertyType = DataUtils.getPropertyType(beanClass, propertyName);
		} catch (Exception ex) {
			propertyTypeException = ex;
		}

		//try to get property type for field that is included from related data source
		if (propertyType == null && includeFromFields.containsKey(fieldName)) {
			IncludeFromDefinition includeFrom = IncludeFromDefinition.create(dataSourceManager, includeFromFields.get(fieldName), request);
			while (includeFrom.getTargetIncludeFrom() != null) {
				includeFrom = includeFrom.getTargetIncludeFrom();
			}
			IJPADataSource includeFromDS = (IJPADataSource)includeFrom.getDataSource();
			try {
				propertyType = DataUtils.getPropertyType(includeFromDS.getBeanClass(), includeFrom.getIncludedFieldName());
			} catch (Exception ex) {
				propertyTypeException = ex;
			}
		}

		if (propertyType == null) {
			getLogger().log(2, 2, "Failed to detect type for field: '" + fieldName + "' specified in criteria. Skipping.", propertyTypeException);
			return null;
		}

		//collection property without relation: the related data source is taken from the field 'type'
		if (Collection.class.isAssignableFrom(propertyType) && relationFieldInfo == null) {
			IDataSource typeDS = dataSourceManager.getDataSource(field.getType(), null);
			if (typeDS == null) {
				getLogger().log(2, 2,
						"In order to filter against '" + field.getName() + "' field 'type' attribute must be declared pointing to related data source. Skipping.");
				return null;
			}
			if (!(typeDS instanceof JPA2DataSource)) {
				getLogger().log(2, 2,
						"Related data source '" + field.getType() + "' for field '" + field.getName() + "' used " +
								"in criteria is not compatible with '" + getName() + "' data source. Skipping.");
				return null;
			}
			relatedDS = (JPA2DataSource)typeDS;
			relatedpropertyName = relatedDS.getPrimaryKey();
			relatedPropertyType = DataUtils.getPropertyType(relatedDS.beanClass, relatedpropertyName);
			relationFieldInfo = new RelationFieldInfo(fieldName, field.getType(), relatedDS.getName(), relatedpropertyName, false, true);
		}

		Object value = criteria.get("value");
		Object start = criteria.get("start");
		Object end = criteria.get("end");

		if ("equals".equalsIgnoreCase(op)) {

			// Mixing a Date with a non-Date makes "equals" match nothing: "x <> x" in strict mode,
			// otherwise "1=2 and x is not null".
			if (value != null)
				if ((Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) || (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass()))) {
					getLogger().log(2, 2, "Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName +
							"' with " + (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");

					if (strictSQLFiltering)
						//this will produce a query that returns no results
						criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName;
					else {
						//this will produce a query that returns no records
						criteriaPart.wherePart += "1=2 and " + aliasedPropertyName + " is not null";
					}

					return criteriaPart;
				}

			if (relationFieldInfo != null) {

				// Equality on a multiple relation means membership and is rewritten as inSet.
				if (relationFieldInfo.isMultiple()) {

					Map newCriteria = new HashMap(criteria);
					newCriteria.put("operator", "inSet");

					criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber, request);

					return criteriaPart;

				} else {

					// Encapsulated values are maps turned into entity instances, so the comparison
					// is by entity.
					if (relationFieldInfo.isObjectEncapsulated() && value != null) {

						Object typedParameterValue = relatedDS.beanClass.newInstance();
						DataUtils.setProperties(dataSourceManager, (Map)value, typedParameterValue);
						value = typedParameterValue;

					} else {

						try {
							value = DataUtils.castValue(value, propertyType, this);
						} catch (Exception ex) {
							getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());

							if (strictSQLFiltering)
								//this will produce a query that returns no results
								criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName;
							else {
								//this will produce a query that returns no records
								criteriaPart.wherePart += "1=2 and " + aliasedPropertyName + " is not null";
							}

							return criteriaPart;
						}
					}
				}

			} else {

				try {
					value = DataUtils.castValue(value, propertyType, this);
				} catch (Exception ex) {
					getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());

					if (strictSQLFiltering)
						//this will produce a query that returns no results
						criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName;
					else {
						//this will produce a query that returns no records
						criteriaPart.wherePart += "1=2 and " + aliasedPropertyName + " is not null";
					}

					return criteriaPart;
				}
			}

			// A null value compares with a null parameter in strict mode and uses "is null"
			// otherwise.
			if (value == null) {

				if (strictSQLFiltering) {
					criteriaPart.wherePart += aliasedPropertyName + " = :p" + criteriaPart.nextParameterNumber;

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				} else {
					criteriaPart.wherePart += aliasedPropertyName + " is null";
				}

			} else {

				// Gives "_Order.status = :p0 and _Order.status is not null" when not strict.
				criteriaPart.wherePart += aliasedPropertyName + " = :p" + criteriaPart.nextParameterNumber;

				criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
				criteriaPart.parameters.add(value);
				criteriaPart.beanParameterTypes.add(propertyType);

				if (!strictSQLFiltering) {
					//this will produce a query that returns no null values
					criteriaPart.wherePart += " and " + aliasedPropertyName + " is not null";
				}
			}

			return criteriaPart;

		} else if ("notEqual".equalsIgnoreCase(op)) {

			if (value != null)
				if ((Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) || (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass()))) {
					getLogger().log(2, 2, "Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName +
							"' with " + (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");

					// With mismatched Date types, "notEqual" matches everything: "x = x" (non-null
					// rows) in strict mode, otherwise "1=1 or x is null".
					if (strictSQLFiltering)
						//this will produce a query that returns all non-null records
						criteriaPart.wherePart = aliasedPropertyName + " = " + aliasedPropertyName;
					else {
						//this will produce a query that returns all records
						criteriaPart.wherePart += "1=1 or " + aliasedPropertyName + " is null";
					}

					return criteriaPart;
				}

			if (relationFieldInfo != null) {

				// Inequality on a multiple relation is rewritten as notInSet.
				if (relationFieldInfo.isMultiple()) {

					Map newCriteria = new HashMap(criteria);
					newCriteria.put("operator", "notInSet");

					criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber, request);

					return criteriaPart;

				} else {

					if (relationFieldInfo.isObjectEncapsulated() && value != null) {

						Object typedParameterValue = relatedDS.beanClass.newInstance();
						DataUtils.setProperties(dataSourceManager, (Map)value, typedParameterValue);
						value = typedParameterValue;

					} else {

						try {
							value = DataUtils.castValue(value, propertyType, this);
						} catch (Exception ex) {
							getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());

							if (strictSQLFiltering)
								//this will produce a query that returns all non-null records
								criteriaPart.wherePart = aliasedPropertyName + " = " + aliasedPropertyName;
							else {
								//this will produce a query that returns all records
								criteriaPart.wherePart += "1=1 or " + aliasedPropertyName + " is null";
							}

							return criteriaPart;
						}
					}
				}

			} else {

				try {
					value = DataUtils.castValue(value, propertyType, this);
				} catch (Exception ex) {
					getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());

					if (strictSQLFiltering)
						//this will produce a query that returns all non-null records
						criteriaPart.wherePart = aliasedPropertyName + " = " + aliasedPropertyName;
					else {
						//this will produce a query that returns all records
						criteriaPart.wherePart += "1=1 or " + aliasedPropertyName + " is null";
					}

					return criteriaPart;
				}
			}

			// In non-strict mode a null value selects the non-null rows.
			if (value == null) {

				if (strictSQLFiltering) {
					criteriaPart.wherePart += aliasedPropertyName + " <> :p" + criteriaPart.nextParameterNumber;

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				} else {
					criteriaPart.wherePart += aliasedPropertyName + " is not null";
				}

			} else {

				if (strictSQLFiltering) {
					criteriaPart.wherePart += aliasedPropertyName + " <> :p" + criteriaPart.nextParameterNumber;

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				} else {
					// Non-strict inequality counts nulls as different: "(_Order.status <> :p0 or
					// _Order.status is null)".
					criteriaPart.wherePart += "(" + aliasedPropertyName + " <> :p" + criteriaPart.nextParameterNumber + " or " + aliasedPropertyName + " is null)";

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				}
			}

			return criteriaPart;

		} else if ("greaterThan".equalsIgnoreCase(op)) {

			// Ordering comparisons make no sense on multiple fields, so they become constant
			// false.
			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			if (value != null)
				if ((Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) || (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass()))) {
					getLogger().log(2, 2, "Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName +
							"' with " + (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");

					if (strictSQLFiltering)
						//this will produce a query that returns no records
						criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
					else {
						//this will produce a query that returns no records
						criteriaPart.wherePart += "1=2 and " + aliasedPropertyName + " is not null";
					}

					return criteriaPart;
				}

			try {
				value = DataUtils.castValue(value, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart += "1=2 and " + aliasedPropertyName + " is not null";
				}
				return criteriaPart;
			}

			// A null bound removes the restriction ("1=1") unless strict mode binds the null.
			if (value == null) {

				if (strictSQLFiltering) {
					criteriaPart.wherePart += aliasedPropertyName + " > :p" + criteriaPart.nextParameterNumber;

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				} else {
					criteriaPart.wherePart += "1=1";
				}

			} else if (Comparable.class.isInstance(value)) {

				if (strictSQLFiltering) {
					criteriaPart.wherePart += aliasedPropertyName + " > :p" + criteriaPart.nextParameterNumber;

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				} else {
					// Non-strict "greaterThan" excludes nulls: "(_Order.qty > :p0 and _Order.qty
					// is not null)".
					criteriaPart.wherePart += "(" + aliasedPropertyName + " > :p" + criteriaPart.nextParameterNumber + " and " + aliasedPropertyName + " is not null)";

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				}

			} else {
				// Values that cannot be ordered make the criterion match nothing.
				getLogger().log(2, 2, "Found criterion '" + op + "' with value that is not instance of Comparable.");
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart += "1=2 and " + aliasedPropertyName + " is not null";
				}
			}

			return criteriaPart;

		} else if ("lessThan".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			if (value != null)
				if ((Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) || (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass()))) {
					getLogger().log(2, 2, "Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName +
							"' with " + (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");

					if (strictSQLFiltering)
						//this will produce a query that returns no records
						criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
					else {
						//this will produce a query that returns only null values
						criteriaPart.wherePart += aliasedPropertyName + " is null";
					}

					return criteriaPart;
				}

			try {
				value = DataUtils.castValue(value, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns only null values
					criteriaPart.wherePart += aliasedPropertyName + " is null";
				}
				return criteriaPart;
			}

			if (value == null) {

				if (strictSQLFiltering) {
					criteriaPart.wherePart += aliasedPropertyName + " < :p" + criteriaPart.nextParameterNumber;

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				} else {
					criteriaPart.wherePart += "1=1";
				}

			} else if (Comparable.class.isInstance(value)) {

				if (strictSQLFiltering) {
					criteriaPart.wherePart += aliasedPropertyName + " < :p" + criteriaPart.nextParameterNumber;

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				} else {
					// Nulls count as less than anything: "(_Order.qty < :p0 or _Order.qty is
					// null)".
					criteriaPart.wherePart += "(" + aliasedPropertyName + " < :p" + criteriaPart.nextParameterNumber + " or " + aliasedPropertyName + " is null)";

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				}

			} else {
				getLogger().log(2, 2, "Found criterion '" + op + "' with value that is not instance of Comparable.");
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns only null values
					criteriaPart.wherePart += aliasedPropertyName + " is null";
				}
			}

			return criteriaPart;

		} else if ("greaterOrEqual".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			if (value != null)
				if ((Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) || (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass()))) {
					getLogger().log(2, 2, "Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName +
							"' with " + (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");

					if (strictSQLFiltering)
						//this will produce a query that returns no records
						criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
					else {
						//this will produce a query that returns no records
						criteriaPart.wherePart += "1=2 and " + aliasedPropertyName + " is not null";
					}

					return criteriaPart;
				}

			try {
				value = DataUtils.castValue(value, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart += "1=2 and " + aliasedPropertyName + " is not null";
				}
				return criteriaPart;
			}

			if (value == null) {

				if (strictSQLFiltering) {
					criteriaPart.wherePart += aliasedPropertyName + " >= :p" + criteriaPart.nextParameterNumber;

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				} else {
					criteriaPart.wherePart += "1=1";
				}

			} else if (Comparable.class.isInstance(value)) {

				if (strictSQLFiltering) {
					criteriaPart.wherePart += aliasedPropertyName + " >= :p" + criteriaPart.nextParameterNumber;

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				} else {
					// Same as "greaterThan" but inclusive, and nulls are excluded.
					criteriaPart.wherePart += "(" + aliasedPropertyName + " >= :p" + criteriaPart.nextParameterNumber + " and " + aliasedPropertyName + " is not null)";

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				}

			} else {
				getLogger().log(2, 2, "Found criterion '" + op + "' with value that is not instance of Comparable.");
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart += "1=2 and " + aliasedPropertyName + " is not null";
				}
			}

			return criteriaPart;

		} else if ("lessOrEqual".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			if (value != null)
				if ((Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) || (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass()))) {
					getLogger().log(2, 2, "Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName +
							"' with " + (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");

					if (strictSQLFiltering)
						//this will produce a query that returns no records
						criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
					else {
						//this will produce a query that returns only null values
						criteriaPart.wherePart += aliasedPropertyName + " is null";
					}

					return criteriaPart;
				}

			try {
				value = DataUtils.castValue(value, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns only null values
					criteriaPart.wherePart += aliasedPropertyName + " is null";
				}
				return criteriaPart;
			}

			if (value == null) {

				if (strictSQLFiltering) {
					criteriaPart.wherePart += aliasedPropertyName + " <= :p" + criteriaPart.nextParameterNumber;

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				} else {
					criteriaPart.wherePart += "1=1";
				}

			} else if (Comparable.class.isInstance(value)) {

				if (strictSQLFiltering) {
					criteriaPart.wherePart += aliasedPropertyName + " <= :p" + criteriaPart.nextParameterNumber;

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				} else {
					// Same as "lessThan" but inclusive, and nulls are included.
					criteriaPart.wherePart += "(" + aliasedPropertyName + " <= :p" + criteriaPart.nextParameterNumber + " or " + aliasedPropertyName + " is null)";

					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value);
					criteriaPart.beanParameterTypes.add(propertyType);
				}

			} else {
				getLogger().log(2, 2, "Found criterion '" + op + "' with value that is not instance of Comparable.");
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns only null values
					criteriaPart.wherePart += aliasedPropertyName + " is null";
				}
			}

			return criteriaPart;

		} else if ("between".equalsIgnoreCase(op)) {

			// "between" uses exclusive bounds; for example, start 10 and end 20 give "(x > :p0 and
			// x < :p1 and x is not null)".
			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			// A Date field with a non-Date bound, or the reverse, makes the range match nothing.
			if ((
					Date.class.isAssignableFrom(propertyType) &&
							((start != null && !Date.class.isAssignableFrom(start.getClass())) ||
									(end != null && !Date.class.isAssignableFrom(end.getClass())))) ||
					(!Date.class.isAssignableFrom(propertyType) &&
							((start != null && Date.class.isAssignableFrom(start.getClass())) ||
									(end != null && Date.class.isAssignableFrom(end.getClass()))))) {
				getLogger().log(2, 2, "Trying to find " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName +
						"' within range from " + (start == null ? "null" : Date.class.isAssignableFrom(start.getClass()) ? "date" : start.getClass().getName()) + " type value to " + (end == null ? "null" : Date.class.isAssignableFrom(end.getClass()) ? "date" : end.getClass().getName()) + " type value in criterion '" + op + "'");

				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart = "1=2";
				}

				return criteriaPart;
			}

			try {
				start = DataUtils.castValue(start, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast start value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart = "1=2";
				}
				return criteriaPart;
			}

			try {
				end = DataUtils.castValue(end, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast end value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart = "1=2";
				}
				return criteriaPart;
			}

			if (start != null)
				if (Comparable.class.isInstance(start)) {

					// The else belongs to the inner Comparable check, so a null end falls through
					// to the half-open case below.
					if (end != null)
						if (Comparable.class.isInstance(end)) {

							criteriaPart.wherePart = "(" + aliasedPropertyName + " > :p" + criteriaPart.nextParameterNumber + " and " +
									aliasedPropertyName + " < :p" + (criteriaPart.nextParameterNumber + 1);
							if (!strictSQLFiltering) {
								criteriaPart.wherePart += " and " + aliasedPropertyName + " is not null";
							}
							criteriaPart.wherePart += ")";
							criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
							criteriaPart.parameters.add(start);
							criteriaPart.beanParameterTypes.add(propertyType);
							criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
							criteriaPart.parameters.add(end);
							criteriaPart.beanParameterTypes.add(propertyType);

							return criteriaPart;

						} else {
							getLogger().log(2, 2, "Found criterion '" + op + "' with end value that is not instance of Comparable.\n" +
									"Returning predicate '1=2' (always false).");
							criteriaPart.wherePart = "1=2";

							return criteriaPart;
						}

					//end is null
					if (strictSQLFiltering) {
						criteriaPart.wherePart = "(" + aliasedPropertyName + " > :p" + criteriaPart.nextParameterNumber + " and " +
								aliasedPropertyName + " < :p" + (criteriaPart.nextParameterNumber + 1) + ")";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(start);
						criteriaPart.beanParameterTypes.add(propertyType);
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(end);
						criteriaPart.beanParameterTypes.add(propertyType);

						return criteriaPart;
					} else {
						// Start only, not strict: "(x > :p0 and x is not null)".
						criteriaPart.wherePart += "(" + aliasedPropertyName + " > :p" + criteriaPart.nextParameterNumber + " and " + aliasedPropertyName + " is not null)";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(start);
						criteriaPart.beanParameterTypes.add(propertyType);

						return criteriaPart;
					}

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with start value that is not instance of Comparable.\n" +
							"Returning predicate '1=2' (always false).");
					criteriaPart.wherePart = "1=2";

					return criteriaPart;
				}

			//start is null
			if (end != null)
				if (Comparable.class.isInstance(end)) {

					//only end is set
					if (strictSQLFiltering) {
						criteriaPart.wherePart = "(" + aliasedPropertyName + " > :p" + criteriaPart.nextParameterNumber + " and " +
								aliasedPropertyName + " < :p" + (criteriaPart.nextParameterNumber + 1) + ")";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(start);
						criteriaPart.beanParameterTypes.add(propertyType);
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(end);
						criteriaPart.beanParameterTypes.add(propertyType);

						return criteriaPart;
					} else {
						// End only, not strict: nulls count as below every bound, "(x < :p0 or x
						// is null)".
						criteriaPart.wherePart += "(" + aliasedPropertyName + " < :p" + criteriaPart.nextParameterNumber + " or " + aliasedPropertyName + " is null)";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(end);
						criteriaPart.beanParameterTypes.add(propertyType);

						return criteriaPart;
					}

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with end value that is not instance of Comparable.\n" +
							"Returning predicate '1=2' (always false).");
					criteriaPart.wherePart = "1=2";

					return criteriaPart;
				}

			//both start and end are null
			if (strictSQLFiltering) {
				//this will produce a query that returns no records
				criteriaPart.wherePart = "(" + aliasedPropertyName + " > :p" + criteriaPart.nextParameterNumber + " and " +
						aliasedPropertyName + " < :p" + (criteriaPart.nextParameterNumber + 1) + ")";
				criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
				criteriaPart.parameters.add(start);
				criteriaPart.beanParameterTypes.add(propertyType);
				criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
				criteriaPart.parameters.add(end);
				criteriaPart.beanParameterTypes.add(propertyType);
			} else {
				//this will produce a query that returns all records
				criteriaPart.wherePart = "1=1";
			}

			return criteriaPart;

		} else if ("betweenInclusive".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			if ((
					Date.class.isAssignableFrom(propertyType) &&
							((start != null && !Date.class.isAssignableFrom(start.getClass())) ||
									(end != null && !Date.class.isAssignableFrom(end.getClass())))) ||
					(!Date.class.isAssignableFrom(propertyType) &&
							((start != null && Date.class.isAssignableFrom(start.getClass())) ||
									(end != null && Date.class.isAssignableFrom(end.getClass()))))) {
				getLogger().log(2, 2, "Trying to find " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName +
						"' within range from " + (start == null ? "null" : Date.class.isAssignableFrom(start.getClass()) ? "date" : start.getClass().getName()) + " type value to " + (end == null ? "null" : Date.class.isAssignableFrom(end.getClass()) ? "date" : end.getClass().getName()) + " type value in criterion '" + op + "'");

				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart = "1=2";
				}

				return criteriaPart;
			}

			try {
				start = DataUtils.castValue(start, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast start value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart = "1=2";
				}
				return criteriaPart;
			}

			try {
				end = DataUtils.castValue(end, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast end value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart = "1=2";
				}
				return criteriaPart;
			}

			if (start != null)
				if (Comparable.class.isInstance(start)) {

					if (end != null)
						if (Comparable.class.isInstance(end)) {

							// Inclusive range with JPQL "between": "(x between :p0 and :p1 and x
							// is not null)" when not strict.
							criteriaPart.wherePart = "(" + aliasedPropertyName + " between :p" + criteriaPart.nextParameterNumber + " and :p" + (criteriaPart.nextParameterNumber + 1);

							if (!strictSQLFiltering) {
								criteriaPart.wherePart += " and " + aliasedPropertyName + " is not null";
							}

							criteriaPart.wherePart += ")";

							criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
							criteriaPart.parameters.add(start);
							criteriaPart.beanParameterTypes.add(propertyType);
							criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
							criteriaPart.parameters.add(end);
							criteriaPart.beanParameterTypes.add(propertyType);

							return criteriaPart;

						} else {
							getLogger().log(2, 2, "Found criterion '" + op + "' with end value that is not instance of Comparable.\n" +
									"Returning predicate '1=2' (always false).");
							criteriaPart.wherePart = "1=2";
							return criteriaPart;
						}

					//end is null
					if (strictSQLFiltering) {
						criteriaPart.wherePart = "(" + aliasedPropertyName + " >= :p" + criteriaPart.nextParameterNumber + " and " + aliasedPropertyName + " <= :p" + (criteriaPart.nextParameterNumber + 1) + ")";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(start);
						criteriaPart.beanParameterTypes.add(propertyType);
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(end);
						criteriaPart.beanParameterTypes.add(propertyType);
					} else {
						// Start only: "(x >= :p0 and x is not null)".
						criteriaPart.wherePart += "(" + aliasedPropertyName + " >= :p" + criteriaPart.nextParameterNumber + " and " + aliasedPropertyName + " is not null)";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(start);
						criteriaPart.beanParameterTypes.add(propertyType);
					}

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with start value that is not instance of Comparable.\n" +
							"Returning predicate '1=2' (always false).");
					criteriaPart.wherePart = "1=2";
					return criteriaPart;
				}

			//start is null
			if (end != null)
				if (Comparable.class.isInstance(end)) {

					//only end is set
					if (strictSQLFiltering) {
						criteriaPart.wherePart = "(" + aliasedPropertyName + " >= :p" + criteriaPart.nextParameterNumber + " and " + aliasedPropertyName + " <= :p" + (criteriaPart.nextParameterNumber + 1) + ")";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(start);
						criteriaPart.beanParameterTypes.add(propertyType);
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(end);
						criteriaPart.beanParameterTypes.add(propertyType);

						return criteriaPart;
					} else {
						// End only: "(x <= :p0 or x is null)", so nulls are included.
						criteriaPart.wherePart += "(" + aliasedPropertyName + " <= :p" + criteriaPart.nextParameterNumber + " or " + aliasedPropertyName + " is null)";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(end);
						criteriaPart.beanParameterTypes.add(propertyType);

						return criteriaPart;
					}

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with end value that is not instance of Comparable.\n" +
							"Returning predicate '1=2' (always false).");
					criteriaPart.wherePart = "1=2";
					return criteriaPart;
				}

			//both start and end are null
			if (strictSQLFiltering) {
				//this will produce a query that returns no records
				criteriaPart.wherePart = "(" + aliasedPropertyName + " >= :p" + criteriaPart.nextParameterNumber + " and " + aliasedPropertyName + " <= :p" + (criteriaPart.nextParameterNumber + 1) + ")";
				criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
				criteriaPart.parameters.add(start);
				criteriaPart.beanParameterTypes.add(propertyType);
				criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
				criteriaPart.parameters.add(end);
				criteriaPart.beanParameterTypes.add(propertyType);
			} else {
				//this will produce a query that returns all records
				criteriaPart.wherePart = "1=1";
			}

			return criteriaPart;

		} else if ("iBetween".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				start = DataUtils.castValue(start, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast start value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart = "1=2";
				}
				return criteriaPart;
			}

			try {
				end = DataUtils.castValue(end, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast end value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart = "1=2";
				}
				return criteriaPart;
			}

			// Text and number bounds are compared as lower-cased strings; other bound types fall
			// back to "between".
			if (start != null)
				if (DataUtils.isTextType(start.getClass()) || DataUtils.isNumberType(start.getClass())) {

					if (end != null)
						if (DataUtils.isTextType(end.getClass()) || DataUtils.isNumberType(end.getClass())) {

							// The comparison is on strings: for number bounds 10 and 20, the value
							// 100 matches because "100" sorts between "10" and "20".
							criteriaPart.wherePart = "(lower(concat(" + aliasedPropertyName + ",'')) > :p" + criteriaPart.nextParameterNumber + " and " +
									"lower(concat(" + aliasedPropertyName + ",'')) < :p" + (criteriaPart.nextParameterNumber + 1);

							if (!strictSQLFiltering) {
								criteriaPart.wherePart += " and " + aliasedPropertyName + " is not null";
							}

							criteriaPart.wherePart += ")";
							criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
							criteriaPart.parameters.add(start.toString().toLowerCase());
							criteriaPart.beanParameterTypes.add(String.class);
							criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
							criteriaPart.parameters.add(end.toString().toLowerCase());
							criteriaPart.beanParameterTypes.add(String.class);

							return criteriaPart;

						} else {
							Map newCriteria = new HashMap(criteria);
							newCriteria.put("operator", "between");

							criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber, request);

							return criteriaPart;
						}

					//end is null
					if (strictSQLFiltering) {
						criteriaPart.wherePart = "(lower(concat(" + aliasedPropertyName + ",'')) > :p" + criteriaPart.nextParameterNumber + " and " +
								"lower(concat(" + aliasedPropertyName + ",'')) < :p" + (criteriaPart.nextParameterNumber + 1) + ")";

						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(start.toString().toLowerCase());
						criteriaPart.beanParameterTypes.add(String.class);
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(end);
						criteriaPart.beanParameterTypes.add(propertyType);

						return criteriaPart;
					} else {
						// Start only, not strict: the lower-cased string must sort after the start
						// value.
						criteriaPart.wherePart = "(lower(concat(" + aliasedPropertyName + ",'')) > :p" + criteriaPart.nextParameterNumber + " and " + aliasedPropertyName + " is not null)";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(start.toString().toLowerCase());
						criteriaPart.beanParameterTypes.add(String.class);
						return criteriaPart;
					}

				} else {
					Map newCriteria = new HashMap(criteria);
					newCriteria.put("operator", "between");

					criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber, request);
					return criteriaPart;
				}

			//start is null
			if (end != null)
				if (DataUtils.isTextType(end.getClass()) || DataUtils.isNumberType(end.getClass())) {

					//only end is set
					if (strictSQLFiltering) {
						criteriaPart.wherePart = "(lower(concat(" + aliasedPropertyName + ",'')) > :p" + criteriaPart.nextParameterNumber + " and " +
								"lower(concat(" + aliasedPropertyName + ",'')) < :p" + (criteriaPart.nextParameterNumber + 1) + ")";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(start);
						criteriaPart.beanParameterTypes.add(propertyType);
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(end.toString().toLowerCase());
						criteriaPart.beanParameterTypes.add(String.class);

						return criteriaPart;
					} else {
						// End only, not strict: the string sorts before the end value, or the
						// column is null.
						criteriaPart.wherePart = "(lower(concat(" + aliasedPropertyName + ",'')) < :p" + criteriaPart.nextParameterNumber + " or " + aliasedPropertyName + " is null)";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(end.toString().toLowerCase());
						criteriaPart.beanParameterTypes.add(String.class);

						return criteriaPart;
					}

				} else {
					Map newCriteria = new HashMap(criteria);
					newCriteria.put("operator", "between");

					criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber, request);
					return criteriaPart;
				}

			//both start and end are null
			if (strictSQLFiltering) {
				//this will produce a query that returns no records
				criteriaPart.wherePart = "(lower(concat(" + aliasedPropertyName + ",'')) > :p" + criteriaPart.nextParameterNumber + " and " +
						"lower(concat(" + aliasedPropertyName + ",'')) < :p" + (criteriaPart.nextParameterNumber + 1) + ")";
				criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
				criteriaPart.parameters.add(start);
				criteriaPart.beanParameterTypes.add(propertyType);
				criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
				criteriaPart.parameters.add(end);
				criteriaPart.beanParameterTypes.add(propertyType);
			} else {
				//this will produce a query that returns all records
				criteriaPart.wherePart = "1=1";
			}

			return criteriaPart;

		} else if ("iBetweenInclusive".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				start = DataUtils.castValue(start, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast start value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart = "1=2";
				}
				return criteriaPart;
			}

			try {
				end = DataUtils.castValue(end, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast end value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage());
				if (strictSQLFiltering)
					//this will produce a query that returns no records
					criteriaPart.wherePart = aliasedPropertyName + " <> " + aliasedPropertyName + " and " + aliasedPropertyName + " is null";
				else {
					//this will produce a query that returns no records
					criteriaPart.wherePart = "1=2";
				}
				return criteriaPart;
			}

			if (start != null)
				if (DataUtils.isTextType(start.getClass()) || DataUtils.isNumberType(start.getClass())) {

					if (end != null)
						if (DataUtils.isTextType(end.getClass()) || DataUtils.isNumberType(end.getClass())) {

							// Inclusive form with "between" on the lower-cased string form of the
							// column.
							criteriaPart.wherePart = "(lower(concat(" + aliasedPropertyName + ",'')) between :p" + criteriaPart.nextParameterNumber + " and :p" + (criteriaPart.nextParameterNumber + 1);

							if (!strictSQLFiltering) {
								criteriaPart.wherePart += " and " + aliasedPropertyName + " is not null";
							}

							criteriaPart.wherePart += ")";
							criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
							criteriaPart.parameters.add(start.toString().toLowerCase());
							criteriaPart.beanParameterTypes.add(String.class);
							criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
							criteriaPart.parameters.add(end.toString().toLowerCase());
							criteriaPart.beanParameterTypes.add(String.class);

							return criteriaPart;

						} else {
							Map newCriteria = new HashMap(criteria);
							newCriteria.put("operator", "betweenInclusive");

							criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber, request);
							return criteriaPart;
						}

					//end is null
					if (strictSQLFiltering) {
						criteriaPart.wherePart = "(lower(concat(" + aliasedPropertyName + ",'')) >= :p" + criteriaPart.nextParameterNumber + " and " +
								"lower(concat(" + aliasedPropertyName + ",'')) <= :p" + (criteriaPart.nextParameterNumber + 1) + ")";

						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(start.toString().toLowerCase());
						criteriaPart.beanParameterTypes.add(String.class);
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(end);
						criteriaPart.beanParameterTypes.add(propertyType);
					} else {
						criteriaPart.wherePart = "(lower(concat(" + aliasedPropertyName + ",'')) >= :p" + criteriaPart.nextParameterNumber + " and " + aliasedPropertyName + " is not null)";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(start.toString().toLowerCase());
						criteriaPart.beanParameterTypes.add(String.class);
					}

					return criteriaPart;

				} else {
					Map newCriteria = new HashMap(criteria);
					newCriteria.put("operator", "betweenInclusive");

					criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber, request);
					return criteriaPart;
				}

			//start is null
			if (end != null)
				if (Comparable.class.isInstance(end)) {

					//only end is set
					if (strictSQLFiltering) {
						criteriaPart.wherePart = "(lower(concat(" + aliasedPropertyName + ",'')) >= :p" + criteriaPart.nextParameterNumber + " and " +
								"lower(concat(" + aliasedPropertyName + ",'')) <= :p" + (criteriaPart.nextParameterNumber + 1) + ")";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(start);
						criteriaPart.beanParameterTypes.add(propertyType);
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(end.toString().toLowerCase());
						criteriaPart.beanParameterTypes.add(String.class);
					} else {
						criteriaPart.wherePart = "(lower(concat(" + aliasedPropertyName + ",'')) <= :p" + criteriaPart.nextParameterNumber + " or " + aliasedPropertyName + " is null)";
						criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
						criteriaPart.parameters.add(end.toString().toLowerCase());
						criteriaPart.beanParameterTypes.add(String.class);
					}

					return criteriaPart;

				} else {
					Map newCriteria = new HashMap(criteria);
					newCriteria.put("operator", "betweenInclusive");

					criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber, request);
					return criteriaPart;
				}

			//both start and end are null
			if (strictSQLFiltering) {
				//this will produce a query that returns no records
				criteriaPart.wherePart = "(lower(concat(" + aliasedPropertyName + ",'')) >= :p" + criteriaPart.nextParameterNumber + " and " +
						"lower(concat(" + aliasedPropertyName + ",'')) <= :p" + (criteriaPart.nextParameterNumber + 1) + ")";
				criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
				criteriaPart.parameters.add(start);
				criteriaPart.beanParameterTypes.add(propertyType);
				criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
				criteriaPart.parameters.add(end);
				criteriaPart.beanParameterTypes.add(propertyType);
			} else {
				//this will produce a query that returns all records
				criteriaPart.wherePart = "1=1";
			}

			return criteriaPart;

		} else if ("iEquals".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			// "iEquals" compares lower-cased text; a failed cast makes the criterion false.
			try {
				value = DataUtils.castValue(value, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart = "1=2";
				return criteriaPart;
			}

			if (value == null) {

				if (DataUtils.isTextType(propertyType) || DataUtils.isNumberType(propertyType)) {
					// A null value matches empty text: "(lower(concat(x,'')) = '' and x is not
					// null)" when not strict.
					criteriaPart.wherePart += "(lower(concat(" + aliasedPropertyName + ",'')) = ''";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " and " + aliasedPropertyName + " is not null";
					}

					criteriaPart.wherePart += ")";

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=2' (always false).");
					criteriaPart.wherePart = "1=2";

					return criteriaPart;
				}

			} else {

				if (DataUtils.isTextType(propertyType) || DataUtils.isNumberType(propertyType)) {
					// Text or number fields compare through lower(concat(x,'')) against the
					// lowered value's toString, bound as String.
					criteriaPart.wherePart += "(lower(concat(" + aliasedPropertyName + ",'')) = :p" + criteriaPart.nextParameterNumber;

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " and " + aliasedPropertyName + " is not null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					// The parameter is the lower-cased string form, so 42 and "42" compare the
					// same way.
					criteriaPart.parameters.add(value.toString().toLowerCase());
					criteriaPart.beanParameterTypes.add(String.class);

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=2' (always false).");
					criteriaPart.wherePart = "1=2";

					return criteriaPart;
				}
			}

		} else if ("iNotEqual".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=1' (always true).");
				// For negated operators, a failed cast matches everything, the opposite of the
				// positive ones.
				criteriaPart.wherePart = "1=1";
				return criteriaPart;
			}

			if (value == null) {

				if (DataUtils.isTextType(propertyType) || DataUtils.isNumberType(propertyType)) {
					// A null value selects non-empty text, plus null rows when not strict.
					criteriaPart.wherePart += "(lower(concat(" + aliasedPropertyName + ",'')) <> ''";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}

			} else {

				if (DataUtils.isTextType(propertyType) || DataUtils.isNumberType(propertyType)) {
					// Non-strict "iNotEqual" also keeps null rows: "(lower(concat(x,'')) <> :p0 or
					// x is null)".
					criteriaPart.wherePart += "(lower(concat(" + aliasedPropertyName + ",'')) <> :p" + criteriaPart.nextParameterNumber;

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(value.toString().toLowerCase());
					criteriaPart.beanParameterTypes.add(String.class);

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}
			}

		} else if ("contains".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart = "1=2";
				return criteriaPart;
			}

			// "contains" wraps the escaped value in wildcards: "ab" becomes "%ab%" and is matched
			// case-sensitively.
			return updateCriteriaPartForLikeQuery(criteriaPart, propertyType, aliasedPropertyName, "%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%", true);

		} else if ("startsWith".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart = "1=2";
				return criteriaPart;
			}

			// "startsWith" appends only a trailing wildcard, for example "ab%".
			return updateCriteriaPartForLikeQuery(criteriaPart, propertyType, aliasedPropertyName, escapeValueForFilter(value, ESCAPE_CHARACTER) + "%", true);

		} else if ("endsWith".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart = "1=2";
				return criteriaPart;
			}

			// "endsWith" prepends only a leading wildcard, for example "%ab".
			return updateCriteriaPartForLikeQuery(criteriaPart, propertyType, aliasedPropertyName, "%" + escapeValueForFilter(value, ESCAPE_CHARACTER), true);

		} else if ("iContains".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
				// Case-insensitive variants lower-case a String value before escaping, and the
				// helper lower-cases the column.
				if (value != null && value instanceof String)
					value = ((String)value).toLowerCase();
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart = "1=2";
				return criteriaPart;
			}

			return updateCriteriaPartForLikeQuery(criteriaPart, propertyType, aliasedPropertyName, "%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%", false);

		} else if ("iStartsWith".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
				if (value != null && value instanceof String)
					value = ((String)value).toLowerCase();
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart = "1=2";
				return criteriaPart;
			}

			return updateCriteriaPartForLikeQuery(criteriaPart, propertyType, aliasedPropertyName, escapeValueForFilter(value, ESCAPE_CHARACTER) + "%", false);

		} else if ("iEndsWith".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
				if (value != null && value instanceof String)
					value = ((String)value).toLowerCase();
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart = "1=2";
				return criteriaPart;
			}

			return updateCriteriaPartForLikeQuery(criteriaPart, propertyType, aliasedPropertyName, "%" + escapeValueForFilter(value, ESCAPE_CHARACTER), false);

		} else if ("notContains".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=1' (always true).");
				criteriaPart.wherePart = "1=1";
				return criteriaPart;
			}

			if (value == null) {

				if (DataUtils.isTextType(propertyType) || DataUtils.isNumberType(propertyType)) {
					// A null value uses "not like '%'", which no non-null text satisfies, so only
					// nulls match when not strict.
					criteriaPart.wherePart += "(concat(" + aliasedPropertyName + ",'') not like '%'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}

			} else {

				if (DataUtils.isTextType(propertyType)) {
					// Text columns keep their original case; null rows count as not containing the
					// value unless strict.
					criteriaPart.wherePart += "(" + aliasedPropertyName + " not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
					criteriaPart.beanParameterTypes.add(propertyType);

					return criteriaPart;

				} else if (DataUtils.isNumberType(propertyType)) {
					// Number columns are converted to text with concat(x,'') and the pattern is
					// bound as a String.
					criteriaPart.wherePart += "(concat(" + aliasedPropertyName + ",'') not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
					criteriaPart.beanParameterTypes.add(String.class);

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}
			}
		} else if ("notStartsWith".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=1' (always true).");
				criteriaPart.wherePart = "1=1";
				return criteriaPart;
			}

			if (value == null) {

				if (DataUtils.isTextType(propertyType) || DataUtils.isNumberType(propertyType)) {
					criteriaPart.wherePart += "(concat(" + aliasedPropertyName + ",'') not like '%'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}

			} else {

				if (DataUtils.isTextType(propertyType)) {
					criteriaPart.wherePart += "(" + aliasedPropertyName + " not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					// "notStartsWith" excludes values beginning with the escaped text, for example
					// "ab%".
					criteriaPart.parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
					criteriaPart.beanParameterTypes.add(propertyType);

					return criteriaPart;

				} else if (DataUtils.isNumberType(propertyType)) {
					criteriaPart.wherePart += "(concat(" + aliasedPropertyName + ",'') not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
					criteriaPart.beanParameterTypes.add(String.class);

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}
			}

		} else if ("notEndsWith".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=1' (always true).");
				criteriaPart.wherePart = "1=1";
				return criteriaPart;
			}

			if (value == null) {

				if (DataUtils.isTextType(propertyType) || DataUtils.isNumberType(propertyType)) {
					criteriaPart.wherePart += "(concat(" + aliasedPropertyName + ",'') not like '%'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}

			} else {

				if (DataUtils.isTextType(propertyType)) {
					criteriaPart.wherePart += "(" + aliasedPropertyName + " not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					// "notEndsWith" excludes values ending with the escaped text, for example
					// "%ab".
					criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER));
					criteriaPart.beanParameterTypes.add(propertyType);

					return criteriaPart;

				} else if (DataUtils.isNumberType(propertyType)) {
					criteriaPart.wherePart += "(concat(" + aliasedPropertyName + ",'') not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER));
					criteriaPart.beanParameterTypes.add(String.class);

					if (!strictSQLFiltering) {
						criteriaPart.wherePart = "(" + "(" + criteriaPart.wherePart + ") or " + aliasedPropertyName + " is null" + ")";
					}

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}
			}
		} else if ("iNotContains".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
				if (value != null && value instanceof String)
					value = ((String)value).toLowerCase();
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=1' (always true).");
				criteriaPart.wherePart = "1=1";
				return criteriaPart;
			}

			if (value == null) {

				if (DataUtils.isTextType(propertyType) || DataUtils.isNumberType(propertyType)) {
					criteriaPart.wherePart += "(concat(" + aliasedPropertyName + ",'') not like '%'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}

			} else {

				if (DataUtils.isTextType(propertyType)) {
					// The column is lower-cased to match the value, which was lower-cased after
					// the cast.
					criteriaPart.wherePart += "(lower(" + aliasedPropertyName + ")" + " not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
					criteriaPart.beanParameterTypes.add(propertyType);

					return criteriaPart;

				} else if (DataUtils.isNumberType(propertyType)) {
					criteriaPart.wherePart += "(lower(concat(" + aliasedPropertyName + ",'')) not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
					criteriaPart.beanParameterTypes.add(String.class);

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}
			}
		} else if ("iNotStartsWith".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
				if (value != null && value instanceof String)
					value = ((String)value).toLowerCase();
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=1' (always true).");
				criteriaPart.wherePart = "1=1";
				return criteriaPart;
			}

			if (value == null) {

				if (DataUtils.isTextType(propertyType) || DataUtils.isNumberType(propertyType)) {
					criteriaPart.wherePart += "(concat(" + aliasedPropertyName + ",'') not like '%'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}

			} else {

				if (DataUtils.isTextType(propertyType)) {
					criteriaPart.wherePart += "(lower(" + aliasedPropertyName + ")" + " not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
					criteriaPart.beanParameterTypes.add(propertyType);

					return criteriaPart;

				} else if (DataUtils.isNumberType(propertyType)) {
					criteriaPart.wherePart += "(lower(concat(" + aliasedPropertyName + ",'')) not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER) + "%");
					criteriaPart.beanParameterTypes.add(String.class);

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}
			}
		} else if ("iNotEndsWith".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			try {
				value = DataUtils.castValue(value, propertyType, this);
				if (value != null && value instanceof String)
					value = ((String)value).toLowerCase();
			} catch (Exception ex) {
				getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
						"Returning predicate '1=1' (always true).");
				criteriaPart.wherePart = "1=1";
				return criteriaPart;
			}

			if (value == null) {

				if (DataUtils.isTextType(propertyType) || DataUtils.isNumberType(propertyType)) {
					criteriaPart.wherePart += "(concat(" + aliasedPropertyName + ",'') not like '%'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}

			} else {

				if (DataUtils.isTextType(propertyType)) {
					criteriaPart.wherePart += "(lower(" + aliasedPropertyName + ")" + " not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER));
					criteriaPart.beanParameterTypes.add(propertyType);

					if (!strictSQLFiltering) {
						criteriaPart.wherePart = "(" + "(" + criteriaPart.wherePart + ") or " + aliasedPropertyName + " is null" + ")";
					}

					return criteriaPart;

				} else if (DataUtils.isNumberType(propertyType)) {
					criteriaPart.wherePart += "(lower(concat(" + aliasedPropertyName + ",'')) not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'";

					if (!strictSQLFiltering) {
						criteriaPart.wherePart += " or " + aliasedPropertyName + " is null";
					}

					criteriaPart.wherePart += ")";
					criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
					criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER));
					criteriaPart.beanParameterTypes.add(String.class);

					return criteriaPart;

				} else {
					getLogger().log(2, 2, "Found criterion '" + op + "' with field '" + fieldName + "' that is neither instance of String " +
							"nor instance of Character nor instance of Number.\n" +
							"Returning predicate '1=1' (always true).");
					criteriaPart.wherePart = "1=1";

					return criteriaPart;
				}
			}

		} else if ("isNull".equalsIgnoreCase(op)) {

			// Multiple relations test for an empty collection, all other fields for null.
			if (relationFieldInfo != null && relationFieldInfo.isMultiple()) {
				criteriaPart.wherePart = aliasedPropertyName + " is empty";
			} else {
				criteriaPart.wherePart = aliasedPropertyName + " is null";
			}

			return criteriaPart;

		} else if ("notNull".equalsIgnoreCase(op)) {

			if (relationFieldInfo != null && relationFieldInfo.isMultiple()) {
				criteriaPart.wherePart = aliasedPropertyName + " is not empty";
			} else {
				criteriaPart.wherePart = aliasedPropertyName + " is not null";
			}

			return criteriaPart;

		} else if ("inSet".equalsIgnoreCase(op)) {

			// A missing value list matches empty collections on multiple relations and nothing
			// otherwise.
			if (value == null) {

				if (relationFieldInfo != null && relationFieldInfo.isMultiple()) {
					criteriaPart.wherePart = aliasedPropertyName + " is empty";
				} else {
					getLogger().log(2, 2, "Value list is not provided for field '" + fieldName + "' in criterion '" + op + "'" + "\n" +
							"Returning predicate '1=2' (always false).");
					criteriaPart.wherePart = "1=2";
				}

				return criteriaPart;
			}

			// A single value is treated as a one-element list.
			if (!(value instanceof Iterable))
				value = DataUtils.buildList(value);

			Iterable valueList = ((Iterable)value);

			if (valueList.iterator().hasNext()) {

				boolean hasNulls = false;
				int realValueListSize = 0;

				Iterator i = valueList.iterator();
				while (i.hasNext()) {
					Object singleValue = i.next();
					Object typedParameterValue = null;

					if (relationFieldInfo != null) {

						if (singleValue == null) {
							hasNulls = true;
							continue;
						}

						if (relationFieldInfo.isObjectEncapsulated()) {

							typedParameterValue = relatedDS.beanClass.newInstance();
							DataUtils.setProperties(dataSourceManager, (Map)singleValue, typedParameterValue);

							criteriaPart.beanParameterTypes.add(relatedDS.beanClass);

						} else {

							try {
								if (Map.class.isAssignableFrom(singleValue.getClass())) {
									Map singleValueMap = (Map)singleValue;
									//get name and type of one existing property
									relatedpropertyName = (String)singleValueMap.keySet().iterator().next();
									relatedPropertyType = DataUtils.getPropertyType(relatedDS.beanClass, relatedpropertyName);
									typedParameterValue = DataUtils.castValue(singleValueMap.get(relatedpropertyName), relatedPropertyType, this);
								} else {
									typedParameterValue = DataUtils.castValue(singleValue, relatedPropertyType, this);
								}
								criteriaPart.beanParameterTypes.add(relatedPropertyType);
							} catch (Exception ex) {
								getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "'.\n" + ex.getMessage() + "\n" +
										"Skipping.");
								continue;
							}
						}

						//multiple field needs 'select-from-where' like "exists(select rec from field rec where rec in (:p1, :p2))"
						if (relationFieldInfo.isMultiple()) {
							if (!"".equals(criteriaPart.wherePart))
								criteriaPart.wherePart += ", ";

							criteriaPart.wherePart += ":p" + criteriaPart.nextParameterNumber;
							criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
							criteriaPart.parameters.add(typedParameterValue);
						} else {
							if (!"".equals(criteriaPart.wherePart))
								criteriaPart.wherePart += " or ";

							criteriaPart.wherePart += aliasedPropertyName + " = :p" + criteriaPart.nextParameterNumber;

							criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
							criteriaPart.parameters.add(typedParameterValue);
						}

						realValueListSize++;
					} else {
						try {
							typedParameterValue = DataUtils.castValue(singleValue, propertyType, this);
							// Values that cast to null become an "is null" alternative instead of
							// a parameter.
							if (typedParameterValue == null) {
								hasNulls = true;
								continue;
							}

							if (!"".equals(criteriaPart.wherePart))
								criteriaPart.wherePart += " or ";

							criteriaPart.wherePart += aliasedPropertyName + " = :p" + criteriaPart.nextParameterNumber;

							criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
							criteriaPart.parameters.add(typedParameterValue);
							criteriaPart.beanParameterTypes.add(propertyType);

							realValueListSize++;
						} catch (Exception ex) {
							getLogger().log(2, 2, "Failed to cast value for field '" + fieldName + "' in criterion '" + op + "'.\n" + ex.getMessage() + "\n" +
									"Skipping value: '" + singleValue.toString() + "'");
						}
					}
				}

				if (realValueListSize > 0) {

					// With nulls, the membership test also accepts empty or null: "(exists (select
					// _Item from _Order.items _Item where _Item.code in (:p0, :p1)) or
					// _Order.items is empty)".
					if (hasNulls) {
						if (relationFieldInfo != null) {
							if (relationFieldInfo.isMultiple()) {
								if (relationFieldInfo.isObjectEncapsulated()) {
									criteriaPart.wherePart = "(exists (select " + relatedDS.beanName + " from " + aliasedPropertyName + " " + relatedDS.beanName + " where " + relatedDS.beanName + " in (" + criteriaPart.wherePart + "))" + " or " + aliasedPropertyName + " is empty)";
								} else {
									criteriaPart.wherePart = "(exists (select " + relatedDS.beanName + " from " + aliasedPropertyName + " " + relatedDS.beanName + " where " + relatedDS.beanName + "." + relatedpropertyName + " in (" + criteriaPart.wherePart + "))" + " or " + aliasedPropertyName + " is empty)";
								}
							} else {
								criteriaPart.wherePart = "(" + criteriaPart.wherePart + " or " + aliasedPropertyName + " is null)";
							}
						} else {
							criteriaPart.wherePart = "(" + criteriaPart.wherePart + " or " + aliasedPropertyName + " is null)";
						}
						return criteriaPart;
					} else {
						if (relationFieldInfo != null) {
							if (relationFieldInfo.isMultiple()) {
								if (relationFieldInfo.isObjectEncapsulated()) {
									criteriaPart.wherePart = "(exists (select " + relatedDS.beanName + " from " + aliasedPropertyName + " " + relatedDS.beanName + " where " + relatedDS.beanName + " in (" + criteriaPart.wherePart + "))" + " and " + aliasedPropertyName + " is not empty)";
								} else {
									criteriaPart.wherePart = "(exists (select " + relatedDS.beanName + " from " + aliasedPropertyName + " " + relatedDS.beanName + " where " + relatedDS.beanName + "." + relatedpropertyName + " in (" + criteriaPart.wherePart + "))" + " and " + aliasedPropertyName + " is not empty)";
								}
							} else {
								// Without nulls, single-valued tests exclude nulls: "((x = :p0 or
								// x = :p1) and x is not null)".
								criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") and " + aliasedPropertyName + " is not null)";
							}
						} else {
							criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") and " + aliasedPropertyName + " is not null)";
						}
						return criteriaPart;
					}
				} else if (hasNulls) {
					// Only nulls in the list: relations test "is empty" and plain fields test "is
					// null".
					if (relationFieldInfo != null) {
						criteriaPart.wherePart = aliasedPropertyName + " is empty";
					} else {
						criteriaPart.wherePart = aliasedPropertyName + " is null";
					}
					return criteriaPart;
				} else {
					// Nothing usable in the list: multiple relations match empty collections and
					// everything else matches nothing.
					if (relationFieldInfo != null && relationFieldInfo.isMultiple()) {
						criteriaPart.wherePart = aliasedPropertyName + " is empty";
					} else {
						criteriaPart.wherePart = "1=2";
					}
					return criteriaPart;
				}

			} else {
				if (relationFieldInfo != null && relationFieldInfo.isMultiple()) {
					criteriaPart.wherePart = aliasedPropertyName + " is empty";
				} else {
					criteriaPart.wherePart = "1=2";
				}

				return criteriaPart;
			}

		} else if ("notInSet".equalsIgnoreCase(op)) {

			// "notInSet" is the negation of the matching "inSet" fragment, so both share the same
			// null handling.
			Map newCriteria = new HashMap(criteria);
			newCriteria.put("operator", "inSet");

			criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber, request);

			if (criteriaPart != null) {
				criteriaPart.wherePart = "not (" + criteriaPart.wherePart + ")";
				return criteriaPart;
			} else {
				criteriaPart.wherePart = "1=2";

				return criteriaPart;
			}

		} else if ("matchesPattern".equalsIgnoreCase(op) || "iMatchesPattern".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			// A null value becomes the empty string, which matches anything under LIKE.
			String valueAsString = ObjectUtils.toString(value);
			List multiCharacterWildcard = getPatternMultiWildcards();
			List singleCharacterWildcard = getPatternSingleWildcards();

			boolean foundEscapeCharacter = false;
			String newValue = "";
			for (int i = 0; i < valueAsString.length(); i++) {
				String character = String.valueOf(valueAsString.charAt(i));
				// the escape character is dropped and marks the next character as escaped
				if (ESCAPE_CHARACTER.equals(character)) {
					foundEscapeCharacter = true;
					continue;
				}
				// Pattern wildcards become LIKE wildcards: if "*" is among the multi-character
				// wildcards, "ab*c" becomes "ab%c"; single-character wildcards become "_".
				if (multiCharacterWildcard.contains(character)) {
					newValue = newValue + "%";
				} else if (singleCharacterWildcard.contains(character)) {
					newValue = newValue + "_";
				} else {
					if (foundEscapeCharacter) {
						newValue = newValue + "\\" + character;
					} else {
						newValue = newValue + character;
					}
				}
				foundEscapeCharacter = false;
			}

			// The "i" variants lower-case the pattern and compare case-insensitively; the others
			// compare case-sensitively.
			return updateCriteriaPartForLikeQuery(criteriaPart, propertyType, aliasedPropertyName, op.startsWith("i") ? newValue.toLowerCase() : newValue, !op.startsWith("i"));

		} else if ("containsPattern".equalsIgnoreCase(op) || "iContainsPattern".equalsIgnoreCase(op)) {

			if (field.isMultiple()) {
				getLogger().log(2, 2, "Criterion '" + op + "' is not supported for multiple fields.\n" +
						"Returning predicate '1=2' (always false).");
				criteriaPart.wherePart += "1=2";
				return criteriaPart;
			}

			String valueAsString = ObjectUtils.toString(value);
			List multiCharacterWildcard = getPatternMultiWildcards();
			List singleCharacterWildcard = getPatternSingleWildcards();

			boolean foundEscapeCharacter = false;
			String newValue = "";
			for (int i = 0; i < valueAsString.length(); i++) {
				String character = String.valueOf(valueAsString.charAt(i));
				// the escape character is dropped and marks the next character as escaped
				if (ESCAPE_CHARACTER.equals(character)) {
					foundEscapeCharacter = true;
					continue;
				}
				if (multiCharacterWildcard.contains(character)) {
					newValue = newValue + "%";
				} else if (singleCharacterWildcard.contains(character)) {
					newValue = newValue + "_";
				} else {
					if (foundEscapeCharacter) {
						newValue = newValue + "\\" + character;
					} else {
						newValue = newValue + character;
					}
				}
				foundEscapeCharacter = false;
			}

			// "containsPattern" also wraps the translated pattern in "%", so it may match anywhere
			// in the value.
			return updateCriteriaPartForLikeQuery(criteriaPart, propertyType, aliasedPropertyName, "%" + (op.startsWith("i") ? newValue.toLowerCase() : newValue) + "%", !op.startsWith("i"));

		} else {

			String otherFieldName = null;
			try {
				// Field-to-field operators carry the other field's name as value; a null value
				// makes toString throw, and the criterion becomes true.
				otherFieldName = value.toString();
			} catch (Exception ex) {
				getLogger().log(2, 2, "Found criterion '" + op + "' with no 'other' field specified.\n" +
						"Returning predicate '1=1' (always true).");
				criteriaPart.wherePart = "1=1";
				return criteriaPart;
			}

			DSField otherField = getField(otherFieldName);

			if (otherField == null) {
				getLogger().log(2, 2, "'Other' field name: '" + otherFieldName + "' specified in criteria is not defined in data source.\n" +
						"Returning predicate '1=1' (always true).");
				criteriaPart.wherePart = "1=1";
				return criteriaPart;
			}

			String aliasedOtherPropertyName = getAliasedPropertyName(otherField.getName());
			String otherPropertyName = otherField.getBeanPropertyName();
			// Both fields are read from this entity, so joined aliases come from
			// getAliasedPropertyName in the same way as the first field.
			Class otherPropertyType = DataUtils.getPropertyType(beanClass, otherPropertyName);

			if ("equalsField".equalsIgnoreCase(op) || "notEqualField".equalsIgnoreCase(op) || "greaterThanField".equalsIgnoreCase(op) ||
					"greaterOrEqualField".equalsIgnoreCase(op) || "lessThanField".equalsIgnoreCase(op) || "lessOrEqualField".equalsIgnoreCase(op)) {

				Map operatorToSql = new HashMap() {{
					put("equalsField", "=");
					put("notEqualField", "<>");
					put("greaterThanField", ">");
					put("greaterOrEqualField", ">=");
					put("lessThanField", "<");
					put("lessOrEqualField", "<=");
				}};

				// Fields whose types are not assignable either way cannot be compared, so the
				// criterion is false.
				if (!propertyType.isAssignableFrom(otherPropertyType) && !otherPropertyType.isAssignableFrom(propertyType)) {
					getLogger().log(2, 2, "Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op + "' are not compatible.\n" +
							"Returning predicate '1=2' (always false).");
					criteriaPart.wherePart = "1=2";
					return criteriaPart;
				}

				StringBuffer ql = new StringBuffer();
				String propertyString = aliasedPropertyName;
				String otherString = aliasedOtherPropertyName;

				// Each operator first states how nulls compare. For example, "equalsField" gives
				// "(a is null and b is null) or (a = b and a is not null and b is not null)".
				if (operator.equals("equalsField")) {
					ql.append("(" + propertyString + " is null and " + otherString + " is null)");
				} else if (operator.equals("notEqualField")) {
					ql.append("((" + propertyString + " is null and " + otherString + " is not null) OR ");
					ql.append("(" + propertyString + " is not null and " + otherString + " is null))");
				} else if (operator.equals("lessThanField")) {
					ql.append("(" + propertyString + " is null and " + otherString + " is not null)");
				} else if (operator.equals("lessOrEqualField")) {
					ql.append("(" + propertyString + " is null)");
				} else if (operator.equals("greaterThanField")) {
					ql.append("(" + propertyString + " is not null and " + otherString + " is null)");
				} else {
					// "greaterOrEqualField" lands here, so any row whose other field is null
					// matches.
					ql.append("(" + otherString + " is null)");
				}

				ql.append(" or (" + propertyString + " " + operatorToSql.get(operator) + " ");
				ql.append(otherString + " and ");
				ql.append(propertyString + " is not null and " + otherString + " is not null)");

				criteriaPart.wherePart = ql.toString();

				return criteriaPart;

			} else {

				if ("iEqualsField".equalsIgnoreCase(op) || "iNotEqualField".equalsIgnoreCase(op) || "containsField".equalsIgnoreCase(op) ||
						"notContainsField".equalsIgnoreCase(op) || "iContainsField".equalsIgnoreCase(op) || "iNotContainsField".equalsIgnoreCase(op) ||
						"startsWithField".equalsIgnoreCase(op) || "notStartsWithField".equalsIgnoreCase(op) ||
						"iStartsWithField".equalsIgnoreCase(op) || "iNotStartsWithField".equalsIgnoreCase(op) ||
						"endsWithField".equalsIgnoreCase(op) || "notEndsWithField".equalsIgnoreCase(op) ||
						"iEndsWithField".equalsIgnoreCase(op) || "iNotEndsWithField".equalsIgnoreCase(op)) {

					// Case is ignored for names starting with "i", and negation comes from a "not"
					// or "iNot" prefix.
					boolean matchCase = !op.toLowerCase().startsWith("i".toLowerCase());
					boolean negate = op.toLowerCase().startsWith("not".toLowerCase()) || op.toLowerCase().startsWith("iNot".toLowerCase());

					if ((DataUtils.isTextType(propertyType) || DataUtils.isNumberType(propertyType)) &&
							(DataUtils.isTextType(otherPropertyType) || DataUtils.isNumberType(otherPropertyType))) {

						StringBuffer ql = new StringBuffer();

						String propertyString;
						if (DataUtils.isTextType(propertyType)) {
							propertyString = aliasedPropertyName;
						} else {
							// Number fields are compared through their text form, concat(x,'').
							propertyString = "concat(" + aliasedPropertyName + ",'')";
						}

						String otherString;
						if (DataUtils.isTextType(otherPropertyType)) {
							otherString = aliasedOtherPropertyName;
						} else {
							otherString = "concat(" + aliasedOtherPropertyName + ",'')";
						}

						// Non-strict mode accepts a null other field. "containsField" gives
						// "_Order.b is null or (_Order.a like concat('%', concat(_Order.b, '%'))
						// and _Order.a is not null  and _Order.b is not null)".
						if (!strictSQLFiltering) {
							ql.append(aliasedOtherPropertyName + " is null");

							// Equality variants need both sides null for the null shortcut, and
							// the prefix is bracketed as a whole.
							if (op.toLowerCase().contains("Equal".toLowerCase())) {
								ql.append(" and " + aliasedPropertyName + " is null)");
								ql.insert(0, "(");
							}

							ql.append(" or (");
						}

						if (matchCase)
							ql.append(propertyString);
						else
							ql.append("lower(" + propertyString + ")");

						ql.append(" like ");

						if (!matchCase) {
							ql.append("lower(");
						}

						if (op.toLowerCase().contains("endsWith".toLowerCase()) || op.toLowerCase().contains("contains".toLowerCase())) {
							ql.append("concat('%', ");
						}

						if (op.toLowerCase().contains("startsWith".toLowerCase()) || op.toLowerCase().contains("contains".toLowerCase())) {
							ql.append("concat(" + otherString + ", '%')");
						} else {
							ql.append(otherString);
						}

						if (op.toLowerCase().contains("endsWith".toLowerCase()) || op.toLowerCase().contains("contains".toLowerCase())) {
							ql.append(")");
						}

						if (!matchCase) {
							ql.append(")");
						}

						if (!strictSQLFiltering) {
							ql.append(" and " + aliasedPropertyName + " is not null ");
							ql.append(" and " + aliasedOtherPropertyName + " is not null)");
						}

						// Negation wraps the whole expression, including the null handling, in
						// NOT(...).
						if (negate) {
							ql.insert(0, "NOT(");
							ql.append(")");
						}

						criteriaPart.wherePart = ql.toString();

						return criteriaPart;

					} else {
						getLogger().log(2, 2, "Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op + "' are not compatible.\n" +
								"Returning predicate '1=2' (always false).");
						// Incompatible types make positive operators false and negated operators
						// true.
						criteriaPart.wherePart = negate ? "1=1" : "1=2";
						return criteriaPart;
					}

				} else {
					// Unknown operators are dropped like a missing criterion.
					getLogger().log(2, 2, "Not supported criterion '" + op + "'. Skipping.");
					return null;
				}

			}
		}
	}

	/**
	 * Get the aliased property name for a given DS field.
	 *
	 * If the parent path of the field's bean property is registered in <code>fromBeans</code>
	 * (keyed by <code>beanName + "." + path</code>), the registered alias replaces that path.
	 * Otherwise the bean property name is prefixed with <code>beanName</code>.
	 *
	 * @param fieldName The field name to get the property name for.
	 * @return The aliased property name, or null if the field is unknown.
	 */
	public String getAliasedPropertyName(String fieldName)
	{
		DSField field = this.getField(fieldName);
		if (field == null) return null;

		String beanPropertyName = field.getBeanPropertyName();
		if (beanPropertyName.indexOf('.') > 0)
		{
			// For "customer.address.city" the parent path is "customer.address". When createQuery
			// registered "_Order.customer.address" as "address2", this returns "address2.city";
			// otherwise it returns "_Order.customer.address.city".
			String pathPart = beanPropertyName.substring(0, beanPropertyName.lastIndexOf('.'));
			if (fromBeans.containsKey(beanName + "." + pathPart)) //$NON-NLS-1$
			{
				return fromBeans.get(beanName + "." + pathPart) + beanPropertyName //$NON-NLS-1$
						.substring(beanPropertyName.lastIndexOf('.'));
			}
		}
		return beanName + "." + beanPropertyName; //$NON-NLS-1$
	}
/**
	 * Update the <code>CriteriaPart</code> object with a portion of a WHERE clause
	 * that accomodates a <code>LIKE</code> query.
	 *
	 * If <code>strictSQLFiltering</code> is not true, an <b>and ... is not null</b>
	 * condition is added to the predicate.
	 *
	 * Number properties are concatenated with an empty string so they can be
	 * compared as text.
	 *
	 * @param criteriaPart The <code>CriteriaPart</code> to update.
	 * @param beanPropertyType The bean property type for the criteria.
	 * @param beanPropertyName The aliased bean property name for the criteria.
	 * @param filter The filter value; if null, only an "is not null" predicate is built.
	 * @param caseSensitive If false, the property is compared in lower case.
	 * @return The updated <code>CriteriaPart</code> object.
	 * @throws Exception
	 */
	private CriteriaPart updateCriteriaPartForLikeQuery(CriteriaPart criteriaPart,
			Class beanPropertyType, String beanPropertyName, String filter, boolean caseSensitive) throws Exception {

		// Types other than text and numbers give constant false and add no parameter.
		if (!DataUtils.isTextType(beanPropertyType) && !DataUtils.isNumberType(beanPropertyType))
		{
			this.getLogger().log(2, 2,
					"Can't create a text or number LIKE query for property '" + beanPropertyName //$NON-NLS-1$
					+ "' of type '" + beanPropertyType.getSimpleName() //$NON-NLS-1$
					+ "'\nReturning predicate '1=2' (always false)."); //$NON-NLS-1$

			criteriaPart.wherePart = "1=2"; //$NON-NLS-1$
		}
		else
		{
			if (filter == null)
			{
				criteriaPart.wherePart = beanPropertyName + " is not null"; //$NON-NLS-1$
			}
			else
			{
				if (DataUtils.isTextType(beanPropertyType))
				{
					if (caseSensitive) {
						// A case-sensitive text match with filter "%ab%" in non-strict mode gives
						// "(_Order.name like :p3 escape '~' and _Order.name is not null)".
						criteriaPart.wherePart = "(" + beanPropertyName //$NON-NLS-1$
								+ " like :p" + criteriaPart.nextParameterNumber //$NON-NLS-1$
								+ " escape '" + ESCAPE_CHARACTER + "'"; //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						criteriaPart.wherePart = "(lower(" + beanPropertyName //$NON-NLS-1$
								+ ") like :p" + criteriaPart.nextParameterNumber //$NON-NLS-1$
								+ " escape '" + ESCAPE_CHARACTER + "'"; //$NON-NLS-1$ //$NON-NLS-2$
					}
					// The type is added before the name and the value, but all three lists still
					// grow by one together.
					criteriaPart.beanParameterTypes.add(beanPropertyType);
				}
				else if (DataUtils.isNumberType(beanPropertyType))
				{
					if (caseSensitive) {
						criteriaPart.wherePart = "(concat(" + beanPropertyName //$NON-NLS-1$
								+ ",'') like :p" + criteriaPart.nextParameterNumber //$NON-NLS-1$
								+ " escape '" + ESCAPE_CHARACTER + "'"; //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						criteriaPart.wherePart = "(lower(concat(" + beanPropertyName //$NON-NLS-1$
								+ ",'')) like :p" + criteriaPart.nextParameterNumber //$NON-NLS-1$
								+ " escape '" + ESCAPE_CHARACTER + "'"; //$NON-NLS-1$ //$NON-NLS-2$
					}
					// Number columns are compared as text, so the parameter type is String.
					criteriaPart.beanParameterTypes.add(String.class);
				}
				if (strictSQLFiltering == false)
				{
					criteriaPart.wherePart += " and " + beanPropertyName + " is not null"; //$NON-NLS-1$ //$NON-NLS-2$
				}
				criteriaPart.wherePart += ")"; //$NON-NLS-1$
				// Uses the current number and then advances it, so the caller's next fragment gets
				// the following name.
				criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++); //$NON-NLS-1$
				criteriaPart.parameters.add(filter);
			}
		}

		return criteriaPart;
	}
	public static String escapeValueForFilter(Object value, char escapeChar) {
		// Null becomes the empty string, so wrapping it gives "%%", which matches any non-null
		// value.
		if (value == null) {
			return ""; //$NON-NLS-1$
		}
		String val = value.toString();
		//escape the escape character first, otherwise subsequent replaces would be doubled
		val = val.replace(escapeChar + "", escapeChar + "" + escapeChar); //$NON-NLS-1$ //$NON-NLS-2$
		// With '~', "a_b%~" becomes "a~_b~%~~": the tilde is doubled first, then the underscore
		// and percent sign are prefixed.
		val = val.replace("_", escapeChar + "_"); //$NON-NLS-1$ //$NON-NLS-2$
		val = val.replace("%", escapeChar + "%"); //$NON-NLS-1$ //$NON-NLS-2$
		return val;
	}
	@Override
	public Class getBeanClass()
	{
		return beanClass;
	}
	@Override
	public String getBeanName()
	{
		return beanName;
	}
	@Override
	public boolean isJPAInitialized()
	{
		return jpaInitialized;
	}
	@Override
	public void freeResources(DSRequest request) throws Exception
	{
		// Dynamic includeFrom fields belong to one request, so they are dropped before the base
		// class releases its resources.
		additionalFields = null;
		getLogger().log(4, 4, "Releasing entity manager." ); //$NON-NLS-1$
		super.freeResources(request);
	}
	public void onSuccess() throws Exception
	{
		getLogger().log(4, 4, "Committing current transaction." ); //$NON-NLS-1$
	}
	@Override
	public void onSuccess(IDataSourceRequestManager dsrm) throws Exception
	{
		// A standalone request runs its own success handling; if that throws, the failure handling
		// runs with onSuccessFailed set to true and the exception is rethrown.
		if (connectionHolder == null)
		{
			try
			{
				onSuccess();
			}
			catch (Exception e)
			{
				onFailure(true);
				throw e;
			}
		}
		else
		{
			try
			{
				// A joined request reports how many operations were queued on the shared holder.
				getLogger().log(4, 4, "Committing transaction for " + connectionHolder.getOpCount() + " queued operation(s)."); //$NON-NLS-1$ //$NON-NLS-2$
			}
			catch (Exception e)
			{
				getLogger().log(1, 1, "Failed to commit transaction. Rolling back.", e);
				throw e;
			}
		}
	}
	public void onFailure(boolean onSuccessFailed) throws Exception {
		if (onSuccessFailed)
		{
			getLogger().log(4, 4, "Rolling back current transaction after failing to commit."); //$NON-NLS-1$
		}
		else
		{
			getLogger().log(4, 4, "Rolling back current transaction."); //$NON-NLS-1$
		}
	}
	@Override
	public void onFailure(IDataSourceRequestManager dsrm, boolean onSuccessFailed) throws Exception {
		// Standalone requests run their own failure handling; joined ones report the queued
		// operation count of the shared holder.
		if (connectionHolder == null)
		{
			onFailure(onSuccessFailed);
		}
		else
		{
			getLogger().log(4, 4, "Rolling back transaction for " + connectionHolder.getOpCount() + " queued operation(s)."); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	public void increaseOpCount() {
		// Counts only operations that ran inside a shared transaction.
		if (connectionHolder != null) {
			connectionHolder.increaseOpCount();
		}
	}
	@Override
	public boolean canJoinIncludedFields()
	{
		// Allows fields included from other datasources to be joined into this datasource's
		// queries.
		return true;
	}
	@Override
	public Map getTemporaryConfig() {
		// Returns the live copy made in init, including the "datasource.bundle" entry that initJPA
		// added.
		return tempConfig;
	}
}

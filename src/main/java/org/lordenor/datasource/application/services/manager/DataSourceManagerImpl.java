/*
 * Keeps the registry of data sources that this manager hands out, filled by OSGi callbacks for
 * data source services, entity managers and module bundles, and falls back to a pool for names
 * that are not registered. start must run before lookups: it obtains the logger, creates the pool
 * with a factory that refers back to this manager, and loads built-in type definitions. Lookups
 * check registered data sources first, then ones awaiting registration, then borrow from the pool.
 * The registered bundles also serve as the search path for loadClass, and service lookups poll the
 * bundle context, filtered by the current tenant's PID.
 */
package org.lordenor.datasource.application.services.manager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;

import org.amdatu.multitenant.Tenant;
import org.apache.commons.collections.map.LinkedMap;
import org.apache.commons.jxpath.ri.JXPathContextReferenceImpl;
import org.apache.felix.dm.DependencyManager;
import org.lordenor.datasource.DSRequest;
import org.lordenor.datasource.DataSource;
import org.lordenor.datasource.PoolableDataSourceFactory;
import org.lordenor.datasource.Validator;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.configuration.Config;
import org.lordenor.datasource.interfaces.IBaseDataSource;
import org.lordenor.datasource.interfaces.IDataSource;
import org.lordenor.datasource.interfaces.IDataSourceManager;
import org.lordenor.datasource.pool.PoolManager;
import org.lordenor.datasource.util.DataUtils;
import org.lordenor.datasource.util.JXPathBeanPointerFactory;
import org.lordenor.datasource.util.js.JSTranslater;
import org.lordenor.datasource.util.xml.XML;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class DataSourceManagerImpl
    implements
    IDataSourceManager
{
    /**
     * Deadline in milliseconds for waitUntilSeviceIsAvailable's polling loop.
     */
    public final static int timeout = 2000;
    public final static Config config = Config.getGlobal();
    private final static String FRAMEWORK_SCHEMA_PATH =
        "BUNDLE/META-INF/schemas/framework";

    /**
     * Read once from the global config when the class loads; with the default false, names that
     * DataSource.isDynamic accepts are borrowed unpooled.
     */
    private static boolean poolDynamicDataSources =
        Config.getGlobal().getBoolean("datasources.poolDynamicDataSources",
                                      false);

    private PoolManager m_manager = null;
    /**
     * Maps a built-in type id to its property map, in which initBuiltinTypes has turned validator
     * maps into Validator objects.
     */
    private Map builtinTypes = new HashMap();

	private final Map<String, EntityManager> m_entityManagers = new ConcurrentHashMap<>();
	
	/**
	 * Keyed by the service name a data source id waits for (the serverConstructor property of a
	 * later service); filled by mapDataSourceId2DataSourceService and consumed by
	 * addDatasourceService.
	 */
	private final Map<String, String> m_dataSourceIdsAwaitingMatch = new ConcurrentHashMap<>();

    private final Map<String, IBaseDataSource> m_registeredDatasources =
        new ConcurrentHashMap<>();

    /**
     * Placeholders from addUnregisteredDataSource, served by getDataSource until a service with
     * the same ID and a module property registers and removes the entry.
     */
    private final Map<String, IBaseDataSource> m_unregisteredDatasources =
        new ConcurrentHashMap<>();
    
    /**
     * Snapshot of all service properties per data source ID, kept only for services that carry a
     * module property.
     */
    private final Map<String, Map<String, Object>> m_registeredDatasourceProps =
            new ConcurrentHashMap<>();
    
    /**
     * Keyed by the Conx-Module header, by a service reference's string form for module-less data
     * source services, or by a dsId; loadClass searches all the values.
     */
    private final Map<String, Bundle> m_registeredBundles =
        new ConcurrentHashMap<>();

    // service dependencies
    private volatile Util.Logger m_logService;
    private volatile BundleContext m_bundleContext;
    private volatile Tenant m_tenant;
    private volatile DependencyManager m_dependencyManager;

	public void stop() {
    }
    
    public void start() {
        InputStream inputStream = null;
        try {
        	
        	m_logService = Util.getLogger(m_bundleContext);

            // Any exception in this block is printed and not rethrown, so a failure in one step
            // leaves the later steps unrun and start still returns normally.
            m_manager =
                    new PoolManager(this, "datasources", new PoolableDataSourceFactory(this));

            initBuiltinTypes();

        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
        }

    }

	private void initBuiltinTypes() {
		// Paths are tried in order, and the first one whose XML gives a non-null map is kept.
		List<String> paths = config.getCommaSeparatedList("framework.datasources");
		
        // LinkedMap keeps insertion order, so the failures are logged in the order the paths were
        // tried.
        Map  triedPaths = new LinkedMap();
        Iterator i = paths.iterator();
        while(i.hasNext()) {
        	String path = null;
        	try {
	        	// For example, a configured entry "X" gives the file path "X/builtinTypes.xml".
	        	path = i.next() + "/" + "builtinTypes.xml";
	            Map<String, Object> props = new HashMap();
	            // The XML reader receives this manager under the "datasource.manager" key.
	            props.put("datasource.manager", this);
				builtinTypes = (Map) XML.toDSRecords(props, path);
				// A null result moves on to the next path, but any non-null map stops the search,
				// even an empty one; an exception also moves on and is recorded against its path.
				if ( builtinTypes == null) continue;
				break;
        	} catch (Exception e) {
        		triedPaths.put(path, e);
        	}
        }        
        // Empty map fallback so that getBuiltinType and the loop below never see null.
        if ( builtinTypes == null) builtinTypes = new HashMap();
        // Reached both when no path produced a map and when the winning file was empty; each
        // recorded exception is then logged at level 1 with its stack trace.
        if ( builtinTypes.size() == 0) {
        	System.out.println("Problem loading builtinTypes.xml");
        	Iterator ii = triedPaths.keySet().iterator();
        	while(ii.hasNext()) {
        		String file = (String) ii.next();
        		Exception e = (Exception) triedPaths.get(file);
        		m_logService.log(1, 1, 
        				"Exception when loading from " + file + ":\n"
        		        		+ DataUtils.getStackTrace(e) );
        	}
        }
        
        // converts validators to valid Validator objects
        Iterator k = builtinTypes.keySet().iterator();
        // A type's "validators" value may be a list or a single map; list elements that are maps
        // are replaced in place with set, so the list object stays the same and elements of other
        // kinds are left as they are.
        while(k.hasNext()) {
        	String key = (String)k.next();        	
			Map type = (Map) builtinTypes.get(key);
        	Object validators = type.get("validators");
        	if ( validators instanceof List) {
        		List l = (  List  ) validators;
        		for(int j=0; j<l.size(); j++) {
        			validators = l.get(j);
        			if ( validators instanceof Map) {
        				l.set(j, new Validator((Map)validators));
        			}
        		}
        	}
        	else if ( validators instanceof Map) {
        		type.put("validators", new Validator((Map)validators));
        	}
        }
        
        // A static registration with JXPath, so it affects JXPath contexts created anywhere after
        // this call, not only ones used by this manager.
        JXPathContextReferenceImpl.addNodePointerFactory(new JXPathBeanPointerFactory());
	}
	
    /**
     * Stores the bundle under its Conx-Module header, replacing any earlier bundle with the same
     * header value; a missing header gives a null key, which ConcurrentHashMap rejects with a
     * NullPointerException.
     */
    void addConXModuleBundle(Bundle b) {
        String module = b.getHeaders().get("Conx-Module");
        m_logService.log(3, 3,
                         String.format("addConXModuleBundle module %s.",
                                       module));

        m_logService.log(3, 3,
                String.format("addConXModuleBundle registering module bundle %s.",
                              module));
        m_registeredBundles.put(module,b);
    }

    
    void removeConXModuleBundle(Bundle b) {
        String module = b.getHeaders().get("Conx-Module");
        m_logService.log(3, 3,
                         String.format("removeConXModuleBundle module %s.",
                                       module));

        m_logService.log(3, 3,
                String.format("removeConXModuleBundle registering module bundle %s.",
                              module));
        m_registeredBundles.remove(module);
    }

	/*
	 * Registers the entity manager under its persistence unit name.
	 */
	final void addEntityManagerService(ServiceReference<EntityManager> entityManagerServiceReference) {
		// Entity managers are keyed by the osgi.unit.name service property, so
		// getModuleEntityManager expects a persistence unit name.
		EntityManager em = m_bundleContext.getService(entityManagerServiceReference);
		
		String module = (String) entityManagerServiceReference.getProperty("osgi.unit.name");
		m_entityManagers.put(module, em);
	}

	final void removeEntityManagerService(ServiceReference<EntityManager> entityManagerServiceReference) {
		if (entityManagerServiceReference != null) {
			String module = (String) entityManagerServiceReference.getProperty("osgi.unit.name");
			m_entityManagers.remove(module);
		}
	}
    
    /**
     * Services with a module property are stored under their ID with a property snapshot, and they
     * replace any unregistered placeholder; services without one are stored under their
     * serverConstructor property, if it is present, and either fill a waiting data source id or
     * have their bundle recorded for class loading.
     */
    final void addDatasourceService(ServiceReference<IBaseDataSource> datasourceServiceReference) {
        IBaseDataSource ds =
            m_bundleContext.getService(datasourceServiceReference);

        String dsId = (String) datasourceServiceReference.getProperty("ID");
        String module = (String) datasourceServiceReference.getProperty("module");
        if (module != null) {
            m_logService.log(3, 3, String.format("addDatasourceService registering datasource %s from module %s.", dsId, module));
            m_registeredDatasources.put(dsId, ds);
            m_registeredDatasourceProps.put(dsId, deriveSRProperties(datasourceServiceReference));
            	
            m_logService.log(3, 3, String.format("removing unregistered version of datasource %s from module %s.", dsId, module));
            m_unregisteredDatasources.remove(dsId);
        } else {
            // This check only chooses which log line to write; registration goes ahead either way.
            if (datasourceServiceReference.getBundle() == null || ds.getName() == null) {
                m_logService.log(3, 3, String.format("DS %s has NULL bundle",ds));
            } else {
                m_logService.log(3, 3, 
                        String.format("addDatasourceService registering datasource service bundle %s.", dsId));
            }
            String sc = (String)datasourceServiceReference.getProperty("serverConstructor");
            if (sc != null) m_registeredDatasources.put(sc, ds);
            // Example: mapDataSourceId2DataSourceService("orders", "svcA") with no data source
            // found records svcA to orders; a later service whose serverConstructor is "svcA" is
            // stored under both "svcA" and "orders", and the waiting entry is dropped.
            if (sc != null && m_dataSourceIdsAwaitingMatch.containsKey(sc)) {
            	m_registeredDatasources.put(m_dataSourceIdsAwaitingMatch.get(sc), ds);
            	m_dataSourceIdsAwaitingMatch.remove(sc);
            }
            else {
            	// The key is the reference's toString, so loadClass can search this bundle without
            	// it having a module header.
            	m_registeredBundles.put(datasourceServiceReference.toString(), datasourceServiceReference.getBundle());
            }
        }
    }

    

    private Map<String, Object> deriveSRProperties(
			ServiceReference<IBaseDataSource> datasourceServiceReference) {
    	Map<String, Object> props = new HashMap<>();
    	
        // Copies every property key the reference reports into a fresh map.
        for (String key : datasourceServiceReference.getPropertyKeys()) {
        	props.put(key, datasourceServiceReference.getProperty(key));
        }
		return props;
	}

	final void removeDatasourceService(ServiceReference<IBaseDataSource> datasourceServiceReference) {
		// Only services that carry a module property are removed here, by their ID property.
		if (datasourceServiceReference != null) {
			String module = (String) datasourceServiceReference.getProperty("module");
			if (module != null) m_registeredDatasources.remove(datasourceServiceReference.getProperty("ID"));
		}
	}
	
    @Override
    public IDataSource getDataSource(String name) throws Exception {
        return getDataSource(name, null, false);
    }

    @Override
    public IDataSource getDataSource(String name, DSRequest request) throws Exception {
    	return getDataSource(name, request, false);
    }
    
    /**
     * Synchronized, so lookups and pool borrows through this overload run one at a time; the two
     * shorter overloads delegate here with isSchemaless false.
     */
    @Override
    public synchronized IDataSource getDataSource(String name, DSRequest dsRequest, boolean isSchemaless) throws Exception {
    	long start = 0L;
    	start = System.currentTimeMillis();
        IDataSource ds = null;
        // Precedence: registered data sources, then unregistered placeholders, then the pool.
        if (m_registeredDatasources.containsKey(name)) {
        	ds = provideDataSource(name);
        }
        else {
        	if (m_unregisteredDatasources.containsKey(name)) {
                m_logService.log(3, 3,
                	    String.format("temporarily providing unregistering datasource %s.",
                                      name));
        		ds = m_unregisteredDatasources.get(name);
            }
        	else if (!poolDynamicDataSources && DataSource.isDynamic(name)){
        		ds = (DataSource) m_manager.borrowUnpooledObject(name, dsRequest, isSchemaless);
        	}
        	else {
        		ds = (DataSource) m_manager.borrowObject(name, dsRequest, isSchemaless);
        	}
        }    	
        return ds;
    }

    /*
     * Removes a previously registered datasource from the registered bundles map.
     */
	@Override
	public void removeDataSource(String dsId) {
		m_registeredBundles.remove(dsId);
	}
    
	@Override
	public IDataSource get(String type, Object object) {
		// Every exception becomes null, including the ClassCastException thrown when object is not
		// a DSRequest.
		try {
			return getDataSource(type, (DSRequest) object);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void free(IDataSource ds) {
		
	}

	@Override
	public IDataSource get(String type) {
		return get(type, null);
	}

	@Override
	public DataSource getData(String fieldType, DSRequest dsRequest) {
		return null;
	}

	@Override
	public void freeDataSource(IDataSource refDS) {
		
	}

    @Override
    @SuppressWarnings("unchecked")
    public Map getBuiltinType(String typeID) {
        // A null id returns null at once instead of being looked up as a map key.
        if (typeID == null)
            return null;
        return (Map) builtinTypes.get(typeID);
    }

	@Override
	public int countRegisteredDataSources() {
		return m_registeredDatasources.size();
	}
	
	@Override
	public String getMetaAsJson(String id) throws ClassNotFoundException, Exception {
		IDataSource ds = null;

		// Unlike getDataSource, this path does not consult unregistered placeholders and takes no
		// lock.
		ds = resolveDataSource(id);
		
		if (ds != null) {
			JSTranslater jsTrans = JSTranslater.instance(this);
			// Strict JSON mode is switched on before the call to toJS.
			jsTrans.strictJSONMode();
			return jsTrans.toJS(ds);
		}
		return null;
	}

	@Override
	public String getAllMetaAsJson() throws ClassNotFoundException, Exception {
		IDataSource ds = null;
		Collection dsList = new ArrayList();
		
		// Each registered key goes through provideDataSource, which may reinitialize it; a data
		// source stored under several keys, such as a serverConstructor and a mapped dsId, appears
		// once per key.
		for(String dsId : m_registeredDatasources.keySet()) {
			ds = m_registeredDatasources.get(dsId);
			ds = provideDataSource(dsId);
			dsList.add(ds);
		}
		
		JSTranslater jsTrans = JSTranslater.instance(this);
		jsTrans.strictJSONMode();
		return jsTrans.toJS(dsList);
	}

	/*
	 * Returns a registered IDataSource, or borrows one from the pool.
	 */
	private IDataSource resolveDataSource(String id) throws ClassNotFoundException, Exception {
		IDataSource ds;
		
		if (m_registeredDatasources.containsKey(id)) {
			ds = provideDataSource(id);
		}
		else {
        	// Same pool choice as getDataSource, with no request and isSchemaless false.
        	if (!poolDynamicDataSources && DataSource.isDynamic(id)){
        		ds = (DataSource) m_manager.borrowUnpooledObject(id, null, false);
        	}
        	else {
        		ds = (DataSource) m_manager.borrowObject(id, null, false);
        	}
		}
		return ds;
	}

	/*
	 * Provides a registered DS, reinitializing it if its relation datasources are not all resolved.
	 */
	private IDataSource provideDataSource(String id) throws ClassNotFoundException, Exception {
		IDataSource ds;
		ds = m_registeredDatasources.get(id);
		
		// reInitialize runs on every lookup for as long as some relation data source stays
		// unresolved.
		if (!ds.allRelationDataSourcesResolved())
			ds.reInitialize();
		
		return ds;
	}

	@Override
	public Object getService(String serviceInterfaceName) throws Exception {
		return waitUntilSeviceIsAvailable(serviceInterfaceName);
	}
	
    @Override
    public Class<?> loadClass(String className) throws ClassNotFoundException {
        m_logService.log(3, 3, String.format("Loading class %s ",className));
        Class<?> cls = null;
        
        // Iteration order over a ConcurrentHashMap's values is not fixed, so when several bundles
        // can load the name, which one is found first can vary.
        Collection<Bundle> bundles = m_registeredBundles.values();
        for(Bundle bndl : bundles) {
            m_logService.log(4, 4, String.format("loadClass Looking up class %s in bundle %s",className, bndl.getSymbolicName()));
            try {
                cls = bndl.loadClass(className);
            }
            catch(Exception | Error e) { // Error if linkage problem between class and interface
            } 
            if (cls != null) {
                m_logService.log(3, 3, String.format("loadClass Found class %s in bundle %s",className, bndl.getSymbolicName()));
                break;
            }
        }
        if (cls == null ) m_logService.log(4, 4, String.format("loadClass class %s not found. Check if bundle is registered.",className));
        return cls;
    }


	/**
	 * Checks once, then polls every 10 ms until a service appears or the timeout (2000 ms) passes;
	 * it returns null if none appears by then, and the loop body runs at least once.
	 */
	private Object waitUntilSeviceIsAvailable(
			String serviceClassName) throws Exception {
        Object svc = getServiceInstance(serviceClassName);
        long end = System.currentTimeMillis() + timeout;
        do {
            TimeUnit.MILLISECONDS.sleep(10);
            svc = getServiceInstance(serviceClassName);
        } while ((svc == null) && (System.currentTimeMillis() < end));
		return svc;
	}

	private Object getServiceInstance(String serviceClassName)
			throws Exception {
        ServiceReference<?>[] serviceRefs = null;
		// Only services of the current tenant match; for a PID "t1" the filter is
		// "(org.amdatu.tenant.pid=t1)", and the first reference returned is used.
		serviceRefs = m_bundleContext.getServiceReferences(serviceClassName, String.format("(%1$s=%2$s)", "org.amdatu.tenant.pid",m_tenant.getPID()));

        if (serviceRefs == null || serviceRefs.length == 0){
            //Service has not started yet or is not registered
            return null;
        }
		ServiceReference<?> serviceReference = serviceRefs[0];

        Object service = m_bundleContext.getService(serviceReference);
        //Service reference is unregistered
        if(service == null){
            return null;
        }
		return service;
	}
	
	@Override
	public Map<String, Object> getDataSourceProperties(String name)
			throws Exception {
		// Returns null for names that were registered without a module property or never
		// registered.
		return m_registeredDatasourceProps.get(name);
	}

	@Override
	public Bundle getModuleBundle(String moduleName) {
		return m_registeredBundles.get(moduleName);
	}

	@Override
	public EntityManager getModuleEntityManager(String moduleName) {
		return m_entityManagers.get(moduleName);
	}

	@Override
	public void addUnregisteredDataSource(String dsId, IBaseDataSource ds) throws Exception {
        m_logService.log(4, 4, 
        		String.format("Adding unregistred datasource %s", dsId));
		m_unregisteredDatasources.put(dsId, ds);
	}

	@Override
	public void mapDataSourceId2DataSourceService(String dsId, String serviceName) throws Exception {
		// getDataSource may return a pooled instance for an unregistered id; a non-null result is
		// then registered under dsId, while null defers the mapping until a service with that
		// serverConstructor arrives.
		IBaseDataSource ds = (IBaseDataSource) getDataSource(dsId);
		if (ds == null) {
			m_dataSourceIdsAwaitingMatch.put(serviceName, dsId);
		}
		else {
			m_registeredDatasources.put(dsId, ds);
		}
	}
	
	@Override
	public Boolean awaitingRegistration(String dsId) {
		return m_unregisteredDatasources.containsKey(dsId);
	}

	@Override
	public Boolean allRequiredDependentDataSourceResolved(IBaseDataSource ds) throws Exception {
        // Every required data source name must resolve to a non-null data source; the first miss
        // ends the loop, and exceptions from getDataSource propagate to the caller.
        Set<String> rdss = ds.getRequiredDataSources(ds.getTemporaryConfig());
        Boolean resolved = true;
        for(String rds: rdss) {
        	if ( this.getDataSource(rds) == null ) {
        		resolved = false;
        		break;
        	}
        }
       return resolved;
	}

	
}

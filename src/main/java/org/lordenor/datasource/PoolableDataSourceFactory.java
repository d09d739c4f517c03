/*
 * Creates, recycles and checks pooled DataSource objects for a keyed pool. makeObject builds a
 * DataSource by name through DataSource.forName, using the manager and the DSRequest and
 * schemaless flag that the calling thread stored earlier with setDSRequest and setIsSchemaless.
 * Passivation clears state, and activation reactivates. validateObject decides whether a pooled
 * instance may be reused, using global settings read once when the class loads.
 */
package org.lordenor.datasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.configuration.Config;
import org.lordenor.datasource.interfaces.IDataSourceManager;
import org.lordenor.datasource.pool.CNXKeyedPoolableObjectFactory;
import org.lordenor.datasource.pool.IPoolableObjectFactory;

/**
 * A factory for poolable DataSources
 */
public class PoolableDataSourceFactory extends CNXKeyedPoolableObjectFactory {

	private static Util.Logger log = Util.getLogger();
	private static Config config = Config.getGlobal();
	private static List doNotSandboxTables = config.getList("doNotSandboxTables", new ArrayList());
    private static boolean wwwProduction = config.getBoolean("wwwProduction",false);
	private boolean enableUpToDateCheck = false;
	/**
	 * These values are per thread, so callers must set them on the same thread before makeObject
	 * runs; a factory from newInstance starts with none set.
	 */
	private ThreadLocal<DSRequest> dsRequest = new ThreadLocal<DSRequest>();
	private ThreadLocal<Boolean> isSchemaless = new ThreadLocal<Boolean>();

	private IDataSourceManager dsMan;
	
	public void setDSRequest(DSRequest dsRequest) {
		this.dsRequest.set(dsRequest);
	}
	public void removeDSRequest() {
		this.dsRequest.remove();
	}

	public void setIsSchemaless(boolean isSchemaless) {
		this.isSchemaless.set(isSchemaless);
	}
	
	@Override
	public IPoolableObjectFactory newInstance(IDataSourceManager dsMan, Object key) throws Exception {
		return new PoolableDataSourceFactory(dsMan);
	}
	
    public PoolableDataSourceFactory(IDataSourceManager dsMan) {
        super();
		
		this.dsMan = dsMan;
		
		// Both reads use the same key; the check is on only when that value is true, and a null
		// result falls back to the global read, which defaults to false.
		boolean globalCheckEnabled = config.getBoolean("datasources.enableUpToDateCheck", false);
		Boolean thisCheckEnabled = config.getBoolean("datasources.enableUpToDateCheck", null);
		this.enableUpToDateCheck = (thisCheckEnabled != null && thisCheckEnabled.booleanValue()) || (thisCheckEnabled == null && globalCheckEnabled);
    }
    
    public void activateObject(Object key, Object obj) throws Exception {
		numActivateObjectCalls++;
		if (obj != null) ((DataSource)obj).activate();
	}

	@Override
	public void destroyObject(Object key, Object obj) throws Exception {
		numDestroyObjectCalls++;
		((DataSource)obj).clearState();
	}

	@Override
	synchronized public Object makeUnpooledObject(Object key) throws Exception {
    	Boolean isSchemaless = this.isSchemaless.get();
		Map props = new HashMap();
		props.put("datasource.manager", this.dsMan);
		return DataSource.forName(props, key.toString(), dsRequest.get(), isSchemaless == null ? false : isSchemaless);
	}

	@Override
	public Object makeObject(Object key) throws Exception {
		numMakeObjectCalls++;
		return makeUnpooledObject(key);
	}

	/**
	 * State is cleared before passivate is called.
	 */
	public void passivateObject(Object key, Object obj) throws Exception {
		numPassivateObjectCalls++;
		((DataSource)obj).clearState();
		((DataSource)obj).passivate();
	}

	public boolean validateObject(Object key, Object obj) {
		numValidateObjectCalls++;
		// A null pooled object is accepted as valid.
		if (obj == null) return true;
		
    	DataSource ds = ((DataSource)obj);
		ds.getName();

   	    // In production mode, a DataSource whose serverType is "sql", or that has a dbName, is
   	    // rejected unless its tableName (or ID when tableName is absent) is listed in
   	    // doNotSandboxTables; e.g. serverType "sql" with an unlisted tableName "orders" returns
   	    // false.
   	    if (wwwProduction) {
        	Map theConfig = ds.getConfig();

           	String tableName = (String)theConfig.get("tableName");
			if (tableName == null) tableName = (String)theConfig.get("ID");
    	    String dbName = (String)theConfig.get("dbName");
           	String serverType = (String)theConfig.get("serverType");

        	if (("sql".equals(serverType) || dbName != null) && !doNotSandboxTables.contains(tableName)) {
        		return false;
        	}
        }

		// Staleness is checked only when enabled; a stale instance is logged and rejected.
		if (enableUpToDateCheck) {
			boolean isStale = ds.isStale();
			if (isStale) log.log(4, 4, "Discarding stale DataSource of type '" + key.toString() + "'");
			return !isStale;
		} else {
			return true;
		}
	}

}

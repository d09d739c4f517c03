/*
 * Declares the registry that maps datasource ids to datasources and datasource services, looks
 * datasources up by id, namespace or key, and frees them after use. It also serves metadata as
 * JSON, built-in type maps, services, class loading and the OSGi Bundle and JPA EntityManager for
 * a filtered namespace. Dependency checks take an IBaseDataSource, whose required datasources and
 * services its interface lists.
 */
package org.lordenor.datasource.interfaces;

import java.util.Map;

import javax.persistence.EntityManager;

import org.lordenor.datasource.DSRequest;
import org.lordenor.datasource.DataSource;
import org.lordenor.datasource.util.js.UnconvertableException;
import org.osgi.framework.Bundle;

/**
 * Manages the registered datasources: maps datasource ids to datasources and
 * datasource services, and hands out and frees datasource instances.
 *
 */
public interface IDataSourceManager {
   
   /**
    * Takes an IBaseDataSource, so an added datasource also carries the dependency and transaction
    * methods of that interface.
    */
   void addUnregisteredDataSource( String dataSourceId, IBaseDataSource dataSource ) throws Exception;
   void mapDataSourceId2DataSourceService (String dataSourceId, String dataSourceServiceName) throws Exception;
   IDataSource getDataSource(String dsId) throws Exception;
   IDataSource getDataSource(String dataSourceId, DSRequest dsRequest) throws Exception;
    /**
     * The extra flag separates this overload from the two-argument form.
     */
    IDataSource getDataSource (String dataSourceId, DSRequest dsRequest, boolean includeNotFinishedYet) throws Exception ;
   Map<String, Object> getDataSourceProperties(String  dsId) throws Exception;
   IDataSource get(String ns, Object key);
   String getMetaAsJson(String ns)
		      throws UnconvertableException, ClassNotFoundException, Exception;

String getAllMetaAsJson()
		      throws UnconvertableException, ClassNotFoundException, Exception;

	/**
	 * Frees a datasource.
	 * 
	 * @param ds
	 *            DataSource to get rid off.
	 */
	  void free(IDataSource ds);
	
	
	/**
	 * Retrieves a datasource by namespace.
	 */
	 IDataSource get(String namespace);
	 DataSource getData(String namespace, DSRequest dsRequest);
	 /**
	  * Takes the same argument as free above.
	  */
	 void freeDataSource(IDataSource ds);
 
	 Map getBuiltinType(String typeName);
	 public int countRegisteredDataSources();
	 Object getService(String serviceClassName) throws Exception;
	 Class<?> loadClass(String name) throws ClassNotFoundException;
	 Bundle getModuleBundle(String filteredNamespace);
	 EntityManager getModuleEntityManager(String filteredNamespace);	 
	 /**
	  * Returns a boxed Boolean, so callers must allow for null when unboxing.
	  */
	 Boolean allRequiredDependentDataSourceResolved(IBaseDataSource dataSource)
			    throws Exception;
	 void removeDataSource(String dataSourceId)
			    throws Exception;
	 Boolean awaitingRegistration(String namespace);
	
	

}

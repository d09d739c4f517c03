/*
 * Turns configuration dictionaries into Dependency Manager components that expose parsed data
 * sources as OSGi services. Each updated call reads the module, XML definition, ID and server
 * type, parses the XML into an IBaseDataSource with DataSource.fromXML, and picks a component
 * shape from the server type. JPA types and other types except osgi_service are also given to the
 * data source manager as unregistered. Components are kept per configuration PID, so a repeated
 * update for the same PID replaces the earlier component.
 */
package org.lordenor.datasource.factory;

import java.util.Dictionary;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;

import org.amdatu.multitenant.Tenant;
import org.apache.felix.dm.Component;
import org.apache.felix.dm.DependencyManager;
import org.lordenor.datasource.DataSource;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.configuration.Config;
import org.lordenor.datasource.interfaces.IBaseDataSource;
import org.lordenor.datasource.interfaces.IDataSourceFactory;
import org.lordenor.datasource.interfaces.IDataSourceManager;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;

public class DataSourceFactory implements IDataSourceFactory, ManagedServiceFactory {
	
	/**
	 * Inside updated the parameter named PID shadows this constant, so m_components is keyed by
	 * the configuration's PID, not by this factory PID.
	 */
	public static final String PID = "org.lordenor.datasource.factory";
	public static final Config config = Config.getGlobal();

	// dependencies
	private volatile Util.Logger m_logService;
	private volatile IDataSourceManager m_dataSourceManager;
	private volatile BundleContext m_bundleContext;
	private volatile Tenant m_tenant;
	private volatile DependencyManager m_dependencyManager;
	/**
	 * Concurrent map because updated may be called for different configurations from another
	 * thread.
	 */
	private final Map<String, Component> m_components = new ConcurrentHashMap<String, Component>();
	
	@Override
	public void updated(String PID, Dictionary<String, ?> properties)
			throws ConfigurationException {
		
		// The logger is built lazily from the bundle context the first time a configuration
		// arrives.
		if ( m_logService == null ) {
			m_logService = Util.getLogger(m_bundleContext);
		}

		String module = (String) properties.get("module");
		String dsXmlContent = (String) properties.get("dsContent");
		String tenancy = (String) properties.get("tenancy");
		String dsId = (String) properties.get("ID");
		String serverType = (String) properties.get("serverType");
		String serverConstructor = (String) properties.get("serverConstructor");
		
		try {
			// These properties are handed to fromXML and are also used as the service properties
			// of the resulting component.
			Properties props = new Properties();
			props.put("transactional", IBaseDataSource.class.getName());
			props.put("datasource.manager", m_dataSourceManager);
			props.put("ID", dsId);
			if (serverConstructor != null) props.put("serverConstructor", serverConstructor);
			props.put("module", module);
			props.put("pid", m_tenant.getPID());
			// With module "orders" and tenant PID "t1" this yields
			// "(&(osgi.unit.name=orders)(org.amdatu.tenant.pid=t1))", so only that tenant's
			// EntityManager for the module satisfies the dependency.
			String tenantFilter = String.format("(&(osgi.unit.name=%s)(%s=%s))", module, "org.amdatu.tenant.pid", m_tenant.getPID());
			m_logService.log(3, 3, String.format("Parsing XML def of %s from module %s", dsId, module));
			
			Component component = null;
			IBaseDataSource ds = (IBaseDataSource) DataSource.fromXML(props, dsXmlContent);
			if ( serverType != null && ("jpa2".equals(serverType)||"jpa2service".equals(serverType)) ) {
				m_dataSourceManager.addUnregisteredDataSource(dsId, ds); // will be registered as service when the EntityManager service is registered
				m_logService.log(3, 3, String.format("Registering JPA datasource DM component %s from module %s", dsId, module));
				// Registered under Object with a required EntityManager dependency, so start is
				// only called once a matching EntityManager is available.
				component = m_dependencyManager.createComponent()
						  .setInterface(Object.class.getName(), props)
                          .setImplementation(ds)
                          .setCallbacks(null, "start", "stop", null)
                          .add(m_dependencyManager.createServiceDependency()
                        		  .setService(EntityManager.class, tenantFilter)
                        		  .setRequired(true));				
			}
			else
			if ( serverType != null && !"osgi_service".equals(serverType)) {
				// Any other non-null type except osgi_service gets no dependencies and starts as
				// soon as it is added.
				m_dataSourceManager.addUnregisteredDataSource(dsId, ds);
				m_logService.log(3, 3, String.format("Registering non-JPA datasource DM component %s from module %s", dsId, module));
				component = m_dependencyManager.createComponent()
						    .setInterface(IBaseDataSource.class.getName(), props)
                            .setImplementation(ds)
                            .setCallbacks(null, "start", "stop", null);				
			} else
			if ( serverType != null && "osgi_service".equals(serverType) && serverConstructor != null ) {
				// we expect getRequiredServices to be populated at this point
				m_logService.log(3, 3, String.format("Registering OSGi service datasource DM component %s from module %s", dsId, module));
				// Needs a non-null serverConstructor; each class from getRequiredServices becomes
				// one required dependency. A null serverType, or osgi_service without a
				// constructor, produces no component.
				component = m_dependencyManager.createComponent()
						    .setInterface(IBaseDataSource.class.getName(), props)
                            .setImplementation(ds)
                            .setCallbacks(null, "start", "stop", null);
					Set<Class> reqSvcs = ds.getRequiredServices();
					for ( Class svcCls : reqSvcs ) {
						component.add(m_dependencyManager.createServiceDependency()
		                  		  .setService(svcCls)
		                  		  .setRequired(true));				
					}
			}
			if ( null != component ) {
				// The old component is removed from the manager before the new one is added, so
				// one PID never has two live registrations.
				Component previous = m_components.put(PID, component);
				if ( previous != null ) {
					m_dependencyManager.remove(previous);
				}
				m_dependencyManager.add(component);
			}

		} catch ( Exception e ) {
			Util.log( m_bundleContext, 1, "Error reading ds xml", e);
			// Any exception in the block is reported as a ConfigurationException whose property
			// argument is the XML content.
			throw new ConfigurationException(dsXmlContent, "Error reading ds xml");

		}
	}

	@Override
	public void deleted(String PID) {
	}

	@Override
	public String getName() {
		// Returns the factory PID constant, not a configuration PID.
		return PID;
	}

}

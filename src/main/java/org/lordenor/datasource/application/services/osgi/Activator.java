/*
 * Declares this bundle's services with the Felix DependencyManager: a data importer, a request
 * handler, a data source manager, a ConfigAdmin factory and a module entity-manager registry.
 * Several components require an IDataSourceManager, which this bundle provides through
 * DataSourceManagerImpl, so they stay inactive until that manager is up. The manager in turn needs
 * a Tenant service. The order of the add calls does not matter, because the dependency manager
 * starts each component only once its required services are available.
 */
package org.lordenor.datasource.application.services.osgi;

import java.util.Properties;

import javax.persistence.EntityManager;

import org.amdatu.multitenant.Tenant;
import org.apache.felix.dm.DependencyActivatorBase;
import org.apache.felix.dm.DependencyManager;
import org.lordenor.datasource.api.handler.IDataSourceRequestHandler;
import org.lordenor.datasource.application.services.manager.DataSourceManagerImpl;
import org.lordenor.datasource.factory.DataSourceFactory;
import org.lordenor.datasource.handler.DataSourceRequestHandlerImpl;
import org.lordenor.datasource.interfaces.IBaseDataSource;
import org.lordenor.datasource.interfaces.IDataImporter;
import org.lordenor.datasource.interfaces.IDataSourceManager;
import org.lordenor.datasource.jpa2.emf.ModuleEntityManagerRegistryImpl;
import org.lordenor.datasource.jpa2.interfaces.IModuleEntityManagerFactoryManager;
import org.lordenor.datasource.util.DataImport;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.log.LogService;

public class Activator extends DependencyActivatorBase{

  /**
   * Declares the components here rather than starting them; each one is activated later, when its
   * required dependencies are present.
   */
  @Override
  public void init(BundleContext context, DependencyManager manager) throws Exception {
    // The importer's only dependency is the data source manager, so it is activated together with
    // it and deactivated if that service goes away.
    manager.add(createComponent()
        .setInterface(IDataImporter.class.getName(), null)
        .setImplementation(new DataImport())
        .add(createServiceDependency().setService(IDataSourceManager.class).setRequired(true))
    );

    // The LogService dependency is optional, so the handler also runs when no log service is
    // present.
    manager.add(createComponent()
        .setInterface(IDataSourceRequestHandler.class.getName(), null)
        .setImplementation(new DataSourceRequestHandlerImpl())
        .add(createServiceDependency().setService(LogService.class).setRequired(false))
        .add(createServiceDependency().setService(IDataSourceManager.class).setRequired(true))
    );

    // The manager is the IDataSourceManager the components above need. It learns of module bundles
    // (Conx-Module header), EntityManagers and datasource services through the callbacks.
    manager.add(createComponent()
        .setInterface(IDataSourceManager.class.getName(), null)
        .setImplementation(new DataSourceManagerImpl())
        .setCallbacks(null, "start", "stop", null)
        .add(createServiceDependency().setService(Tenant.class).setRequired(true))
        .add(createServiceDependency().setService(LogService.class).setRequired(false))
        .add(createBundleDependency().setFilter("(Conx-Module=*)").setStateMask(Bundle.ACTIVE)
            .setCallbacks("addConXModuleBundle", "removeConXModuleBundle"))
        .add(createServiceDependency().setService(EntityManager.class).setRequired(false)
            .setCallbacks("addEntityManagerService", "removeEntityManagerService"))
        .add(createServiceDependency().setService(IBaseDataSource.class).setRequired(false)
            .setCallbacks("addDatasourceService", "removeDatasourceService"))
    );

    // Each ConfigAdmin factory configuration under DataSourceFactory.PID becomes a datasource.
    Properties factoryProps = new Properties();
    // ConfigAdmin routes factory configurations by this PID, so changing DataSourceFactory.PID
    // would stop existing configurations from reaching this factory.
    factoryProps.put(Constants.SERVICE_PID, DataSourceFactory.PID);
    manager.add(createComponent()
        .setInterface(ManagedServiceFactory.class.getName(), factoryProps)
        .setImplementation(new DataSourceFactory())
        .add(createServiceDependency().setService(IDataSourceManager.class).setRequired(true))
        .add(createServiceDependency().setService(Tenant.class).setRequired(true))
    );

    // The registry does not depend on the data source manager; it waits only for a Tenant, so it
    // can start before or without the other components.
    manager.add(createComponent()
        .setInterface(IModuleEntityManagerFactoryManager.class.getName(), null)
        .setImplementation(new ModuleEntityManagerRegistryImpl())
        .add(createServiceDependency().setService(LogService.class).setRequired(false))
        .add(createServiceDependency().setService(Tenant.class).setRequired(true))
    );
 
  }

  /**
   * Nothing is released here; all components were registered with the manager in init.
   */
  @Override
  public void destroy(BundleContext context, DependencyManager manager)
      throws Exception {
  }

}

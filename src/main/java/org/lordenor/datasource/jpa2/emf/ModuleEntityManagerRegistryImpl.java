/*
 * Hands out one IModuleEntityManager per module name, creating it on the first request and caching
 * the result in m_moduleEntityManagers. Creation registers a CMTModuleEntityManagerImpl as a
 * dependency-manager component tied to the module's EntityManager. It then looks the manager back
 * up through the service registry, filtered by unit name and tenant pid. The transaction and
 * return methods reach the module's manager through the same path and forward to it.
 */
package org.lordenor.datasource.jpa2.emf;

import java.util.Dictionary;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;

import org.amdatu.multitenant.Tenant;
import org.apache.felix.dm.Component;
import org.apache.felix.dm.DependencyManager;
import org.lordenor.datasource.jpa2.interfaces.IModuleEntityManager;
import org.lordenor.datasource.jpa2.interfaces.IModuleEntityManagerFactoryManager;
import org.lordenor.datasource.util.OSGiUtils;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;

public class ModuleEntityManagerRegistryImpl implements IModuleEntityManagerFactoryManager {

    private final Map<String, IModuleEntityManager> m_moduleEntityManagers = new ConcurrentHashMap<>();
    private volatile BundleContext m_bundleContext;
    private volatile Tenant m_tenant;
    private volatile LogService m_logService;
    private volatile DependencyManager m_dm;

 
    @Override
    public IModuleEntityManager getModuleEntityManager(String moduleName) throws Exception {
        // A cache hit skips all registration; a miss runs the full create-register-look-up
        // sequence below.
        IModuleEntityManager mem = m_moduleEntityManagers.get(moduleName);
        if (mem == null) {
            mem = new CMTModuleEntityManagerImpl(moduleName);
            // For module "orders" the filter is (osgi.unit.name=orders), the same key that tags
            // the component's properties.
            String emFilter = String.format("(%s=%s)", "osgi.unit.name", moduleName);
            Dictionary props = new Properties();
            props.put("osgi.unit.name", moduleName);
            props.put("transactional", IModuleEntityManager.class.getName());
            Component cmp = m_dm.createComponent()
                    .setInterface(Object.class.getName(), props)
                    .setImplementation(mem)
                    .add(m_dm.createServiceDependency()
                        .setService(LogService.class)
                        .setRequired(false))
                    .add(m_dm.createServiceDependency()
                        .setService(EntityManager.class, emFilter)
                        .setRequired(true));
            m_dm.add(cmp);
            // With tenant pid t1 this gives (&(osgi.unit.name=orders)(org.amdatu.tenant.pid=t1));
            // the service found replaces the directly created object in mem, and that service is
            // what gets cached.
            String memFilter = String.format("(&(%s=%s)(%s=%s))", 
                    "osgi.unit.name", moduleName, "org.amdatu.tenant.pid", m_tenant.getPID());
            mem = OSGiUtils.waitForService(m_bundleContext, IModuleEntityManager.class, 
                    memFilter, 2000L);
            m_moduleEntityManagers.put(moduleName, mem);
        }
        return mem;
    }
    
    /**
     * Not cached: each call searches the registry again with the unit-name filter and a 2000L
     * limit.
     */
    @Override
    public EntityManager getEntityManager(String moduleName) throws Exception {
        String emFilter = String.format("(%s=%s)", "osgi.unit.name", moduleName);
        return OSGiUtils.waitForService(m_bundleContext, EntityManager.class, 
                emFilter, 2000L);
    }

    /**
     * The first call for a module through any of these forwarding methods triggers the
     * registration in getModuleEntityManager.
     */
    @Override
    public void commitTransaction(String moduleName, Object transaction) throws Exception {
        getModuleEntityManager(moduleName).commitTransaction(transaction);
    }

    @Override
    public void rollbackTransaction(String moduleName, Object transaction) throws Exception {
        getModuleEntityManager(moduleName).rollbackTransaction(transaction);
    }

    @Override
    public void returnEntityManager(String moduleName, EntityManager entityManager) throws Exception {
        getModuleEntityManager(moduleName).returnEntityManager(entityManager);
    }

    @Override
    public Object getTransaction(String moduleName, EntityManager entityManager) throws Exception {
        return getModuleEntityManager(moduleName).getTransaction(entityManager);
    }
}

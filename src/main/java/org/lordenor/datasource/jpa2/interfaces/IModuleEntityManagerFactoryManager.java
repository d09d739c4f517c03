/*
 * Gives access per module by name: each method names a persistence module and either returns its
 * IModuleEntityManager or EntityManager, or passes a transaction token or entity manager on to
 * that module's manager.
 */
package org.lordenor.datasource.jpa2.interfaces;

import javax.persistence.EntityManager;

public interface IModuleEntityManagerFactoryManager {

    IModuleEntityManager getModuleEntityManager(String moduleName) throws Exception;
    
    void commitTransaction(String moduleName, Object transaction) throws Exception;
    
    void rollbackTransaction(String moduleName, Object transaction) throws Exception;
    
    void returnEntityManager(String moduleName, EntityManager entityManager) throws Exception;
    
    Object getTransaction(String moduleName, EntityManager entityManager) throws Exception;
    
    EntityManager getEntityManager(String moduleName) throws Exception;
}

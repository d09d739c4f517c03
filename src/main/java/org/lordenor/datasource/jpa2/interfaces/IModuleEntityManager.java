/*
 * Extends the JPA EntityManager with a module name and hooks to fetch, return and transact on an
 * underlying manager; isGetTransactionSupported tells callers whether
 * getTransaction(EntityManager) yields a usable token.
 */
package org.lordenor.datasource.jpa2.interfaces;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

public interface IModuleEntityManager extends EntityManager {
    String getModuleName();
    
    EntityManager getEntityManager() throws PersistenceException;
    
    void returnEntityManager(EntityManager em);
    
    Object getTransaction(EntityManager entityManager) throws Exception;
    
    boolean isGetTransactionSupported() throws Exception;
    
    void commitTransaction(Object tx) throws Exception;
    
    void rollbackTransaction(Object tx);
}

/*
 * Exposes one persistence unit, named by the module name, as an IModuleEntityManager by forwarding
 * each EntityManager call to an injected entity manager. The registry creates the instance with
 * the module name and declares a required EntityManager dependency filtered on that unit name, and
 * the dependency manager fills m_entityManager from it. Every forwarding method assumes that
 * injection has happened; before it, they throw NullPointerException. The module-level transaction
 * hooks do no work of their own: the token is a bare Object, and commit, rollback and return
 * ignore their arguments.
 */
package org.lordenor.datasource.jpa2.emf;

import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.metamodel.Metamodel;

import org.amdatu.jta.Transactional;
import org.lordenor.datasource.jpa2.interfaces.IModuleEntityManager;
import org.osgi.framework.BundleContext;

@Transactional
public class CMTModuleEntityManagerImpl implements IModuleEntityManager {
    /**
     * Fixed at construction and read only by getModuleName; the unit name that selects the
     * injected manager is matched separately by the registry's filter.
     */
    private String moduleName;
    /**
     * One manager shared by every caller of this wrapper; volatile, so the reference set by the
     * dependency manager is seen by all threads.
     */
    private volatile EntityManager m_entityManager;
    private volatile BundleContext m_bundleContext;
    
    public CMTModuleEntityManagerImpl(String moduleName) {
        this.moduleName = moduleName;
    }
    
    @Override
    public String getModuleName() {
        return moduleName;
    }

    /**
     * Returns the injected manager itself, not a new one, so the caller shares it with this
     * wrapper and with every other holder of the same module entry.
     */
    @Override
    public EntityManager getEntityManager() {
        return m_entityManager;
    }

    /**
     * Nothing is released here, since getEntityManager hands out the shared instance rather than
     * one the caller owns.
     */
    @Override
    public void returnEntityManager(EntityManager em) {
    }
    
    /**
     * Returns false to tell callers that getTransaction(EntityManager) gives no usable
     * transaction.
     */
    @Override
    public boolean isGetTransactionSupported() throws Exception {
        return false;
    }
    
    /**
     * Each call yields a new, distinct Object with no state; it serves only as a token to pass
     * back to commitTransaction or rollbackTransaction, which do not read it.
     */
    @Override
    public Object getTransaction(EntityManager entityManager) throws Exception {
        return new Object();
    }
    
    /**
     * Ignores the token, so no flush or commit of pending changes is started from here.
     */
    @Override
    public void commitTransaction(Object tx) throws Exception {
    }
    
    @Override
    public void rollbackTransaction(Object tx) {
    }

    /**
     * Detaches all managed entities in the shared manager, which affects every caller holding this
     * wrapper, not just the current one.
     */
    @Override
    public void clear() {
        m_entityManager.clear();
    }

    /**
     * Closes the shared injected manager; under JPA, later operations on a closed manager throw
     * IllegalStateException, and this wrapper keeps forwarding to it.
     */
    @Override
    public void close() {
        m_entityManager.close();
    }

    @Override
    public boolean contains(Object entity) {
        return m_entityManager.contains(entity);
    }

    @Override
    public Query createNamedQuery(String name) {
        return m_entityManager.createNamedQuery(name);
    }

    @Override
    public <T> TypedQuery<T> createNamedQuery(String name, Class<T> resultClass) {
        return m_entityManager.createNamedQuery(name, resultClass);
    }

    @Override
    public Query createNativeQuery(String sqlString) {
        return m_entityManager.createNativeQuery(sqlString);
    }

    /**
     * The raw Class is passed on unchanged, so result typing is left to the provider.
     */
    @Override
    public Query createNativeQuery(String sqlString, @SuppressWarnings("rawtypes") Class resultClass) {
        return m_entityManager.createNativeQuery(sqlString, resultClass);
    }

    @Override
    public Query createNativeQuery(String sqlString, String resultSetMapping) {
        return m_entityManager.createNativeQuery(sqlString, resultSetMapping);
    }

    @Override
    public Query createQuery(String qlString) {
        return m_entityManager.createQuery(qlString);
    }

    @Override
    public <T> TypedQuery<T> createQuery(CriteriaQuery<T> criteriaQuery) {
        return m_entityManager.createQuery(criteriaQuery);
    }

    @Override
    public <T> TypedQuery<T> createQuery(String qlString, Class<T> resultClass) {
        return m_entityManager.createQuery(qlString, resultClass);
    }

    @Override
    public void detach(Object entity) {
        m_entityManager.detach(entity);
    }

    /**
     * Under JPA this returns null when no entity has the key, whereas getReference below may
     * return an uninitialised proxy instead.
     */
    @Override
    public <T> T find(Class<T> entityClass, Object primaryKey) {
        return m_entityManager.find(entityClass, primaryKey);
    }

    @Override
    public <T> T find(Class<T> entityClass, Object primaryKey, Map<String, Object> properties) {
        return m_entityManager.find(entityClass, primaryKey, properties);
    }

    @Override
    public <T> T find(Class<T> entityClass, Object primaryKey, LockModeType lockMode) {
        return m_entityManager.find(entityClass, primaryKey, lockMode);
    }

    @Override
    public <T> T find(Class<T> entityClass, Object primaryKey,
            LockModeType lockMode, Map<String, Object> properties) {
        return m_entityManager.find(entityClass, primaryKey, lockMode, properties);
    }

    @Override
    public void flush() {
        m_entityManager.flush();
    }

    @Override
    public CriteriaBuilder getCriteriaBuilder() {
        return m_entityManager.getCriteriaBuilder();
    }

    /**
     * Returns the provider's underlying object; unwrap at the end is the typed way to reach it.
     */
    @Override
    public Object getDelegate() {
        return m_entityManager.getDelegate();
    }

    @Override
    public EntityManagerFactory getEntityManagerFactory() {
        return m_entityManager.getEntityManagerFactory();
    }

    @Override
    public FlushModeType getFlushMode() {
        return m_entityManager.getFlushMode();
    }

    @Override
    public LockModeType getLockMode(Object entity) {
        return m_entityManager.getLockMode(entity);
    }

    @Override
    public Metamodel getMetamodel() {
        return m_entityManager.getMetamodel();
    }

    @Override
    public Map<String, Object> getProperties() {
        return m_entityManager.getProperties();
    }

    @Override
    public <T> T getReference(Class<T> entityClass, Object primaryKey) {
        return m_entityManager.getReference(entityClass, primaryKey);
    }

    /**
     * Returns the injected manager's own EntityTransaction, which has nothing to do with the token
     * from getTransaction(EntityManager).
     */
    @Override
    public EntityTransaction getTransaction() {
        return m_entityManager.getTransaction();
    }

    @Override
    public boolean isOpen() {
        return m_entityManager.isOpen();
    }

    @Override
    public void joinTransaction() {
        m_entityManager.joinTransaction();
    }

    @Override
    public void lock(Object entity, LockModeType lockMode) {
        m_entityManager.lock(entity, lockMode);
    }

    @Override
    public void lock(Object entity, LockModeType lockMode,
            Map<String, Object> properties) {
        m_entityManager.lock(entity, lockMode, properties);
    }

    @Override
    public <T> T merge(T entity) {
        return m_entityManager.merge(entity);
    }

    @Override
    public void persist(Object entity) {
        m_entityManager.persist(entity);
    }

    @Override
    public void refresh(Object entity) {
        m_entityManager.refresh(entity);
    }

    @Override
    public void refresh(Object entity, Map<String, Object> properties) {
        m_entityManager.refresh(entity, properties);
    }

    @Override
    public void refresh(Object entity, LockModeType lockMode) {
        m_entityManager.refresh(entity, lockMode);
    }

    @Override
    public void refresh(Object entity, LockModeType lockMode,
            Map<String, Object> properties) {
        m_entityManager.refresh(entity, lockMode, properties);
    }

    @Override
    public void remove(Object entity) {
        m_entityManager.remove(entity);
    }

    /**
     * Sets the flush mode on the shared manager, so it stays in force for later callers too.
     */
    @Override
    public void setFlushMode(FlushModeType flushMode) {
        m_entityManager.setFlushMode(flushMode);
    }

    @Override
    public void setProperty(String propertyName, Object value) {
        m_entityManager.setProperty(propertyName, value);
    }

    /**
     * Under JPA this throws PersistenceException if the provider cannot supply cls.
     */
    @Override
    public <T> T unwrap(Class<T> cls) {
        return m_entityManager.unwrap(cls);
    }
}

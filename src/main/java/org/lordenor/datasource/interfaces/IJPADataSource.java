package org.lordenor.datasource.interfaces;

import java.util.Map;

import javax.persistence.EntityManager;

/**
 * Extends the base datasource with the JPA bean class and name, EntityManager, initialization
 * check and datasource derivation.
 */
public interface IJPADataSource extends IBaseDataSource {
    Class getBeanClass();
String getBeanName();
    Map<String, Object> deriveDS(String proxyId, String filterFieldId, boolean initialize);
 boolean isJPAInitialized();
 EntityManager getEntityManager();
}

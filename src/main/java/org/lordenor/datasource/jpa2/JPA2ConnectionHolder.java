/*
 * Pairs an EntityManager with a transaction object and a count of operations, all replaceable
 * through setters. The transaction is held as a plain Object, so the holder does not assume any
 * transaction type. The count starts at zero, rises by one on each increaseOpCount, and can be
 * reset through setOpCount.
 */
package org.lordenor.datasource.jpa2;

import javax.persistence.EntityManager;

public class JPA2ConnectionHolder {

    private EntityManager em;
    private Object tx;
    private int opCount;

    public JPA2ConnectionHolder(EntityManager em, Object tx) {
        this.em = em;
        this.tx = tx;
        this.opCount = 0;
    }

    public EntityManager getEntityManager() {
        return this.em;
    }
    
    public void setModuleEntityManager( EntityManager em ){
        this.em = em;
    }

    public Object getTransaction() {
        return this.tx;
    }
    
    public void setTransaction( Object tx ){
        this.tx = tx;
    }

    public int getOpCount() {
        return opCount;
    }

    public void setOpCount(int opCount) {
        this.opCount = opCount;
    }
    
    public void increaseOpCount(){
    	this.opCount = this.opCount + 1;
    }
    
}

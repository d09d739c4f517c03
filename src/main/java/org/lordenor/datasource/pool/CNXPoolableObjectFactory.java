/*
 * Base for plain pool factories that also carry the IPoolableObjectFactory hooks; subclasses
 * supply makeUnpooledObject, the counters start at zero, poolDisabled starts null, and setPool
 * keeps the pool as an untyped Object.
 */
package org.lordenor.datasource.pool;

import org.apache.commons.pool.PoolableObjectFactory;

public abstract class CNXPoolableObjectFactory 
implements PoolableObjectFactory, IPoolableObjectFactory {  

  public int numActivateObjectCalls = 0;
  public int numDestroyObjectCalls = 0;
  public int numMakeObjectCalls = 0;
  public int numPassivateObjectCalls = 0;
  public int numValidateObjectCalls = 0;
  public Boolean poolDisabled = null;
  
  protected Object pool = null;
  
  @Override
  public void setPool(Object pool) {
    this.pool = pool;
  }
  
  public abstract Object makeUnpooledObject() throws Exception;
}

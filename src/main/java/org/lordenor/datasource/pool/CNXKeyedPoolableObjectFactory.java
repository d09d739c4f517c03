package org.lordenor.datasource.pool;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * Keyed twin of CNXPoolableObjectFactory. The counters are public and unsynchronized, so they are
 * only approximate under concurrent use.
 */
public abstract class CNXKeyedPoolableObjectFactory 
implements KeyedPoolableObjectFactory, IPoolableObjectFactory {  

  public int numActivateObjectCalls = 0;
  public int numDestroyObjectCalls = 0;
  public int numMakeObjectCalls = 0;
  public int numPassivateObjectCalls = 0;
  public int numValidateObjectCalls = 0;
  /**
   * Null means the setting was never set.
   */
  public Boolean poolDisabled = null;
  
  /**
   * Typed as Object and set by PoolManager once the pool is built from this factory, so it is null
   * until then.
   */
  protected Object pool = null;
  
  @Override
  public void setPool(Object pool) {
    this.pool = pool;
  }
  
  /**
   * Creates an object for the key that bypasses the pool.
   */
  public abstract Object makeUnpooledObject(Object key) throws Exception;
}

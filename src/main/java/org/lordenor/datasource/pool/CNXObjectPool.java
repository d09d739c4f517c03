package org.lordenor.datasource.pool;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.configuration.Config;
import org.lordenor.datasource.util.DataUtils;

public class CNXObjectPool extends GenericObjectPool {
  private static Util.Logger log = Util.getLogger();
  private static org.lordenor.datasource.configuration.Config globalConfig = org.lordenor.datasource.configuration.Config.getGlobal();
    
  
  //
  // The pool factory attached to this pool, provided to us on construction
  // 
  private CNXPoolableObjectFactory factory;
  
  /**
   * Parses config the same way as CNXKeyedObjectPool, including changing the caller's map.
   */
  public CNXObjectPool(CNXPoolableObjectFactory factory, Map thisConfig) {
    super(factory);
    this.factory = factory;
    
    //
    // parse any properties and set on this.
    //
    String whenExhaustedAction = (String)thisConfig.remove("whenExhaustedAction");
          
    Byte action = null;
    if (whenExhaustedAction != null) {
      whenExhaustedAction = whenExhaustedAction.toLowerCase();
      if ("grow".equals(whenExhaustedAction)) {
        action = new Byte(GenericObjectPool.WHEN_EXHAUSTED_GROW);
      }
      if ("block".equals(whenExhaustedAction)) {
        action = new Byte(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
      }
      if ("fail".equals(whenExhaustedAction)) {
        action = new Byte(GenericObjectPool.WHEN_EXHAUSTED_FAIL);
      }
    }
    if (action != null) {
      thisConfig.put("whenExhaustedAction", action);
    } else {
      log.log(1, 
              1, 
                          "Ignoring unknown value: " + whenExhaustedAction + " for whenExhaustedAction." +               
                          " Valid values are: grow, block, fail."); 
    }         
    
    try {
          DataUtils.setProperties(null, thisConfig, this);
    }
    catch (Exception e) {
          log.log(2, 
                  2, 
                  "Problem setting requested config parameters on pool.",e); 
    }    
  }
  
  public CNXPoolableObjectFactory getObjectFactory() { return factory; }
  
  /**
   * These maps key objects by identity-sensitive equals/hashCode and hold an Exception whose stack
   * trace records where the last return or borrow happened.
   */
  HashMap objectsInPool = new HashMap();
  HashMap objectsBorrowed = new HashMap();
  
  /**
   * Catches a double return: a second return of an object already marked in-pool logs both stack
   * traces, but it is still passed to super.returnObject.
   */
  @Override
  public void returnObject(Object obj) throws Exception {
    // Both maps are guarded by the objectsInPool lock, which is also held across
    // super.returnObject so the bookkeeping stays consistent with the pool.
    synchronized(objectsInPool) {
      Exception e = (Exception)objectsInPool.get(obj);
      if (e != null) {
        log.log(1,
                1, 
                    "return of object already in pool - stack trace of previous return: " + DataUtils.getStackTrace(e) + 
                    " stack trace of this call: ", 
                    new Exception());
        
        Exception ee = (Exception)objectsBorrowed.get(obj);
        log.log(1,
                1, 
                    "object was originally borrowed here: "
                    ,ee);
      } else {
        // Records where this return happened, for diagnosing a later double return.
        objectsInPool.put(obj,new Exception());
      }
      super.returnObject(obj);
    }
  }
  
  @Override
  public Object borrowObject() throws Exception {
    // The pool is entered outside the objectsInPool lock, so a borrower that blocks on an exhausted
    // pool does not keep returnObject from returning. The in-pool mark is then removed under the
    // same lock as returnObject, so a following return is not reported as a duplicate.
    Object obj = super.borrowObject();
    synchronized(objectsInPool) {
      objectsInPool.remove(obj);
      objectsBorrowed.put(obj,new Exception());
    }
    return obj;
  }
}

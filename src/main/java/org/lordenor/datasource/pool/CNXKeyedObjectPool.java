/*
 * Builds a keyed commons-pool from a factory and a settings map. It turns the whenExhaustedAction
 * text into the pool's byte constant and applies the rest of the map as properties through
 * DataUtils. Borrowing is serialised on the pool and logged with its key.
 */
package org.lordenor.datasource.pool;

import java.util.Map;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.configuration.Config;
import org.lordenor.datasource.util.DataUtils;

public class CNXKeyedObjectPool extends GenericKeyedObjectPool {
  private static Util.Logger log = Util.getLogger();
  private static org.lordenor.datasource.configuration.Config globalConfig = org.lordenor.datasource.configuration.Config.getGlobal();
    
  
  //
  // The pool factory attached to this pool, provided to us on construction
  // 
  private CNXKeyedPoolableObjectFactory factory;
  
  /**
   * Changes the caller's map: the whenExhaustedAction entry is removed and, when recognised, put
   * back as a Byte, so the map must be mutable.
   */
  public CNXKeyedObjectPool(CNXKeyedPoolableObjectFactory factory, Map thisConfig) {
    super(factory);
    this.factory = factory;
    
    //
    // parse any properties and set on this.
    //
    String whenExhaustedAction = (String)thisConfig.remove("whenExhaustedAction");
          
    Byte action = null;
    if (whenExhaustedAction != null) {
      // Matching ignores case, so "Block" becomes "block" and selects WHEN_EXHAUSTED_BLOCK; any
      // other text leaves action null.
      whenExhaustedAction = whenExhaustedAction.toLowerCase();
      if ("grow".equals(whenExhaustedAction)) {
        action = new Byte(GenericKeyedObjectPool.WHEN_EXHAUSTED_GROW);
      }
      if ("block".equals(whenExhaustedAction)) {
        action = new Byte(GenericKeyedObjectPool.WHEN_EXHAUSTED_BLOCK);
      }
      if ("fail".equals(whenExhaustedAction)) {
        action = new Byte(GenericKeyedObjectPool.WHEN_EXHAUSTED_FAIL);
      }
    }
    // When the key is missing or unrecognised, nothing is put back and a level-1 message is
    // logged.
    if (action != null) {
      thisConfig.put("whenExhaustedAction", action);
    } else {
      log.log(1, 
              1, 
                          "Ignoring unknown value: " + whenExhaustedAction + " for whenExhaustedAction." +               
                          " Valid values are: grow, block, fail."); 
    }         
    
    try {
          // Failures are logged at level 2 and do not stop construction.
          DataUtils.setProperties(null, thisConfig, this);
    }
    catch (Exception e) {
          log.log(2, 
                  2, 
                  "Problem setting requested config parameters on pool.",e); 
    }    
  }
  
  public CNXKeyedPoolableObjectFactory getObjectFactory() { return factory; }
  
  @Override
  public synchronized Object borrowObject(Object key) throws Exception {
    log.log(4, 4, "Borrowing object for '" + key + "'");
    Object obj = super.borrowObject(key);
    return obj;
  }
}

package org.lordenor.datasource.pool;

import org.lordenor.datasource.DSRequest;
import org.lordenor.datasource.PoolableDataSourceFactory;
import org.lordenor.datasource.configuration.Config;
import org.lordenor.datasource.interfaces.IDataSourceManager;

/**
 * Hands out DataSources by name from a keyed pool, or freshly made outside it. The pool is
 * configured from the global config block "&lt;name&gt;.pool" (whenExhaustedAction and the pool's
 * bean properties, e.g. datasources.pool.maxActive).
 */
public class PoolManager {

  private PoolableDataSourceFactory factory;
  private CNXKeyedObjectPool pool;

  public PoolManager(IDataSourceManager dsMan, String name, IPoolableObjectFactory prototype) throws Exception {
    Config poolConfig = Config.getGlobal().getConfigBlock(name + ".pool");
    // Borrowed objects are not returned to the pool, so an exhausted pool grows unless the
    // config says otherwise; blocking would wait forever.
    poolConfig.setIfNull("whenExhaustedAction", "grow");
    // The prototype only makes the factory; the cast fails if it makes anything but a
    // PoolableDataSourceFactory.
    factory = (PoolableDataSourceFactory) prototype.newInstance(dsMan, poolConfig);
    pool = new CNXKeyedObjectPool(factory, poolConfig);
    // The pool is built from the factory, so the factory can only learn its pool afterwards.
    factory.setPool(pool);
  }

  public Object borrowObject(String key, DSRequest dsRequest, boolean isSchemaless) throws Exception {
    return borrow(key, dsRequest, isSchemaless, true);
  }

  public Object borrowUnpooledObject(String key, DSRequest dsRequest, boolean isSchemaless) throws Exception {
    return borrow(key, dsRequest, isSchemaless, false);
  }

  /**
   * The factory reads the request and the schemaless flag from its thread-locals when it makes
   * the object, so they are set for this thread around the call.
   */
  private Object borrow(String key, DSRequest dsRequest, boolean isSchemaless, boolean pooled) throws Exception {
    factory.setDSRequest(dsRequest);
    factory.setIsSchemaless(isSchemaless);
    try {
      // The unpooled path makes the object directly, outside the pool's limits.
      return pooled ? pool.borrowObject(key) : factory.makeUnpooledObject(key);
    } finally {
      // Runs even when making the object throws, so the request is not left on the thread for a
      // later borrow.
      factory.removeDSRequest();
    }
  }
}

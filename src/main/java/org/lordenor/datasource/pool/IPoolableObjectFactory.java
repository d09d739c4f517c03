package org.lordenor.datasource.pool;

import org.lordenor.datasource.interfaces.IDataSourceManager;

/**
 * This interface <em>should be implemented along with the
 * {@link org.apache.commons.pool.KeyedPoolableObjectFactory} or
 * {@link org.apache.commons.pool.PoolableObjectFactory} interface
 * to fully implement a new pool implementation</em>.
 */
public interface IPoolableObjectFactory {
  
  /**
   * Returns a new instance of this poolable objectfactory.
   */
  IPoolableObjectFactory newInstance(IDataSourceManager dataSourceManager,
    Object config) throws Exception;
  
  /**
   * Sets the pool object this factory is attached to.
   */
  void setPool(Object pool);
}

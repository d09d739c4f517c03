/*
 * Builds a Map of a bean's properties by passing it to a data source's getProperties, along with
 * keep and drop collections and two drop flags. The data source is either given directly or looked
 * up by name on each call. When a validation context is present, the name is resolved through it
 * and the result stays cached in the field. Otherwise the data source comes from the manager and
 * is freed after the call.
 */
package org.lordenor.datasource;

import java.util.Collection;
import java.util.Map;

import org.lordenor.datasource.interfaces.IDataSource;
import org.lordenor.datasource.interfaces.IDataSourceManager;
import org.lordenor.datasource.util.js.IBeanFilter;

public class DataSourceBeanFilter implements IBeanFilter {

  String dsName;
  IDataSource ds;
  /**
   * The constructors that don't take this flag leave it false, and those without dropIgnoredFields
   * leave that flag true.
   */
  boolean dropExtraFields = false;
  Collection propsToKeep;
  boolean dropIgnoredFields = true;
  Collection propsToDrop;
  private IDataSourceManager dataSourceManager;

  /**
   * The name-based constructors need a manager unless every call supplies a validation context.
   */
  public DataSourceBeanFilter(IDataSourceManager dataSourceManager, String dataSource, boolean dropExtraFields) {
    this.dataSourceManager = dataSourceManager;
    this.dsName = dataSource;
    this.dropExtraFields = dropExtraFields;
  }

  public DataSourceBeanFilter(IDataSource dataSource, boolean dropExtraFields) {
    this.ds = dataSource;
    this.dropExtraFields = dropExtraFields;
  }

  public DataSourceBeanFilter(IDataSourceManager dataSourceManager, String dataSource, boolean dropExtraFields, boolean dropIgnoredFields) {
    this.dataSourceManager = dataSourceManager;
    this.dsName = dataSource;
    this.dropExtraFields = dropExtraFields;
    this.dropIgnoredFields = dropIgnoredFields;
  }

  public DataSourceBeanFilter(IDataSource dataSource, boolean dropExtraFields, boolean dropIgnoredFields) {
    this.ds = dataSource;
    this.dropExtraFields = dropExtraFields;
    this.dropIgnoredFields = dropIgnoredFields;
  }

  public DataSourceBeanFilter(IDataSourceManager dataSourceManager, String dataSource, Collection propsToKeep) {
    this.dataSourceManager = dataSourceManager;
    this.dsName = dataSource;
    this.propsToKeep = propsToKeep;
  }

  public DataSourceBeanFilter(IDataSource dataSource, Collection propsToKeep) {
    this.ds = dataSource;
    this.propsToKeep = propsToKeep;
  }

  public DataSourceBeanFilter(IDataSource dataSource, Collection propsToKeep, Collection propsToDrop, boolean dropExtraFields, boolean dropIgnoredFields) {
    this.ds = dataSource;
    this.propsToKeep = propsToKeep;
    this.propsToDrop = propsToDrop;
    this.dropExtraFields = dropExtraFields;
    this.dropIgnoredFields = dropIgnoredFields;
  }

  @Override
  public Map filter(Object o) throws Exception {
    // With a null context, a name-based filter always resolves its data source through the
    // manager.
    return filter(o, null);
  }

  public Map filter(Object o, ValidationContext validationContext) throws Exception {
    boolean freeDS = false;
    if(ds == null) {
      if(validationContext != null) {
        // This result is never freed or cleared, so later calls reuse it even if they pass a
        // different context.
        ds = validationContext.getType(dsName);
      } else {
        // a data source obtained from the manager is released again after use
        freeDS = true;
        ds = dataSourceManager.get(dsName, validationContext == null ? null : validationContext.getDSRequest());
      }
    }
    try {
      return ds.getProperties(o, propsToKeep, dropExtraFields, dropIgnoredFields, validationContext, null, propsToDrop);
    } finally {
      if(freeDS) {
        dataSourceManager.free(ds);
        // Clearing the field makes the next call fetch a fresh instance rather than reuse the
        // freed one.
        ds = null;
      }

    }
  }

}

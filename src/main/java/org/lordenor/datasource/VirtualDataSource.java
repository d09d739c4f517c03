package org.lordenor.datasource;

import java.util.Map;

/**
 * The DataSource of serverType "view". fromConfig builds it directly rather than through
 * BasicDataSource.fromConfig, so it takes its manager from the config ("datasource.manager", or
 * the lookup filter) before the BasicDataSource init runs. Like every other parsed datasource it is
 * an IBaseDataSource, as the factory, the pool and the manager hand it on.
 */
public class VirtualDataSource extends BasicDataSource {

	@Override
	public void init(Map theConfig, DSRequest dsRequest) throws Exception {
		// If these lines are swapped, the base init runs before the manager has been taken from
		// the config.
		setDataSourceManager(ensureDataSourceManager(theConfig));
		super.init(theConfig, dsRequest);
	}
}

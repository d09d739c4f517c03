package org.lordenor.datasource;

import java.util.Map;

/**
 * The DataSource of serverType "view". fromConfig builds it directly rather than through
 * BasicDataSource.fromConfig, so it takes its manager from the config ("datasource.manager", or
 * the lookup filter) before the plain DataSource init runs.
 */
public class VirtualDataSource extends DataSource {

	@Override
	public void init(Map theConfig, DSRequest dsRequest) throws Exception {
		setDataSourceManager(ensureDataSourceManager(theConfig));
		super.init(theConfig, dsRequest);
	}
}

package org.lordenor.datasource.application;

import org.lordenor.datasource.DSRequest;
import org.lordenor.datasource.DSResponse;
import org.lordenor.datasource.RequestContext;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.interfaces.IDataSourceManager;

/**
 * The application a request names by its appID ("builtinApplication" for requests built in
 * code). It runs every operation that DMI leaves unhandled against the request's datasource.
 */
public class AppBase {

	private static Util.Logger log = Util.getLogger();

	private final String appID;

	protected AppBase(String appID) {
		this.appID = appID;
	}

	/**
	 * Every call builds a new AppBase, and nothing is looked up or cached.
	 */
	public static AppBase findByAppID(IDataSourceManager dsMan, String appID) {
		return new AppBase(appID);
	}

	/**
	 * The datasource is the one the request already resolved through its manager; DataSource.execute
	 * validates the request and dispatches on its operation type.
	 */
	public DSResponse execute(IDataSourceManager dsMan, DSRequest dsRequest, RequestContext context) throws Exception {
		log.log(4, 4, "App '" + appID + "' executing " + dsRequest.getOperationType() + " on " + dsRequest.getDataSourceName());
		// The request's datasource must already be resolved here, since nothing looks it up again.
		return dsRequest.getDataSource().execute(dsRequest);
	}
}

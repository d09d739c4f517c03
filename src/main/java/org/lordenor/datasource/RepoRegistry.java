/*
 * Builds one shared DSRepo when the class loads, from the data source named "RepoRegistry", and
 * turns IDs into Repo objects backed by the data sources it loads.
 */
package org.lordenor.datasource;

import java.util.HashMap;
import java.util.Map;

import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.interfaces.IDataSourceManager;

public class RepoRegistry {
	private static Util.Logger log = Util.getLogger();
	protected  static DSRepo dsRepo = null;
	
	static {
		try {
			dsRepo = new DSRepo(DataSource.forName(null, "RepoRegistry", null));
		} catch (Exception e) {
			// If construction fails, the error is only logged and dsRepo stays null.
			log.log(3, 3, "RepoRegistry unavailable: can't find RepoRegistry.ds.xml - using datasources.repo.default");
		}
	}
	
	public static Repo loadRepo(IDataSourceManager dsMan, String ID) throws Exception {
    	Map<String, Object> props = new HashMap<String, Object>();
    	// The manager reaches DSRepo.loadDS through this property map. The resulting Repo gets the
    	// default object field and format.
    	props.put("datasource.manager", dsMan);
		return new Repo(dsRepo.loadDS(props, ID));
	}
	
	public static DSRepo getDSRepo() {
		return dsRepo;
	}
	public static void setDSRepo(DSRepo dsRepo) {
	}
}

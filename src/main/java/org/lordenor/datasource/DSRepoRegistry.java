package org.lordenor.datasource;

import java.util.Map;

import org.lordenor.datasource.common.Reflection;
import org.lordenor.datasource.configuration.Config;

/**
 * A {@link RepoRegistry} for {@link org.lordenor.datasource.DataSource}s
 * Initializes {@link org.lordenor.datasource.DSRepo} repositories where
 * appropriate
 */
public class DSRepoRegistry extends RepoRegistry {

	private static Config config = Config.getGlobal();

	/**
	 * Load the {@link DSRepo} associated with this dataSource ID. Unless the ID
	 * is 'default', and if a bootstrap repo is available, the dataSource is
	 * loaded from it and wrapped in a new DSRepo. Otherwise the class named by
	 * "datasources.repo.default" is instantiated.
	 */
	public static DSRepo loadDSRepo(Map props, String ID)
			throws Exception {

		// The ID "default" always goes to the configured class, even when a bootstrap repo exists,
		// so the default repo is never loaded from another repo.
		if (!"default".equals(ID) && dsRepo != null) {
			// load the dataSource from the bootstrap repo
			return new DSRepo(dsRepo.loadDS(props, ID));
		} else {
			// The configured class must be a DSRepo subclass, or this cast fails.
			return (DSRepo) Reflection.instantiateClass(config
				.getString("datasources.repo.default"));
		}
	}

}

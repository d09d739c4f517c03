/*
 * Resolves a data source name into a DataSource, either from the built-in "Object" config, from a
 * cached DataSource, or from a config file that DataStructCache locates and loads. For a
 * file-backed source it records the config path and the file's last-modified time on the result.
 * It returns null when no config file exists or when the loaded ID differs from the requested
 * name.
 */
package org.lordenor.datasource;

import java.util.HashMap;
import java.util.Map;

import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.io.CNXFile;
import org.lordenor.datasource.store.DataStructCache;
import org.lordenor.datasource.util.DataUtils;

public class FileSystemDSRepo extends DSRepo {

	private Util.Logger log = Util.getLogger();

	public FileSystemDSRepo() {
		super(null);
	}

	@Override
	public DataSource loadDS(Map props, String dsName, DSRequest dsRequest, boolean isSchemaless) throws Exception {

		Map dsConfig = null;
		// Filled by loadInstance; its objectWasStale entry is read further down.
		Map flags = new HashMap();
		String dsConfigFile = null;

		if ("Object".equals(dsName)) {
			dsConfig = DataUtils.buildMap("ID", "Object");
		} else {
			Object dsObject = DataStructCache.getCachedObjectWithNoConfigFile(dsName);
			if (dsObject != null && (dsObject instanceof DataSource)) {
				return ((DataSource) dsObject);

			} else {
				dsConfigFile = DataStructCache.getInstanceFile(dsName, "datasources", "DS", isSchemaless);
				if (dsConfigFile == null) {
					return null;
				}
				dsConfig = (Map) DataStructCache.loadInstance(props, dsConfigFile, dsName, "DS", flags);
				if (dsConfig == null) {
					throw new Exception("Can't locate datasource for name: " + dsName);
				}

				String ID = (String) dsConfig.get("ID");
				// An exact comparison rejects a config whose ID is spelled differently, e.g.
				// "orders" against "Orders"; a config with no ID is accepted.
				if (ID != null && !dsName.equals(ID)) {
					log.log(
						4,
						4,
						"dsName case sensitivity mismatch - looking for: " +
							dsName +
							", but got: " +
							ID
					);
					return null;
				}

				if (dsConfig == null) {
					return null;
				}

			}
		}

		Object autoDerive = dsConfig.get("autoDeriveSchema");
		// The cached "<dsName>_inheritsFrom" object is evicted only when autoDeriveSchema is
		// "true" and the loader reported the config as stale.
		if (
			autoDerive != null &&
				"true".equals(autoDerive.toString()) &&
				Boolean.TRUE.equals(flags.get("objectWasStale"))
		) {
			DataStructCache.removeCachedObjectWithNoConfigFile(dsName + "_inheritsFrom");
		}

		System.currentTimeMillis();

		dsConfig.put("datasource.manager", props.get("datasource.manager"));

		DataSource ds = DataSource.fromConfig(dsConfig, dsRequest);

		System.currentTimeMillis();

		// dsConfigFile is still null on the "Object" path, so that built-in source gets no file
		// path or timestamp.
		if (dsConfigFile != null) {
			ds.dsConfigFile = dsConfigFile;
			ds.configTimestamp = new CNXFile(dsConfigFile).lastModified();
		}
		return ds;
	}
}

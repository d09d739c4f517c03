package org.lordenor.datasource.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.configuration.Config;
import org.lordenor.datasource.io.CNXFile;
import org.lordenor.datasource.util.DataUtils;
import org.lordenor.datasource.util.xml.XML;

/**
 * Finds and caches the config structures kept in files (datasource and type definitions), and
 * keeps objects derived at run time that have no config file of their own.
 */
public class DataStructCache {
	/** Profiling counters, reset and logged by XML. */
	public static long getInstanceFileCalls = 0;
	/**
	 * Plain static fields updated without locking, so the totals are approximate under concurrent
	 * calls.
	 */
	public static long getInstanceFileTime = 0;

	private static Map objectsWithNoConfigFile = Collections.synchronizedMap(new HashMap());
	private static Util.Logger log = Util.getLogger();

	public static String getInstanceFile(String name, String dirKey, String type) throws Exception {
		return getInstanceFile(name, dirKey, type, false);
	}

	/**
	 * The canonical path of "name.type.xml" (type in lower case, e.g. "Order.ds.xml" for "DS") in
	 * the first directory that has it, or null. The directories are those listed in config
	 * "project.dirKey", then, unless schemaless, those in "framework.dirKey", where the framework's
	 * schema types are.
	 */
	public static String getInstanceFile(String name, String dirKey, String type, boolean isSchemaless) throws Exception {
		long start = System.currentTimeMillis();
		getInstanceFileCalls++;
		try {
			Config config = Config.getGlobal();
			List<String> dirs = new ArrayList<String>();
			// Project directories come first, so a project file shadows a framework file of the
			// same name. addAll skips a null list, so an unset key adds no directories.
			DataUtils.addAll(dirs, config.getCommaSeparatedList("project." + dirKey));
			if (!isSchemaless) {
				DataUtils.addAll(dirs, config.getCommaSeparatedList("framework." + dirKey));
			}
			String fileName = name + "." + type.toLowerCase() + ".xml";
			for (String dir : dirs) {
				// Each directory may be a file path, a URL or a "BUNDLE/" path; CNXFile resolves
				// it.
				CNXFile file = new CNXFile(dir + "/" + fileName);
				if (file.exists()) {
					// Canonical, so the same file reached through different directory entries is
					// one cache key in ProcessedFileCache.
					return file.getCanonicalPath();
				}
			}
			return null;
		} finally {
			// In finally, so lookups that throw are timed too.
			getInstanceFileTime += System.currentTimeMillis() - start;
		}
	}

	public static Object loadInstance(Map props, String file, String name, String type) throws Exception {
		return loadInstance(props, file, name, type, null);
	}

	/**
	 * The records parsed from the file, cached until the file changes; flags as for
	 * ProcessedFileCache ("objectWasStale" tells whether a changed file was parsed again).
	 */
	public static Object loadInstance(Map props, String file, String name, String type, Map flags) throws Exception {
		// Level 4 is debug: the console prints it only when the console level is raised to 4.
		log.log(4, 4, "Loading " + type + " '" + name + "' from " + file);
		return XML.loadCacheableDSRecords(props, new CNXFile(file), flags);
	}

	public static void addCachedObjectWithNoConfigFile(String id, Object object) {
		objectsWithNoConfigFile.put(id, object);
	}

	public static Object getCachedObjectWithNoConfigFile(String id) {
		return objectsWithNoConfigFile.get(id);
	}

	public static void removeCachedObjectWithNoConfigFile(String id) {
		objectsWithNoConfigFile.remove(id);
	}
}

package org.lordenor.datasource.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lordenor.datasource.io.CNXFile;

/**
 * Keeps the object a subclass makes from a file, per canonical path, and makes it again when the
 * file has changed since. Flags: "bypassCache" (Boolean) loads afresh without the cache;
 * "objectWasStale" is set to whether a cached object was replaced because its file changed.
 */
public abstract class ProcessedFileCache {

	private Map<String, Entry> cache = new ConcurrentHashMap<String, Entry>();

	private static class Entry {
		long lastModified;
		Object object;

		Entry(long lastModified, Object object) {
			this.lastModified = lastModified;
			this.object = object;
		}
	}

	public Object getObjectFromFile(Map props, CNXFile file, Map flags) throws Exception {
		// Bypassing neither reads nor updates the cache, and it leaves objectWasStale unset.
		if (flags != null && Boolean.TRUE.equals(flags.get("bypassCache"))) {
			return loadObjectFromFile(props, file);
		}
		String key = file.getCanonicalPath();
		long lastModified = file.lastModified();
		Entry entry = cache.get(key);
		// Only a newer time counts as stale, so a source whose time is unknown (0) keeps its first
		// object.
		boolean stale = entry != null && lastModified > entry.lastModified;
		if (flags != null) {
			flags.put("objectWasStale", Boolean.valueOf(stale));
		}
		if (entry == null || stale) {
			entry = new Entry(lastModified, loadObjectFromFile(props, file));
			// Two threads that miss together both load; the later put wins.
			cache.put(key, entry);
		}
		return entry.object;
	}

	public abstract Object loadObjectFromFile(Map props, CNXFile file) throws Exception;
}

package org.lordenor.datasource.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * A file named by a path string: "BUNDLE/x" is the resource x of this bundle (its class loader,
 * or the class path outside OSGi), a string with a URL scheme is that URL, anything else is a
 * file system path. A resource that is a plain file is handled as that file.
 */
public class CNXFile {
	public static final String BUNDLE = "BUNDLE/";

	private String path;
	private File file;
	private URL url;

	public CNXFile(String path) {
		this.path = path;
		// A null path leaves both file and url null: exists() is false and getInputStream()
		// throws.
		if (path == null) {
			return;
		}
		try {
			// A path without a URL scheme makes new URL throw, which lands in the catch. A bundle
			// resource that is not found leaves url null with no file.
			url = path.startsWith(BUNDLE) ? CNXFile.class.getClassLoader().getResource(path.substring(BUNDLE.length())) : new URL(path);
			if (url != null && "file".equals(url.getProtocol())) {
				file = new File(url.toURI());
				// Clearing url makes every method take the file branch for a file: URL.
				url = null;
			}
		} catch (Exception e) {
			// no URL scheme: a file system path
			file = new File(path);
		}
	}

	public static String canonicalizePath(String path) {
		try {
			return new CNXFile(path).getCanonicalPath();
		} catch (IOException e) {
			return new File(path).getAbsolutePath();
		}
	}

	public boolean exists() {
		// A resolved URL counts as existing without being opened.
		return file != null ? file.exists() : url != null;
	}

	/**
	 * The absolute path of a file; otherwise the path as given, so a bundle resource keeps its
	 * "BUNDLE/" form (its URL may need a protocol handler only the framework has).
	 */
	public String getCanonicalPath() throws IOException {
		return file != null ? file.getCanonicalPath() : path;
	}

	public InputStream getInputStream() throws IOException {
		if (file != null) {
			return new FileInputStream(file);
		}
		if (url == null) {
			throw new IOException("File not found: " + path);
		}
		return url.openStream();
	}

	public Reader getReader() throws IOException {
		return new InputStreamReader(getInputStream(), StandardCharsets.UTF_8);
	}

	/** Modification time in ms, 0 when unknown. */
	public long lastModified() throws IOException {
		if (file != null) {
			return file.lastModified();
		}
		// URLConnection.getLastModified gives 0 when the source does not say.
		return url == null ? 0 : url.openConnection().getLastModified();
	}

	/**
	 * Names of the entries of a directory, or null when this is not a directory. Inside OSGi a
	 * directory of the bundle lists its entry paths.
	 */
	public List<String> list() throws IOException {
		if (file != null) {
			String[] names = file.list();
			return names == null ? null : new ArrayList<String>(Arrays.asList(names));
		}
		Bundle bundle = FrameworkUtil.getBundle(CNXFile.class);
		// Only bundle resources can be listed; other URLs give null.
		if (bundle == null || path == null || !path.startsWith(BUNDLE)) {
			return null;
		}
		Enumeration<String> entries = bundle.getEntryPaths(path.substring(BUNDLE.length()));
		return entries == null ? null : Collections.list(entries);
	}
}

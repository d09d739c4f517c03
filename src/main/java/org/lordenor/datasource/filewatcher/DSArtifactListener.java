/*
 * Decides whether a given data source artifact file can be handled.
 */
package org.lordenor.datasource.filewatcher;

import java.io.File;

public interface DSArtifactListener {

	boolean canHandle(File artifact);
		
}

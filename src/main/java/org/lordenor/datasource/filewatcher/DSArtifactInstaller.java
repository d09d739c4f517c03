/*
 * Declares install, update and uninstall operations on data source artifact files, beyond
 * canHandle.
 */
package org.lordenor.datasource.filewatcher;

import java.io.File;

public interface DSArtifactInstaller extends DSArtifactListener {

	void install(File artifact) throws Exception;
	
	void update(File artifact) throws Exception; 

	void uninstall(File artifact) throws Exception;

}

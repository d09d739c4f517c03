package org.lordenor.datasource.configuration;

import java.util.Map;

/**
	a Configloader is responsible for loading the configuration data.
*/

public interface IConfigLoader {
	/**
	 * Returns the merged configuration map; iParser is the parser used to read values while
	 * loading.
	 */
	public Map loadConfig(ConfigParser iParser) throws Exception;
}

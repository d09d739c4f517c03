package org.lordenor.datasource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.lordenor.datasource.common.DataTypeMap;
import org.lordenor.datasource.common.Reflection;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.configuration.Config;
import org.osgi.service.log.LogService;

public class InterfaceProvider {

	private static Config config = Config.getGlobal();
	private static Util.Logger log = Util.getLogger();
	/**
	 * Read once when the class loads, so changing the setting needs a restart to take effect.
	 */
	private static boolean failOnMissingInterface = config.getBoolean("InterfaceProvider.failOnMissingInterface",false);

	/**
	 * Per-interface config subtrees, filled lazily by configForInterface and never evicted.
	 */
	private static Map configCache = new DataTypeMap();
	/**
	 * Holds only implementers that are IInstanceSingleton; load() casts every hit to that type.
	 */
	private static Map instanceCache = new DataTypeMap();

	/**
	 * Instantiate a new instance of the class
	 * 
	 * @param module The module containing the class
	 * @param dsImplementorClassName The class to instantiate
	 */
	public static Object loadImplementor(String module, String dsImplementorClassName) throws Exception {
		Object instance = null;

		try {
			// Log that we're instantiating a class
			log.log(4, 4, "Instantiating " + dsImplementorClassName + " to satisfy request for an ");
			
			// Instantiate the class
			instance = Reflection.instantiateClass(dsImplementorClassName);
			// if this instance chooses to be cached, do so
			if (instance instanceof IInstanceSingleton) instanceCache.put(dsImplementorClassName, instance);
	
		} catch (Exception e) {
			log.log(1, 1, "Unable to instantiate class '" + dsImplementorClassName + "' - check to make sure you have " + module + " in your CLASSPATH");
			// Rethrown after logging so callers still see the original failure.
			throw e;
		}

		return instance;
	}

	/**
	 * Instantiate a new instance of the class
	 * 
	 * @param interfaceName The interface to load
	 */
	public static Object load(String interfaceName) throws Exception {
		
		Object instance = null;
		
		// first, attempt to grab a cached instance
		instance = instanceCache.get(interfaceName);
		if (instance != null) {
			return ((IInstanceSingleton)instance).staticInstance();
		}

		// if we don't have one cached, create a new instance (and cache it if it's supposed to be cached)

		DataTypeMap interfaceConfig = configForInterface(interfaceName);
		
		// A missing or empty providers subtree is treated the same way, as an unknown interface.
		if (interfaceConfig == null || interfaceConfig.size() == 0) {
			throw new Exception("Unable to look up interface configuration for interface '" + interfaceName + "'");
		}
		String implementer = interfaceConfig.getString("implementer");
		String module = interfaceConfig.getString("module");
		
		try {
			// Log that we're instantiating a class
			log.log(4, 4, "Instantiating " + implementer + " to satisfy request for an " + interfaceName);
			
			// Instantiate the class
			instance = Reflection.instantiateClass(implementer);
			// if this instance chooses to be cached, do so
			if (instance instanceof IInstanceSingleton) instanceCache.put(interfaceName, instance);
	
		} catch (Exception e) {
			List requiredModules = interfaceConfig.getList("requiresModules", new ArrayList());
			List requiredLibs = interfaceConfig.getList("requiresLibs", new ArrayList());
			List dependencyList = new ArrayList();
			dependencyList.addAll(requiredModules);
			dependencyList.addAll(requiredLibs);
			String dependencies = "";
			// Builds a comma-separated list, e.g. modules [a] and libs [b] give "a.jar, b.jar";
			// empty lists give "", which drops the hint from the message.
			for(Iterator i = dependencyList.iterator(); i.hasNext();){
				dependencies = dependencies + i.next().toString() + ".jar";
				if(i.hasNext()){
					dependencies = dependencies + ", ";
				}
			}
			log.log(1, 1, "Unable to instantiate class '" + implementer + "' - check to make sure you have " + module + ".jar" + (dependencies.equals("") ? "" : " (and its dependencies: " + dependencies + ")") + " in your CLASSPATH");
			throw e;
		}

		return instance;
	}
	/**
	 * Does the specified interface exist?
	 * @param interfaceName the name of the interface to check
	 */
	public static boolean exists(LogService log, String interfaceName) {
		return exists(log, interfaceName, true);
		
	}
	/**
	 * Only checks that the implementer class can be loaded; it never instantiates it.
	 */
	public static boolean exists(LogService log, String interfaceName, boolean exceptionIfMissing) {
		Class theClass=null;
		
		if (instanceCache.get(interfaceName) != null) return true;
		
		try {
			DataTypeMap interfaceConfig = configForInterface(interfaceName);
			if (interfaceConfig == null) {
				throw new Exception("Unable to look up interface configuration for interface '" + interfaceName + "'");
			}

			String implementer = interfaceConfig.getString("implementer");
	
			try{
				theClass = Reflection.classForName(implementer);
			}catch(Exception e){
				// a class that cannot be loaded leaves theClass null
			}
		} catch (Throwable t) {
			String error = "Configuration error - cannot find provider for interface: " + interfaceName;
			// With exceptionIfMissing false the failure is logged as a warning without the stack
			// trace.
			if (exceptionIfMissing) {
				log.log(2, error, t);
			} else {
				log.log(2, "Warning - no provider found for interface: " + interfaceName);
			}
			// Throws an Error only when both the global setting and the caller ask for it;
			// otherwise a missing provider just returns false.
			if (failOnMissingInterface && exceptionIfMissing) {
				throw new Error(error + " - " + t.toString());
			} else {
				return false;
			}
		}
		
		if(theClass != null) return true;
		
		return false;

	}
	
	private static DataTypeMap configForInterface(String interfaceName) throws Exception {
		DataTypeMap interfaceConfig = (DataTypeMap) configCache.get(interfaceName);
		if (interfaceConfig == null) {
			// A null result is cached too, but a null entry reads as a miss, so the lookup repeats
			// next time.
			interfaceConfig = (DataTypeMap) config.getConfigBlock("providers." + interfaceName);
			configCache.put(interfaceName, interfaceConfig);
		}
		return interfaceConfig;
	}

}

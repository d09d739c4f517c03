/*
 * Resolves, from a server configuration map, the object and class that a server-side call runs on,
 * then finds the method to call. The constructor reads "lookupStyle", which defaults to "new", and
 * fills serverObjectClass, serverObjectInstance or both. "factory" calls a factory's create
 * method, "new" loads a class, "osgi" asks the data source manager for a service, and "attribute"
 * needs an instance already in place. Callers then use getMethod to pick the one public method
 * with a given name. They pass that method to getInstance, which creates an instance only when a
 * non-static method needs one.
 */
package org.lordenor.datasource;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.jxpath.JXPathContext;
import org.lordenor.datasource.common.Reflection;
import org.lordenor.datasource.common.ReflectionArgument;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.configuration.Config;
import org.lordenor.datasource.interfaces.IDataSourceManager;
import org.lordenor.datasource.util.DataUtils;
import org.osgi.framework.Bundle;

public class ServerObject {
    private static Config config = Config.getGlobal();

    /**
     * Read by the constructor, and also passed as the last argument to a factory's create method.
     */
    Map serverObjectConfig;
    RequestContext context;
    String contextString;
    /**
     * Arguments placed before the request context and the config map when a factory's create
     * method is called; may be null.
     */
    ReflectionArgument[] factoryOptionalArgs;

    /**
     * Holds "factory", "new", "attribute" or "osgi". It is set to "new" when the config gives
     * none, and any other value makes the constructor throw.
     */
    String lookupStyle;
    Class serverObjectClass;
    /**
     * For lookupStyle "new" without targetXPath this stays null after construction, and
     * getInstance creates the object later.
     */
    Object serverObjectInstance;
    /**
     * Cache for getMethod. Once set, it is returned for every later call, whatever name is asked
     * for.
     */
    Method method;

	private IDataSourceManager dataSourceManager;

    /**
     * Same as the full constructor, with no extra factory arguments.
     */
    public ServerObject(IDataSourceManager dsMan, Map serverObjectConfig, RequestContext context, String contextString) throws Exception {
        this(dsMan, serverObjectConfig, context, null, contextString);
    }

    public ServerObject(IDataSourceManager dsMan, Map serverObjectConfig, RequestContext context, ReflectionArgument[] factoryOptionalArgs, String contextString) throws Exception {
        this.dataSourceManager = dsMan;
        this.serverObjectConfig = serverObjectConfig;
        this.context = context;
        this.factoryOptionalArgs = factoryOptionalArgs;
        this.contextString = contextString;

        lookupStyle = (String)serverObjectConfig.get("lookupStyle");
        // Kept so error messages can say whether the style was declared or only implied by the
        // default.
        boolean lookupStyleDeclared = (lookupStyle != null);
        if (!lookupStyleDeclared) lookupStyle = "new";

        Object serverObjectConfigInstance = null;

        if ("factory".equals(lookupStyle)) {
            String className = (String)serverObjectConfig.get("className");
            if (className == null) {
                throw new Exception("No className specified in serverConfig with "+ (lookupStyleDeclared ? "declared" : "implied") +
                                        " lookupStyle=\"factory\" used by " + contextString);
            }

            Class factoryClass = null;
            try {
                // If the class is not on this loader, it is loaded through the bundle in
                // "datasource.bundle", or without one through the data source manager's module
                // bundles, as for lookupStyle "new"; a class found in neither is a lookup failure.
                factoryClass = Reflection.classForName(className);
            } catch (java.lang.ClassNotFoundException e) {
                // fall back to the bundle that declared the data source
            	Bundle bndl = (Bundle)serverObjectConfig.get("datasource.bundle");
                try {
                    factoryClass = bndl != null ? bndl.loadClass(className) : dataSourceManager.loadClass(className);
                    // A loader that returns null instead of throwing is treated as not finding the
                    // class, so it ends in the same error as a thrown failure.
                    if (factoryClass == null) throw new ClassNotFoundException(className);
                } catch (Exception e1) {
                    throw new Exception("Failed to lookup class by name: " + className +
                                        " specified in serverConfig used by " + contextString +
                                        " -  Exception string: " + e.toString());
                }
            } catch (Exception e) {
                // Any failure other than ClassNotFoundException from the first lookup is reported
                // without trying the fallback loaders.
                throw new Exception("Failed to lookup class by name: " + className +
                                    " specified in serverConfig used by " + contextString +
                                    " -  Exception string: " + e.toString());
            }

            Object factory = Reflection.newInstance(factoryClass);
            // findMethod returns null when the factory has no public create method, and throws
            // when it has more than one.
            Method factoryMethod = findMethod(factoryClass, "create");

            // The factory receives the optional args from up the chain (if any),
            // followed by the request context and the serverConfig settings.
            int count = 0;
            ReflectionArgument[] optionalArgsList;
            if (factoryOptionalArgs != null) {
                // Two slots follow the caller's args: the request context and the config map.
                optionalArgsList = new ReflectionArgument[factoryOptionalArgs.length+2];
                for (; count < factoryOptionalArgs.length; count++) {
                    optionalArgsList[count] = factoryOptionalArgs[count];
                }
            } else {
                optionalArgsList = new ReflectionArgument[2];
            }
            // At this point count equals the number of caller arguments. With two caller
            // arguments, the context goes to index 2 and the config map to index 3 of a four-slot
            // array; with none, they fill slots 0 and 1.
            optionalArgsList[count++] = new ReflectionArgument(RequestContext.class, context, false, false);
            optionalArgsList[count++] = new ReflectionArgument(serverObjectConfig.getClass(), serverObjectConfig, false, false);

            serverObjectInstance = Reflection.adaptArgsAndInvoke(dataSourceManager, factory, factoryMethod, null, optionalArgsList);

            // optionally resolve the actual server object from the factory result via targetXPath
            String xpath = (String)serverObjectConfig.get("targetXPath");
            // Without a targetXPath, the factory's result is itself the server object, and its
            // class is taken from it after the branches.
            if ((xpath != null) && !xpath.equals("")) {
                JXPathContext jxpc = JXPathContext.newContext(serverObjectInstance);
                // JXPath evaluates the expression against the factory result, and the value it
                // selects replaces that result; the class is then taken from the selected value.
                serverObjectInstance = jxpc.getValue(xpath);
                serverObjectClass = serverObjectInstance.getClass();
            }
        } else if ("new".equals(lookupStyle)) {
            String className = (String)serverObjectConfig.get("className");
            if (className == null) {
                throw new Exception("No className specified in serverConfig with "+ (lookupStyleDeclared ? "declared" : "implied") +
                                        " lookupStyle=\"new\" used by " + contextString);
            }

            try {
                try {
                    // Same two-step lookup as the factory branch, except that the fallback is only
                    // the data source manager and never a bundle.
                    serverObjectClass = Reflection.classForName(className);
                } catch (java.lang.ClassNotFoundException e) {
                    try {
                        serverObjectClass = dataSourceManager.loadClass(className);
                    } catch (Exception e1) {
                        throw new Exception("Failed to lookup class in dataSourceManager by name: " + className +
                                            " specified in serverConfig used by " + contextString +
                                            " -  Exception string: " + e.toString());
                    }
                } catch (Exception e) {
                    throw new Exception("Failed to lookup class by name: " + className +
                                        " specified in serverConfig used by " + contextString +
                                        " -  Exception string: " + e.toString());
                }

                // optionally resolve the actual server object from a new instance via targetXPath
                String xpath = (String)serverObjectConfig.get("targetXPath");
                if ((xpath != null) && !xpath.equals("")) {
                    // call the default constructor
	                try {
                        // The default constructor only supplies a root for the expression; the
                        // object it creates is replaced by the value the expression selects.
                        JXPathContext jxpc = JXPathContext.newContext(serverObjectClass.newInstance());
                        serverObjectInstance = jxpc.getValue(xpath);
                        serverObjectClass = serverObjectInstance.getClass();
	                } catch (InstantiationException ie) {
	                    throw new Exception("Could not create an instance of "+className+" whilst attempting to process targetXPath "+xpath+" used by " +
                                            contextString + " - Exception string: " + ie.toString());
	                }
                }
            } catch (Exception e) {
            // Every failure inside this block, including the instantiation error above, is printed
            // and rewrapped here, so the final message contains the inner message.
            e.printStackTrace();
                throw new Exception("Failed to lookup class by name: " + className +
                                    " specified in serverConfig used by " + contextString +
                                    " -  Exception string: " + e.toString());
            }
        } else if ("attribute".equals(lookupStyle)) {
            String attributeName = (String)serverObjectConfig.get("attributeName");

            if (attributeName == null) {
                throw new Exception("No attributeName specified in serverConfig with lookupStyle=\"attribute\" used by " +
                                    contextString);
            }

            String attributeScope = (String)serverObjectConfig.get("attributeScope");
            // Scopes default to request, session and application when "attributeScope" is absent;
            // the list is reported in the error below.
            List scopesToTry = (attributeScope != null) ? DataUtils.buildList(attributeScope) :
                                                          DataUtils.buildList("request", "session", "application");

            // optionally resolve the actual server object via targetXPath
            String xpath = (String)serverObjectConfig.get("targetXPath");
            // The expression is applied only when an instance is already set; otherwise the check
            // below throws.
            if ((xpath != null) && !xpath.equals("") && (serverObjectInstance != null)) {
                JXPathContext jxpc = JXPathContext.newContext(serverObjectInstance);
                serverObjectInstance = jxpc.getValue(xpath);
                serverObjectClass = serverObjectInstance.getClass();
            }

            if (serverObjectInstance == null) {
                throw new Exception("Couldn't find serverObject instance via attribute lookup" +
                                    "(attribute=\"" + attributeName + "\") - scopes tried: " +
                                    scopesToTry.toString() + " in " + contextString);
            }
        } else if ("osgi".equals(lookupStyle)) {
        	String service = (String)serverObjectConfig.get("service");
        	Util.getLogger().log(3, 3, "DMI on OSGi service: " + service);
        	if (service == null) {
                throw new Exception("No 'service' property specified in serverConfig used by " +
                        contextString);
        	}
        	// The service is obtained from the data source manager under the configured name, and
        	// its class is taken from it below.
        	serverObjectInstance = dataSourceManager.getService(service);
        } else {
            throw new Exception("Unknown lookupStyle: " + lookupStyle +
                                " in serverObjectConfig used by " + contextString);
        }

        // A class is still missing here only where a branch did not set one, such as "factory"
        // without targetXPath or "osgi"; it is then taken from the instance.
        if(serverObjectClass == null){
            serverObjectClass = serverObjectInstance.getClass();
        }
    }

    public Class _getClass() throws Exception {
        return serverObjectClass;
    }

    public Object getInstance() throws Exception {
        return getInstance(null);
    }
    
    /**
     * Nothing is created for a static method or when an instance already exists, so a static call
     * on a "new" server object gets null here. Otherwise an instance of the class is created once
     * and kept for later calls.
     */
    public Object getInstance(Method method) throws Exception {
        // no instance is needed for static methods
        if ((serverObjectInstance == null) && (method==null || !Modifier.isStatic(method.getModifiers()))) {
            try {
                serverObjectInstance = Reflection.newInstance(serverObjectClass);
            } catch (ClassNotFoundException e) {
            	// fall back to the data source manager's class loading
                serverObjectInstance = dataSourceManager.loadClass(serverObjectClass.getName());
            } catch (NoClassDefFoundError e) {
            	serverObjectInstance = dataSourceManager.loadClass(serverObjectClass.getName());
            }
        }

        return serverObjectInstance;
    }

	public Method getMethod(String methodName) throws Exception {
		// Only a non-null result is cached. A failed lookup is therefore retried on the next call,
		// while a found method is returned even if a different name is asked for later.
		if (method == null) {
		    method = findMethod(serverObjectClass, methodName);
		}
		return method;
	}
	
	/**
	 * getMethods lists public methods, inherited ones included, and synthetic methods are skipped
	 * so they don't count as overloads. No match logs and returns null. More than one match
	 * throws, for example process(String) together with process(Map) on the same class; exactly
	 * one match is returned.
	 */
	public static Method findMethod(Class serverObjectClass, String methodName) throws Exception {
        Method[] methods = serverObjectClass.getMethods();
        List candidateMethods = new ArrayList();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];

            if (methodName.equals(method.getName())) {
                if (!method.isSynthetic()) {
                    candidateMethods.add(method);
                }
            }
        }

        if (candidateMethods.size() == 0) {
            Util.getLogger().log(4, 4, "Couldn't find a public method named: " +
                                 methodName + " on class: " + serverObjectClass.getName());
            return null;
        } else if (candidateMethods.size() > 1) {
            throw new Exception("Class " + serverObjectClass.getName() + " defines multiple" +
                                " methods named: " + methodName + " - overloading is not supported - please disambiguate.");
        }

        return (Method)candidateMethods.get(0);
	}
}

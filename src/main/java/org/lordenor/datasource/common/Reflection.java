package org.lordenor.datasource.common;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.collections.map.LinkedMap;
import org.apache.commons.lang.ArrayUtils;
import org.lordenor.datasource.DSField;
import org.lordenor.datasource.DSRequest;
import org.lordenor.datasource.DataSource;
import org.lordenor.datasource.VersionSafeChecker;
import org.lordenor.datasource.VersionSafeChecker.GenericParameterNode;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.interfaces.IDataSource;
import org.lordenor.datasource.interfaces.IDataSourceManager;
import org.lordenor.datasource.util.DataUtils;
import org.lordenor.datasource.util.IDoNotAdapt;
import org.lordenor.datasource.util.js.JSONFilter;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.log.LogService;

/**
 * Provides a set of reflective tools for server-side datasources.
 * Designed to simplify reflective instantiation and method invocation.
 *
 */
public class Reflection {

  private static Util.Logger log = Util.getLogger();

  /**
   * Tries the thread context class loader first, then this bundle's loader. Any failure of the
   * first attempt triggers the bundle lookup. Outside an OSGi container getBundle yields null, so
   * a failed first lookup there does not end in ClassNotFoundException.
   */
  static public Class classForName(String name) throws ClassNotFoundException {
    Class cls = null;
    try {
      //when running in non-OSGi container use context loader from current thread
      return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
    } catch (Exception e) {
      //in OSGi container we load classes from the bundle
      Bundle bndl = FrameworkUtil.getBundle(Reflection.class);
      return bndl.loadClass(name);
    }
  }

  private static final String initializerMethodName = "_initialize";

  private static Map reflectionCache = new HashMap();

  /**
   * Returns the real Throwable that was the original cause of an
   * InvocationTargetException.
   *
   * @param ite - InvocationTargetException to analyze
   *
   * @return Throwable - first non-InvocationTargetException
   */
  public static Throwable getRealTargetException(Throwable ite) {
    // Unwraps nested InvocationTargetExceptions recursively until it reaches a different
    // Throwable. A null target is returned as null.
    if (ite instanceof InvocationTargetException) {
      return Reflection.getRealTargetException(((InvocationTargetException)ite).
          getTargetException());
    } else {
      return ite;
    }
  }

  /**
   * Instantiates a class provided in string form and passes in initialization
   * data if an initialization method is found on said class.
   *
   * @param className - string representation of class name
   * @throws Exception
   * @return Object - new instance of the specified class
   */
  public static Object instantiateClass(String className) throws Exception {
    return instantiateClass(className, null);
  }

  /**
   * Creates an instance through the cached no-arg constructor, then calls a public _initialize
   * method with initArgs if one exists. A missing _initialize is ignored, but any exception it
   * throws propagates.
   */
  public static Object instantiateClass(String className, Object[] initArgs) throws
      Exception {
    Map classCache = getClassCache(className);
    Object classInstance = Reflection.newInstance( (Class) classCache.get(
        "ClassObject"));

    try {
      //Reflection method will internally throw NoSuchMethodException
      Reflection.invokeMethod(classInstance, initializerMethodName, initArgs);
    } catch (NoSuchMethodException nse) {
    }

    return classInstance;
  }

  /**
   * returns a new instance of a class from string representation.
   *
   * @param name - name of class to build
   * @throws ClassNotFoundException - if no such class exists
   * @throws IllegalAccessException - if either the class or the default
   * ZERO-ARGUMENT constructor is not accessible
   * @throws InstantiationException - if the class cannot be instantiated - most
   * likely because it is an interface, or an abstract class, or it represents
   * a primitive type, or an array type
   * @throws ExceptionInitializerError - if the class initialization provoked by
   * this method fails
   * @throws SecurityException - if no permission to create a new instance of the
   * class
   * @return Object - new instance
   */
  public static Object newInstance(String name) throws Exception {
    return newInstance(Reflection.classForName(name));
  }

  /**
   * returns a new instance of this class
   *
   * @param clazz - Class object to build
   * @throws IllegalAccessException - if either the class or the default
   * ZERO-ARGUMENT constructor is not accessible
   * @throws InstantiationException - if the class cannot be instantiated - most
   * likely because it is an interface, or an abstract class, or it represents
   * a primitive type, or an array type
   * @throws ExceptionInitializerError - if the class initialization provoked by
   * this method fails
   * @throws SecurityException - if no permission to create a new instance of the
   * class
   * @return Object - new instance
   */
  public static Object newInstance(Class clazz) throws Exception {
    // Each reflective failure is rethrown as the same exception type with the class name and a
    // likely cause added. The original stack trace is not chained, but the initializer error
    // message does include its cause.
    try {
      return clazz.newInstance();
    }
    catch (IllegalAccessException iae) {
      IllegalAccessException iae1 = new IllegalAccessException(
          "Instantiation of class: " + clazz.getName() +
          " threw an " +
          "IllegalAccessException - either the class or its" +
          " zero-argument constructor is not accessible");
      iae1.fillInStackTrace();
      throw iae1;
    }
    catch (InstantiationException ie) {
      InstantiationException ie1 = new InstantiationException(
          "Instantiation of class: " + clazz.getName() +
          " threw an " +
          "InstantiationException - most likely cause is the" +
          " class represents an abstract class, an interface," +
          " an array class, a primitive type, or void; or the class has no" +
          " zero-argument constructor.");
      ie1.fillInStackTrace();
      throw ie1;
    }
    catch (ExceptionInInitializerError eiie) {
      ExceptionInInitializerError eiie1 = new ExceptionInInitializerError(
          "Instantiation of class: " + clazz.getName() +
          " threw an " +
          "ExceptionInInitializerError - most likely cause is" +
          " a failure to initialize the class (check your static initializers)." +
          " Root cause: " + eiie.getCause().toString());
      eiie1.fillInStackTrace();
      throw eiie1;
    }
    catch (SecurityException se) {
      SecurityException se1 = new SecurityException(
          "Instantiation of class: " + clazz.getName() +
          " threw a " +
          "SecurityException - most likely cause is" +
          " that there is no permissio nto create a new instance" +
          " of this class - error: " + se.toString());
      se1.fillInStackTrace();
      throw se1;
    }
  }

  /**
   * Internal function to populate the class cache by reflection. The public
   * methods of the class are cached locally for use with other methods.
   *
   * @param className - class name to perform lookup on
   * @throws ClassNotFoundException - if no such class exists
   * @throws SecurityException - if unable to retrieve method information (check
   * permissions)
   * @return Map - containing method information
   */
  private static Map populateClassCache(String className) throws Exception {
    return populateClassCache(Reflection.classForName(className));
  }

  private static Map populateClassCache(Class classObject) throws Exception {

    // The class cache is registered in reflectionCache before its method map is filled. Callers
    // reach this only under getClassCache's lock, so no one sees it half built.
    Map classCache = new HashMap();
    classCache.put("ClassObject", classObject);
    reflectionCache.put(classObject, classCache);

    Map methodCache = new HashMap();
    classCache.put("methods", methodCache);
    Method[] classMethods = classObject.getMethods();
    for (int ii = 0; ii < classMethods.length; ii++) {
      Method method = classMethods[ii];
      addMethodToCache(method, methodCache);
    }

    return classCache;

  }

  /**
   * Cache layout per method name: a single Method, or a Map from parameter count (Integer) to a
   * Method. When a second method with the same name arrives, the single entry is replaced by a map
   * and both methods are re-added through the map branch.
   */
  private static void addMethodToCache(Method method, Map methodCache) throws
      Exception {
    String methodName = method.getName();

    Object value = methodCache.get(methodName);
    if (value == null) {
      methodCache.put(methodName, method);
    } else if (value instanceof Method) {

      Map argCache = new HashMap();
      methodCache.put(methodName, argCache);
      // Both calls now see the new map and store by parameter count.
      addMethodToCache( (Method) value, methodCache);
      addMethodToCache(method, methodCache);

    } else if (value instanceof Map) {

      Map argCache = (Map) value;
      Integer numArgs = new Integer(method.getParameterTypes().length);
      Object argValue = argCache.get(numArgs);
      if (argValue == null) {
        argCache.put(numArgs, method);
      } else if (argValue instanceof Method) {
        List argList = new ArrayList();
        argList.add(method);
        argList.add(argValue);
        argCache.put(numArgs, argList);
      } else if (argValue instanceof List) {
        ((List)argValue).add(method);
      }

    }

  }

  /**
   * Maps each argument to its runtime class, with null for null elements. A null array maps to
   * null.
   */
  private static Class[] lookupTypes(Object[] args) {

    if (args == null) {
      return null;
    }

    Class[] result = new Class[args.length];
    for (int ii = 0; ii < args.length; ii++) {
      if (args[ii] == null) {
        result[ii] = null;
      } else {
        result[ii] = args[ii].getClass();
      }
    }
    return result;

  }

  /**
   * Attempts to find a method with a fully-qualified name of the form
   *
   * <i>className.methodName</i>
   * <p>
   * Dependent on local class cache and will result in a lookup if the class
   * has not been cached locally.
   *
   * @param methodName - method name to look at
   * @throws NoSuchMethodException - thrown if no such method exists
   * @throws ClassNotFoundException
   * @throws SecurityException - thrown if permissions cannot be ascertained
   * for the current classloader
   * @return Method - constructed method
   */
  public static Method findMethod(String methodName) throws Exception {
    // Splits at the last dot, so "a.b.C.run" looks up method "run" on class "a.b.C". A name
    // without a dot makes substring(0, -1) throw.
    int index = methodName.lastIndexOf('.');
    return Reflection.findMethod(methodName.substring(0, index),
                                 methodName.substring(index + 1));
  }

  /**
   * Attempts to find a method with no parameters from a class specified by
   * class name.
   *
   * @param className - name of the class to perform lookup on
   * @param methodName - method name to look at
   * @throws NoSuchMethodException - if unable to find the requested method
   * @throws SecurityException - thrown if permissions cannot be ascertained
   * for the current classloader
   * @throws ClassNotFoundException - if unable to find the requested class
   * @return Method - constructed method
   */
  public static Method findMethod(String className, String methodName) throws
      Exception {
    return Reflection.findMethod(Reflection.classForName(className), methodName,
                                 new Class[] {});
  }

  /**
   * Attempts to find a method with no parameters from a previously instantiated
   * class instance
   *
   * @param instance - object instance to perform lookup on
   * @param methodName - method name to look at
   * @throws NoSuchMethodException - if unable to find the requested method
   * @throws SecurityException - thrown if permissions cannot be ascertained
   * on the requested class
   * @return Method - constructed method
   */
  public static Method findMethod(Object instance, String methodName) throws
      Exception {
    // Uses the runtime class of instance, so methods only reachable through a narrower declared
    // type are still found.
    return Reflection.findMethod(instance.getClass(), methodName, new Class[] {});
  }

  /**
   * Attempts to find a method from a class specified by class name given a
   * particular method name, as well as the Class type of the arguments taken
   * by that method.
   *
   * @param className - name of the class to perform this lookup on
   * @param methodName - method name to look at
   * @param methodArgs - array of Class indicating the arguments taken by
   * this method
   * @throws NoSuchMethodException - if unable to find the requested method
   * @throws SecurityException - thrown if permissions cannot be ascertained
   * for the current classloader
   * @throws ClassNotFoundException - if unable to find the requested class
   * @return Method - constructed method
   */
  public static Method findMethod(String className, String methodName,
                                  Class[] methodArgs) throws Exception {
    return Reflection.findMethod(Reflection.classForName(className), methodName,
                                 methodArgs);
  }

  public static Method findMethod(Class classObj, String methodName,
                                  Class[] methodArgs) throws Exception {
    return findMethod(classObj, methodName,
                      methodArgs, true);
  }

  public static Method findNonPublicMethod(String className, String methodName,
                                  Class[] methodArgs) throws Exception {
    return Reflection.findMethod(Reflection.classForName(className), methodName,
                                 methodArgs, false);
  }

  /**
   * Resolution order: an exact match by parameter types through getMethod (public, including
   * inherited) or getDeclaredMethod (this class only, any visibility). If that fails, the cached
   * public methods are used, first by name, then by argument count. A name with several overloads
   * of the same arity is rejected rather than guessed.
   */
  public static Method findMethod(Class classObject, String methodName,
                                  Class[] methodArgs, boolean publicOnly) throws Exception {

    String className = classObject.getName();

    //get the hash containing all classes and methods
    Map classCache = getClassCache(classObject);

    Map methodCache = (Map) classCache.get("methods");

    Method directLookup = null;

    try {
      if(publicOnly) {
        // getMethod needs exact parameter classes. Runtime classes from lookupTypes, such as a
        // null entry or a subclass, often miss here and fall through to the name-based lookup.
        directLookup = classObject.getMethod(methodName, methodArgs);
      } else {
        directLookup = classObject.getDeclaredMethod(methodName, methodArgs);
      }
    } catch(NoSuchMethodException e) {}

    if(directLookup != null) {
        //direct lookup succeeded
        return directLookup;
    }

    //get the method object for the first method by this name
    Object value = methodCache.get(methodName);

    if (value == null) {
      //if there's no such method, throw an exception
      String message = "Method " + methodName + " not found on class " +
          className;
      throw new NoSuchMethodException(message);
    } else if (value instanceof Method) {
      //if there's exactly one such method, return the instance
      return (Method) value;
    } else if (value instanceof Map) {
      //this instance holds a map of methods organized by number of arguments
      Integer numArgs = new Integer(methodArgs.length);
      Map argCache = (Map) value;
      Object argValue = argCache.get(numArgs);
      if (argValue == null) {
        //issue informative exception indicating argument mismatch
        String message = "Method " + methodName + " exists on " + className +
            " but " +
            "with a different number of parameters - you passed in " +
            methodArgs.length;
        throw new NoSuchMethodException(message);
      } else if (argValue instanceof Method) {
        return (Method) argValue;
      } else if (argValue instanceof List) {
        String message = "Method " + className + "." + methodName +
            " is overloaded with the" + " same number of parameters (" +
            methodArgs.length + ") - this is not supported.";
        throw new Exception(message);
      } else {
        String message = "Shouldn't happen: reflectionCache is corrupt - " +
            "method lookup by param number returned object type: " +
            methodName;
        throw new Exception(message);
      }
    } else {
      String message = "Shouldn't happen: reflectionCache is corrupt - " +
          "method lookup returned object type: " + methodName;
      throw new Exception(message);
    }
  }

  private synchronized static Map getClassCache(String className) throws Exception {
    return getClassCache(classForName(className));
  }

  /**
   * Synchronized together with the String overload on Reflection.class, so each class is reflected
   * and cached only once. Entries are never evicted, and the cache is keyed by the Class object.
   */
  private synchronized static Map getClassCache(Class classObject) throws Exception {
    Map classCache = (Map) reflectionCache.get(classObject);
    if (classCache == null) {
      classCache = Reflection.populateClassCache(classObject);
    }
    return classCache;
  }

  /**
   * Calls Reflection.invokeMethod with a zero-length parameter list.
   *
   * @param classInstance - previously instantiated object instance to invoke
   * this method upon
   * @param methodName - method name to invoke
   * @throws Exception
   * @return Object - result of the method call
   */
  public static Object invokeMethod(Object classInstance, String methodName) throws
      Exception {
    return invokeMethod(classInstance, methodName, new Object[] {});
  }

  /**
   * This method invokes the specified method with the given parameter list.
   * Does an automatic method lookup.
   *
   * @param classInstance - previously instantiated object instance to invoke
   * this method upon
   * @param methodName - method name to invoke
   * @param params - array of Object holding one or more parameters to send
   * along to the invoked method
   * @throws Exception - this is thrown under a variety of circumstances; most
   * likely cause is NoSuchMethodException
   * @return Object - result of the method call
   */
  public static Object invokeMethod(Object classInstance, String methodName,
                                    Object[] params) throws Exception {
    //holds the instance of the invoked method
    Object result = null;

    // Only InvocationTargetException is unwrapped. Lookup and access failures propagate as thrown.
    try {
      Method method = findMethod(classInstance.getClass(), methodName,
                                 Reflection.lookupTypes(params));
      result = method.invoke(classInstance, params);
    }
    catch (InvocationTargetException ite) {
      Throwable throwable = Reflection.getRealTargetException(ite);

      // The real cause is rethrown with its original type, so callers see the invoked method's own
      // exception instead of the reflection wrapper.
      if (throwable instanceof Exception) {
        throw (Exception) throwable;
      } else if (throwable instanceof Error) {
        throw (Error) throwable;
      } else {
        log.log(LogService.LOG_ERROR, "invokeMethod() for method '" + methodName +
                "' caught a throwable that is neither" +
                " an Exception nor an Error. Repackaging and re-throwing as an Error");
        Error error = new Error(throwable.getMessage());
        error.fillInStackTrace();
        throw error;
      }
    }

    return result;

  }

  public static Object invokeMethod(Object classInstance, String methodName,
                                    Object param1) throws Exception {
    Object[] params = new Object[] {param1};
    return invokeMethod(classInstance, methodName, params);
  }

  public static Object invokeMethod(Object classInstance, String methodName,
                                    Object param1, Object param2) throws
      Exception {
    Object[] params = new Object[] {param1, param2};
    return invokeMethod(classInstance, methodName, params);
  }

  public static Object invokeMethod(Object classInstance, String methodName,
                                    Object param1, Object param2,
                                    Object param3) throws Exception {
    Object[] params = new Object[] {param1, param2, param3};
    return invokeMethod(classInstance, methodName, params);
  }

  /**
   * This method invokes the specified static method with an empty parameter
   * list.  First looks up the class provided, then does an automatic
   * method lookup.
   *
   * @param className - name of the class to perform this lookup on
   * @param methodName - method name to invoke
   * @throws Exception - this is thrown under a variety of circumstances; most
   * likely cause is NoSuchMethodException
   * @return Object - result of the method call
   */
  public static Object invokeStaticMethod(String className, String methodName) throws
      Exception {
    Object[] params = new Object[0];
    return invokeStaticMethod(className, methodName, params);
  }

  public static Object invokeStaticMethod(String className, String methodName,
                                    Object param1) throws Exception {
    Object[] params = new Object[] {param1};
    return invokeStaticMethod(className, methodName, params);
  }

  public static Object invokeStaticMethod(String className, String methodName,
                                    Object param1, Object param2) throws
      Exception {
    Object[] params = new Object[] {param1, param2};
    return invokeStaticMethod(className, methodName, params);
  }

  public static Object invokeStaticMethod(String className, String methodName,
                                    Object param1, Object param2,
                                    Object param3) throws Exception {
    Object[] params = new Object[] {param1, param2, param3};
    return invokeStaticMethod(className, methodName, params);
  }

  public static Object invokeStaticMethod(String className, String methodName,
                                                 Object[] params) throws Exception {
    return invokeStaticMethod(className, methodName, params, false);
  }

  public static Object invokeNonVisibleStaticMethod(String className, String methodName,
                                                 Object[] params) throws Exception {
    return invokeStaticMethod(className, methodName, params, true);
  }

  /**
   * makeVisible switches to getDeclaredMethod and setAccessible(true), which lets private static
   * methods be called. Only methods declared directly on the class are found that way, not
   * inherited ones.
   */
  public static Object invokeStaticMethod(String className, String methodName,
                                    Object[] params, boolean makeVisible) throws Exception {
    //holds the instance of the invoked method
    Object result = null;

    try {
      Method method;

      if(!makeVisible) {
        //get instance of method with auto-lookup
        method = findMethod(className, methodName,
                                 Reflection.lookupTypes(params));
      } else {
        method = findNonPublicMethod(className, methodName, Reflection.lookupTypes(params));
        method.setAccessible(true);
      }
      //perform invocation as a static
      result = method.invoke(null, params);
    }
    catch (InvocationTargetException ite) {
      Throwable throwable = Reflection.getRealTargetException(ite);

      if (throwable instanceof Exception) {
        throw (Exception) throwable;
      } else if (throwable instanceof Error) {
        throw (Error) throwable;
      } else {
        log.log(LogService.LOG_ERROR, "invokeStaticMethod() for method '" +
                methodName +
                "' caught a throwable that is" +
                " neither an Exception or an Error." +
                " Repackaging and re-throwing as an Error");
        Error error = new Error(throwable.getMessage());
        error.fillInStackTrace();
        throw error;
      }
    }

    return result;

  }

  private static String getFormattedParamTypes(Object[] params) {
    String result = "";

    // Null and empty parameter lists share one placeholder text for log output.
    if ( (params == null) || (params.length == 0)) {
      return "(empty parameter list)";
    }

    for (int ii = 0; ii < params.length; ii++) {
      //add in type, or "null"
      result += (params[ii] != null ? params[ii].getClass().getName() : "null");

      if ( (ii + 1) < params.length) {
        result += ", ";
      }
    }

    return result;
  }

  /**
   * Renders as "returnType declaringClass.name(p1, p2) throws E1, E2" for debug logging. Returns
   * null for a null method.
   */
  private static String getFormattedMethodSignature(Method method) {
    if (method == null) {
      return null;
    }

    String result = method.getReturnType().getName() + " " +
        method.getDeclaringClass().getName() + "." +
        method.getName() +
        "(";
    Class[] paramTypes = method.getParameterTypes();
    for (int ii = 0; ii < paramTypes.length; ii++) {
      result += paramTypes[ii].getName();
      if ( (ii + 1) < paramTypes.length) {
        result += ", ";
      }
    }
    result += ")";

    Class[] exceptionTypes = method.getExceptionTypes();
    if (exceptionTypes.length > 0) {
      result += " throws ";
      for (int ii = 0; ii < exceptionTypes.length; ii++) {
        result += exceptionTypes[ii].getName();
        if ( (ii + 1) < exceptionTypes.length) {
          result += ", ";
        }
      }

    }

    return result;

  }

/**
 * Inspects the signature of the method to be called and adapts the arguments
 * received from the client into the argument types the method takes, then
 * invokes the method.
 *
 * @param dsMan
 * @param instance Object
 * @param method Method
 * @param requiredArgs ReflectionArgument[]
 * @param optionalArgs ReflectionArgument[]
 * @param datasource IDataSource
 * @param dsRequest DSRequest
 * @throws Exception
 * @return Object
 */
   public static Object adaptArgsAndInvoke(IDataSourceManager dsMan, Object instance,
                                        Method method,
                                        ReflectionArgument[] requiredArgs) throws
      Exception {
    return adaptArgsAndInvoke(dsMan, instance, method, requiredArgs, null, null, null);
  }

  public static Object adaptArgsAndInvoke(IDataSourceManager dsMan, Object instance,
                                        Method method,
                                        ReflectionArgument[] requiredArgs,
                                        ReflectionArgument[] optionalArgs) throws
      Exception {
    return adaptArgsAndInvoke(dsMan, instance, method, requiredArgs, optionalArgs, null, null);
  }

  /**
   * Builds the argument list for method one parameter slot at a time. Required args are consumed
   * strictly in order, and only a successful adaptation advances requiredArgIndex. Once every
   * required arg is used, each later slot takes the first optional arg that adapts to its type. If
   * a slot has no adaptable optional arg, the whole call fails with a descriptive Exception. Null
   * required or optional arrays are treated as empty.
   */
  public static Object adaptArgsAndInvoke(IDataSourceManager dsMan, Object instance,
                                        Method method,
                                        ReflectionArgument[] requiredArgs,
                                        ReflectionArgument[] optionalArgs, IDataSource datasource, DSRequest dsRequest) throws
      Exception {
    List methodArgs = new ArrayList();

    if (optionalArgs == null) {
      optionalArgs = new ReflectionArgument[] {};
    }

    if (requiredArgs == null) {
      requiredArgs = new ReflectionArgument[] {};
    }

    log.log(LogService.LOG_DEBUG, "adaptArgsAndInvoke:\n\n " + method.toString() +
            "\n" +
            "\nrequiredArgs: " + typesAsString(requiredArgs) + " optionalArgs: " +
            typesAsString(optionalArgs));

    int requiredArgIndex = 0;
    List parameterTypes = Arrays.asList(method.getParameterTypes());

    List genericParamTypes = VersionSafeChecker.getGenericParameterTypes(method);

    for (int i = 0; i < parameterTypes.size(); i++) {
      Class paramType = (Class) parameterTypes.get(i);
      GenericParameterNode genericParamInfo = (GenericParameterNode) genericParamTypes.get(i);

      // When the first class of the generic node is the raw parameter type itself (for example,
      // List for a List<Bean> slot), step down to the child node. adaptValue then sees the type
      // arguments (Bean) at index 0, not the container.
      if(genericParamInfo != null && genericParamInfo.getClassByIndex(0) == paramType) {
          genericParamInfo = genericParamInfo.getChildNode();
      }

      boolean assignedRequiredArg = false;
      Exception requiredAdaptException = null;

      ReflectionArgument reqArg = null;

      // Required args are exhausted, so this slot can only be filled from optionalArgs. Optional
      // args are tried in array order and the first successful adaptation wins. Because the same
      // optional arg may be tried again for a later slot, one optional value can fill several
      // slots.
      if (requiredArgIndex >= requiredArgs.length) {
        //this is an optional argument

        boolean assignedOptionalArg = false;

        for (int j = 0; j < optionalArgs.length; j++) {
          ReflectionArgument optionalArg = optionalArgs[j];

          try {

            methodArgs.add(adaptValue(dsMan, paramType, genericParamInfo, optionalArg,
                                      optionalArgs, datasource, null, null, null,
                                      dsRequest));
            assignedOptionalArg = true;

            log.log(LogService.LOG_DEBUG,
                    "Successfully adapted optional arg type: " +
                    optionalArg.getType().getName() +
                    " to type: " + paramType.getName());

            break;
          }
          catch (Exception e) {
            // Only failures whose class is exactly Exception count as expected type mismatches.
            // Subclasses such as IllegalArgumentException still fall through to the next
            // candidate, but they are logged at warning level first.
            if(e.getClass() != Exception.class) {
              //a plain Exception is an ordinary type mismatch; anything more
              //specific is unexpected and gets logged
              log.log(LogService.LOG_WARNING, "Exception occurred attempting to map arguments: " + e.toString() + " in " + DataUtils.getStackTrace(e));
            }

          }
        }

        if (!assignedOptionalArg) {
          String typeName = paramType.getName();

          // Builds a readable generic name for the error message, for example
          // "java.util.List<com.x.Bean>". It walks getClassByIndex(0), (1), ... until one returns
          // null, and puts ", " before every entry after the first.
          GenericParameterNode work = genericParamInfo;
          if(work != null && work.getChildNode() != null) { work = work.getChildNode(); }

          if(work != null) {
            typeName += "<";
            // The loop has no exit condition of its own. It terminates only when getClassByIndex
            // returns null, so the node must end its class list with null.
            for(int j = 0;;) {
                Class klass = work.getClassByIndex(j++);

                if(klass == null) {
                    typeName += ">";
                    break;
                }

                if(j > 1) {
                   typeName += ", ";
                }

                typeName += klass.getCanonicalName();
            }

          }

          String errorString =
              "Unable to assign a required or optional argument to slot #" +
              (i + 1) + " taking type: " + typeName + " of method:\n\n" +
              method.toString() + "\n\n" +
              "No remaining optional arguments match this type";
          if (reqArg != null) {
            errorString +=
                (".  The next required argument passed by the client was of type: " +
                 (reqArg.getType() == null ? "null" : reqArg.getType().getName()) + ".");
          } else {
            errorString +=
                " and all required arguments passed by the client have already" +
                " been assigned.";
          }

          // An empty optionalArgs array means this slot could never have been filled from optional
          // args.
          if (optionalArgs.length == 0) {
            errorString +=
                "  Note that no optional arguments were available for this" +
                " assignment, likely because your method definition in" +
                " your .app.xml file specifies explicit methodArguments. " +
                " Please check to make sure this methodArguments declaration" +
                " matches your method signature.";
          }

          errorString += "\n\n";
          throw new Exception(errorString);
        }

      } else {

        reqArg = requiredArgs[requiredArgIndex];

        try {
          //a null value is only assigned if no optional arg can fill this slot
          if (reqArg.getValue() == null) {

            boolean optionalArgMatch = false;
            for (int k = 0; k < optionalArgs.length; k++) {
              //if the arg in the optionalArgs array has a super type we will make the optionalArgs override
              if (paramType.isAssignableFrom(optionalArgs[k].getType())
                  && !paramType.isAssignableFrom(Object.class)) {
                optionalArgMatch = true;
                break;
              }
            }

            //Don't assign null when an optional arg matches the slot
            if (optionalArgMatch) {
              log.log(LogService.LOG_DEBUG,
                      "not assigning null value to optional arg slot: " +
                      paramType.getName());
            } else {
              methodArgs.add(null);
              assignedRequiredArg = true;
            }
          } else {
            //assign any other type
            methodArgs.add(adaptValue(dsMan, paramType, genericParamInfo, reqArg,
                                      optionalArgs, datasource, null, null, null,
                                      dsRequest));
            assignedRequiredArg = true;
          }

          // requiredArgIndex advances only on assignment. A required arg that was skipped or
          // failed is retried against the next parameter slot.
          if (assignedRequiredArg) {
            log.log(LogService.LOG_DEBUG,
                    "Successfully adapted required arg type: " +
                    (reqArg.getType() == null ? "null" : reqArg.getType().getName()) +
                    " to type: " + paramType.getName());
            requiredArgIndex++;
          }

        }
        catch (Exception e) {
          // A failed required arg is logged and retried at the next slot. The current slot gets no
          // value, so the assembled argument count may be smaller than the parameter count, and
          // method.invoke reports the mismatch.
          Class type = requiredArgs[requiredArgIndex].getType();
          log.log(LogService.LOG_DEBUG,
          "Failed to adapt required arg type: " +
                (type == null ? "null" : type.getName()) + " to type: "
              + paramType.getName() + ". Error string: " + e.toString() +
              " in " +
              e.getStackTrace()[0].toString());

          requiredAdaptException = e;
        }
      }

    }

    //generate a Java object with the parameters derived above
    Object[] args = DataUtils.listToArray(methodArgs);

    //explain the adaptation results to the log
    log.log(LogService.LOG_DEBUG, "method takes: " + parameterTypes.size() +
            " args.  I've assembled: " + methodArgs.size() + " args");
    log.log(LogService.LOG_DEBUG, "invoking method:\n" +
            Reflection.getFormattedMethodSignature(method) +
            "\n" + "\nwith arg types: " +
            Reflection.getFormattedParamTypes(args));

    return method.invoke(instance, args);

  }

  private static String typesAsString(Class[] classes) {

    List result = new ArrayList();

    if(classes == null) {
        return result.toString();
    }

    for(int i = 0; i < classes.length; i++ ) {
        result.add(classes[i].getName());
    }
    return result.toString();
  }

  private static String typesAsString(ReflectionArgument[] args) {

    List result = new ArrayList();

    if(args == null) {
        return result.toString();
    }

    for(int i = 0; i < args.length; i++ ) {
      Class type = args[i].getType();
      if (type == null) {
        result.add("null");
      } else {
        result.add(type.getName());
      }
    }
    return result.toString();
  }

  /**
   * Converts one client-supplied argument into the targetType a method slot declares, recursing
   * into collection elements, map keys and values, and bean properties. It tries these in order:
   * JSONFilter wrapping, collection or map rebuilding, a plain cast when the types already match,
   * bean or enum conversion, map-to-bean population, and finally forced type conversion when arg
   * allows it. Anything else throws a plain Exception, which the optional-argument loop in
   * adaptArgsAndInvoke treats as an ordinary mismatch and does not log.
   */
  public static Object adaptValue(IDataSourceManager dsMan, Class targetType, GenericParameterNode targetGenericInfo, ReflectionArgument arg,
                                  ReflectionArgument[] optionalArgs, IDataSource dataSource, Class javaClass, Class javaCollectionClass, Class javaKeyClass, DSRequest dsRequest) throws Exception {

    Class argType = arg.getType();

    String argTypeName = (argType == null ? "null" : argType.getName());
    Object argValue = arg.getValue();
    String targetTypeName = targetType.getName();

    // Converted-property state on the DataSource is cleared for every non-collection target.
    // Collection targets keep it, so element-level recursions do not clear state shared with the
    // enclosing conversion.
    if( (dataSource != null) && !Collection.class.isAssignableFrom(targetType) ) {
        dataSource._clearConvertedProperties();
    }

    // Only a missing type together with a null value short-circuits to null. A null value with a
    // declared type continues into the type checks below.
    if(argType == null && argValue == null) {
      return null;
    }

    log.log(LogService.LOG_DEBUG, "checking whether type: " + argTypeName +
            " fulfills type: " + targetTypeName);

    // A JSONFilter target wraps the adapted inner value. The inner target is javaCollectionClass
    // or ArrayList for collection input, and javaClass or Object for anything else.
    if(JSONFilter.class.isAssignableFrom(targetType)) {
        Class realTarget;
        if(argValue instanceof Collection) {
            if(javaCollectionClass != null) {
                realTarget = javaCollectionClass;
            } else {
                realTarget = ArrayList.class;
            }
        } else {
            if(javaClass != null) {
                realTarget = javaClass;
            } else {
                realTarget = Object.class;
            }
        }
        // The recursive ReflectionArgument takes the runtime class of the value and allows both
        // bean and type conversion. The same pattern is used for every nested element, key and
        // property value below.
        ReflectionArgument subArg = new ReflectionArgument(argValue.getClass(), argValue, true, true);
        Object subObj = adaptValue(dsMan, realTarget, targetGenericInfo, subArg, optionalArgs, dataSource, javaClass, javaCollectionClass, javaKeyClass, dsRequest);
        return new JSONFilter(subObj, dataSource, true);
    }

    // Collection and Map targets are rebuilt element by element, so each element can be adapted to
    // the declared generic element type.
    if (Collection.class.isAssignableFrom(targetType) ||
        Map.class.isAssignableFrom(targetType)) {
      //the author of the method would like a collection, the user has provided data that can be adapted into the type of collection they desire
      //first check to see whether they also passed in a plain instance of this type as an optional argument.  If there's an exact match, we
      //refuse conversion.  "Exactness" is defined as optionalType == argType as in other cases, we allow the casting if
      //the type of the optional arg is a super-class of the argType.
      if(optionalArgs != null) {
        for (int i = 0; i < optionalArgs.length; i++) {
          Class optionalType = optionalArgs[i].getType();
          // Refuses conversion when an optional arg has exactly the same class as this arg and
          // does not allow type conversion. Such an optional arg is meant to fill the slot
          // directly, and a subtype alone does not trigger the refusal.
          if (optionalType == argType && !optionalArgs[i].allowTypeConversion()) {
            throw new Exception(argTypeName + " not adaptable to: " + targetTypeName);
          }
        }
      }

      Iterator i = null;
      Object newArgValue;

      // Container choice, in priority order: an explicit javaCollectionClass, then the concrete
      // target type, then the argument's own class when it already fits the target. Only after
      // those does it fall back to a default per interface: LinkedMap for Map, ArrayList for List,
      // HashSet for Set, LinkedList for Queue, ArrayList for any other Collection. Each of these
      // instantiations needs a public no-arg constructor.
      if(javaCollectionClass != null) {
          newArgValue = javaCollectionClass.newInstance();
      } else if(!targetType.isInterface() && !Modifier.isAbstract(targetType.getModifiers())) {
          newArgValue = targetType.newInstance();
      } else if(targetType.isAssignableFrom(argValue.getClass())) {
          //user has defined an explicit type that is a super-type of the type the DataSource user provided; let's honor that
          //and not enforce a generic Collection type if they've requested something more sophisticated
          newArgValue = argValue.getClass().newInstance();
      } else if(Map.class.isAssignableFrom(targetType)) {
          newArgValue = new LinkedMap();
      } else if(List.class.isAssignableFrom(targetType)) {
          newArgValue = new ArrayList();
      } else if(Set.class.isAssignableFrom(targetType)) {
          newArgValue = new HashSet();
      } else if(VersionSafeChecker.is5() && Queue.class.isAssignableFrom(targetType)) {
          newArgValue = new LinkedList();
      } else if(Collection.class.isAssignableFrom(targetType)) {
          newArgValue = new ArrayList();
      } else {
          //assume user knows what they're doing
          newArgValue = argValue.getClass().newInstance();
      }

      Object key = null;
      Class keyClass = Object.class;

      Class valueClass = null;

      if(Collection.class.isAssignableFrom(targetType)) {
        // A single-entry map given where a collection is expected is unwrapped. If the lone value
        // is a collection, that collection is used; if it is a map, it becomes a one-element list.
        // Maps of any other size, or with other value types, pass through unchanged.
        if(argValue instanceof Map) {
          //a map was given where a collection is wanted
          Map map = (Map)argValue;
          if(map.size() == 1) {

            Iterator mapi = map.entrySet().iterator();
            Map.Entry mape = (Map.Entry)mapi.next();

            if(mape.getValue() instanceof Collection) {
              //here we passed an argument that was an array object that contains a single item which itself is a collection
              argValue = mape.getValue();
              argType = argValue.getClass();
              argTypeName = argType.getName();
            } else if(mape.getValue() instanceof Map) {
              //here we passed an argument that was an array object that contains a single item
              argValue = new ArrayList();
              ((List)argValue).add(mape.getValue());
              argType = argValue.getClass();
              argTypeName = argType.getName();
            }
          }
        }

        //be nice and enable adaption from a primitive array
        if(argValue != null && argValue.getClass().isArray()) {
          if (argValue instanceof boolean[]) {argValue = ArrayUtils.toObject( (boolean[]) argValue);}
          else if (argValue instanceof char[]) {argValue = ArrayUtils.toObject( (char[]) argValue);}
          else if (argValue instanceof byte[]) {argValue = ArrayUtils.toObject( (byte[]) argValue);}
          else if (argValue instanceof double[]) {argValue = ArrayUtils.toObject( (double[]) argValue);}
          else if (argValue instanceof float[]) {argValue = ArrayUtils.toObject( (float[]) argValue);}
          else if (argValue instanceof int[]) {argValue = ArrayUtils.toObject( (int[]) argValue);}
          else if (argValue instanceof short[]) {argValue = ArrayUtils.toObject( (short[]) argValue);}
          else if (argValue instanceof long[]) {argValue = ArrayUtils.toObject( (long[]) argValue);}

        }

        //turn an Object[] into a collection
        if(argValue instanceof Object[]) {
          Collection c = new ArrayList();
          Collections.addAll(c, (Object[])argValue);
          argValue = c;
        }


        //maybe they passed in a simple object outside of a collection (for example, a bean when they requested a List<bean>)
        if(targetGenericInfo != null) {
            //element type of the collection
            valueClass = targetGenericInfo.getClassByIndex(0);

            if(valueClass.isAssignableFrom(argType) && !(argValue instanceof Collection)) {
                Collection c = null;
                // The target's own no-arg constructor is tried first. Any failure falls back to a
                // default implementation chosen by interface.
                if(!targetType.isPrimitive() && !VersionSafeChecker.isEnum(targetType) && !targetType.isInterface() && !Modifier.isAbstract(targetType.getModifiers())) {
                    try {
                        c = (Collection)targetType.getConstructor().newInstance();
                    } catch (Exception e) {
                        //allow fall-through
                    }
                }

                if(c == null) {
                    if(List.class.isAssignableFrom(targetType)) {
                        c = new ArrayList();
                    } else if(Set.class.isAssignableFrom(targetType)) {
                        c = new HashSet();
                    } else if(Queue.class.isAssignableFrom(targetType)) {
                        c = new LinkedList();
                    } else {
                        c = new ArrayList();
                    }
                }

                c.add(argValue);

                argValue = c;
            }
        }

        // From here on, argValue must be a Collection for the cast to succeed.
        i = ((Collection)argValue).iterator();

      } else if(Collection.class.isAssignableFrom(argType) && Map.class.isAssignableFrom(targetType)) {
        //a map was wanted but a collection was given - unwrap a single-element collection
        if(((Collection)argValue).size() == 1) {
          argValue = ((Collection)argValue).iterator().next();
          argType = argValue.getClass();
          argTypeName = argType.getName();
          i = ((Map)argValue).keySet().iterator();
        }
      } else {
        // For a map target, the generic node supplies the key class at index 0 and the value class
        // at index 1. Without generic info, keys stay Object and are not adapted.
        i = ((Map)argValue).keySet().iterator();
        //this is a map entry
        if(targetGenericInfo != null) {
            keyClass = targetGenericInfo.getClassByIndex(0);
            valueClass = targetGenericInfo.getClassByIndex(1);
        }
      }

      // An explicit javaClass or javaKeyClass overrides any element or key type taken from the
      // generic signature.
      if(javaClass != null) {
          valueClass = javaClass;
      }

      if(javaKeyClass != null) {
          keyClass = javaKeyClass;
      }

      // When no element type is known, it is inferred again from each element's runtime class.
      // Without this reset, the first element's class would be reused for the rest of a
      // heterogeneous collection.
      boolean resetValueClass = false;

      if(valueClass == null) {
          resetValueClass = true;
      }

      while (i.hasNext()) {

        Object value = null;

        if(resetValueClass) {
            valueClass = null;
        }

        if(Collection.class.isAssignableFrom(targetType)) {
            //it's a collection, direct iteration
            value = i.next();
        } else  {
            //it's a map, get the value using the key we just fetched
            key = i.next();
            value = ((Map)argValue).get(key);
        }

        if(valueClass == null && value != null) {
            //common - non-generic collection when used properly will result in people getting Object but meaning a type
            valueClass = value.getClass();
        }

        Object newValue = null;

        // A null element or value is kept as null in the rebuilt container without adaptation.
        if(value != null) {
          ReflectionArgument subArg = new ReflectionArgument(value.getClass(), value, true, true);
          newValue = adaptValue(dsMan, valueClass, targetGenericInfo == null ? null : targetGenericInfo.getChildNode(), subArg, optionalArgs, dataSource, javaClass, javaCollectionClass, javaKeyClass, dsRequest);
        }

        Object newKey = key;

        // Keys are adapted only when a key class other than Object was found. Key recursions pass
        // no javaClass, javaCollectionClass or javaKeyClass, so value overrides do not leak into
        // key conversion.
        if(keyClass != Object.class) {
          ReflectionArgument subArg = new ReflectionArgument(key.getClass(), key, true, true);
          newKey = adaptValue(dsMan, keyClass, targetGenericInfo == null ? null : targetGenericInfo.getChildNode(), subArg, optionalArgs, dataSource, null, null, null, dsRequest);
        }

        if(Collection.class.isAssignableFrom(targetType)) {
          ((Collection)newArgValue).add(newValue);
        } else {
          ((Map)newArgValue).put(newKey, newValue);
        }
      }

      return newArgValue;

    } else if (targetType.isAssignableFrom(argType)) {
      //user has requested a simple object that matches the body of their method
       if(!VersionSafeChecker.is5()) {
           if(javaClass != null) {
               log.log(LogService.LOG_WARNING, "Unable to apply a specified 'javaClass' property: this feature requires a JVM 1.5 or later");
           }
           return argValue;
       }
       return javaClass == null ? argType.cast(argValue) : javaClass.cast(argValue);
    } else {
      //at this point we know that we are dealing with a simple object (for example, an arbitrary bean that is passed in
      //from a translated JSON object), and requires no further processing at the collection level

      //user hasn't explicitly requested a type conversion, so let's assume they mean bean conversion
      if (arg.allowBeanConversion() && !Map.class.isAssignableFrom(argType) || VersionSafeChecker.isEnum(targetType)) {
        //user wants bean conversion, and we're not trying to convert a map
        //to a bean
        try {
          // The conversion to javaClass runs only for its side effects and possible exceptions.
          // Its result is discarded, and the returned value is always converted to targetType.
          if(javaClass != null) {
              //try to cast anyway
              DataUtils.convertType(dsMan, javaClass, argValue);
          }
          return DataUtils.convertType(dsMan, targetType, argValue);
        } catch (IllegalArgumentException iae) {
          throw iae;
        }


      } else if (arg.allowBeanConversion() && Map.class.isAssignableFrom(argType)) {
        //request to convert a map to a POJO
        if(optionalArgs != null) {
          for (int i = 0; i < optionalArgs.length; i++) {
            Class optionalType = optionalArgs[i].getType();
            if (optionalType == targetType) {
              throw new Exception(argTypeName + " not adaptable to: " +
                                  targetTypeName);
            }
          }
        }

        log.log(LogService.LOG_DEBUG, "Converting Map arg to bean of type: " +
                targetTypeName);
        if(argValue == null) {
            log.log(LogService.LOG_DEBUG, "Assigning null value to bean: " +
                    targetTypeName);
            return null;
        }
        Object beanInstance = null;

        try {

          // An explicit javaClass is instantiated in place of the declared target, so it must be a
          // subtype of targetType with a public no-arg constructor.
          beanInstance = Reflection.newInstance(javaClass == null ? targetType : javaClass);

        } catch (Exception e) {
            Throwable rte = Reflection.getRealTargetException(e);
            log.log(LogService.LOG_WARNING, "Failed to convert Map arg to bean of type: " + targetTypeName +
                    " - because instantiation of " + targetTypeName + " threw the following Exception: " +
                    rte.toString());
            throw e;
        }

        //we need this in case the user has overloaded specific bean properties
        Map map = (Map)argValue;

        //Fabricate new map from the user-inputed map
        Map newArgMap = (Map)argValue.getClass().newInstance();

        Map props = DataUtils.getPropertyDescriptors(beanInstance);

        for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
          Object key =  i.next();
          Object value = map.get(key);
          Object newArgValue = value;

          //child DataSources are not looked up on this path
          DataSource subDataSource = null;

          String subFieldType = null;
          Class subJavaClass = null;
          Class subJavaCollectionClass = null;
          Class subJavaKeyClass = null;
          String subFieldName = key.toString();

          // Per-field overrides come from the DataSource field definition: the property's java
          // class, plus the javaCollectionClass and javaKeyClass names. A failure to resolve them
          // is logged and the field continues without the overrides.
          if( (dataSource != null) && (subFieldName != null)) {
              try {
                  DSField field = dataSource.getField(subFieldName);
                  if(field != null) {
                      subJavaClass = dataSource._getPropertyJavaClass(subFieldName, field, value);

                      String typeName;
                      typeName = field.getProperty("javaCollectionClass");
                      if(typeName != null) {
                          subJavaCollectionClass = classForName(typeName);
                      }

                      typeName = field.getProperty("javaKeyClass");
                      if(typeName != null) {
                          subJavaKeyClass = classForName(typeName);
                      }

                  }
              } catch(Exception e) {
                  log.log(LogService.LOG_WARNING,e.getClass().getName()+" "+e.getMessage()+" encountered "+
                          "whilst trying to derive Java classes from override class names "+
                          "for DataSource '"+dataSource.getName()+"', field name '"+subFieldName+"'");
              }
          }

          // Only nested Collection or Map values are adapted here, against the bean property's
          // declared type. Scalar values are copied unchanged and left to setProperties.
          if(value instanceof Collection || value instanceof Map) {

            PropertyDescriptor pd = (PropertyDescriptor)props.get(key);

            GenericParameterNode type = null;
            ReflectionArgument ra = null;
            boolean readMethod = true;

            // When the property has a getter, the target type and generic info come from its
            // return type. When it has only a setter, they come from the setter's first parameter.
            // Without a property descriptor, the value is copied unchanged.
            if(pd!=null) {
            //there may not be a property descriptor for this key.  If you want
            //to set a property that is not declared as a field on the backing
            //datasource class (but has a method) you won't have a property
            //descriptor.

              Method method = pd.getReadMethod();

              if(method != null) {

                type = VersionSafeChecker.getGenericReturnType(method);
                ra = new ReflectionArgument(value.getClass(), value, true, true);
              } else {

                readMethod = false;

                method = pd.getWriteMethod();

                if(method != null) {
                    List paramTypes = VersionSafeChecker.getGenericParameterTypes(method);

                    type = (GenericParameterNode)paramTypes.get(0);
                    ra = new ReflectionArgument(value.getClass(), value, true, true);
                }
              }

              if(dataSource != null) {
                subFieldName = key.toString();
                if(subFieldName != null) {
                  //now attempt to retrieve a DSField object
                  DSField subField = dataSource.getField(subFieldName);
                  if(subField != null) {
                    subFieldType = subField.getType();
                  }
                }
              }

              // On this path subDataSource is always null, so nested values are adapted without a
              // child DataSource.
              newArgValue = adaptValue(dsMan, readMethod ? method.getReturnType() : method.getParameterTypes()[0], type == null ? null : type.getChildNode(), ra, optionalArgs, subDataSource, subJavaClass, subJavaCollectionClass, subJavaKeyClass, dsRequest);

            }
          }

          newArgMap.put(key, newArgValue);
        }

        try {
          // With a DataSource, population goes through its setProperties. The false argument is
          // passed through unchanged. Without one, DataUtils.setProperties is used.
          if(dataSource != null) {
            //prefer the DataSource's own setProperties() when one is available
            return dataSource.setProperties(newArgMap, beanInstance, dsRequest, false);
          } else {
            //Fall back to DataUtils
            return DataUtils.setProperties(dsMan, newArgMap, beanInstance, dataSource);
          }
        } catch(Exception e) {
          Throwable rte = Reflection.getRealTargetException(e);
          String error = "Failed to convert Map arg to bean of type: " + targetTypeName +
                  " - because bean population via" +
                  " DataUtils.setProperties() threw the following Exception: " +
                  rte.toString();
          // These two exception types usually mean a javaClass override does not match the
          // setter's parameter type, so the logged message adds that hint.
          if ( (rte instanceof IllegalArgumentException) ||
              (rte instanceof ClassCastException)) {
            error += ". Maybe you have overridden an automatic binding by setting property 'javaClass' on a DataSourceField to an incorrect class (ie, a class that cannot be cast to the type that the setter function actually takes)?";
          }
          log.log(LogService.LOG_WARNING, error);

          throw e;
        }
      } else if (arg.allowTypeConversion()) {
        //the type is not of the target type, yet the user has asked that we try to force it into a different
        //shape before giving up.
        log.log(LogService.LOG_DEBUG, "trying convertType");
        return DataUtils.convertType(dsMan, targetType, argValue);
      } else {
        //otherwise we throw an exception (it doesn't match and we aren't allowed to try to force it)
        throw new Exception(argTypeName + " not adaptable to: " +
                            targetTypeName);
      }
    }

  }

  /**
   * Discovers whether the method takes an arg of the provided type.
   *
   * @param method Method to evaluate
   * @param type Class to see whether it is passed into this method
   * @throws Exception
   * @return boolean
   */
  public static boolean methodTakesArgType(Method method, Class type) throws
      Exception {
    Class[] parameterTypes = method.getParameterTypes();
    for (int i = 0; i < parameterTypes.length; i++) {
      if (parameterTypes[i] == type) {
        return true;
      }
    }
    return false;
  }

  /**
   * Describes each bean property as a field map with a name, a type, and optionally a valueMap.
   * The implicit "class" property and properties without a type are skipped. Properties with no
   * mapped type keep their raw Java class name and are flagged unknownType.
   */
  public static List getBeanFields(String className) throws Exception {
    Class classObj = Reflection.classForName(className);
    Map propertyDescriptors = DataUtils.getPropertyDescriptors(classObj);

    List fields = new ArrayList();

    for(Iterator i = propertyDescriptors.keySet().iterator(); i.hasNext(); ) {
      String propertyName = (String) i.next();

      if("class".equals(propertyName)) continue;

      PropertyDescriptor propertyDescriptor = (PropertyDescriptor)propertyDescriptors.get(propertyName);

      Class type = propertyDescriptor.getPropertyType() ;
      if(type == null) { continue; }

      String typeName = type.getName();
      String fieldType = null;
      Map valueMap = null;

      // Enum properties expose their constants, keyed by name, as the valueMap.
      if(VersionSafeChecker.isEnum(propertyDescriptor.getPropertyType())) {
      //detected an Enum; expose its constants as a valueMap
          fieldType = "enum";
          valueMap = getEnumValues((Class) propertyDescriptor.getPropertyType(), false);
      } else if(String.class.isAssignableFrom(type) || Character.class.isAssignableFrom(type) || "char".equals(typeName)) {
        fieldType = "text";
      } else if(Boolean.class.isAssignableFrom(type) || "boolean".equals(typeName)) {
        fieldType = "boolean";
      } else if(Time.class.isAssignableFrom(type)) {
        fieldType = "time";
      } else if(Timestamp.class.isAssignableFrom(type)) {
        fieldType = "datetime";
      } else if(Date.class.isAssignableFrom(type) || Calendar.class.isAssignableFrom(type)) {
        fieldType = "date";
      } else if(Byte.class.isAssignableFrom(type) || "byte".equals(typeName)
        || Short.class.isAssignableFrom(type) || "short".equals(typeName)
        || Integer.class.isAssignableFrom(type) || "int".equals(typeName)
        || Long.class.isAssignableFrom(type) || "long".equals(typeName)
        || BigInteger.class.isAssignableFrom(type)) {
        fieldType = "integer";
      } else if(Float.class.isAssignableFrom(type) ||"float".equals(typeName)
        || Double.class.isAssignableFrom(type) || "double".equals(typeName)
        || BigDecimal.class.isAssignableFrom(type)
        || Number.class.isAssignableFrom(type)) {
        fieldType = "float";
      } else if(File.class.isAssignableFrom(type)) {
        fieldType = "binary";
      }

      Map field = new HashMap();
      field.put("name", propertyName);

      if(fieldType == null) {
        //we will be using the raw java class name
        fieldType = new String(typeName);
        field.put("unknownType", Boolean.TRUE);
      }
      field.put("type", fieldType);
      if(valueMap != null) {
        field.put("valueMap", valueMap);
      }
      fields.add(field);
    }

    return fields;
  }

  public static <E extends Enum<E>> Map<Object, String> getEnumValues(Class<E> type, boolean ordinalKey) {
    //creates a valueMap suitable for use in DataSourceField.
    //The boolean parameter toggles whether the key is name (false) or
    //ordinal (true)
    return getEnumValues(type, ordinalKey ? "ordinal" : "name");
  }

  /**
   * Keys are ordinal for "ordinal", toString() for "string", and name() for anything else,
   * compared without regard to case. Values are toString(), unless the enum declares no
   * toString(); then a title is derived from the name. A LinkedHashMap keeps declaration order,
   * and a non-enum class yields an empty map.
   */
  public static <E extends Enum<E>> Map<Object, String> getEnumValues(Class<E> type, String enumTranslateStrategy) {
    //creates a valueMap suitable for use in DataSourceField.
    //The String parameter selects the key: "ordinal", "string" (toString())
    //or, by default, name(); the value is toString(), or a title derived
    //from name() if the enum does not declare toString()

    Map valueList = new LinkedHashMap();

    E[] enumConstants = type.getEnumConstants();
    if(enumConstants == null) {
        return valueList;
    }

    for(E value : type.getEnumConstants()) {

      Object key = null;
      if("ordinal".equalsIgnoreCase(enumTranslateStrategy)) {
        key = value.ordinal();
      } else if("string".equalsIgnoreCase(enumTranslateStrategy)) {
        key = value.toString();
      } else {
        key = value.name();
      }

      String stringValue = value.toString();

      if(stringValue.equals(value.name())) {
        //this may be an Enum that has not declared a toString() method, which means
        //that it would just return the name if we called toString.  If it has no toString()
        //method then derive one from the name and use that instead
        try {
          // Only a toString declared on the enum class itself counts. Constant-specific bodies are
          // subclasses and are not checked here.
          type.getDeclaredMethod("toString");
        } catch (NoSuchMethodException nsme) {
          stringValue = DataUtils.deriveTitleFromName(stringValue);
        }
      }

      valueList.put(key, stringValue);
    }

    return valueList;

  }

  /**
   * Index 0 of the new exception's stack is getCaller itself, so level 2 is the caller of whoever
   * called getCaller(boolean). In getCaller(int, boolean), level + 1 skips that extra overload
   * frame.
   */
  public static String getCaller(boolean withMethodName) {
    return getCaller(new Exception(), 2, withMethodName);
  }

  public static String getCaller(int level, boolean withMethodName) {
    return getCaller(new Exception(), level + 1, withMethodName);
  }

  /**
   * level must be within the stack depth, or the array access throws.
   */
  public static String getCaller(Throwable t, int level, boolean withMethodName) {
    StackTraceElement stackTraceElement = t.getStackTrace()[level];
    if(withMethodName) {
        return stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName();
    }
    return stackTraceElement.getClassName();
  }

  /**
   * Overload of adaptValue taking a concrete DataSource rather than an IDataSource; overload
   * resolution on the static type of the dataSource argument picks between the two. Unlike the
   * IDataSource overload, this one skips targets implementing IDoNotAdapt in the collection
   * branch, logs through Util.getLogger(), and looks up a child DataSource for nested values by
   * field type.
   */
  public static Object adaptValue(IDataSourceManager dsMan, Class targetType,
                                  GenericParameterNode targetGenericInfo,
                                  ReflectionArgument arg,
                                        ReflectionArgument[] optionalArgs, DataSource dataSource, Class javaClass, Class javaCollectionClass, Class javaKeyClass, DSRequest dsRequest) throws Exception {

    Class argType = arg.getType();

    String argTypeName = (argType == null ? "null" : argType.getName());
    Object argValue = arg.getValue();
    String targetTypeName = targetType.getName();

    if( (dataSource != null) && !Collection.class.isAssignableFrom(targetType) ) {
        dataSource._clearConvertedProperties();
    }

    if(argType == null && argValue == null) {
      return null;
    }

    Util.getLogger().log(4, 4, "checking whether type: " + argTypeName +
            " fulfills type: " + targetTypeName);

    if(JSONFilter.class.isAssignableFrom(targetType)) {
        Class realTarget;
        if(argValue instanceof Collection) {
            if(javaCollectionClass != null) {
                realTarget = javaCollectionClass;
            } else {
                realTarget = ArrayList.class;
            }
        } else {
            if(javaClass != null) {
                realTarget = javaClass;
            } else {
                realTarget = Object.class;
            }
        }
        ReflectionArgument subArg = new ReflectionArgument(argValue.getClass(), argValue, true, true);
        Object subObj = adaptValue(dsMan, realTarget, targetGenericInfo, subArg, optionalArgs, dataSource, javaClass, javaCollectionClass, javaKeyClass, dsRequest);
        return new JSONFilter(subObj, dataSource, true);
    }

    // Types implementing IDoNotAdapt skip collection rebuilding even when they are Collections or
    // Maps. They fall through to the plain assignability and conversion branches below.
    if ( (Collection.class.isAssignableFrom(targetType) ||
        Map.class.isAssignableFrom(targetType)) && !IDoNotAdapt.class.isAssignableFrom(targetType) ) {
      //the author of the method would like a collection, the user has provided data that can be adapted into the type of collection they desire
      //first check to see whether they also passed in a plain instance of this type as an optional argument.  If there's an exact match, we
      //refuse conversion.  "Exactness" is defined as optionalType == argType as in other cases, we allow the casting if
      //the type of the optional arg is a super-class of the argType.
      if(optionalArgs != null) {
        for (int i = 0; i < optionalArgs.length; i++) {
          Class optionalType = optionalArgs[i].getType();
          if (optionalType == argType && !optionalArgs[i].allowTypeConversion()) {
            throw new Exception(argTypeName + " not adaptable to: " + targetTypeName);
          }
        }
      }

      Iterator i = null;
      Object newArgValue;

      if(javaCollectionClass != null) {
          newArgValue = javaCollectionClass.newInstance();
      } else if(!targetType.isInterface() && !Modifier.isAbstract(targetType.getModifiers())) {
          newArgValue = targetType.newInstance();
      } else if(targetType.isAssignableFrom(argValue.getClass())) {
          //user has defined an explicit type that is a super-type of the type the DataSource user provided; let's honor that
          //and not enforce a generic Collection type if they've requested something more sophisticated
          newArgValue = argValue.getClass().newInstance();
      } else if(Map.class.isAssignableFrom(targetType)) {
          newArgValue = new LinkedMap();
      } else if(List.class.isAssignableFrom(targetType)) {
          newArgValue = new ArrayList();
      } else if(Set.class.isAssignableFrom(targetType)) {
          newArgValue = new HashSet();
      } else if(VersionSafeChecker.is5() && Queue.class.isAssignableFrom(targetType)) {
          newArgValue = new LinkedList();
      } else if(Collection.class.isAssignableFrom(targetType)) {
          newArgValue = new ArrayList();
      } else {
          //assume user knows what they're doing
          newArgValue = argValue.getClass().newInstance();
      }

      Object key = null;
      Class keyClass = Object.class;

      Class valueClass = null;

      if(Collection.class.isAssignableFrom(targetType)) {
        if(argValue instanceof Map) {
          //a map was given where a collection is wanted
          Map map = (Map)argValue;
          if(map.size() == 1) {

            Iterator mapi = map.entrySet().iterator();
            Map.Entry mape = (Map.Entry)mapi.next();

            if(mape.getValue() instanceof Collection) {
              //here we passed an argument that was an array object that contains a single item which itself is a collection
              argValue = mape.getValue();
              argType = argValue.getClass();
              argTypeName = argType.getName();
            } else if(mape.getValue() instanceof Map) {
              //here we passed an argument that was an array object that contains a single item
              argValue = new ArrayList();
              ((List)argValue).add(mape.getValue());
              argType = argValue.getClass();
              argTypeName = argType.getName();
            }
          }
        }

        //be nice and enable adaption from a primitive array
        if(argValue != null && argValue.getClass().isArray()) {
          if (argValue instanceof boolean[]) {argValue = ArrayUtils.toObject( (boolean[]) argValue);}
          else if (argValue instanceof char[]) {argValue = ArrayUtils.toObject( (char[]) argValue);}
          else if (argValue instanceof byte[]) {argValue = ArrayUtils.toObject( (byte[]) argValue);}
          else if (argValue instanceof double[]) {argValue = ArrayUtils.toObject( (double[]) argValue);}
          else if (argValue instanceof float[]) {argValue = ArrayUtils.toObject( (float[]) argValue);}
          else if (argValue instanceof int[]) {argValue = ArrayUtils.toObject( (int[]) argValue);}
          else if (argValue instanceof short[]) {argValue = ArrayUtils.toObject( (short[]) argValue);}
          else if (argValue instanceof long[]) {argValue = ArrayUtils.toObject( (long[]) argValue);}

        }

        //turn an Object[] into a collection
        if(argValue instanceof Object[]) {
          Collection c = new ArrayList();
          Collections.addAll(c, (Object[])argValue);
          argValue = c;
        }


        //maybe they passed in a simple object outside of a collection (for example, a bean when they requested a List<bean>)
        if(targetGenericInfo != null) {
            //element type of the collection
            valueClass = targetGenericInfo.getClassByIndex(0);

            if(valueClass.isAssignableFrom(argType) && !(argValue instanceof Collection)) {
                Collection c = null;
                if(!targetType.isPrimitive() && !VersionSafeChecker.isEnum(targetType) && !targetType.isInterface() && !Modifier.isAbstract(targetType.getModifiers())) {
                    try {
                        c = (Collection)targetType.getConstructor().newInstance();
                    } catch (Exception e) {
                        //allow fall-through
                    }
                }

                if(c == null) {
                    if(List.class.isAssignableFrom(targetType)) {
                        c = new ArrayList();
                    } else if(Set.class.isAssignableFrom(targetType)) {
                        c = new HashSet();
                    } else if(Queue.class.isAssignableFrom(targetType)) {
                        c = new LinkedList();
                    } else {
                        c = new ArrayList();
                    }
                }

                c.add(argValue);

                argValue = c;
            }
        }

        i = ((Collection)argValue).iterator();

      } else if(Collection.class.isAssignableFrom(argType) && Map.class.isAssignableFrom(targetType)) {
        //a map was wanted but a collection was given - unwrap a single-element collection
        if(((Collection)argValue).size() == 1) {
          argValue = ((Collection)argValue).iterator().next();
          argType = argValue.getClass();
          argTypeName = argType.getName();
          i = ((Map)argValue).keySet().iterator();
        }
      } else {
        i = ((Map)argValue).keySet().iterator();
        //this is a map entry
        if(targetGenericInfo != null) {
            keyClass = targetGenericInfo.getClassByIndex(0);
            valueClass = targetGenericInfo.getClassByIndex(1);
        }
      }

      if(javaClass != null) {
          valueClass = javaClass;
      }

      if(javaKeyClass != null) {
          keyClass = javaKeyClass;
      }

      boolean resetValueClass = false;

      if(valueClass == null) {
          resetValueClass = true;
      }

      while (i.hasNext()) {

        Object value = null;

        if(resetValueClass) {
            valueClass = null;
        }

        if(Collection.class.isAssignableFrom(targetType)) {
            //it's a collection, direct iteration
            value = i.next();
        } else  {
            //it's a map, get the value using the key we just fetched
            key = i.next();
            value = ((Map)argValue).get(key);
        }

        if(valueClass == null && value != null) {
            //common - non-generic collection when used properly will result in people getting Object but meaning a type
            valueClass = value.getClass();
        }

        Object newValue = null;

        if(value != null) {
          ReflectionArgument subArg = new ReflectionArgument(value.getClass(), value, true, true);
          newValue = adaptValue(dsMan, valueClass, targetGenericInfo == null ? null : targetGenericInfo.getChildNode(), subArg, optionalArgs, dataSource, javaClass, javaCollectionClass, javaKeyClass, dsRequest);
        }

        Object newKey = key;

        if(keyClass != Object.class) {
          ReflectionArgument subArg = new ReflectionArgument(key.getClass(), key, true, true);
          newKey = adaptValue(dsMan, keyClass, targetGenericInfo == null ? null : targetGenericInfo.getChildNode(), subArg, optionalArgs, dataSource, null, null, null, dsRequest);
        }

        if(Collection.class.isAssignableFrom(targetType)) {
          ((Collection)newArgValue).add(newValue);
        } else {
          ((Map)newArgValue).put(newKey, newValue);
        }
      }

      return newArgValue;

    } else if (targetType.isAssignableFrom(argType)) {
      //user has requested a simple object that matches the body of their method
       if(!VersionSafeChecker.is5()) {
           if(javaClass != null) {
               Util.getLogger().log(2, 2, "Unable to apply a specified 'javaClass' property: this feature requires a JVM 1.5 or later");
           }
           return argValue;
       }
       return javaClass == null ? argType.cast(argValue) : javaClass.cast(argValue);
    } else {
      //at this point we know that we are dealing with a simple object (for example, an arbitrary bean that is passed in
      //from a translated JSON object), and requires no further processing at the collection level

      //user hasn't explicitly requested a type conversion, so let's assume they mean bean conversion
      if (arg.allowBeanConversion() && !Map.class.isAssignableFrom(argType) || VersionSafeChecker.isEnum(targetType)) {
        //user wants bean conversion, and we're not trying to convert a map
        //to a bean
        try {
          if(javaClass != null) {
              //try to cast anyway
              DataUtils.convertType(dsMan, javaClass, argValue);
          }
          return DataUtils.convertType(dsMan, targetType, argValue);
        } catch (IllegalArgumentException iae) {
          throw iae;
        }


      } else if (arg.allowBeanConversion() && Map.class.isAssignableFrom(argType)) {
        //request to convert a map to a POJO
        if(optionalArgs != null) {
          for (int i = 0; i < optionalArgs.length; i++) {
            Class optionalType = optionalArgs[i].getType();
            if (optionalType == targetType) {
              throw new Exception(argTypeName + " not adaptable to: " +
                                  targetTypeName);
            }
          }
        }

        Util.getLogger().log(4, 4, "Converting Map arg to bean of type: " +
                targetTypeName);
        if(argValue == null) {
            Util.getLogger().log(4, 4, "Assigning null value to bean: " +
                    targetTypeName);
            return null;
        }
        Object beanInstance = null;

        try {

          beanInstance = Reflection.newInstance(javaClass == null ? targetType : javaClass);

        } catch (Exception e) {
            Throwable rte = Reflection.getRealTargetException(e);
            Util.getLogger().log(2, 2, "Failed to convert Map arg to bean of type: " + targetTypeName +
                    " - because instantiation of " + targetTypeName + " threw the following Exception: " +
                    rte.toString());
            throw e;
        }

        //we need this in case the user has overloaded specific bean properties
        Map map = (Map)argValue;

        //Fabricate new map from the user-inputed map
        Map newArgMap = (Map)argValue.getClass().newInstance();

        Map props = DataUtils.getPropertyDescriptors(beanInstance);

        for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
          Object key =  i.next();
          Object value = map.get(key);
          Object newArgValue = value;

          //reference to DataSource to use to adapt this value if we
          //discover that this property maps to a child bean datasource
          IDataSource subDataSource = null;

          String subFieldType = null;
          Class subJavaClass = null;
          Class subJavaCollectionClass = null;
          Class subJavaKeyClass = null;
          String subFieldName = key.toString();

          if( (dataSource != null) && (subFieldName != null)) {
              try {
                  DSField field = dataSource.getField(subFieldName);
                  if(field != null) {
                      subJavaClass = dataSource._getPropertyJavaClass(subFieldName, field, value);

                      String typeName;
                      typeName = field.getProperty("javaCollectionClass");
                      if(typeName != null) {
                          subJavaCollectionClass = classForName(typeName);
                      }

                      typeName = field.getProperty("javaKeyClass");
                      if(typeName != null) {
                          subJavaKeyClass = classForName(typeName);
                      }

                  }
              } catch(Exception e) {
                  Util.getLogger().log(2, 2, e.getClass().getName()+" "+e.getMessage()+" encountered "+
                          "whilst trying to derive Java classes from override class names "+
                          "for DataSource '"+dataSource.getName()+"', field name '"+subFieldName+"'");
              }
          }

          if(value instanceof Collection || value instanceof Map) {

            PropertyDescriptor pd = (PropertyDescriptor)props.get(key);

            GenericParameterNode type = null;
            ReflectionArgument ra = null;
            boolean readMethod = true;

            if(pd!=null) {
            //there may not be a property descriptor for this key.  If you want
            //to set a property that is not declared as a field on the backing
            //datasource class (but has a method) you won't have a property
            //descriptor.

              Method method = pd.getReadMethod();

              if(method != null) {

                type = VersionSafeChecker.getGenericReturnType(method);
                ra = new ReflectionArgument(value.getClass(), value, true, true);
              } else {

                readMethod = false;

                method = pd.getWriteMethod();

                if(method != null) {
                    List paramTypes = VersionSafeChecker.getGenericParameterTypes(method);

                    type = (GenericParameterNode)paramTypes.get(0);
                    ra = new ReflectionArgument(value.getClass(), value, true, true);
                }
              }

              if(dataSource != null) {
                subFieldName = key.toString();
                if(subFieldName != null) {
                  //now attempt to retrieve a DSField object
                  DSField subField = dataSource.getField(subFieldName);
                  if(subField != null) {
                    subFieldType = subField.getType();
                  }
                }
              }

              // A field whose type names another DataSource provides that DataSource for adapting
              // the nested value. This lets nested beans use their own field overrides.
              if(subFieldType != null) {
                //look up the child DataSource named by the field type
                subDataSource = dsMan.get(subFieldType, dsRequest);
              }

              // Target type is the getter's return type when a getter exists, otherwise the
              // setter's first parameter type. The generic child node supplies the element types
              // of that property.
              newArgValue = adaptValue(dsMan, readMethod ? method.getReturnType() : method.getParameterTypes()[0], type == null ? null : type.getChildNode(), ra, optionalArgs, subDataSource, subJavaClass, subJavaCollectionClass, subJavaKeyClass, dsRequest);

            }
          }

          newArgMap.put(key, newArgValue);
        }

        try {
          if(dataSource != null) {
            //prefer the DataSource's own setProperties() when one is available
            return dataSource.setProperties(newArgMap, beanInstance, dsRequest, false);
          } else {
            //Fall back to DataUtils
            return DataUtils.setProperties(dsMan, newArgMap, beanInstance, dataSource);
          }
        } catch(Exception e) {
          Throwable rte = Reflection.getRealTargetException(e);
          String error = "Failed to convert Map arg to bean of type: " + targetTypeName +
                  " - because bean population via" +
                  " DataUtils.setProperties() threw the following Exception: " +
                  rte.toString();
          if ( (rte instanceof IllegalArgumentException) ||
              (rte instanceof ClassCastException)) {
            error += ". Maybe you have overridden an automatic binding by setting property 'javaClass' on a DataSourceField to an incorrect class (ie, a class that cannot be cast to the type that the setter function actually takes)?";
          }
          Util.getLogger().log(2, 2, error);

          throw e;
        }
      } else if (arg.allowTypeConversion()) {
        //the type is not of the target type, yet the user has asked that we try to force it into a different
        //shape before giving up.
        Util.getLogger().log(4, 4, "trying convertType");
        return DataUtils.convertType(dsMan, targetType, argValue);
      } else {
        //otherwise we throw an exception (it doesn't match and we aren't allowed to try to force it)
        throw new Exception(argTypeName + " not adaptable to: " +
                            targetTypeName);
      }
    }

  }

}

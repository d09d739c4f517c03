package org.lordenor.datasource.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.oro.text.perl.Perl5Util;
import org.apache.oro.text.regex.Perl5Compiler;
import org.lordenor.datasource.common.DataTypeMap;
import org.lordenor.datasource.common.Reflection;
import org.lordenor.datasource.io.CNXFile;
import org.lordenor.datasource.util.DataUtils;
import org.osgi.service.log.LogService;

/**
 * A DataTypeMap with an optional read-through cache. Any mutation through put, putAll, remove or
 * clear empties the cache, so cached values never outlive the entries they were read from.
 */
public class Config extends DataTypeMap {
  private static LogService log;

  /**
   * The config files that were loaded into this Config object. Each entry is a
   * Map containing at least:
   * 
   * <pre>
   *   'filename' - String; the name of the file.
   * </pre>
   */
  public static List loadedConfigFiles = new ArrayList();

  /**
   * There should only be one global configuration object. This must point to
   * that object.
   */
  protected static Config globalConfig = null;

  /**
   * If this is true, use cache to decrease call overhead.
   */
  protected boolean cachingEnabled = false;

  /**
   * Cache - this is only used if 'cachingEnabled' is true.
   */
  protected Map cache = Collections.synchronizedMap(new HashMap());

  /**
   * On initialisation failure this logs the error and returns null rather than throwing, so
   * callers of getGlobal must handle a null result.
   */
  public static Config getGlobal(boolean initIfNull) {
    if (globalConfig == null && initIfNull) {
      try {
        initGlobalConfig(false);
      } catch (Exception e) {
        if (log != null)
          log.log(LogService.LOG_ERROR, DataUtils.getStackTrace(e));
        else
          e.printStackTrace();
      }
    }

    return globalConfig;
  }

  public static Config getGlobal() {
    return getGlobal(true);
  }

  /**
   * Get a property from the global namespace config. If the property does not
   * exist, return null.
   * 
   * @param propertyName
   * @return
   */
  public static Object getProperty(String propertyName) {
    // Throws NullPointerException if global initialisation failed and left no config.
    return getGlobal().get(propertyName);
  }

  /**
   * This initializes the global CNXWorks config data.
   * 
   * @return
   */
  public synchronized static Config initGlobalConfig() throws Exception {
    return initGlobalConfig(true);
  }

  /**
   * This initializes the global CNXWorks config data.
   * 
   * @param reloadConfig
   * @return
   */
  public synchronized static Config initGlobalConfig(boolean reloadConfig)
      throws Exception {
    // Check if we have previously initialized.
    if (!reloadConfig && globalConfig != null)
      return globalConfig;

    // A forced reload replaces globalConfig with a new object, so references taken earlier keep
    // the old data.
    return initGlobalConfig(new ConfigLoader(), new ConfigParser());
  }

  public synchronized static Config initGlobalConfig(ConfigLoader loader,
      ConfigParser parser) throws Exception {
    // Always load/re-load data from disk.
    parser.setConfigData(loader.loadConfig(parser));
    // The parser itself is passed in as the backing map, after the loaded data has been set on it.
    globalConfig = new Config(parser);

    return globalConfig;
  }

  public static Properties buildProperties(Map map) {
    return (Properties) DataUtils.mapMerge(map, new Properties());
  }

  public Config(Map configData) {
    super(configData);

    // Caching is on unless the config explicitly sets config.enableCaching to false.
    if (getBoolean("config.enableCaching", true))
      this.cachingEnabled = true;
  }

  public Config() {
    this(Collections.synchronizedMap(new HashMap()));
  }

  /**
   * This wraps retrieving of config values that are part of a subtree.
   * 
   * @return
   */
  public Config getConfigBlock(String key) {
    // Returns a new Config, so its cache and contents are separate from this one.
    return new Config(DataUtils.getPrefixed(key, this));
  }

  /**
   * Get a part of the config tree. Unlike getConfigBlock, the prefix will not
   * be removed.
   * 
   * @param key
   * @return
   */
  public Config getSubtree(String key) {
    return new Config(DataUtils.getSubtreePrefixed(key, this));
  }

  public Properties asProperties() {
    return buildProperties(this);
  }

  /**
   * Set in the config only if the config object does not already contain a
   * value for that key.
   */
  public void setIfNull(Object key, Object value) {
    if (!containsKey(key))
      put(key, value);
  }

  /**
   * This will try to instantiate a class if one is defined; otherwise the
   * value is returned as a Boolean, an Integer or the raw string.
   * 
   * @param key
   * @return
   * @throws Exception
   */
  public Object getClassInstance(String key) throws Exception {
    if (get(key) == null)
      return null;

    Class theClass = null;
    // Any non-null value is coerced to a string: e.g. "yes" becomes Boolean true, "42" becomes
    // Integer 42, and an unknown word comes back as the same string.
    String value = get(key).toString();

    try {
      theClass = Reflection.classForName(value);
    } catch (Exception ce) {
      // The parameter is not a class but a keyword.
      if (value.equals("true") || value.equals("yes"))
        return new Boolean(true);

      if (value.equals("false") || value.equals("no"))
        return new Boolean(false);

      // Check if it is a number.
      try {
        return Integer.valueOf(value);

      } catch (NumberFormatException nfe) {
        // Apparently it is not a number.
      }

      // it is not a class.
      return value;
    }

    // At this point, the class exists.
    Object classInstance = Reflection.instantiateClass(value);
    return classInstance;
  }

  /**
   * This Allows the Config to have a cache to speed up retrieval of data. The
   * underlying object must still be a Map.
   */
  @Override
  public Object get(Object key) {
    Object value = null;

    // Null values are never cached, so a missing key always falls through to the map.
    if (cachingEnabled) {
      value = cache.get(key);

      if (value != null)
        return value;
    }

    value = super.get(key);

    if (value == null)
      return null;

    if (cachingEnabled)
      cache.put(key, value);

    return value;
  }

  public void clearCache() {
    if (this.cachingEnabled)
      this.cache.clear();
  }

  @Override
  public void clear() {
    super.clear();

    if (cachingEnabled)
      cache.clear();
  }

  @Override
  public Object put(Object key, Object value) {
    // The previous value is read through get, so it may come from the cache.
    Object oldValue = get(key);
    super.put(key, value);

    // The cache is cleared as a whole rather than updated per key, because derived values such as
    // canonicalised paths are also cached.
    clearCache();

    return oldValue;
  }

  @Override
  public void putAll(Map map) {
    if (map == null)
      return;

    super.putAll(map);

    clearCache();
  }

  @Override
  public Object remove(Object key) {
    Object value = get(key);

    super.remove(key);
    clearCache();

    return value;
  }

  /**
   * This call trims off leading and trailing spaces so any values read from the
   * config file have any extra spaces removed.
   * 
   * @param key
   * @return
   */
  @Override
  public String getString(String key, String defaultValue) {
    String s = super.getString(key, defaultValue);

    if (s != null)
      s = s.trim();

    return s;
  }

  /**
   * This returns a path to a file which will be canonicalized.
   * 
   * @param key
   * @return
   */
  public String getPath(String key) {
    return getPath(key, null);
  }

  public String getPath(String key, String defaultValue) {
    String value = this.getString(key, defaultValue);

    if (value == null)
      return value;

    value = CNXFile.canonicalizePath(value);

    // Caches the canonicalised path under the raw key, so a later get(key) returns this path
    // instead of the stored string.
    if (this.cachingEnabled)
      this.cache.put(key, value);

    return value;
  }

  @SuppressWarnings("unchecked")
  public static void deleteProperties(LogService log, List properties)
      throws Exception {
    if (properties == null)
      return;

    Iterator i = properties.iterator();

    while (i.hasNext()) {
      deleteProperty(log, (String) i.next());
    }
  }

  @SuppressWarnings("unchecked")
  public static void deleteProperty(LogService log, String key)
      throws Exception {
    persistProperty(log, key, null);
  }

  @SuppressWarnings("unchecked")
  public static void deleteProperties(LogService log, List properties,
      String propertyFile) throws Exception {
    if (properties == null)
      return;

    Iterator i = properties.iterator();

    while (i.hasNext()) {
      deleteProperty(log, (String) i.next(), propertyFile);
    }
  }

  @SuppressWarnings("unchecked")
  public static void deleteProperty(LogService log, String key,
      String propertyFile) throws Exception {
    persistProperty(log, key, null, propertyFile);
  }

  /**
   * Persist all the properties in this map to the given propertyFile.
   * Properties with a null value are removed from the file.
   * 
   * @param properties
   * @param propertyFile
   * @throws Exception
   */
  @SuppressWarnings("unchecked")
  public static void persistProperties(LogService log, Map properties,
      String propertyFile) throws Exception {

    if (properties == null)
      return;

    Iterator i = properties.keySet().iterator();
    while (i.hasNext()) {
      String key = (i.next()).toString();
      Object value = properties.get(key);

      // If the value is null, this means we are removing the value from the
      // file which is actually quite different than setting to null and would
      // cause it to be set to 'key:' in the properties file.
      if (value == null) {
        persistProperty(log, key, null, propertyFile);
      } else {
        persistProperty(log, key, value.toString(), propertyFile);
      }
    }

  }

  /**
   * Persist all the properties in this map to disk and remove properties from
   * disk if they are in the map with a null value.
   * 
   * @param properties
   *          The properties to write/remove.
   * 
   * NOTE: This will add the configuration property to all the properties files
   * that were used when loading the configuration data.
   * 
   * @throws Exception
   */
  @SuppressWarnings("unchecked")
  public static void persistProperties(LogService log, Map properties)
      throws Exception {

    if (properties == null)
      return;

    Iterator i = properties.keySet().iterator();
    while (i.hasNext()) {
      String key = i.next().toString();
      Object value = properties.get(key);

      // A null value removes the property from the files.
      if (value == null) {
        persistProperty(log, key, null);
      } else {
        persistProperty(log, key, value.toString());
      }
    }
  }

  /**
   * This will write a property to each of the loaded config files, in the
   * order they were loaded. A null value removes the property from those
   * files.
   * 
   * @param key
   * @param value
   * @throws Exception
   */
  @SuppressWarnings("unchecked")
  public static void persistProperty(LogService log, String key, String value)
      throws Exception {

    // Writes to every file recorded at load time, in the order they were loaded; if nothing is
    // recorded, nothing is written.
    Iterator i = loadedConfigFiles.iterator();
    while (i.hasNext()) {
      Map configData = (Map) i.next();
      String filename = (String) configData.get("filename");
      persistProperty(log, key, value, filename);
    }
  }

  /**
   * This will persist a single property to the disk properties file, as
   * intelligently as possible. If there is a line in the form of: key: value
   * then the key and value will just be updated and the old one will be
   * overwritten by this one. If that line is not present in the file, the
   * property will be appended to the file. A null value removes the property
   * from the file.
   * 
   * @param key
   *          The key to set this to.
   * @param value
   *          The properties new value.
   * @param propertyFile
   *          The properties file to write to.
   * 
   * @throws Exception
   */
  public static void persistProperty(LogService log, String key, String value,
      String propertyFile) throws Exception {

    // Ensures the global config has been initialised before any file is touched.
    getGlobal();

    if (key == null)
      return;

    if (propertyFile == null)
      return;

    // The value is concatenated as-is, so a null value appears in the log message as "null".
    String logContext = "property '" + key + "' with value: " + value + " to file: " + propertyFile;

    log.log(LogService.LOG_DEBUG, "Going to write " + logContext);

    File theFile = new File(propertyFile);

    if (!theFile.exists()) {
      boolean created = theFile.createNewFile();
      if (!created) {
        throw new Exception("Unable to persist " + logContext + " because " + propertyFile + " does not exist and creating" + " new file at that location failed.");
      }
    }

    // Create a temporary file to work on.
    String tmpFileName = propertyFile + ".configPersist";
    File tmpFile = new File(tmpFileName);

    // Check if it exists, if so delete it. Then create it.
    if (tmpFile.exists()) {
      boolean deleted = tmpFile.delete();
      if (!deleted)
        throw new Exception("Unable to persist " + logContext + ".  Unable" + " to delete temporary file: " + tmpFileName);
    }

    boolean created = tmpFile.createNewFile();
    if (!created)
      throw new Exception("Unable to persist " + logContext + ".  Unable" + " to create temporary file: " + tmpFileName);

    InputStream is = null;
    FileOutputStream os = null;
    PrintStream ps = null;

    try {
      is = new FileInputStream(theFile);
      os = new FileOutputStream(tmpFile);
      ps = new PrintStream(os);

      LineNumberReader reader = new LineNumberReader(new InputStreamReader(is));

      String line = null;

      // Scan the existing config file to see if we can update the same line
      // or append to the end of the file.
      Perl5Util regex = new Perl5Util();
      boolean replacedInline = false;

      while ((line = reader.readLine()) != null) {
        // The key is quoted so regex metacharacters in it match literally; only lines that start
        // with the key followed by optional spaces and a colon match, so comments and indented
        // lines are copied unchanged.
        if (regex.match("m/^" + Perl5Compiler.quotemeta(key) + "(\\s*):/", line)) {
          replacedInline = true;

          // Every matching line is replaced, so duplicate entries collapse to the new value; when
          // the value is null they are dropped.
          if (value != null) {
            ps.println(key + ": " + value);
          }
        } else {
          ps.println(line);
        }
      }

      // If we didn't do an inline update, append the property if the value is
      // not null.
      if (!replacedInline && value != null) {
        ps.println(key + ": " + value);
      }

    } catch (Exception e) {
      log.log(LogService.LOG_WARNING, "Unable to persist property '" + key + "' with value: " + value + " to propertyFile: " + propertyFile, e);

      throw e;
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Exception e) {
        }
      }

      if (ps != null) {
        try {
          ps.close();
        } catch (Exception e) {
        }
      }

      try {
        // The data is synced to disk before the rename swaps the files.
        os.getFD().sync();
        os.close();
      } catch (Exception e) {
      }

    }

    // The original is kept as a .configBackup file. If the second rename fails, only this backup
    // holds the old contents.
    File backupFile = new File(propertyFile + ".configBackup");

    if (backupFile.exists())
      backupFile.delete();

    boolean backupSuccess = theFile.renameTo(backupFile);

    if (!backupSuccess)
      throw new Exception("Property persist failed because " + theFile.getAbsolutePath() + " could not be renamed to " + backupFile.getAbsolutePath());

    boolean renameSuccess = tmpFile.renameTo(theFile);

    if (!renameSuccess) {
      throw new Exception("Property persist failed because " + tmpFile.getAbsolutePath() + " could not be renamed to " + theFile.getAbsolutePath());
    }
  }

  public static String expandPathVariables(String path) {
    return expandPathVariables(path, false);
  }

  public static String expandPathVariables(String path, boolean removeWebroot) {
    return expandPathVariables(path, removeWebroot, false);
  }

  public static String expandPathVariables(String path, boolean removeWebroot,
      boolean dontAddWebroot) {

    if (path == null) {
      return path;
    }

    // Relies on globalConfig already being set, because it is not initialised here.
    String webroot = globalConfig.getPath("webRoot");

    // Each placeholder is replaced with the canonicalised path from its config key, e.g.
    // "[TOOLS]/x" with toolsDir set to /opt/t gives "/opt/t/x".
    path = StringUtils.replace(path, "[WEBROOT]", webroot);
    path = StringUtils.replace(path, "[SCROOT]", globalConfig.getPath("conxdsDir"));
    path = StringUtils.replace(path, "[SHAREDDS]", globalConfig.getPath("project.datasources"));
    path = StringUtils.replace(path, "[SHAREDAPPS]", globalConfig.getPath("project.apps"));
    path = StringUtils.replace(path, "[VBWORKSPACE]", globalConfig.getPath("workspaceDir"));
    path = StringUtils.replace(path, "[TOOLS]", globalConfig.getPath("toolsDir"));

    if (removeWebroot) {
      // Strip off <webroot> prefix. If it isn't there, this is a no-op.
      path = StringUtils.replace(path, webroot, "");

    } else if (!dontAddWebroot && webroot != null && !path.startsWith(webroot)) {
      // Add a leading <webroot> prefix.
      path = webroot + "/" + path;
    }

    return path;
  }

  private static final Charset UTF_8 = Charset.forName("UTF-8");

  /*
   * Returns a platform-independent Charset object - used for serializing strings
   * consistently and explicitly cross-platform.
   */
  public static Charset defaultCharset() {
    return UTF_8;
  }
}

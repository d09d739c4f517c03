/*
 * Builds one configuration map by reading a fixed sequence of properties files into a shared
 * accumulator. loadConfig sets the order: the required framework file first, then optional
 * project, devenv, providers and server files, then any files named by the merged
 * "loadConfigOverrides" key, and last a file named by a system property. loadAndMerge finds each
 * file through CNXFile and parses it with either a custom line parser or java.util.Properties. It
 * merges the result into the accumulator and appends a description of the file to
 * Config.loadedConfigFiles.
 */
package org.lordenor.datasource.configuration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.oro.text.perl.Perl5Util;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.io.CNXFile;
import org.lordenor.datasource.util.DataUtils;
import org.osgi.service.log.LogService;

public class ConfigLoader implements IConfigLoader {
	public static String framework="META-INF/framework.properties";
	public static String frameworkDevenv="devenv.framework.properties";
	public static String project="project.properties";
	public static String devenv="devenv.properties";
	public static String interfaces="META-INF/providers.properties";
	public static String server="server.properties";
	
	protected static ClassLoader ourClassLoader=Config.class.getClassLoader();
	private Util.Logger log=Util.getLogger();
	
	/**
	 * Uses the custom line parser and logs each attempt and each miss.
	 */
	protected void loadAndMerge(String fileName,String fileLocation,Map accumulator)
	throws Exception {
		loadAndMerge(fileName,fileLocation,accumulator,false,false);
	}
	
	/**
	 * Reads one logical line, joining physical lines that end in a backslash with the backslash
	 * dropped and no trimming, so "a=1\" followed by "2" yields "a=12". The first loop reads a
	 * single line whatever its content, because its body always breaks.
	 */
	private static String readSplitLine(BufferedReader reader, StringBuilder sb) throws IOException {
		String line;
		while ((line = reader.readLine()) != null && line.length() > 0 && (line.charAt(line.length() - 1) == '\\')) {
			break;
		}
		if (line == null || line.length() == 0 || (line.charAt(line.length() - 1) != '\\')) {
			return line;
		}
		// The builder is shared across calls, so it must be cleared before each continued line.
		sb.setLength(0);
		sb.append(line, 0, line.length() - 1);
		while ((line = reader.readLine()) != null && line.length() > 0 && line.charAt(line.length() - 1) == '\\') {
			sb.append(line, 0, line.length() - 1);
		}
		if (line == null) {
			// A continued line with nothing left after dropping its backslash, ended by end of
			// file, returns null and so ends the caller's read loop.
			if (sb.length() == 0) {
				return null;
			} else {
				return sb.toString();
			}
		}
		return sb.append(line).toString();
	}
	

	protected void loadAndMerge(String fileName,String fileLocation,Map accumulator,boolean suppressLog,boolean useJavaPropertyLoader)
	throws Exception {
		// A null location is treated as empty, so the file name is used as the whole path.
		if (fileLocation==null) {
			fileLocation="";
		}
		
		if (!suppressLog) { log.log(LogService.LOG_INFO,LogService.LOG_INFO,"Attempting to load "+fileName+" from "+fileLocation); }
		
		InputStream is=null;
		String loadedFromLocation=fileLocation;
		String loadedFilename=fileName;
		CNXFile file=null;
		// "CLASSPATH" resolves through the class loader; any other non-empty location is joined as
		// a directory prefix, e.g. "META-INF" gives "META-INF/project.properties".
		if (fileLocation.equals("CLASSPATH")) {
			file=new CNXFile(DataUtils.resourceFromClassLoader(fileName));
		} else {
			String path=fileName;
			if (!"".equals(fileLocation)) {
				path=fileLocation+"/"+fileName;
			} else {
				loadedFromLocation=fileName;
			}
			file=new CNXFile(path);
		}
		
		if (file.exists()) {
			loadedFilename=file.getCanonicalPath();
			is=file.getInputStream();
				
			loadedFromLocation+=" at location: "+loadedFilename;
			
		} else {
			if (!suppressLog) { log.log(LogService.LOG_INFO,LogService.LOG_INFO,"Unable to locate "+fileName+" in "+fileLocation); }
			// A missing file always throws; each caller decides whether that is fatal.
			throw new Exception("File not found: "+fileName);
		}
			
		try {
			Map thisConfig=null;
			
			if (!useJavaPropertyLoader) {
				LineNumberReader reader=new LineNumberReader(new InputStreamReader(is));
				StringBuilder sb=new StringBuilder();
				String line=null;
				Perl5Util regex=new Perl5Util();
                thisConfig=new HashMap();
                boolean ignoreBlock=false;
			  while ((line=readSplitLine(reader,sb))!=null) {
				// The markers are tested before ignoreBlock, so the end marker is still seen while
				// inside a skipped block.
				if (regex.match("m/^#END_DOTNET_ONLY/",line)) {
					ignoreBlock=false;
					continue;
				} else if (regex.match("m/^#START_DOTNET_ONLY/",line)) {
					ignoreBlock=true;
					continue;
				}
				
				if (ignoreBlock) {
					continue;
				}
				
				if (!regex.match("m/^#/",line) && regex.match("m/\\s*(.*?)\\s*(:|=)(.*)/",line)) {
					String key=regex.group(1).trim();
					String value=regex.group(3).trim();
					thisConfig.put(key,value);
				}
			  }
              
			} else {
				//assume that the file may use java property rules
				
				Properties props=new Properties();
				// Properties applies its own escape and continuation rules, which differ from the
				// custom parser above.
				props.load(is);
				thisConfig=props;
			}
			
			DataUtils.mapMerge(thisConfig,accumulator);
			
			Map configInfo=new LinkedHashMap();
			configInfo.put("name",fileName);
			configInfo.put("location",fileLocation);
			configInfo.put("loaded_from",loadedFromLocation);
			configInfo.put("filename",loadedFilename);
			// The recorded contents are a sorted copy, so later changes to thisConfig do not show
			// in the record.
			configInfo.put("contents",new TreeMap(thisConfig));
			configInfo.put("type",useJavaPropertyLoader?"java":"osgi");
			
			// Records are added in load order, including overrides loaded after the base files.
			Config.loadedConfigFiles.add(configInfo);
			
			log.log(LogService.LOG_INFO,LogService.LOG_INFO,"Successfully loaded "+fileName+" from "+loadedFromLocation);
		} finally {
			try {
				// Closing in finally releases the stream even when parsing or merging fails; close
				// errors are ignored.
				is.close();
			} catch (Exception e) {}
		}
	
	}
	
	
	public Map loadConfig(ConfigParser parser) throws Exception {
		/*
			this is the config loader used by the Config class.
			loads the framework, project, devenv, providers and server
			configuration files, then any configured overrides.
		*/
		
		Map accumulator=Collections.synchronizedMap(new HashMap());
        
        try {
        	// The framework file is the only required one; a failure here becomes an Error that
        	// stops loading.
        	loadAndMerge(framework,"BUNDLE",accumulator);
        } catch (Exception e) {
            throw new Error("Can't find framework.properties - unable to proceed.  Please add this file to your classpath and try again.  Actual error: "+e.toString());
        }
        
        try {
            loadAndMerge(project,"META-INF",accumulator);
        } catch (Exception e) {
            //do nothing with exception - they're optional
        }
        
        try {
            // Logging is suppressed so the usual absence of developer files leaves no messages,
            // though a successful load is still logged.
            loadAndMerge(frameworkDevenv,"META-INF",accumulator,true,false);
        } catch (Exception e) {
            //fail silently; file is optional
        }
        
        try {
            loadAndMerge(devenv,"META-INF",accumulator,true,false);
        } catch (Exception e) {
            //as with the other optional configuration files, these don't
            //have to be there.
        }
        
        //parse providers.properties
        try {
            // Provider definitions are read with Java property rules, unlike the files before
            // them.
            loadAndMerge(interfaces,"BUNDLE",accumulator,true,true);
        } catch (Exception e) {
            //nothing to be done - the file's not always required.
        }
        
		try {
			loadAndMerge(server,"CLASSPATH",accumulator);
		} catch (Exception e) {
			//this file is optional.
			//nothing to be done except continue.
			
			//what was loaded to this point should be usually be available from the parser, so we provide that.
			parser.setConfigData(accumulator);
			// This Config instance is not kept; the same setup runs again below whether or not the
			// server file loaded.
			new Config(parser);
		}
		
		
		//set the parser to the points to the data we have so far;
		//then use the Config instance to parse out "loadConfigOverrides"
		parser.setConfigData(accumulator);
		
		// Config reads through the parser, so override names can use the parser's variable
		// interpolation.
		Config config=new Config(parser);
        
        // With no overrides configured, the empty default skips the loop.
        List configOverrides=config.getList("loadConfigOverrides",new ArrayList());
		Iterator i=configOverrides.iterator();
		while (i.hasNext()) {
            String override=(String)i.next();
            try {
                // Each override is tried on the classpath and then on the filesystem; if both
                // exist, both are merged, filesystem last.
                loadAndMerge(override,"CLASSPATH",accumulator,false,true);
            } catch (Exception e) {
                log.log(LogService.LOG_WARNING,LogService.LOG_WARNING,"Could not load override: "+override+" via CLASSPATH.");
            }
            try {
                loadAndMerge(override,"",accumulator,false,true);
            } catch (Exception e) {
                log.log(LogService.LOG_WARNING,LogService.LOG_WARNING,"Could not load override: "+override+" via filesystem - skipping.");
            }
        }
        
        /*
               after all of the default configuration is processed,
               also look for a system property called "conx_config.override".
               this, if supplied at the command line, will process that configuration
               file last.
               
               command line format: -Dconx_config.override=file of override items
           */
            
           String cliOverride=null;
           try {
               // Under a security manager getProperty can throw, which is caught so loading
               // continues without the command-line file.
               cliOverride=System.getProperty("conx_config.override");
           } catch (Exception e) {
               log.log(LogService.LOG_WARNING,LogService.LOG_WARNING,"Can't check for command-line config override because system's security won't alow access to conx_config.override property.");
           }
           
           if (cliOverride!=null) {
               try {
                   // The command-line file is merged after all others.
                   loadAndMerge(cliOverride,"",accumulator,false,true);
               } catch (Exception e) {
                   log.log(LogService.LOG_WARNING,LogService.LOG_WARNING,"Could not load command-line specified override: "+cliOverride+" - skipping.");  
               }
           }
           
           // The returned map is the same synchronized map the parser was given.
           return accumulator;
           
	}

}

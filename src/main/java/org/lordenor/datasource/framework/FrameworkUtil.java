/*
 * Collects the names of the datasource definition files (ending in ".ds.xml") in a directory,
 * leaving out four base definitions, and writes each named datasource to a Writer as JavaScript.
 * loadFrameworkDataSources drives the work: it gets the names from getFrameworkDataSources and
 * hands each one to outputDSForName. outputDSForName recurses up the super-datasource chain, so
 * every parent is written before its child. One loadedSoFar map is shared across the whole run, so
 * a parent common to several datasources is written only once.
 */
package org.lordenor.datasource.framework;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.lordenor.datasource.BasicDataSource;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.configuration.Config;
import org.lordenor.datasource.interfaces.IDataSourceManager;
import org.lordenor.datasource.io.CNXFile;
import org.lordenor.datasource.util.DataUtils;
import org.lordenor.datasource.util.js.JSTranslater;
import org.osgi.framework.BundleContext;

public class FrameworkUtil
{


	private static Util.Logger log   = Util.getLogger();
	private static Config      config = Config.getGlobal();
	
	
	
	
	private static final String FRAMEWORK_DATASOURCES  = "FW-DataSoources";
	
	
	


	
	
	
	public static List<String> getFrameworkDataSources(BundleContext context, String fwDSDirePath)
	{
		List dsList = new ArrayList();
		
		try
		{
			List<String> files = new CNXFile(fwDSDirePath).list();
			
			// A null listing means the path is not a directory, so the method logs it and returns
			// an empty list.
			if(files != null)
			{
				for(String filename:files)
				{
					// These four base definitions are never returned, so they are never written on
					// their own.
					if(filename.equals("Object.ds.xml") || filename.equals("FileAssembly.ds.xml") || 
							filename.equals("FileAssemblyEntry.ds.xml") || filename.equals("Filesystem.ds.xml"))
					{
						continue;
					}
					
					if(filename.endsWith(".ds.xml"))
					{
						// The name is the text between the last '/' and ".ds.xml", so
						// "dir/Button.ds.xml" gives "Button". With no slash, lastIndexOf returns
						// -1 and the name starts at index 0.
						String dsName = filename.substring(filename.lastIndexOf('/') + 1, filename.lastIndexOf(".ds.xml"));
						dsList.add(dsName);
					}
					
				}
			}
			else
			{
				log.log(1, 1, "LoadSystemSchemaTag.getFrameworkDataSources(): the following path configured for framework.datasources is not a directory: " + fwDSDirePath);
			}
		}
		catch (Exception e)
		{
			// Any failure is logged rather than thrown, so the caller gets whatever names were
			// added before it.
			log.log(1, 1, DataUtils.getStackTrace(e));
		}
		return dsList;
	}


	public static void loadFrameworkDataSources(IDataSourceManager dsMan, Writer out, BundleContext context, String fwDSPath)
			throws Exception
			{
		JSTranslater jsTrans = JSTranslater.instance(dsMan);
		Map loadedSoFar = new HashMap();
		
		List<String>fwDataSources = getFrameworkDataSources(context, fwDSPath);
		
		for(String dsName: fwDataSources)
		{
			if(dsName.equals("Border"))
				dsName = dsName;
			
			outputDSForName(dsMan, dsName, out, loadedSoFar);
		}
	}
	


	/**
	 * Outputs the datasource and its parent datasources recursively.
	 * @param dsMan
	 * @param dataSourceId
	 * @param out
	 * @param loadedSoFar
	 * @throws Exception
	 */
	public static void outputDSForName(IDataSourceManager dsMan, String dataSourceId, Writer out, Map loadedSoFar)
	throws Exception
	{
		JSTranslater jsTrans = JSTranslater.instance(dsMan);
		
		BasicDataSource ds = null;
		
		// An id that is already recorded returns at once, and nothing is written for it, not even
		// the ";\r" separator.
		if(loadedSoFar.get(dataSourceId)!=null)
			return;

		try
		{
			ds = (BasicDataSource)dsMan.getDataSource(dataSourceId, null);

			if(ds==null)
			{
				throw new Exception("No datasource for name: " + dataSourceId);
			}

			String superDSName = ds.getSuperDSName();

			// The parent is written first. The chain stops at a null parent or at "Object", which
			// is one of the files skipped when the names are listed.
			if(superDSName!=null&&!"Object".equals(superDSName))
			{
				outputDSForName(dsMan, superDSName, out, loadedSoFar);
			}

			jsTrans.toJS(ds, out);

			//
			// record it so we don't write it again (ie Object.QueryForm will not add Object
			// after Form has written it with the parent of Object)
			loadedSoFar.put(dataSourceId, dataSourceId);
		}
		catch(Exception e)
		{
			// A failure is logged and not rethrown, so the outer loop goes on. The id is not
			// recorded, so a later reference to it tries again.
			log.log(1, 1, DataUtils.getStackTrace(e));
		}
		finally
		{
			if(ds!=null)
			{
				// A datasource obtained from the manager is always handed back, even when writing
				// it failed.
				dsMan.freeDataSource(ds);
			}
		}

		// The separator is written after both a success and a logged failure.
		out.write(";\r");
	}
	



}

/*
 * Answers datasource requests by building a new DataSourceRequestManager for each call and
 * returning the JsonNode from processTransaction(true). handleRequest passes false as the fourth
 * constructor argument and handleSingleRequest passes true. Each has a Map form and a JsonNode
 * form, and the JsonNode form is first turned into a Map by createRequestMap. Any exception is
 * logged through the bundle context and rethrown wrapped in DataSourceRequestHandlerException. The
 * metadata, service and class-loading methods hand straight off to m_dataSourceManager. Neither
 * field is assigned in this class.
 */
package org.lordenor.datasource.handler;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import org.lordenor.core.api.ApplicationException;
import org.lordenor.datasource.api.handler.DataSourceRequestHandlerException;
import org.lordenor.datasource.api.handler.IDataSourceRequestHandler;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.configuration.Config;
import org.lordenor.datasource.interfaces.IDataSourceManager;
import org.osgi.framework.BundleContext;

public class DataSourceRequestHandlerImpl implements IDataSourceRequestHandler
{
	private static final Config config = Config.getGlobal();
	
	/**
	 * Marked volatile so a value set from another thread is seen by every request thread without
	 * locking.
	 */
	private volatile IDataSourceManager m_dataSourceManager;

	private volatile BundleContext      m_bundleContext;

	@Override
	public JsonNode handleRequest(Map requestMap) throws DataSourceRequestHandlerException
	{
		
		JsonNode jsonRes = null;
		try
		{
			// A new manager per call means no request state is kept between calls on this handler.
			DataSourceRequestManager dsReqMan = new DataSourceRequestManager(m_dataSourceManager, m_bundleContext, requestMap, false);
			
			jsonRes = dsReqMan.processTransaction(true);
		}
		catch (Exception e)
		{
			Util.log(m_bundleContext, 1, "Request translation failed", e);
			throw new DataSourceRequestHandlerException("Request translation failed",e);
		}
		return jsonRes;
		
	}

	@Override
	public JsonNode handleRequest(JsonNode dsRequestJson) throws DataSourceRequestHandlerException
	{
		JsonNode jsonRes = null;
		try
		{
			// Conversion errors come out of createRequestMap as ApplicationException, and the
			// catch below wraps them again.
			Map requestMap = createRequestMap(dsRequestJson);
			
			DataSourceRequestManager dsReqMan = new DataSourceRequestManager(m_dataSourceManager, m_bundleContext, requestMap, false);
			
			jsonRes = dsReqMan.processTransaction(true);
		}
		catch (Exception e)
		{
			Util.log(m_bundleContext, 1, "Request translation failed", e);
			throw new DataSourceRequestHandlerException("Request translation failed",e);
		}
		return jsonRes;
	}



	@Override
	public JsonNode handleSingleRequest(Map requestMap) throws DataSourceRequestHandlerException
	{
		
		JsonNode jsonRes = null;
		try
		{
			// The same path as handleRequest, except that true is passed as the fourth constructor
			// argument.
			DataSourceRequestManager dsReqMan = new DataSourceRequestManager(m_dataSourceManager, m_bundleContext, requestMap, true);
			
			jsonRes = dsReqMan.processTransaction(true);
		}
		catch (Exception e)
		{
			Util.log(m_bundleContext, 1, "Request translation failed", e);
			throw new DataSourceRequestHandlerException("Request translation failed",e);
		}
		return jsonRes;

	}


	@Override
	public JsonNode handleSingleRequest(JsonNode requestJson) throws DataSourceRequestHandlerException
	{

		JsonNode jsonRes = null;
		try
		{
			Map requestMap = createRequestMap(requestJson);

			DataSourceRequestManager dsReqMan = new DataSourceRequestManager(m_dataSourceManager, m_bundleContext, requestMap, true);
			
			jsonRes = dsReqMan.processTransaction(true);
		}
		catch (Exception e)
		{
			Util.log(m_bundleContext, 1, "Request translation failed", e);
			throw new DataSourceRequestHandlerException("Request translation failed",e);
		}
		return jsonRes;
	}



	private Map createRequestMap(JsonNode jsDsRequest) throws ApplicationException 
	{
		Map requestMap = null;

		try 
		{
			// The node is written back to JSON text and read again as a plain Map, so nested
			// objects become Maps and arrays become Lists.
			ObjectMapper mapper = new ObjectMapper();

			requestMap = mapper.readValue(jsDsRequest.toString(), Map.class);
		} 
		catch (JsonParseException e) 
		{
			// Each Jackson failure is logged and then rethrown as an ApplicationException that
			// keeps the cause.
			Util.log(m_bundleContext, 1, String.format("JsonParseException Error parsing request %s", jsDsRequest.textValue()),e);
			throw new ApplicationException("JsonParseException Error parsing json",e);
		} 
		catch (JsonMappingException e) 
		{
			Util.log(m_bundleContext, 1, String.format("JsonMappingException Error parsing request %s", jsDsRequest.textValue()),e);
			throw new ApplicationException("m_bundleContext Error json mapping",e);
		} 
		catch (IOException e) 
		{
			Util.log(m_bundleContext, 1, String.format("IOException Error parsing request %s", jsDsRequest.textValue()),e);
			throw new ApplicationException("IO error",e);
		}

		return requestMap;
	}
	
	@Override
	public JsonNode getDSMetaData(String dataSourceId) throws JsonProcessingException, ClassNotFoundException, IOException, ApplicationException, Exception
	{
		// The manager gives the metadata as JSON text, which is parsed here into a tree. Malformed
		// text surfaces as one of the declared Jackson exceptions.
		return new ObjectMapper().readTree(m_dataSourceManager.getMetaAsJson(dataSourceId));
	}
	
	@Override
	public JsonNode getAllDSMetaData() throws JsonProcessingException, ClassNotFoundException, IOException, ApplicationException, Exception
	{
		// Works the same way as getDSMetaData, but for the metadata of all datasources at once.
		return new ObjectMapper().readTree(m_dataSourceManager.getAllMetaAsJson());
	}

	
	@Override
	public Object getService(String serviceInterfaceName) throws Exception
	{
		// Lookup is left wholly to the datasource manager. This class adds no caching or checks.
		return  m_dataSourceManager.getService(serviceInterfaceName);
	}
	
	@Override
	public Class<?> loadClass(String className) throws ClassNotFoundException
	{
		return  m_dataSourceManager.loadClass(className);
	}
	
	
}

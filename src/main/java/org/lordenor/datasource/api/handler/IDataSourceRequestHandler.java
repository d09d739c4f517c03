package org.lordenor.datasource.api.handler;

import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * OSGi service that runs datasource requests given as a Map or as JSON and answers JSON.
 */
public interface IDataSourceRequestHandler {
	/**
	 * The answer is a JSON array with one response per queued operation, empty when none is
	 * produced.
	 */
	JsonNode handleRequest(Map requestMap) throws DataSourceRequestHandlerException;

	JsonNode handleRequest(JsonNode dsRequestJson) throws DataSourceRequestHandlerException;

	/**
	 * This runs one request and answers that request's response.
	 */
	JsonNode handleSingleRequest(Map requestMap) throws DataSourceRequestHandlerException;

	JsonNode handleSingleRequest(JsonNode requestJson) throws DataSourceRequestHandlerException;

	JsonNode getDSMetaData(String dataSourceId) throws Exception;

	JsonNode getAllDSMetaData() throws Exception;

	Object getService(String serviceInterfaceName) throws Exception;

	Class<?> loadClass(String className) throws ClassNotFoundException;
}

package org.lordenor.datasource.interfaces;

import java.util.Map;
import java.util.Set;

import org.lordenor.datasource.DSRequest;

/**
 * Base methods of all datasources: transaction handling, relation fields
 * and the services and datasources a datasource depends on.
 */
public interface IBaseDataSource extends IDataSource {

    String getSimpleBaseType(String camelCaseTypeName) throws Exception;
    
    /**
     * Joining an existing transaction and starting a new one are decided separately for each
     * request.
     */
    boolean shouldAutoJoinTransaction(DSRequest dsRequest) throws Exception;
    boolean shouldAutoStartTransaction(DSRequest dsRequest, boolean remoteModifyTransaction) throws Exception;
    
    void initializeRelationFields() throws Exception;

    Set<Class> getRequiredServices() throws Exception;
    Set<Class> getNonRequiredServices() throws Exception;
    Set<String> getRequiredDataSources() throws Exception;
    /**
     * Overload taking a map of datasources already present, to resolve dependencies against them.
     */
    Set<String> getRequiredDataSources(Map existingDataSources) throws Exception;
	
}

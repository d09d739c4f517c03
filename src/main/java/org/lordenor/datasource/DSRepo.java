/*
 * Loads a dataSource definition by ID: the wrapped repo's object for that ID is cast to an XML
 * string and parsed with the supplied properties into a DataSource.
 */
package org.lordenor.datasource;

import java.util.Map;

import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.util.DataUtils;

/**
 * Wraps the contents of a {@link DataSource} as a low-level {@link Repo}.
 */
public class DSRepo extends Repo {

    private Util.Logger log = Util.getLogger();
    
	public DSRepo(DataSource dataSource) {
		super(dataSource);
	}

	public DataSource loadDS(Map props, 
			String ID, DSRequest dsRequest, boolean isSchemaless) throws Exception {
		// The request and schemaless flag are not used here.
		return this.loadDS(props, ID);
	}
	
	public DataSource loadDS(Map props, 
			String ID) throws Exception {
		String xml = (String) loadObject(DataUtils.buildMap("ID", ID));
		DataSource ds = DataSource.fromXML(props, xml);
		return ds;
	}

}

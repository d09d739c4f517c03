/*
 * Presents data sources through the Map interface. Each get asks the request's DataSourceManager
 * for the key's string form, passing the request itself, and turns any exception into null.
 */
package org.lordenor.datasource.velocity;

import java.util.AbstractMap;
import java.util.Set;

import org.lordenor.datasource.DSRequest;

public class DataSourcesHandler extends AbstractMap {
    private DSRequest dsRequest;
    
    public DataSourcesHandler(DSRequest dsRequest) {
        this.dsRequest = dsRequest;
    }

    public Set entrySet() {
        return (Set) new MinimalEntrySet();
    }
    
    public Object get(Object key) {
        try {
            return dsRequest.getDataSourceManager().get(key == null ? null : key.toString(), dsRequest);
        }
        catch (Exception ex) {
            return null;
        }
    }

}

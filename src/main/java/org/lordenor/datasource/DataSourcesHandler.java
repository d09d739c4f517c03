/*
 * Map view whose get resolves a DataSource name through the request's DataSource manager on each
 * lookup, returning null instead of throwing when the lookup fails.
 */
package org.lordenor.datasource;

import java.util.AbstractMap;
import java.util.Set;

import org.lordenor.datasource.velocity.MinimalEntrySet;

public class DataSourcesHandler extends AbstractMap {
    private DSRequest dsRequest;

    public DataSourcesHandler(DSRequest dsRequest) {
        this.dsRequest = dsRequest;
    }

    public Set entrySet() {
        return (Set) (new MinimalEntrySet());
    }

    /**
     * The key is converted with toString and a null key is passed as null; any exception becomes
     * null, so a failed lookup looks the same as a missing DataSource.
     */
    public Object get(Object key) {
        try {
            return dsRequest.getDataSourceManager().get(key == null ? (String) null : key.toString(), dsRequest);
        } catch (Exception e) {
            return null;
        }
    }
}

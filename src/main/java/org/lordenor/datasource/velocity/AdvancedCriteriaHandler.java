/*
 * Presents a DSRequest's field values through the Map interface. Each get asks the request for the
 * key's value and turns any exception into null.
 */
package org.lordenor.datasource.velocity;

import java.util.AbstractMap;
import java.util.Set;

import org.lordenor.datasource.DSRequest;

public class AdvancedCriteriaHandler extends AbstractMap {
    private DSRequest dsRequest;
    
    public AdvancedCriteriaHandler(DSRequest dsRequest) {
        this.dsRequest = dsRequest;
    }

    public Set entrySet() {
        return (Set) new MinimalEntrySet();
    }
    
    public Object get(Object key) {
        try {
            return dsRequest.getFieldValue(key);
        }
        catch (Exception ex) {
            return null;
        }
    }

}

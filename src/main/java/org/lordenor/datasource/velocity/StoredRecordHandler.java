/*
 * Presents one stored record, found by primary key in a DataSource, through the Map interface.
 * setCurrentRecord chooses the data source and copies the key values out of a given record. While
 * storedRecord is null, each Map method calls fetchStoredRecord, which checks a per-instance cache
 * before calling fetchById. When no record can be identified, the handler holds an empty map and
 * does not fetch.
 */
package org.lordenor.datasource.velocity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lordenor.datasource.DataSource;
import org.lordenor.datasource.OperationNotSupportedException;
import org.lordenor.datasource.ValidationContext;
import org.lordenor.datasource.common.util.Util;

public class StoredRecordHandler implements Map {
    private static final String CLASS_NAME = StoredRecordHandler.class.getName();
    
    private static final Util.Logger log = Util.getLogger();

    /**
     * Maps a data source name to a map from primary-key map to record. It outlives
     * setCurrentRecord, so going back to an earlier key reuses the same record object, along with
     * changes made to it through put, remove or clear.
     */
    private Map cache = new HashMap();
    
    ValidationContext validationContext;
    private Map storedRecord;
    private DataSource ds;
    private Map pk;
    /**
     * Decides whether a fetch that finds nothing logs a warning. It is package-visible so that
     * EditedRecordHandler can clear it.
     */
    boolean warnOnNoRecord;
    
    public StoredRecordHandler(ValidationContext validationContext) {
        this.validationContext = validationContext;
        setCurrentRecord();
    }
    
    public StoredRecordHandler(DataSource ds, Map record) {
        validationContext = null;
        setCurrentRecord(ds, record);
    }
    
    /**
     * Picks up changes to the context's current record only when called. Without a context, the
     * handler holds an empty record.
     */
    public void setCurrentRecord() {
        if (validationContext != null)
            setCurrentRecord(validationContext.getCurrentDataSource(), validationContext.getCurrentRecord());
        else 
            setCurrentRecord(null, null);
    }
    
    public void setCurrentRecord(DataSource ds, Map record) {
        storedRecord = null;
        this.ds = null;
        pk = null;
        warnOnNoRecord = true;
        // With no data source, no primary keys, no record, or any key missing from the record, the
        // map is empty and nothing is fetched. Example: keys [id] with {id=5, name=x} give pk
        // {id=5} and a lazy fetch, while {name=x} gives an empty map.
        if (ds == null) {
            storedRecord = new HashMap();
            pk = new HashMap();
            warnOnNoRecord = false;
        }
        else {
            this.ds = ds;
            if (ds.getPrimaryKeys().size() < 1) {
                storedRecord = new HashMap();
                pk = new HashMap();
                warnOnNoRecord = false;
            }
            else if (record != null) {
                pk = new HashMap();
                List missingPKs = new ArrayList();
                for(Object pkName : ds.getPrimaryKeys()) {
                    if (record.containsKey(pkName))
                        pk.put(pkName, record.get(pkName));
                    else
                        missingPKs.add(pkName);
                }
                if (!missingPKs.isEmpty()) {
                    storedRecord = new HashMap();
                    pk = new HashMap();
                    warnOnNoRecord = false;
                }
            }
            else {
                storedRecord = new HashMap();
                pk = new HashMap();
                warnOnNoRecord = false;
            }
        }
    }
    
    /**
     * Leaves storedRecord null when the cache has nothing for this data source and key, so the
     * caller goes on to fetch.
     */
    private void findRecordInCache() {
        Map recordsForDS = (Map)cache.get(ds.getName());
        if (recordsForDS != null) {
            Map recordForPK = (Map)recordsForDS.get(pk);
            if (recordForPK != null) {
                storedRecord = recordForPK;
            }
        }
        else
            storedRecord = null;
        
    }
    
    private void fetchStoredRecord() {
        findRecordInCache();
        
        if (storedRecord == null) {
            try {
                storedRecord = ds.fetchById(pk);
                // A missing record becomes an empty map and is cached like a found one, so the
                // same key is not fetched again.
                if (storedRecord == null) {
                    storedRecord = new HashMap();
                    if (warnOnNoRecord)
                        log.log(2, 2, "There is no record in data base with PK=" + pk + ".");
                }
                Map recordsForDS = (Map)cache.get(ds.getName());
                if (recordsForDS == null) {
                    recordsForDS = new HashMap();
                    cache.put(ds.getName(), recordsForDS);
                }
                recordsForDS.put(pk, storedRecord);
            } catch (OperationNotSupportedException ex) {
                storedRecord = new HashMap();
            }
            catch (Exception ex) {
                storedRecord = new HashMap();
                log.log(1, 1, "Failed to fetch stored record with primary key " + pk + " from data base. Treating as no reocrd.", ex);
            }
        }
    }
    
    public boolean recordExists() {
        // The flag is cleared only before a first fetch, so this check alone logs no missing
        // record.
        if (storedRecord == null) {
            warnOnNoRecord = false;
            fetchStoredRecord();
        }
        return !storedRecord.isEmpty();
    }

    public int size() {
        if (storedRecord == null)
            fetchStoredRecord();
        return storedRecord.size();
    }

    public boolean isEmpty() {
        if (storedRecord == null)
            fetchStoredRecord();
        return storedRecord.isEmpty();
    }

    public boolean containsKey(Object key) {
        if (storedRecord == null)
            fetchStoredRecord();
        return storedRecord.containsKey(key);
    }

    public boolean containsValue(Object value) {
        if (storedRecord == null)
            fetchStoredRecord();
        return storedRecord.containsValue(value);
    }

    public Object get(Object key) {
        if (storedRecord == null)
            fetchStoredRecord();
            return storedRecord.get(key);
    }

    public Object put(Object key, Object value) {
        if (storedRecord == null)
            fetchStoredRecord();
        return storedRecord.put(key, value);
    }

    public Object remove(Object key) {
        if (storedRecord == null)
            fetchStoredRecord();
        return storedRecord.remove(key);
    }

    public void putAll(Map map) {
        if (storedRecord == null)
            fetchStoredRecord();
        storedRecord.putAll(map);
    }

    public void clear() {
        if (storedRecord == null)
            fetchStoredRecord();
        storedRecord.clear();
    }

    public Set keySet() {
        if (storedRecord == null)
            fetchStoredRecord();
        return storedRecord.keySet();
    }

    public Collection values() {
        if (storedRecord == null)
            fetchStoredRecord();
        return storedRecord.values();
    }

    public Set entrySet() {
        if (storedRecord == null)
            fetchStoredRecord();
        return storedRecord.entrySet();
    }
}

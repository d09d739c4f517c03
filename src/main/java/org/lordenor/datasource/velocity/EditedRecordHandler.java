/*
 * Presents a record as stored values overlaid with edited ones, through the Map interface. The
 * edited map copies the validation context's current record, or is empty without a context. The
 * combined map copies the StoredRecordHandler's entries and puts the edited ones over them. Both
 * maps are built on first use.
 */
package org.lordenor.datasource.velocity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EditedRecordHandler implements Map {
    private static final String CLASS_NAME = EditedRecordHandler.class.getName();
    
    private StoredRecordHandler storedRecord;
    private Map editedRecord;
    private Map combinedRecord;
    
    public EditedRecordHandler(StoredRecordHandler storedRecordHandler) {
        this.storedRecord = storedRecordHandler;
        editedRecord = null;
        combinedRecord = null;
    }
    
    /**
     * Drops both copies and anything put into them, so the next access rebuilds them from the
     * context and the stored record.
     */
    public void reset() {
        editedRecord = null;
        combinedRecord = null;
    }
    
    private void prepareEditedRecord() {
        if (storedRecord.validationContext != null)
            editedRecord = new HashMap(storedRecord.validationContext.getCurrentRecord());
        else
            editedRecord = new HashMap();
    }
    
    private void prepareCombinedRecord() {
        // Cleared before the copy, because the copy reads the stored handler and may fetch its
        // record, so a missing record logs no warning. Example: stored {a=1, b=2} with edited
        // {b=3} gives {a=1, b=3}.
        storedRecord.warnOnNoRecord = false;
        combinedRecord = new HashMap(storedRecord);
        if (editedRecord == null)
            prepareEditedRecord();
        combinedRecord.putAll(editedRecord);
    }

    public int size() {
        if (combinedRecord == null)
            prepareCombinedRecord();
        return combinedRecord.size();
    }

    public boolean isEmpty() {
        if (combinedRecord == null)
            prepareCombinedRecord();
        return combinedRecord.isEmpty();
    }

    public boolean containsKey(Object key) {
        if (combinedRecord == null)
            prepareCombinedRecord();
        return combinedRecord.containsKey(key);
    }

    public boolean containsValue(Object value) {
        if (combinedRecord == null)
            prepareCombinedRecord();
        return combinedRecord.containsValue(value);
    }

    /**
     * Answering from the edited copy first avoids building the combined map, and so a fetch, for
     * keys the edit holds.
     */
    public Object get(Object key) {
        if (editedRecord == null)
            prepareEditedRecord();
        if (editedRecord.containsKey(key)) {
            return editedRecord.get(key);
        }
        else {
            if (combinedRecord == null)
                prepareCombinedRecord();
            return combinedRecord.get(key);
        }
    }

    /**
     * Edited keys change in both maps when the combined one exists, keeping them in step. Other
     * keys go only into the combined map, where later gets find them.
     */
    public Object put(Object key, Object value) {
        if (editedRecord == null)
            prepareEditedRecord();
        if (editedRecord.containsKey(key)) {
            if (combinedRecord == null) {
                return editedRecord.put(key, value);
            }
            else {
                combinedRecord.put(key, value);
                return editedRecord.put(key, value);
            }
        }
        else {
            if (combinedRecord == null)
                prepareCombinedRecord();
            return combinedRecord.put(key, value);
        }
    }

    /**
     * This changes only the combined map, so get still returns the edited value for a removed or
     * cleared key.
     */
    public Object remove(Object key) {
        if (combinedRecord == null)
            prepareCombinedRecord();
        return combinedRecord.remove(key);
    }

    public void putAll(Map map) {
        if (combinedRecord == null)
            prepareCombinedRecord();
        combinedRecord.putAll(map);
    }

    public void clear() {
        if (combinedRecord == null)
            prepareCombinedRecord();
        combinedRecord.clear();
    }

    public Set keySet() {
        if (combinedRecord == null)
            prepareCombinedRecord();
        return combinedRecord.keySet();
    }

    public Collection values() {
        if (combinedRecord == null)
            prepareCombinedRecord();
        return combinedRecord.values();
    }

    public Set entrySet() {
        if (combinedRecord == null)
            prepareCombinedRecord();
        return combinedRecord.entrySet();
    }
}

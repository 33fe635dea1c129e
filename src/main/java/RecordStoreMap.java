/*
 * Keeps a string-to-string map in a Hashtable and persists it as one record of a MIDP record
 * store. open creates or opens the named store and loads record 1 into the table. get and put
 * touch only the table, and nothing reaches storage until save rewrites the whole table into that
 * single record. Failures are swallowed: open returns null, and save and close report nothing.
 */
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

////////////////////////////////////////////////////////////////////////////
// File:        RecordStoreMap.java
// Description: A simple key-value store stored in persistent storage
////////////////////////////////////////////////////////////////////////////

public class RecordStoreMap {

    /**
     * Working copy of the map; put changes only this table until save is called.
     */
    private Hashtable entries = new Hashtable();
    private RecordStore store;

    /**
     * The true argument creates the store if it does not exist yet, so a first run starts with
     * zero records.
     */
    private RecordStoreMap(String name) throws RecordStoreException {
        store = RecordStore.openRecordStore(name, true);
    }

    private static RecordStoreMap tryOpen(String name) {
        RecordStoreMap map = null;
        try {
            map = new RecordStoreMap(name);
        }
        catch(RecordStoreException rse) {}
        return map;
    }

    /**
     * Returns null when the store cannot be opened or its contents cannot be loaded, closing the
     * store first in the latter case; a store with no records gives an empty map.
     */
    public static RecordStoreMap open(String name) {
        RecordStoreMap map = tryOpen(name);
        if (map != null) {
            boolean success = map.loadEntries();
            if (!success) {
                map.close();
                map = null;
            }
        }
        return map;
    }

    public void close() {
        try {
            store.closeRecordStore();
        }
        catch(RecordStoreNotOpenException rsnoe) {}
        catch(RecordStoreException rse) {        }
    }

    public String get(String key) {
        return (String)entries.get(key);
    }

    public void put(String key, String val) {
        entries.put(key, val);
    }

    /**
     * Every entry is serialized into one byte array, in the table's enumeration order; for example
     * key NAM with value AB becomes the bytes 3, N, A, M, 2, A, B.
     */
    public void save() {
        ByteArrayOutputStream bos
            = new ByteArrayOutputStream();

        // each entry is written as length-prefixed key followed by length-prefixed value
        Enumeration keys = entries.keys();
        while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            bos.write((byte)key.length());
            bos.write(key.getBytes(), 0, key.length());
            String val = (String)entries.get(key);
            bos.write((byte)val.length());
            bos.write(val.getBytes(), 0, val.length());
        }
        // The first save to an empty store adds the record, which becomes record 1 of a new store;
        // later saves overwrite record 1, the only record loadEntries reads.
        if (recordCount() == 0) {
            addRecord(bos.toByteArray());
        }
        else {
            writeRecord(bos.toByteArray());
        }
    }

    /**
     * Exceptions are dropped, so save's caller gets no signal that the write failed.
     */
    private void writeRecord(byte[] record) {
        try {
            store.setRecord(1, record, 0, record.length);
        }
        catch(RecordStoreNotOpenException rsnoe) {}
        catch(InvalidRecordIDException irie) {    }
        catch(RecordStoreException rse) {        }
        return;
    }

    private void addRecord(byte[] record) {
        try {
            store.addRecord(record, 0, record.length);
        }
        catch(RecordStoreNotOpenException rsnoe) {}
        catch(RecordStoreException rse) {        }
        return;
    }

    /**
     * Decides from the record count: -1 means the count could not be taken and fails the load,
     * exactly 1 reads and parses record 1, and 0 or any other count leaves the table empty and
     * still succeeds.
     */
    private boolean loadEntries() {
        boolean success = true;
        byte recordCount = recordCount();
        if (recordCount == (byte)-1) {
            success = false;
        }
        else if (recordCount == 1) {
            success = readEntries();
        }
        return success;
    }

    private boolean readEntries() {
        boolean success = true;
        byte[] data = readRecord();
        if(data != null) {
            success = parseEntries(data);
        }
        else {
            success = false;
        }
        return success;
    }

    /**
     * Reverses the save format: reads a length byte, then that many bytes each widened to a char,
     * first for the key and then for the value, until the data runs out; success is never set
     * false here.
     */
    private boolean parseEntries(byte[] data) {
        boolean success = true;
        byte keyLen, valLen;
        int i;
        for(i = 0; i < data.length;) {
            keyLen = data[i++];
            int keyEnd = i + keyLen;
            StringBuffer key = new StringBuffer();
            while(i < keyEnd) {
                key.append(""+(char)data[i++]);
            }
            valLen = data[i++];
            int valEnd = i + valLen;
            StringBuffer val = new StringBuffer();
            while(i < valEnd) {
                val.append(""+(char)data[i++]);
            }
            entries.put(key.toString(), val.toString());
        }
        return success;
    }

    private byte[] readRecord() {
        byte[] data = null;
        try {
            data = store.getRecord(1);
        }
        catch(RecordStoreNotOpenException rsnoe) {}
        catch(InvalidRecordIDException irie) {    }
        catch(RecordStoreException rse) {        }
        return data;
    }

    /**
     * Returns -1 when the store is not open, which loadEntries treats as a failed load.
     */
    private byte recordCount() {
        byte count = (byte)-1;
        try {
            count = (byte)store.getNumRecords();
        }
        catch(RecordStoreNotOpenException rsnoe) {}
        return count;
    }

}

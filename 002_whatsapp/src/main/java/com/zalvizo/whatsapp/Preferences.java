package com.zalvizo.whatsapp;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// settings kept in a record store, one key=value record each
class Preferences
{
    private String name;
    private Hashtable values = new Hashtable();

    public Preferences(String name) throws RecordStoreException
    {
        this.name = name;
        RecordStore store = RecordStore.openRecordStore(name, true);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        while(records.hasNextElement())
        {
            String record = new String(records.nextRecord());
            values.put(record.substring(0, record.indexOf('=')), record.substring(record.indexOf('=') + 1));
        }
        records.destroy();
        store.closeRecordStore();
    }

    // an empty string when the key was never saved: startApp puts it straight into a TextField,
    // and MicroEmulator's TextField.setString(null) throws where MIDP makes it empty
    public String get(String key)
    {
        return values.containsKey(key) ? (String)values.get(key) : "";
    }

    public void put(String key, String value) throws RecordStoreException
    {
        values.put(key, value);
    }

    // replaces the stored records with the current values
    public void save() throws RecordStoreException
    {
        RecordStore store = RecordStore.openRecordStore(name, true);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        while(records.hasNextElement())
        {
            store.deleteRecord(records.nextRecordId());
        }
        records.destroy();
        Enumeration keys = values.keys();
        while(keys.hasMoreElements())
        {
            String key = (String)keys.nextElement();
            byte[] record = (key + "=" + values.get(key)).getBytes();
            store.addRecord(record, 0, record.length);
        }
        store.closeRecordStore();
    }
}

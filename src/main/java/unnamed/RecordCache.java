/*
 * Keeps a list of ServiceInfo entries in a MIDP record store, one record per entry, with each
 * entry's secret run through Rc4Cipher keyed by the key string before it is written. Entries and
 * record ids live in two parallel Vectors that reload() rebuilds from the store and orders by
 * descending record id, so the newest record comes first. Lookups through findEntry and getEntry
 * re-add the matched entry's record, which gives it the newest id and moves it to the front, so
 * the list follows the order of most recent use. containsEntry and removeEntry work on the lists
 * from the last load without reloading.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordCache {


    private String storeName;
    private RecordStore store;
    /**
     * Both serializeEntry and deserializeEntry key Rc4Cipher with this string's bytes, so changing
     * it between a write and a read feeds stored secrets through a differently keyed pass.
     */
    public String key;
    /**
     * Kept index-for-index parallel with entries: position i here holds the record id of
     * entries.elementAt(i), and every method that moves one element moves the matching one.
     */
    private Vector recordIds;  // vector of RecordId numbers, most recently used first

    public Vector entries; // vector of ServiceInfo data, most recently used first


    /**
     * Opens or creates the store at once through reload(), so entries is filled before the
     * constructor returns.
     */
    public RecordCache(String storeName, String key) {
        this.storeName = storeName;
        this.key = key;
        reload();
    }

    /**
     * Always returns true, and failures surface as exceptions from addRecord. The reload()
     * afterwards re-reads every record, and because the new record has the highest id it lands at
     * index 0.
     */
    public final boolean addEntry(ServiceInfo ent) throws IOException, RecordStoreException {
        final byte[] entData = serializeEntry(ent);
        store.addRecord(entData, 0, entData.length);
        reload();
        return true;
    }


    /**
     * Record layout, which deserializeEntry reads back in the same order: name and id as UTF
     * strings, the secret's length as an int followed by that many bytes of Rc4Cipher output, then
     * mode, level, url and kind.
     */
    private byte[] serializeEntry(ServiceInfo ent) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(ent.name);
            dos.writeUTF(ent.id);
            byte[] b = ent.secret.getBytes();
            byte[] encb = new byte[b.length];
            byte[] key = this.key.getBytes();
            // A fresh cipher is built and reset for every entry, so each secret is processed from
            // the same starting keyed state instead of continuing from the previous entry.
            Rc4Cipher rc4 = new Rc4Cipher(key);
            rc4.reset();
            rc4.process(b, encb);
            rc4.release();

            dos.writeInt(encb.length);
            dos.write(encb, 0, encb.length);
            dos.writeInt(ent.mode);
            dos.writeInt(ent.level);
            dos.writeUTF(ent.url);
            dos.writeInt(ent.kind);
            dos.flush();
        } catch (IOException ex) {

        }

        return baos.toByteArray();

    }

    /**
     * Reads the fields in exactly the order serializeEntry writes them; changing one method
     * without the other misaligns every field after the change.
     */
    private ServiceInfo deserializeEntry(byte[] data) throws IOException {
        final ByteArrayInputStream bais = new ByteArrayInputStream(data);
        final DataInputStream dis = new DataInputStream(bais);
        final String name = dis.readUTF();
        final String id = dis.readUTF();
        byte[] encsecret = new byte[dis.readInt()];
        dis.read(encsecret, 0, encsecret.length);
        byte[] secretBytes = new byte[encsecret.length];
        byte[] key = this.key.getBytes();
        // Repeats the write side's keyed sequence (new cipher, reset, process, release) over the
        // stored bytes to rebuild the secret string.
        Rc4Cipher rc4 = new Rc4Cipher(key);
        rc4.reset();
        rc4.process(encsecret, secretBytes);
        rc4.release();
        final String secret = new String(secretBytes);
        final int mode = dis.readInt();
        final int level = dis.readInt();
        final String url = dis.readUTF();
        final int kind = dis.readInt();

        return new ServiceInfo(name, id, secret, mode, level, url, kind);
    }

    /**
     * Compares by name only and returns the first match in most-recently-used order. A match is
     * moved to the front and its record rewritten, and null means no entry has that name.
     */
    public final ServiceInfo findEntry(String name) throws RecordStoreException {
        reload();

        for (int i = 0; i < entries.size(); i++) {
            if (entries.elementAt(i) == null) {
                continue;
            }
            if (((ServiceInfo) entries.elementAt(i)).name.equals(name)) {
                return touchEntry(i);
            }

        }
        return null;
    }

    /**
     * Matches both name and id against the lists of the last load without calling reload(), so
     * records added since then through other code are not seen.
     */
    public final boolean containsEntry(String name, String id) {

        for (int i = 0; i < entries.size(); i++) {
            if (entries.elementAt(i) == null) {
                continue;
            }
            if (((ServiceInfo) entries.elementAt(i)).name.equals(name)) {

                if (((ServiceInfo) entries.elementAt(i)).id.equals(id)) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * The key parameter shadows the key field and is compared with "name,id"; for name "mail" and
     * id "bob" the matching key is "mail,bob". Returns -1 when nothing matches.
     */
    public final int indexOfEntry(String key) throws RecordStoreException {
        reload();

        for (int i = 0; i < entries.size(); i++) {
            if (entries.elementAt(i) == null) {
                continue;
            }
            String nameAndId = ((ServiceInfo) entries.elementAt(i)).name + ',' + ((ServiceInfo) entries.elementAt(i)).id;

            if (nameAndId.equals(key)) {
                return i;
            }

        }
        return -1;
    }

    /**
     * Out-of-range indices, negative ones included, yield null instead of an exception; a valid
     * index is touched, so after the call that entry sits at index 0.
     */
    public final ServiceInfo getEntry(int i) throws RecordStoreException {
        reload();
        if (i < 0 || i >= entries.size()) {
            return null;
        }
        return touchEntry(i);
    }

    private ServiceInfo touchEntry(int i) throws RecordStoreException {
        ServiceInfo ent = (ServiceInfo) entries.elementAt(i);

        /* move the entry to the front and re-add its record so it gets the newest record id */

        entries.removeElementAt(i);
        entries.insertElementAt(ent, 0);

        // Taken from the same index as the entry, so both Vectors stay paired once the new id goes
        // in at 0.
        Integer recordId = (Integer) recordIds.elementAt(i);
        recordIds.removeElementAt(i);

        store.deleteRecord(recordId.intValue());

        byte[] writeData = serializeEntry(ent);
        // A record store gives each added record an id higher than any it issued before, so the
        // re-added entry carries the highest id and reload() sorts it first.
        recordId = new Integer(store.addRecord(writeData, 0, writeData.length));
        recordIds.insertElementAt(recordId, 0);

        return ent;

    }


    /**
     * Closes and reopens the store, then rebuilds both Vectors from scratch. On the first call
     * store is still null, and the catch of Exception absorbs the failed close.
     */
    private void reload() {

        try {
            store.closeRecordStore();
        } catch (Exception ex) {
        }

        try {

            store = RecordStore.openRecordStore(storeName, true);
            entries = new Vector();
            recordIds = new Vector();
            RecordEnumeration enumer = store.enumerateRecords(null, null, false);  // no filter, no comparator, don't keep updated

            while (enumer.hasNextElement()) {

                try {
                    final int recId = enumer.nextRecordId();
                    byte[] recData = store.getRecord(recId);

                    // A record that fails to parse is skipped together with its id, so both
                    // Vectors stay the same length.
                    ServiceInfo ent = deserializeEntry(recData);
                    entries.addElement(ent);
                    recordIds.addElement(new Integer(recId));

                } catch (IOException ex) {

                }
            }

            // Orders both Vectors together by descending record id: for each i the inner loop
            // walks j down from the end and swaps whenever the later id is larger. Ids 3, 7, 5
            // become 5, 7, 3 at i=0, j=2, then 7, 5, 3 at j=1, and stay so at i=1.
            if (recordIds.size() > 1) {

                for (int i = 0; i < recordIds.size() - 1; i++) {

                    for (int j = recordIds.size() - 1; j > i; j--) {

                        Integer recid1 = (Integer) recordIds.elementAt(i);
                        Integer recid2 = (Integer) recordIds.elementAt(j);
                        ServiceInfo ent1 = (ServiceInfo) entries.elementAt(i);
                        ServiceInfo ent2 = (ServiceInfo) entries.elementAt(j);

                        if (recid2.intValue() > recid1.intValue()) { // out of order - swap

                            final ServiceInfo tmpEnt = ent1;
                            entries.setElementAt(ent2, i);
                            entries.setElementAt(tmpEnt, j);

                            final Integer tmpId = recid1;
                            recordIds.setElementAt(recid2, i);
                            recordIds.setElementAt(tmpId, j);

                        }

                    }
                }
            }
        } catch (RecordStoreException rse) {
        }


    }

    /**
     * Closes the store but keeps the cached lists; methods that call reload() reopen it.
     */
    public final void close() {
        try {
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
        }

    }

    /**
     * The index refers to the lists of the last load, with no reload first. An index outside them
     * makes Vector throw ArrayIndexOutOfBoundsException before any record is deleted.
     */
    public final void removeEntry(int i) throws RecordStoreException {
        entries.removeElementAt(i);
        Integer recordId = (Integer) recordIds.elementAt(i);
        recordIds.removeElementAt(i);
        store.deleteRecord(recordId.intValue());
    }

    /**
     * Drops every entry by deleting the whole record store and reopening it empty under the same
     * name. The cached lists are cleared first, so they are empty even if a later step fails.
     */
    public final void reset() throws RecordStoreException {
        entries = new Vector();
        recordIds = new Vector();

        try {
            store.closeRecordStore();
        } catch (Exception ex) {
        }

        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception ex) {
        }

        try {
            store = RecordStore.openRecordStore(storeName, true);
        } catch (Exception ex) {
        }

    }
}

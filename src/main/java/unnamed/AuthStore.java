/*
 * Keeps one AuthEntry as the only record of a named RMS record store. Construction calls load,
 * which reopens the store, decodes record 1 into entry and, when there is still no entry, writes a
 * default one through save. save wipes and recreates the store before adding, then reloads so
 * entry reflects what was stored.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class AuthStore {
  private RecordStore store;
  private String storeName;
  public AuthEntry entry;

  public AuthStore(String storeName) {
    this.storeName = storeName;
    load();
  }

  public final boolean save(AuthEntry entry)
            throws IOException, RecordStoreException {
    byte[] encoded;

    encoded = encode(entry);

    // Deleting and recreating the store makes the added record the first in a fresh store, id 1,
    // which load reads back.
    reset();
    store.addRecord(encoded, 0, encoded.length);
    load();
    return true;
  }

  private static byte[] encode(AuthEntry entry) {

    ByteArrayOutputStream baos;
    DataOutputStream dos;

    baos = new ByteArrayOutputStream();
    dos = new DataOutputStream(baos);
    try {
      // writeUTF writes a two-byte length followed by modified UTF-8, the layout readUTF in decode
      // expects.
      dos.writeUTF(entry.value);
      dos.flush();
    } catch (IOException e) {
    }
    return baos.toByteArray();
  }

  private static AuthEntry decode(byte[] encoded)
                              throws IOException {

    ByteArrayInputStream bais;
    DataInputStream dis;

    bais = new ByteArrayInputStream(encoded);
    dis = new DataInputStream(bais);
    String value = dis.readUTF();

    return new AuthEntry(value);
  }

  private void load() {
    byte[] record;

    try {
      // On the first call store is still null; that exception is ignored along with any close
      // failure.
      store.closeRecordStore();
    } catch (Exception e1) {
    }

    try {
      store = RecordStore.openRecordStore(storeName, true);

      // A missing or undecodable record leaves entry at its previous value, which is null on the
      // first load.
      try {
        record = store.getRecord(1);
        entry = decode(record);
      } catch (Exception ex) {
        ex.getMessage();
      }
      if (entry == null) {
        entry = new AuthEntry("CAT Strong Authentication for Internet and Intranet");
        try {
          // entry is already non-null here, so the load that save runs at its end reads the new
          // record and does not save again.
          save(entry);
        } catch (Exception e2) {
          e2.getMessage();
        }
      }
    } catch (RecordStoreException ex) {
      ex.getMessage();
    }
  }

  private void reset() {

    try {
      store.closeRecordStore();
    } catch (Exception e) {
      e.getMessage();
    }
    try {
      RecordStore.deleteRecordStore(storeName);
    } catch (Exception e) {
      e.getMessage();
    }
    try {
      store = RecordStore.openRecordStore(storeName, true);
    } catch (Exception e) {
      e.getMessage();
    }
  }

}

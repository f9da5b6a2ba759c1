/*
 * Keeps a list of StringPair records from a named RMS store, held in entries sorted by first.
 * reload reopens the store, decodes every record, seeds one default pair when nothing was read,
 * then sorts. add appends a record and reloads, so entries matches the store after each write;
 * clear deletes and recreates the store and empties entries without seeding.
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

public final class EntryStore {
  private RecordStore store;
  private String storeName;
  public Vector entries;

  public EntryStore(String storeName) {
    this.storeName = storeName;
    reload();
  }

  public final boolean add(StringPair pair)
            throws IOException, RecordStoreException {
    byte[] encoded;
    encoded = encode(pair);
    // The record id returned here is not kept; positions in entries come from the sort, not from
    // record ids.
    store.addRecord(encoded, 0, encoded.length);
    reload();
    return true;
  }

  private static byte[] encode(StringPair pair) {
    ByteArrayOutputStream baos;
    DataOutputStream dos;

    baos = new ByteArrayOutputStream();
    dos = new DataOutputStream(baos);
    try {
      dos.writeUTF(pair.first);
      dos.writeUTF(pair.second);
      dos.flush();
    } catch (IOException e) {
    }
    return baos.toByteArray();
  }

  private static StringPair decode(byte[] encoded)
                              throws IOException {
    ByteArrayInputStream bais;
    DataInputStream dis;

    bais = new ByteArrayInputStream(encoded);
    dis = new DataInputStream(bais);
    String first = dis.readUTF();
    String second = dis.readUTF();

    return new StringPair(first, second);
  }

  private void reload() {
    RecordEnumeration e;
    int id;
    byte[] record;

    try {
      // Drops the handle from the previous open; on the first call store is null and the exception
      // is ignored.
      store.closeRecordStore();
    } catch (Exception e1) {
    }

    try {
      store = RecordStore.openRecordStore(storeName, true);
      entries = new Vector();
      e = store.enumerateRecords(null, null, false);
      while (e.hasNextElement()) {
        // A record that fails to decode is skipped; a RecordStoreException from getRecord leaves
        // the loop for the outer catch, so entries stays partly filled and unsorted.
        try {
          id = e.nextRecordId();
          record = store.getRecord(id);
          entries.addElement(decode(record));
        } catch (IOException ex) {
        }
      }
      if (entries.size() == 0) {
        StringPair ch = new StringPair("Example Provider", "http://auth.example/security/CATGetId.asp");
        try {
          // add runs reload again; that nested pass reads the one new record, so it does not seed
          // a second time, and it replaces entries with its own list.
          add(ch);
        } catch (Exception e2) {
          e2.getMessage();
        }
      }

      StringPair tmp;
      // Exchange sort by first using String.compareTo, which compares UTF-16 code units, so "Zed"
      // sorts before "apple"; for firsts b, a, c, with i at 0 the j at 2 pass keeps c and the j at
      // 1 pass swaps a forward, giving a, b, c.
      if (entries.size() > 1) {
        for (int i = 0; i < entries.size() - 1; i++) {
          for (int j = entries.size() - 1; j > i; j--) {
            tmp = (StringPair) entries.elementAt(i);
            StringPair tmp2 = (StringPair) entries.elementAt(j);
            if (tmp2.first.compareTo(tmp.first) < 0) {
              entries.setElementAt(tmp2, i);
              entries.setElementAt(tmp, j);
            }
          }
        }
      }
    } catch (RecordStoreException ex) {
      ex.getMessage();
    }
  }

  public final StringPair get(int index)
          throws RecordStoreException {
    // Out-of-range indexes, including any index right after clear, return null instead of
    // throwing.
    if (index < 0 || index >= entries.size()) {
      return null;
    }
    return (StringPair) entries.elementAt(index);
  }

  public final void clear() throws RecordStoreException {
    entries = new Vector();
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

/*
 * Guards the other stores behind a master password whose upper-case SHA-1 hex is the first record
 * of its own RMS store. A successful checkPassword, or a first setPassword, opens the RecordCache
 * with the password plus the EntryStore and AuthStore. After three failed checks even the right
 * password is refused; that count lives only in this object and starts at zero for each new
 * instance. close releases the RecordCache and the hash store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PasswordStore {
  private RecordStore store;
  private String storedHash;
  private String pendingPassword;
  private int failedAttempts;

  private String siteStoreName;
  public RecordCache siteStore;
  private String entryStoreName;
  public EntryStore entryStore;
  private String authStoreName;
  public AuthStore authStore;

  public PasswordStore(String storeName,
                       String siteStoreName,
                       String entryStoreName,
                       String authStoreName) throws RecordStoreException, IOException {

    // open specified record store
    // if record store does not exist then create a new one
    store = RecordStore.openRecordStore(storeName, true);
    pendingPassword = null;
    failedAttempts = 0;

    this.siteStoreName = siteStoreName;
    this.entryStoreName = entryStoreName;
    this.authStoreName = authStoreName;

    // if record store was just created then it is empty
    // if it was not just created then it contains security system record
    if (store.getNumRecords() > 0) {
      byte[] record;
      ByteArrayInputStream bais;

      // security system record is the only and the first record in
      // record store
      record = store.getRecord(1);
      bais = new ByteArrayInputStream(record);
      // saveHash wrote the hash with writeUTF, so readUTF gives back the hex string; an empty
      // store leaves storedHash null, meaning no password is set.
      storedHash = new DataInputStream(bais).readUTF();
    }
  }

  public final boolean isPasswordSet() {
    return storedHash != null;
  }

  public final void setPassword(String password) throws Exception {
    // First use: no stored hash and nothing opened yet, so the password is hashed and saved and
    // all three stores are opened with it.
    if (storedHash == null && siteStore == null) {
      pendingPassword = password;
      saveHash();
      siteStore = new RecordCache(siteStoreName, pendingPassword);
      entryStore = new EntryStore(entryStoreName);
      authStore = new AuthStore(authStoreName);
    } else if (storedHash != null && siteStore == null) {
      throw new Exception("Password already set.");
    } else {
      // Already unlocked: the open RecordCache takes the new password as its key and the new hash
      // overwrites the old record.
      pendingPassword = password;
      siteStore.key = password;
      saveHash();
    }
  }

  public final boolean checkPassword(String password) {

    Sha1 sha1;
    sha1 = new Sha1();

    sha1.reset();
    sha1.updateString(password);
    sha1.finish();
    String tmp = sha1.toHex().toUpperCase();

    // A correct password after three failures still fails and raises the counter further, so
    // isLocked stays true.
    if(tmp.equals(storedHash) && failedAttempts < 3) {
      pendingPassword = password;
      siteStore = new RecordCache(siteStoreName, pendingPassword);
      entryStore = new EntryStore(entryStoreName);
      authStore = new AuthStore(authStoreName);
      return true;
    }
    else {
      failedAttempts++;
      return false;
    }
  }

  public final boolean isLocked() {
    return failedAttempts >= 3;
  }

  public final void close() {
    if (siteStore != null) {
      siteStore.close();
    }
    try {
      store.closeRecordStore();
    } catch (RecordStoreException e) {
    }
  }

  private void saveHash() throws IOException, RecordStoreException {
    ByteArrayOutputStream baos;
    DataOutputStream dos;
    byte[] encoded;
    Sha1 sha1;

    baos = new ByteArrayOutputStream();
    dos = new DataOutputStream(baos);

    sha1 = new Sha1();

    sha1.reset();
    sha1.updateString(pendingPassword);
    sha1.finish();
    String tmp = sha1.toHex().toUpperCase();
    storedHash = tmp;
    dos.writeUTF(tmp);
    dos.flush();
    encoded = baos.toByteArray();

    // first and only record
    if (store.getNumRecords() == 0) {
      store.addRecord(encoded, 0, encoded.length);
    } else {
      store.setRecord(1, encoded, 0, encoded.length);
    }
  }

}

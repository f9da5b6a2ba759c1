/*
 * RC4 keystream cipher: the constructor runs key scheduling once into box, reset copies box into
 * workBox and zeroes both indexes, and process XORs data with keystream while carrying the indexes
 * across calls. reset must come before process and again after release. Calling reset again
 * restarts the same keystream, so encrypting and decrypting are the same call.
 */
package unnamed;

/**
 * Implementation of RC4 symmetric stream cipher.
 */


public final class Rc4Cipher {

  public short[] box;
  public short[] workBox;
  public int swapIndex;
  public int keyIndex;

  public Rc4Cipher(byte[] key) {
    int a, b = 0;
    int keyPos = 0;
    short temp;
    int key_val;

    box = new short[256];

    for (a = 0; a < box.length; a++) {
      box[a] = (short) a;
    }

// note box[a] = a
    for (a = 0, b = 0; a < box.length; a++) {
      // Key bytes count as unsigned, so -1 becomes 255; an empty key fails on key[0].
      key_val = key[keyPos] < 0 ? key[keyPos] + 256 : key[keyPos];
      b = (b + key_val + box[a]) % box.length;
      temp = box[a];
      box[a] = box[b];
      box[b] = temp;
      keyPos = (keyPos + 1) % key.length;
    }
  }

  public final void reset() {
    keyIndex = 0;
    swapIndex = 0;
    workBox = new short[box.length];
    for (int i = 0; i < workBox.length; i++) {
      workBox[i] = box[i];
    }
  }

  public final void release() {
    workBox = null;
  }

/**
 *
 * @param source input data is read from this buffer
 * @param destination processed data is written into this buffer
 */
  public final void process(byte[] source, byte[] destination) {
    int a, c;
    short temp;

    a = keyIndex;
    c = swapIndex;

    for (int i = 0; i < source.length; i++) {
      a = (a + 1) % workBox.length;
      c = (c + workBox[a]) % workBox.length;
      temp = workBox[a];
      workBox[a] = workBox[c];
      workBox[c] = temp;

      temp = (short) ((workBox[a] + workBox[c]) % workBox.length);
      // destination must be at least as long as source; the two may be the same array, since each
      // byte is read before its slot is written.
      destination[i] = (byte)(source[i] ^ (byte) workBox[temp]);
    }

    keyIndex = a;
    swapIndex = c;
  }
}

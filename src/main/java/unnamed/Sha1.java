/*
 * Computes a SHA-1 digest over bytes fed in one at a time, buffering each 64-byte block as sixteen
 * words and compressing it with 80 rounds as soon as the block fills. reset() must run before the
 * first byte, because the constructor leaves the chaining state at zero and only reset() loads the
 * SHA-1 initial values. Callers then feed bytes through updateByte or updateString and call
 * finish(), which pads the message and writes the state into digest in big-endian order. toHex()
 * renders that digest as lowercase hex.
 */
package unnamed;

public final class Sha1 {
    /**
     * Message length in bits so far, grown by 8 per byte; finish() encodes the value it holds
     * before padding starts.
     */
    private long count;
    public byte[] digest;

    private int state[] = new int[5];
    /**
     * Scratch copy of state for one block; processBlock adds it back into state at the end.
     */
    public int work[] = new int[5];

    /**
     * The 64-byte block being filled, four bytes per word with the first byte in the lowest bits;
     * the rounds later rewrite it in place as the message schedule.
     */
    private int words[] = new int[16];

    /**
     * Bytes buffered in the current block, from 0 to 63 between calls.
     */
    private int buffer_length;


    public Sha1() {
        state = new int[5];
        count = 0;
        if (words == null) {
            words = new int[16];
        }
        digest = new byte[20];
    }

    private synchronized void update(byte[] dataIn, int offsetIn, int lengthIn)
    {
        for (int i = 0; i < lengthIn; i++)
        {
            updateByte(dataIn[i + offsetIn]);
        }
    }

    private synchronized void update(byte[] dataIn)
    {
        update(dataIn, 0, dataIn.length);
    }

    /**
     * Hashes only the low eight bits of each char, so a char 0x141 is hashed as the byte 0x41;
     * text with chars above 0xFF needs encoding to bytes first.
     */
    public final void updateString(String input)
    {
        for (int i = 0, length = input.length(); i < length; i++) {
            updateByte((byte) (input.charAt(i) & 0xff));
        }
    }

    private static int rotateLeft(int value, int n)
    {
        // Circular left rotation; the calls in this class use n of 1, 5, 8, 24 and 30.
        return (value << n) | (value >>> (32 - n));
    }

    // byte-swaps the buffered word in place and returns it
    private int swapWordBytes(int i) {
        // Turns the little-endian buffered word big-endian: bytes 0x61, 0x62, 0x63, 0x64 are
        // stored as 0x64636261, and the two masked rotations give 0x61626364.
        words[i] = (((rotateLeft(words[i], 24)) & 0xFF00FF00) | ((rotateLeft(words[i], 8)) & 0xFF00FF));
        return words[i];
    }

    /**
     * Builds schedule word i in the sixteen-word ring, where (i+13)&15, (i+8)&15 and (i+2)&15 are
     * the words 3, 8 and 14 places back and i&15 the one 16 back, then overwrites that oldest
     * word. It relies on rounds 0 to 15 having byte-swapped the first sixteen words in place.
     */
    private int expandWord(int i) {
        words[i & 15] = rotateLeft(words[(i + 13) & 15] ^ words[(i + 8) & 15] ^ words[(i + 2) & 15] ^ words[i & 15],
                1);

        return words[i & 15];
    }

    /**
     * Choose round ((c ^ d) & b) ^ d, where i to m name the slots acting as a to e; adding into
     * slot m and rotating slot j by 30 replaces shifting the five variables. Used for rounds 0 to
     * 15, each of which byte-swaps its word first.
     */
    private void roundChoice(int state2[], int i, int j, int k, int l, int m, int wOff) {
        state2[m] += ((((state2[k] ^ state2[l]) & state2[j]) ^ state2[l]) + swapWordBytes(wOff) + 0x5A827999
                + rotateLeft(state2[i], 5));

        state2[j] = rotateLeft(state2[j], 30);
    }

    /**
     * Same choose round as roundChoice but fed the expanded word, for rounds 16 to 19.
     */
    private void roundChoiceExpanded(int state2[], int i, int j, int k, int l, int m, int wOff) {
        state2[m] += ((((state2[k] ^ state2[l]) & state2[j]) ^ state2[l]) + expandWord(wOff) + 0x5A827999
                + rotateLeft(state2[i], 5));

        state2[j] = rotateLeft(state2[j], 30);

    }

    private void roundParity(int state2[], int i, int j, int k, int l, int m, int wOff) {
        state2[m] += ((state2[k] ^ state2[l] ^ state2[j]) + expandWord(wOff) + 0x6ED9EBA1
                + rotateLeft(state2[i], 5));

        state2[j] = rotateLeft(state2[j], 30);
    }

    /**
     * Majority round: ((c | d) & b) | (c & d) sets each bit where at least two of b, c and d are
     * set.
     */
    private void roundMajority(int state2[], int i, int j, int k, int l, int m, int wOff) {
        state2[m] += (((((state2[k]) | (state2[l])) & (state2[j])) | ((state2[k]) & (state2[l]))) + expandWord(wOff)
                + 0x8F1BBCDC + rotateLeft(state2[i], 5));

        state2[j] = rotateLeft(state2[j], 30);
    }

    /**
     * Parity round for rounds 60 to 79; it differs from roundParity only in the added constant.
     */
    private void roundParityFinal(int state2[], int i, int j, int k, int l, int m, int wOff) {
        state2[m] += ((state2[k] ^ state2[l] ^ state2[j]) + expandWord(wOff) + 0xCA62C1D6
                + rotateLeft(state2[i], 5));

        state2[j] = rotateLeft(state2[j], 30);
    }

    /**
     * Compresses the buffered block into state. The slot arguments shift by one per call and
     * repeat every five rounds, so after round 79 each role is back in its starting slot before
     * work is added into state.
     */
    private void processBlock() {
        work[0] = state[0];
        work[1] = state[1];
        work[2] = state[2];
        work[3] = state[3];
        work[4] = state[4];

        roundChoice(work, 0, 1, 2, 3, 4, 0);
        roundChoice(work, 4, 0, 1, 2, 3, 1);
        roundChoice(work, 3, 4, 0, 1, 2, 2);
        roundChoice(work, 2, 3, 4, 0, 1, 3);
        roundChoice(work, 1, 2, 3, 4, 0, 4);
        roundChoice(work, 0, 1, 2, 3, 4, 5);
        roundChoice(work, 4, 0, 1, 2, 3, 6);
        roundChoice(work, 3, 4, 0, 1, 2, 7);
        roundChoice(work, 2, 3, 4, 0, 1, 8);
        roundChoice(work, 1, 2, 3, 4, 0, 9);
        roundChoice(work, 0, 1, 2, 3, 4, 10);
        roundChoice(work, 4, 0, 1, 2, 3, 11);
        roundChoice(work, 3, 4, 0, 1, 2, 12);
        roundChoice(work, 2, 3, 4, 0, 1, 13);
        roundChoice(work, 1, 2, 3, 4, 0, 14);
        roundChoice(work, 0, 1, 2, 3, 4, 15);
        roundChoiceExpanded(work, 4, 0, 1, 2, 3, 16);
        roundChoiceExpanded(work, 3, 4, 0, 1, 2, 17);
        roundChoiceExpanded(work, 2, 3, 4, 0, 1, 18);
        roundChoiceExpanded(work, 1, 2, 3, 4, 0, 19);
        roundParity(work, 0, 1, 2, 3, 4, 20);
        roundParity(work, 4, 0, 1, 2, 3, 21);
        roundParity(work, 3, 4, 0, 1, 2, 22);
        roundParity(work, 2, 3, 4, 0, 1, 23);
        roundParity(work, 1, 2, 3, 4, 0, 24);
        roundParity(work, 0, 1, 2, 3, 4, 25);
        roundParity(work, 4, 0, 1, 2, 3, 26);
        roundParity(work, 3, 4, 0, 1, 2, 27);
        roundParity(work, 2, 3, 4, 0, 1, 28);
        roundParity(work, 1, 2, 3, 4, 0, 29);
        roundParity(work, 0, 1, 2, 3, 4, 30);
        roundParity(work, 4, 0, 1, 2, 3, 31);
        roundParity(work, 3, 4, 0, 1, 2, 32);
        roundParity(work, 2, 3, 4, 0, 1, 33);
        roundParity(work, 1, 2, 3, 4, 0, 34);
        roundParity(work, 0, 1, 2, 3, 4, 35);
        roundParity(work, 4, 0, 1, 2, 3, 36);
        roundParity(work, 3, 4, 0, 1, 2, 37);
        roundParity(work, 2, 3, 4, 0, 1, 38);
        roundParity(work, 1, 2, 3, 4, 0, 39);
        roundMajority(work, 0, 1, 2, 3, 4, 40);
        roundMajority(work, 4, 0, 1, 2, 3, 41);
        roundMajority(work, 3, 4, 0, 1, 2, 42);
        roundMajority(work, 2, 3, 4, 0, 1, 43);
        roundMajority(work, 1, 2, 3, 4, 0, 44);
        roundMajority(work, 0, 1, 2, 3, 4, 45);
        roundMajority(work, 4, 0, 1, 2, 3, 46);
        roundMajority(work, 3, 4, 0, 1, 2, 47);
        roundMajority(work, 2, 3, 4, 0, 1, 48);
        roundMajority(work, 1, 2, 3, 4, 0, 49);
        roundMajority(work, 0, 1, 2, 3, 4, 50);
        roundMajority(work, 4, 0, 1, 2, 3, 51);
        roundMajority(work, 3, 4, 0, 1, 2, 52);
        roundMajority(work, 2, 3, 4, 0, 1, 53);
        roundMajority(work, 1, 2, 3, 4, 0, 54);
        roundMajority(work, 0, 1, 2, 3, 4, 55);
        roundMajority(work, 4, 0, 1, 2, 3, 56);
        roundMajority(work, 3, 4, 0, 1, 2, 57);
        roundMajority(work, 2, 3, 4, 0, 1, 58);
        roundMajority(work, 1, 2, 3, 4, 0, 59);
        roundParityFinal(work, 0, 1, 2, 3, 4, 60);
        roundParityFinal(work, 4, 0, 1, 2, 3, 61);
        roundParityFinal(work, 3, 4, 0, 1, 2, 62);
        roundParityFinal(work, 2, 3, 4, 0, 1, 63);
        roundParityFinal(work, 1, 2, 3, 4, 0, 64);
        roundParityFinal(work, 0, 1, 2, 3, 4, 65);
        roundParityFinal(work, 4, 0, 1, 2, 3, 66);
        roundParityFinal(work, 3, 4, 0, 1, 2, 67);
        roundParityFinal(work, 2, 3, 4, 0, 1, 68);
        roundParityFinal(work, 1, 2, 3, 4, 0, 69);
        roundParityFinal(work, 0, 1, 2, 3, 4, 70);
        roundParityFinal(work, 4, 0, 1, 2, 3, 71);
        roundParityFinal(work, 3, 4, 0, 1, 2, 72);
        roundParityFinal(work, 2, 3, 4, 0, 1, 73);
        roundParityFinal(work, 1, 2, 3, 4, 0, 74);
        roundParityFinal(work, 0, 1, 2, 3, 4, 75);
        roundParityFinal(work, 4, 0, 1, 2, 3, 76);
        roundParityFinal(work, 3, 4, 0, 1, 2, 77);
        roundParityFinal(work, 2, 3, 4, 0, 1, 78);
        roundParityFinal(work, 1, 2, 3, 4, 0, 79);

        state[0] += work[0];
        state[1] += work[1];
        state[2] += work[2];
        state[3] += work[3];
        state[4] += work[4];
    }

    /**
     * Loads the SHA-1 initial values and clears the bit count and buffer. digest is replaced by a
     * fresh zeroed array, so a reference taken earlier keeps the old bytes.
     */
    public final void reset()
    {
        state[0] = 0x67452301;
        state[1] = 0xEFCDAB89;
        state[2] = 0x98BADCFE;
        state[3] = 0x10325476;
        state[4] = 0xC3D2E1F0;

        count = 0;

        digest = new byte[20];

        buffer_length = 0;
    }

    public final synchronized void updateByte(byte dataIn)
    {
        // Bit offset of this byte inside its word: bytes 0 to 3 of a word go to shifts 0, 8, 16
        // and 24.
        final int shift = ((buffer_length & 3) << 3);

        count += 8;

        // Clears the target byte first, because words still holds the previous block's values.
        words[buffer_length >> 2] &= ~(0xff << shift);
        words[buffer_length >> 2] |= ((dataIn & 0xff) << shift);

        buffer_length++;

        // A full block is compressed at once and the buffer restarts at 0.
        if (buffer_length == 64) {
            processBlock();
            buffer_length = 0;
        }
    }

    public final void finish()
    {
        int i;
        // The length is captured before padding, since the padding bytes also pass through
        // updateByte and increase count.
        byte byteCount[] = new byte[8];
        for (i = 0; i < 8; i++) {
            byteCount[i] = (byte) ((count >>> (((7 - i) << 3))) & 0xff);
        }

        updateByte((byte) 128);

        // Pads with zeros until 56 bytes of the block are used, leaving room for the 8-byte
        // length; if the 0x80 byte lands past 56, the loop runs through the end of this block into
        // the next. For the input "abc", count is 24, the 0x80 byte makes 4, and 52 zeros reach
        // 56.
        while (buffer_length != 56) {
            updateByte((byte) 0);
        }

        // The eight length bytes fill the block to 64 and trigger the last processBlock.
        update(byteCount);

        for (i = 0; i < 20; i++) {
            // Writes each state word most significant byte first: i>>2 picks the word and
            // (3-(i&3))*8 the shift, so digest[0] is the top byte of state[0].
            digest[i] = (byte) ((state[i >> 2] >> ((3 - (i & 3)) << 3)) & 0xff);
        }
    }


    /**
     * Each byte becomes two lowercase hex digits, high nibble first, so 0xA9 gives "a9"; the
     * result reflects the digest only after finish().
     */
    public final String toHex() {
        final StringBuffer result = new StringBuffer();
        for (int i = 0; i < 20; i++) {
            char c1 = (char) ((digest[i] >>> 4) & 0xf);
            char c2 = (char) (digest[i] & 0xf);
            c1 = (char) ((c1 > 9) ? 'a' + (c1 - 10) : '0' + c1);
            c2 = (char) ((c2 > 9) ? 'a' + (c2 - 10) : '0' + c2);

            result.append(c1);
            result.append(c2);
        }
        return result.toString();
    }



}

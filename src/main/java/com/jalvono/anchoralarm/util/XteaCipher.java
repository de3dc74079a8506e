/*
 * Decrypts data with XTEA using a 128-bit key. decrypt packs the cipher bytes into ints big-endian
 * and deciphers each pair of ints after the first. It then reads the first int as the plain length
 * and unpacks that many bytes from the ints that follow.
 */
package com.jalvono.anchoralarm.util;

public class XteaCipher {

    public XteaCipher(byte[] key) {
        if (key == null) throw new RuntimeException("Invalid key: Key was null");
        if (key.length < 16) {
            throw new RuntimeException("Invalid key: Length was less than 16 bytes");
        }

        int off = 0;
        // Packs the first 16 bytes little-endian, four per int, so bytes 01 02 03 04 give
        // 0x04030201; any bytes past 16 are ignored.
        for (int i = 0; i < 4; i++) {
            this.key[i] = (key[off++] & 0xff) | ((key[off++] & 0xff) << 8) |
                    ((key[off++] & 0xff) << 16) | ((key[off++] & 0xff) << 24);
        }
    }

    private int[] key = new int[4];

    /**
     * Reads maxBytes bytes starting at int offset, high byte first. With offset 1 and maxBytes 5,
     * it takes all of int 1 and the top byte of int 2.
     */
    byte[] toByteArray(int[] i, int offset, int maxBytes) {
        byte[] b = new byte[maxBytes];

        // position of the current byte inside the current int, most significant first
        int byteInInt = 0;
        for (int index = 0; index < maxBytes; index++) {
            b[index] = (byte) ((i[offset] >> (24 - byteInInt * 8)) & 0xff);
            if (++byteInInt == 4) {
                offset++;
                byteInInt = 0;
            }
        }
        return b;
    }

    void toIntArray(byte[] b, int[] i, int offset) {
        i[offset] = 0;
        int shift = 24;

        int sum = 0;
        for (int y = 0; y < b.length; y++) {
            sum = (b[y] & 0xff) << shift;
            i[offset] |= sum;
            if (shift == 0) {
                offset++;
                if (offset < i.length) i[offset] = 0;
                shift = 24;
            } else shift -= 8;
        }
    }

    void decipherBlocks(int[] block) {
        int y, z;
        // Starts at index 1, so the length int is left as stored. The array length must be odd, or
        // block[i + 1] runs out of range; for example, 12 bytes give 3 ints and one pair.
        for (int i = 1; i < block.length; i += 2) {
            y = block[i];
            z = block[i + 1];

            int delta = 0x9e3779b9;
            // XTEA decryption starts sum at delta times 32 rounds, kept to 32 bits, and counts it
            // down by delta each round.
            int sum = 0xc6ef3720;
            int n = 32;

            while (n-- > 0) {
                z -= ((((y << 4) + key[2]) ^ y) + (sum ^ (y >>> 5))) + key[3];
                y -= ((((z) << 4) + key[0]) ^ z) + (sum ^ (z >>> 5)) + key[1];
                sum -= delta;
            }
            block[i] = y;
            block[i + 1] = z;
        }
    }

    public byte[] decrypt(byte[] cipherText) {

        int dataLengthInts = (int) (cipherText.length / 4);
        int[] int32Data = new int[dataLengthInts];

        toIntArray(cipherText, int32Data, 0);
        decipherBlocks(int32Data);

        // the first int holds the length of the plain data that follows it
        int jsonSize = int32Data[0];

        // Returns exactly jsonSize bytes, dropping any unused bytes in the last int.
        byte[] result = toByteArray(int32Data, 1, jsonSize);

        return result;
    }
}

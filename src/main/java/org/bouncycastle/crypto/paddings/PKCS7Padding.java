package org.bouncycastle.crypto.paddings;

import java.security.SecureRandom;

import org.bouncycastle.crypto.InvalidCipherTextException;

/**
 * A padder that adds PKCS7/PKCS5 style padding to a block.
 */
public class PKCS7Padding implements BlockCipherPadding {
    /**
     * Initialize the padder.
     *
     * @param random a SecureRandom if available.
     */
    public void init(SecureRandom random) throws IllegalArgumentException {
    }

    /**
     * Return the name of the algorithm the padder implements.
     */
    public String getPaddingName() {
        return "PKCS7";
    }

    /**
     * add the pad bytes to the passed in block, returning the number of bytes added.
     */
    public int addPadding(byte[] in, int inOff) {
        // Each pad byte holds the number of pad bytes. For example, inOff 13 in a 16-byte block
        // writes 3, 3, 3 and returns 3.
        byte code = (byte) (in.length - inOff);

        while (inOff < in.length) {
            in[inOff] = code;
            inOff++;
        }

        return code;
    }

    /**
     * return the number of pad bytes present in the block.
     */
    public int padCount(byte[] in) throws InvalidCipherTextException {
        // The last byte, read as unsigned, gives the pad length. A 16-byte block with 4 pad bytes
        // ends in four bytes of value 4.
        int count = in[in.length - 1] & 0xff;
        byte countAsByte = (byte) count;

        // examine every byte so the time taken does not depend on the content
        boolean failed = (count > in.length) | (count == 0);

        for (int i = 0; i < in.length; i++) {
            // Only the last count bytes must equal the count. The condition masks out earlier
            // bytes without skipping them.
            failed |= (in.length - i <= count) & (in[i] != countAsByte);
        }

        if (failed) {
            throw new InvalidCipherTextException("pad block corrupted");
        }

        return count;
    }
}

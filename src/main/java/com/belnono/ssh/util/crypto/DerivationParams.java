/*
 * Holds the settings for deriving a key from a password: a private copy of the password, the
 * iteration count, salt length, digest, cipher and key size. The constructor checks the key size
 * against the cipher's allowed sizes before storing it. The nested Builder takes only the password
 * and fills every other setting with a fixed default before it calls that constructor.
 */
package com.belnono.ssh.util.crypto;

import java.util.Arrays;

public class DerivationParams
{


    private final char[] password;
    private final int iterations;
    private final DigestAlgorithm digest;
    private final int saltLength;
    private final CipherAlgorithm cipher;
    private final int keySize;


    public DerivationParams(char[] password, int keySize, int iterations, int saltLength, DigestAlgorithm digest, CipherAlgorithm cipher) {
        // Arrays.copyOf gives this object its own array, so later changes to the caller's array do
        // not reach it.
        this.password = Arrays.copyOf(password, password.length);
        this.iterations = iterations;
        this.digest = digest;
        this.saltLength = saltLength;
        this.cipher = cipher;
        // Scans the cipher's allowed sizes for an exact match; if getKeySizes() gave {128, 256}, a
        // keySize of 192 would throw and no object would be made.
        boolean validKeySize = false;
        int[] keySizes = cipher.getKeySizes();
        for (int i = 0; i < keySizes.length; ++i) {
            if (keySize == keySizes[i]) {
                validKeySize = true;
                break;
            }
        }
        if (!validKeySize)
            throw new IllegalArgumentException("Key size is invalid for the selected algorithm");
        this.keySize = keySize;
    }

    public CipherAlgorithm getCipher()
    {
        return cipher;
    }

    public DigestAlgorithm getDigest()
    {
        return digest;
    }

    public int getKeySize()
    {
        return keySize;
    }

    public int getIterations()
    {
        return iterations;
    }

    public char[] getPassword()
    {
        // Returns the held array itself rather than another copy, so any change made through it is
        // seen here.
        return this.password;
    }

    public int getSaltLength()
    {
        return saltLength;
    }


    public static class Builder
    {
        private static final DigestAlgorithm DEFAULT_DIGEST = DigestAlgorithm.SHA256;
        private static final CipherAlgorithm DEFAULT_CIPHER = CipherAlgorithm.AES;
        private char[] password;
        /**
         * -1 and null mean "not set" and are replaced by defaults in build().
         */
        private int saltLength = -1;
        private int iterations = -1;
        private DigestAlgorithm digest = null;
        private CipherAlgorithm cipher;
        private int keySize = -1;


        public Builder(String password)
        {
            if (password == null)
                throw new IllegalArgumentException("Password cannot be null!");
            this.password = password.toCharArray();
        }

        public DerivationParams build()
        {
            // As the fields stand, each build yields 1000 iterations, a 32 salt length, SHA256,
            // key size 128 and AES; 128 must be in AES's getKeySizes() or the constructor throws.
            int i = this.iterations != -1 ? this.iterations : 1000;
            int sl = this.saltLength != -1 ? this.saltLength : 32;
            DigestAlgorithm d = this.digest != null ? this.digest : DEFAULT_DIGEST;
            int k = this.keySize != -1 ? this.keySize : 128;
            CipherAlgorithm c = this.cipher != null ? this.cipher : DEFAULT_CIPHER;

            // The builder's own password array is passed in, and the constructor copies it again.
            return new DerivationParams(this.password, k, i, sl, d, c);
        }
    }

}

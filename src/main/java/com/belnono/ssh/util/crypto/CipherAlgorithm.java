package com.belnono.ssh.util.crypto;

/**
 * Cipher choices for the encrypted preferences, each with the key sizes (in bits) it accepts.
 */
public enum CipherAlgorithm
{
    AES(128, 192, 256);

    private final int[] keySizes;

    CipherAlgorithm(int... keySizes)
    {
        this.keySizes = keySizes;
    }

    public int[] getKeySizes()
    {
        return keySizes.clone();
    }
}

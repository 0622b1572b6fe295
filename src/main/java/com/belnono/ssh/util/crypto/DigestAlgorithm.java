/*
 * Lists the digest choices a DerivationParams can carry.
 */
package com.belnono.ssh.util.crypto;

public enum DigestAlgorithm
{
    SHA1,
    SHA256,
    SHA512
}

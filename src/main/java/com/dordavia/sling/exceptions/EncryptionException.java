/*
 * Signals a failed encryption or decryption step by adding the given reason to a fixed message
 * prefix.
 */
package com.dordavia.sling.exceptions;

/**
 * Custom Encryption exception class
 */

public class EncryptionException extends Exception {
    public EncryptionException(String reason) {
        super("Encryption/Decryption failed with :" + reason);
    }
}

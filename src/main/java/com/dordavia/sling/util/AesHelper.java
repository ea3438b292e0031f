/*
 * Symmetric AES helpers: toKeyBytes turns a text key into bytes via Padding.pad with a size of 16,
 * encrypt and decrypt run a one-shot Cipher over byte arrays, and encryptString and decryptString
 * wrap those with UTF-8 text and Base64.DEFAULT so ciphertext can travel as a string. Cipher and
 * encoding failures are logged under the tag "EU" and rethrown as an EncryptionException that
 * carries only the simple class name of the original exception.
 */
package com.dordavia.sling.util;

import android.util.Base64;
import android.util.Log;

import com.dordavia.sling.exceptions.EncryptionException;
import com.framework.core.logging.AppLogger;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesHelper {

    private static final AesHelper instance = new AesHelper();

    /**
     * The result serves as the key bytes for encrypt and decrypt; a null keyStr throws
     * NullPointerException, which this catch does not handle.
     */
    public static byte[] toKeyBytes(String keyStr) throws EncryptionException {
        try {
            return Padding.pad(keyStr.getBytes("UTF-8"), 16);
        } catch (UnsupportedEncodingException e) {
            AppLogger.log(Log.ERROR, "EU", "error in gk: " + e.getMessage());
            throw new EncryptionException(e.getClass().getSimpleName());
        }
    }

    /**
     * A new key spec and Cipher are built on each call, so calls share no state; any exception,
     * such as InvalidKeyException for a key that is not 16, 24 or 32 bytes long, becomes an
     * EncryptionException.
     */
    public static byte[] encrypt(byte[] keyBytes, byte[] plainTextBytes) throws EncryptionException {
        try {

            SecretKey key = new SecretKeySpec(keyBytes, "AES");

            Cipher cipher = Cipher.getInstance("AES");

            cipher.init(Cipher.ENCRYPT_MODE, key);


            return cipher.doFinal(plainTextBytes);
        }catch (Exception e){
            AppLogger.log(Log.ERROR, "EU", "error in ec: " + e.getMessage());
            throw new EncryptionException(e.getClass().getSimpleName());
        }
    }

    /**
     * Needs the same key bytes that encrypt used; a different key or altered ciphertext usually
     * fails in doFinal and comes back as an EncryptionException.
     */
    public static byte[] decrypt(byte[] keyBytes, byte[] encryptedTextBytes) throws EncryptionException {
        try {
            SecretKey key = new SecretKeySpec(keyBytes, "AES");

            Cipher cipher = Cipher.getInstance("AES");

            cipher.init(Cipher.DECRYPT_MODE, key);

            return cipher.doFinal(encryptedTextBytes);
        }catch (Exception e){
            AppLogger.log(Log.ERROR, "EU", "error in dc: " + e.getMessage());
            throw new EncryptionException(e.getClass().getSimpleName());
        }
    }

    public static String encryptString(byte[] keyBytes, String plainText) throws EncryptionException{

        byte[] plainTextBytes = plainText.getBytes(StandardCharsets.UTF_8);

        byte[] outputBytes = encrypt(keyBytes, plainTextBytes);

        return Base64.encodeToString(outputBytes, Base64.DEFAULT);

    }

    public static String decryptString(byte[] keyBytes, String encryptedText)throws EncryptionException {

        // Malformed Base64 makes decode throw IllegalArgumentException before decrypt runs, and
        // that exception is not wrapped.
        byte[] encryptedTextBytes = Base64.decode(encryptedText, Base64.DEFAULT);

        byte[] plainTextBytes = decrypt(keyBytes, encryptedTextBytes);

        return new String(plainTextBytes, StandardCharsets.UTF_8);
    }
}

/*
 * Wraps javax.crypto AES for strings and byte arrays. The public overloads turn strings into UTF-8
 * bytes and, in the _base64String forms, convert Base64 (NO_WRAP) text in and out. All of them
 * delegate to four private byte-level methods: CBC with PKCS5 padding when an IV is given, and ECB
 * with PKCS7 padding when not. Every failure, from a wrong key length to bad padding, is caught
 * and turned into null, so callers must treat null as failure. The Base64 string methods return
 * null or empty input unchanged.
 */
package com.syriza.cmp.library;

import android.text.TextUtils;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESHelper {


    /**
     * The IV arrives as Base64 text and is decoded first; CBC needs it to decode to exactly 16
     * bytes, or init throws and null comes back. The key is the raw UTF-8 bytes of key, so its
     * byte length must be a valid AES key size; for example, a 16-character ASCII key gives
     * AES-128.
     */
    public static String Encrypt_base64String(String iv, String key, String plainText) {

        if(TextUtils.isEmpty(plainText))
            return plainText;

        try {
            return Base64.encodeToString(Encrypt(Base64.decode(iv, Base64.NO_WRAP),key.getBytes("UTF-8"), plainText.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same as the Base64-IV form, except the IV bytes are used directly.
     */
    public static String Encrypt_base64String(byte[] IV, String key, String plainText) {

        if(TextUtils.isEmpty(plainText))
            return plainText;

        try {
            return Base64.encodeToString(Encrypt(IV, key.getBytes("UTF-8"), plainText.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * With no IV this takes the ECB path, so the same key and plaintext always produce the same
     * output.
     */
    public static String Encrypt_base64String(String key, String plainText) {

        if(TextUtils.isEmpty(plainText))
            return plainText;

        try {
            return Base64.encodeToString(Encrypt(key.getBytes("UTF-8"), plainText.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reverses the Base64-IV encrypt: it decodes the IV and the ciphertext, decrypts them, then
     * reads the bytes as UTF-8. A key or IV that differs from the ones used to encrypt yields
     * either null or garbled text.
     */
    public static String Decrypt_base64String(String IV, String key, String cipherText) {

        if(TextUtils.isEmpty(cipherText))
            return cipherText;

        try {
            byte[] encryptedData = Decrypt(Base64.decode(IV, Base64.NO_WRAP), key.getBytes("UTF-8"), Base64.decode(cipherText, Base64.NO_WRAP));
            // When the private Decrypt has returned null, this constructor throws, and the catch
            // turns that into null.
            return new String(encryptedData, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static String Decrypt_base64String(byte[] IV, String key, String cipherText) {

        if(TextUtils.isEmpty(cipherText))
            return cipherText;

        try {
            byte[] encryptedData = Decrypt(IV, key.getBytes("UTF-8"), Base64.decode(cipherText, Base64.NO_WRAP));
            return new String(encryptedData, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static String Decrypt_base64String(String key, String cipherText) {

        if(TextUtils.isEmpty(cipherText))
            return cipherText;

        try {
            byte[] encryptedData = Decrypt(key.getBytes("UTF-8"), Base64.decode(cipherText, Base64.NO_WRAP));
            return new String(encryptedData, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Unlike the Base64 forms, this uses the UTF-8 bytes of the IV string rather than decoding it,
     * so it needs 16 single-byte characters. There is no empty-input shortcut: empty plaintext
     * still yields one 16-byte padding block.
     */
    public static byte[] Encrypt(String IV, String key, String plainText) {
        try {
            byte[] data = Encrypt(IV.getBytes("UTF-8"), key.getBytes("UTF-8"), plainText.getBytes("UTF-8"));
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] Encrypt(byte[] IV, String key, String plainText) {
        try {
            byte[] data = Encrypt(IV, key.getBytes("UTF-8"), plainText.getBytes("UTF-8"));
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] Encrypt(String key, String plainText) {
        try {
            byte[] data = Encrypt(key.getBytes("UTF-8"), plainText.getBytes("UTF-8"));
            return data;
        } catch (Exception e) {
            return null;
        }
    }


    public static byte[] Decrypt(String key, byte[] encrypted_data) {
        try {
            byte[] decrypted_data = Decrypt(key.getBytes("UTF-8"), encrypted_data);
            return decrypted_data;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Output length is the plaintext length rounded up to the next multiple of 16, always adding
     * at least one byte; for example, 20 bytes become 32, and 16 bytes become 32.
     */
    private static byte[] Encrypt(byte[] iv, byte[] key, byte[] plainText) {

        try {
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            SecretKeySpec keyspec = new SecretKeySpec(key, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
            return cipher.doFinal(plainText);
        } catch (Exception e) {
            return null;
        }

    }

    private static byte[] Decrypt(byte[] iv, byte[] key, byte[] encryptedData) {

        try {
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            SecretKeySpec keyspec = new SecretKeySpec(key, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            return cipher.doFinal(encryptedData);
        } catch (Exception e) {
            return null;
        }

    }


    /**
     * ECB encrypts each 16-byte block independently with no IV. For AES's 16-byte blocks, PKCS7
     * padding gives the same bytes as the PKCS5 padding used in the CBC methods.
     */
    private static byte[] Encrypt(byte[] key, byte[] plainText) {

        try {
            SecretKeySpec keyspec = new SecretKeySpec(key, "AES");

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keyspec);
            return cipher.doFinal(plainText);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] Decrypt(byte[] key, byte[] encryptedData) {

        try {
            SecretKeySpec keyspec = new SecretKeySpec(key, "AES");

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyspec);
            return cipher.doFinal(encryptedData);
        } catch (Exception e) {
            return null;
        }
    }


}

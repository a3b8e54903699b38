/*
 * Encrypts and decrypts strings with AES in CBC mode and PKCS7 padding, using a key taken from the
 * bytes of keyStr, with Base64 text on the outside.
 */
package com.velrinia;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ScorerEncrptionAlgo {
    /**
     * Its default-charset bytes become the AES key; a length other than 16, 24 or 32 bytes makes
     * cipher.init throw InvalidKeyException.
     */
    public static String keyStr = "YOUR_32_BYTE_AES_KEY_PLACEHOLDER";

    public static String encrytData(String text) throws  Exception{
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

        byte[] static_key = keyStr.getBytes();

        SecureRandom rnd = new SecureRandom();
        SecretKeySpec keySpec = new SecretKeySpec(static_key,"AES");
        // A fresh random 16-byte IV is made on each call and is not included in the returned
        // string.
        IvParameterSpec ivSpec=new IvParameterSpec(rnd.generateSeed(16));
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        // NO_WRAP yields a single-line Base64 string with no line breaks.
        return Base64.encodeToString(cipher.doFinal(text.getBytes()), Base64.NO_WRAP);
    }

    public static String decryptData(String text) throws Exception {
        // DEFAULT decoding also accepts the single-line form produced by encrytData.
        byte[] encryted_bytes = Base64.decode(text,Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        byte[] static_key = keyStr.getBytes();
        SecureRandom rnd = new SecureRandom();
        SecretKeySpec keySpec = new SecretKeySpec(static_key,"AES");
        IvParameterSpec ivSpec=new IvParameterSpec(rnd.generateSeed(16));
        cipher.init(Cipher.DECRYPT_MODE, keySpec,ivSpec);
        byte[] decrypted = cipher.doFinal(encryted_bytes);
        return new String(decrypted);
    }

}

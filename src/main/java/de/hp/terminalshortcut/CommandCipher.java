/*
 * Encrypts and decrypts strings with AES-128 in CBC mode with PKCS5 padding. Each encryption puts
 * a fresh random 16-byte IV in front of the cipher bytes and Base64-encodes the result. Both
 * methods rebuild the same key on every call, so decrypt needs no stored state to reverse encrypt.
 * A null input comes back as null from either method. Every other failure is rethrown unchecked:
 * IllegalStateException from encrypt and IllegalArgumentException from decrypt.
 */
package de.hp.terminalshortcut;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored names, commands and passwords and the export text with AES. The cipher text
 * is Base64 of a random IV followed by the encrypted UTF-8 bytes, so it keeps in a TEXT column and
 * a text file.
 */
public class CommandCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * The key is the first 16 bytes of the SHA-256 digest of a constant string, so encrypt and
     * decrypt always derive the identical AES-128 key.
     */
    private static SecretKeySpec key() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest("de.hp.terminalshortcut.CommandCipher".getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public static String encrypt(String text) {
        if (text == null) return null;
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The output holds the IV, then the cipher bytes. For "abc", the 3 bytes pad to one
            // 16-byte block, so the result is 32 bytes, which is 44 Base64 characters.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String cipherText) {
        if (cipherText == null) return null;
        try {
            byte[] data = Base64.decode(cipherText, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 16 decoded bytes are read back as the IV and the rest as the cipher text.
            // Input that is not Base64 or is shorter than an IV fails here and ends in the catch.
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a cipher text of this app", e);
        }
    }
}

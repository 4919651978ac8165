/*
 * Hashes strings with a random salt, and encrypts or decrypts them with AES-CBC, returning text in
 * hex. Both AES paths derive a 16-byte key through generateKey, which salts PBKDF2 with the
 * current UTC date. So the same password gives the same key only within one UTC day. aesEncrypt
 * passes the cipher output through encodeHexString, and aesDecrypt undoes that with
 * decodeHexString before decrypting.
 */
package com.zalveren.alert.mobile.sdk.helpers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptography {
    /**
     * The salt is a random int in [0, Integer.MAX_VALUE). The hashed text is salt, input, salt in
     * the platform default charset: salt 42 and input "ab" hash "42ab42". The salt is appended to
     * the digest after a tab.
     */
    public static String md5Alert(String input) throws NoSuchAlgorithmException {
        int salt = new Random().nextInt(Integer.MAX_VALUE);
        byte[] bytes = (String.format("%d%s%d", salt, input, salt)).getBytes();
        byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
        StringBuilder hex = new StringBuilder();

        for (byte b : digest) {
            // Bytes are signed. Values 0 to 15 would print as one digit, so they get a leading
            // zero. %X prints negative bytes unsigned, so -1 gives FF, and every byte yields two
            // uppercase digits.
            if (b >= 0 && b < 16) {
                hex.append(String.format("0%X", b));
            } else {
                hex.append(String.format("%X", b));
            }
        }

        return String.format("%s\t%d", hex.toString(), salt);
    }

    private static byte[] generateKey(String password) throws Exception {
        char[] chars = password.toCharArray();
        // The salt is today's UTC date as eight digits: year, month and day. Calendar months start
        // at 0, hence the +1. The key therefore changes at UTC midnight.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String pin = String.format("%04d%02d%02d", year, month, day);
        byte[] saltBytes = pin.getBytes(StandardCharsets.UTF_8);
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // Uses 10 PBKDF2 iterations producing 128 bits, which makes a 16-byte AES-128 key.
        PBEKeySpec spec = new PBEKeySpec(chars, saltBytes, 10, 128);
        SecretKey key = f.generateSecret(spec);
        return key.getEncoded();
    }

    /**
     * Masking after the shift removes sign extension, so byte -1 gives 15 and 15, which is "ff".
     * forDigit yields lowercase letters.
     */
    private static String byteToHex(byte b) {
        char[] array = {
                Character.forDigit((b >> 4) & 0xf, 16),
                Character.forDigit(b & 0xf, 16)
        };
        return new String(array);
    }

    /**
     * Expects exactly two hex digits. For example, "a3" gives (10 << 4) + 3 = 163, which the byte
     * cast stores as -93.
     */
    private static byte hexToByte(String hexString) {
        int firstDigit = toDigit(hexString.charAt(0));
        int secondDigit = toDigit(hexString.charAt(1));
        return (byte) ((firstDigit << 4) + secondDigit);
    }

    private static int toDigit(char s) throws IllegalArgumentException {
        int d = Character.digit(s, 16);
        if (d == -1)
            throw new IllegalArgumentException("Invalid Hexadecimal Character: " + s);
        return d;
    }

    private static String encodeHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(byteToHex(b));
        }
        return builder.toString();
    }

    private static byte[] decodeHexString(String hexString) {
        // Odd lengths are rejected. An empty string decodes to an empty array.
        if (hexString.length() % 2 == 1)
            throw new IllegalArgumentException(
                "Invalid hexadecimal String supplied.");

        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length(); i += 2) {
            bytes[i / 2] = hexToByte(hexString.substring(i, i + 2));
        }
        return bytes;
    }

    public static String aesEncrypt(String input, String key) throws Exception {
        // The default IV is sixteen characters, which is 16 bytes in UTF-8, or one AES block.
        // aesDecrypt uses the same default, so the two overloads pair up.
        return aesEncrypt(input, key, "0000000000000000");
    }

    public static String aesEncrypt(String input, String key, String iv) throws Exception {
        byte[] secret = generateKey(key);
        // The IV must encode to exactly 16 bytes, or cipher.init throws.
        byte[] initVectorBytes  = iv.getBytes(StandardCharsets.UTF_8);

        SecretKeySpec skeySpec = new SecretKeySpec(secret, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(initVectorBytes);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
        // Plaintext bytes use the platform default charset, as does new String(bytes) in
        // aesDecrypt. A round trip therefore needs the same default charset on both sides.
        return encodeHexString(cipher.doFinal(input.getBytes()));
    }

    public static String aesDecrypt(String input, String key) throws Exception {
        return aesDecrypt(input, key, "0000000000000000");
    }

    public static String aesDecrypt(String input, String key, String iv) throws Exception {
        byte[] decodedSecret = generateKey(key);
        byte[] initVectorBytes  = iv.getBytes(StandardCharsets.UTF_8);

        SecretKeySpec skeySpec = new SecretKeySpec(decodedSecret, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(initVectorBytes);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
        // The input must be hex text like aesEncrypt's output. Character.digit accepts either
        // case, so lowercase decodes.
        byte[] bytes = cipher.doFinal(decodeHexString(input));
        return new String(bytes);
    }
}

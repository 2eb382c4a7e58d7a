package com.sun.spotx.yggdrasil.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns a key into an int id: the first four bytes of the key's SHA-1 digest, big-endian.
 */
public class SHA1HashGenerator {

    public static int getHash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"));
            return ((digest[0] & 0xFF) << 24) | ((digest[1] & 0xFF) << 16) | ((digest[2] & 0xFF) << 8) | (digest[3] & 0xFF);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-1 is not available");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 is not available");
        }
    }
}

/*
 * Hashes the bytes with SHA-1 and returns the digest as lowercase hex, so any input, empty
 * included, gives a 40-character string.
 */
package com.apptimize;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class ByteEncoding {
    static String encode(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-1, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}

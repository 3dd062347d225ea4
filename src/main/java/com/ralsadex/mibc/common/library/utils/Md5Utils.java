/*
 * Computes MD5 digests of strings after encoding them as UTF-8, returning either the raw 16 bytes
 * or a 32-character lowercase hex string. md5Hex calls md5Bytes, which calls getUtf8Bytes and then
 * md5Digest. Each digest call gets a fresh MessageDigest, so no digest state is shared between
 * calls or threads.
 */
package com.ralsadex.mibc.common.library.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    private static MessageDigest getMd5Digest() {
        return getMessageDigest("MD5");
    }

    static MessageDigest getMessageDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm becomes an unchecked RuntimeException that carries only the
            // original message.
            throw new RuntimeException(e.getMessage());
        }
    }

    private static byte[] toBytes(String s, String encoding) {
        byte result[];
        try {
            // A null string yields null bytes instead of an exception at this point.
            result = ((s) == null ? null : s.getBytes(encoding));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // use default encoding
            result = s.getBytes();
        }
        return result;
    }

    public static byte[] md5Digest(byte[] buffer) {
        return getMd5Digest().digest(buffer);
    }

    private static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte d : data) {
            // Masking with 0xFF maps negative bytes to 0..255. For example, byte -1 becomes "ff"
            // rather than "ffffffff".
            String hex = Integer.toHexString(d & 0xFF);
            // Single hex digits get a leading zero, for example 0x0A gives "0a", so every byte
            // takes exactly two characters.
            if (hex.length() == 1) {
                sb.append("0").append(hex);
            } else {
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    public static byte[] md5Bytes(String normalized) {
        return md5Digest(Md5Utils.getUtf8Bytes(normalized));
    }

    public static String md5Hex(String normalized) {
        return toHexString(md5Bytes(normalized));
    }

    private static byte[] getUtf8Bytes(String original) {
        return toBytes(original, "utf-8");
    }

}

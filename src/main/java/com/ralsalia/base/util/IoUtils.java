package com.ralsalia.base.util;

import java.io.Closeable;

public class IoUtils {

    /**
     * Closes a Closeable and ignores what closing throws; anything else, null included, is left
     * alone.
     */
    public static void closeQuietly(Object closeable) {
        if (closeable instanceof Closeable) {
            try {
                ((Closeable) closeable).close();
            } catch (Exception ignored) {
            }
        }
    }
}

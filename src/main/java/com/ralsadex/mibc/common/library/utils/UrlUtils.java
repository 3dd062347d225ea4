/*
 * Form-encodes a string as UTF-8, so a space becomes '+', and returns "" for null or empty input
 * or when encoding fails.
 */
package com.ralsadex.mibc.common.library.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtils {
    public static String urlEncode(String originUrl) {
        if (TextUtils.isEmpty(originUrl)) {
            return "";
        }
        String encodeParam = "";
        try {
            encodeParam = URLEncoder.encode(originUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignore
        }
        return encodeParam;
    }
}

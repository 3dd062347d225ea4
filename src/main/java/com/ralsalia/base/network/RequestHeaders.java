/*
 * Builds request headers from a client string fixed once by init and the locale read again on each
 * call.
 */
package com.ralsalia.base.network;

import android.content.Context;

import com.ralsalia.base.util.AppInfoUtils;
import com.ralsalia.base.util.DeviceUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Headers sent with every request to the schedule servers: the app and the device's language.
 */
public class RequestHeaders {

    /**
     * Null until init runs; getHeaders then puts a null value under X-Client.
     */
    private static String client;

    public static void init(Context context) {
        // For example, package com.example at version name 1.2 gives com.example/1.2.
        client = context.getPackageName() + "/" + AppInfoUtils.getVersionName(context);
    }

    public static Map<String, String> getHeaders(Context context) {
        // A new map on every call, so callers may add to it without touching later requests.
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Client", client);
        Locale locale = DeviceUtils.getLocale(context);
        // Without a locale, Accept-Language is left out rather than sent empty.
        if (locale != null) {
            headers.put("Accept-Language", locale.toLanguageTag());
        }
        return headers;
    }
}

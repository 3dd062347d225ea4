package com.sdk.core.net;

public class UrlAdapter {

    /**
     * A base URL as Retrofit takes it: ending with a slash.
     */
    public static String adapt(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}

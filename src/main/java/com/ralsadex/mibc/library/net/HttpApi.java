package com.ralsadex.mibc.library.net;

/**
 * Addresses of the push service.
 */
public class HttpApi {

    private static final String HOST = "https://config.push-service.example";

    /** Answers the Firebase project of a package (query parameter packageName). */
    public static String getPushConfigUrl() {
        return HOST + "/api/config";
    }

    /** Takes a token registration (JSON body). */
    public static String getRegisterUrl() {
        return HOST + "/api/register";
    }
}

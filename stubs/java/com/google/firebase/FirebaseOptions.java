/*
 * Carries five option strings, from a Builder or from the app's string resources. Unlike the
 * Firebase client, this Builder accepts a null or empty api key or application id without a check,
 * and fromResource is package-private here rather than public.
 */
package com.google.firebase;

import android.content.Context;
import android.text.TextUtils;

/**
 * Stand-in for the Firebase client's FirebaseOptions and its Builder: the five values the push SDK
 * sets and reads, called members only.
 */
public final class FirebaseOptions {

    private final String apiKey;
    private final String applicationId;
    private final String databaseUrl;
    private final String gcmSenderId;
    private final String storageBucket;

    private FirebaseOptions(Builder builder) {
        apiKey = builder.apiKey;
        applicationId = builder.applicationId;
        databaseUrl = builder.databaseUrl;
        gcmSenderId = builder.gcmSenderId;
        storageBucket = builder.storageBucket;
    }

    /** The values that the google-services plugin writes as string resources; null without an app id. */
    static FirebaseOptions fromResource(Context context) {
        String applicationId = resource(context, "google_app_id");
        if (TextUtils.isEmpty(applicationId)) {
            return null;
        }
        return new Builder().setApplicationId(applicationId)
                .setApiKey(resource(context, "google_api_key"))
                .setDatabaseUrl(resource(context, "firebase_database_url"))
                .setGcmSenderId(resource(context, "gcm_defaultSenderId"))
                .setStorageBucket(resource(context, "google_storage_bucket"))
                .build();
    }

    private static String resource(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public String getStorageBucket() {
        return storageBucket;
    }

    public static final class Builder {
        private String apiKey;
        private String applicationId;
        private String databaseUrl;
        private String gcmSenderId;
        private String storageBucket;

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public Builder setStorageBucket(String storageBucket) {
            this.storageBucket = storageBucket;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}

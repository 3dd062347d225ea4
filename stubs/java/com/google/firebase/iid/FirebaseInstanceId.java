package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Firebase client's FirebaseInstanceId, called members only. Google's service
 * would issue a registration token per sender; here each sender's token is made once and kept for
 * the process. As the real one, it belongs to the default FirebaseApp.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    /** Throws IllegalStateException while there is no default FirebaseApp. */
    public static FirebaseInstanceId getInstance() {
        FirebaseApp.getInstance();
        return instance;
    }

    /** The token of the default app's sender. */
    public String getToken() {
        return tokenFor(FirebaseApp.getInstance().getOptions().getGcmSenderId());
    }

    public String getToken(String senderId, String scope) throws IOException {
        if (senderId == null || senderId.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return tokenFor(senderId);
    }

    private static String tokenFor(String senderId) {
        return tokens.computeIfAbsent(String.valueOf(senderId), sender -> sender + ":" + UUID.randomUUID());
    }
}

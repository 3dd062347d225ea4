/*
 * Singleton HTTP client for the push SDK, built on HttpURLConnection. Every request goes through
 * generateConnection, which installs a TLS-only socket factory for https addresses, disables
 * caching and sets 5-second connect and read timeouts. fetchOptions downloads a JSON push
 * configuration for a package and builds FirebaseOptions from its project_info and client entries.
 * fcmTokenRegister posts a registration entity and records success in the SDK's shared
 * preferences. sendLog and sendActive post gzip-compressed log text, and loadPicture downloads and
 * decodes a bitmap. Each of these catches exceptions, logs them and returns null or nothing.
 */
package com.ralsadex.mibc.library.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.firebase.FirebaseOptions;
import com.ralsadex.mibc.library.TclPusher;
import com.ralsadex.mibc.library.push.SyncFirebaseOptions;
import com.ralsadex.mibc.library.stat.FcmRegisterEntity;
import com.ralsadex.mibc.library.utils.PLog;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {
    private static final String TAG = NetworkManager.class.getSimpleName();
    /**
     * Created eagerly when the class loads; getInstance always returns this object.
     */
    private static final NetworkManager INSTANCE = new NetworkManager();
    private static final String URL_GWRTDP = "https://log.push-service.example/api/log";

    NetworkManager() {
    }

    public static NetworkManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the whole stream in 1 KB chunks, decodes it with the platform default charset and
     * parses it. A body that is not a JSON object throws JSONException.
     */
    private JSONObject convert(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }
        String s = os.toString();
        os.close();
        return new JSONObject(s);
    }

    /**
     * Skips null entries, so callers can pass streams that were never opened. IOExceptions are
     * swallowed.
     */
    private void closeStream(Closeable... closeable) {
        try {
            for (Closeable c : closeable) {
                if (null != c) {
                    c.close();
                }
            }
        } catch (IOException ignored) {
        }
    }

    private HttpURLConnection generateConnection(String address) throws IOException {
        PLog.i(TAG, "generateConnection : %s", address);
        HttpURLConnection connection;
        URL url = new URL(address);
        connection = (HttpURLConnection) url.openConnection();
        try {
            // Only addresses starting with "https" get the TLS-only factory and the default
            // hostname verifier.
            if (address.startsWith("https")) {
                TlsOnlySocketFactory tlsOnlyFactory = getTlsOnlySocketFactory();
                ((HttpsURLConnection) connection).setSSLSocketFactory(tlsOnlyFactory);
                ((HttpsURLConnection) connection).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            }
        } catch (Exception e) {
            // ignore
        }
        connection.setRequestProperty("Cache-Control", "no-cache");
        // Both timeouts are 5000 ms. loadPicture later raises the read timeout to 10 seconds for
        // images.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setDoInput(true);
        return connection;
    }

    private TlsOnlySocketFactory getTlsOnlySocketFactory() {
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
            // Passing null key managers, trust managers and random source makes the context use
            // the platform defaults.
            sslContext.init(null, null, null);
        } catch (NoSuchAlgorithmException e) {
            // Checked exceptions become IllegalArgumentException, which generateConnection's
            // surrounding catch absorbs.
            throw new IllegalArgumentException(e);
        } catch (KeyManagementException e) {
            throw new IllegalArgumentException(e);
        }
        return new TlsOnlySocketFactory(sslContext.getSocketFactory(), true);
    }

    public FirebaseOptions fetchOptions(String packageName) {
        PLog.i(TAG, "fetch appId: %s", packageName);

        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FirebaseOptions options = null;
        try {
            // The query adds the package name to the base configuration URL from HttpApi.
            String address = HttpApi.getPushConfigUrl() + "?packageName=" + packageName;
            connection = generateConnection(address);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            int statusCode = connection.getResponseCode();
            // Any status other than 200 logs the code and returns null without reading a body.
            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    inputStream = connection.getInputStream();
                    break;
                default:
                    PLog.e(TAG, "FETCH FIREBASE CONFIG FAILED: status code is %d", statusCode);
                    return options;
            }
            JSONObject result = convert(inputStream);
            PLog.i(TAG, "fetch firebase config result: %s ", result);
            JSONObject data;
            // "data" may be a nested object or a string holding JSON. getJSONObject throws on a
            // string, so the fallback parses the string instead.
            try {
                data = result.getJSONObject("data");
            } catch (Exception e) {
                data = new JSONObject(result.getString("data"));
            }
            FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
            JSONObject projectInfo = data.getJSONObject("project_info");
            // project_number is required and its absence aborts with null. firebase_url and
            // storage_bucket are optional, and optString gives "" when they are missing.
            builder.setGcmSenderId(projectInfo.getString("project_number")).setDatabaseUrl(projectInfo.optString("firebase_url"))
                    .setStorageBucket(projectInfo.optString("storage_bucket"));
            JSONArray client = data.getJSONArray("client");
            int size = client.length();
            // The first client whose android package_name matches the requested one, ignoring
            // case, wins. If none matches, options stays null.
            for (int i = 0; i < size; i++) {
                JSONObject object = client.getJSONObject(i);
                JSONObject clientInfo = object.getJSONObject("client_info");
                String pkgName = clientInfo.getJSONObject("android_client_info").getString("package_name");
                if (packageName.equalsIgnoreCase(pkgName)) {
                    builder.setApplicationId(clientInfo.getString("mobilesdk_app_id"));
                    JSONArray apiKey = object.optJSONArray("api_key");
                    // Only the first api_key entry is consulted, and its current_key becomes the
                    // API key.
                    if (null != apiKey && null != apiKey.optJSONObject(0)) {
                        JSONObject curAPIKey = apiKey.optJSONObject(0);
                        builder.setApiKey(curAPIKey.optString("current_key"));
                    }
                    // build happens only inside a match, so a non-null result always has an
                    // application id.
                    options = builder.build();
                    break;
                }
            }
        } catch (Exception e) {
            PLog.printStackTrace(e);
        } finally {
            closeStream(inputStream);
            if (null != connection) {
                connection.disconnect();
            }
        }
        return options;
    }

    public void fcmTokenRegister(Context context, FcmRegisterEntity registerEntity) {
        PLog.i(TAG, "FcmRegisterEntity ");

        HttpURLConnection connection = null;
        OutputStream os = null;
        InputStream inputStream = null;
        try {
            String address = HttpApi.getRegisterUrl();
            connection = generateConnection(address);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            os = connection.getOutputStream();
            String requestBody = registerEntity.toJsonString();
            PLog.i(TAG, "FcmRegisterEntity  requestBody  : %s ", requestBody);
            // The body must be fully written before getResponseCode, which completes the request
            // and reads the reply.
            os.write(requestBody.getBytes());
            os.flush();
            int statusCode = connection.getResponseCode();
            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    inputStream = connection.getInputStream();
                    break;
                default:
                    PLog.e(TAG, "REGISTER TOKEN FAILED: status code is %d", statusCode);
                    return;
            }
            JSONObject result = convert(inputStream);
            // Success means the JSON field code equals "200", not just the HTTP status.
            refreshRegisterResult(context, "200".equalsIgnoreCase(result.optString("code", "")), requestBody);
            PLog.i(TAG, "register token result: %s", result);
        } catch (Exception e) {
            PLog.printStackTrace(e);
        } finally {
            closeStream(os, inputStream);
            if (null != connection) {
                connection.disconnect();
            }
        }
    }

    /**
     * On success it stores 200 under SPF_KEY_TOKEN_REGISTRATION_CODE in the SDK's private
     * preferences. A failure writes nothing, so a 200 saved earlier stays.
     */
    private void refreshRegisterResult(Context context, boolean isSuccess, String requestBody) {
        if (isSuccess && null != requestBody) {
            context.getSharedPreferences(TclPusher.SPF_FILE_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(SyncFirebaseOptions.SPF_KEY_TOKEN_REGISTRATION_CODE, 200)
                    .apply();
        }
    }


    public void sendLog(String activeLog) {
        PLog.i(TAG, "sendLog: %s ", activeLog);
        HttpURLConnection connection = null;
        try {
            connection = generateConnection(URL_GWRTDP);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "gzip");
            // The body is gzip-compressed, and Content-Encoding tells the server to inflate it
            // before reading.
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setRequestProperty("Charset", "UTF-8");
            connection.connect();

            BufferedWriter wr = new BufferedWriter(
                    new OutputStreamWriter(new GZIPOutputStream(connection.getOutputStream()), "UTF-8")
            );
            wr.write(activeLog);
            try {
                // Closing the writer finishes the gzip stream and flushes it to the connection, so
                // it must happen before the response code is requested.
                wr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The response code is only logged; the response body is never read.
            int respCode = connection.getResponseCode();
            PLog.i(TAG, "log responseCode \uff1a %d ", respCode);
            return;
        } catch (Exception e) {
            PLog.printStackTrace(e);
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
    }

    public void sendActive(String activeLog) {
        try {
            String[] activeLogs;
            // Records joined by '|' are sent as separate requests, so "a|b" sends "a" and then
            // "b". split drops trailing empty pieces, so "a|b|" still sends two.
            if (activeLog.contains("|")) {
                activeLogs = activeLog.split("\\|");
            } else {
                activeLogs = new String[]{activeLog};
            }
            for (int i = 0; i < activeLogs.length; i++) {
                String log = activeLogs[i];
                PLog.i(TAG, "send active log , i=%d ", i);
                // Requests run one after another on the caller's thread, each blocking up to the
                // connection timeouts.
                sendLog(log);
            }
        } catch (Exception e) {
            PLog.printStackTrace(e);
        }
    }


    public Bitmap loadPicture(String pictureAddress) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        Bitmap bm = null;
        try {
            // A null or empty address returns null before any connection is opened.
            if (TextUtils.isEmpty(pictureAddress)) {
                return null;
            }

            connection = generateConnection(pictureAddress);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "image/*");
            connection.setReadTimeout(10 * 1000);
            int statusCode = connection.getResponseCode();
            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    inputStream = connection.getInputStream();
                    break;
                default:
                    return null;
            }
            // decodeStream returns null when the body is not a decodable image, so callers must
            // handle a null bitmap as well as failures.
            bm = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            PLog.printStackTrace(e);
        } finally {
            closeStream(inputStream);
            if (null != connection) {
                connection.disconnect();
            }
        }
        return bm;
    }
}

/*
 * Lazily builds one shared OkHttpClient and one Retrofit and hands out service proxies from them.
 * The client has 30-second connect and read timeouts and an unbounded cached thread pool. Its
 * interceptor, for URLs starting with either of two fixed schedule-server prefixes, appends device
 * and app query parameters and adds User-Agent and RequestHeaders headers; other URLs pass
 * unchanged. Retrofit uses that client with the adapted schedule URL and posts callbacks through
 * MAIN_THREAD. Creating the client needs a BaseApplication instance, so the first getHttpClient,
 * getRetrofit or createService call throws IllegalStateException without one.
 */
package com.ralsalia.base.network;

import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;
import okhttp3.logging.HttpLoggingInterceptor;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.common.base.log.Logger;
import com.sdk.core.net.UrlAdapter;
import com.ralsalia.base.util.AppInfoUtils;
import com.ralsalia.base.util.BaseApplication;
import com.ralsalia.base.util.DeviceUtils;
import com.ralsalia.base.util.LazyValue;
import com.ralsalia.base.util.UrlConfig;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 网络库
 */
public final class NetworkClient {

    /**
     * While this is null or empty, the interceptor leaves the request's User-Agent header as it
     * is.
     */
    private static String userAgent;

    /**
     * Results reach their callbacks on the main thread, as Retrofit does by itself on Android:
     * the callers update screens from them.
     */
    public static final Executor MAIN_THREAD = new Executor() {
        // Bound to the main looper; post queues each callback behind work already pending on the
        // main thread.
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    /**
     * Built on first getHttpClient, and reused by getRetrofit and by UpgradeManagerImpl's own
     * Retrofit, so all of them share one client.
     */
    private static LazyValue<OkHttpClient> clientHolder = new LazyValue<OkHttpClient>() {
        @Override
        protected OkHttpClient create() {
            return buildClient();
        }

        protected OkHttpClient buildClient() {
            return buildHttpClient(new OkHttpClient().newBuilder());
        }
    };

    private static LazyValue<Retrofit> retrofitHolder = new LazyValue<Retrofit>() {
        @Override
        protected Retrofit create() {
            return buildRetrofit();
        }

        // Goes through getHttpClient, so creating the Retrofit also creates the client if needed.
        protected Retrofit buildRetrofit() {
            OkHttpClient client = getHttpClient();
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();

            String baseUrl = UrlAdapter.adapt(UrlConfig.getScheduleUrl());

            return retrofitBuilder.addConverterFactory(GsonConverterFactory.create()).client(client).baseUrl(baseUrl)
                    .callbackExecutor(MAIN_THREAD).build();
        }
    };

    public static String getUserAgent() {
        return userAgent;
    }

    private static OkHttpClient buildHttpClient(OkHttpClient.Builder builder) {

        builder.connectTimeout(30000L, TimeUnit.MILLISECONDS).readTimeout(30000L, TimeUnit.MILLISECONDS);

        // Core size 0, no upper bound and a SynchronousQueue mean each call gets an idle thread or
        // a new one, and idle threads end after 60 seconds. The threads are non-daemon and named
        // "SNS Dispatcher"; OkHttp's Dispatcher still applies its own concurrency limits.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L,
                TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                Util.threadFactory("SNS Dispatcher", false));
        builder.dispatcher(new Dispatcher(executor));

        // Checked once, while the client is built; the interceptor reads BaseApplication again on
        // every matching request.
        BaseApplication sns = BaseApplication.getInstance();
        if (sns == null) {
            throw new IllegalStateException("no valid service context!!!");
        } else {
            RequestHeaders.init(sns.getAppContext());
        }

        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {

                Request origin = chain.request();
                String url = origin.url().toString();
                Logger.d("Connections", "conn-url:%s", url);

                // A plain prefix match, so https or any other host is forwarded untouched.
                boolean useScheduleServer = (url.startsWith("http://server-one.example/"))
                        || (url.startsWith("http://server-two.example/"));

                if (useScheduleServer) {
                    Context context = BaseApplication.getInstance().getAppContext();

                    Request request = addCommonParams(origin, context);

                    Request.Builder build = request.newBuilder();
                    // If reading the user agent or extra headers fails, the error is logged and
                    // the request still proceeds with the query parameters and any headers added
                    // so far.
                    try {
                        String ua = getUserAgent();
                        if (!TextUtils.isEmpty(ua)) {
                            build.header("User-Agent", ua);
                        }


                        final Map<String, String> extras = RequestHeaders.getHeaders(context);
                        if (extras != null) {
                            for (Map.Entry<String, String> entry : extras.entrySet()) {
                                // addHeader appends, so a name already on the request gets a
                                // second value, whereas the User-Agent above is replaced.
                                build.addHeader(entry.getKey(), entry.getValue());
                            }
                        }
                    } catch (Exception e) {
                        Logger.exception(e);
                    }

                    return chain.proceed(build.build());
                } else {
                    return chain.proceed(origin);
                }
            }

        });

        // Added after the common-parameter interceptor, so in debug builds the logged request
        // already carries the added parameters and headers; BODY level logs full bodies.
        if (Logger.isDebuggable()) {
            // 如果是 debug 打印网络请求log
            Logger.d("OkHttp", "add http logging interceptor");
            HttpLoggingInterceptor logger = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    Logger.d("OkHttp", message);
                }
            });
            logger.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(logger);
        }

        return builder.build();
    }

    // 公用入参
    private static Request addCommonParams(Request request, Context context) {
        String packageName = context.getPackageName();
        int versionCode = AppInfoUtils.getVersionCode(context);
        String versionName = AppInfoUtils.getVersionName(context);
        Locale locale = DeviceUtils.getLocale(context);
        String language = "", country = "";
        if (locale != null) {
            language = locale.getLanguage();
            country = locale.toString();
        }
        String model = Build.MODEL;


        HttpUrl.Builder builder = request.url().newBuilder()
                .addQueryParameter("model", model)
                .addQueryParameter("language", language)
                .addQueryParameter("country", country)
                .addQueryParameter("apkVC", String.valueOf(versionCode))
                .addQueryParameter("apkVN", versionName)
                .addQueryParameter("pkg", packageName)
                .addQueryParameter("language", language);
        return request.newBuilder().method(request.method(), request.body())
                .url(builder.build())
                .build();
    }

    public static OkHttpClient getHttpClient() {
        return clientHolder.get();
    }

    public static Retrofit getRetrofit() {
        return retrofitHolder.get();
    }

    /**
     * Proxies are bound to the schedule base URL, and the first call triggers creation of the
     * client and the Retrofit.
     */
    public static <T> T createService(Class<T> service) {
        return getRetrofit().create(service);
    }
}

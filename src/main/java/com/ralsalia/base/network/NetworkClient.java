package com.ralsalia.base.network;

import a.aa;
import a.ac;
import a.n;
import a.t;
import a.u;
import a.x;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import c.m;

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
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 网络库
 */
public final class NetworkClient {

    private static String userAgent;

    private static LazyValue<x> clientHolder = new LazyValue<x>() {
        @Override
        protected x create() {
            return buildClient();
        }

        protected x buildClient() {
            return buildHttpClient(new x().y());
        }
    };

    private static LazyValue<m> retrofitHolder = new LazyValue<m>() {
        @Override
        protected m create() {
            return buildRetrofit();
        }

        protected m buildRetrofit() {
            x client = getHttpClient();
            m.a_2 retrofitBuilder = new m.a_2();

            String baseUrl = UrlAdapter.adapt(UrlConfig.getScheduleUrl());

            return retrofitBuilder.a(c.a.a.a_2.a()).a(client).a(baseUrl).a();
        }
    };

    public static String getUserAgent() {
        return userAgent;
    }

    private static x buildHttpClient(x.a_2 builder) {

        builder.a(30000L, TimeUnit.MILLISECONDS).b(30000L, TimeUnit.MILLISECONDS);

        ThreadPoolExecutor dispather = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L,
                TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                a.a.c_2.a("SNS Dispatcher", false));
        builder.a(new n(dispather));

        BaseApplication sns = BaseApplication.getInstance();
        if (sns == null) {
            throw new IllegalStateException("no valid service context!!!");
        } else {
            RequestHeaders.init(sns.getAppContext());
        }

        builder.a(new u() {
            @Override
            public ac a(u.a_2 chain) throws IOException {

                aa origin = chain.a();
                String url = origin.a().toString();
                Logger.d("Connections", "conn-url:%s", url);

                boolean useScheduleServer = (url.startsWith("http://server-one.example/"))
                        || (url.startsWith("http://server-two.example/"));

                if (useScheduleServer) {
                    Context context = BaseApplication.getInstance().getAppContext();

                    aa request = addCommonParams(origin, context);

                    aa.a_2 build = request.e();
                    try {
                        String ua = getUserAgent();
                        if (!TextUtils.isEmpty(ua)) {
                            build.a("User-Agent", ua);
                        }


                        final Map<String, String> extras = RequestHeaders.getHeaders(context);
                        if (extras != null) {
                            for (Map.Entry<String, String> entry : extras.entrySet()) {
                                build.b(entry.getKey(), entry.getValue());
                            }
                        }
                    } catch (Exception e) {
                        Logger.exception(e);
                    }

                    return chain.a(build.a());
                } else {
                    return chain.a(origin);
                }
            }

        });

        if (Logger.isDebuggable()) {
            // 如果是 debug 打印网络请求log
            Logger.d("OkHttp", "add http logging interceptor");
            a.b.a_2 logger = new a.b.a_2(new a.b.a_2.b_2() {
                @Override
                public void a(String message) {
                    Logger.d("OkHttp", message);
                }
            });
            logger.a(a.b.a_2.a_3.BODY);
            builder.a(logger);
        }

        return builder.a();
    }

    // 公用入参
    private static aa addCommonParams(aa request, Context context) {
        String packageName = context.getPackageName();
        int versionCode = AppInfoUtils.getVersionCode(context);
        String versionName = AppInfoUtils.getVersionName(context);
        Locale local = DeviceUtils.getLocale(context);
        String language = "", country = "";
        if (local != null) {
            language = local.getLanguage();
            country = local.toString();
        }
        String model = Build.MODEL;


        t.a_2 builder = request.a().o()
                .c("model", model)
                .c("language", language)
                .c("country", country)
                .c("apkVC", String.valueOf(versionCode))
                .c("apkVN", versionName)
                .c("pkg", packageName)
                .c("language", language);
        return request.e().a(request.b(), request.d())
                .a(builder.c())
                .a();
    }

    public static x getHttpClient() {
        return clientHolder.get();
    }

    public static m getRetrofit() {
        return retrofitHolder.get();
    }

    public static <T> T createService(Class<T> service) {
        return getRetrofit().a(service);
    }
}

/*
 * Checks the server for an app upgrade off the main thread and reports to a callback that is held
 * only weakly. checkUpgrade starts an AsyncTask whose background step returns -6 when offline and
 * -5 when the caller's callback is already collected. Otherwise it builds a Retrofit on the shared
 * OkHttp client and the platform URL, signs locale, model, package and version data, enqueues the
 * request and returns 0. onPostExecute turns a nonzero result into onError on the main thread. A 0
 * result means the response arrives later through the task's own Callback methods, which forward
 * to the weak wrapper. buildSign is also used by DeviceManagerImpl.
 */
package com.ralsalia.base.biz.impl;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.ralsadex.mibc.common.library.utils.Md5Utils;
import com.common.base.log.Logger;
import com.common.base.net.NetworkMonitor;
import com.ralsalia.base.biz.UpgradeChecker;
import com.ralsalia.base.network.Callback;
import com.ralsalia.base.network.NetworkClient;
import com.ralsalia.base.network.ProtocolCallbackAdapter;
import com.ralsalia.base.util.AppInfoUtils;
import com.ralsalia.base.util.DeviceUtils;
import com.ralsalia.base.util.UrlConfig;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 实现接口，并实现网络异步请求，处理数据的流程
 */
public class UpgradeManagerImpl implements UpgradeChecker {

    private final Context context;

    public UpgradeManagerImpl(Context ctx) {
        context = ctx;
    }

    @Override
    public void checkUpgrade(Callback<UpgradeInfo> callback) {
        new UpgradeTask(callback).execute();
    }

    /**
     * 返回值:
     * -5 : 提前退出了方法
     * -6 : 网络不存在
     * 0 : 请求已发出
     */
    private class UpgradeTask extends AsyncTask<Void, Void, Integer> implements Callback<UpgradeInfo> {

        /**
         * Wrapping in WeakCallback keeps the task and its pending request from holding the caller
         * alive; once the caller is collected, results are dropped silently.
         */
        private final WeakCallback<UpgradeInfo> callback;

        public UpgradeTask(Callback<UpgradeInfo> callback) {
            this.callback = new WeakCallback<UpgradeInfo>(callback);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            int err = result;
            if (isCancelled()) {
                err = -5;
            }

            // Only early exits are reported here; with 0 the enqueued request delivers the outcome
            // later through onSuccess or onError.
            if (err != 0) {
                if (callback != null) {
                    callback.onError(err, "");
                }
            }

        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Connectivity is checked before liveness, so an offline device reports -6 even if the
            // caller is already gone.
            if (!NetworkMonitor.getInstance().isConnected()) {
                return -6;
            } else if (!callback.isAlive()) {
                Logger.e("UpgradeManagerImpl", "already cancelled loadTodayConstellationFortune!");
                return -5;
            }

            // This Retrofit targets the platform URL rather than the schedule URL used by
            // NetworkClient.getRetrofit, but it shares the same OkHttp client and posts callbacks
            // through MAIN_THREAD.
            Retrofit retrofit = new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create())
                    .client(NetworkClient.getHttpClient())
                    .baseUrl(UrlConfig.getPlatformUrl()).callbackExecutor(NetworkClient.MAIN_THREAD).build();
            // 数据加密相关
            String packageName = context.getPackageName();
            int versionCode = AppInfoUtils.getVersionCode(context);
            String versionName = AppInfoUtils.getVersionName(context);
            Locale locale = DeviceUtils.getLocale(context);
            // Without a locale both stay empty, and buildSign skips empty strings. With locale
            // en_US, language is "en" and country is "en_US", from Locale.toString.
            String language = "", country = "";
            if (locale != null) {
                language = locale.getLanguage();
                country = locale.toString();
            }
            String model = Build.MODEL;
            // The request itself sends only package, version code and sign, so the server must
            // rebuild the signed text from the common query parameters.
            String sign = buildSign(language, country, model, packageName, String.valueOf(versionCode));

            // 请求数据
            UpgradeService service = retrofit.create(UpgradeService.class);
            Map<String, Object> apkParams = new HashMap<>();
            apkParams.put("model", model);
            apkParams.put("language", language);
            apkParams.put("country", country);
            apkParams.put("apkVC", versionCode);
            apkParams.put("apkVN", versionName);
            apkParams.put("pkg", packageName);
            apkParams.put("sign", sign);

            service.getUpgradeMessage(packageName,versionCode,sign)
                    .enqueue(new ProtocolCallbackAdapter<UpgradeInfo>(this));

            return 0;
        }

        @Override
        public void onSuccess(UpgradeInfo data) {
            if (callback != null) {
                if (data != null) {
                    callback.onSuccess(data);
                } else {
                    callback.onError(-3, "not find the UpgradeInfo");
                }
            }
        }

        @Override
        public void onError(int statusCode, String errMsg) {
            if (callback != null) {
                callback.onError(statusCode, errMsg);
            }
        }
    }

    /**
     * Joins the non-null, non-empty params with '&' in the order given, then appends '&' and the
     * fixed key, and returns the lowercase MD5 hex. Skipped params leave no empty slot: ("a",
     * null, "", "b") signs "a&b&" followed by the key. If Md5Utils throws a RuntimeException, it
     * is logged and null is returned.
     */
    public static String buildSign(String... params) {
        StringBuilder uni = new StringBuilder();
        boolean ts = true;
        for (int i = 0; i < params.length; i++) {
            if (params[i] != null && params[i].length() != 0) {
                if (ts) {
                    ts = false;
                } else {
                    uni.append('&');
                }
                uni.append(params[i]);
            }
        }
        Logger.v("UpgradeManagerImpl", "sign = " + uni.toString());
        uni.append('&').append("YOUR_SIGN_KEY");

        String sign = null;
        try {
            sign = Md5Utils.md5Hex(uni.toString()).toLowerCase();
        } catch (RuntimeException ex) {
            Logger.exception(ex);
        }
        return sign;
    }

    /**
     * Holds the delegate through a WeakReference. isAlive lets work be skipped early, and each
     * call after collection does nothing.
     */
    static class WeakCallback<T> implements Callback<T> {

        private final WeakReference<Callback<T>> ref;

        public WeakCallback(Callback<T> delegate) {
            ref = new WeakReference<Callback<T>>(delegate);
        }

        public boolean isAlive() {
            return ref.get() != null;
        }

        @Override
        public void onSuccess(T data) {
            Callback<T> delegate = ref.get();
            if (delegate != null) {
                delegate.onSuccess(data);
            }
        }

        @Override
        public void onError(int err, String msg) {
            Callback<T> delegate = ref.get();
            if (delegate != null) {
                delegate.onError(err, msg);
            }
        }
    }
}

package com.ralsadex.mibc.library.stat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.Gson;
import com.ralsadex.base.TelephonyManagerUtil;

import java.util.Locale;

/**
 * A token registration for the push service: the Firebase token, its app id and who the device
 * and app are.
 */
public class FcmRegisterEntity {

    private String token;
    private String appId;
    private String packageName;
    private String versionName;
    private String uuid;
    private String language;
    private int sdkVersion;

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    public static class Builder {
        private final FcmRegisterEntity entity = new FcmRegisterEntity();

        public Builder token(String token) {
            entity.token = token;
            return this;
        }

        public Builder appId(String appId) {
            entity.appId = appId;
            return this;
        }

        /** The app and device values: package, version, the SDK's app uuid, language and API level. */
        public Builder extra(Context context) {
            entity.packageName = context.getPackageName();
            try {
                entity.versionName = context.getPackageManager().getPackageInfo(entity.packageName, 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                entity.versionName = "";
            }
            entity.uuid = TelephonyManagerUtil.uuid(context);
            entity.language = Locale.getDefault().getLanguage();
            entity.sdkVersion = Build.VERSION.SDK_INT;
            return this;
        }

        public FcmRegisterEntity build() {
            return entity;
        }
    }
}

/*
 * Retrofit declaration of a GET that sends the package name, APK version code and a sign value,
 * and returns UpgradeInfo wrapped in Protocol.
 */
package com.ralsalia.base.biz.impl;

import android.support.annotation.Keep;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import com.ralsalia.base.network.Protocol;

@Keep
public interface UpgradeService {

    @GET("api/v1/upgrade/apk")
    Call<Protocol<UpgradeInfo>> getUpgradeMessage(
            @Query("pkg") String pkg,
            @Query("apkVC") int versionCode,
            @Query("sign") String sign
    );
}

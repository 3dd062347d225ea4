/*
 * Retrofit declaration of a form-encoded POST that sends device identifiers, the package, the
 * model and a sign value, and returns a DeviceTokenResult. Each argument becomes a form field
 * named by its @Field.
 */
package com.ralsalia.base.biz.impl;

import android.support.annotation.Keep;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import com.ralsalia.base.network.Protocol;

@Keep
public interface DeviceService {
    @FormUrlEncoded
    @POST("valid")
    Call<Protocol<DeviceTokenResult>> getDeviceId(
            @Field("androidid") String androidId,
            @Field("mac") String mac,
            @Field("imei") String imei,
            @Field("pkg") String pkg,
            @Field("model") String model,
            @Field("sign") String sign
    );
}

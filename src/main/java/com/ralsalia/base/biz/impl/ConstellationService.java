/*
 * Retrofit declarations of the three GET calls ConstellationManagerImpl makes. Each reply is typed
 * Protocol<T>, which ProtocolCallbackAdapter turns into a plain Callback<T> result.
 */
package com.ralsalia.base.biz.impl;

import android.support.annotation.Keep;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import com.ralsalia.base.network.Protocol;

@Keep
public interface ConstellationService {

    /**
     * The constellation goes as holo here but as star in the other two calls. A null value is left
     * out of the URL.
     */
    @GET("horo")
    Call<Protocol<TodayFortune>> getConstellationFortuneByDate(
            @Query("date") String date,
            @Query("holo") String holo,
            @Query("lang") String lang
    );

    @GET("notif")
    Call<Protocol<PushResult>> getMessages(
            @Query("dev") String deviceId,
            @Query("star") String holo,
            @Query("date") String date,
            @Query("lang") String lang
    );

    /**
     * gender carries the Gender ordinal as a decimal string.
     */
    @GET("save")
    Call<Protocol<Protocol.Empty>> saveConstellationAndGender(
            @Query("dev") String deviceId,
            @Query("star") String holo,
            @Query("gender") String gender,
            @Query("lang") String lang
    );
}

package com.ralsalia.base.biz.impl;

import android.support.annotation.Keep;

import c.b.f;
import c.b.t;

import com.ralsalia.base.network.Protocol;

@Keep
public interface ConstellationService {

    /**
     * Keys must stay as written. The constellation goes as "holo" here but as "star" below.
     */
    @f(a = "horo")
    c.b_2<Protocol<TodayFortune>> getConstellationFortuneByDate(
            @t(a = "date") String date,
            @t(a = "holo") String holo,
            @t(a = "lang") String lang
    );

    @f(a = "notif")
    c.b_2<Protocol<PushResult>> getMessages(
            @t(a = "dev") String deviceId,
            @t(a = "star") String holo,
            @t(a = "date") String date,
            @t(a = "lang") String lang
    );

    /**
     * gender carries the Gender ordinal as a string, e.g. "2" for female.
     */
    @f(a = "save")
    c.b_2<Protocol<Protocol.Empty>> saveConstellationAndGender(
            @t(a = "dev") String deviceId,
            @t(a = "star") String holo,
            @t(a = "gender") String gender,
            @t(a = "lang") String lang
    );
}

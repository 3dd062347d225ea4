package com.ralsalia.base.biz.impl;

import android.support.annotation.Keep;

import c.b.e;
import c.b.o;

import com.ralsalia.base.network.Protocol;

@Keep
public interface DeviceService {
    /**
     * Each value is sent under the key in its annotation, so keep these keys as written.
     */
    @e
    @o(a = "valid")
    c.b_2<Protocol<DeviceTokenResult>> getDeviceId(
            @c.b.c_2(a = "androidid") String androidId,
            @c.b.c_2(a = "mac") String mac,
            @c.b.c_2(a = "imei") String imei,
            @c.b.c_2(a = "pkg") String pkg,
            @c.b.c_2(a = "model") String model,
            @c.b.c_2(a = "sign") String sign
    );
}

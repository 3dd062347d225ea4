package com.ralsalia.base.biz.impl;

import android.support.annotation.Keep;

import c.b.f;
import c.b.t;

import com.ralsalia.base.network.Protocol;

@Keep
public interface UpgradeService {

    /**
     * versionCode is sent as an int under the key "apkVC".
     */
    @f(a = "api/v1/upgrade/apk")
    c.b_2<Protocol<UpgradeFortune>> getUpgradeMessage(
            @t(a = "pkg") String pkg,
            @t(a = "apkVC") int versionCode,
            @t(a = "sign") String sign
    );
}

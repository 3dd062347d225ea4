package com.ralsalia.base.biz;

import com.ralsalia.base.biz.impl.UpgradeFortune;
import com.ralsalia.base.network.Callback;

public interface UpgradeChecker {
    /**
     * The result arrives only through the callback.
     */
    void checkUpgrade(Callback<UpgradeFortune> callback);
}

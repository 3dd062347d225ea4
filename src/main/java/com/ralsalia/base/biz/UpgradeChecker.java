/*
 * Starts an upgrade check whose UpgradeInfo result arrives through the callback.
 */
package com.ralsalia.base.biz;

import com.ralsalia.base.biz.impl.UpgradeInfo;
import com.ralsalia.base.network.Callback;

public interface UpgradeChecker {
    void checkUpgrade(Callback<UpgradeInfo> callback);
}

package com.ralsadex.mibc.common.library;

import com.calsario.sdk.Statistics;
import com.ralsadex.base.TelephonyManagerUtil;
import com.ralsadex.mibc.common.library.utils.DeviceInfoUtils;
import com.ralsadex.mibc.common.library.utils.Md5Utils;

/**
 * Device identifiers for the statistics header. Every caller has set Statistics.context first.
 */
public class TCommon {

    /**
     * Encodes an identifier for sending, so the raw value never leaves the device.
     */
    public static String encodeData(String data) {
        return Md5Utils.md5Hex(data);
    }

    public static String getEI() {
        return DeviceInfoUtils.getImei(Statistics.context);
    }

    /**
     * The app UUID that the push SDK keeps in its preferences.
     */
    public static String getUUID() {
        return TelephonyManagerUtil.uuid(Statistics.context);
    }
}

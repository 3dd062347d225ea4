/*
 * Response body of the device-id request; deviceId holds the returned id.
 */
package com.ralsalia.base.biz.impl;

import android.support.annotation.Keep;

@Keep
public class DeviceTokenResult {

    public String deviceId;

}

/*
 * Supplies a device id that may not exist yet; callers block in waitReady, then check isReady.
 */
package com.ralsalia.base.biz;

public interface DeviceIdProvider {

    String getDeviceId();

    boolean isReady();

    void waitReady(long timeoutMs) throws InterruptedException;
}

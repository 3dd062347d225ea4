/*
 * Receives a whole response envelope on success, or an error code and message.
 */
package com.ralsalia.base.network;

public interface ProtocolCallback<T> {

    void onSuccess(Protocol<T> protocol);

    void onError(int err, String msg);
}

/*
 * Receives an unwrapped result on success, or an error code and message.
 */
package com.ralsalia.base.network;

/**
 * 后台异步情况时, 需要包装的回调接口
 */
public interface Callback<T> {

    void onSuccess(T data);

    void onError(int err, String msg);
}

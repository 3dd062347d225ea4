/*
 * Connects the envelope callbacks of BaseProtocolCallback to a plain Callback. The adapter
 * forwards each call to an inner ProtocolCallbackDelegate, which on success passes on only the
 * envelope's data and leaves code and msg out. A null Callback is accepted, and results are then
 * dropped.
 */
package com.ralsalia.base.network;

/**
 * 基本协议接口, 处理{data, msg, code}
 */
public class ProtocolCallbackAdapter<T> extends BaseProtocolCallback<T> {

    private final ProtocolCallback<T> delegate;

    public ProtocolCallbackAdapter(Callback<T> delegate) {
        this.delegate = new ProtocolCallbackDelegate<T>(delegate);
    }

    @Override
    public void onSuccess(Protocol<T> protocol) {
        if (delegate != null) {
            delegate.onSuccess(protocol);
        }
    }

    @Override
    public void onError(int err, String msg) {
        if (delegate != null) {
            delegate.onError(err, msg);
        }
    }

    static class ProtocolCallbackDelegate<E> implements ProtocolCallback<E> {

        final Callback<E> callback;

        public ProtocolCallbackDelegate(Callback<E> callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(Protocol<E> protocol) {
            if (callback != null) {
                // Passes data on unchecked, so a missing payload reaches the callback as null.
                callback.onSuccess(protocol.data);
            }
        }

        @Override
        public void onError(int err, String msg) {
            if (callback != null) {
                callback.onError(err, msg);
            }
        }
    }
}

package com.ralsalia.base.network;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit callback for a {code, msg, data} answer: code SUCCESS is handed to onSuccess; an HTTP
 * error (its status), a protocol error (its code) and a failed call (FAILURE) go to onError.
 */
public abstract class BaseProtocolCallback<T> implements Callback<Protocol<T>> {

    public static final int SUCCESS = 0;
    public static final int FAILURE = -2;

    public abstract void onSuccess(Protocol<T> protocol);

    public abstract void onError(int err, String msg);

    @Override
    public void onResponse(Call<Protocol<T>> call, Response<Protocol<T>> response) {
        Protocol<T> protocol = response.body();
        if (!response.isSuccessful() || protocol == null) {
            onError(response.code(), response.message());
        } else if (protocol.code != SUCCESS) {
            onError(protocol.code, protocol.msg);
        } else {
            onSuccess(protocol);
        }
    }

    @Override
    public void onFailure(Call<Protocol<T>> call, Throwable t) {
        onError(FAILURE, String.valueOf(t));
    }
}

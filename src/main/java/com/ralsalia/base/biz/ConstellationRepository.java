/*
 * Declares asynchronous fortune and push operations whose results arrive through callbacks rather
 * than return values.
 */
package com.ralsalia.base.biz;

import com.ralsalia.base.network.Callback;

import java.util.List;

public interface ConstellationRepository {

    /**
     * Push results use this own callback type: a message list, or an error code with a message.
     */
    interface PushCallback {
        void onPushMessages(List<ConstellationPush> messages);

        void onError(int errorCode, String errorMsg);
    }

    void fetchTodayFortune(Callback<ConstellationFortune> callback);

    // 上报接口不需要 Callback，但可以在内部处理
    void setConstellationAndGender(int constellationId, Gender gender);

    void fetchPushMessages(PushCallback callback);
}

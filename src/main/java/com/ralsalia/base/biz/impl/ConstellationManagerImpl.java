/*
 * Implements the repository by running each request in an AsyncTask. doInBackground checks the
 * network and waits up to 10 seconds for the device id, then enqueues a service call whose
 * callback delivers the outcome. Status 0 means the request was queued or already answered, and
 * for saving also that it was skipped offline. -1 means the device id timed out, -5 means
 * interruption, cancellation or a dropped caller, and -6 means no network. -3 means the
 * constellation is missing from the list. A fortune list is cached with the day it was requested
 * for, so later calls that day skip the network. Callers are held weakly and get nothing once
 * collected.
 */
package com.ralsalia.base.biz.impl;

import android.content.Context;
import android.os.AsyncTask;

import com.common.base.log.Logger;
import com.common.base.net.NetworkMonitor;
import com.common.base.util.CollectionUtils;
import com.ralsalia.base.biz.ConstellationFortune;
import com.ralsalia.base.biz.ConstellationRepository;
import com.ralsalia.base.biz.ConstellationRepository.PushCallback;
import com.ralsalia.base.biz.ConstellationSettings;
import com.ralsalia.base.biz.DeviceIdProvider;
import com.ralsalia.base.biz.Gender;
import com.ralsalia.base.network.Callback;
import com.ralsalia.base.network.NetworkClient;
import com.ralsalia.base.network.Protocol;
import com.ralsalia.base.network.ProtocolCallbackAdapter;
import com.ralsalia.base.util.DeviceUtils;
import com.ralsalia.base.util.LooperManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public class ConstellationManagerImpl implements ConstellationRepository {

    /**
     * Holds the caller weakly so a pending task does not keep it alive; calls made after it is
     * collected are dropped.
     */
    static class WeakCallback<T> implements Callback<T> {

        private final WeakReference<Callback<T>> callbackRef;

        public WeakCallback(Callback<T> callback) {
            this.callbackRef = new WeakReference<>(callback);
        }

        /**
         * Lets a task stop before sending a request whose answer no one would receive.
         */
        public boolean hasCallback() {
            Callback<T> callback = callbackRef.get();
            return callback != null;
        }

        @Override
        public void onSuccess(T result) {
            Callback<T> callback = callbackRef.get();
            if (callback != null) {
                callback.onSuccess(result);
            }
        }

        @Override
        public void onError(int error, String errMsg) {
            Callback<T> callback = callbackRef.get();
            if (callback != null) {
                callback.onError(error, errMsg);
            }
        }
    }

    private final Context appContext;

    private final ConstellationSettings settings;

    private final DeviceIdProvider deviceIdProvider;

    /**
     * Written from the network callback and read on task threads. Once a non-empty list is stored,
     * later fetches on the day it was requested for (cachedDay, yyyyMMdd) are answered from it
     * without a request.
     */
    private final AtomicReference<TodayFortune> cachedFortune;

    /**
     * yyyyMMdd of the day the cached list was requested for; null until the first non-empty
     * response.
     */
    private volatile String cachedDay;

    public ConstellationManagerImpl(Context context, DeviceIdProvider deviceIdProvider, ConstellationSettings settings) {
        this.appContext = context;
        this.deviceIdProvider = deviceIdProvider;
        this.settings = settings;
        this.cachedFortune = new AtomicReference<>(null);
    }

    /**
     * Settings are stored first because SaveConstellationTask reads them in its constructor. The
     * upload therefore sends the values as of this call.
     */
    @Override
    public void setConstellationAndGender(int constellationId, Gender gender) {
        settings.setConstellation(constellationId);
        settings.setGender(gender);
        new SaveConstellationTask().execute();
    }

    @Override
    public void fetchTodayFortune(Callback<ConstellationFortune> callback) {
        // execute() uses AsyncTask's default executor, which runs tasks one at a time, so a task
        // waiting for the device id delays the ones queued after it.
        new FortuneTask(callback).execute();
    }

    @Override
    public void fetchPushMessages(PushCallback callback) {
        new PushMessagesTask(callback).execute();
    }

    private Runnable fetchTask;

    /**
     * On any state other than NetworkNotReachable it unregisters itself before posting, so it
     * fires at most once per registration, then posts fetchTask to the looper named io.
     */
    private NetworkMonitor.NetworkListener connectionListener = new NetworkMonitor.NetworkListener() {
        @Override
        public void onNetworkChanged(NetworkMonitor.NetworkState connectType) {
            if (!connectType.equals(NetworkMonitor.NetworkState.NetworkNotReachable)) {
                NetworkMonitor.getInstance().removeListener(this);
                LooperManager.getInstance().postToLooper("io", fetchTask);
            }
        }
    };

    private void setNetworkUnavailable(boolean networkUnavailable) {
        // Do nothing here
    }

    /**
     * Uploads constellation and gender; the caller gets no result, success or failure.
     */
    private class SaveConstellationTask extends AsyncTask<Void, Void, Integer> {

        private final int constellationId;

        private final Gender gender;

        public SaveConstellationTask() {
            // Snapshotted on the calling thread at construction, before the task runs.
            constellationId = settings.getConstellation();
            gender = settings.getGender();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // onPostExecute is not overridden, so this status is not reported anywhere.
            return doSave();
        }

        private void onSaveError(int error) {
            setNetworkUnavailable(error == -6);
        }

        protected Integer doSave(Void... params) {
            try {
                // Blocks this background thread for up to 10000 ms. A timeout shows up as
                // isReady() still being false afterwards.
                deviceIdProvider.waitReady(10000);
                if (!deviceIdProvider.isReady()) {
                    Logger.e("ConstellationManagerImpl", "device uuid not ready! time out!");
                    return -1;
                }
            } catch (InterruptedException e) {
                Logger.logException(e);
                Logger.e("ConstellationManagerImpl", "device uuid not ready!");
                return -5;
            }

            // Offline returns 0, the same as a sent request, so the upload is simply skipped.
            if (!NetworkMonitor.getInstance().isConnected()) {
                setNetworkUnavailable(true);
                return 0;
            }

            String deviceId = deviceIdProvider.getDeviceId();

            Locale locale = DeviceUtils.getLocale(appContext);
            String lang = "";
            // Language "en" with country "US" gives "en_US", and with no country just "en". A null
            // locale leaves "".
            if (locale != null) {
                lang = !locale.getCountry().isEmpty()
                        ? String.format("%s_%s", locale.getLanguage(), locale.getCountry())
                        : locale.getLanguage();
            }

            String hid = String.valueOf(constellationId);
            // Gender goes as its ordinal: unknown 0, male 1, female 2, androgyne 3.
            String sex = String.valueOf(gender.ordinal());

            // enqueue sends asynchronously, so the 0 below only means the request was queued; a
            // later failure goes to onSaveError.
            NetworkClient.createService(ConstellationService.class)
                    .saveConstellationAndGender(deviceId, hid, sex, lang)
                    .enqueue(new ProtocolCallbackAdapter<Protocol.Empty>(new Callback<Protocol.Empty>() {
                        @Override
                        public void onSuccess(Protocol.Empty result) {
                            // do nothing
                        }

                        @Override
                        public void onError(int error, String errMsg) {
                            onSaveError(error);
                        }
                    }));
            return 0;
        }
    }

    private class FortuneTask extends AsyncTask<Void, Void, Integer> implements
            Callback<TodayFortune> {

        /**
         * Used both from the background thread on a cache hit and from the network callback below.
         */
        private final WeakCallback<ConstellationFortune> callbackRef;

        /**
         * The day requested, kept with the list it brings.
         */
        private String date;

        public FortuneTask(Callback<ConstellationFortune> callback) {
            callbackRef = new WeakCallback<>(callback);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return fetchFortune();
        }

        @Override
        protected void onPostExecute(Integer status) {
            handleResult(status);
        }

        /**
         * Only nonzero statuses are reported, since 0 means the result was or will be delivered
         * elsewhere. A cancelled task reports -5 whatever fetchFortune returned.
         */
        protected void handleResult(Integer status) {
            super.onPostExecute(status);

            int finalStatus = isCancelled() ? -5 : status;
            if (finalStatus != 0) {
                callbackRef.onError(finalStatus, null);
            }
        }

        protected Integer fetchFortune(Void... params) {
            int constellationId = settings.getConstellation();
            TodayFortune data = cachedFortune.get();
            // A list cached for an earlier day is ignored once the yyyyMMdd of today no longer
            // matches cachedDay, so the request goes out again.
            if (data != null && !new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()).equals(cachedDay)) {
                // fetched for an earlier day: today's fortune is requested
                data = null;
            }
            if (data != null) {
                // On a cache hit the callback runs here on the background thread.
                ConstellationFortune fortune = data.getFortuneByConstellation(constellationId);
                if (fortune != null) {
                    callbackRef.onSuccess(fortune);
                } else {
                    callbackRef.onError(
                            -3,
                            "not find the constellation fortune: " + constellationId
                    );
                }
                // Returns 0 even after reporting -3, so handleResult adds no second error.
                return 0;
            }

            // The network check comes before the device-id wait, so offline calls fail with -6 at
            // once.
            if (!NetworkMonitor.getInstance().isConnected()) {
                return -6;
            }

            try {
                deviceIdProvider.waitReady(10000);
                if (!deviceIdProvider.isReady()) {
                    Logger.e("ConstellationManagerImpl", "device uuid not ready! time out!");
                    return -1;
                }
            } catch (InterruptedException e) {
                Logger.logException(e);
                Logger.e("ConstellationManagerImpl", "device uuid not ready!");
                return -5;
            }

            // Checked after the wait of up to 10 s, so no request is sent for a caller that has
            // been collected meanwhile.
            if (!callbackRef.hasCallback()) {
                Logger.e("ConstellationManagerImpl", "already cancelled loadTodayConstellationFortune!");
                return -5;
            }

            Date currentDate = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
            // Kept in the field so onSuccess tags the cache with the day asked for, not the day
            // the answer arrives.
            date = sdf.format(currentDate);

            Locale locale = DeviceUtils.getLocale(appContext);
            String lang = "";
            if (locale != null) {
                lang = !locale.getCountry().isEmpty()
                        ? String.format("%s_%s", locale.getLanguage(), locale.getCountry())
                        : locale.getLanguage();
            }

            // No constellation set sends null, and Retrofit leaves a null @Query value out of the
            // URL. The reply is then looked up with id 0, which TodayFortune maps to its
            // defaultConstellationId.
            String hid = constellationId != ConstellationFortune.CONSTELLATION_INVALID ? String.valueOf(constellationId) : null;

            NetworkClient.createService(ConstellationService.class)
                    .getConstellationFortuneByDate(date, hid, lang)
                    .enqueue(new ProtocolCallbackAdapter<TodayFortune>(this));

            return 0;
        }

        @Override
        public void onSuccess(TodayFortune result) {
            // Only a non-empty list is cached, so an empty reply leads to a fresh request on the
            // next call.
            if (!CollectionUtils.isEmpty(result.fortunes)) {
                cachedFortune.set(result);
                cachedDay = date;
            }
            // The constellation is read again, so a change made while the request was in flight
            // picks from the new value.
            int constellationId = settings.getConstellation();
            ConstellationFortune fortune = result.getFortuneByConstellation(constellationId);
            if (fortune != null) {
                callbackRef.onSuccess(fortune);
            } else {
                callbackRef.onError(
                        -3,
                        "not find the constellation fortune: " + constellationId
                );
            }
        }

        @Override
        public void onError(int error, String errMsg) {
            callbackRef.onError(error, errMsg);
        }
    }

    /**
     * Fetches today's push messages in the same way as FortuneTask, holding the caller in a plain
     * WeakReference and caching nothing.
     */
    private class PushMessagesTask extends AsyncTask<Void, Void, Integer> implements
            Callback<PushResult> {

        private final WeakReference<PushCallback> callbackRef;

        public PushMessagesTask(PushCallback callback) {
            callbackRef = new WeakReference<>(callback);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return fetchPushMessages();
        }

        @Override
        protected void onPostExecute(Integer status) {
            handleResult(status);
        }

        /**
         * Cancellation turns any status into -5. Nothing is reported when the caller has been
         * collected.
         */
        protected void handleResult(Integer status) {
            super.onPostExecute(status);

            PushCallback callback = callbackRef.get();
            if (callback != null) {
                int finalStatus = isCancelled() ? -5 : status;
                if (finalStatus != 0) {
                    callback.onError(finalStatus, null);
                }
            }
        }

        protected Integer fetchPushMessages(Void... params) {
            int constellationId = settings.getConstellation();
            // With no constellation set, the caller gets a null list rather than an error and
            // nothing is sent.
            if (constellationId == ConstellationFortune.CONSTELLATION_INVALID) {
                Logger.e("ConstellationManagerImpl", "constellation id invalid!");
                PushCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onPushMessages(null);
                }
                return 0;
            }

            if (!NetworkMonitor.getInstance().isConnected()) {
                return -6;
            }

            try {
                deviceIdProvider.waitReady(10000);
                if (!deviceIdProvider.isReady()) {
                    Logger.e("ConstellationManagerImpl", "device uuid not ready! time out!");
                    return -1;
                }
            } catch (InterruptedException e) {
                Logger.logException(e);
                Logger.e("ConstellationManagerImpl", "device uuid not ready!");
                return -5;
            }

            PushCallback callback = callbackRef.get();
            if (callback == null) {
                Logger.e("ConstellationManagerImpl", "already cancelled fetchPushMessages!");
                return -5;
            }

            Date currentDate = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
            String date = sdf.format(currentDate);

            Locale locale = DeviceUtils.getLocale(appContext);
            String lang = "";
            if (locale != null) {
                lang = !locale.getCountry().isEmpty()
                        ? String.format("%s_%s", locale.getLanguage(), locale.getCountry())
                        : locale.getLanguage();
            }

            String deviceId = deviceIdProvider.getDeviceId();
            // Always a number here, because the invalid id returned earlier.
            String hid = String.valueOf(constellationId);

            NetworkClient.createService(ConstellationService.class)
                    .getMessages(deviceId, hid, date, lang)
                    .enqueue(new ProtocolCallbackAdapter<PushResult>(this));

            return 0;
        }

        @Override
        public void onSuccess(PushResult result) {
            PushCallback callback = callbackRef.get();
            if (callback != null) {
                // The list is handed over as received, with no filtering.
                callback.onPushMessages(result.messages);
            }
        }

        @Override
        public void onError(int error, String errMsg) {
            PushCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onError(error, errMsg);
            }
        }
    }
}

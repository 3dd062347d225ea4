/*
 * Checks for a newer app version and shows an upgrade prompt over the current activity. A stored
 * check-open type gates fetching: 1 fetches at once, 2 fetches only after two days since the last
 * prompt, and other values skip. The shared callback compares version codes and shows the dialog
 * through ActivityTracker. The static dialog and pendingInfo fields let handleUpgrade re-show a
 * dialog that is already up.
 */
package com.ralsalia.calendar.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.common.base.log.Logger;
import com.ralsalia.base.biz.ConstellationManager;
import com.ralsalia.base.biz.impl.UpgradeInfo;
import com.ralsalia.base.network.Callback;
import com.ralsalia.base.util.AppInfoUtils;
import com.ralsalia.base.util.BaseApplication;
import com.ralsalia.calendar.eventcolor.EventColorDialogs;

public class UpgradeUtil {
    private static AlertDialog dialog;
    private static UpgradeInfo pendingInfo;
    /**
     * Null info or a version code that is not higher is ignored. Example: with 10 installed,
     * fetched 11 shows the dialog and fetched 10 does nothing.
     */
    private static Callback<UpgradeInfo> callback = new Callback<UpgradeInfo>() {
        @Override
        public void onSuccess(UpgradeInfo info) {
            if (null != info) {
                int currVerCode = AppInfoUtils.getVersionCode(BaseApplication
                        .getInstance().getAppContext());
                int newVerCode = info.getVersionCode();
                if (newVerCode > currVerCode) {
                    showUpgradeDialog(info);
                }
            }
        }

        @Override
        public void onError(int code, String msg) {
            // A null message is logged as an empty string.
            Logger.warn("UpgradeUtil", null == msg ? "" : msg);
        }
    };

    /**
     * The switch has no default, so type 0 or any other value does nothing.
     */
    public static void checkUpgrade() {
        /**
         * 0: no check | 1: never checked | 2: checked before
         */
        switch (ConstellationManager.getInstance().getSettings().getUpgradeDialogCheckOpenType()) {
            case 1:
                fetchVersionInfo();
                break;
            case 2:
                if (isCheckDue()) {
                    fetchVersionInfo();
                }
                break;
        }
    }

    private static void fetchVersionInfo() {
        ConstellationManager.getInstance().getUpgradeChecker()
                .checkUpgrade(callback);
    }

    public static void applyUpgradeState() {
        // Type 2 is never overwritten here; any other type is recomputed.
        if (2 != ConstellationManager
                .getInstance().getSettings().getUpgradeDialogCheckOpenType())
            ConstellationManager
                    .getInstance()
                    .getSettings()
                    .setUpgradeDialogCheckOpenType(getUpgradeState());
    }

    /**
     * Consumes the reset flag: a reset yields 0 once and clears the flag. After that the result is
     * 1 if no prompt was ever stamped (timestamp 0), otherwise 2.
     */
    public static int getUpgradeState() {
        int state = 0;
        boolean isReset = ConstellationManager.getInstance().getSettings()
                .isUpgradeStateReset();
        long lastTimeStamp = ConstellationManager.getInstance().getSettings()
                .getUpgradeTimestamp(); // time stamp of last check
        if (isReset) {
            ConstellationManager.getInstance().getSettings()
                    .setUpgradeStateReset(false);
        } else {
            state = (0 == lastTimeStamp) ? 1 : 2;
        }
        return state;
    }

    public static boolean isCheckDue() {
        long lastTimeStamp = ConstellationManager.getInstance().getSettings()
                .getUpgradeTimestamp(); // time stamp of last check
        // 172,800,000 ms is 2 × 86,400,000. A timestamp of 0 makes the difference huge, so the
        // check is always due.
        return (System.currentTimeMillis() - lastTimeStamp) >= 172800000L; // 2 days
    }

    private static void showUpgradeDialog(UpgradeInfo info) {
        final Activity activity = ActivityTracker.getCurrentActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // The timestamp and pendingInfo are set only after the activity check passes, so a skipped
        // prompt leaves the two-day window unchanged.
        pendingInfo = info;
        ConstellationManager.getInstance().getSettings()
                .setUpgradeTimestamp(System.currentTimeMillis());
        // A failure while showing is logged, and dialog keeps its previous value.
        try {
            dialog = EventColorDialogs.showUpgradeDialog(activity, new EventColorDialogs.DialogListener() {
                @Override
                public void onLeftClick() {
                    // Either button sets type 2, so later checks wait out the two-day interval.
                    ConstellationManager.getInstance().getSettings().setUpgradeDialogCheckOpenType(2);
                }

                @Override
                public void onRightClick() {
                    ConstellationManager.getInstance().getSettings().setUpgradeDialogCheckOpenType(2);
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ralsalia.calendar")));
                }
            });
        } catch (Exception e) {
            Logger.error("UpgradeUtil", e);
        }
    }

    /**
     * A dialog that is showing is rebuilt rather than fetched again.
     */
    public static void handleUpgrade() {
        if (!UpgradeUtil.isDialogShowing()) {
            UpgradeUtil.checkUpgrade();
        } else {
            UpgradeUtil.redisplayDialog();
        }
    }

    /**
     * The field is cleared only when the dialog was showing.
     */
    public static void dismissDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            Logger.error("UpgradeUtil", e);
        }
    }

    public static boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Rebuilds from pendingInfo against the current tracked activity, which may differ from the
     * one that first showed it.
     */
    public static void redisplayDialog() {
        UpgradeUtil.dismissDialog();
        UpgradeUtil.showUpgradeDialog(pendingInfo);
    }



}

/*
 * Keeps the user's constellation and gender in memory, backed by Prefs, plus flags that are read
 * and written straight through Prefs on each call. loadSettings must run once after construction
 * to fill the two cached fields. Until then they hold CONSTELLATION_INVALID and Gender.unknown.
 * The setters for that pair write to Prefs only when the value changes, while the other flags have
 * no cache. Each Prefs.get passes its default, so an unset key yields that default.
 */
package com.ralsalia.base.biz;

import android.content.Context;
import android.text.TextUtils;

import com.common.base.log.Logger;
import com.common.base.util.Prefs;
import com.ralsalia.base.util.ResourceUtils;

public class ConstellationSettings {

    /**
     * Held for the object's whole life; ConstellationManager passes the application context.
     */
    private final Context context;

    private Gender gender = Gender.unknown;

    private int constellation = ConstellationFortune.CONSTELLATION_INVALID;

    ConstellationSettings(Context context) {
        this.context = context;
    }

    /**
     * A stored name that is no Gender constant makes valueOf throw. The exception is logged and
     * gender keeps its current value.
     */
    void loadSettings() {
        constellation = Prefs.get(context, "user_constellation",  ConstellationFortune.CONSTELLATION_INVALID);
        String genderName = Prefs.get(context, "user_gender",  null);
        // A missing or empty stored name maps to unknown.
        if (TextUtils.isEmpty(genderName)) {
            gender = Gender.unknown;
        } else {
            try {
                gender = Gender.valueOf(genderName);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    public Gender getGender() {
        return gender;
    }

    /**
     * equals is called on the current value, so passing null reaches gender.toString() and throws.
     */
    public void setGender(Gender gender) {
        if (!this.gender.equals(gender)) {
            this.gender = gender;
            // Stored as the constant's name, which loadSettings turns back with Gender.valueOf.
            Prefs.put(context, "user_gender", gender.toString());
        }
    }

    public int getConstellation() {
        return constellation;
    }

    /**
     * Any int is stored; nothing here checks it against the constellation constants.
     */
    public void setConstellation(int constellation) {
        if (this.constellation != constellation) {
            this.constellation = constellation;
            Prefs.put(context, "user_constellation", constellation);
        }
    }

    public void setShowMoreMenu(boolean show) {
        Prefs.put(context, "show_more_menu", show);
    }

    /**
     * Defaults differ by flag: true for the more menu, both category tips, the privacy dialog and
     * first open; false for constell_enable and data collection.
     */
    public boolean isShowMoreMenu() {
        return Prefs.get(context, "show_more_menu",  true);
    }

    public void setConstellEnable(boolean enable) {
        Prefs.put(context, "constell_enable", enable);
    }

    public boolean isConstellEnable() {
        return Prefs.get(context, "constell_enable",  false);
    }

    /**
     * Only the language code is compared, ignoring case. For example "EN" passes, "fr" fails, and
     * a null or empty value gives false.
     */
    public boolean isSupportedLanguage() {
        String lang = ResourceUtils.getLanguage(context);
        boolean result = !TextUtils.isEmpty(lang)
                && (lang.equalsIgnoreCase("en")
                || lang.equalsIgnoreCase("es")
                || lang.equalsIgnoreCase("ru"));
        return result;
    }

    public void setShowCategoryTipsInMoreMenu(boolean show) {
        Prefs.put(context, "show_category_tips_in_more_menu", show);
    }

    public boolean isShowCategoryTipsInMoreMenu() {
        return Prefs.get(context, "show_category_tips_in_more_menu",  true);
    }

    public void setShowCategoryTipsInEditView(boolean show) {
        Prefs.put(context, "show_category_tips_in_edit_view", show);
    }

    public boolean isShowCategoryTipsInEditView() {
        return Prefs.get(context, "show_category_tips_in_edit_view",  true);
    }

    public boolean isOpenPrivacyDialog() {
        return Prefs.get(context, "open_privacy_dialog",  true);
    }

    public void setOpenPrivacyDialog(boolean open) {
        Prefs.put(context, "open_privacy_dialog", open);
    }

    public boolean isCollectDataEnable() {
        return Prefs.get(context, "collect_data_enable",  false);
    }

    public void setCollectDataEnable(boolean open) {
        Prefs.put(context, "collect_data_enable", open);
    }

    public void setUpgradeTimestamp(long timestamp) {
        Prefs.put(context, "upgrade_timestamp", timestamp);
    }

    /**
     * 0 when no upgrade time has been stored yet.
     */
    public long getUpgradeTimestamp() {
        return Prefs.get(context, "upgrade_timestamp", 0L);
    }

    public void setFirstOpen(boolean isFirstOpen) {
        Prefs.put(context, "first_open", isFirstOpen);
    }

    public boolean isFirstOpen() {
        return Prefs.get(context, "first_open",  true);
    }

    public void setUpgradeDialogCheckOpenType(int type) {
        Prefs.put(context, "upgrade_dialog_check_open_type", type);
    }

    /**
     * Set to make the next upgrade-state computation give 0 (no check) once.
     */
    public void setUpgradeStateReset(boolean reset) {
        Prefs.put(context, "upgrade_state_reset", reset);
    }

    public boolean isUpgradeStateReset() {
        return Prefs.get(context, "upgrade_state_reset", false);
    }

    /**
     * 0 when no type has been stored.
     */
    public int getUpgradeDialogCheckOpenType() {
        return Prefs.get(context, "upgrade_dialog_check_open_type", 0);
    }

    public void setClearRemindEnabled(boolean enabled) {
        Prefs.put(context, "clear_remind_enabled", enabled);
    }

    public void setClearRemindPending(boolean pending) {
        Prefs.put(context, "clear_remind_pending", pending);
    }
}

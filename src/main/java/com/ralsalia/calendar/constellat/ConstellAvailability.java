/*
 * Reports whether the constellation feature may be shown: the channel must pass
 * ChannelUtils.isGpChannel, and the ConstellationManager settings must have the feature enabled
 * and the language supported.
 */
package com.ralsalia.calendar.constellat;

import android.content.Context;

import com.ralsalia.base.biz.ConstellationManager;
import com.ralsalia.base.util.ChannelUtils;

public class ConstellAvailability {
    public static boolean isAvailable(Context context){
        return ChannelUtils.isGpChannel(context) &&
                ConstellationManager.getInstance().getSettings().isConstellEnable() &&
                ConstellationManager.getInstance().getSettings().isSupportedLanguage();
    }
}

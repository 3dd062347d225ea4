/*
 * Returns the SIM's ISO country code from TelephonyManager, falling back to the default locale's
 * country when the SIM gives null or an empty string.
 */
package com.ralsalia.base.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class CountryUtils {

    public static String getCountryCode(Context context){
        TelephonyManager systemService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = systemService.getSimCountryIso();
        if (countryCode == null || countryCode.isEmpty()) {
            countryCode = Locale.getDefault().getCountry();
        }
        return countryCode;
    }

}

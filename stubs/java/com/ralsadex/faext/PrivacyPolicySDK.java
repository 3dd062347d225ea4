package com.ralsadex.faext;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Stand-in for the maker's policy-pages SDK (it shows the maker's hosted terms and privacy pages,
 * which no machine here reaches). It opens the page for the terms, or the privacy policy for a
 * country, with ACTION_VIEW.
 */
public class PrivacyPolicySDK {

    private static final String BASE_URL = "https://policy.example/";
    private static final PrivacyPolicySDK instance = new PrivacyPolicySDK();

    public static PrivacyPolicySDK getInstance() {
        return instance;
    }

    /**
     * @param toolbarColor the colour of the page's tool bar, which a browser view does not use
     */
    public void openTermsAndCondition(Context context, int toolbarColor) {
        open(context, Uri.parse(BASE_URL + "terms"));
    }

    /**
     * @param countryCode the country whose policy is shown; null for the default policy
     */
    public void openPrivacyPolicy(Context context, int toolbarColor, String countryCode) {
        Uri.Builder uri = Uri.parse(BASE_URL + "privacy").buildUpon();
        if (!TextUtils.isEmpty(countryCode)) {
            uri.appendQueryParameter("country", countryCode);
        }
        open(context, uri.build());
    }

    private void open(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

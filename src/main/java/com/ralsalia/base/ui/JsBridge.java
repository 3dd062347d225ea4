/*
 * Exposes the device language, read through ResourceUtils, to page JavaScript as a
 * JavascriptInterface method.
 */
package com.ralsalia.base.ui;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.ralsalia.base.util.ResourceUtils;

public class JsBridge {

    private Context context;

    public JsBridge(Context context) {
        this.context = context;
    }
    @JavascriptInterface
    public String getSystemLanguage() {
        return ResourceUtils.getLanguage(context);
    }
}

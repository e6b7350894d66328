/*
 * Stand-in for android-browser-helper's TwaLauncher, which no registry here serves. It picks the
 * browser (the one given, or the default Custom Tabs browser) and opens a URL in it with a VIEW
 * intent. It opens no Custom Tabs session, so the callback it is handed gets no events.
 */
package com.google.androidbrowserhelper.trusted;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;

public class TwaLauncher {
    private final Context context;
    private final String providerPackage;

    public TwaLauncher(Context context) {
        this(context, CustomTabsClient.getPackageName(context, null));
    }

    public TwaLauncher(Context context, String providerPackage) {
        this.context = context;
        this.providerPackage = providerPackage;
    }

    /** The browser that launch() opens, or null when none was found and the system chooses. */
    public String getProviderPackage() {
        return providerPackage;
    }

    public void launch(Uri url, CustomTabsCallback callback) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, url).setPackage(providerPackage));
    }
}

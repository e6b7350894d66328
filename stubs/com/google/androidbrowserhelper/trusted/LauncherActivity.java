/*
 * Stand-in for android-browser-helper's LauncherActivity, which no registry here serves. It holds
 * only what GameLauncherActivity calls or overrides: onCreate opens getLaunchingUrl() in the
 * browser that createTwaLauncher() picks, unless shouldLaunchImmediately() says no.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;

public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldLaunchImmediately()) {
            createTwaLauncher().launch(getLaunchingUrl(), getCustomTabsCallback());
        }
    }

    protected boolean shouldLaunchImmediately() {
        return true;
    }

    protected TwaLauncher createTwaLauncher() {
        return new TwaLauncher(this);
    }

    protected CustomTabsCallback getCustomTabsCallback() {
        return null;
    }

    protected Uri getLaunchingUrl() {
        return getIntent().getData();
    }
}

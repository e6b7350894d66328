/*
 * Opens the game in a trusted web activity and carries a VK sign-in round trip through an external
 * browser. A start link is parsed, its attempt id, time and browser are committed to private
 * preferences, and the browser is sent to the sign-in start page while this activity finishes
 * without opening the game. A later return link is accepted only if it matches that stored attempt
 * within five minutes. Its id and code then reach the game in the URL fragment, and the game
 * reopens in the browser recorded at start. Error links and links that fail validation reach the
 * game as an error fragment.
 */
package ru.norvotor.android.a0;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsCallback;

import com.google.androidbrowserhelper.trusted.LauncherActivity;
import com.google.androidbrowserhelper.trusted.TwaLauncher;

public final class GameLauncherActivity extends LauncherActivity {
    /**
     * Game URL for the current version; onCreate may append one fragment with the sign-in result
     * or error before the base class reads it through getLaunchingUrl.
     */
    private String launchUrl;
    /**
     * Parsed start link, set only when this launch must hand off to the external browser instead
     * of opening the game.
     */
    private LaunchPolicy.Incoming external;
    /**
     * Browser package forced for a return launch; null lets TwaLauncher choose its default
     * provider.
     */
    private String forcedProvider;
    private boolean launchImmediately = true;

    /**
     * One preferences file holds the provider last used ("browser") and the pending attempt (its
     * id, creation time and browser).
     */
    private SharedPreferences preferences() {
        return getSharedPreferences("android-auth-v1", MODE_PRIVATE);
    }

    @Override
    protected boolean shouldLaunchImmediately() { return launchImmediately; }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        launchUrl = LaunchPolicy.launchUrl("production", "0.1.6");
        var intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            try {
                var incoming = LaunchPolicy.parse(intent.getDataString(), "production");
                var preferences = preferences();
                if ("start".equals(incoming.mode)) {
                    external = incoming;
                    // Holds back the base class's own launch, since this activity finishes after
                    // handing off to the browser.
                    launchImmediately = false;
                } else if ("return".equals(incoming.mode)) {
                    // Rejects the return unless its id equals the stored attempt and the attempt
                    // is under five minutes old; absent values read as "" and 0, which never
                    // match.
                    if (!LaunchPolicy.pendingMatches(
                            preferences.getString("attempt", ""),
                            preferences.getLong("createdAt", 0),
                            System.currentTimeMillis(),
                            incoming.id)
                    ) throw new IllegalArgumentException("attempt");
                    forcedProvider = preferences.getString("attemptBrowser", "");
                    // Throws NameNotFoundException if the recorded browser is no longer installed,
                    // which lands in the catch below.
                    getPackageManager().getPackageInfo(forcedProvider, 0);
                    if (forcedProvider.isEmpty()) throw new IllegalArgumentException("browser");
                    // The attempt is single-use: it is removed before the code is passed on, so
                    // replaying the same return link fails the check above.
                    preferences.edit()
                            .remove("attempt")
                            .remove("createdAt")
                            .remove("attemptBrowser")
                            .apply();
                    launchUrl += "#android_auth_id="
                            + incoming.id
                            + "&android_auth_code="
                            + incoming.code;
                } else {
                    // An error link also ends any pending attempt.
                    preferences.edit()
                            .remove("attempt")
                            .remove("createdAt")
                            .remove("attemptBrowser")
                            .apply();
                    launchUrl += "#android_auth_error="
                            + incoming.error;
                }
            } catch (IllegalArgumentException | PackageManager.NameNotFoundException exception) {
                // Resets the provider in case it was set before the failure, so the game opens in
                // the default provider with a generic error.
                forcedProvider = null;
                launchUrl += "#android_auth_error=invalid";
            }
        }
        // Replace the incoming link intent with a plain MAIN launch in a new task.
        setIntent(new Intent(this, GameLauncherActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // With launchImmediately still true the base class opens the game from here, going through
        // createTwaLauncher.
        super.onCreate(savedInstanceState);
        if (external != null) {
            try {
                // The start flow needs a browser recorded by an earlier game launch; without one
                // it falls into the toast below.
                var browser = preferences().getString("browser", "");
                if (browser.isEmpty()) throw new IllegalArgumentException("browser");
                getPackageManager().getPackageInfo(browser, 0);
                // commit() writes synchronously and returns false on failure, so the attempt is
                // stored before the browser opens and the return link can be checked against it.
                if (!preferences().edit()
                        .putString("attempt", external.id)
                        .putString("attemptBrowser", browser)
                        .putLong("createdAt", System.currentTimeMillis())
                        .commit()
                ) throw new IllegalArgumentException("storage");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        LaunchPolicy.externalStartUrl(external, "production")))
                        // No explicit package is set; the system resolves the browser.
                        .addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (Exception exception) {
                Toast.makeText(this,
                        "Не удалось открыть вход VK. Вернитесь в игру и повторите вход.",
                        Toast.LENGTH_LONG).show();
            }
            // The activity finishes whether or not the browser opened.
            finish();
        }
    }

    @Override
    protected TwaLauncher createTwaLauncher() {
        // The provider actually chosen is remembered for later sign-in returns.
        var launcher = forcedProvider == null ? new TwaLauncher(this) : new TwaLauncher(this, forcedProvider);
        var provider = launcher.getProviderPackage();
        // A null or empty provider leaves the previously stored value in place.
        if (provider != null && !provider.isEmpty())
            preferences().edit().putString("browser", provider).apply();
        return launcher;
    }

    @Override
    protected CustomTabsCallback getCustomTabsCallback() {
        return new CustomTabsCallback();
    }

    @Override
    protected Uri getLaunchingUrl() {
        return Uri.parse(launchUrl);
    }
}

/*
 * Drives GameLauncherActivity through Robolectric with either a plain MAIN intent or a VIEW link,
 * then checks two things: the next activity intent the application started, and what was left in
 * the sign-in preferences. Before each test, Launch.installBrowser registers a browser package so
 * that intents can resolve to it. The return tests follow the sign-in order. A launch records the
 * browser, a start link records an attempt with that browser and a timestamp, and a return link is
 * accepted once. That return consumes the attempt, so a repeat of it yields an invalid error.
 */
package ru.norvotor.android.a0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** GameLauncherActivity started as the system starts it: game launch and sign-in links. */
@RunWith(RobolectricTestRunner.class)
public class GameLauncherActivityTest {
    /**
     * This is the expected game URL for a plain launch. The return tests append a fragment to it,
     * so any change to the launch query must be mirrored here.
     */
    private static final String GAME = "https://norvotor.ru/android/game?android_app=1"
            + "&android_channel=direct&android_protocol=1&android_version=0.1.6";
    /**
     * These are the id and code shapes that the link parser accepts. LaunchPolicyTest shows that
     * trimming one character from the code makes a start link fail.
     */
    private static final String ID = "id_" + "x".repeat(40);
    private static final String CODE = "code-" + "y".repeat(38);
    /**
     * A start link carries the id and code in its query.
     */
    private static final String START =
            "https://norvotor.ru/android/native/start?id=" + ID + "&start_code=" + CODE;
    /**
     * A return link carries its proof in the fragment. LaunchPolicyTest shows that a query on this
     * path is refused.
     */
    private static final String RETURN =
            "https://norvotor.ru/android/auth/return#id=" + ID + "&return_code=" + CODE;

    /**
     * Its shadow records each activity the code under test starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test so that a package answering browsable http(s) VIEW intents and the
     * Custom Tabs service action is installed.
     */
    @Before
    public void installBrowser() {
        Launch.installBrowser();
    }

    /**
     * A null link stands for a launcher start, which is MAIN with no data. Otherwise the method
     * builds a VIEW intent with the parsed link. setup() takes the activity through create, start
     * and resume, so whatever it launches is already recorded when this returns.
     */
    private GameLauncherActivity open(String link) {
        var intent = link == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(GameLauncherActivity.class,
                intent.setClass(app, GameLauncherActivity.class)).setup().get();
    }

    /**
     * Pops the next started-activity intent, or returns null when none is left. Tests call it
     * after each step to drop that step's intent, so later calls see only new ones.
     */
    private Intent opened() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * This file holds the chosen browser and the pending attempt. Mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences preferences() {
        return app.getSharedPreferences("android-auth-v1", 0);
    }

    /**
     * Writes an attempt directly, skipping the start link, so return handling can be tried with
     * any browser package and creation time. commit() writes synchronously, so the activity reads
     * it at once.
     */
    private void storeAttempt(String browser, long createdAt) {
        preferences().edit().putString("attempt", ID).putString("attemptBrowser", browser)
                .putLong("createdAt", createdAt).commit();
    }

    @Test
    public void launchOpensGameInCustomTabsBrowserAndStoresIt() {
        // A MAIN intent with no link opens the game in the Custom Tabs browser and records that
        // package under browser for the later sign-in steps.
        open(null);
        var intent = opened();
        assertEquals(Launch.BROWSER, intent.getPackage());
        assertEquals(GAME, intent.getDataString());
        assertEquals(Launch.BROWSER, preferences().getString("browser", ""));
    }

    @Test
    public void startLinkStoresAttemptAndOpensVkStartInsteadOfGame() {
        // Seeds the browser that a launch would have recorded, because the start link reads this
        // value instead of picking a browser itself.
        preferences().edit().putString("browser", Launch.BROWSER).commit();
        // Taken before opening, so the stored createdAt must be at or after this value.
        var before = System.currentTimeMillis();
        var activity = open(START);
        var intent = opened();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The start link is rewritten to the API start path with the same id and code.
        assertEquals("https://norvotor.ru/api/auth/android/vk/start?id=" + ID
                + "&start_code=" + CODE, intent.getDataString());
        // Only the external start intent was sent; the game page is not opened.
        assertNull(opened());
        assertTrue(activity.isFinishing());
        assertEquals(ID, preferences().getString("attempt", ""));
        assertEquals(Launch.BROWSER, preferences().getString("attemptBrowser", ""));
        assertTrue(preferences().getLong("createdAt", 0) >= before);
    }

    @Test
    public void startLinkWithoutUsableBrowserShowsToastAndOpensNothing() {
        // Both cases are refused: no recorded browser, since putString with null removes the key,
        // and a recorded package that is not installed.
        for (var browser : new String[] {null, "org.example.removed"}) {
            preferences().edit().putString("browser", browser).commit();
            var activity = open(START);
            assertNull(opened());
            assertTrue(activity.isFinishing());
            // No attempt is stored when the browser check fails, so a later return link has
            // nothing to match.
            assertFalse(preferences().contains("attempt"));
            assertEquals("Не удалось открыть вход VK. Вернитесь в игру и повторите вход.",
                    ShadowToast.getTextOfLatestToast());
            // Cleared so that the second pass cannot pass on the first pass's toast.
            ShadowToast.reset();
        }
    }

    @Test
    public void returnLinkOpensGameWithProofInRecordedBrowserOnlyOnce() {
        // Launch records the browser, and start records the attempt. Each opened() drops the
        // intent that its step started.
        open(null);
        opened();
        open(START);
        opened();
        open(RETURN);
        var intent = opened();
        assertEquals(Launch.BROWSER, intent.getPackage());
        // The game URL gains a fragment carrying the attempt's id and the return code under
        // android_auth_ names.
        assertEquals(GAME + "#android_auth_id=" + ID + "&android_auth_code=" + CODE,
                intent.getDataString());
        assertFalse(preferences().contains("attempt"));
        // The same proof a second time finds no attempt and is reported as invalid.
        open(RETURN);
        assertEquals(GAME + "#android_auth_error=invalid", opened().getDataString());
    }

    @Test
    public void returnLinkRules() {
        // The recorded browser is used even when another one is the default.
        var other = new PackageInfo();
        // This package has no VIEW filter, yet the return is sent to it because the attempt
        // recorded it.
        other.packageName = "org.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        storeAttempt(other.packageName, System.currentTimeMillis());
        open(RETURN);
        assertEquals(other.packageName, opened().getPackage());
        // With the recorded browser gone, the link is refused in the default browser.
        storeAttempt("org.example.removed", System.currentTimeMillis());
        open(RETURN);
        var intent = opened();
        assertEquals(GAME + "#android_auth_error=invalid", intent.getDataString());
        assertEquals(Launch.BROWSER, intent.getPackage());
    }

    @Test
    public void errorLinkReportsItsErrorAndEndsAttempt() {
        // An attempt is stored first so the test can show that an error link clears all three
        // keys.
        storeAttempt(Launch.BROWSER, System.currentTimeMillis());
        // The error value from the fragment is handed on to the game unchanged.
        open("https://norvotor.ru/android/auth/return#error=cancelled");
        assertEquals(GAME + "#android_auth_error=cancelled", opened().getDataString());
        assertFalse(preferences().contains("attempt"));
        assertFalse(preferences().contains("attemptBrowser"));
        assertFalse(preferences().contains("createdAt"));
    }

    @Test
    public void rejectedLinkReportsInvalidInDefaultBrowser() {
        // An explicit :443 port is refused as another origin even though it is the https default.
        // The refusal is reported as invalid, not as the cancelled error the link carries.
        open("https://norvotor.ru:443/android/auth/return#error=cancelled");
        var intent = opened();
        assertEquals(Launch.BROWSER, intent.getPackage());
        assertEquals(GAME + "#android_auth_error=invalid", intent.getDataString());
    }
}

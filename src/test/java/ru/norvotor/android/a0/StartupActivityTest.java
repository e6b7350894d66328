/*
 * Starts StartupActivity with a report already stored under pending in the startup-report-v1
 * preferences. It then checks whether the activity opens the game at once or shows the report. An
 * empty report, or one whose header names another version, leads straight to a MAIN intent for
 * GameLauncherActivity, and the activity finishes. A report of the running version stays on screen
 * with copy and retry controls, and retry clears the stored report before opening the game.
 */
package ru.norvotor.android.a0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The startup screen. */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Written before the activity is built, because the activity reads the report during setup.
     */
    private StartupActivity start(String report) {
        app.getSharedPreferences("startup-report-v1", 0).edit().putString("pending", report).commit();
        return Robolectric.buildActivity(StartupActivity.class).setup().get();
    }

    private void assertGameOpened(StartupActivity activity) {
        var intent = shadowOf(app).getNextStartedActivity();
        assertEquals(GameLauncherActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        // Comparing the whole flag word means no flag other than FLAG_ACTIVITY_NEW_TASK may be
        // set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutReportOpensGame() {
        assertGameOpened(start(""));
    }

    @Test
    public void reportOfThisVersionIsShownCopiedAndClearedOnRetry() {
        // The header line holds a version and an API level. This report's version matches the
        // running build, so it is shown.
        var report = "Dark Abyss 0.1.6 / Android API 35\njava.lang.IllegalStateException\n";
        var activity = start(report);
        assertNull(shadowOf(app).getNextStartedActivity());
        var content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Views are found by position: the content frame's first child wraps the root, whose
        // children hold the title (0), copy (2), retry (3) and the report (4). Reordering the
        // layout breaks these lookups.
        var root = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals("Не удалось запустить игру", ((TextView) root.getChildAt(0)).getText().toString());
        assertEquals(report, ((TextView) root.getChildAt(4)).getText().toString());

        var copy = (TextView) root.getChildAt(2);
        assertEquals("Скопировать сведения об ошибке", copy.getText().toString());
        copy.performClick();
        var clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(report, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Сведения скопированы", ShadowToast.getTextOfLatestToast());

        var retry = (TextView) root.getChildAt(3);
        assertEquals("Повторить запуск", retry.getText().toString());
        retry.performClick();
        // After retry, StartupDiagnostics.read returns an empty string.
        assertEquals("", StartupDiagnostics.read(app));
        assertGameOpened(activity);
    }

    @Test
    public void reportOfAnotherVersionIsDeletedAndGameOpens() {
        // Only the version in the header differs from the shown case, and that alone makes the
        // report be deleted.
        var activity = start("Dark Abyss 0.1.5 / Android API 35\njava.lang.IllegalStateException\n");
        assertEquals("", StartupDiagnostics.read(app));
        assertGameOpened(activity);
    }
}

package ru.norvotor.android.a0;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: `mvn -q test -Dtest=Launch [-Dlinks="URL URL ..."]`. Robolectric is the Android host,
 * and this does the system's part and no more. It installs a stand-in browser, starts
 * StartupActivity, hands each intent that the app starts for its own activities on to that
 * activity, and prints each intent that leaves the app and each toast. Then it delivers each link
 * in turn to GameLauncherActivity as a VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** The stand-in browser: an activity for VIEW http(s) links and a Custom Tabs service. */
    static final String BROWSER = "org.example.browser";

    private int toasts;

    static void installBrowser() {
        var packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        var activity = new ComponentName(BROWSER, BROWSER + ".BrowserActivity");
        packageManager.addActivityIfNotPresent(activity);
        var view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        view.addDataScheme("https");
        packageManager.addIntentFilterForActivity(activity, view);
        var service = new ComponentName(BROWSER, BROWSER + ".CustomTabsService");
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service,
                new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }

    @Test
    public void run() throws Exception {
        installBrowser();
        var app = RuntimeEnvironment.getApplication();
        deliver(new Intent(Intent.ACTION_MAIN).setClass(app, StartupActivity.class));
        for (var link : System.getProperty("links", "").trim().split("\\s+")) {
            if (link.isEmpty()) continue;
            System.out.println("link: " + link);
            deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    .setClass(app, GameLauncherActivity.class));
        }
    }

    private void deliver(Intent intent) throws Exception {
        var app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup();
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            var component = next.getComponent();
            if (component != null && app.getPackageName().equals(component.getPackageName())) {
                deliver(next);
                continue;
            }
            var browser = next.getPackage();
            if (browser == null) {
                var resolved = app.getPackageManager().resolveActivity(next, 0);
                browser = resolved == null ? "none" : resolved.activityInfo.packageName;
            }
            System.out.println("opened in " + browser + ": " + next.getDataString());
        }
    }
}

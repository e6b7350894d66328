/*
 * Records the first uncaught exception of a process as a short text report in private preferences
 * and returns it on the next start. install wraps the existing default handler once per process,
 * format builds the report, and readForCurrentVersion drops reports whose header names another
 * version.
 */
package ru.norvotor.android.a0;

import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.HashSet;
import java.util.Set;

/** Stores startup crashes synchronously so they survive the death of the current process. */
public final class StartupDiagnostics {
    private static final String PREFS = "startup-report-v1";
    private static final String KEY = "pending";
    /**
     * Guards against wrapping the handler twice, which would chain this recorder onto itself.
     */
    private static boolean installed;

    private StartupDiagnostics() {}

    public static String read(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
    }

    public static String readForCurrentVersion(Context context) {
        var report = read(context);
        // The header written by format starts with this prefix, so reports from any other version
        // are cleared and ignored.
        if (!report.isEmpty() && !report.startsWith("Dark Abyss 0.1.6 / ")) {
            clear(context);
            return "";
        }
        return report;
    }

    public static void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).commit();
    }

    public static String format(Throwable error) {
        var report = new StringBuilder();
        report.append("Dark Abyss 0.1.6 / Android API ").append(Build.VERSION.SDK_INT).append('\n');
        Set<Throwable> seen = new HashSet<>();
        // Follows at most four throwables down the cause chain; the set ends the loop if a cause
        // repeats.
        for (int depth = 0; error != null && depth < 4 && seen.add(error); depth++, error = error.getCause()) {
            report.append(error.getClass().getName()).append('\n');
            var stackTrace = error.getStackTrace();
            // At most eight frames per throwable.
            for (int frame = 0; frame < Math.min(stackTrace.length, 8); frame++) {
                report.append("  ").append(stackTrace[frame]).append('\n');
            }
        }
        // Caps the report at 4096 characters.
        return report.substring(0, Math.min(report.length(), 4_096));
    }

    public static synchronized void install(Context context) {
        if (installed) return;
        installed = true;
        // The application context keeps the handler from holding the activity passed in.
        var appContext = context.getApplicationContext();
        var previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                // commit() writes before the process dies; any failure while writing is swallowed
                // so the previous handler still runs.
                appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit().putString(KEY, format(error)).commit();
            } catch (Throwable ignored) {}
            if (previous != null) previous.uncaughtException(thread, error);
            else { Process.killProcess(Process.myPid()); System.exit(10); }
        });
    }
}

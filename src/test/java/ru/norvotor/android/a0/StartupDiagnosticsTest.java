/*
 * Checks StartupDiagnostics' crash handler and report format. install wraps the default uncaught
 * exception handler, guarded by a static installed flag, then stores a formatted report that read
 * returns and passes the error on to the earlier handler. The tests reset that flag, and they
 * restore the original handler after each test. format is checked for its header, its limits on
 * causes and frames, its stop at a cause cycle and its 4096-character cap.
 */
package ru.norvotor.android.a0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Crash recording, and the limits of the report. */
@RunWith(RobolectricTestRunner.class)
public class StartupDiagnosticsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured at construction so that restoreHandler can put back whatever handler the run began
     * with.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    /**
     * Gives the throwable count frames named name.m0 upward, with each line number equal to its
     * index, so the output can be counted by prefix.
     */
    private static Throwable withFrames(Throwable error, int count, String name) {
        var frames = new StackTraceElement[count];
        for (int i = 0; i < count; i++) frames[i] = new StackTraceElement(name, "m" + i, "F.java", i);
        error.setStackTrace(frames);
        return error;
    }

    /**
     * Counts report lines that begin with prefix.
     */
    private static long lines(String report, String prefix) {
        return report.lines().filter(line -> line.startsWith(prefix)).count();
    }

    @Test
    public void uncaughtExceptionIsStoredThenHandedOnByOneHandler() throws Exception {
        // StartupActivity's tests may have installed a handler already in this run.
        var installed = StartupDiagnostics.class.getDeclaredField("installed");
        // Clearing the flag lets install wrap the recording handler set below, instead of
        // returning early.
        installed.setAccessible(true);
        installed.setBoolean(null, false);
        List<Throwable> handed = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handed.add(error));

        StartupDiagnostics.install(app);
        var handler = Thread.getDefaultUncaughtExceptionHandler();
        // A second install must leave the same handler in place rather than wrapping it again.
        StartupDiagnostics.install(app);
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());

        var error = new IllegalStateException("boom");
        // The handler is called directly instead of an exception being thrown, so the test thread
        // survives.
        handler.uncaughtException(Thread.currentThread(), error);
        assertEquals(StartupDiagnostics.format(error), StartupDiagnostics.read(app));
        // The earlier handler receives the same error exactly once.
        assertEquals(List.of(error), handed);
    }

    @Test
    public void formatKeepsFourThrowablesOfEightFrames() {
        Throwable error = null;
        // Builds a chain of five, each with 10 frames. The outermost is RuntimeException, followed
        // by IllegalState, IllegalArgument and Security, with ArithmeticException as the deepest
        // cause.
        for (var type : new Throwable[] {new ArithmeticException(), new SecurityException(),
                new IllegalArgumentException(), new IllegalStateException(), new RuntimeException()}) {
            error = withFrames(error == null ? type : type.initCause(error), 10, "C");
        }
        var report = StartupDiagnostics.format(error);
        // The header holds the version and the running SDK level, followed by a newline.
        assertTrue(report.startsWith("Dark Abyss 0.1.6 / Android API " + Build.VERSION.SDK_INT + "\n"));
        // Only the outer four are printed, so the deepest one is dropped. Each shows frames m0
        // through m7, giving 4 × 8 = 32 frame lines.
        assertEquals(4, lines(report, "java.lang."));
        assertEquals(1, lines(report, RuntimeException.class.getName()));
        assertEquals(0, lines(report, ArithmeticException.class.getName()));
        assertEquals(32, lines(report, "  C.m"));
        assertEquals(4, lines(report, "  C.m7("));
        assertEquals(0, lines(report, "  C.m8("));
    }

    @Test
    public void formatStopsAtCauseCycle() {
        var first = new IllegalStateException();
        var second = new IllegalArgumentException(first);
        first.initCause(second);
        // Two throwables that cause each other print once each and stop, instead of filling the
        // four-throwable limit.
        assertEquals(2, lines(StartupDiagnostics.format(first), "java.lang."));
    }

    @Test
    public void formatIsCappedAt4096Characters() {
        // Eight frames with 1000-character class names run past the cap, so the report is cut to
        // exactly 4096 characters with its header intact.
        var report = StartupDiagnostics.format(withFrames(new RuntimeException(), 8, "C".repeat(1_000)));
        assertEquals(4_096, report.length());
        assertTrue(report.startsWith("Dark Abyss 0.1.6 / "));
    }
}

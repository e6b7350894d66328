/*
 * Decides on creation whether to open the game or first show a crash report saved by an earlier
 * run of this version. It installs the crash recorder, reads the report, and with none starts
 * GameLauncherActivity and finishes. Otherwise it builds a scrolling screen in code that lets the
 * user copy the report or retry; retry clears the report so the next start goes straight to the
 * game.
 */
package ru.norvotor.android.a0;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public final class StartupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before anything else so a crash later in this process is saved for the next
        // start.
        StartupDiagnostics.install(this);
        var report = StartupDiagnostics.readForCurrentVersion(this);
        // Empty means no report, or one from another version that readForCurrentVersion already
        // discarded.
        if (report.isEmpty()) { openGame(); return; }

        var root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 density-independent pixels to pixels, e.g. density 2.0 gives 40.
        var padding = (int) (20 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        var title = new TextView(this);
        title.setText("Не удалось запустить игру");
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        root.addView(title);

        var description = new TextView(this);
        description.setText("После предыдущего запуска сохранены сведения об ошибке. "
                + "Скопируйте их и отправьте разработчику. Можно повторить запуск.");
        description.setTextColor(Color.WHITE);
        description.setTextSize(16);
        root.addView(description);

        var copy = new Button(this);
        copy.setText("Скопировать сведения об ошибке");
        // Puts the full report on the clipboard as plain text.
        copy.setOnClickListener(view -> {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("Dark Abyss", report));
            Toast.makeText(this, "Сведения скопированы", Toast.LENGTH_SHORT).show();
        });
        root.addView(copy);

        var retry = new Button(this);
        retry.setText("Повторить запуск");
        retry.setOnClickListener(view -> {
            // Clearing first keeps the same report from showing again on the next start.
            StartupDiagnostics.clear(this);
            openGame();
        });
        root.addView(retry);

        var details = new TextView(this);
        details.setText(report);
        details.setTextColor(Color.LTGRAY);
        details.setTextSize(12);
        details.setTypeface(Typeface.MONOSPACE);
        details.setTextIsSelectable(true);
        root.addView(details);

        var scroller = new ScrollView(this);
        scroller.addView(root);
        setContentView(scroller);
    }

    private void openGame() {
        // A fresh MAIN intent in a new task, the same form GameLauncherActivity rewrites incoming
        // links into.
        startActivity(new Intent(this, GameLauncherActivity.class)
                .setAction(Intent.ACTION_MAIN).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }
}

/*
 * The app's start. It holds the screen in landscape, imports the disc image through DiscImport into
 * the folder that BuildService builds from, starts and cancels builds, and shows BuildService.state,
 * which the watcher keeps current from the build thread.
 */
package dev.alsatia;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

/** Imports the disc, builds the game and shows how far the build got. */
public class LauncherActivity extends Activity {
    private EditText image;
    private TextView disc;
    private TextView status;
    private ProgressBar progress;
    private Button importDisc;
    private Button build;
    private Button cancel;

    /** The running import, if any; touched only on the UI thread. */
    private Thread importer;
    /** Answered to the import's listener, so that the import stops at the next file. */
    private volatile boolean stopImport;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Landscape.lock(this);
        setContentView(R.layout.launcher);
        image = findViewById(R.id.image);
        disc = findViewById(R.id.disc);
        status = findViewById(R.id.status);
        progress = findViewById(R.id.progress);
        importDisc = findViewById(R.id.import_disc);
        build = findViewById(R.id.build);
        cancel = findViewById(R.id.cancel);

        importDisc.setOnClickListener(v -> importDisc());
        build.setOnClickListener(v -> {
            BuildService.start(this);
            show();
        });
        // Cancel stops the import when one runs, otherwise the build.
        cancel.setOnClickListener(v -> {
            if (importer != null) stopImport = true;
            else BuildService.cancel();
        });
        // The watcher is called from the build thread.
        BuildService.watch(() -> runOnUiThread(this::show));
        showDisc();
        show();
    }

    @Override protected void onDestroy() {
        BuildService.watch(null);
        super.onDestroy();
    }

    /** Shows the build's state and enables the buttons that can act now. */
    private void show() {
        BuildService.State state = BuildService.state;
        if (state.running) {
            status.setText(state.step < 0 ? getString(R.string.starting)
                    : BuildService.stepText() + "\n" + state.what);
            progress.setMax(state.total);
            progress.setProgress(state.done);
        } else if (!state.error.isEmpty()) {
            // The details that the failure notification points to.
            status.setText(state.error);
        } else {
            status.setText(GameBuilder.built(this) ? R.string.ready : R.string.not_built);
        }
        boolean idle = importer == null && !state.running;
        importDisc.setEnabled(idle);
        build.setEnabled(idle);
        cancel.setEnabled(!idle);
    }

    /** Says whether the game's executable is in the imported disc. */
    private void showDisc() {
        disc.setText(DiscImport.nativeInstalled(
                new File(BuildService.discDir(), "SLUS_209.11").getPath())
                ? R.string.imported : R.string.not_imported);
    }

    private void importDisc() {
        String path = image.getText().toString().trim();
        if (path.isEmpty()) {
            disc.setText(R.string.no_image);
            return;
        }
        stopImport = false;
        importer = new Thread(() -> {
            String error = DiscImport.nativeImport(path, BuildService.discDir().getPath(),
                    (done, total, what) -> {
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        runOnUiThread(() -> {
                            disc.setText(getString(R.string.importing, what, percent));
                            progress.setMax(100);
                            progress.setProgress(percent);
                        });
                        return !stopImport;
                    });
            runOnUiThread(() -> {
                importer = null;
                // null is success; otherwise the failure text, "cancelled" after a Cancel.
                if (error == null) showDisc();
                else disc.setText(error);
                show();
            });
        }, "alsatia-import");
        importer.start();
        show();
    }
}

/*
 * Runs one game build at a time inside a foreground service and publishes its progress through the
 * static State. start marks the state running and launches the service. onStartCommand posts the
 * notification and starts a thread that drives GameBuilder, whose listener writes step and
 * progress into State and calls update. When run ends, the thread records any error, releases the
 * wake lock and posts a final notification, then tells the watcher before stopping the service.
 */
package dev.alsatia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;

/**
 * Runs the game build on a background thread inside a foreground service,
 * holding a wake lock and reporting progress through notifications and
 * an optional watcher.
 */
public class BuildService extends Service {

    interface Watcher { void changed(); }

    /** The build's progress, shared with whatever screen is watching. */
    static final class State {
        volatile boolean running;
        volatile boolean finished;
        /**
         * Stays -1 until the builder reports its first step, and start resets it to -1 for each
         * new build.
         */
        volatile int step = -1;
        volatile String stepName = "";
        volatile int done;
        volatile int total;
        volatile String what = "";
        /**
         * Empty on success, otherwise the failure text; the value "cancelled" picks no final
         * notification rather than the failure one.
         */
        volatile String error = "";
    }

    static final State state = new State();

    private static final String CHANNEL = "build";
    private static final int NOTIFICATION = 1;

    /**
     * Stops a repeated start command from launching a second build thread; only the build thread
     * clears it.
     */
    private static boolean working;
    private static volatile Watcher watcher;
    /**
     * Set only while GameBuilder.run is executing, so cancel does nothing before the thread starts
     * or after it ends.
     */
    private static volatile GameBuilder builder;

    private long lastNotified;
    private PowerManager.WakeLock wakeLock;

    /** Starts the build service unless a build is already running. */
    static void start(Context context) {
        // The fields are reset here, before the service starts, so a watcher already sees a fresh
        // state.
        if (state.running) return;
        state.running = true;
        state.finished = false;
        state.error = "";
        state.step = -1;
        context.startForegroundService(new Intent(context, BuildService.class));
    }

    /** Registers the watcher that is told about every state change. */
    static void watch(Watcher w) { watcher = w; }

    static void cancel() {
        GameBuilder current = builder;
        if (current != null) current.cancel();
    }

    /** The folder that the disc is imported into and the build reads. */
    static File discDir() {
        return new File(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS), "Alsatia"), "disc");
    }

    /** The step's name and, once its total is known, the percentage done. */
    static String stepText() {
        // With stepName "Copying", done 30 and total 120 the text is "Copying  25%"; a total of 0
        // leaves out the percentage and avoids dividing by zero.
        return state.stepName + (state.total > 0
                ? "  " + (state.done * 100 / state.total) + "%" : "");
    }

    private static void notifyWatcher() {
        Watcher w = watcher;
        if (w != null) w.changed();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, "Building the game", NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(channel);
        Notification first = notification("Starting\u2026", 0, 0);
        // startForeground runs on every start command, before the working check, so each
        // startForegroundService call is answered; API 34 and later also take the service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(NOTIFICATION, first,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(NOTIFICATION, first);
        if (working) return START_NOT_STICKY;
        working = true;
        state.running = true;

        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alsatia:build");
        // The timeout is 4*60*60*1000 = 14,400,000 ms, or four hours; the isHeld check at the end
        // covers a lock the timeout has already freed.
        wakeLock.acquire(4 * 60 * 60 * 1000L);

        File disc = discDir();
        new Thread(() -> {
            GameBuilder work = new GameBuilder(BuildService.this, disc, new GameBuilder.Listener() {
                @Override public void step(int index, String name) {
                    state.step = index; state.stepName = name;
                    // Clearing the counters drops the percentage from the notification until
                    // progress arrives for the new step.
                    state.done = 0; state.total = 0; state.what = "";
                    update(true);
                }
                @Override public void progress(int done, int total, String what) {
                    state.done = done; state.total = total; state.what = what;
                    update(false);
                }
                @Override public void log(String message) { }
            });
            builder = work;
            try {
                work.run();
            } catch (GameBuilder.BuildException e) {
                state.error = e.getMessage();
            } catch (Throwable e) {
                state.error = e.toString();
            }
            builder = null;

            if (wakeLock.isHeld()) wakeLock.release();
            // The result goes under id 2 so it stays after the service's notification is removed.
            stopForeground(true);
            if (!state.error.isEmpty() && !state.error.equals("cancelled"))
                manager.notify(2, notification("The build failed. Open Alsatia for details.", 0, 0));
            else if (state.error.isEmpty())
                manager.notify(2, notification("Alsatia is ready to play.", 0, 0));
            // The service is done with this build before a new start can pass, and stopSelf(id)
            // leaves it running when a start came after this one.
            working = false;
            // State is final before the watcher is told, so the screen reads the finished values.
            state.running = false;
            state.finished = true;
            notifyWatcher();
            stopSelf(id);
        }, "alsatia-build").start();
        return START_NOT_STICKY;
    }

    private void update(boolean force) {
        notifyWatcher();
        long now = System.currentTimeMillis();
        // Step changes always show; progress updates at most once a second.
        if (!force && now - lastNotified < 1000) return;
        lastNotified = now;
        getSystemService(NotificationManager.class)
                .notify(NOTIFICATION, notification(stepText(), state.done, state.total));
    }

    private Notification notification(String text, int done, int total) {
        Notification.Builder b = new Notification.Builder(this, CHANNEL);
        Intent open = new Intent(this, LauncherActivity.class);
        PendingIntent tap = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE);
        b.setContentTitle("Alsatia").setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentIntent(tap).setOnlyAlertOnce(true);
        // Without a positive total no progress bar is shown.
        if (total > 0) b.setProgress(total, done, false);
        return b.build();
    }
}

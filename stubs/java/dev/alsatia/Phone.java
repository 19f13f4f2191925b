/*
 * Stand-in for the phone: a Robolectric run that does what Android does for this app and no more.
 * It sets the nativeLibraryDir that the installer would, opens LauncherActivity as the launcher
 * icon does, types and taps as the property "phone" tells, starts the services that the app asks
 * for, waits for the app's threads while idling the main looper, and prints the screen's texts and
 * the posted notifications after each step. The plain test command does not run it:
 *
 *   mvn -q test -Dtest=Phone -Dphone="type /tmp/disc.iso; tap import; tap build"
 *
 * Steps: "type TEXT" fills the path field; "tap LABEL" taps a button and waits for the app's
 * threads, "tap LABEL &" does not wait; "until TEXT" waits until the screen shows TEXT.
 */
package dev.alsatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    /** Opens the launcher as the launcher icon does, after the installer's part. */
    public static LauncherActivity open() {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                System.getProperty("java.library.path");
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /** Starts the services that the app asked for, then runs what the main looper holds. */
    @SuppressWarnings("unchecked")
    public static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>)
                        Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the services asked for and idles the main looper until the app's threads end. */
    public static void settle() {
        do {
            startServices();
            pause();
        } while (appThreadsRunning());
        startServices();
    }

    private static boolean appThreadsRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("alsatia-") && thread.isAlive()) return true;
        }
        return false;
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The views under root, depth first. */
    public static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) all.addAll(views(group.getChildAt(i)));
        }
        return all;
    }

    /** The texts on the screen, one a line; buttons say whether they are enabled. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view.getVisibility() != View.VISIBLE) continue;
            if (view instanceof Button) {
                out.append("[").append(((Button) view).getText())
                        .append(view.isEnabled() ? "]" : " (disabled)]").append('\n');
            } else if (view instanceof TextView) {
                // An empty field shows its hint.
                TextView text = (TextView) view;
                out.append(text.length() > 0 || text.getHint() == null ? text.getText()
                        : "(" + text.getHint() + ")").append('\n');
            } else if (view instanceof ProgressBar) {
                ProgressBar bar = (ProgressBar) view;
                out.append("progress ").append(bar.getProgress()).append('/')
                        .append(bar.getMax()).append('\n');
            }
        }
        return out.toString();
    }

    /** The texts of the posted notifications, one a line. */
    public static String notifications() {
        StringBuilder out = new StringBuilder();
        NotificationManager manager = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class);
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            out.append(posted.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return out.toString();
    }

    /** Taps the button with the label, as a finger would. */
    public static void tap(Activity activity, String label) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof Button && ((Button) view).getText().toString()
                    .equalsIgnoreCase(label)) {
                if (!view.isEnabled()) throw new IllegalStateException(label + " is disabled");
                view.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no button " + label);
    }

    /** Types the text into the screen's field. */
    public static void type(Activity activity, String text) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof EditText) {
                ((EditText) view).setText(text);
                return;
            }
        }
        throw new IllegalArgumentException("no field to type in");
    }

    private static void until(Activity activity, String text) {
        long end = System.currentTimeMillis() + 600_000;
        while (!screen(activity).contains(text)) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("no " + text);
            startServices();
            pause();
        }
    }

    @Test public void run() {
        LauncherActivity launcher = open();
        show(launcher);
        for (String step : System.getProperty("phone", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            boolean wait = !step.endsWith("&") && !step.startsWith("until");
            String[] words = step.replaceAll("\\s*&$", "").split("\\s+", 2);
            String text = words.length > 1 ? words[1] : "";
            System.out.println("> " + step);
            if (words[0].equals("type")) type(launcher, text);
            else if (words[0].equals("tap")) tap(launcher, text);
            else if (words[0].equals("until")) until(launcher, text);
            else throw new IllegalArgumentException("unknown step " + step);
            if (wait) settle();
            else startServices();
            show(launcher);
        }
        settle();
    }

    private static void show(Activity activity) {
        System.out.println("--- screen\n" + screen(activity) + "--- notifications\n"
                + notifications());
    }
}

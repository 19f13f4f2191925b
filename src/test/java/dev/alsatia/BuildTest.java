/*
 * Drives the build end to end under Robolectric. Each test writes a fake game executable into
 * BuildService.discDir() with game, taps Build on a launcher from Phone.open, and lets
 * Phone.settle start the requested service and wait for the alsatia- threads. Progress is observed
 * through BuildService.watch, whose callback runs on the build thread, so a watcher can act while
 * the build is under way. Results are read back from BuildService.state, GameBuilder.built and the
 * posted notifications.
 */
package dev.alsatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.Uninterruptibles;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The build, from the launcher's Build through BuildService. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Distinct step numbers in the order the build first reported them, filled by build.
     */
    private final List<Integer> steps = new ArrayList<>();

    @Test public void buildsTheGame() throws Exception {
        game("\177ELF");
        build(Phone.open());
        assertEquals("", BuildService.state.error);
        assertTrue(GameBuilder.built(context));
        String library = new String(Files.readAllBytes(
                GameBuilder.gameLibrary(context).toPath()), StandardCharsets.ISO_8859_1);
        // The linked library must locate its neighbours through $ORIGIN and must not mention
        // sysroot anywhere.
        assertTrue(library.contains("\0$ORIGIN\0"));
        assertFalse(library.contains("sysroot"));
        assertTrue(Phone.notifications().contains("Alsatia is ready to play."));

        // The kit and the objects are kept: the second build only links again.
        build(Phone.open());
        assertEquals("", BuildService.state.error);
        // Steps are recorded once each, so [0, 3] means the second build reported only steps 0 and
        // 3 and went through neither 1 nor 2.
        assertEquals(List.of(0, 3), steps);
    }

    @Test public void cancelWhileCompiling() throws Exception {
        game("\177ELF");
        LauncherActivity launcher = Phone.open();
        BuildService.watch(() -> {
            // This runs on the build thread, so the cancel lands inside step 2, after its first
            // unit of work has been counted.
            if (BuildService.state.step == 2 && BuildService.state.done > 0) BuildService.cancel();
        });
        Phone.tap(launcher, "Build");
        Phone.settle();
        assertEquals("cancelled", BuildService.state.error);
        // A cancelled build posts neither the success nor the failure notification.
        assertEquals("", Phone.notifications().trim());
        assertFalse(GameBuilder.built(context));

        build(Phone.open());
        assertEquals("", BuildService.state.error);
        // Unlike the second build in buildsTheGame, which reports only steps 0 and 3, the build
        // after a cancel goes through step 1 again.
        assertTrue(steps.contains(1));
    }

    @Test public void buildStartedAsTheLastEnds() throws Exception {
        game("\177ELF");
        Phone.open();
        // The service is driven by hand instead of by Phone.startServices, so both starts reach
        // this one instance, with start ids 1 and 2.
        ServiceController<BuildService> service =
                Robolectric.buildService(BuildService.class).create();
        List<Boolean> foregroundStopped = new ArrayList<>();
        CountDownLatch tapped = new CountDownLatch(1);
        BuildService.watch(() -> {
            if (BuildService.state.finished && foregroundStopped.isEmpty()) {
                // Build is tapped as soon as the screen shows the first build's end, and the
                // phone hands the start to the service that is still there.
                foregroundStopped.add(false);
                new Handler(Looper.getMainLooper()).post(() -> {
                    BuildService.start(context);
                    service.withIntent(shadowOf(RuntimeEnvironment.getApplication())
                            .getNextStartedService()).startCommand(0, 2);
                    tapped.countDown();
                });
                // The build thread blocks until the main looper, idled by Phone.settle, has run
                // the second start, so that start happens while the first build is still ending.
                Uninterruptibles.awaitUninterruptibly(tapped);
            } else if (BuildService.state.step == 3 && foregroundStopped.size() == 1) {
                // Recorded during the second build: the first build's end must not have taken the
                // service out of the foreground.
                foregroundStopped.add(shadowOf(service.get()).isForegroundStopped());
            }
        });
        BuildService.start(context);
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService()).startCommand(0, 1);
        Phone.settle();
        assertEquals(List.of(false, false), foregroundStopped);
        // Only the latest start's id stops the service.
        assertEquals(2, shadowOf(service.get()).getStopSelfId());
        assertEquals("", BuildService.state.error);
    }

    @Test public void failingToolGivesItsOutput() throws Exception {
        game("not a game");
        LauncherActivity launcher = Phone.open();
        Phone.tap(launcher, "Build");
        Phone.settle();
        // The fixed prefix carries the tool's exit code in parentheses, then its output.
        assertTrue(BuildService.state.error, BuildService.state.error.startsWith(
                "ps2_recomp failed (1):\nnot an ELF executable: "));
        assertTrue(Phone.screen(launcher).contains("not an ELF executable"));
        assertTrue(Phone.notifications().contains("The build failed. Open Alsatia for details."));
    }

    @Test public void builtFollowsStampAndBundledLibrary() throws Exception {
        File game = GameBuilder.gameDir(context);
        game.mkdirs();
        Files.write(new File(game, "libmain.so").toPath(), new byte[] {1});
        Files.write(new File(game, "build.stamp").toPath(), "app 2".getBytes());
        // Stamp text other than the expected "app 1" leaves the game unbuilt even with libmain.so
        // present.
        assertFalse(GameBuilder.built(context));
        Files.write(new File(game, "build.stamp").toPath(), "app 1\n".getBytes());
        // The same text with a trailing newline counts as a match.
        assertTrue(GameBuilder.built(context));

        File natives = temp.newFolder();
        Files.write(new File(natives, "libmain.so").toPath(), new byte[] {2});
        new File(game, "build.stamp").delete();
        // With no stamp at all, a libmain.so in nativeLibraryDir counts as built and becomes the
        // library used in place of the one in gameDir.
        context.getApplicationInfo().nativeLibraryDir = natives.getPath();
        assertTrue(GameBuilder.built(context));
        assertEquals(new File(natives, "libmain.so"), GameBuilder.gameLibrary(context));
    }

    /** Taps Build and waits for the build, recording the steps that it reports. */
    private void build(LauncherActivity launcher) {
        steps.clear();
        BuildService.watch(() -> {
            // Each step is added once, however often progress within it is reported.
            if (!steps.contains(BuildService.state.step)) steps.add(BuildService.state.step);
        });
        Phone.tap(launcher, "Build");
        Phone.settle();
    }

    /** Puts a game executable that starts with magic into the imported disc. */
    private static void game(String magic) throws Exception {
        byte[] bytes = new byte[4096];
        // A fixed seed gives the same executable in every run; only its first bytes are then
        // overwritten with magic.
        new Random(7).nextBytes(bytes);
        // ISO-8859-1 maps each char to one byte, so magic.length() is also the byte count;
        // "\177ELF" gives the four bytes 0x7F, 'E', 'L', 'F'.
        System.arraycopy(magic.getBytes(StandardCharsets.ISO_8859_1), 0, bytes, 0, magic.length());
        File disc = BuildService.discDir();
        disc.mkdirs();
        Files.write(new File(disc, "SLUS_209.11").toPath(), bytes);
    }
}

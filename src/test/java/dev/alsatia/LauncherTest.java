/*
 * Checks the launcher as a user meets it through Phone: the orientation it asks for, the failure a
 * build gives with no disc, and importing a disc image through DiscImport into
 * BuildService.discDir(). The import cases cover the texts shown for an empty path, an unopenable
 * image and a listener that stops the import. Disc images are made on the fly with xorriso from a
 * temporary folder.
 */
package dev.alsatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start and the disc import, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test public void opensInLandscape() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                Phone.open().getRequestedOrientation());
        // Already in landscape, the current rotation is held.
        RuntimeEnvironment.setQualifiers("land");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED,
                Phone.open().getRequestedOrientation());
    }

    @Test public void buildWithoutDiscFails() {
        LauncherActivity launcher = Phone.open();
        Phone.tap(launcher, "Build");
        Phone.settle();
        assertTrue(Phone.screen(launcher).contains("Import your disc first."));
        // A build without a disc still fails inside the service, so the failure notification is
        // posted as well as the screen text.
        assertTrue(Phone.notifications().contains("The build failed. Open Alsatia for details."));
    }

    @Test public void importsTheDisc() throws Exception {
        File image = image();
        LauncherActivity launcher = Phone.open();
        assertTrue(Phone.screen(launcher).contains("No disc is imported yet."));
        Phone.type(launcher, image.getPath());
        Phone.tap(launcher, "Import");
        Phone.settle();
        File disc = BuildService.discDir();
        assertEquals("game", new String(Files.readAllBytes(new File(disc, "SLUS_209.11").toPath())));
        assertEquals("data", new String(Files.readAllBytes(new File(disc, "data/movie.pss").toPath())));
        assertTrue(Phone.screen(launcher).contains("The disc is imported."));
    }

    @Test public void importFailuresAreShown() throws Exception {
        LauncherActivity launcher = Phone.open();
        Phone.tap(launcher, "Import");
        // An empty path is refused on the UI thread before any import thread starts, so no settle
        // is needed before reading the screen.
        assertTrue(Phone.screen(launcher).contains("Type the path of your disc image first."));

        Phone.type(launcher, new File(temp.getRoot(), "none.iso").getPath());
        Phone.tap(launcher, "Import");
        Phone.settle();
        // The missing image is only found by the import thread, which is why this case settles
        // first.
        assertTrue(Phone.screen(launcher).contains("Cannot open the disc image"));

        // A listener that answers false stops the import after the first file.
        File disc = BuildService.discDir();
        // Called directly so that the listener's answer alone decides; a false answer makes the
        // import return "cancelled" instead of null.
        assertEquals("cancelled", DiscImport.nativeImport(image().getPath(), disc.getPath(),
                (done, total, what) -> false));
        // At most one of the two files may exist, since the import stops after the first.
        assertFalse(new File(disc, "SLUS_209.11").exists()
                && new File(disc, "data/movie.pss").exists());
    }

    /** A disc image with the game's executable and a file in a folder. */
    private File image() throws Exception {
        File root = temp.newFolder();
        new File(root, "data").mkdirs();
        Files.write(new File(root, "SLUS_209.11").toPath(), "game".getBytes());
        Files.write(new File(root, "data/movie.pss").toPath(), "data".getBytes());
        File image = new File(temp.getRoot(), "disc.iso");
        // -R writes Rock Ridge names, so the file names and the data folder read back as written;
        // xorriso must be on the PATH.
        Process maker = new ProcessBuilder("xorriso", "-as", "mkisofs", "-R", "-o",
                image.getPath(), root.getPath()).redirectErrorStream(true).start();
        // Draining the merged output keeps the process from stalling on a full pipe before waitFor
        // returns.
        maker.getInputStream().readAllBytes();
        assertEquals(0, maker.waitFor());
        return image;
    }
}

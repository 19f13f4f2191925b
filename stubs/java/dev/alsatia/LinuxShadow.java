/*
 * Part of the phone stand-in: under Robolectric android.system.Os.symlink makes no link, so this
 * shadow of libcore.io.Linux makes a real one, as the phone's kernel does. It keeps Robolectric's
 * own shadow of the class for the rest. Registered in src/test/resources/robolectric.properties.
 */
package dev.alsatia;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class LinuxShadow extends ShadowLinux {
    @Implementation
    protected void symlink(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (IOException e) {
            throw new ErrnoException("symlink", OsConstants.EIO, e);
        }
    }
}

/*
 * Loads the native import library and declares its entry points for checking installed data and
 * importing a disc image.
 */
package dev.alsatia;

/** Native bridge that imports game data from a disc image. */
final class DiscImport {
    static {
        // The import library depends on the shared C++ runtime, so that loads first.
        System.loadLibrary("c++_shared");
        System.loadLibrary("alsatia_import");
    }

    static final int OK = 0;
    static final int CANCELLED = 7;

    /** Receives progress reports during an import. */
    interface Listener {
        boolean onProgress(long done, long total, String what);
    }

    /**
     * Only static members are used.
     */
    private DiscImport() { }

    static native boolean nativeInstalled(String relative);

    static native String nativeImport(String image, String contentRoot, Listener listener);
}

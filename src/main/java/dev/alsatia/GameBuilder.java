/*
 * Builds the game's native library on the device from the imported disc and installs it in the
 * app's private storage. The run order is fixed: unpack the kit and toolchain assets, run the
 * three generator tools as child processes, compile the generated sources on a thread pool, link
 * with a command taken from the recipe, patch the sysroot path in the result, then move it into
 * place. Three stamp files let later runs skip work: one keyed to the app version guards the
 * unpacked assets, a digest of the executable and recipe guards the compiled objects, and the
 * stamp in the game directory is what built() checks. The cancel flag and the list of live
 * processes are shared between cancel() and exec() on the pool threads, and the log stream must be
 * opened by run() before anything logs.
 */
package dev.alsatia;

import android.app.ActivityManager;
import android.content.Context;
import android.system.Os;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the imported disc into the game library, entirely on the device.
 *
 * <p>The kit from the assets carries the build recipe: its placeholders are
 * bound to this device's paths, the recompiler, the VU compiler and the
 * effects generator run from their {@code .so} files in the
 * {@code nativeLibraryDir}, the generated units are compiled with the bundled
 * clang and linked with the bundled lld. The result lands in the game
 * directory.
 */
final class GameBuilder {

    /** Receives the build's steps, progress and log lines. */
    interface Listener {
        /**
         * build() calls this with indexes 0 and 3 on every run, but with 1 and 2 only when the
         * cached objects are stale, so a receiver can see step 0 followed directly by step 3.
         */
        void step(int index, String name);

        /**
         * The scale changes per phase: 0 to 2000 while unpacking, 0 to 3 while translating, the
         * unit count while compiling, 0 to 1 while linking. During compiling it is called from the
         * pool threads, so calls can arrive from several threads at once.
         */
        void progress(int done, int total, String detail);

        /**
         * Reached only through the synchronized log(), so lines from parallel compiles arrive one
         * at a time.
         */
        void log(String line);
    }

    /**
     * Carries the message shown for every build failure, including the plain "cancelled" produced
     * when the build is stopped.
     */
    static final class BuildException extends Exception {
        BuildException(String message) {
            super(message);
        }
    }

    /** Human-readable step names, in order; indexes match {@link Listener#step}. */
    static final String[] STEPS = {
        "Unpacking the compiler",
        "Translating the game code",
        "Compiling",
        "Linking",
    };

    /**
     * Replaced by the application context in the constructor, so the builder does not keep an
     * activity alive.
     */
    private final Context context;
    /**
     * The directory the executable is looked up in at the start of build().
     */
    private final File disc;
    private final Listener listener;
    /**
     * Never reset. After cancel(), which compileAll also calls on the first failed compile, any
     * later exec() on this builder throws "cancelled", so a builder instance is single-use once it
     * stops.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    /** Live children, killed together on cancel. */
    private final List<Process> running = new ArrayList<>();

    GameBuilder(Context context, File disc, Listener listener) {
        // The application context stays valid for the whole build, including on the pool threads.
        this.context = context.getApplicationContext();
        this.disc = disc;
        this.listener = listener;
    }

    /** Where the game library lives once built. Internal storage: private. */
    static File gameDir(Context context) {
        return new File(context.getFilesDir(), "game");
    }

    static File gameLibrary(Context context) {
        File apk = bundledGame(context);
        // Falls back to the path in the game directory even when nothing has been built there yet,
        // so callers must check the file exists.
        return apk != null ? apk : new File(gameDir(context), "libmain.so");
    }

    /** A library shipped inside the APK, if any. */
    static File bundledGame(Context context) {
        File apk = new File(context.getApplicationInfo().nativeLibraryDir, "libmain.so");
        // Returns null when the APK carries no library, which is how gameLibrary() and built()
        // tell the two cases apart.
        return apk.isFile() ? apk : null;
    }

    /**
     * Proof that the library in the game directory was built by the app
     * version currently installed.
     */
    private static File stampFile(Context context) {
        // Written only after the library is in place, so its presence never outlives a failed
        // install.
        return new File(gameDir(context), "build.stamp");
    }

    static long appVersion(Context context) {
        try {
            // The long version code; it becomes the stamp text "app <code>".
            return context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            // On any lookup failure the version is 0, so the stamps then read "app 0".
            return 0;
        }
    }

    /** The build log, for when things fail. */
    static File logPath(Context context) {
        // Lives inside the build work root, and run() truncates it at the start of each run.
        return new File(context.getFilesDir(), "build/build.log");
    }

    static boolean built(Context context) {
        // A library shipped in the APK needs no build, so no stamp is checked.
        if (bundledGame(context) != null) {
            return true;
        }
        try {
            // Both conditions must hold: the library file exists and the stamp, trimmed, equals
            // "app <versionCode>". With version 12, a stamp reading "app 12" passes; after an
            // update to 13 it fails, which forces a rebuild.
            return gameLibrary(context).isFile()
                && new String(Files.readAllBytes(stampFile(context).toPath()),
                              StandardCharsets.UTF_8).trim()
                    .equals("app " + appVersion(context));
        } catch (IOException e) {
            // A missing or unreadable stamp counts as not built.
            return false;
        }
    }

    void cancel() {
        // The flag is set before the kills so that an exec() woken from waitFor() reports
        // "cancelled" rather than the killed process's exit status.
        cancelled.set(true);
        // Same lock exec() uses to add and remove processes; commands not yet started are stopped
        // by exec()'s own check of the flag.
        synchronized (running) {
            for (Process process : running) {
                process.destroy();
            }
        }
    }

    private static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An empty result makes every stamp comparison fail, so a missing stamp means redo the
            // work.
            return "";
        }
    }

    private static void writeText(File file, String text) throws BuildException {
        try {
            // Creates the parent directories, so stamps can be written into directories that do
            // not exist yet.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new BuildException("Cannot write " + file + ": " + e.getMessage());
        }
    }

    /**
     * Opened in run() and closed in its finally; log() writes here, so nothing may log outside
     * run().
     */
    private FileOutputStream log;

    /** Builds the game library, writing the whole output to the build log. */
    void run() throws BuildException {
        File workRoot = new File(context.getFilesDir(), "build");
        workRoot.mkdirs();
        try {
            // Truncates the previous run's log.
            log = new FileOutputStream(logPath(context));
        } catch (IOException e) {
            throw new BuildException("Cannot write in the app's storage: " + e.getMessage());
        }
        long started = System.currentTimeMillis();
        try {
            // A failure skips the timing line, but the finally still closes the log.
            build(workRoot);
            log("built in " + ((System.currentTimeMillis() - started) / 1000) + " s");
        } finally {
            try {
                log.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void build(File root) throws BuildException {
        // The disc's executable; checked before anything is unpacked or started.
        File elf = new File(disc, "SLUS_209.11");
        if (!elf.isFile()) {
            throw new BuildException("Import your disc first.");
        }
        // The generator tools and the compiler driver are run directly from this directory's .so
        // files.
        String natives = context.getApplicationInfo().nativeLibraryDir;
        File bin = new File(root, "bin");

        listener.step(0, STEPS[0]);
        // The kit and the toolchain are unpacked again for every app version.
        String appKey = "app " + appVersion(context);
        File kit = new File(root, "kit");
        File toolchain = new File(root, "toolchain");
        File unpacked = new File(root, "unpacked.stamp");
        // A missing stamp reads as "", which never matches, so a first run always unpacks.
        if (!appKey.equals(readText(unpacked))) {
            deleteTree(kit);
            deleteTree(toolchain);
            // As parts 0 and 1 of 2, the two unpacks share one progress scale of 2000 units.
            unzipAsset("build/kit.zip", kit, 0, 2);
            unzipAsset("build/toolchain.zip", toolchain, 1, 2);
            // Written only after both unpacks succeed, so an interrupted unpack is redone in full
            // on the next run.
            writeText(unpacked, appKey);
        }
        // The compiler and the linker ship as libraries; link them under
        // their tool names.
        bin.mkdirs();
        // Recreated on every run, pointing at the current nativeLibraryDir.
        symlink(new File(natives, "libmg_clang.so"), new File(bin, "clang++"));
        symlink(new File(natives, "libmg_lld.so"), new File(bin, "ld.lld"));

        JSONObject recipe;
        try {
            // A missing recipe reads as "", so the JSON parse fails and it is reported as a
            // damaged kit.
            recipe = new JSONObject(readText(new File(kit, "recipe.json")));
        } catch (Exception e) {
            throw new BuildException("The build kit is damaged: " + e.getMessage());
        }

        // The generated sources and the compiled objects are kept as long as
        // the disc's executable and the recipe's compile units are unchanged.
        String fingerprint = sha256(fileDigest(elf) + "\n"
            + recipe.optJSONObject("unity") + recipe.optJSONObject("ps2_vu1")
            + recipe.optJSONObject("rrv_stubs") + recipe.optJSONObject("nocturne_bezier"));
        File work = new File(root, "work");
        File gen = new File(work, "generated");
        File obj = new File(work, "obj");
        File fingerprintFile = new File(work, "objects.stamp");
        // Compares against a stamp written only after every unit compiled, so a stale or
        // interrupted compile never counts as valid.
        boolean valid = fingerprint.equals(readText(fingerprintFile));
        // Built even when compiling is skipped, because the link command needs the same
        // placeholders bound.
        final Fill fill = new Fill(kit, gen, obj, new File(toolchain, "sysroot"),
            new File(bin, "clang++"));
        if (!valid) {
            // Wipes everything under work, including earlier objects and any unfinished library,
            // so a changed fingerprint always rebuilds from scratch.
            deleteTree(work);

            listener.step(1, STEPS[1]);
            File cpp = new File(gen, "output");
            for (String dir : new String[] {"output", "vu", "legacy-stubs", "native", "effects"}) {
                new File(gen, dir).mkdirs();
            }
            // Binds the template's paths; if the template is missing, readText yields "" and the
            // recompiler gets an empty config.
            String config = readText(new File(kit, "config/nocturne-recomp.toml.in"))
                .replace("@ELF@", elf.getAbsolutePath())
                .replace("@OUTPUT@", cpp.getAbsolutePath())
                .replace("@FUNCTIONS@", new File(kit, "config/nocturne-functions.csv").getAbsolutePath());
            File toml = new File(work, "nocturne.toml");
            writeText(toml, config);
            listener.progress(0, 3, "the game's functions");
            // The recompiler takes the config file as its only argument and writes the translated
            // sources into the output directory.
            exec(Arrays.asList(new File(natives, "libmg_recomp.so").getPath(), toml.getPath()),
                work, "ps2_recomp");
            // The stubs header the recompiler writes is copied into legacy-stubs; this fails with
            // a BuildException if the recompiler did not produce it.
            copy(new File(cpp, "ps2_recompiled_stubs.h"),
                new File(gen, "legacy-stubs/ps2_recompiled_stubs.h"));
            listener.progress(1, 3, "the VU microcode");
            // Writes the VU sources into the vu directory under generated.
            exec(Arrays.asList(new File(natives, "libmg_vuaot.so").getPath(),
                    "--elf", elf.getPath(), "--output", new File(gen, "vu").getPath()),
                work, "vu_aot_gen");
            listener.progress(2, 3, "the battle and effect routines");
            // Writes one source file, the same one the nocturne_bezier unit compiles below.
            exec(Arrays.asList(new File(natives, "libmg_effects.so").getPath(),
                    elf.getPath(), new File(gen, "effects/nocturne_bezier.cpp").getPath()),
                work, "nocturne-effects-generate");
            listener.progress(3, 3, "");

            listener.step(2, STEPS[2]);
            obj.mkdirs();
            File unities = new File(work, "unity");
            unities.mkdirs();
            // Only .cpp files directly in the output directory; list() returns null if the
            // directory cannot be read.
            String[] names = cpp.list((dir, name) -> name.endsWith(".cpp"));
            if (names == null || names.length == 0) {
                throw new BuildException("The recompiler produced no code (see the build log).");
            }
            // Sorting keeps the batching stable, so the same sources land in the same unity file
            // on every run.
            Arrays.sort(names);

            // Each unit: the recipe entry, the source (null: the recipe's own)
            // and the object.
            List<String[]> units = new ArrayList<>();
            // Example: 120 sources give i = 0, 50 and 100, producing unity_0 (sources 0–49),
            // unity_1 (50–99) and unity_2 (100–119).
            for (int i = 0; i < names.length; i += 50) {
                // Fifty generated sources per unity file.
                StringBuilder list = new StringBuilder();
                for (int j = i; j < Math.min(i + 50, names.length); j++) {
                    // Absolute include paths let the unity file compile from any working
                    // directory.
                    list.append("#include \"").append(new File(cpp, names[j]).getPath()).append("\"\n");
                }
                // The index is i / 50, so the file numbers run 0, 1, 2 and so on without gaps.
                File source = new File(unities, "unity_" + (i / 50) + "_cxx.cxx");
                writeText(source, list.toString());
                // Every unity file uses the recipe's single "unity" entry for its command; only
                // the source and object differ.
                units.add(new String[] {
                    "unity",
                    source.getPath(),
                    new File(obj, "unity_" + (i / 50) + ".o").getPath(),
                });
            }
            units.add(new String[] {
                "nocturne_bezier",
                new File(gen, "effects/nocturne_bezier.cpp").getPath(),
                new File(obj, "nocturne_bezier.o").getPath(),
            });
            // The null source makes the compile task use the recipe entry's own "source" field,
            // with its placeholders bound.
            units.add(new String[] {
                "ps2_vu1",
                null,
                new File(obj, "ps2_vu1.o").getPath(),
            });
            units.add(new String[] {
                "rrv_stubs",
                null,
                new File(obj, "rrv_stubs.o").getPath(),
            });
            // The resource directory is the toolchain's clang folder, passed to every compile.
            compileAll(recipe, fill, units, new File(toolchain, "clang"), work);
            // Reached only when compileAll threw nothing.
            writeText(fingerprintFile, fingerprint);
        }

        listener.step(3, STEPS[3]);
        listener.progress(0, 1, "libmain.so");
        // Linked inside work first; only a finished, patched library is moved into the game
        // directory.
        File lib = new File(work, "libmain.so");
        List<String> command = new ArrayList<>();
        // The recipe ships the link command; its argument
        // `@OBJ@/libmagatama_game.a` stands for the compiled unity objects.
        try {
            JSONArray link = recipe.getJSONArray("link");
            // Only unity_*.o files are collected here; any other object reaches the link only if
            // the recipe names it.
            File[] objects = obj.listFiles((d, n) -> n.startsWith("unity_") && n.endsWith(".o"));
            if (objects == null) {
                // listFiles() gives null when obj cannot be listed, for instance when it was never
                // created.
                throw new BuildException("The compiled game code is missing.");
            }
            // Sorting by path fixes the object order on the link line.
            Arrays.sort(objects);
            for (int i = 0; i < link.length(); i++) {
                String arg = link.getString(i);
                // This exact argument is replaced in place by the unity objects; with three of
                // them, three paths take its slot.
                if (arg.equals("@OBJ@/libmagatama_game.a")) {
                    for (File o : objects) {
                        command.add(o.getPath());
                    }
                    continue;
                }
                // Placeholders are bound first, then @OUT@ becomes the library's path inside work.
                command.add(fill.apply(arg).replace("@OUT@", lib.getPath()));
                // The recipe's first argument is taken as the driver, so the extra flags follow
                // it.
                if (i == 0) {
                    // Right after the driver: the bundled resources and linker.
                    command.add("-resource-dir");
                    command.add(new File(toolchain, "clang").getPath());
                    command.add("--ld-path=" + new File(bin, "ld.lld").getPath());
                }
            }
        } catch (BuildException e) {
            // Rethrown as is so its own message is not wrapped as a damaged link command.
            throw e;
        } catch (Exception e) {
            throw new BuildException("The build kit's link command is damaged: " + e.getMessage());
        }
        exec(command, work, "the link");
        // Replace the build-time sysroot library path in the library with
        // $ORIGIN, padded with NULs to the original's length so no offset
        // into the string table changes.
        replaceInFile(lib, (new File(toolchain, "sysroot").getPath() + "/usr/lib")
            .getBytes(StandardCharsets.UTF_8), "$ORIGIN".getBytes(StandardCharsets.UTF_8));
        gameDir(context).mkdirs();
        File installed = new File(gameDir(context), "libmain.so");
        // If the rename fails, a copy followed by deleting the source installs the library
        // instead.
        if (!lib.renameTo(installed)) {
            copy(lib, installed);
            lib.delete();
        }
        // Written last, so built() turns true only once the library is installed.
        writeText(stampFile(context), appKey);
        listener.progress(1, 1, "libmain.so");
    }

    /**
     * Compiles the units on a pool of workers: one per core, as far as the
     * available memory holds about 1100 MiB per compile.
     */
    private void compileAll(JSONObject recipe, Fill fill, List<String[]> units,
                            File resourceDir, File work)
            throws BuildException {
        int cores = Runtime.getRuntime().availableProcessors();
        // The core count is kept when the memory query fails.
        int workers = cores;
        try {
            ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(memory);
            long assumedFootprint = 1100L * 1024 * 1024;
            // Example: 8 cores with 3 GiB available gives 3072 / 1100 = 2 workers; with under 1100
            // MiB available it is still 1.
            workers = (int) Math.max(1, Math.min(cores, memory.availMem / assumedFootprint));
        } catch (Exception ignored) {
            // Unknowable budget: never guess up from it.
        }
        log("compiling " + units.size() + " units on " + workers + " threads");
        // Runs at most this many compiles at a time; the rest wait in the pool's queue.
        ExecutorService pool = Executors.newFixedThreadPool(workers);
        AtomicInteger done = new AtomicInteger();
        List<Future<String>> results = new ArrayList<>();
        for (String[] unitSpec : units) {
            // Each task returns null on success or an error message, so one failure does not throw
            // through the pool.
            results.add(pool.submit(() -> {
                // Tasks still queued when the build is cancelled return without starting a
                // compiler.
                if (cancelled.get()) {
                    return "cancelled";
                }
                String name = unitSpec[0], source = unitSpec[1], output = unitSpec[2];
                // A missing recipe entry or field throws here; the Future carries it and the catch
                // below records it.
                JSONObject unit = recipe.getJSONObject(name);
                String sourceFile = source != null ? source : fill.apply(unit.getString("source"));
                JSONArray arguments = unit.getJSONArray("command");
                List<String> command = new ArrayList<>();
                for (int a = 0; a < arguments.length(); a++) {
                    // Placeholders are bound first, then @INPUT@ and @OUTPUT@, so a recipe may
                    // place those inside longer arguments.
                    command.add(fill.apply(arguments.getString(a))
                        .replace("@INPUT@", sourceFile)
                        .replace("@OUTPUT@", output));
                    if (a == 0) {
                        // Right after the driver: the bundled resources.
                        command.add("-resource-dir");
                        command.add(resourceDir.getPath());
                    }
                }
                try {
                    // exec() is shared by the pool threads; the process list and the log are
                    // locked.
                    exec(command, work, "compiling " + new File(sourceFile).getName());
                } catch (BuildException e) {
                    return e.getMessage();
                }
                // Counts only finished compiles, so progress reaches the total only when every
                // unit succeeded.
                int count = done.incrementAndGet();
                listener.progress(count, units.size(), new File(output).getName());
                return null;
            }));
        }
        // Takes no new tasks; the queued ones still run, or return early once cancelled.
        pool.shutdown();
        String failure = null;
        // Waits for every task in submission order, so no compile is still running when this
        // method returns or throws.
        for (Future<String> future : results) {
            try {
                String result = future.get();
                // Keeps the first failure; cancel() kills the other running compilers and makes
                // queued tasks return "cancelled", and those later messages are ignored.
                if (result != null && failure == null) {
                    failure = result;
                    cancel();
                }
            } catch (Exception e) {
                if (failure == null) {
                    // A task that threw is recorded by its exception text without calling
                    // cancel(), so the other units keep compiling.
                    failure = e.toString();
                }
            }
        }
        if (failure != null) {
            throw new BuildException(failure);
        }
    }

    private void exec(List<String> command, File work, String who) throws BuildException {
        // Stops any new process once the build is cancelled, covering commands issued after
        // cancel() has already killed the running ones.
        if (cancelled.get()) {
            throw new BuildException("cancelled");
        }
        // stderr is merged into stdout so the single reader below drains all output and the child
        // cannot block on a full pipe.
        ProcessBuilder builder = new ProcessBuilder(command).directory(work)
            .redirectErrorStream(true);
        // Temporary files for the tools go to the app's cache directory.
        builder.environment().put("TMPDIR", context.getCacheDir().getPath());
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            throw new BuildException(who + " could not start: " + e.getMessage());
        }
        synchronized (running) {
            // Registered so cancel() can kill it.
            running.add(process);
        }
        StringBuilder combined = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                log(line);
                combined.append(line).append('\n');
                // Bounded: only the tail is reported; the whole output goes
                // to the log file.
                if (combined.length() > 4000) {
                    // Example: at 4010 characters the first 1010 are dropped, keeping the last
                    // 3000.
                    combined.delete(0, combined.length() - 3000);
                }
            }
            // Called only after the output reached its end, which happens once the process closes
            // its output.
            int status = process.waitFor();
            // Checked before the exit status, so a process killed by cancel() reports "cancelled"
            // rather than an error code.
            if (cancelled.get()) {
                throw new BuildException("cancelled");
            }
            if (status != 0) {
                // Only the last 12 lines of the kept tail go into the message.
                throw new BuildException(who + " failed (" + status + "):\n"
                    + lastLines(combined.toString(), 12));
            }
        } catch (IOException | InterruptedException e) {
            throw new BuildException(who + " was interrupted: " + e.getMessage());
        } finally {
            synchronized (running) {
                // Removed on every path, success or failure, so cancel() never touches a finished
                // process.
                running.remove(process);
            }
        }
    }

    // Also receives the subprocess readers' lines.
    private synchronized void log(String line) {
        try {
            // Synchronized on the builder, so lines from parallel compiles are written whole,
            // never mixed mid-line.
            log.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
        // The listener is called inside the same lock.
        listener.log(line);
    }

    private static String lastLines(String text, int count) {
        // The trim drops the final newline, so the split leaves no empty last line.
        String[] lines = text.trim().split("\n");
        return String.join("\n",
            Arrays.copyOfRange(lines, Math.max(0, lines.length - count), lines.length));
    }

    /**
     * Unpacks an asset zip into {@code dest} — wholly, or not at all.
     *
     * Extracts into {@code dest + ".partial"} and renames into place when
     * finished. A partial directory left from an earlier run is wiped first
     * rather than merged with.
     */
    private void unzipAsset(String asset, File dest, int part, int parts) throws BuildException {
        File scratch = new File(dest.getPath() + ".partial");
        // Leftovers from an interrupted earlier unpack are removed before extracting.
        deleteTree(scratch);
        scratch.mkdirs();
        long size = 0;
        try (InputStream measure = context.getAssets().open(asset)) {
            // Whatever available() reports is the size estimate; at least 1 keeps the division at
            // the progress call from dividing by zero, and it stays 1 if the open fails.
            size = Math.max(1, measure.available());
        } catch (IOException ignored) {
        }
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(asset))) {
            byte[] buffer = new byte[65536];
            ZipEntry entry;
            long done = 0;
            // The trailing separator makes the prefix check reject a sibling such as a path ending
            // in "partialX".
            String root = scratch.getCanonicalPath() + File.separator;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(scratch, entry.getName());
                // Entries whose resolved path leaves the scratch directory, for example through
                // "..", abort the unpack.
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("bad entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream stream = new FileOutputStream(out)) {
                    int read;
                    while ((read = zip.read(buffer)) > 0) {
                        stream.write(buffer, 0, read);
                    }
                }
                // An unknown compressed size (-1) counts as 0, so done never goes backwards.
                done += Math.max(0, entry.getCompressedSize());
                // Each asset owns 1000 units and is capped at 999. Example: part 1 of 2 reports
                // 1000–1999 of 2000, so it never reaches the next asset's share.
                listener.progress(part * 1000 + (int) Math.min(999, 1000 * done / size),
                    parts * 1000, entry.getName());
                // Checked after each entry, so a cancel stops the unpack at the next entry
                // boundary.
                if (cancelled.get()) {
                    throw new BuildException("cancelled");
                }
            }
        } catch (IOException e) {
            throw new BuildException("Could not unpack " + asset + ": " + e.getMessage());
        }
        // Only this rename makes the unpacked tree appear under dest.
        if (!scratch.renameTo(dest)) {
            throw new BuildException("Could not unpack " + asset);
        }
    }

    /**
     * Replaces every occurrence of {@code needle} with {@code replacement},
     * NUL-padded to exactly the matched length, in place through a memory
     * map.
     *
     * Only whole C strings match: the byte before the match (if any) and the
     * byte after it must be {@code 0x00}.
     */
    private static void replaceInFile(File file, byte[] needle, byte[] replacement)
            throws BuildException {
        try {
            try (FileChannel channel = FileChannel.open(
                    file.toPath(), StandardOpenOption.READ,
                    StandardOpenOption.WRITE)) {
                long fileSize = channel.size();
                // The mapping is indexed with int, which sets this limit.
                if (fileSize > Integer.MAX_VALUE) {
                    throw new BuildException("Cannot finish " + file.getName()
                        + ": too large");
                }
                MappedByteBuffer buffer = channel.map(
                    FileChannel.MapMode.READ_WRITE, 0, fileSize);
                int length = (int) fileSize;
                byte first = needle[0];
                boolean patched = false;
                // The bound keeps i + needle.length inside the file, so the terminator check below
                // never reads past the end; a match that ends on the last byte is never taken.
                for (int i = 0; i + needle.length < length; i++) {
                    if (buffer.get(i) != first) {
                        continue;
                    }
                    boolean matches = true;
                    for (int j = 1; j < needle.length; j++) {
                        if (buffer.get(i + j) != needle[j]) {
                            matches = false;
                            break;
                        }
                    }
                    if (!matches) {
                        continue;
                    }
                    // A match must be followed by a NUL.
                    if (buffer.get(i + needle.length) != 0) {
                        continue; // the start of a longer string
                    }
                    // At offset 0 there is no byte before the match, so only the terminator check
                    // applies.
                    if (i > 0 && buffer.get(i - 1) != 0) {
                        continue; // needle is itself a suffix of another string
                    }
                    for (int j = 0; j < needle.length; j++) {
                        // Example: a 40-byte path with "$ORIGIN" writes 7 bytes and then 33 NULs;
                        // only needle.length bytes are written, so a longer replacement would be
                        // cut off.
                        buffer.put(i + j, j < replacement.length ? replacement[j] : (byte) 0);
                    }
                    patched = true;
                }
                if (patched) {
                    // Forces the changes back to the file only when something changed.
                    buffer.force();
                }
            }
        } catch (IOException e) {
            throw new BuildException("Cannot finish " + file.getName() + ": " + e.getMessage());
        }
    }

    /** Points {@code link} at {@code target}, replacing whatever was there. */
    private static void symlink(File target, File link) throws BuildException {
        try {
            // Os.symlink fails if the link path already exists, so whatever is there is removed
            // first.
            link.delete();
            Os.symlink(target.getPath(), link.getPath());
        } catch (Exception e) {
            throw new BuildException("Could not prepare the compiler: " + e.getMessage());
        }
    }

    /** Deletes a file or a directory tree; symlinks are removed, never followed. */
    static void deleteTree(File file) {
        if (file != null && file.exists()) {
            // isDirectory() follows links, so the symlink check keeps the recursion inside the
            // real tree.
            if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteTree(child);
                    }
                }
            }
            // A failed delete is ignored; a directory that could not be emptied stays behind.
            file.delete();
        }
    }

    private static void copy(File from, File to) throws BuildException {
        // The destination is created or truncated.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new BuildException("Cannot copy " + from.getName() + ": " + e.getMessage());
        }
    }

    private static String fileDigest(File file) throws BuildException {
        try (InputStream in = new FileInputStream(file)) {
            // Streams the file in 64 KiB chunks, so large executables are never held in memory.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return hex(digest.digest());
        } catch (Exception e) {
            throw new BuildException("Cannot read " + file + ": " + e.getMessage());
        }
    }

    /** The text's SHA-256 in hex; the text itself if the digest is unavailable. */
    private static String sha256(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ignored) {
        }
        // Still a usable fingerprint, because the raw text changes whenever its inputs do.
        return text;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Two lowercase hex digits per byte, negative bytes included, so a SHA-256 digest gives 64
        // characters.
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    /** Binds the recipe's `@NAME@` placeholders. */
    private static final class Fill {
        /**
         * Path strings fixed at construction; apply() only substitutes them.
         */
        final String kit, gen, obj, sysroot, cxx;

        Fill(File kit, File gen, File obj, File sysroot, File cxx) {
            this.kit = kit.getPath();
            this.gen = gen.getPath();
            this.obj = obj.getPath();
            this.sysroot = sysroot.getPath();
            this.cxx = cxx.getPath();
        }

        String apply(String text) {
            // Every occurrence of each placeholder is replaced; others such as @OUT@, @INPUT@ and
            // @OUTPUT@ are left for the callers. Example: "@KIT@/include" becomes the kit path
            // followed by "/include".
            return text.replace("@KIT@", kit).replace("@GEN@", gen)
                .replace("@OBJ@", obj).replace("@SYSROOT@", sysroot).replace("@CXX@", cxx);
        }
    }
}

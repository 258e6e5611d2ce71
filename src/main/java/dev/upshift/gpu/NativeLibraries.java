/*
 * Finds the native upscaler and vendor runtime libraries by scanning a list of directories for
 * files whose lower-cased names contain a keyword and end in a shared-library extension.
 * searchDirs builds the directory list and files filters each directory's entries. Every presence
 * check and corePath calls files afresh, so nothing is cached and results follow the file system
 * at call time.
 */
package dev.upshift.gpu;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Probes the usual library directories for the native upscaler libraries by file name.
 */
public final class NativeLibraries {
    /**
     * Read once at class load and lower-cased with a fixed locale, so the contains checks below
     * ignore case; an absent property gives an empty string and all three OS checks return false.
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private NativeLibraries() {}

    public static boolean isWindows() {
        return OS.contains("win");
    }

    public static boolean isLinux() {
        return OS.contains("linux");
    }

    public static boolean isMac() {
        return OS.contains("mac");
    }

    /** Whether an upshift_core library was found. */
    public static boolean corePresent() {
        return !files("upshift_core").isEmpty();
    }

    /** The first upshift_core library found, or null. */
    public static Path corePath() {
        // Returns the first match in searchDirs order, so a hit on java.library.path wins over the
        // working directory and the system folders.
        return files("upshift_core").stream().findFirst().orElse(null);
    }

    /** NVIDIA NGX runtime (nvngx). */
    public static boolean ngxPresent() {
        return !files("nvngx").isEmpty();
    }

    /** Installed Intel XeSS runtime. */
    public static boolean xessPresent() {
        return !files("xess").isEmpty();
    }

    /** Installed AMD FidelityFX runtime. */
    public static boolean fidelityFxPresent() {
        return !files("ffx").isEmpty();
    }

    /** Diagnostic snapshot of which libraries were found. */
    public static List<String> presentReport() {
        // Each of the four entries triggers its own full directory scan; a result reads like
        // core=true, ngx=false, xess=false, ffx=false.
        List<String> out = new ArrayList<>();
        out.add("core=" + corePresent());
        out.add("ngx=" + ngxPresent());
        out.add("xess=" + xessPresent());
        out.add("ffx=" + fidelityFxPresent());
        return out;
    }

    /**
     * Lists each directory one level deep and compares the needle against the lower-cased file
     * name, so callers pass it in lower case. The .so test uses contains, so versioned names such
     * as libfoo.so.1 also match. A directory that appears twice in searchDirs contributes its
     * matches twice, which the emptiness checks ignore.
     */
    private static List<Path> files(String needle) {
        List<Path> hits = new ArrayList<>();
        for (Path dir : searchDirs()) {
            // Missing paths are skipped before listing, so they never reach the catch below.
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> stream = Files.list(dir)) {
                stream.filter(p -> {
                            String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                            return n.contains(needle)
                                    && (n.endsWith(".dll") || n.contains(".so") || n.endsWith(".dylib"));
                        })
                        .forEach(hits::add);
            } catch (Exception ignored) {
                // permissions/IO — treat as "not present".
            }
        }
        return hits;
    }

    private static List<Path> searchDirs() {
        List<Path> dirs = new ArrayList<>();
        // java.library.path is a list of directories, not a single path.
        for (String part : System.getProperty("java.library.path", ".").split(File.pathSeparator)) {
            // Empty segments, as in a::b, are dropped; with the property unset the list starts
            // with the current directory alone.
            if (!part.isBlank()) dirs.add(Path.of(part));
        }
        dirs.add(Path.of(".").toAbsolutePath().normalize());
        dirs.add(Path.of("natives").toAbsolutePath().normalize());

        if (isWindows()) {
            // Falls back to the default Windows locations when the environment variables are
            // unset.
            String root = System.getenv().getOrDefault("SystemRoot", "C:\\Windows");
            dirs.add(Path.of(root, "System32"));
            String programFiles = System.getenv().getOrDefault("ProgramFiles", "C:\\Program Files");
            dirs.add(Path.of(programFiles, "NVIDIA Corporation"));
        }

        if (isLinux()) {
            dirs.add(Path.of("/usr/lib"));
            dirs.add(Path.of("/usr/lib/x86_64-linux-gnu"));
            dirs.add(Path.of("/usr/lib64"));
            dirs.add(Path.of("/usr/local/lib"));
            String ld = System.getenv("LD_LIBRARY_PATH");
            if (ld != null) {
                // Split on a literal colon, the Linux separator, rather than File.pathSeparator.
                for (String part : ld.split(":")) {
                    if (!part.isBlank()) dirs.add(Path.of(part));
                }
            }
        }
        return dirs;
    }
}

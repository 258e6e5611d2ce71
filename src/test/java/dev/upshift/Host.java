package dev.upshift;

import com.mojang.blaze3d.systems.DeviceInfo;
import com.mojang.blaze3d.systems.GpuDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/** Starts the stand-in game with the mod as the launcher does, in a game dir of the test's own. */
final class Host {
    /**
     * The device for start(name); other tests expect these names in reports and overlay rows.
     */
    static final DeviceInfo STAND_IN = new DeviceInfo("stand-in GPU", "stand-in", "stand-in driver", "OpenGL");

    /**
     * Like Runnable but may throw, so test code can run inside output().
     */
    interface Action {
        void run() throws Exception;
    }

    private Host() {}

    /** Points the game dir at target/game/{name}, emptied, with this config file when not null. */
    static Path gameDir(String name, String config) throws IOException {
        // Made absolute since it is also passed to a separate game process.
        Path dir = Path.of("target", "game", name).toAbsolutePath();
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order deletes the files inside a directory before the directory itself.
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
        Files.createDirectories(dir.resolve("config"));
        if (config != null) Files.writeString(dir.resolve("config/upshift.json"), config);
        // Tests read game.dir back to find the config and options files.
        System.setProperty("game.dir", dir.toString());
        return dir;
    }

    static Minecraft start(String name, String config, DeviceInfo device) throws IOException {
        gameDir(name, config);
        // 1000x500 is the window size the overlay and frame-generation tests expect.
        return Main.start(true, device, 1000, 500);
    }

    static Minecraft start(String name) throws IOException {
        return start(name, null, STAND_IN);
    }

    static List<Minecraft.Frame> frames(Minecraft mc, int count) {
        List<Minecraft.Frame> out = new ArrayList<>();
        for (int i = 0; i < count; i++) out.add(mc.runFrame());
        return out;
    }

    /** Each pass of the frame as "label target WxH". */
    static List<String> passes(Minecraft.Frame frame) {
        return frame.passes().stream().map(Host::describe).toList();
    }

    private static String describe(GpuDevice.PassRecord pass) {
        return pass.label() + " " + pass.target() + " " + pass.width() + "x" + pass.height();
    }

    static boolean drewWorld(Minecraft.Frame frame) {
        // Frames that were generated or reused lack the minecraft/world pass.
        return frame.passes().stream().anyMatch(p -> p.label().equals("minecraft/world"));
    }

    /** What the action writes to standard output and standard error (the log) while it runs. */
    static String output(Action action) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Both streams share one buffer, so log and chat lines keep their order.
        PrintStream capture = new PrintStream(bytes, true);
        System.setOut(capture);
        System.setErr(capture);
        try {
            action.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return bytes.toString();
    }

    /** Waits up to five seconds for the file to hold the text; the config flusher writes once a second. */
    static String awaitFile(Path file, String text) throws Exception {
        String content = "";
        // 50 tries of 100 ms; a missing file reads as empty, and the last content is returned even
        // if the text never appears.
        for (int i = 0; i < 50 && !content.contains(text); i++) {
            Thread.sleep(100);
            content = Files.exists(file) ? Files.readString(file) : "";
        }
        return content;
    }
}

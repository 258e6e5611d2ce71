// Stand-in for the host: the launcher that starts the game with its mods, as the real game would.
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.DeviceInfo;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

/**
 * Starts the loader (mixins, client entrypoints), the device and the game; applies --set and
 * --press on the settings screen; joins a world, renders frames, opens the inventory for a few
 * frames; prints what the last frames drew, the HUD and the settings screen.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) {
        int width = 1920, height = 1080, frames = 60, screenFrames = 8;
        double frameMs = 8.0;
        String gpu = "stand-in GPU", vendor = "stand-in", backend = "OpenGL";
        boolean sodium = true;
        List<String[]> actions = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i]) {
                case "--width" -> { width = Integer.parseInt(value); i++; }
                case "--height" -> { height = Integer.parseInt(value); i++; }
                case "--frames" -> { frames = Integer.parseInt(value); i++; }
                case "--screen-frames" -> { screenFrames = Integer.parseInt(value); i++; }
                case "--frame-ms" -> { frameMs = Double.parseDouble(value); i++; }
                case "--gpu" -> { gpu = value; i++; }
                case "--vendor" -> { vendor = value; i++; }
                case "--backend" -> { backend = value; i++; }
                case "--no-sodium" -> sodium = false;
                case "--set", "--press" -> { actions.add(new String[] {args[i], value}); i++; }
                // An unknown argument stops the start here, while Minecraft's own launcher lets
                // unrecognised options through.
                default -> throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }

        Minecraft mc = start(sodium, new DeviceInfo(gpu, vendor, "stand-in driver", backend), width, height);
        mc.gameRenderer.worldFrameMs = frameMs;
        ConfigBuilder settings = sodium ? openSettings() : null;
        for (String[] action : actions) {
            if (settings == null) throw new IllegalStateException(action[0] + " needs the settings screen, which needs Sodium");
            if (action[0].equals("--press")) {
                settings.press(action[1]);
            } else {
                String[] idValue = action[1].split("=", 2);
                settings.apply(idValue[0], idValue[1]);
            }
        }

        mc.joinWorld();
        List<Minecraft.Frame> world = new ArrayList<>();
        for (int i = 0; i < frames; i++) world.add(mc.runFrame());
        mc.gui.setScreen(new InventoryScreen(mc.player));
        List<Minecraft.Frame> behindScreen = new ArrayList<>();
        for (int i = 0; i < screenFrames; i++) behindScreen.add(mc.runFrame());
        mc.gui.setScreen(null);

        if (!world.isEmpty()) {
            System.out.println("== last world frames (" + frames + " rendered)");
            printFrames(world.subList(Math.max(0, frames - 4), frames), frames - Math.min(4, frames));
            System.out.println("== last world frame");
            printPasses(world.getLast().passes());
            System.out.println("== HUD as drawn");
            printHud(world.getLast().graphics());
        }
        if (!behindScreen.isEmpty()) {
            System.out.println("== frames behind the inventory screen");
            printFrames(behindScreen, 0);
            System.out.println("== last screen frame");
            printPasses(behindScreen.getLast().passes());
        }
        if (settings != null) {
            System.out.println("== settings screen");
            settings.lines().forEach(System.out::println);
        }
    }

    /** The host's start: loader with mixins and client entrypoints, device, game and its pipelines. */
    public static Minecraft start(boolean sodium, DeviceInfo device, int width, int height) {
        FabricLoader.getInstance().start(sodium);
        RenderSystem.initDevice(device);
        return new Minecraft(new Window(width, height));
    }

    /** Sodium's video settings screen, built by every `sodium:config_api_user` entrypoint. */
    public static ConfigBuilder openSettings() {
        ConfigBuilder builder = new ConfigBuilder();
        for (ConfigEntryPoint entrypoint : FabricLoader.getInstance()
                .getEntrypoints("sodium:config_api_user", ConfigEntryPoint.class)) {
            entrypoint.registerConfigLate(builder);
        }
        return builder;
    }

    private static void printFrames(List<Minecraft.Frame> frames, int first) {
        for (int i = 0; i < frames.size(); i++) {
            System.out.println("  frame " + (first + i + 1) + ": " + String.join(", ",
                    frames.get(i).passes().stream().map(GpuDevice.PassRecord::label).toList()));
        }
    }

    private static void printPasses(List<GpuDevice.PassRecord> passes) {
        for (GpuDevice.PassRecord pass : passes) {
            System.out.println("  " + pass.label() + " (" + pass.pipeline() + ") -> " + pass.target()
                    + " " + pass.width() + "x" + pass.height());
            pass.textures().forEach((name, texture) -> System.out.println("      " + name + ": " + texture));
            pass.uniforms().forEach((name, floats) -> System.out.println("      " + name + ": "
                    + floats.length + " floats " + Arrays.toString(Arrays.copyOf(floats, Math.min(8, floats.length)))
                    .replace("]", floats.length > 8 ? ", ...]" : "]")));
        }
    }

    /** One line per row of text, left to right, with each text's colour. */
    private static void printHud(GuiGraphicsExtractor graphics) {
        Map<Integer, List<GuiGraphicsExtractor.Text>> rows = new TreeMap<>();
        for (GuiGraphicsExtractor.Text text : graphics.texts) {
            rows.computeIfAbsent(text.y(), y -> new ArrayList<>()).add(text);
        }
        rows.values().forEach(row -> System.out.println("  " + String.join("  ", row.stream()
                .map(t -> t.text() + String.format(Locale.ROOT, " (#%08X)", t.argb())).toList())));
        System.out.println("  " + graphics.fills.size() + " fills, " + graphics.texts.size() + " texts");
    }
}

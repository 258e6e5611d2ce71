package dev.upshift;

import dev.upshift.config.FsrConfig;
import dev.upshift.gpu.Capabilities;
import dev.upshift.overlay.HardwareMonitor;
import dev.upshift.overlay.PerfStats;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

/**
 * Client-side entry point. Settings appear in Sodium's video settings screen when Sodium is
 * installed.
 */
public final class UpshiftClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        FsrConfig config = FsrConfig.get();
        boolean sodium = FabricLoader.getInstance().isModLoaded("sodium");

        // renderScale() is the clamped value, so a hand-edited 0.1 in the file still logs as 25%.
        Upshift.LOG.info("render scale ready: {}%, upscaler {}, frame generation {}",
                Math.round(config.renderScale() * 100), config.upscaler.id(), config.frameGen.id());
        if (sodium) {
            Upshift.LOG.info("Sodium detected; settings will appear in its video settings screen");
        } else {
            Upshift.LOG.warn("Sodium is not installed. The renderer still scales and upscales,"
                    + " but there is no settings page until Sodium is present.");
        }

        // Reset the cached GPU capabilities.
        Capabilities.invalidate();

        // Start the collector behind the overlay's CPU/GPU readout.
        HardwareMonitor.get().start();
        PerfStats.get(); // initialise the perf stats so the overlay has data

        // Dev-only: opens the inventory 45 seconds after start-up for measurement. Enabled by a
        // system property or a flag file in the working directory.
        boolean menuTest = Boolean.getBoolean("upshift.testMenu") || Files.exists(Path.of("upshift-menutest.flag"));
        if (menuTest) {
            // The wait runs off the client thread; the screen change is handed back through
            // execute so the GUI is only touched on the client thread.
            Thread opener = new Thread(() -> {
                try { Thread.sleep(45_000); } catch (InterruptedException ignored) { return; }
                Minecraft mc = Minecraft.getInstance();
                mc.execute(() -> {
                    // After 45 seconds the game may still be on the title screen, in which case
                    // there is no player to build an inventory for.
                    if (mc.player == null) {
                        Upshift.LOG.info("test menu: no player yet, skipping");
                        return;
                    }
                    mc.gui.setScreen(new InventoryScreen(mc.player));
                    Upshift.LOG.info("test menu: inventory opened for measurement");
                });
            }, "upshift-test-menu");
            // A daemon thread, so a pending sleep never keeps the JVM alive at exit.
            opener.setDaemon(true);
            opener.start();
        }
    }
}

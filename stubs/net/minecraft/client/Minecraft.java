// Stand-in for the host (Minecraft), written from the mod's callers.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/** The game: one window, its options, the HUD, the world once joined, and the frame loop. */
public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public final Gui gui = new Gui();
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer;

    private final Window window;
    private final DeltaTracker tracker = new DeltaTracker();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ArrayDeque<Long> frameEnds = new ArrayDeque<>();
    private float yaw;

    /** Starts the game on the started device and precompiles the static pipelines. */
    public Minecraft(Window window) {
        instance = this;
        this.window = window;
        this.gameRenderer = new GameRenderer(window);
        for (RenderPipeline pipeline : RenderPipelines.getStaticPipelines()) {
            RenderSystem.getDevice().precompilePipeline(pipeline);
        }
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public Window getWindow() {
        return window;
    }

    /**
     * Always true in this stub, while Minecraft reports whether its window actually has focus.
     */
    public boolean isWindowActive() {
        return true;
    }

    /** Frames that ended within the last second. */
    public int getFps() {
        long cutoff = System.nanoTime() - 1_000_000_000L;
        while (!frameEnds.isEmpty() && frameEnds.peekFirst() < cutoff) frameEnds.pollFirst();
        return frameEnds.size();
    }

    public void joinWorld() {
        level = new ClientLevel();
        player = new LocalPlayer();
    }

    /** One frame: camera, world (in a world), HUD, queued tasks. Returns what it drew. */
    public Frame runFrame() {
        CameraRenderState camera = gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
        camera.initialized = level != null;
        camera.projectionMatrix.setPerspective((float) Math.toRadians(70),
                (float) window.getWidth() / window.getHeight(), 0.05f, 1000f);
        yaw += 0.5f;
        camera.viewRotationMatrix.rotationY((float) Math.toRadians(yaw));
        if (level != null) {
            gameRenderer.renderLevel(tracker);
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        gui.render(graphics, tracker);
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        frameEnds.addLast(System.nanoTime());
        getFps();
        return new Frame(RenderSystem.getDevice().endFrame(), graphics);
    }

    public record Frame(List<GpuDevice.PassRecord> passes, GuiGraphicsExtractor graphics) {
    }
}

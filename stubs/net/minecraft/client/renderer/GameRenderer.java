// Stand-in for the host (Minecraft), written from the mod's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Optional;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders the world into the main target. The world pass takes {@link #worldFrameMs} at full
 * window size, scaled by the share of the window's pixels that the target holds.
 */
public class GameRenderer {
    private final RenderTarget mainRenderTarget;
    private final Window window;
    private final GameRenderState gameRenderState = new GameRenderState();
    public double worldFrameMs = 8.0;

    public GameRenderer(Window window) {
        this.window = window;
        this.mainRenderTarget = new TextureTarget("minecraft:main", window.getWidth(), window.getHeight(),
                true, GpuFormat.RGBA8_UNORM);
    }

    public GameRenderState gameRenderState() {
        return gameRenderState;
    }

    public void renderLevel(DeltaTracker tracker) {
        CallbackInfo ci = new CallbackInfo("renderLevel");
        if (Mixins.callback(GameRenderer.class, this, "HEAD", ci, tracker)) return;
        RenderTarget target = mainRenderTarget;
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "minecraft/world", target.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(RenderPipelines.WORLD);
            // One three-vertex draw stands in for the world here, where Minecraft draws the
            // level's terrain, entities and effects.
            pass.draw(3, 1, 0, 0);
        }
        double share = (double) target.width * target.height / ((double) window.getWidth() * window.getHeight());
        long until = System.nanoTime() + (long) (worldFrameMs * 1_000_000L * share);
        while (System.nanoTime() < until) {
            LockSupport.parkNanos(until - System.nanoTime());
        }
        Mixins.callback(GameRenderer.class, this, "RETURN", ci, tracker);
    }

    public static final class GameRenderState {
        public final LevelRenderState levelRenderState = new LevelRenderState();
    }

    public static final class LevelRenderState {
        public final CameraRenderState cameraRenderState = new CameraRenderState();
    }
}

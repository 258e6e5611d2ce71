/*
 * Hooks the world render so the upscaler can replace a frame outright or redirect the world into
 * its own render target. At the start of renderLevel it cancels the render when a menu or
 * generated frame was presented, otherwise it swaps in the target from beginWorld. At the end it
 * restores the window target, hands it to endWorld and records the pose.
 */
package dev.upshift.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.upshift.render.UpscaleManager;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {

    @Shadow
    @Final
    @Mutable
    private RenderTarget mainRenderTarget;

    @Unique
    private RenderTarget upshift$windowTarget;

    @Inject(method = "renderLevel", at = @At("HEAD"), cancellable = true)
    private void upshift$beginWorld(DeltaTracker tracker, CallbackInfo ci) {
        UpscaleManager.get().probeFps();
        // A menu frame was presented instead; skip rendering the world. See
        // UpscaleManager#menuFrame.
        if (UpscaleManager.get().menuFrame(mainRenderTarget)) {
            ci.cancel();
            return;
        }
        // A generated frame was presented instead of a full render. See
        // UpscaleManager#drawGeneratedFrame.
        if (UpscaleManager.get().drawGeneratedFrame(mainRenderTarget)) {
            ci.cancel();
            return;
        }
        RenderTarget internal = UpscaleManager.get().beginWorld();
        if (internal != null) {
            // The window target is saved before the field is overwritten; otherwise the RETURN
            // hook would have nothing to restore.
            upshift$windowTarget = mainRenderTarget;
            mainRenderTarget = internal;
        }
    }

    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void upshift$endWorld(DeltaTracker tracker, CallbackInfo ci) {
        RenderTarget window = upshift$windowTarget;
        if (window != null) {
            // Cleared before restoring, so a later frame without a swap never restores a stale
            // target.
            upshift$windowTarget = null;
            mainRenderTarget = window;
            UpscaleManager.get().endWorld(window);
        }
        // Record this frame's pose for use by the next frame.
        UpscaleManager.get().recordPose();
    }
}

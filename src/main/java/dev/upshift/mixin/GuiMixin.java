/*
 * Draws the performance overlay from the HUD's render method, using the same graphics object the
 * HUD drew into.
 */
package dev.upshift.mixin;

import dev.upshift.overlay.PerformanceOverlay;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the performance overlay once the HUD is drawn, every frame. */
@Mixin(Gui.class)
public abstract class GuiMixin {

    /**
     * At RETURN the hook runs as render returns, after the HUD's own drawing, so no HUD element is
     * drawn over the overlay.
     */
    @Inject(method = "render", at = @At("RETURN"))
    private void upshift$renderOverlay(GuiGraphicsExtractor graphics, DeltaTracker tracker, CallbackInfo ci) {
        PerformanceOverlay.render(graphics);
    }
}

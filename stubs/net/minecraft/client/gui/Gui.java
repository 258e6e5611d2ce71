// Stand-in for the host (Minecraft), written from the mod's callers.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The HUD, drawn every frame after the world, and the screen that is open, if any. */
public class Gui {
    private Screen screen;

    /**
     * Minecraft keeps the open screen on Minecraft itself, not on Gui.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public Screen screen() {
        return screen;
    }

    /** Draws the HUD; the stand-in game has no HUD elements of its own, only what mods inject. */
    public void render(GuiGraphicsExtractor graphics, DeltaTracker tracker) {
        CallbackInfo ci = new CallbackInfo("render");
        if (Mixins.callback(Gui.class, this, "HEAD", ci, graphics, tracker)) return;
        Mixins.callback(Gui.class, this, "RETURN", ci, graphics, tracker);
    }
}

// Stand-in for the host (Minecraft), written from the mod's callers.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

public class InventoryScreen extends Screen {
    public final LocalPlayer player;

    public InventoryScreen(LocalPlayer player) {
        this.player = player;
    }
}

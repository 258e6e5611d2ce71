// Stand-in for the host (Minecraft), written from the mod's callers.
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** The player in the joined world; chat lines are printed with their colour. */
public class LocalPlayer {
    /**
     * Printed to standard output here, while Minecraft adds the message to the chat window.
     */
    public void sendSystemMessage(Component message) {
        String colour = message instanceof MutableComponent styled && styled.style() != null
                ? styled.style().name() : "WHITE";
        System.out.println("[chat " + colour + "] " + message.getString());
    }
}

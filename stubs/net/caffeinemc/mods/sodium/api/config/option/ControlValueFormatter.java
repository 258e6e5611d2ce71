// Stand-in for the host (Sodium's config API), written from the mod's callers.
package net.caffeinemc.mods.sodium.api.config.option;

import net.minecraft.network.chat.Component;

/** Shows a slider's value. */
@FunctionalInterface
public interface ControlValueFormatter {
    Component format(int value);
}

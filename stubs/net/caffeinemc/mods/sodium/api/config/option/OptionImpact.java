// Stand-in for the host (Sodium's config API), written from the mod's callers.
package net.caffeinemc.mods.sodium.api.config.option;

/** How much an option costs in performance, shown beside it. */
public enum OptionImpact {
    LOW,
    MEDIUM,
    HIGH
}

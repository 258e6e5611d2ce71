// Stand-in for the host (Sodium's config API), written from the mod's callers.
package net.caffeinemc.mods.sodium.api.config;

import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;

/** The `sodium:config_api_user` entrypoint: Sodium calls it when it builds its video settings. */
public interface ConfigEntryPoint {
    void registerConfigLate(ConfigBuilder builder);
}

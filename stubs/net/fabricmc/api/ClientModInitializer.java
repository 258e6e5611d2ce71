// Stand-in for the host (Fabric Loader), written from the mod's callers.
package net.fabricmc.api;

/** A mod's `client` entrypoint. */
public interface ClientModInitializer {
    void onInitializeClient();
}

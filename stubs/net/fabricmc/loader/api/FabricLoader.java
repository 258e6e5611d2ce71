// Stand-in for the host (Fabric Loader), written from the mod's callers.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;

import org.spongepowered.asm.mixin.Mixins;

/**
 * Loads the mods on the classpath from their fabric.mod.json: applies their mixin configs and
 * calls their `client` entrypoints. The game dir is run/ under the working directory unless the
 * system property game.dir names another.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Set<String> loaded = new HashSet<>();
    private final Map<String, List<Object>> entrypoints = new LinkedHashMap<>();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return loaded.contains(id);
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("game.dir", "run")).toAbsolutePath();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Object entrypoint : entrypoints.getOrDefault(key, List.of())) out.add(type.cast(entrypoint));
        return out;
    }

    /** Loads every mod found, with Sodium present or not, then runs the client entrypoints. */
    public void start(boolean sodium) {
        loaded.add("minecraft");
        // Sodium counts as loaded here from the flag alone, with no mod file behind it, while
        // Fabric Loader reports a mod as loaded only once it has found and loaded that mod.
        if (sodium) loaded.add("sodium");
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                JsonObject mod;
                try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mod = JsonParser.parseReader(reader).getAsJsonObject();
                }
                loaded.add(mod.get("id").getAsString());
                if (mod.has("mixins")) {
                    for (JsonElement config : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
                }
                if (mod.has("entrypoints")) {
                    for (Map.Entry<String, JsonElement> entry : mod.getAsJsonObject("entrypoints").entrySet()) {
                        for (JsonElement name : entry.getValue().getAsJsonArray()) {
                            // Each entry is taken as a class name with a no-argument constructor;
                            // Fabric's default language adapter also accepts Class::member
                            // references.
                            Object entrypoint = Class.forName(name.getAsString()).getDeclaredConstructor().newInstance();
                            entrypoints.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(entrypoint);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("could not load the mods", e);
        }
        for (ClientModInitializer init : getEntrypoints("client", ClientModInitializer.class)) {
            init.onInitializeClient();
        }
    }
}

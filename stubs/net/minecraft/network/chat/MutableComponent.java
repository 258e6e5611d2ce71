// Stand-in for the host (Minecraft), written from the mod's callers.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
    /** en_us translations per namespace, read from assets/<namespace>/lang/en_us.json. */
    private static final Map<String, Map<String, String>> LANG = new ConcurrentHashMap<>();

    private final String text;
    private final boolean translatable;
    private ChatFormatting style;

    MutableComponent(String text, boolean translatable) {
        this.text = text;
        this.translatable = translatable;
    }

    public MutableComponent withStyle(ChatFormatting style) {
        // Replaces the earlier style, unlike Minecraft, which merges formats.
        this.style = style;
        return this;
    }

    public ChatFormatting style() {
        return style;
    }

    /** A translation key shows its en_us text, or the key itself when the file lacks it. */
    @Override
    public String getString() {
        if (!translatable) return text;
        String namespace = text.substring(0, Math.max(0, text.indexOf('.')));
        // Reads only en_us of the namespace before the first dot, unlike Minecraft, which uses the
        // chosen language from every namespace.
        return LANG.computeIfAbsent(namespace, MutableComponent::load).getOrDefault(text, text);
    }

    private static Map<String, String> load(String namespace) {
        String path = "assets/" + namespace + "/lang/en_us.json";
        try (InputStream in = MutableComponent.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return Map.of();
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<HashMap<String, String>>() {}.getType());
        } catch (Exception e) {
            throw new IllegalStateException("could not read " + path, e);
        }
    }
}

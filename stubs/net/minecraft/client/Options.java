// Stand-in for the host (Minecraft), written from the mod's callers.
package net.minecraft.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ParticleStatus;

/** The video options the mod reads and sets; save() writes them to options.txt in the game dir. */
public final class Options {
    private final OptionInstance<Double> entityDistanceScaling = new OptionInstance<>(1.0);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private final OptionInstance<InactivityFpsLimit> inactivityFpsLimit = new OptionInstance<>(InactivityFpsLimit.AFK);
    private final OptionInstance<Integer> menuBackgroundBlurriness = new OptionInstance<>(5);

    public OptionInstance<Double> entityDistanceScaling() {
        return entityDistanceScaling;
    }

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }

    public OptionInstance<InactivityFpsLimit> inactivityFpsLimit() {
        return inactivityFpsLimit;
    }

    public OptionInstance<Integer> menuBackgroundBlurriness() {
        return menuBackgroundBlurriness;
    }

    public void save() {
        Path file = FabricLoader.getInstance().getGameDir().resolve("options.txt");
        // Minecraft writes every option to options.txt; this stub writes just these four keys and
        // overwrites the file.
        String text = "entityDistanceScaling:" + entityDistanceScaling.get() + "\n"
                + "particles:" + particles.get() + "\n"
                + "inactivityFpsLimit:" + inactivityFpsLimit.get() + "\n"
                + "menuBackgroundBlurriness:" + menuBackgroundBlurriness.get() + "\n";
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

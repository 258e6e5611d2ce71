// Stand-in for the host (Minecraft), written from the mod's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.List;

import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The game's own pipelines, which the device precompiles at start. */
public final class RenderPipelines {
    /** The vanilla world pass; the stand-in draws it with no shader. */
    public static final RenderPipeline WORLD = RenderPipeline.builder()
            .withLocation(Identifier.parse("minecraft:pipeline/world"))
            .build();

    private RenderPipelines() {}

    public static List<RenderPipeline> getStaticPipelines() {
        CallbackInfoReturnable<List<RenderPipeline>> head = new CallbackInfoReturnable<>("getStaticPipelines", null);
        if (Mixins.callback(RenderPipelines.class, null, "HEAD", head)) return head.getReturnValue();
        // Lists only WORLD, unlike the game, which lists every built-in pipeline.
        CallbackInfoReturnable<List<RenderPipeline>> ret = new CallbackInfoReturnable<>("getStaticPipelines", List.of(WORLD));
        Mixins.callback(RenderPipelines.class, null, "RETURN", ret);
        return ret.getReturnValue();
    }
}

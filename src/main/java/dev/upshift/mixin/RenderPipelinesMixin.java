/*
 * Adds the upscaler's render pipelines to the list that vanilla reports from getStaticPipelines.
 * Every vanilla entry stays first, followed by the entries of the five pass classes in a fixed
 * order.
 */
package dev.upshift.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import dev.upshift.render.FastUpscalePass;
import dev.upshift.render.Fsr1Pass;
import dev.upshift.render.NisPass;
import dev.upshift.render.ReprojectionFg;
import dev.upshift.render.TaauPass;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Registers our pipelines by appending them to the vanilla static-pipeline list rather than
 * overwriting it.
 */
@Mixin(RenderPipelines.class)
public abstract class RenderPipelinesMixin {

    /**
     * cancellable is required here because setReturnValue cancels the callback in order to replace
     * the result.
     */
    @Inject(
            method = "getStaticPipelines",
            at = @At("RETURN"),
            cancellable = true)
    private static void upshift$appendUpscalePipelines(CallbackInfoReturnable<List<RenderPipeline>> cir) {
        // Copy and extend rather than overwrite.
        List<RenderPipeline> vanilla = cir.getReturnValue();
        // A new list is built, so the vanilla list is never modified; this also works when that
        // list is immutable.
        List<RenderPipeline> ours = new ArrayList<>(vanilla.size() + 4);
        ours.addAll(vanilla);
        ours.addAll(Fsr1Pass.pipelines());
        ours.addAll(FastUpscalePass.pipelines());
        ours.addAll(NisPass.pipelines());
        ours.addAll(ReprojectionFg.pipelines());
        ours.addAll(TaauPass.pipelines());
        cir.setReturnValue(ours);
    }
}

/*
 * Adds this mod's pages to Sodium's options screen, built from the shared FsrConfig and the GPU
 * capability report. First the saved upscaler and frame generator are forced into the lists the
 * report offers. Then two pages are built. Each option pairs a setter lambda that writes into the
 * config with a getter that reads it back, plus a storage handler that saves it. Enum-backed
 * sliders work on indexes, so every setter that turns a slider value into an enum goes through
 * clamp(). A button option prints the capability report to the log and to chat.
 */
package dev.upshift.sodium;

import dev.upshift.Upshift;
import dev.upshift.config.FrameGen;
import dev.upshift.config.FsrConfig;
import dev.upshift.config.QualityMode;
import dev.upshift.config.Upscaler;
import dev.upshift.gpu.Capabilities;
import dev.upshift.gpu.CapabilityReport;
import dev.upshift.overlay.OverlayMode;
import dev.upshift.perf.CpuTuner;
import dev.upshift.perf.PerfProfile;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.option.ControlValueFormatter;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Registers the mod's option pages in Sodium's options screen.
 */
public final class SodiumConfigEntry implements ConfigEntryPoint {

    /**
     * One id per option; each of the fifteen ids below is passed to exactly one create*Option call
     * in registerConfigLate.
     */
    private static final Identifier UPSCALER_ID = Identifier.parse("upshift:upscaler");
    private static final Identifier CUSTOM_SCALE_ID = Identifier.parse("upshift:custom_scale");
    private static final Identifier QUALITY_ID = Identifier.parse("upshift:quality");
    private static final Identifier SHARPNESS_ID = Identifier.parse("upshift:sharpness");
    private static final Identifier FULL_EASU_ID = Identifier.parse("upshift:full_easu");
    private static final Identifier AUTOFALLBACK_ID = Identifier.parse("upshift:auto_fallback");
    private static final Identifier EXPERIMENTAL_ID = Identifier.parse("upshift:experimental_backends");
    private static final Identifier FRAMEGEN_ID = Identifier.parse("upshift:frame_gen");
    private static final Identifier OVERLAY_ID = Identifier.parse("upshift:debug_overlay");
    private static final Identifier PROFILE_ID = Identifier.parse("upshift:profile");
    private static final Identifier DYNAMIC_ID = Identifier.parse("upshift:dynamic_scale");
    private static final Identifier TARGET_ID = Identifier.parse("upshift:target_fps");
    private static final Identifier REPORT_ID = Identifier.parse("upshift:report");
    private static final Identifier FG_FORCE_ID = Identifier.parse("upshift:fg_force");
    private static final Identifier MENU_BOOST_ID = Identifier.parse("upshift:menu_boost");

    /**
     * Builds the whole option tree in one fluent chain. The lambdas capture cfg, report, upscalers
     * and fgMethods as they are at this moment. Slider ranges and the mapping from index to value
     * therefore stay fixed until this method runs again. The formatters that call
     * currentUpscaler() or Capabilities.report() read fresh state each time they draw.
     */
    @Override
    public void registerConfigLate(ConfigBuilder builder) {
        // Every binding and storage handler below captures this one instance: setters change its
        // fields and cfg::save persists them.
        FsrConfig cfg = FsrConfig.get();
        // Offer only the upscalers and frame generators the capability report lists;
        // a saved choice that isn't offered falls back to a default one.
        CapabilityReport report = Capabilities.report();
        // Slider positions for the upscaler and frame-generation options are indexes into these
        // lists, not enum ordinals. For example, if the offered list is [OFF, FSR1, DLSS], slider
        // value 2 stores DLSS whatever ordinal DLSS has.
        List<Upscaler> upscalers = report.offeredUpscalers();
        // The slider ranges below use Math.max(0, size - 1) so the upper bound is never negative;
        // a one-element list gives the range 0 to 0. The getters use Math.max(0, indexOf(...)),
        // which turns a not-found result of -1 into position 0.
        List<FrameGen> fgMethods = report.offeredFrameGenerators();
        // Worked case: the saved choice is DLSS and the offered list is [OFF, FSR1, NIS], so FSR1
        // is picked. If the list is [OFF, TAAU], the first entry, OFF, is picked instead.
        if (!upscalers.contains(cfg.upscaler))
            cfg.upscaler = upscalers.contains(Upscaler.FSR1) ? Upscaler.FSR1 : upscalers.get(0);
        if (!fgMethods.contains(cfg.frameGen))
            cfg.frameGen = fgMethods.contains(FrameGen.INTERNAL) ? FrameGen.INTERNAL : fgMethods.get(0);

        // The profile slider indexes PerfProfile.values(). Its setter passes the chosen profile to
        // CpuTuner.apply instead of writing cfg.profile, and its getter reads cfg.profile, so the
        // shown value is whatever apply leaves in the config. Target FPS moves in steps of 5 from
        // 30 to 300. Custom scale stores v/100 in cfg.customScale but reads back renderScale()*100
        // rounded, so 67 is stored as 0.67 and shown as 67. The full-EASU switch is stored
        // inverted as cfg.fastUpscale. Sharpness runs from 0 to 200 in steps of 5 and is stored
        // divided by 100.
        builder.registerOwnModOptions()
                .setName("FSR + DLSS")
                .setIcon(Identifier.parse("upshift:textures/gui/icon.png"))
                .addPage(builder.createOptionPage()
                        .setName(Component.translatable("upshift.page.upscaling"))
                        .addOptionGroup(builder.createOptionGroup()
                                .setName(Component.translatable("upshift.group.profile"))
                                .addOption(builder.createIntegerOption(PROFILE_ID)
                                        .setName(Component.translatable("upshift.option.profile"))
                                        .setTooltip(v -> Component.literal(
                                                PerfProfile.values()[clamp(v, PerfProfile.values().length)].note()))
                                        .setDefaultValue(PerfProfile.BALANCED.ordinal())
                                        .setRange(0, PerfProfile.values().length - 1, 1)
                                        .setValueFormatter(v -> Component.literal(
                                                profileLabel(PerfProfile.values()[clamp(v, PerfProfile.values().length)])))
                                        .setBinding(v -> CpuTuner.get().apply(
                                                PerfProfile.values()[clamp(v, PerfProfile.values().length)]),
                                                () -> cfg.profile.ordinal())
                                        .setStorageHandler(cfg::save)
                                        .setImpact(OptionImpact.HIGH))
                                .addOption(builder.createBooleanOption(DYNAMIC_ID)
                                        .setName(Component.translatable("upshift.option.dynamic"))
                                        .setTooltip(Component.translatable("upshift.tooltip.dynamic"))
                                        .setDefaultValue(true)
                                        .setBinding(v -> cfg.dynamicScale = v, () -> cfg.dynamicScale)
                                        .setStorageHandler(cfg::save)
                                        .setImpact(OptionImpact.MEDIUM))
                                .addOption(builder.createIntegerOption(TARGET_ID)
                                        .setName(Component.translatable("upshift.option.target_fps"))
                                        .setTooltip(Component.translatable("upshift.tooltip.target_fps"))
                                        .setDefaultValue(60)
                                        .setRange(30, 300, 5)
                                        .setValueFormatter(v -> Component.literal(v + " fps"))
                                        .setBinding(v -> cfg.targetFps = v, () -> cfg.targetFps)
                                        .setStorageHandler(cfg::save)
                                        .setImpact(OptionImpact.MEDIUM)))
                        .addOptionGroup(builder.createOptionGroup()
                                .setName(Component.translatable("upshift.group.upscaler"))
                                .addOption(builder.createIntegerOption(UPSCALER_ID)
                                        .setName(Component.translatable("upshift.option.upscaler"))
                                        .setTooltip(Component.literal(report.gpu().describe()))
                                        .setDefaultValue(0)
                                        .setRange(0, Math.max(0, upscalers.size() - 1), 1)
                                        .setValueFormatter(names(upscalers, Upscaler::id))
                                        .setBinding(
                                                i -> cfg.upscaler = upscalers.get(clamp(i, upscalers.size())),
                                                () -> Math.max(0, upscalers.indexOf(cfg.upscaler)))
                                        .setStorageHandler(cfg::save)
                                        .setImpact(OptionImpact.HIGH))
                                .addOption(builder.createIntegerOption(QUALITY_ID)
                                        .setName(Component.translatable("upshift.option.quality"))
                                        .setTooltip(Component.translatable("upshift.tooltip.quality"))
                                        .setDefaultValue(0)
                                        .setRange(0, Math.max(0, QualityMode.forUpscaler(cfg.upscaler).size() - 1), 1)
                                        .setValueFormatter(i -> {
                                            // The quality slider's range was fixed at registration
                                            // from cfg.upscaler, but this list comes from the
                                            // upscaler current at draw time, so the two can differ
                                            // in length. clamp keeps the index valid. For example,
                                            // if the range was built for four presets and the
                                            // current upscaler has three, i=3 gives clamp(3, 3) =
                                            // 2, the last preset.
                                            List<QualityMode> presets = QualityMode.forUpscaler(currentUpscaler());
                                            QualityMode mode = presets.get(clamp(i, presets.size()));
                                            // Shows the preset label, two spaces, then its scale
                                            // as a rounded percent. A scale of 0.67 gives
                                            // Math.round(67.0) = 67, shown as "label  67%".
                                            return Component.literal(mode.label() + "  "
                                                    + Math.round(mode.scale() * 100.0F) + "%");
                                        })
                                        .setBinding(i -> {
                                            // Uses the same preset lookup and clamp as the
                                            // formatter, so for any slider index the preset
                                            // applied is the one whose label was shown. The getter
                                            // asks cfg for the index under the same current
                                            // upscaler.
                                            List<QualityMode> presets = QualityMode.forUpscaler(currentUpscaler());
                                            cfg.applyQuality(presets.get(clamp(i, presets.size())));
                                        },
                                        () -> cfg.qualityIndex(currentUpscaler()))
                                        .setStorageHandler(cfg::save)
                                        .setImpact(OptionImpact.HIGH)))
                        .addOptionGroup(builder.createOptionGroup()
                                .setName(Component.translatable("upshift.group.resolution"))
                                .addOption(builder.createIntegerOption(CUSTOM_SCALE_ID)
                                        .setName(Component.translatable("upshift.option.scale"))
                                        .setTooltip(Component.translatable("upshift.tooltip.scale"))
                                        .setDefaultValue(67)             // 0.67 default
                                        .setRange(25, 100, 1)
                                        .setValueFormatter(percent())
                                        .setBinding(v -> cfg.customScale = v / 100f,
                                                () -> Math.round(cfg.renderScale() * 100.0F))
                                        .setStorageHandler(cfg::save)
                                        .setImpact(OptionImpact.HIGH))
                                .addOption(builder.createBooleanOption(FULL_EASU_ID)
                                        .setName(Component.translatable("upshift.option.full_easu"))
                                        .setTooltip(Component.translatable("upshift.tooltip.full_easu"))
                                        .setDefaultValue(false)
                                        .setBinding(v -> cfg.fastUpscale = !v, () -> !cfg.fastUpscale)
                                        .setStorageHandler(cfg::save)
                                        .setImpact(OptionImpact.MEDIUM))
                                .addOption(builder.createIntegerOption(SHARPNESS_ID)
                                        .setName(Component.translatable("upshift.option.sharpness"))
                                        .setTooltip(Component.translatable("upshift.tooltip.sharpness"))
                                        .setDefaultValue(0)
                                        .setRange(0, 200, 5)
                                        .setValueFormatter(stops())
                                        .setBinding(v -> cfg.sharpness = v / 100f,
                                                () -> Math.round(cfg.sharpness * 100.0F))
                                        .setStorageHandler(cfg::save)
                                        .setImpact(OptionImpact.LOW)))
                        .addOptionGroup(builder.createOptionGroup()
                                .setName(Component.translatable("upshift.group.behaviour"))
                                .addOption(builder.createBooleanOption(AUTOFALLBACK_ID)
                                        .setName(Component.translatable("upshift.option.auto_fallback"))
                                        .setTooltip(Component.translatable("upshift.tooltip.auto_fallback"))
                                        .setDefaultValue(true)
                                        .setBinding(v -> cfg.autoFallback = v, () -> cfg.autoFallback)
                                        .setStorageHandler(cfg::save)
                                        .setImpact(OptionImpact.LOW))
                                .addOption(builder.createBooleanOption(EXPERIMENTAL_ID)
                                        .setName(Component.translatable("upshift.option.experimental"))
                                        .setTooltip(Component.translatable("upshift.tooltip.experimental"))
                                        .setDefaultValue(true)
                                        .setBinding(v -> cfg.allowExperimentalBackends = v,
                                                () -> cfg.allowExperimentalBackends)
                                        .setStorageHandler(() -> {
                                            // Invalidate on save so the next capability probe runs with
                                            // the new setting.
                                            cfg.save();
                                            // Runs after save, so the config is written before the
                                            // cached report is dropped. The upscalers and
                                            // fgMethods lists captured at registration are not
                                            // rebuilt by this. Only later Capabilities.report()
                                            // calls, such as those in names() and dumpReport(),
                                            // can reflect the new setting.
                                            Capabilities.invalidate();
                                        })
                                        .setImpact(OptionImpact.MEDIUM))
                                .addOption(builder.createBooleanOption(MENU_BOOST_ID)
                                        .setName(Component.translatable("upshift.option.menu_boost"))
                                        .setTooltip(Component.translatable("upshift.tooltip.menu_boost"))
                                        .setDefaultValue(true)
                                        .setBinding(v -> {
                                            // The flag is stored first in either case.
                                            cfg.menuBoost = v;
                                            // Only switching the option on triggers an immediate
                                            // action on CpuTuner; switching it off just clears the
                                            // flag.
                                            if (v) CpuTuner.get().dropMenuBlur();
                                        }, () -> cfg.menuBoost)
                                        .setStorageHandler(cfg::save)
                                        .setImpact(OptionImpact.HIGH))
                                .addOption(builder.createIntegerOption(OVERLAY_ID)
                                        .setName(Component.translatable("upshift.option.overlay"))
                                        .setTooltip(Component.translatable("upshift.tooltip.overlay"))
                                        .setDefaultValue(OverlayMode.FULL.ordinal())
                                        .setRange(0, OverlayMode.values().length - 1, 1)
                                        .setValueFormatter(i -> Component.literal(
                                                overlayLabel(OverlayMode.values()[clamp(i, OverlayMode.values().length)])))
                                        .setBinding(v -> cfg.overlay = OverlayMode.values()[clamp(v, OverlayMode.values().length)],
                                                () -> cfg.overlay.ordinal())
                                        .setStorageHandler(cfg::save)
                                        .setImpact(OptionImpact.LOW))))
                .addPage(builder.createOptionPage()
                        .setName(Component.translatable("upshift.page.frame_gen"))
                        .addOptionGroup(builder.createOptionGroup()
                                .setName(Component.translatable("upshift.group.frame_gen"))
                                .addOption(builder.createIntegerOption(FRAMEGEN_ID)
                                        .setName(Component.translatable("upshift.option.frame_gen"))
                                        .setTooltip(Component.translatable("upshift.tooltip.frame_gen"))
                                        .setDefaultValue(0)
                                        .setRange(0, Math.max(0, fgMethods.size() - 1), 1)
                                        .setValueFormatter(names(fgMethods, FrameGen::id))
                                        .setBinding(
                                                i -> cfg.frameGen = fgMethods.get(clamp(i, fgMethods.size())),
                                                () -> Math.max(0, fgMethods.indexOf(cfg.frameGen)))
                                        .setStorageHandler(cfg::save)
                                        .setImpact(OptionImpact.HIGH))
                                .addOption(builder.createBooleanOption(FG_FORCE_ID)
                                        .setName(Component.translatable("upshift.option.fg_force"))
                                        .setTooltip(Component.translatable("upshift.tooltip.fg_force"))
                                        .setDefaultValue(false)
                                        .setBinding(v -> cfg.frameGenForce = v, () -> cfg.frameGenForce)
                                        .setStorageHandler(cfg::save)
                                        .setImpact(OptionImpact.MEDIUM))
                                .addOption(builder.createExternalButtonOption(REPORT_ID)
                                        .setName(Component.translatable("upshift.option.report"))
                                        .setTooltip(Component.translatable("upshift.tooltip.report"))
                                        .setScreenConsumer(parent -> dumpReport()))));
    }

    // --- value formatters -------------------------------------------------------------------

    private static Upscaler currentUpscaler() {
        // Reads FsrConfig.get() at call time rather than the captured cfg, so the quality
        // formatter and binding follow any upscaler chosen since registration.
        return FsrConfig.get().upscaler;
    }

    /** Clamp a (possibly stale) option index into a live list, so the GUI can never crash on it. */
    private static int clamp(int index, int size) {
        // Pins the index to the range 0 to size-1. For example, clamp(7, 4) = 3 and clamp(-2, 4) =
        // 0. When size is 0 the inner min gives -1 and the outer max returns 0.
        return Math.max(0, Math.min(size - 1, index));
    }

    /**
     * Shows the raw integer value with a percent sign; the custom-scale slider at 67 reads "67%".
     */
    private static ControlValueFormatter percent() {
        return v -> Component.literal(v + "%");
    }

    private static ControlValueFormatter stops() {
        // Sharpness is held on the slider in hundredths, so 150 shows as "1.50". Locale.ROOT keeps
        // the decimal point as "." whatever the system locale is.
        return v -> Component.literal(String.format(Locale.ROOT, "%.2f", v / 100f));
    }

    /** Labels a numeric upscaler/frame-generator slider with its friendly name. */
    private static <T> ControlValueFormatter names(List<T> values, Function<T, String> id) {
        // Values outside the list show "-". If the list is empty, every value does. Upscaler and
        // FrameGen elements get their fixed label from the switch helpers, so the id function is
        // used only for elements of any other type.
        return v -> {
            if (v < 0 || v >= values.size()) return Component.literal("-");
            T u = values.get(v);
            if (u instanceof Upscaler up) {
                // Asks Capabilities.report() again on every format call instead of using the
                // report captured at registration, so the BLOCKED suffix follows the latest probe.
                var state = Capabilities.report().row(up).state();
                if (state == CapabilityReport.State.BLOCKED)
                    return Component.literal(upscalerLabel(up) + " - needs native core");
                return Component.literal(upscalerLabel(up));
            }
            if (u instanceof FrameGen fg) {
                // Same lookup as for upscalers, keyed by the frame generator, with the same suffix
                // when the report marks it BLOCKED.
                var state = Capabilities.report().row(fg).state();
                if (state == CapabilityReport.State.BLOCKED)
                    return Component.literal(frameGenLabel(fg) + " - needs native core");
                return Component.literal(frameGenLabel(fg));
            }
            // Fallback for lists whose elements are neither Upscaler nor FrameGen.
            return Component.literal(id.apply(u));
        };
    }

    private static String overlayLabel(OverlayMode mode) {
        // A switch expression over an enum with no default case must cover every constant, so
        // adding an OverlayMode constant stops this compiling until it gets a label here.
        return switch (mode) {
            case OFF -> "Hidden";
            case COMPACT -> "Compact";
            case FULL -> "Full + graph";
        };
    }

    private static String profileLabel(PerfProfile profile) {
        // Exhaustive like the overlay switch; a new PerfProfile constant needs a label here before
        // the code compiles.
        return switch (profile) {
            case BALANCED -> "Balanced";
            case CPU_FIRST -> "CPU first";
            case GPU_FIRST -> "GPU first";
            case INTEGRATED -> "Integrated graphics";
        };
    }

    private static String upscalerLabel(Upscaler upscaler) {
        // Exhaustive over every Upscaler constant, including ones the capability report may not
        // offer, so any saved value can be labelled.
        return switch (upscaler) {
            case OFF -> "Off";
            case FSR1 -> "FSR 1";
            case NIS -> "NIS (NVIDIA Image Scaling)";
            case TAAU -> "Temporal (TAAU, this mod)";
            case FSR2 -> "FSR 2";
            case FSR31 -> "FSR 3.1";
            case FSR4 -> "FSR 4";
            case XESS -> "XeSS";
            case DLSS -> "DLSS";
        };
    }

    private static String frameGenLabel(FrameGen frameGen) {
        // Exhaustive over every FrameGen constant; a new constant must be added here as well.
        return switch (frameGen) {
            case OFF -> "Off";
            case INTERNAL -> "Built-in reprojection";
            case FSR_FG -> "FSR frame generation";
            case DLSS_FG -> "DLSS frame generation";
            case XESS_FG -> "XeSS frame generation";
        };
    }

    /** Writes the capability report to the log and, when in game, to chat. */
    private void dumpReport() {
        // Fetches the report afresh when the button is pressed. The parent screen passed to the
        // button's consumer is ignored.
        CapabilityReport report = Capabilities.report();
        // The player is null when no world is loaded, as on the title screen. The report then goes
        // only to the log.
        LocalPlayer player = Minecraft.getInstance().player;
        // The header and every summary line always reach the log; chat output is added only when a
        // player exists.
        Upshift.LOG.info("--- FSR + DLSS capability report ---");
        if (player != null) {
            player.sendSystemMessage(Component.literal("FSR + DLSS: capability report")
                    .withStyle(ChatFormatting.AQUA));
        }
        // Colour is chosen from a substring of each line, checked in order: ": READY" gives green,
        // ": BLOCKED" yellow, ": UNSUPPORTED" red, and anything else gray. A line containing both
        // ": READY" and ": BLOCKED" is green, because READY is tested first.
        for (String line : report.summaryLines()) {
            Upshift.LOG.info(line);
            if (player != null) {
                player.sendSystemMessage(Component.literal(line)
                        .withStyle(line.contains(": READY") ? ChatFormatting.GREEN
                                : line.contains(": BLOCKED") ? ChatFormatting.YELLOW
                                : line.contains(": UNSUPPORTED") ? ChatFormatting.RED
                                : ChatFormatting.GRAY));
            }
        }
    }

}

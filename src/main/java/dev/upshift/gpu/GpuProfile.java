package dev.upshift.gpu;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the active GPU is, down to the architecture generation. */
public record GpuProfile(
        Vendor vendor,
        Family family,
        String marketingName,
        boolean tensorCores,
        boolean rayTracing,
        boolean dp4a,
        boolean ngxPlatform,
        boolean integrated
) {

    public enum Vendor { NVIDIA, AMD, INTEL, APPLE, QUALCOMM, OTHER }

    /** Architecture generation. The family is what availability rules key off. */
    public enum Family {
        // NVIDIA, newest to oldest
        BLACKWELL, ADA, AMPERE, TURING, PASCAL, MAXWELL, KEPLER, NVIDIA_UNKNOWN,
        // AMD, newest to oldest
        RDNA4, RDNA3, RDNA2, RDNA1, GCN, AMD_UNKNOWN,
        // Intel
        XE2, XE_HPG, XE_LP, INTEL_UNKNOWN,
        APPLE_SILICON,
        OTHER
    }

    /** Model number following a vendor prefix, e.g. "RTX 5090". */
    private static final Pattern NVIDIA_MODEL = Pattern.compile("(RTX|GTX|MX|TITAN)[\\s-]*(\\d{3,4})");
    private static final Pattern AMD_MODEL = Pattern.compile("RX[\\s-]*(\\d{3,4})");

    /**
     * Identify the GPU from the backend's device name and vendor string, plus the
     * OS. Only the Windows flag is used: it decides {@code ngxPlatform} for NVIDIA.
     */
    public static GpuProfile detect(String deviceName, String vendorName, boolean linux, boolean windows) {
        // Null names become empty so every contains check below simply fails.
        String name = deviceName == null ? "" : deviceName.toUpperCase(Locale.ROOT);
        String vendorText = vendorName == null ? "" : vendorName.toUpperCase(Locale.ROOT);

        Vendor vendor = classifyVendor(name, vendorText);
        return switch (vendor) {
            case NVIDIA -> nvidia(name, deviceName, windows);
            case AMD -> amd(name, deviceName);
            case INTEL -> intel(name, deviceName);
            case APPLE -> new GpuProfile(Vendor.APPLE, Family.APPLE_SILICON, deviceName,
                    false, false, true, false, true);
            default -> new GpuProfile(vendor, Family.OTHER, deviceName,
                    false, false, false, false, false);
        };
    }

    private static Vendor classifyVendor(String name, String vendorText) {
        // Vendor order matters: a string naming two vendors takes the first match here; "ATI" is
        // matched as a whole word of the vendor text, so "CORPORATION" does not count.
        if (name.contains("NVIDIA") || vendorText.contains("NVIDIA")) return Vendor.NVIDIA;
        if (name.contains("RADEON") || name.contains("AMD") || vendorText.contains("AMD")
                || vendorText.matches(".*\\bATI\\b.*")) return Vendor.AMD;
        if (name.contains("INTEL") || vendorText.contains("INTEL")) return Vendor.INTEL;
        if (name.contains("APPLE") || vendorText.contains("APPLE")) return Vendor.APPLE;
        if (name.contains("QUALCOMM") || name.contains("ADRENO")) return Vendor.QUALCOMM;
        return Vendor.OTHER;
    }

    private static GpuProfile nvidia(String name, String original, boolean windows) {
        // NGX is only treated as available on Windows.
        boolean ngx = windows;
        Matcher matcher = NVIDIA_MODEL.matcher(name);
        // Only the first model match is used.
        int model = matcher.find() ? Integer.parseInt(matcher.group(2)) : -1;

        if (model < 0) {
            // No model number: look for names the pattern does not cover.
            if (name.contains("TITAN V")) return new GpuProfile(Vendor.NVIDIA, Family.TURING,
                    original, true, false, true, ngx, false);
            return new GpuProfile(Vendor.NVIDIA, Family.NVIDIA_UNKNOWN, original,
                    false, false, true, ngx, false);
        }

        Family family;
        boolean tensor = false;
        boolean rt = false;
        // RTX checks run newest first so each threshold only sees models below the previous one,
        // e.g. 3080 fails >= 4000 and lands on AMPERE.
        if (name.contains("RTX") && model >= 5000) { family = Family.BLACKWELL; tensor = true; rt = true; }
        else if (name.contains("RTX") && model >= 4000) { family = Family.ADA; tensor = true; rt = true; }
        else if (name.contains("RTX") && model >= 3000) { family = Family.AMPERE; tensor = true; rt = true; }
        else if (name.contains("RTX") && model >= 2000) { family = Family.TURING; tensor = true; rt = true; }
        else if (name.contains("GTX") && model / 100 == 16) { family = Family.TURING; }
        else if (model / 100 == 10 || model == 1080 || model == 1070 || model == 1060) { family = Family.PASCAL; }
        else if (name.contains("GTX") && (model / 100 == 9 || model / 100 == 7)) { family = Family.MAXWELL; }
        else if (name.contains("GTX") && model / 100 == 6) { family = Family.KEPLER; }
        else { family = Family.NVIDIA_UNKNOWN; }

        // Every NVIDIA family except KEPLER, including NVIDIA_UNKNOWN, is marked DP4a-capable.
        boolean dp4a = family != Family.KEPLER;
        return new GpuProfile(Vendor.NVIDIA, family, original, tensor, rt, dp4a, ngx, false);
    }

    private static GpuProfile amd(String name, String original) {
        Matcher matcher = AMD_MODEL.matcher(name);
        Family family = Family.AMD_UNKNOWN;
        boolean rt = false;
        boolean hasModel = matcher.find();
        if (hasModel) {
            int model = Integer.parseInt(matcher.group(1));
            // Model thresholds: 9070 is RDNA4, 7900 RDNA3, 6800 RDNA2, 5700 RDNA1, anything lower
            // (e.g. 580) GCN.
            if (model >= 9000) { family = Family.RDNA4; rt = true; }
            else if (model >= 7000) { family = Family.RDNA3; rt = true; }
            else if (model >= 6000) { family = Family.RDNA2; rt = true; }
            else if (model >= 5000) { family = Family.RDNA1; }
            else { family = Family.GCN; }
        } else if (name.contains("VEGA")) {
            family = Family.GCN;
        }
        // APUs name themselves in the string; no RX model at all is the giveaway.
        boolean integrated = !hasModel && (name.contains("GRAPHICS")
                || name.contains("APU") || name.contains("VEGA"));
        return new GpuProfile(Vendor.AMD, family, original, false, rt, true, false, integrated);
    }

    private static GpuProfile intel(String name, String original) {
        Family family;
        boolean integrated;
        // The 140V and 130V names are integrated Xe2 parts; other Xe2 matches are discrete.
        if (name.contains("BATTLEMAGE") || name.contains("ARC B") || name.contains("140V")
                || name.contains("130V")) {
            family = Family.XE2;
            integrated = name.contains("140V") || name.contains("130V");
        } else if (name.contains("ARC")) {
            family = Family.XE_HPG;
            integrated = false;
        } else if (name.contains("IRIS") || name.contains("UHD") || name.contains("HD GRAPHICS")) {
            family = Family.XE_LP;
            integrated = true;
        } else {
            // Unrecognised Intel parts are assumed integrated.
            family = Family.INTEL_UNKNOWN;
            integrated = true;
        }
        // The XMX flag fills both the tensorCores and rayTracing fields.
        boolean xmx = family == Family.XE2 || family == Family.XE_HPG;
        return new GpuProfile(Vendor.INTEL, family, original, xmx, xmx, true, false, integrated);
    }

    // --- Per-technology availability rules. ---

    /** DLSS super resolution needs NVIDIA tensor cores on an NGX platform. */
    public boolean supportsDlssSr() {
        return vendor == Vendor.NVIDIA && tensorCores && ngxPlatform;
    }

    /** DLSS frame generation: Ada and Blackwell only. */
    public boolean supportsDlssFg() {
        return vendor == Vendor.NVIDIA && ngxPlatform
                && (family == Family.ADA || family == Family.BLACKWELL);
    }

    /** Multi-frame generation (MFG) is Blackwell-only, within DLSS-G. */
    public boolean supportsDlssMfg() {
        return vendor == Vendor.NVIDIA && ngxPlatform && family == Family.BLACKWELL;
    }

    /** FSR 2 family: any DP4a-capable GPU, plus every Intel and AMD part. */
    public boolean supportsFsr2Family() {
        // Intel and AMD qualify regardless of the dp4a field.
        return dp4a || vendor == Vendor.INTEL || vendor == Vendor.AMD;
    }

    /** FSR 4 is ML-based and gated to RDNA 4 hardware. */
    public boolean supportsFsr4() {
        return vendor == Vendor.AMD && family == Family.RDNA4;
    }

    /** RDNA 3 can run a reduced FSR 4 model, opt-in only. */
    public boolean supportsFsr4Experimental() {
        return vendor == Vendor.AMD && family == Family.RDNA3;
    }

    /** XeSS XMX path: Intel Xe2 and Xe-HPG. */
    public boolean supportsXessXmx() {
        return vendor == Vendor.INTEL && (family == Family.XE2 || family == Family.XE_HPG);
    }

    /** XeSS's shader (DP4a) path runs on anything with DP4a, including non-Intel. */
    public boolean supportsXessDp4a() {
        // So XeSS is offered on NVIDIA and AMD via DP4a, gated only by the xessPresent runtime.
        return dp4a;
    }

    public String describe() {
        return marketingName + " (" + vendor + " " + family
                + (integrated ? ", integrated" : "") + ")";
    }
}

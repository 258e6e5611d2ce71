// Stand-in for the host (Minecraft's Blaze3D renderer), written from the mod's callers.
package com.mojang.blaze3d.systems;

/** What the device reports about itself. */
public record DeviceInfo(String name, String vendorName, String driverInfo, String backendName) {
}

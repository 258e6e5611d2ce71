// Stand-in for the host (Minecraft), written from the mod's callers.
package net.minecraft.client.renderer.state.level;

import org.joml.Matrix4f;

/** The camera as the frame renders it, set up by the game before the world pass. */
public class CameraRenderState {
    public boolean initialized;
    public final Matrix4f projectionMatrix = new Matrix4f();
    public final Matrix4f viewRotationMatrix = new Matrix4f();
}

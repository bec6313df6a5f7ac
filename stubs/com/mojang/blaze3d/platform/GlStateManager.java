// Stand-in for com.mojang.blaze3d.platform.GlStateManager (Minecraft 1.21.1): thin calls into OpenGL.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL33C;

public class GlStateManager {
    public static void _activeTexture(int texture) { GL33C.glActiveTexture(texture); }
    /**
     * Binds every time, while the real class skips unchanged bindings through a cache.
     */
    public static void _bindTexture(int texture) { GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture); }
    public static void _glBindFramebuffer(int target, int framebuffer) { GL33C.glBindFramebuffer(target, framebuffer); }
    public static void _viewport(int x, int y, int width, int height) { GL33C.glViewport(x, y, width, height); }
}

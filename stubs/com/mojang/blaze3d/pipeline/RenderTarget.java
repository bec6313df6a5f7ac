// Stand-in for com.mojang.blaze3d.pipeline.RenderTarget (Minecraft 1.21.1): a real GL framebuffer with a colour texture and an optional depth texture.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;
import java.nio.ByteBuffer;
import org.lwjgl.opengl.GL33C;

public abstract class RenderTarget {
    public int width, height, viewWidth, viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1, depthBufferId = -1;
    private final float[] clearChannels = {1, 1, 1, 0};
    public int filterMode;

    public RenderTarget(boolean useDepth) { this.useDepth = useDepth; }

    public void resize(int width, int height, boolean clearError) {
        destroyBuffers();
        createBuffers(width, height, clearError);
    }

    public void destroyBuffers() {
        if (depthBufferId > -1) { GL33C.glDeleteTextures(depthBufferId); depthBufferId = -1; }
        if (colorTextureId > -1) { GL33C.glDeleteTextures(colorTextureId); colorTextureId = -1; }
        if (frameBufferId > -1) { GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0); GL33C.glDeleteFramebuffers(frameBufferId); frameBufferId = -1; }
    }

    public void createBuffers(int width, int height, boolean clearError) {
        this.width = this.viewWidth = width;
        this.height = this.viewHeight = height;
        frameBufferId = GL33C.glGenFramebuffers();
        colorTextureId = GL33C.glGenTextures();
        if (useDepth) {
            depthBufferId = GL33C.glGenTextures();
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, depthBufferId);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_COMPARE_MODE, GL33C.GL_NONE);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
            GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_DEPTH_COMPONENT, width, height, 0, GL33C.GL_DEPTH_COMPONENT, GL33C.GL_FLOAT, (ByteBuffer) null);
        }
        setFilterMode(GL33C.GL_NEAREST);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, colorTextureId);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, width, height, 0, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, frameBufferId);
        GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_TEXTURE_2D, colorTextureId, 0);
        if (useDepth)
            GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT, GL33C.GL_TEXTURE_2D, depthBufferId, 0);
        checkStatus();
        // clearError is ignored here, while the real class passes it on so that the GL error flag
        // is read after the clear.
        clear(clearError);
        unbindRead();
    }

    public void setFilterMode(int mode) {
        filterMode = mode;
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, colorTextureId);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, mode);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, mode);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, 0);
    }

    public void checkStatus() {
        int status = GL33C.glCheckFramebufferStatus(GL33C.GL_FRAMEBUFFER);
        // Every incomplete status gets this one generic message, while the real class names the
        // usual incomplete statuses in its exception.
        if (status != GL33C.GL_FRAMEBUFFER_COMPLETE)
            throw new RuntimeException("glCheckFramebufferStatus returned unknown status:" + status);
    }

    public void unbindRead() { GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, 0); }

    public void bindWrite(boolean setViewport) {
        GlStateManager._glBindFramebuffer(GL33C.GL_FRAMEBUFFER, frameBufferId);
        if (setViewport) GlStateManager._viewport(0, 0, viewWidth, viewHeight);
    }

    public void unbindWrite() { GlStateManager._glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0); }

    public void setClearColor(float red, float green, float blue, float alpha) {
        clearChannels[0] = red; clearChannels[1] = green; clearChannels[2] = blue; clearChannels[3] = alpha;
    }

    public void clear(boolean clearError) {
        bindWrite(true);
        GL33C.glClearColor(clearChannels[0], clearChannels[1], clearChannels[2], clearChannels[3]);
        int mask = GL33C.GL_COLOR_BUFFER_BIT;
        if (useDepth) { GL33C.glDepthMask(true); GL33C.glClearDepth(1.0); mask |= GL33C.GL_DEPTH_BUFFER_BIT; }
        GL33C.glClear(mask);
        unbindWrite();
    }

    public int getColorTextureId() { return colorTextureId; }

    public int getDepthTextureId() { return depthBufferId; }
}

// Stand-in for com.mojang.blaze3d.pipeline.TextureTarget (Minecraft 1.21.1): a RenderTarget created at once with its size.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        super(useDepth);
        resize(width, height, clearError);
    }
}

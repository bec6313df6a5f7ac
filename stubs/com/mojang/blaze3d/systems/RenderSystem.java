// Stand-in for com.mojang.blaze3d.systems.RenderSystem (Minecraft 1.21.1): the model-view stack and its applied matrix.
package com.mojang.blaze3d.systems;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public class RenderSystem {
    private static final Matrix4fStack modelViewStack = new Matrix4fStack(16);
    private static final Matrix4f modelViewMatrix = new Matrix4f();

    public static Matrix4fStack getModelViewStack() { return modelViewStack; }
    public static void applyModelViewMatrix() { modelViewMatrix.set(modelViewStack); }
}

// Stand-in for com.mojang.blaze3d.vertex.PoseStack (Minecraft 1.21.1): the current pose matrix.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class PoseStack {
    private final Matrix4f pose = new Matrix4f();

    /**
     * Only the pose is multiplied here; Minecraft also updates the normal matrix.
     */
    public void mulPose(Matrix4f pose) { this.pose.mul(pose); }
}

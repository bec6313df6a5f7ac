// Stand-in for net.minecraft.client.renderer.MultiBufferSource (Minecraft 1.21.1): compile surface for the hand renderer mixin.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        public void endBatch() {}
    }
}

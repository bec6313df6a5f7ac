// Stand-in for net.minecraft.world.level.block.state.BlockBehaviour (Minecraft 1.21.1): a block's properties (hardness, collision, occlusion).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.material.MapColor;

public abstract class BlockBehaviour {
    final float destroySpeed;
    final boolean hasCollision, canOcclude, isAir;
    final MapColor mapColor;

    protected BlockBehaviour(Properties p) { destroySpeed = p.destroyTime; hasCollision = p.hasCollision; canOcclude = p.canOcclude; isAir = p.isAir; mapColor = p.mapColor; }

    public static class Properties {
        float destroyTime;
        boolean hasCollision = true, canOcclude = true, isAir;
        MapColor mapColor = MapColor.NONE;
        public static Properties of() { return new Properties(); }
        public Properties strength(float destroyTime) { this.destroyTime = destroyTime; return this; }
        /**
         * The explosion resistance is dropped in this stub, unlike Minecraft, which stores it with
         * the block's other properties.
         */
        public Properties strength(float destroyTime, float explosionResistance) { return strength(destroyTime); }
        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties mapColor(MapColor color) { mapColor = color; return this; }
        public Properties air() { isAir = true; return this; }
    }
}

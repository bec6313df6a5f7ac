// Stand-in for net.minecraft.world.level.material.MapColor (Minecraft 1.21.1): a block's map colour (0 = none).
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0), GRASS = new MapColor(1, 0x7FB238), SAND = new MapColor(2, 0xF7E9A3), WATER = new MapColor(12, 0x4040FF),
            STONE = new MapColor(11, 0x707070), WOOD = new MapColor(13, 0x8F7748), DIRT = new MapColor(10, 0x976D4D), COLOR_GRAY = new MapColor(21, 0x4C4C4C),
            COLOR_RED = new MapColor(28, 0x993333), COLOR_BLACK = new MapColor(29, 0x191919), NETHER = new MapColor(35, 0x700200), PLANT = new MapColor(7, 0x007C00);
    public final int id, col;
    private MapColor(int id, int col) { this.id = id; this.col = col; }
}

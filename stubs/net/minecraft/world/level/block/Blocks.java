// Stand-in for net.minecraft.world.level.block.Blocks (Minecraft 1.21.1): the fixed block set of the stand-in, with real hardness and a few tags.
package net.minecraft.world.level.block;

import java.util.Arrays;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().noCollission()));
    /**
     * These properties leave out requiresCorrectToolForDrops, which the game sets on stone-like
     * blocks such as stone, deepslate and obsidian.
     */
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6)), "minecraft:base_stone_overworld", "c:stones");
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F)), "minecraft:dirt");
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().mapColor(MapColor.GRASS).strength(0.6F)), "minecraft:dirt");
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().mapColor(MapColor.STONE).strength(-1, 3600000)), "minecraft:wither_immune", "minecraft:dragon_immune");
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().mapColor(MapColor.WATER).noCollission().strength(100)));
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3F).noOcclusion()), "c:glass_blocks", "c:glass_blocks/colorless", "minecraft:impermeable");
    public static final Block TINTED_GLASS = register("tinted_glass", new Block(Properties.of().mapColor(MapColor.COLOR_GRAY).strength(0.3F).noOcclusion()), "c:glass_blocks", "c:glass_blocks/tinted");
    public static final Block RED_STAINED_GLASS = register("red_stained_glass", new Block(Properties.of().mapColor(MapColor.COLOR_RED).strength(0.3F).noOcclusion()), "c:glass_blocks", "c:glass_blocks/cheap");
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.5F)), "minecraft:guarded_by_piglins");
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of().mapColor(MapColor.COLOR_BLACK).strength(50, 1200)), "minecraft:dragon_immune", "c:obsidians");
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(Properties.of().mapColor(MapColor.COLOR_BLACK).strength(50, 1200)), "c:obsidians");
    public static final Block BLACKSTONE = register("blackstone", new Block(Properties.of().mapColor(MapColor.COLOR_BLACK).strength(1.5F, 6)), "minecraft:base_stone_nether");
    public static final Block BASALT = register("basalt", new Block(Properties.of().mapColor(MapColor.COLOR_BLACK).strength(1.25F, 4.2F)), "minecraft:base_stone_nether");
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().mapColor(MapColor.NETHER).strength(0.5F)), "minecraft:infiniburn_overworld");
    public static final Block TUFF = register("tuff", new Block(Properties.of().mapColor(MapColor.COLOR_GRAY).strength(1.5F, 6)), "minecraft:base_stone_overworld");
    public static final Block DEEPSLATE = register("deepslate", new Block(Properties.of().mapColor(MapColor.COLOR_GRAY).strength(3, 6)), "minecraft:base_stone_overworld");
    public static final Block NETHERRACK = register("netherrack", new Block(Properties.of().mapColor(MapColor.NETHER).strength(0.4F)), "minecraft:base_stone_nether");
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().mapColor(MapColor.STONE).strength(2, 6)), "c:cobblestones");
    public static final Block SAND = register("sand", new Block(Properties.of().mapColor(MapColor.SAND).strength(0.5F)), "minecraft:sand");
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().mapColor(MapColor.STONE).strength(0.6F)), "c:gravels");
    public static final Block OAK_LOG = register("oak_log", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2)), "minecraft:logs", "minecraft:oak_logs");
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(Properties.of().mapColor(MapColor.PLANT).strength(0.2F).noOcclusion()), "minecraft:leaves");

    @SuppressWarnings("unchecked")
    private static Block register(String id, Block block, String... tags) {
        Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
        ((MappedRegistry<Block>) BuiltInRegistries.BLOCK).bindTags(block, Arrays.stream(tags).map(t -> TagKey.create(Registries.BLOCK, ResourceLocation.parse(t))).toList());
        return block;
    }
    private Blocks() {}
}

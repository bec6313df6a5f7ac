/*
 * Checks the gameplay side of strikes on a test server. The strike tests cover beam damage and
 * terrain removal, which must spare unbreakable blocks, block entities, excluded tags and
 * positions vetoed by a protection checker. They also cover type filters, player damage, cancelled
 * or zeroed events, spawn protection and the world border. The last test calls the crater depth,
 * blast damage, crater position and protection rule functions directly, without running a strike.
 */
package local.thaumicstrike;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import local.thaumicstrike.api.RitualPreset;
import local.thaumicstrike.api.StrikeEvents;
import local.thaumicstrike.api.StrikeEvents.Kind;
import local.thaumicstrike.api.ThaumicStrikeAPI;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GameplayTest {
    /**
     * Damage and terrain are on, block entities are skipped and blocks in the c:glass_blocks tag
     * are excluded; players are not opted in, and the beam test expects a bystander to keep full
     * health.
     */
    private static final String CRATER = TestHost.fast("test:crater", "\"gameplay\":{\"damage\":true,\"terrain\":true,"
            + "\"skipBlockEntities\":true,\"excludeTags\":[\"c:glass_blocks\"]}");
    private final MinecraftServer server = TestHost.server();
    private final ServerLevel level = server.overworld();

    /**
     * After the server stops, the "test" name used by the beam test is re-registered with a
     * checker that allows every position.
     */
    @AfterEach void stop() { server.stopServer(); ThaumicStrikeAPI.registerProtection("test", (c, p) -> true); }

    private static LivingEntity spawn(ServerLevel level, EntityType<?> type, double x, double z) {
        var entity = new LivingEntity(type, level);
        entity.setPos(x, 64, z);
        level.addFreshEntity(entity);
        return entity;
    }

    /** Runs a strike to its end and returns every block it removed. */
    private Set<BlockPos> run(String preset, Vec3 origin) throws Exception {
        Set<BlockPos> removed = new HashSet<>();
        // AFTER_BLOCKS reports the removed blocks; the listener closes once the strike ends or 400
        // ticks pass.
        try (var after = StrikeEvents.listen(Kind.AFTER_BLOCKS, e -> removed.addAll(e.blocks))) {
            assertNotNull(ThaumicStrikeAPI.start(level, origin, preset));
            for (int i = 0; i < 400 && ThaumicStrikeAPI.current(level).isPresent(); i++) server.tick();
        }
        // The strike must have ended within the tick cap.
        assertTrue(ThaumicStrikeAPI.current(level).isEmpty());
        return removed;
    }

    private static BlockPos mainBeam(Vec3 origin) {
        var beam = RitualPreset.defaults().section("beam");
        // The block under the main beam: the default preset's cloudPosition x and z added to the
        // origin, at y 63.
        return BlockPos.containing(origin.x + RitualPreset.v(beam, "cloudPosition", 0), 63, origin.z + RitualPreset.v(beam, "cloudPosition", 2));
    }

    @Test void beamsDamageLivingEntitiesAndDigUnderEveryProtectionRule() throws Exception {
        var origin = new Vec3(100.5, 64, 100.5);
        var center = mainBeam(origin);
        // Bedrock, a chest and glass around the centre cover the unbreakable, block-entity and
        // excluded-tag cases; the checker vetoes only the block one step in +z.
        level.setBlock(center, Blocks.BEDROCK.defaultBlockState(), 3);
        level.setBlock(center.offset(1, 0, 0), Blocks.CHEST.defaultBlockState(), 3);
        level.setBlock(center.offset(-1, 0, 0), Blocks.GLASS.defaultBlockState(), 3);
        ThaumicStrikeAPI.registerProtection("test", (c, pos) -> !(pos.getX() == center.getX() && pos.getZ() == center.getZ() + 1));
        // The pig and the player stand at the same spot two blocks in +x, so only the player rule
        // separates their outcomes.
        var pig = spawn(level, EntityType.PIG, center.getX() + 2.5, center.getZ() + 0.5);
        ServerPlayer player = server.join("bystander", 0, true, new Vec3(center.getX() + 2.5, 64, center.getZ() + 0.5));
        var removed = run(CRATER, origin);
        assertTrue(pig.getHealth() < 20);
        assertEquals(20, player.getHealth());
        assertTrue(removed.contains(center.offset(2, 0, 0)));
        assertTrue(level.getBlockState(center.offset(2, 0, 0)).isAir());
        // Both the block two steps in +x and the one below it go, so the dig reaches under the
        // surface near the centre.
        assertTrue(removed.contains(center.offset(2, -1, 0)), "a bowl is deepest at its centre");
        assertEquals(Blocks.BEDROCK, level.getBlockState(center).getBlock());
        assertEquals(Blocks.CHEST, level.getBlockState(center.offset(1, 0, 0)).getBlock());
        assertEquals(Blocks.GLASS, level.getBlockState(center.offset(-1, 0, 0)).getBlock());
        assertFalse(level.getBlockState(center.offset(0, 0, 1)).isAir(), "a registered protection checker vetoes");
    }

    @Test void typeFiltersPlayersAndCancelledEventsAreRespected() throws Exception {
        // Players are included and pigs are excluded by type.
        var id = TestHost.fast("test:types", "\"gameplay\":{\"damage\":true,\"terrain\":true,\"includePlayers\":true,"
                + "\"excludeTypes\":[\"minecraft:pig\"]}");
        var origin = new Vec3(-80.5, 64, 90.5);
        var center = mainBeam(origin);
        var pig = spawn(level, EntityType.PIG, center.getX() + 0.5, center.getZ() + 2.5);
        var zombie = spawn(level, EntityType.ZOMBIE, center.getX() + 0.5, center.getZ() + 2.5);
        ServerPlayer player = server.join("target", 0, true, new Vec3(center.getX() + 0.5, 64, center.getZ() + 2.5));
        // Cancelling BEFORE_BLOCKS must leave all terrain in place, and setting the zombie's
        // damage to 0 spares it while the player still takes damage.
        try (var veto = StrikeEvents.listen(Kind.BEFORE_BLOCKS, StrikeEvents.Event::cancel);
             var spare = StrikeEvents.listen(Kind.BEFORE_DAMAGE, e -> { if (e.target == zombie) e.setDamage(0); })) {
            assertTrue(run(id, origin).isEmpty());
        }
        assertEquals(20, pig.getHealth());
        assertEquals(20, zombie.getHealth());
        assertTrue(player.getHealth() < 20);
        assertFalse(level.getBlockState(center).isAir());
    }

    @Test void spawnProtectionAndTheWorldBorderKeepTheirTerrain() throws Exception {
        // A spawn protection radius of 64 covers this origin, so no block may be removed.
        server.setSpawnProtectionRadius(64);
        assertTrue(run(CRATER, new Vec3(0.5, 64, 0.5)).isEmpty());
        server.setSpawnProtectionRadius(0);
        // With protection off and a border of size 20, some blocks are removed but none outside
        // the border.
        level.getWorldBorder().setSize(20);
        var removed = run(CRATER, new Vec3(0.5, 64, 0.5));
        assertFalse(removed.isEmpty());
        assertTrue(removed.stream().allMatch(level.getWorldBorder()::isWithinBounds));
    }

    @Test void craterShapesBowlAndCylinder() {
        // With 5 and 4 as the last two arguments, the bowl is 4 deep at (0, 0) and 3 at (4, 0).
        // The cylinder keeps 4 at (4, 0) but gives 0 at (4, 4), about 5.66 from the centre.
        assertEquals(4, GameplayMath.depth("bowl", 0, 0, 5, 4));
        assertEquals(3, GameplayMath.depth("bowl", 4, 0, 5, 4));
        assertEquals(4, GameplayMath.depth("cylinder", 4, 0, 5, 4));
        assertEquals(0, GameplayMath.depth("cylinder", 4, 4, 5, 4));
        // Arguments 2 and 4 must yield half of 10.
        assertEquals(0.5 * 10, GameplayMath.blastDamage(10, 2, 4));
        int bowl = 0, cylinder = 0;
        for (var it = new CraterPositions(0, 63, 0, 3, 3, "bowl"); it.hasNext(); it.next()) bowl++;
        for (var it = new CraterPositions(0, 63, 0, 3, 3, "cylinder"); it.hasNext(); it.next()) cylinder++;
        // 29 is the number of integer (x, z) with x² + z² ≤ 9, counted as 7 + 5 + 5 + 5 + 5 + 1 +
        // 1, and the cylinder count is that times 3.
        assertEquals(29 * 3, cylinder);
        // The bowl must count fewer positions than the cylinder but more than one layer of 29.
        assertTrue(bowl < cylinder && bowl > 29);
        // -1 as the second argument is the case the message calls unbreakable; when the third
        // argument is true, the fourth decides between skipped (true) and allowed (false).
        assertFalse(ProtectionRules.block(false, -1, false, false, false), "unbreakable");
        assertFalse(ProtectionRules.block(false, 1, true, true, false), "block entity skipped");
        assertTrue(ProtectionRules.block(false, 1, true, false, false));
    }
}

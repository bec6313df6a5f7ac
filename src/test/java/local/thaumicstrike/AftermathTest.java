/*
 * Runs strikes with a physical-aftermath preset on a test server and checks the scar they leave.
 * The tests check that the record matches the world, that a payload reaches a nearby player and
 * that a block placed on the surface erases its cell. They also check that clearing sends a
 * removal and that the record survives a restart. Further tests check that undo restores over
 * ticks while skipping blocks changed since, that stopping the strike ends the capture, and that
 * the API rejects calls from another thread.
 */
package local.thaumicstrike;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import local.thaumicstrike.api.AftermathAPI;
import local.thaumicstrike.api.AftermathEvents;
import local.thaumicstrike.api.ThaumicStrikeAPI;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AftermathTest {
    /**
     * Preset id registered through TestHost.fast with the physical aftermath switched on.
     */
    private static final String SCAR = TestHost.fast("test:scar", "\"aftermath\":{\"physical\":true}");
    /**
     * Not final: the save-and-load test replaces it with the restarted server, which the
     * after-each stop then shuts down.
     */
    private MinecraftServer server = TestHost.server();

    @AfterEach void stop() { server.stopServer(); }

    /** Runs the physical preset at origin until its scar is captured; returns the scar's id. */
    private UUID scar(Vec3 origin) {
        var id = ThaumicStrikeAPI.start(server.overworld(), origin, SCAR);
        // Ticks until no strike runs and no scar is still being captured, for at most 2000 ticks;
        // this scar must then be the first one listed.
        for (int i = 0; i < 2000 && (ThaumicStrikeAPI.current(server.overworld()).isPresent()
                || AftermathAPI.list(server.overworld()).stream().anyMatch(AftermathAPI.Info::working)); i++) server.tick();
        assertEquals(id, AftermathAPI.list(server.overworld()).getFirst().id());
        return id;
    }

    private static List<AftermathPayload> scars(ServerPlayer player) {
        return player.received.stream().filter(AftermathPayload.class::isInstance).map(AftermathPayload.class::cast).toList();
    }

    @Test void theBlastLeavesAScarThatIsSentReplacedErasedAndCleared() {
        // Joins close to the origin, and the test then expects scar payloads among what this
        // player received.
        ServerPlayer player = server.join("witness", 0, true, new Vec3(40, 64, 40));
        var id = scar(new Vec3(40.5, 64, 40.5));
        ServerLevel level = server.overworld();
        var info = AftermathAPI.list(level).getFirst();
        assertTrue(info.visible() && !info.working() && info.changes() > 0);
        var record = AftermathData.get(level).records.get(id);
        // Change keys are BlockPos longs, and the world must hold each change's after state.
        long changed = record.changes.keySet().iterator().next();
        var material = level.getBlockState(BlockPos.of(changed));
        assertEquals(record.changes.get(changed).after, material);
        assertTrue(List.of(record.materials).contains(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(material.getBlock()).toString()));
        var sent = scars(player).getLast();
        assertFalse(sent.removed());
        // One height per cell of a width by width grid.
        assertEquals(record.width * record.width, sent.heights().length);
        int cell = record.index(41, 40);
        // The cell beside the origin stores the surface height 64 multiplied by 256.
        assertEquals(64 * 256, record.heights[cell]);
        var placed = new BlockPos(41, 64, 40);
        var before = level.getBlockState(placed);
        level.setBlock(placed, Blocks.STONE.defaultBlockState(), 3);
        AftermathServer.blockChanged(level, placed, before, level.getBlockState(placed)); // what AftermathChunkMixin calls
        assertEquals(Integer.MIN_VALUE, record.heights[cell], "a block placed on the surface erases its cell");
        // Clearing succeeds, sends a payload marked removed and leaves the scar listed but no
        // longer visible.
        assertTrue(AftermathAPI.clear(level, id));
        assertTrue(scars(player).getLast().removed());
        assertFalse(AftermathAPI.list(level).getFirst().visible());
    }

    @Test void theScarSurvivesASaveAndLoad() {
        var id = scar(new Vec3(-60.5, 64, 30.5));
        var before = AftermathData.get(server.overworld()).records.get(id);
        // restart returns a new server that loaded the saved data; reassigning the field lets the
        // after-each stop reach it.
        server = server.restart();
        var after = AftermathData.get(server.overworld()).records.get(id);
        assertArrayEquals(before.heights, after.heights);
        assertEquals(before.changes.keySet(), after.changes.keySet());
        assertEquals(before.changes.values().iterator().next().before, after.changes.values().iterator().next().before);
        assertEquals(before.preset.json(), after.preset.json());
        var changed = BlockPos.of(after.changes.keySet().iterator().next());
        // After the reload the world still holds the changed state.
        assertEquals(after.changes.get(changed.asLong()).after, server.overworld().getBlockState(changed));
    }

    @Test void undoRestoresOverTicksAndSkipsChangedBlocks() throws Exception {
        var id = scar(new Vec3(70.5, 64, -70.5));
        ServerLevel level = server.overworld();
        var record = AftermathData.get(level).records.get(id);
        var keys = new ArrayList<>(record.changes.keySet());
        var touched = BlockPos.of(keys.getFirst());
        // Overwriting the first changed block makes it a block changed since the scar, so undo
        // must skip it.
        level.setBlock(touched, Blocks.DIRT.defaultBlockState(), 3);
        var finished = new ArrayList<AftermathEvents.Event>();
        // The listener closes with the try block, and undo must not finish in the call that starts
        // it.
        try (var listen = AftermathEvents.listen(AftermathEvents.Kind.UNDO_FINISHED, finished::add)) {
            assertTrue(AftermathAPI.undo(level, id));
            assertTrue(finished.isEmpty(), "undo works over ticks");
            for (int i = 0; i < 2000 && finished.isEmpty(); i++) server.tick();
        }
        assertEquals(1, finished.size());
        assertEquals(1, finished.getFirst().skipped);
        // Every other change is restored: with 10 changes, 1 is skipped and 9 are restored.
        assertEquals(keys.size() - 1, finished.getFirst().restored);
        assertEquals(Blocks.DIRT, level.getBlockState(touched).getBlock());
        var restored = BlockPos.of(keys.getLast());
        assertEquals(record.changes.get(keys.getLast()).before, level.getBlockState(restored));
        // Undo with an unknown id returns false.
        assertFalse(AftermathAPI.undo(level, UUID.randomUUID()));
    }

    @Test void stoppingTheStrikeStopsItsCapture() {
        var level = server.overworld();
        ThaumicStrikeAPI.start(level, new Vec3(10.5, 64, -90.5), SCAR);
        TestHost.ticks(server, 141);
        assertTrue(AftermathAPI.list(level).getFirst().working(), "the capture runs over ticks from the blast on");
        ThaumicStrikeAPI.stop(level);
        assertFalse(AftermathAPI.list(level).getFirst().working());
    }

    @Test void theApiRefusesOtherThreads() {
        var level = server.overworld();
        // runAsync makes the call on another thread; join wraps the failure, so the test checks
        // the cause.
        var failure = CompletableFuture.runAsync(() -> AftermathAPI.list(level));
        var error = assertThrows(Exception.class, failure::join);
        assertInstanceOf(IllegalStateException.class, error.getCause());
    }
}

/*
 * Drives a server directly, with no client renderer, to check strikes from the server side. It
 * covers command permissions and preset choice, the order and end reasons of strike events, the
 * StrikePayload sync each player receives, the music start packet and WorkQueue's draining order.
 * Each test instance builds its own server and stop() shuts it down afterwards. Joined players
 * keep the payloads and chat messages they receive, and strikes() filters these down to strike
 * syncs. TestHost.Recorder captures events of chosen kinds and removes its listeners when the try
 * block closes.
 */
package local.thaumicstrike;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import local.thaumicstrike.api.StrikeEvents;
import local.thaumicstrike.api.StrikeEvents.EndReason;
import local.thaumicstrike.api.StrikeEvents.Kind;
import local.thaumicstrike.api.ThaumicStrikeAPI;
import local.thaumicstrike.api.RitualPreset;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StrikeServerTest {
    /**
     * JUnit creates a new instance for each test method by default, so each test gets a fresh
     * server from this initializer.
     */
    private final MinecraftServer server = TestHost.server();

    @AfterEach void stop() { server.stopServer(); }

    private static List<StrikePayload> strikes(ServerPlayer player) {
        // Keeps only the StrikePayloads, in the order they arrived, dropping any other packets.
        return player.received.stream().filter(StrikePayload.class::isInstance).map(StrikePayload.class::cast).toList();
    }

    @Test void playRunsTheDefaultTimelineWithEventsAndSync() throws Exception {
        // The arguments to join are name, permission level, whether the mod is present, and
        // position.
        ServerPlayer op = server.join("op", 2, true, new Vec3(0.5, 64, 0.5));
        try (var r = new TestHost.Recorder(Kind.BEFORE_START, Kind.STARTED, Kind.PHASE, Kind.FINISHED)) {
            // runCommand returns the command's result: 1 when a strike started, 0 when refused.
            assertEquals(1, server.runCommand(op, "thaumicstrike play"));
            var context = ThaumicStrikeAPI.current(server.overworld()).orElseThrow();
            assertEquals(RitualPreset.DEFAULT, context.preset().id());
            assertEquals(new Vec3(0.5, 64, 0.5), context.origin());
            TestHost.ticks(server, 1500);
            // PHASE events must name every anchor, in the preset's order.
            assertEquals(Arrays.asList(RitualPreset.ANCHORS), r.names(Kind.PHASE));
            assertEquals(List.of(Kind.BEFORE_START, Kind.STARTED), r.events.subList(0, 2).stream().map(e -> e.kind).toList());
            assertEquals(EndReason.NATURAL, r.events.getLast().reason);
        }
        assertTrue(ThaumicStrikeAPI.current(server.overworld()).isEmpty());
        var payloads = strikes(op);
        // The first sync reports age 0, sent at the start.
        assertEquals(0, payloads.getFirst().age());
        assertTrue(payloads.size() >= 70, "about one sync a second");
        assertTrue(payloads.stream().noneMatch(StrikePayload::stopped));
        // The last sync carries the default preset's JSON unchanged.
        assertEquals(RitualPreset.defaults().json(), payloads.getLast().preset().json());
    }

    @Test void playersWithoutOperatorRightsOrTheModAreLeftOut() {
        ServerPlayer guest = server.join("guest", 0, true, Vec3.ZERO);
        // "guest" has the mod but no rights; "vanilla" has rights but no mod.
        ServerPlayer vanilla = server.join("vanilla", 2, false, Vec3.ZERO);
        server.runCommand(guest, "thaumicstrike play");
        assertTrue(ThaumicStrikeAPI.current(server.overworld()).isEmpty());
        assertFalse(guest.messages.isEmpty());
        server.runCommand(vanilla, "thaumicstrike play");
        // The player without the mod can still start a strike; it just receives no payloads.
        assertTrue(ThaumicStrikeAPI.current(server.overworld()).isPresent());
        assertTrue(strikes(vanilla).isEmpty());
        // Exactly one payload: no ticks have run since the start, so this is the start sync.
        assertTrue(strikes(guest).size() == 1, "a player without rights still sees the strike");
    }

    @Test void playWithAnExplicitPresetAndAnUnknownOne() {
        ServerPlayer op = server.join("op", 2, true, Vec3.ZERO);
        assertEquals(1, server.runCommand(op, "thaumicstrike play example:crater"));
        assertEquals("example:crater", ThaumicStrikeAPI.current(server.overworld()).orElseThrow().preset().id());
        // An unknown id returns 0, names the id in chat and leaves the running strike in place.
        assertEquals(0, server.runCommand(op, "thaumicstrike play example:missing"));
        assertTrue(op.messages.getLast().getString().contains("example:missing"));
        assertEquals("example:crater", ThaumicStrikeAPI.current(server.overworld()).orElseThrow().preset().id());
    }

    @Test void stopSendsTheStoppedPayloadAndFinishesStopped() throws Exception {
        ServerPlayer op = server.join("op", 2, true, Vec3.ZERO);
        server.runCommand(op, "thaumicstrike play");
        TestHost.ticks(server, 40);
        try (var r = new TestHost.Recorder(Kind.FINISHED)) {
            // The FINISHED event fires within the stop command itself, before any tick.
            assertEquals(1, server.runCommand(op, "thaumicstrike stop"));
            assertEquals(EndReason.STOPPED, r.events.getFirst().reason);
        }
        assertTrue(strikes(op).getLast().stopped());
        // Nothing is running any more, so a second stop returns 0.
        assertEquals(0, server.runCommand(op, "thaumicstrike stop"));
    }

    @Test void aCancelledStartDoesNotRunAndANewStartReplacesTheOld() throws Exception {
        var level = server.overworld();
        // The veto cancels every BEFORE_START, so start returns null; closing it before the next
        // start lifts the veto.
        try (var veto = StrikeEvents.listen(Kind.BEFORE_START, StrikeEvents.Event::cancel)) {
            assertNull(ThaumicStrikeAPI.start(level, Vec3.ZERO, RitualPreset.DEFAULT));
        }
        assertTrue(ThaumicStrikeAPI.current(level).isEmpty());
        var first = ThaumicStrikeAPI.start(level, Vec3.ZERO, RitualPreset.DEFAULT);
        try (var r = new TestHost.Recorder(Kind.FINISHED)) {
            // Starting while a strike runs finishes the old one first (its FINISHED event carries
            // the first id) and makes the new one current.
            var second = ThaumicStrikeAPI.start(level, Vec3.ZERO, RitualPreset.DEFAULT);
            assertEquals(first, r.events.getFirst().context.id());
            assertEquals(second, ThaumicStrikeAPI.current(level).orElseThrow().id());
        }
        // example:crater comes from the example datapack that TestHost.server() loads.
        assertTrue(ThaumicStrikeAPI.presets().containsAll(List.of(RitualPreset.DEFAULT, "example:crater")));
        // Through the API, an unknown preset throws, whereas the command returns 0.
        assertThrows(IllegalArgumentException.class, () -> ThaumicStrikeAPI.start(level, Vec3.ZERO, "example:none"));
    }

    @Test void customMarksFireAndTheServerStopEndsTheStrike() throws Exception {
        var id = TestHost.fast("test:marks", "\"marks\":{\"drop\":2.5}");
        try (var r = new TestHost.Recorder(Kind.MARK, Kind.FINISHED)) {
            ThaumicStrikeAPI.start(server.overworld(), Vec3.ZERO, id);
            // 60 ticks is 3 s, past the "drop" mark at 2.5 s.
            TestHost.ticks(server, 60);
            assertEquals(List.of("drop"), r.names(Kind.MARK));
            assertEquals(2.5, r.events.getFirst().context.seconds(), 0.001);
            // Stopping inside the try lets the recorder see the SERVER_STOP finish; stop() then
            // stops the server a second time.
            server.stopServer();
            assertEquals(EndReason.SERVER_STOP, r.events.getLast().reason);
        }
    }

    @Test void musicStartRetimesTheDefaultPresetForOperatorsOnly() {
        // A 64-character hexadecimal hash built from a repeated pair.
        var hash = "ab".repeat(32);
        ServerPlayer guest = server.join("guest", 0, true, Vec3.ZERO);
        // sendToServer delivers the packet as if it came from this player.
        PacketDistributor.serverPlayer = guest;
        PacketDistributor.sendToServer(new MusicStartPayload(hash, 3, 12, 30, 60));
        // The guest has no rights, so the packet starts nothing.
        assertTrue(ThaumicStrikeAPI.current(server.overworld()).isEmpty());
        ServerPlayer op = server.join("op", 2, true, new Vec3(5, 64, 5));
        PacketDistributor.serverPlayer = op;
        // This differs from the accepted packet only by 30 and 20 in place of 12 and 30, so the
        // times no longer rise in order; it is refused and the sender is told.
        PacketDistributor.sendToServer(new MusicStartPayload(hash, 3, 30, 20, 60));
        assertTrue(ThaumicStrikeAPI.current(server.overworld()).isEmpty());
        assertFalse(op.messages.isEmpty(), "a bad timing is reported to the sender");
        PacketDistributor.sendToServer(new MusicStartPayload(hash, 3, 12, 30, 60));
        var preset = ThaumicStrikeAPI.current(server.overworld()).orElseThrow().preset();
        assertEquals(12, preset.time("charge"), 1e-9);
        assertEquals(60, preset.time("blast"), 1e-9);
        assertEquals(hash, preset.section("externalMusic").get("hash").getAsString());
        // The strike starts at the sending operator's position.
        assertEquals(new Vec3(5, 64, 5), ThaumicStrikeAPI.current(server.overworld()).orElseThrow().origin());
    }

    @Test void workQueueDrainsPrioritySourcesFirstWithinTheBudget() {
        var queue = new WorkQueue<Integer>();
        var seen = new java.util.ArrayList<Integer>();
        queue.add(List.of(1, 2, 3).iterator(), false);
        queue.add(List.of(10, 11).iterator(), true);
        queue.add(List.<Integer>of().iterator(), false);
        queue.drain(3, seen::add);
        // The priority source drains fully before the ordinary ones, and the budget of 3 stops
        // after item 1.
        assertEquals(List.of(10, 11, 1), seen);
        // pending() reads 1 while items 2 and 3 remain, so it counts sources rather than items,
        // and the empty source is not among them.
        assertEquals(1, queue.pending());
        queue.drain(10, seen::add);
        assertEquals(List.of(10, 11, 1, 2, 3), seen);
        assertEquals(0, queue.pending());
    }
}

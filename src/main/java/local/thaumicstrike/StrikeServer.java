/*
 * Keeps at most one running strike per level in a map. Each strike carries its own id, random
 * seed, gameplay engine and age in ticks. start posts a cancellable event before replacing any
 * running strike. tick advances the age, fires the phase and mark events whose times were crossed,
 * drives the engine, creates the aftermath at blast and resyncs players. end removes the strike
 * and posts FINISHED with its reason.
 */
package local.thaumicstrike;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import local.thaumicstrike.api.RitualPreset;
import local.thaumicstrike.api.StrikeEvents;
import local.thaumicstrike.api.StrikeEvents.EndReason;
import local.thaumicstrike.api.StrikeEvents.Kind;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Runs one strike per level on the server thread and keeps the level's players in sync. */
public final class StrikeServer {
    private static final class Strike {
        final UUID id = UUID.randomUUID(); final Vec3 origin; final RitualPreset preset;
        /**
         * Age counts server ticks since the start, and every context time is age / 20 seconds.
         */
        final long seed = ThreadLocalRandom.current().nextLong(); final GameplayEngine engine = new GameplayEngine(); int age;
        Strike(Vec3 origin, RitualPreset preset) { this.origin = origin; this.preset = preset; }
    }
    private static final Map<ServerLevel, Strike> RUNNING = new HashMap<>();

    public static UUID start(ServerLevel level, Vec3 entityPosition, RitualPreset preset) {
        Strike s = new Strike(entityPosition, preset);
        // A canceled BEFORE_START leaves any running strike untouched and returns null.
        if (StrikeEvents.post(new StrikeEvents.Event(Kind.BEFORE_START, context(level, s))).canceled()) return null;
        // The old strike ends as STOPPED first, so its FINISHED event and stopped payload come
        // before the new STARTED.
        stop(level);
        RUNNING.put(level, s);
        StrikeEvents.post(new StrikeEvents.Event(Kind.STARTED, context(level, s)));
        send(level, s, false);
        return s.id;
    }

    public static boolean stop(ServerLevel level) { return end(level, EndReason.STOPPED); }

    static boolean end(ServerLevel level, EndReason reason) {
        Strike s = RUNNING.remove(level);
        if (s == null) return false;
        // Only an early end sends the stopped payload and cancels the aftermath capture; a natural
        // end leaves both alone.
        if (reason != EndReason.NATURAL) send(level, s, true);
        var finished = new StrikeEvents.Event(Kind.FINISHED, context(level, s));
        finished.reason = reason;
        StrikeEvents.post(finished);
        // The engine is cleared only after listeners have seen FINISHED.
        s.engine.clear();
        if (reason != EndReason.NATURAL) AftermathServer.cancelCapture(level, s.id);
        return true;
    }

    public static Optional<StrikeEvents.Context> current(ServerLevel level) {
        return Optional.ofNullable(RUNNING.get(level)).map(s -> context(level, s));
    }

    private static StrikeEvents.Context context(ServerLevel level, Strike s) {
        return new StrikeEvents.Context(s.id, level, s.origin, s.preset, s.seed, s.age / 20.0);
    }

    public static void tick(ServerLevel level) {
        Strike s = RUNNING.get(level);
        if (s == null) return;
        // before and now bracket this tick. Going from age 39 to 40 gives 1.95 and 2.0, so an
        // anchor at 2.0 fires on this tick and never again.
        double before = s.age / 20.0, now = ++s.age / 20.0;
        var ctx = context(level, s);
        for (String anchor : RitualPreset.ANCHORS) if (reached(s.preset.time(anchor), before, now)) mark(Kind.PHASE, ctx, anchor);
        for (String mark : s.preset.section("marks").keySet()) if (reached(s.preset.time(mark), before, now)) mark(Kind.MARK, ctx, mark);
        // A PHASE or MARK listener may have stopped or replaced the strike; if so, nothing more
        // happens for it this tick.
        if (RUNNING.get(level) != s) return;
        s.engine.tick(ctx);
        // The aftermath is created on the tick that crosses blast, using this tick's context.
        if (reached(s.preset.time("blast"), before, now)) AftermathServer.create(ctx);
        // Every 20 ticks, one second, players are resynced with the current age.
        if (s.age % 20 == 0) send(level, s, false);
        // The strike ends only once the duration has passed and the engine has nothing pending, so
        // leftover work keeps it running past the duration.
        if (now >= s.preset.duration() && s.engine.pending() == 0) end(level, EndReason.NATURAL);
    }

    /**
     * Times in (before, now] fire. The before == 0 case also fires times at or below zero on the
     * first tick, so an anchor at 0 fires at age 1.
     */
    private static boolean reached(double time, double before, double now) { return time <= now && (time > before || before == 0); }

    private static void mark(Kind kind, StrikeEvents.Context ctx, String name) {
        var e = new StrikeEvents.Event(kind, ctx);
        e.name = name;
        StrikeEvents.post(e);
    }

    private static void send(ServerLevel level, Strike s, boolean stopped) {
        var payload = new StrikePayload(s.id, level.dimension().location(), s.origin, s.age, stopped, s.preset, s.seed);
        // Only players whose connection has the strike channel receive the payload.
        for (ServerPlayer player : level.players())
            if (player.connection.hasChannel(StrikePayload.TYPE)) PacketDistributor.sendToPlayer(player, payload);
    }

    static void musicStart(MusicStartPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        // Only players with permission level 2 may start a strike from music; anyone else gets a
        // message instead.
        if (!player.hasPermissions(2)) { player.sendSystemMessage(Component.translatable("thaumicstrike.op_only")); return; }
        try {
            // The default preset is retimed by the payload. An IllegalArgumentException from an
            // unknown preset or a bad timing is reported to the player with its message.
            start(player.serverLevel(), player.position(), payload.timing().apply(PresetRegistry.get(ServerConfig.DEFAULT_PRESET.get())));
        } catch (IllegalArgumentException ex) {
            player.sendSystemMessage(Component.translatable("thaumicstrike.music.bad_timing", ex.getMessage()));
        }
    }

    private StrikeServer() {}
}

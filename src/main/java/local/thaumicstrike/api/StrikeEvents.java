/*
 * Keeps a registry of listeners for strike lifecycle events, keyed by Kind. Each Event pairs an
 * immutable Context describing the strike with mutable fields that listeners may change. The
 * firing code builds an event and calls post, which runs every listener registered for that kind
 * against a snapshot of the list. It then reads back the event's cancellation, damage, target or
 * block list.
 */
package local.thaumicstrike.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class StrikeEvents {
    public enum Kind { BEFORE_START, STARTED, PHASE, MARK, BEFORE_DAMAGE, AFTER_DAMAGE,
        BEFORE_BLOCKS, AFTER_BLOCKS, FINISHED }
    public enum EndReason { NATURAL, STOPPED, SERVER_STOP }

    public record Context(UUID id, ServerLevel level, Vec3 origin, RitualPreset preset,
            long seed, double seconds) {
    }

    public static final class Event {
        public final Kind kind;
        public final Context context;
        /**
         * Defaults to an empty string rather than null, so readers need no null check.
         */
        public String name = "";
        public EndReason reason;
        public LivingEntity target;
        public float damage;
        public boolean applied;
        public final List<BlockPos> blocks = new ArrayList<>();
        private boolean canceled;

        public Event(Kind kind, Context context) { this.kind = kind; this.context = context; }
        public void cancel() {
            // Only BEFORE_START, BEFORE_DAMAGE and BEFORE_BLOCKS can be canceled; on every other
            // kind this call has no effect.
            if (kind == Kind.BEFORE_START || kind == Kind.BEFORE_DAMAGE || kind == Kind.BEFORE_BLOCKS)
                canceled = true;
        }
        public boolean canceled() { return canceled; }
        /**
         * Maps NaN and infinities to 0 and clamps everything else to 0 through 1e6. So
         * setDamage(-5) stores 0, setDamage(2e6) stores 1e6, and
         * setDamage(Double.POSITIVE_INFINITY) stores 0 rather than the cap.
         */
        public void setDamage(double amount) { damage = (float) Math.max(0, Math.min(1e6, Double.isFinite(amount) ? amount : 0)); }
        /**
         * Behaves exactly like cancel, so it only takes effect on events whose kind can be
         * canceled.
         */
        public void excludeTarget() { cancel(); }
        /**
         * Removes one BlockPos equal to the given coordinates and leaves the list unchanged if
         * none matches.
         */
        public void excludeBlock(int x, int y, int z) { blocks.remove(new BlockPos(x, y, z)); }
    }

    /**
     * ConcurrentHashMap lets listeners for any kind be registered from any thread.
     */
    private static final Map<Kind, List<Consumer<Event>>> LISTENERS = new ConcurrentHashMap<>();

    public static AutoCloseable listen(Kind kind, Consumer<Event> listener) {
        LISTENERS.computeIfAbsent(kind, ignored -> new CopyOnWriteArrayList<>()).add(listener);
        // Closing the returned handle removes one equal entry, so a listener registered twice
        // needs two closes.
        return () -> LISTENERS.get(kind).remove(listener);
    }

    public static Event post(Event event) {
        // Iterates over an immutable copy, so listeners added or removed during dispatch affect
        // only later posts.
        for (Consumer<Event> listener : List.copyOf(LISTENERS.getOrDefault(event.kind, List.of()))) listener.accept(event);
        return event;
    }

    private StrikeEvents() {
    }
}

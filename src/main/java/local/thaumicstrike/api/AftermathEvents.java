/*
 * Keeps a registry of aftermath listeners keyed by Kind. listen adds a consumer under one kind and
 * returns a handle that removes it again. post hands a single mutable Event to every listener of
 * its kind in registration order and then returns it. The caller can then read back cancellation,
 * the remaining block list and the restored and skipped counts.
 */
package local.thaumicstrike.api;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class AftermathEvents {
    public enum Kind { CREATED, BEFORE_BLOCKS, AFTER_BLOCKS, CLEARED, UNDO_FINISHED }

    public static final class Event {
        public final Kind kind;
        public final ServerLevel level;
        public final UUID id;
        public final boolean undo;
        public final List<BlockPos> blocks = new ArrayList<>();
        public int restored, skipped;
        private boolean canceled;

        public Event(Kind kind, ServerLevel level, UUID id, boolean undo) {
            this.kind = kind; this.level = level; this.id = id; this.undo = undo;
        }
        public void cancel() {
            // Cancellation is honored only for BEFORE_BLOCKS; on any other kind the call is
            // ignored and canceled() stays false.
            if (kind == Kind.BEFORE_BLOCKS) canceled = true;
        }
        public boolean canceled() { return canceled; }
        /**
         * Removes one BlockPos equal to the given coordinates; if no such entry is in the list,
         * nothing changes.
         */
        public void excludeBlock(int x, int y, int z) { blocks.remove(new BlockPos(x, y, z)); }
    }

    private static final Map<Kind, List<Consumer<Event>>> LISTENERS = new EnumMap<>(Kind.class);

    public static AutoCloseable listen(Kind kind, Consumer<Event> listener) {
        // The list for a kind is created on first registration, and CopyOnWriteArrayList lets a
        // listener be removed while post is iterating without the loop failing.
        LISTENERS.computeIfAbsent(kind, ignored -> new CopyOnWriteArrayList<>()).add(listener);
        // Closing the handle removes one equal listener entry, so a consumer registered twice
        // needs two closes.
        return () -> LISTENERS.get(kind).remove(listener);
    }

    public static Event post(Event event) {
        // Kinds with no registrations fall back to an empty list, so posting them returns the
        // event unchanged.
        for (Consumer<Event> listener : LISTENERS.getOrDefault(event.kind, List.of())) listener.accept(event);
        return event;
    }

    private AftermathEvents() {
    }
}

/*
 * Offers a small facade over stored aftermath records that may be called only from the level's
 * server thread. Each call first checks the thread, then either builds read-only Info summaries
 * from that level's AftermathData or passes clear and undo requests on to AftermathServer and
 * returns its boolean result.
 */
package local.thaumicstrike.api;

import java.util.List;
import java.util.UUID;

import local.thaumicstrike.AftermathData;
import local.thaumicstrike.AftermathServer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class AftermathAPI {
    /**
     * Read-only summary of one record, where changes is the size of the record's change collection
     * rather than the changes themselves.
     */
    public record Info(UUID id, Vec3 origin, boolean visible, boolean working,
            int changes, int restored, int skipped) {}

    /**
     * Throws IllegalStateException when called from any other thread, so misuse fails at once
     * instead of reaching level data.
     */
    private static void thread(ServerLevel level) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Aftermath API requires the server thread");
        }
    }

    public static List<Info> list(ServerLevel level) {
        thread(level);
        // Info values are built at call time, so later changes to the records do not show in the
        // returned list, which toList makes unmodifiable.
        return AftermathData.get(level).records.values().stream()
                .map(record -> new Info(record.id, record.origin, record.visible, record.working(),
                        record.changes.size(), record.restored, record.skipped))
                .toList();
    }

    public static boolean clear(ServerLevel level, UUID id) {
        thread(level);
        return AftermathServer.clear(level, id);
    }

    public static boolean undo(ServerLevel level, UUID id) {
        thread(level);
        return AftermathServer.undo(level, id);
    }

    private AftermathAPI() {
    }
}

// Stand-in for net.neoforged.neoforge.event.level.ChunkEvent (NeoForge 21.1): a chunk loads or unloads.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.Event;

public abstract class ChunkEvent extends Event {
    private final ChunkAccess chunk;
    private final LevelAccessor level;

    protected ChunkEvent(ChunkAccess chunk, LevelAccessor level) { this.chunk = chunk; this.level = level; }
    public ChunkAccess getChunk() { return chunk; }
    public LevelAccessor getLevel() { return level; }

    /**
     * newChunk is dropped here; NeoForge's Load keeps it and reports it through isNewChunk.
     */
    public static class Load extends ChunkEvent {
        /** host constructor (the real one finds the level through the chunk). */
        public Load(ChunkAccess chunk, LevelAccessor level, boolean newChunk) { super(chunk, level); }
    }
    /** host constructor: see Load. */
    public static class Unload extends ChunkEvent { public Unload(ChunkAccess chunk, LevelAccessor level) { super(chunk, level); } }
}

package local.thaumicstrike;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import local.thaumicstrike.api.RitualPreset;
import local.thaumicstrike.api.StrikeEvents;
import local.thaumicstrike.api.ThaumicStrikeAPI;

import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/** Loads the mod once through its entry class, as the loader does, and starts stand-in servers for the tests. */
public final class TestHost {
    /**
     * One temporary game directory is shared by every server the tests start.
     */
    static final Path GAME;
    static {
        // A static initializer cannot throw a checked exception, so a failure to create the
        // directory is wrapped.
        try { GAME = Files.createTempDirectory("thaumicstrike-test"); } catch (Exception e) { throw new ExceptionInInitializerError(e); }
        // This runs once per JVM, when the class is first used, so client and server tests share
        // the one loaded mod.
        ModLoader.load(Dist.CLIENT, ThaumicStrike.class);
    }

    static MinecraftServer server() { return new MinecraftServer(GAME, List.of(Path.of("example/datapack"))); }

    static void ticks(MinecraftServer server, int count) { for (int i = 0; i < count; i++) server.tick(); }

    /** A preset whose timeline runs ten times faster than the canonical one (7.5 s), with the given changes. */
    public static String fast(String id, String changes) {
        // The first anchor gets no leading comma. Each time is a tenth of its default, so the 75 s
        // timeline becomes 7.5 s.
        StringBuilder timeline = new StringBuilder();
        for (String anchor : RitualPreset.ANCHORS)
            timeline.append(timeline.isEmpty() ? "" : ",").append('"').append(anchor).append("\":")
                    .append(RitualPreset.defaults().time(anchor) / 10);
        // With changes "marks":{"drop":2.5} the result is {"timeline":{...},"marks":{"drop":2.5}};
        // empty changes add nothing.
        String json = "{\"timeline\":{" + timeline + "}" + (changes.isEmpty() ? "" : "," + changes) + "}";
        ThaumicStrikeAPI.registerPreset(RitualPreset.parse(id, json));
        return id;
    }

    /** Records the events of the given kinds until closed. */
    static final class Recorder implements AutoCloseable {
        final List<StrikeEvents.Event> events = new ArrayList<>();
        private final List<AutoCloseable> handles = new ArrayList<>();
        /**
         * One listener per kind, all adding to the same list, so events keep the order they fired
         * in across kinds.
         */
        Recorder(StrikeEvents.Kind... kinds) { for (var kind : kinds) handles.add(StrikeEvents.listen(kind, events::add)); }
        List<String> names(StrikeEvents.Kind kind) { return events.stream().filter(e -> e.kind == kind).map(e -> e.name).toList(); }
        @Override public void close() throws Exception { for (var h : handles) h.close(); }
    }

    private TestHost() {}
}

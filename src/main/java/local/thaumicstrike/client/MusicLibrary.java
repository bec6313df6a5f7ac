/*
 * Keeps the list of local MP3 tracks and their saved timings. scan starts a daemon thread that
 * hashes each file, reuses or rebuilds a PCM cache keyed by that hash, and publishes the track
 * list and a status line through volatile fields. Timings and the selected hash live in one JSON
 * file that is loaded lazily and replaced whole on save. A preset that names a track hash picks
 * that track; otherwise the selected track is used.
 */
package local.thaumicstrike.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import local.thaumicstrike.music.MusicAnalysis;
import local.thaumicstrike.music.MusicTiming;

import net.neoforged.fml.loading.FMLPaths;

/** Local MP3 tracks: scanned in the background, decoded once into a PCM cache, with saved timings. */
public final class MusicLibrary {
    public record Track(String hash, String name, MusicAnalysis.Result analysis, Path pcm) {
        /**
         * A saved entry with missing or non-numeric fields, or one MusicTiming rejects, is logged
         * and ignored. The timing then falls back to defaults built from the analysis's suggested
         * start.
         */
        public MusicTiming timing() {
            JsonObject saved = settings().getAsJsonObject("timings").getAsJsonObject(hash);
            if (saved != null) {
                try {
                    return new MusicTiming(hash, saved.get("clipStart").getAsDouble(), saved.get("charge").getAsDouble(),
                        saved.get("launch").getAsDouble(), saved.get("blast").getAsDouble());
                } catch (RuntimeException e) {
                    LogUtils.getLogger().warn("Ignoring invalid saved music timing for {}: {}", name, e.getMessage());
                }
            }
            return MusicTiming.defaults(hash, analysis.suggestedStart());
        }
    }

    private static final Gson GSON = new Gson(), PRETTY = new GsonBuilder().setPrettyPrinting().create();
    private static volatile List<Track> tracks = List.of();
    private static volatile boolean busy;
    private static volatile String status = "尚未扫描音乐目录";
    /**
     * Read and replaced only inside the synchronized settings() and save, so access goes through
     * the class lock.
     */
    private static JsonObject settings;

    private MusicLibrary() {}

    public static Path root() { return FMLPaths.GAMEDIR.get().resolve("thaumicstrike_music"); }
    private static Path cache() { return root().resolve(".cache"); }
    public static boolean busy() { return busy; }
    public static String status() { return status; }
    public static List<Track> tracks() { return tracks; }

    /** Rescans the music folder on a background thread; ignored while a scan runs. */
    public static synchronized void scan() {
        // scan is synchronized, so two callers cannot both find busy false. run clears busy in
        // finally, even when the scan fails.
        if (busy) return;
        busy = true;
        status = "正在扫描音乐目录……";
        Thread thread = new Thread(MusicLibrary::run, "Thaumic Strike music scan");
        // Daemon, so a running scan does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    private static void run() {
        List<Track> found = new ArrayList<>();
        int failed = 0;
        try {
            Files.createDirectories(cache());
            List<Path> files;
            try (Stream<Path> list = Files.list(root())) {
                // Takes only regular files ending in .mp3 in any letter case, sorted by path so
                // the order is stable.
                files = list.filter(p -> Files.isRegularFile(p)
                    && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".mp3")).sorted().toList();
            }
            for (Path file : files) {
                String name = file.getFileName().toString().replaceFirst("(?i)\\.mp3$", "");
                status = "正在分析 " + (found.size() + failed + 1) + "/" + files.size() + "：" + name;
                try {
                    Track track = load(file, name);
                    // Files with identical content share a hash, and only the first by sorted path
                    // is kept.
                    if (found.stream().noneMatch(t -> t.hash().equals(track.hash()))) found.add(track);
                } catch (IOException | RuntimeException e) {
                    failed++;
                    LogUtils.getLogger().warn("Cannot read music file {}: {}", file, e.getMessage());
                }
            }
            // The list is published whole at the end, so readers keep seeing the previous list
            // until the scan finishes.
            tracks = List.copyOf(found);
            status = (found.isEmpty() ? "音乐目录中没有可用的MP3" : "已载入 " + found.size() + " 首歌曲")
                + (failed > 0 ? "，" + failed + " 首无法读取" : "");
        } catch (IOException | RuntimeException e) {
            LogUtils.getLogger().warn("Music folder scan failed", e);
            status = "扫描失败：" + e.getMessage();
        } finally {
            busy = false;
        }
    }

    /** Decodes the file into the PCM cache unless the cached analysis of its hash is current. */
    private static Track load(Path file, String name) throws IOException {
        String hash = sha256(file);
        // Cache files are named by content hash, so a renamed file reuses its cache.
        Path pcm = cache().resolve(hash + ".pcm"), meta = cache().resolve(hash + ".json");
        if (Files.isRegularFile(meta) && Files.isRegularFile(pcm)) {
            try {
                MusicAnalysis.Result cached = GSON.fromJson(Files.readString(meta), MusicAnalysis.Result.class);
                if (cached != null && cached.version() == MusicAnalysis.VERSION
                    && Files.size(pcm) == cached.frames() * cached.channels() * 2L) return new Track(hash, name, cached, pcm);
            } catch (RuntimeException e) {
                LogUtils.getLogger().warn("Music analysis cache of {} is unreadable; decoding again", name);
            }
        }
        // Decoding writes a .part file that is moved over the PCM only on success, and finally
        // deletes it if decoding or the move failed. If writing the metadata fails, the meta check
        // forces a new decode next time.
        Path partial = cache().resolve(hash + ".pcm.part");
        try {
            MusicAnalysis.Result result = MusicAnalysis.decode(file, partial);
            Files.move(partial, pcm, StandardCopyOption.REPLACE_EXISTING);
            Files.writeString(meta, GSON.toJson(result));
            return new Track(hash, name, result, pcm);
        } finally {
            Files.deleteIfExists(partial);
        }
    }

    private static String sha256(Path file) throws IOException {
        try (DigestInputStream in = new DigestInputStream(Files.newInputStream(file), MessageDigest.getInstance("SHA-256"))) {
            // The whole file is read through the digest stream, and the bytes themselves are
            // discarded.
            in.transferTo(OutputStream.nullOutputStream());
            return HexFormat.of().formatHex(in.getMessageDigest().digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this wraps an exception that is not
            // expected to occur.
            throw new IllegalStateException(e);
        }
    }

    /** Saved timings and the selected hash: {"selected": hash, "timings": {hash: {...}}} in timings.json. */
    private static synchronized JsonObject settings() {
        if (settings == null) {
            Path file = root().resolve("timings.json");
            try {
                // A missing, unreadable or non-object file leaves settings null, so it starts from
                // an empty object. Both keys are then forced to the expected types, so later reads
                // need no checks.
                if (Files.isRegularFile(file)) settings = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            } catch (IOException | RuntimeException e) {
                LogUtils.getLogger().warn("Ignoring unreadable music timings {}: {}", file, e.getMessage());
            }
            if (settings == null) settings = new JsonObject();
            if (!settings.has("timings") || !settings.get("timings").isJsonObject()) settings.add("timings", new JsonObject());
            if (!settings.has("selected") || !settings.get("selected").isJsonPrimitive()) settings.addProperty("selected", "");
        }
        return settings;
    }

    public static Track selected() {
        List<Track> list = tracks;
        String hash = settings().get("selected").getAsString();
        // Falls back to the first track when the selected hash is empty or not in the list, and to
        // null when there are no tracks.
        return list.stream().filter(t -> t.hash().equals(hash)).findFirst().orElse(list.isEmpty() ? null : list.getFirst());
    }

    /** Stores the timing of the track and selects it. */
    public static synchronized void save(Track track, MusicTiming timing) throws IOException {
        // The timing is validated before anything is written.
        validated(timing, track.analysis().duration());
        JsonObject entry = new JsonObject();
        entry.addProperty("clipStart", timing.clipStart());
        entry.addProperty("charge", timing.charge());
        entry.addProperty("launch", timing.launch());
        entry.addProperty("blast", timing.blast());
        // Changes go to a deep copy that replaces settings only after the file move succeeds, so a
        // failed write leaves memory as it was.
        JsonObject data = settings().deepCopy();
        data.getAsJsonObject("timings").add(track.hash(), entry);
        data.addProperty("selected", track.hash());
        Files.createDirectories(root());
        Path file = root().resolve("timings.json"), temp = root().resolve("timings.json.tmp");
        // Writing to a temporary file and moving it over replaces timings.json whole.
        Files.writeString(temp, PRETTY.toJson(data));
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        settings = data;
    }

    /** The timing itself, unless its 75 second clip would start after the song leaves room for it. */
    public static MusicTiming validated(MusicTiming timing, double duration) {
        // A 75-second clip must fit in the song. A 200-second song allows starts up to 125, and a
        // song shorter than 75 seconds allows only 0.
        if (timing.clipStart() > Math.max(0, duration - 75))
            throw new IllegalArgumentException("Clip start must be at most " + Math.max(0, duration - 75) + " seconds");
        return timing;
    }

    /** The track named by the current preset's externalMusic.hash, or the selected one when it names none. */
    public static Track forPreset() {
        // An empty hash means the preset names no track. A hash that is not in the list gives null
        // rather than the selected track.
        String hash = StrikeClient.preset().section("externalMusic").get("hash").getAsString();
        if (hash.isEmpty()) return selected();
        return tracks.stream().filter(t -> t.hash().equals(hash)).findFirst().orElse(null);
    }

    public static double startForPreset(Track track) {
        JsonObject music = StrikeClient.preset().section("externalMusic");
        // The preset's own clip start applies only when the preset names this track; otherwise the
        // track's saved or default timing is used.
        return music.get("hash").getAsString().equals(track.hash())
            ? music.get("clipStart").getAsDouble() : track.timing().clipStart();
    }
}

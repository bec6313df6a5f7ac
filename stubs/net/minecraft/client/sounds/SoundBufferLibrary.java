// Stand-in for net.minecraft.client.sounds.SoundBufferLibrary (Minecraft 1.21.1): opens assets/<ns>/<path> from the classpath as a silent stream with the Ogg Vorbis file's own format and length (no decoder here).
package net.minecraft.client.sounds;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.sound.sampled.AudioFormat;

import net.minecraft.resources.ResourceLocation;

public class SoundBufferLibrary {
    /**
     * Loads from the classpath and not through the game's resource manager as the real library
     * does.
     */
    public CompletableFuture<AudioStream> getStream(ResourceLocation location, boolean looping) {
        return CompletableFuture.supplyAsync(() -> {
            try (InputStream in = SoundBufferLibrary.class.getClassLoader()
                .getResourceAsStream("assets/" + location.getNamespace() + "/" + location.getPath())) {
                if (in == null) throw new FileNotFoundException(location.toString());
                return silence(in.readAllBytes(), looping);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }

    /** Reads the Vorbis identification header (channels, rate) and the last page's granule (frames). */
    private static AudioStream silence(byte[] ogg, boolean looping) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0, rate = 0;
        long frames = 0;
        for (int at = 0; at + 27 <= ogg.length;) {
            if (b.getInt(at) != 0x5367674F) throw new IOException("not an Ogg stream");
            int segments = ogg[at + 26] & 255, data = at + 27 + segments, body = 0;
            for (int i = 0; i < segments; i++) body += ogg[at + 27 + i] & 255;
            if (rate == 0) {
                if (data + 16 > ogg.length || ogg[data] != 1 || !new String(ogg, data + 1, 6, StandardCharsets.ISO_8859_1).equals("vorbis"))
                    throw new IOException("not an Ogg Vorbis stream");
                channels = ogg[data + 11] & 255;
                rate = b.getInt(data + 12);
            }
            frames = Math.max(frames, b.getLong(at + 6));
            at = data + body;
        }
        if (channels <= 0 || rate <= 0) throw new IOException("no Vorbis header");
        AudioFormat format = new AudioFormat(rate, 16, channels, true, false);
        long total = frames * format.getFrameSize();
        return new AudioStream() {
            private long left = total;
            @Override public AudioFormat getFormat() { return format; }
            @Override public ByteBuffer read(int size) {
                if (looping && left <= 0) left = total;
                int n = (int) Math.min(left, size - size % format.getFrameSize());
                left -= n;
                // Returns zeroed bytes, where the real stream returns decoded Ogg Vorbis samples.
                // Only the format and length match the file.
                return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
            }
            @Override public void close() {}
        };
    }
}

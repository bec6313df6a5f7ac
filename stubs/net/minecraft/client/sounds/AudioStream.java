// Stand-in for net.minecraft.client.sounds.AudioStream (Minecraft 1.21.1): PCM handed to the sound device a piece at a time.
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public interface AudioStream extends Closeable {
    AudioFormat getFormat();
    ByteBuffer read(int size) throws IOException;
}

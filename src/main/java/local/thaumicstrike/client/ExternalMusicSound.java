/*
 * Plays a chosen track as a tickable, non-positional sound by streaming 16-bit PCM from the
 * track's cache file, starting at clipStart plus the current time. getStream opens the file on an
 * IO pool and records when it opened; time() uses that moment for a preview clock, or the ritual
 * clock otherwise. tick() uses that time to fade the volume and to decide when to stop. An open
 * failure is stored in error, and the next tick turns it into a stop.
 */
package local.thaumicstrike.client;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFormat;

import local.thaumicstrike.ClientConfig;
import local.thaumicstrike.RitualMath;
import local.thaumicstrike.api.RitualPreset;
import local.thaumicstrike.music.MusicAnalysis;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantFloat;

/** Non-positional music streamed from the local PCM cache. */
final class ExternalMusicSound extends AbstractTickableSoundInstance {
    private final MusicLibrary.Track track; private final double clipStart,previewFrom; private final boolean preview;
    /**
     * Both fields are written by the IO task in getStream and read from tick, hence volatile;
     * openedAt stays -1 until the stream is open, so the preview clock holds at previewFrom until
     * then.
     */
    private volatile long openedAt=-1L; private volatile String error;
    ExternalMusicSound(MusicLibrary.Track track,double clipStart,double previewFrom,boolean preview){
        super(SoundEvent.createVariableRangeEvent(ResourceLocation.parse("thaumicstrike:local_music")),SoundSource.RECORDS,RandomSource.create());
        this.track=track;this.clipStart=clipStart;this.previewFrom=previewFrom;this.preview=preview;
        relative=true;attenuation=SoundInstance.Attenuation.NONE;looping=false;volume=0.5f;pitch=1f;
    }
    @Override public WeighedSoundEvents resolve(SoundManager manager){
        // A streamed, non-preloaded file sound, so audio data comes from getStream rather than
        // from a loaded resource.
        sound=new Sound(location,ConstantFloat.of(1f),ConstantFloat.of(1f),1,Sound.Type.FILE,true,false,16);
        WeighedSoundEvents events=new WeighedSoundEvents(location,null);events.addSound(sound);return events;
    }
    double time(){return preview?previewFrom+(openedAt<0?0:(System.nanoTime()-openedAt)/1_000_000_000.0):StrikeClient.seconds(0f);}
    String error(){return error;}
    @Override public boolean canStartSilent(){return true;}
    @Override public void tick(){
        double seconds=time();double musicVolume = ClientConfig.AUDIO_VOLUME.get() * ClientConfig.MUSIC_VOLUME.get();
        // Stops on a stored open error, once past DURATION_SECONDS, when audio or music is
        // switched off, or, outside preview, when the ritual is no longer present.
        if(error!=null||seconds>=RitualMath.DURATION_SECONDS||(!preview&&!StrikeClient.present())||!ClientConfig.AUDIO.get()||!ClientConfig.MUSIC.get()){stop();return;}
        // Outside preview the volume is also scaled by the stop factor and faded out with the
        // player's distance from the origin, using the preset's screen near and range values; a
        // missing player stops the sound.
        if(!preview){Minecraft minecraft=Minecraft.getInstance();if(minecraft.player==null){stop();return;}RitualPreset preset=StrikeClient.preset();musicVolume*=StrikeClient.stopFactor()*(1.0-RitualMath.smooth(preset.number("screen","near"),preset.number("screen","range"),minecraft.player.position().distanceTo(StrikeClient.origin())));}
        // Fades in over the first 0.4 s and out from 73.5 s until the end of the ritual.
        volume=(float)(musicVolume*RitualMath.smooth(0.0,.4,seconds)*(1.0-RitualMath.smooth(73.5,RitualMath.DURATION_SECONDS,seconds)));
    }
    @Override public CompletableFuture<AudioStream> getStream(SoundBufferLibrary loader,Sound sound,boolean looping){
        // The PCM cache is opened off the sound thread; failures fall back to a silent stream.
        return CompletableFuture.supplyAsync(()->{
            // The stream starts at clipStart plus the current time and covers only the time left
            // in the ritual; openedAt is set after opening, so the preview clock counts from the
            // moment audio can begin.
            try{double streamSeconds=preview?previewFrom:StrikeClient.seconds(0f);AudioStream stream=new PcmStream(track,clipStart+streamSeconds,Math.max(0,RitualMath.DURATION_SECONDS-streamSeconds));openedAt=System.nanoTime();return stream;}
            catch(IOException e){error="无法打开音乐缓存："+e.getMessage();LogUtils.getLogger().warn("Local music cache unavailable",e);return new SilentStream();}
        },Util.nonCriticalIoPool());
    }
    static final class PcmStream implements AudioStream{private final FileChannel file;private final AudioFormat format;private long remaining;
        /**
         * A frame is channels times two bytes, and the start frame is clamped to 0..frames; 2.5 s
         * at 48000 Hz stereo is 120000 frames, or 480000 bytes. remaining is capped by what the
         * file holds past that point.
         */
        PcmStream(MusicLibrary.Track track,double start,double length)throws IOException{MusicAnalysis.Result analysis=track.analysis();int frameBytes=analysis.channels()*2;format=new AudioFormat(analysis.sampleRate(),16,analysis.channels(),true,false);file=FileChannel.open(track.pcm(),StandardOpenOption.READ);long head=Math.min(analysis.frames(),Math.max(0,(long)(start*analysis.sampleRate())))*frameBytes;file.position(head);remaining=Math.min(file.size()-head,(long)(length*analysis.sampleRate())*frameBytes);}
        @Override public AudioFormat getFormat(){return format;}
        /**
         * Reads at most the remaining bytes, rounded down to whole frames, so 4099 requested in
         * stereo gives 4096; it fills until the buffer is full or the file ends, and returns null,
         * ending the stream, once nothing is left or a read yields no bytes.
         */
        @Override public ByteBuffer read(int requested)throws IOException{if(remaining<=0)return null;int wanted=(int)Math.min(requested,remaining);wanted-=wanted%format.getFrameSize();if(wanted<=0)return null;ByteBuffer output=ByteBuffer.allocateDirect(wanted).order(ByteOrder.LITTLE_ENDIAN);while(output.hasRemaining()&&file.read(output)>=0){}remaining-=output.position();if(output.position()==0){remaining=0;return null;}return output.flip();}
        @Override public void close()throws IOException{file.close();}}
    /**
     * Its first read returns null, so a failed open plays nothing and ends at once.
     */
    private static final class SilentStream implements AudioStream{public AudioFormat getFormat(){return new AudioFormat(44_100,16,1,true,false);}public ByteBuffer read(int bytes){return null;}public void close(){}}
}

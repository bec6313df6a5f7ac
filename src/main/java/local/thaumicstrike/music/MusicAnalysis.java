/*
 * Decodes an MP3 frame by frame with JLayer and writes the interleaved samples to a second file as
 * raw 16-bit little-endian PCM. While decoding, it builds a 50 Hz RMS energy envelope and a list
 * of onset hits from Minim's BeatDetect. It then turns the hits into a decaying onset envelope,
 * scales both envelopes to a peak of 1, and scores every candidate start time for a suggested clip
 * start. Result reads both envelopes with linear interpolation in seconds.
 */
package local.thaumicstrike.music;

import ddf.minim.analysis.BeatDetect;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

public final class MusicAnalysis {
    /**
     * Bins per second for both envelopes: bin index = seconds × 50.
     */
    public static final int HZ = 50;
    public static final int VERSION = 2;

    public record Result(int version, int sampleRate, int channels, long frames,
                         double[] energy, double[] onset, double suggestedStart) {
        /**
         * Length in seconds from sample frames, e.g. 2,646,000 frames at 44,100 Hz is 60 s.
         */
        public double duration() {
            return (double) this.frames / this.sampleRate;
        }

        public double pulse(double seconds) {
            return sample(this.onset, seconds);
        }

        public double amplitude(double seconds) {
            return sample(this.energy, seconds);
        }
    }

    /**
     * Overwrites pcm. Throws IOException if decoding fails, the format changes mid-stream, the
     * song passes 60 minutes, or no frame decodes.
     */
    public static Result decode(Path mp3, Path pcm) throws IOException {
        List<Double> bins = new ArrayList<>();
        int rate = 0;
        int channels = 0;
        int count = 0;
        long frames = 0;
        double sum = 0;
        List<double[]> hits = new ArrayList<>();
        BeatDetect detector = null;
        // Mono samples are collected 1024 at a time and fed to BeatDetect; used counts how many
        // are filled.
        float[] window = new float[1024];
        int used = 0;
        // Starting at -1 lets a first hit at time 0 pass the 0.12 s spacing test.
        double lastHit = -1;
        try (BufferedInputStream input = new BufferedInputStream(Files.newInputStream(mp3));
             BufferedOutputStream output = new BufferedOutputStream(Files.newOutputStream(pcm))) {
            Bitstream bits = new Bitstream(input);
            Decoder decoder = new Decoder();
            Header header;
            while ((header = bits.readFrame()) != null) {
                SampleBuffer data = (SampleBuffer) decoder.decodeFrame(header, bits);
                // Rate and channel count come from the first frame. The detector is created here
                // because it needs the sample rate.
                if (rate == 0) {
                    rate = data.getSampleFrequency();
                    channels = data.getChannelCount();
                    detector = new BeatDetect(window.length, rate);
                    detector.setSensitivity(0);
                }
                if (rate != data.getSampleFrequency() || channels != data.getChannelCount()) {
                    throw new IOException("MP3 中途改变声道或采样率，请重新导出");
                }
                short[] samples = data.getBuffer();
                // Each step covers one interleaved frame, that is, one sample per channel.
                for (int i = 0; i < data.getBufferLength(); i += channels) {
                    double square = 0;
                    for (int channel = 0; channel < channels; channel++) {
                        short value = samples[i + channel];
                        // 16-bit little-endian PCM
                        output.write(value & 255);
                        output.write(value >>> 8 & 255);
                        // Sums the squared normalised samples; dividing by channels below gives
                        // the frame's mean square.
                        square += value / 32768D * (value / 32768D);
                    }
                    sum += square / channels;
                    count++;
                    frames++;
                    // beat detection runs on the first channel only
                    window[used++] = samples[i] / 32768F;
                    if (used == window.length) {
                        detector.detect(window);
                        int bands = 0;
                        for (int band = 0; band < detector.detectSize(); band++) {
                            if (detector.isOnset(band)) bands++;
                        }
                        // frames already includes the current sample, so subtracting the window
                        // length gives the time of the window's first sample, e.g. 1024 frames
                        // gives 0 s.
                        double time = (double) (frames - window.length) / rate;
                        // A hit needs at least two bands reporting onset and at least 0.12 s since
                        // the previous hit. Its strength is the fraction of bands that fired.
                        if (bands >= 2 && time - lastHit >= .12) {
                            hits.add(new double[]{time, bands / (double) detector.detectSize()});
                            lastHit = time;
                        }
                        used = 0;
                    }
                    // Closes a bin whenever the integer frames × 50 / rate passes the bin count.
                    // At 44,100 Hz that is every 882 frames.
                    if (frames * HZ / rate > bins.size()) {
                        bins.add(Math.sqrt(sum / count));
                        sum = 0;
                        count = 0;
                    }
                }
                bits.closeFrame();
                // 3600 seconds of sample frames, checked once per MP3 frame.
                if (frames > rate * 3600L) {
                    throw new IOException("歌曲超过 60 分钟，请先截取歌曲");
                }
            }
            // Keeps the last, partly filled bin.
            if (count > 0) bins.add(Math.sqrt(sum / count));
        } catch (BitstreamException | DecoderException e) {
            throw new IOException("无法解码 MP3：" + e.getMessage(), e);
        }
        if (frames == 0) throw new IOException("未找到可播放的 MP3 音频帧");
        double[] energy = bins.stream().mapToDouble(Double::doubleValue).toArray();
        // A silent track has peak 0 and keeps an all-zero envelope.
        double peak = Arrays.stream(energy).max().orElse(0);
        if (peak > 0) {
            for (int i = 0; i < energy.length; i++) energy[i] /= peak;
        }
        double[] onset = new double[energy.length];
        double max = 0;
        for (double[] hit : hits) {
            // Each hit paints a tail over up to eight bins, scaled by exp(-offset/2): full at the
            // hit, about 0.37 two bins later. Overlapping tails keep the larger value, and the bin
            // check stops at the array end.
            int bin = (int) Math.round(hit[0] * HZ);
            for (int offset = 0; offset < 8 && bin + offset < onset.length; offset++) {
                onset[bin + offset] = Math.max(onset[bin + offset], hit[1] * Math.exp(-offset / 2.0));
            }
            max = Math.max(max, hit[1]);
        }
        if (max > 0) {
            for (int i = 0; i < onset.length; i++) onset[i] /= max;
        }
        return new Result(VERSION, rate, channels, frames, energy, onset,
                chooseStart(energy, onset, (double) frames / rate));
    }

    /**
     * Tries every start bin that leaves 75 s of song. From each start, it scores onset strength at
     * 32 s and 70 s in, mean energy from 32–70 s (bins 1600–3500), and the rise over 16–28 s (bins
     * 800–1400). Ties keep the earliest start, and a song shorter than 75 s always gets 0.
     */
    public static double chooseStart(double[] energy, double[] onset, double duration) {
        // E.g. a 200 s song gives last = 6250 bins, so starts from 0 to 125 s are scored.
        int last = Math.max(0, (int) Math.floor((duration - 75) * HZ));
        double best = Double.NEGATIVE_INFINITY;
        int start = 0;
        double[] prefix = new double[energy.length + 1];
        for (int i = 0; i < energy.length; i++) prefix[i + 1] = prefix[i] + energy[i];
        for (int i = 0; i <= last; i++) {
            double launch = sample(onset, i / (double) HZ + 32);
            double blast = sample(onset, i / (double) HZ + 70);
            double late = mean(prefix, i + 1600, i + 3500);
            double early = mean(prefix, i + 800, i + 1400);
            double score = launch * 2.6 + blast * .65 + late * .8 + (late - early) * .6;
            if (score > best) {
                best = score;
                start = i;
            }
        }
        return start / (double) HZ;
    }

    /**
     * Mean of bins lo to hi-1 from prefix sums, with both ends clamped to the data. An empty or
     * clamped-away range gives 0.
     */
    private static double mean(double[] prefix, int lo, int hi) {
        lo = Math.min(lo, prefix.length - 1);
        hi = Math.min(hi, prefix.length - 1);
        return hi > lo ? (prefix[hi] - prefix[lo]) / (hi - lo) : 0;
    }

    /**
     * E.g. 1.03 s is position 51.5, halfway between bins 51 and 52. Out-of-range times give 0, and
     * the last bin pairs with itself.
     */
    private static double sample(double[] values, double seconds) {
        double position = seconds * HZ;
        int i = (int) Math.floor(position);
        if (i < 0 || i >= values.length) return 0;
        return values[i] + (values[Math.min(i + 1, values.length - 1)] - values[i]) * (position - i);
    }

    private MusicAnalysis() {
    }
}

/*
 * Builds small MP3, WAV, AMR and M4A files in memory, writes them to disk, opens them with
 * AudioFile2.open and checks the frame count, samples per frame, per-frame gains and sample rate
 * it reports. Each format's process output for a frame range [start, end) is either compared byte
 * for byte with a file built from just those frames, or reopened and its gains compared. The M4A
 * builder lays out ftyp, then mdat, then moov, and computes chunk offsets from that order, so the
 * boxes must stay in that sequence. Progress reports and a file with no matching reader are
 * checked last.
 */
package com.zenverix.mp3merger.mp3cutter.mp3musiceditor;

import static com.zenverix.mp3merger.mp3cutter.mp3musiceditor.RingdroidEditActivityTest.GAINS;
import static com.zenverix.mp3merger.mp3cutter.mp3musiceditor.RingdroidEditActivityTest.mp3;
import static com.zenverix.mp3merger.mp3cutter.mp3musiceditor.RingdroidEditActivityTest.put;
import static com.zenverix.mp3merger.mp3cutter.mp3musiceditor.RingdroidEditActivityTest.wav;
import static com.zenverix.mp3merger.mp3cutter.mp3musiceditor.RingdroidEditActivityTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.AudioFile2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The readers that AudioFile2 picks: frames found, gains, and process's output. */
@RunWith(RobolectricTestRunner.class)
public class AudioFileTest {
    /**
     * Byte size of each narrow band frame type 0 to 8, header byte included, since amr writes the
     * header into the first of these bytes; a type above 8 other than 15 has no entry and throws.
     */
    private static final int[] NB_SIZES = {13, 14, 16, 18, 20, 21, 27, 32, 6};

    /** AMR narrow band frames of the given types (Q bit set); 15 is NO_DATA. */
    static byte[] amr(int... types) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("#!AMR\n".getBytes());
        for (int type : types) {
            // NO_DATA frames are the single header byte.
            byte[] f = new byte[type == 15 ? 1 : NB_SIZES[type]];
            // The body byte depends on the type, so frames of different types differ and a cut
            // that takes the wrong frames fails the byte comparison.
            Arrays.fill(f, (byte) (0x50 + type));
            // The type goes in bits 3 to 6 of the header, with 4 as the Q bit; type 7 gives 56 | 4
            // = 60.
            f[0] = (byte) (type << 3 | 4);
            out.writeBytes(f);
        }
        return out.toByteArray();
    }

    static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            body.writeBytes(p);
        }
        // A big-endian size that counts the 8-byte header, then the type, then the body; the type
        // must be four single-byte characters for the buffer to be filled exactly.
        return ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size()).put(type.getBytes()).put(body.toByteArray()).array();
    }

    static byte[] ints(int... v) {
        ByteBuffer b = ByteBuffer.allocate(4 * v.length);
        // The int view writes big-endian into the same backing array, so array() returns the
        // values in file order.
        b.asIntBuffer().put(v);
        return b.array();
    }

    /**
     * An M4A of 44100 Hz AAC frames with these global gains, in turn a single channel element, a
     * channel pair with a common long window and M/S mask, and one with 8 short windows in 4 groups.
     * stsc gives 3 samples to chunks 1-2 and 2 to the rest; 5 stray bytes lie between chunks.
     */
    static byte[] m4a(int[] gains) {
        byte[] ftyp = box("ftyp", "M4A ".getBytes(), ints(0));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // stsz body: version and flags 0, a sample size of 0 so each sample's size is listed, then
        // the count; the sizes follow.
        List<Integer> sizes = new ArrayList<>(List.of(0, 0, gains.length));
        // stco body: version and flags, then an entry count that is filled in once all chunks are
        // known.
        List<Integer> chunks = new ArrayList<>(List.of(0, 0));
        for (int i = 0; i < gains.length; i++) {
            // A chunk starts at samples 0 and 3, then at every second sample, matching stsc's 3,
            // 3, 2, 2...; with 40 gains that makes 19 chunks.
            if (i < 6 ? i % 3 == 0 : i % 2 == 0) {
                data.writeBytes(new byte[]{-18, -18, -18, -18, -18});
                // Offset of the chunk's first sample in the whole file: ftyp, the 8-byte mdat
                // header, then the data so far, which already includes the 5 stray bytes just
                // written.
                chunks.add(ftyp.length + 8 + data.size());
            }
            // Sizes cycle from 20 to 24 bytes, so stsz must be read per sample.
            byte[] s = new byte[20 + i % 5];
            if (i % 3 == 0) {
                put(s, 7, 8, gains[i]);
            } else if (i % 3 == 1) {
                put(s, 0, 8, 0x21); // CPE, tag 0, common window
                put(s, 12, 6, 3);
                put(s, 19, 5, 0xd);
                put(s, 24, 8, gains[i]);
            } else {
                put(s, 0, 11, 0x10a); // CPE, common window, EIGHT_SHORT
                put(s, 12, 13, 0x555); // max_sfb 2, grouping 1010101, ms mask 1
                put(s, 25, 8, 0xff);
                put(s, 33, 8, gains[i]);
            }
            sizes.add(s.length);
            data.writeBytes(s);
        }
        // The count leaves out the two leading header ints: 21 list entries give 19 chunks.
        chunks.set(1, chunks.size() - 2);
        // The sample rate goes in the high 16 bits of the last int, as the 16.16 fixed-point field
        // of an audio sample entry.
        byte[] mp4a = box("mp4a", ints(0, 1, 0, 0, 2 << 16 | 16, 0, 44100 << 16));
        // stts gives every sample 1024 ticks, the samples per frame the test expects; both stsc
        // entries, from chunk 1 with 3 samples and from chunk 3 with 2, use sample description 1.
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), mp4a), box("stts", ints(0, 1, gains.length, 1024)),
                box("stsc", ints(0, 2, 1, 3, 1, 3, 2, 1)),
                box("stsz", ints(sizes.stream().mapToInt(x -> x).toArray())),
                box("stco", ints(chunks.stream().mapToInt(x -> x).toArray())));
        // The mdhd timescale is 44100 and its duration is gains.length * 1024 ticks.
        byte[] moov = box("moov", box("trak", box("mdia", box("mdhd", ints(0, 0, 0, 44100, gains.length * 1024, 0)),
                box("minf", stbl))));
        // mdat must directly follow ftyp, because the stco offsets were computed as ftyp.length +
        // 8 + position in data.
        return ByteBuffer.allocate(ftyp.length + 8 + data.size() + moov.length).put(ftyp)
                .put(box("mdat", data.toByteArray())).put(moov).array();
    }

    private static AudioFile2 read(File file) throws IOException {
        // A null listener opens the file without progress reports.
        return AudioFile2.open(file.getAbsolutePath(), null);
    }

    private static byte[] processed(AudioFile2 audio, int start, int end) throws IOException {
        // The output sits next to the input and keeps its extension, with "out." in front of the
        // name.
        File out = new File(audio.file.getParent(), "out." + audio.file.getName());
        audio.process(out, start, end);
        return Files.readAllBytes(out.toPath());
    }

    @Test
    public void mp3FramesAreFoundPastTagsJunkAndCrcs() throws IOException {
        // Gains of 4 frames before the main run; process later takes the last two of these.
        int[] a = {120, 131, 140, 151};
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        in.writeBytes(new byte[]{'I', 'D', '3', 4, 0, 0x10, 0, 0, 1, 2});
        // 140 bytes of tag body whose first bytes look like a frame header.
        in.writeBytes(Arrays.copyOf(new byte[]{-1, -5, -112, -64}, 130 + 10)); // a frame header inside the tag
        in.writeBytes(mp3(a));
        // A 7-byte fragment with a sync-like start, placed between the runs.
        in.writeBytes(new byte[]{-1, -5, 0, 7, 1, 2, 3});
        in.writeBytes(mp3(GAINS));
        // The second run is cut to 200 bytes.
        in.writeBytes(Arrays.copyOf(mp3(GAINS), 200));
        AudioFile2 mp3 = read(write("mixed.mp3", in.toByteArray()));
        // 4 + 40 frames: nothing comes from the tag, the fragment or the 200-byte tail.
        assertEquals(44, mp3.getNumFrames());
        assertEquals(1152, mp3.getSamplesPerFrame());
        // The full run's gains sit at indices 4 to 43, right after the 4 frames of a.
        assertArrayEquals(GAINS, Arrays.copyOfRange(mp3.getFrameGains(), 4, 44));
        // Frames 2 to 5 span the join between the two runs, and the output holds only those four
        // frames, without the fragment between them.
        assertArrayEquals(mp3(new int[]{140, 151, GAINS[0], GAINS[1]}), processed(mp3, 2, 6));

        // MPEG-2, 22050 Hz, 64 kbps, stereo, with CRC: 208-byte frames, one granule of two channels
        byte[] frames = new byte[3 * 208];
        for (int i = 0; i < 3; i++) {
            byte[] f = {-1, (byte) 0xf2, (byte) 0x80, 0};
            System.arraycopy(f, 0, frames, 208 * i, 4);
            // Two 8-bit values per frame at fixed bit offsets: frame 0 gets 50 and 110 and must
            // report 110, frame 2 gets 170 and 110 and must report 170, so the larger value is
            // expected.
            put(frames, 208 * 8 * i + 79, 8, 50 + 60 * i);
            put(frames, 208 * 8 * i + 142, 8, 110);
        }
        mp3 = read(write("v2.mp3", frames));
        assertArrayEquals(new int[]{110, 110, 170}, mp3.getFrameGains());
        assertEquals(22050, mp3.getSampleRate());
        assertEquals(576, mp3.getSamplesPerFrame());
    }

    @Test
    public void mp3InfoFrameFirstIsNoAudioFrame() throws IOException {
        byte[] info = mp3(new int[]{0});
        System.arraycopy("Info".getBytes(), 0, info, 4 + 17, 4); // after a mono MPEG-1 side info
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        in.writeBytes(info);
        in.writeBytes(mp3(GAINS));
        AudioFile2 mp3 = read(write("lame.mp3", in.toByteArray()));
        // The Info frame is not counted, so only the 40 audio frames' gains come back.
        assertArrayEquals(GAINS, mp3.getFrameGains());
        // Frames 0 and 1 are the first two audio frames, and the output leaves the Info frame out.
        assertArrayEquals(mp3(new int[]{GAINS[0], GAINS[1]}), processed(mp3, 0, 2));
    }

    @Test
    public void wavAmrAndM4aProcessWriteValidFilesOfTheChosenFrames() throws IOException {
        AudioFile2 wav = read(write("song.wav", wav(GAINS)));
        assertEquals(40, wav.getNumFrames());
        assertEquals(1024, wav.getSamplesPerFrame());
        assertEquals(128, wav.getAvgBitrateKbps());
        // The expected sizes assume 2 bytes a sample and a file that stops 300 samples short of 40
        // full frames: 44 + (3072 - 300) * 2 = 5588 bytes.
        byte[] out = processed(wav, 37, 40);
        // the fmt chunk stays, the LIST chunk goes
        assertArrayEquals(Arrays.copyOfRange(wav(GAINS), 12, 36), Arrays.copyOfRange(out, 12, 36));
        assertEquals(44 + (3 * 1024 - 300) * 2, out.length);
        // The RIFF size counts everything after its first 8 bytes.
        assertEquals(out.length - 8, ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).getInt(4));
        // The data chunk size sits at offset 40 of a 44-byte header and counts only the samples.
        assertEquals(out.length - 44, ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).getInt(40));
        // Input samples start at byte 56 and output samples at byte 44; frame n starts 2048 * n
        // bytes into the samples, and the cut copies them unchanged.
        assertArrayEquals(Arrays.copyOfRange(wav(GAINS), 56 + 37 * 2048, 56 + 40 * 2048 - 600), Arrays.copyOfRange(out, 44, out.length));
        // Reopening the output gives the gains of frames 37 to 39 again.
        assertArrayEquals(Arrays.copyOfRange(GAINS, 37, 40), read(write("out2.wav", out)).getFrameGains());

        // Six frames, one of them NO_DATA, which still counts as a frame.
        AudioFile2 amr = read(write("voice.amr", amr(7, 0, 8, 15, 6, 7)));
        assertEquals(6, amr.getNumFrames());
        assertEquals(160, amr.getSamplesPerFrame());
        // Frames 1 to 4 behind the AMR header; the NO_DATA frame at index 3 is kept.
        assertArrayEquals(amr(0, 8, 15, 6), processed(amr, 1, 5));

        AudioFile2 m4a = read(write("song.m4a", m4a(GAINS)));
        assertEquals(1024, m4a.getSamplesPerFrame());
        // Twenty frames from the middle, crossing from 3-sample to 2-sample chunks and covering
        // all three element kinds.
        out = processed(m4a, 5, 25);
        // The output's first box type is at bytes 4 to 7.
        assertEquals("ftyp", new String(out, 4, 4));
        AudioFile2 cut = read(write("cut.m4a", out));
        // The reopened cut must give back the gains of frames 5 to 24.
        assertArrayEquals(Arrays.copyOfRange(GAINS, 5, 25), cut.getFrameGains());
        assertEquals(44100, cut.getSampleRate());
    }

    @Test
    public void progressIsReportedAndFalseStopsTheRead() throws IOException {
        File[] files = {write("a.mp3", mp3(GAINS)), write("a.wav", wav(GAINS)), write("a.amr", amr(7, 7, 7, 7)),
                write("a.m4a", m4a(GAINS))};
        for (File file : files) {
            List<Double> seen = new ArrayList<>();
            // Every open with a listener must end on a report of exactly 1.0.
            AudioFile2.open(file.getAbsolutePath(), f -> seen.add(f));
            assertEquals(1.0, seen.get(seen.size() - 1), 1e-9);
            seen.clear();
            // seen.add always returns true, so this listener returns false on its third call; the
            // open must stop there, leaving exactly three reports.
            AudioFile2.open(file.getAbsolutePath(), f -> seen.add(f) && seen.size() < 3);
            // The file name is the failure message, so a failure names the format.
            assertEquals(file.getName(), 3, seen.size());
        }
        // An extension that no reader handles must give null.
        assertNull(AudioFile2.open(write("a.ogg", new byte[10]).getAbsolutePath(), null));
    }
}

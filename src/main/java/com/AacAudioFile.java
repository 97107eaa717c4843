package com;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * AAC in an MP4 (M4A) container: the frames are the samples of the first track whose sample
 * description is "mp4a", found through its sample table (stsz sizes, stsc chunks, stco/co64
 * offsets). A frame's gain is the global_gain of its first channel element. process writes
 * ftyp, mdat and a moov that keeps the track's sample description.
 */
public class AacAudioFile extends AudioFile2 {
    private int numFrames;
    private long[] frameOffsets;
    private int[] frameLens;
    private int[] frameGains;
    private int sampleRate;
    private int samplesPerFrame;
    private byte[] sampleDescription;
    private long totalBytes;

    public static AudioFormat getFactory() {
        return new AudioFormat() {
            public AudioFile2 create() {
                return new AacAudioFile();
            }

            public String[] getSupportedExtensions() {
                return new String[]{"m4a"};
            }
        };
    }

    @Override
    public void setFile(File file) throws IOException {
        super.setFile(file);
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            byte[] moov = null;
            long pos = 0;
            while (moov == null && pos + 8 <= in.length()) {
                in.seek(pos);
                long size = in.readInt() & 0xffffffffL;
                int type = in.readInt();
                int header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                } else if (size == 0) {
                    size = in.length() - pos;
                }
                if (size < header) {
                    break;
                }
                if (type == fourcc("moov")) {
                    moov = new byte[(int) (size - header)];
                    in.readFully(moov);
                }
                pos += size;
            }
            if (moov == null || !findTrack(moov)) {
                throw new IOException("No AAC track");
            }
            byte[] head = new byte[64];
            frameGains = new int[numFrames];
            for (int i = 0; i < numFrames; i++) {
                int len = Math.min(frameLens[i], head.length);
                in.seek(frameOffsets[i]);
                in.readFully(head, 0, len);
                frameGains[i] = globalGain(head, len * 8);
                totalBytes += frameLens[i];
                if (progressListener != null && !progressListener.onProgress((double) (i + 1) / numFrames)) {
                    break;
                }
            }
        } finally {
            in.close();
        }
    }

    private static int fourcc(String s) {
        return s.charAt(0) << 24 | s.charAt(1) << 16 | s.charAt(2) << 8 | s.charAt(3);
    }

    private static int int32(byte[] b, int i) {
        return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
    }

    /**
     * The first child box of the given type in b[from, to): {start of its contents, its end}, or
     * null. With path, descends one level per type.
     */
    private static int[] child(byte[] b, int from, int to, String... path) {
        int[] box = {from, to};
        for (String type : path) {
            int p = box[0];
            int end = box[1];
            box = null;
            while (p + 8 <= end) {
                int size = int32(b, p);
                if (size < 8 || p + size > end) {
                    return null;
                }
                if (int32(b, p + 4) == fourcc(type)) {
                    box = new int[]{p + 8, p + size};
                    break;
                }
                p += size;
            }
            if (box == null) {
                return null;
            }
        }
        return box;
    }

    /** Reads the sample table of the first trak of moov that holds AAC audio. */
    private boolean findTrack(byte[] m) {
        for (int p = 0; p + 8 <= m.length && int32(m, p) >= 8; p += int32(m, p)) {
            if (int32(m, p + 4) != fourcc("trak")) {
                continue;
            }
            int[] mdia = child(m, p + 8, p + int32(m, p), "mdia");
            int[] mdhd = mdia == null ? null : child(m, mdia[0], mdia[1], "mdhd");
            int[] stbl = mdia == null ? null : child(m, mdia[0], mdia[1], "minf", "stbl");
            int[] stsd = stbl == null ? null : child(m, stbl[0], stbl[1], "stsd");
            if (mdhd == null || stsd == null || int32(m, stsd[0] + 12) != fourcc("mp4a")) {
                continue;
            }
            sampleDescription = Arrays.copyOfRange(m, stsd[0] - 8, stsd[1]);
            // mdhd version 1 has 64-bit times
            sampleRate = int32(m, mdhd[0] + (m[mdhd[0]] == 1 ? 20 : 12));
            int[] stts = child(m, stbl[0], stbl[1], "stts");
            samplesPerFrame = stts != null && int32(m, stts[0] + 4) > 0 ? int32(m, stts[0] + 12) : 1024;
            int[] stsz = child(m, stbl[0], stbl[1], "stsz");
            int[] stsc = child(m, stbl[0], stbl[1], "stsc");
            int[] stco = child(m, stbl[0], stbl[1], "stco");
            int[] co64 = child(m, stbl[0], stbl[1], "co64");
            if (stsz == null || stsc == null || (stco == null && co64 == null)) {
                return false;
            }
            int fixedSize = int32(m, stsz[0] + 4);
            numFrames = int32(m, stsz[0] + 8);
            frameLens = new int[numFrames];
            frameOffsets = new long[numFrames];
            for (int i = 0; i < numFrames; i++) {
                frameLens[i] = fixedSize != 0 ? fixedSize : int32(m, stsz[0] + 12 + 4 * i);
            }
            int chunks = stco != null ? int32(m, stco[0] + 4) : int32(m, co64[0] + 4);
            int entries = int32(m, stsc[0] + 4);
            int sample = 0;
            for (int chunk = 1, entry = 0; chunk <= chunks && sample < numFrames; chunk++) {
                // stsc entries are (first chunk, samples per chunk, description index)
                while (entry + 1 < entries && int32(m, stsc[0] + 8 + 12 * (entry + 1)) <= chunk) {
                    entry++;
                }
                int perChunk = int32(m, stsc[0] + 12 + 12 * entry);
                long offset = stco != null ? int32(m, stco[0] + 4 + 4 * chunk) & 0xffffffffL
                        : (long) int32(m, co64[0] + 8 * chunk) << 32 | int32(m, co64[0] + 4 + 8 * chunk) & 0xffffffffL;
                for (int i = 0; i < perChunk && sample < numFrames; i++, sample++) {
                    frameOffsets[sample] = offset;
                    offset += frameLens[sample];
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The global_gain of the first single channel, channel pair or LFE element of a raw AAC frame;
     * 0 when the frame starts otherwise.
     */
    private static int globalGain(byte[] b, int bitCount) {
        int[] bit = {0};
        int id = bits(b, bit, 3);
        bits(b, bit, 4); // element_instance_tag
        if (id == 1 && bits(b, bit, 1) == 1) {
            // a channel pair with a common window: ics_info and the M/S mask come first
            bits(b, bit, 1);
            int windowSequence = bits(b, bit, 2);
            bits(b, bit, 1);
            int maxSfb;
            int groups = 1;
            if (windowSequence == 2) {
                maxSfb = bits(b, bit, 4);
                int grouping = bits(b, bit, 7);
                groups += 7 - Integer.bitCount(grouping);
            } else {
                maxSfb = bits(b, bit, 6);
                if (bits(b, bit, 1) == 1) {
                    return 0; // prediction data: not AAC-LC
                }
            }
            if (bits(b, bit, 2) == 1) {
                bit[0] += groups * maxSfb;
            }
        } else if (id != 0 && id != 3 && id != 1) {
            return 0;
        }
        return bit[0] + 8 <= bitCount ? bits(b, bit, 8) : 0;
    }

    private static int bits(byte[] b, int[] bit, int count) {
        int value = 0;
        for (int i = 0; i < count; i++, bit[0]++) {
            value = value << 1 | (b[bit[0] >> 3] >> (7 - (bit[0] & 7)) & 1);
        }
        return value;
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int size = 8;
        for (byte[] part : parts) {
            size += part.length;
        }
        out.writeInt(size);
        out.writeBytes(type);
        for (byte[] part : parts) {
            out.write(part);
        }
        return bytes.toByteArray();
    }

    private static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int value : values) {
            out.writeInt(value);
        }
        return bytes.toByteArray();
    }

    /** Writes frames startFrame to endFrame (exclusive) as an M4A file with one AAC track. */
    @Override
    public void process(File outFile, int startFrame, int endFrame) throws IOException {
        int count = endFrame - startFrame;
        int duration = count * samplesPerFrame;
        byte[] ftyp = box("ftyp", "M4A ".getBytes("US-ASCII"), ints(0), "M4A mp42isom".getBytes("US-ASCII"));
        int[] sizes = new int[count + 3];
        long dataSize = 0;
        for (int i = 0; i < count; i++) {
            sizes[i + 3] = frameLens[startFrame + i];
            dataSize += sizes[i + 3];
        }
        sizes[1] = 0; // sample size 0: one size per sample follows
        sizes[2] = count;
        int[] unity = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] moov = box("moov",
                box("mvhd", ints(0, 0, 0, sampleRate, duration, 0x10000, 0x1000000, 0, 0), ints(unity), ints(0, 0, 0, 0, 0, 0, 2)),
                box("trak",
                        box("tkhd", ints(7, 0, 0, 1, 0, duration, 0, 0, 0, 0x100 << 16), ints(unity), ints(0, 0)),
                        box("mdia",
                                box("mdhd", ints(0, 0, 0, sampleRate, duration, 0x55c40000)),
                                box("hdlr", ints(0, 0), "soun".getBytes("US-ASCII"), ints(0, 0, 0), "SoundHandler\0".getBytes("US-ASCII")),
                                box("minf",
                                        box("smhd", ints(0, 0)),
                                        box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))),
                                        box("stbl", sampleDescription,
                                                box("stts", ints(0, 1, count, samplesPerFrame)),
                                                box("stsc", ints(0, 1, 1, count, 1)),
                                                box("stsz", ints(sizes)),
                                                box("stco", ints(0, 1, ftyp.length + 8)))))));
        RandomAccessFile in = new RandomAccessFile(file, "r");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(outFile));
        try {
            out.write(ftyp);
            out.writeInt((int) (dataSize + 8));
            out.writeBytes("mdat");
            byte[] buffer = new byte[8192];
            for (int i = startFrame; i < endFrame; i++) {
                if (frameLens[i] > buffer.length) {
                    buffer = new byte[frameLens[i]];
                }
                in.seek(frameOffsets[i]);
                in.readFully(buffer, 0, frameLens[i]);
                out.write(buffer, 0, frameLens[i]);
            }
            out.write(moov);
        } finally {
            in.close();
            out.close();
        }
    }

    @Override
    public int getAvgBitrateKbps() {
        return numFrames == 0 ? 0 : (int) (totalBytes * 8 * sampleRate / ((long) numFrames * samplesPerFrame) / 1000);
    }

    @Override
    public String getFiletype() {
        return "AAC";
    }

    @Override
    public int[] getFrameGains() {
        return frameGains;
    }

    @Override
    public int getNumFrames() {
        return numFrames;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }
}

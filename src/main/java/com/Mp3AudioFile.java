package com;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * MPEG audio Layer III: the frames are found by their 4-byte headers (an ID3v2 tag in front is
 * skipped, bytes that are no header are stepped over, and a first frame with a Xing or Info header is
 * no audio frame). A frame's gain is the largest global_gain
 * of its side info, the quantizer step of its loudest granule and channel.
 */
public class Mp3AudioFile extends AudioFile2 {
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] SAMPLE_RATES_V1 = {44100, 48000, 32000};

    private int numFrames;
    private int[] frameOffsets;
    private int[] frameLens;
    private int[] frameGains;
    private int sampleRate;
    private int samplesPerFrame;
    private long totalBytes;

    public static AudioFormat getFactory() {
        return new AudioFormat() {
            public AudioFile2 create() {
                return new Mp3AudioFile();
            }

            public String[] getSupportedExtensions() {
                return new String[]{"mp3"};
            }
        };
    }

    @Override
    public void setFile(File file) throws IOException {
        super.setFile(file);
        long fileSize = file.length();
        frameOffsets = new int[64];
        frameLens = new int[64];
        frameGains = new int[64];
        numFrames = 0;
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            byte[] frame = new byte[1441]; // the longest Layer III frame
            int pos = 0;
            in.mark(10);
            byte[] id3 = new byte[10];
            in.readFully(id3);
            if (id3[0] == 'I' && id3[1] == 'D' && id3[2] == '3') {
                // ID3v2: a sync-safe size after the 10-byte header, and a 10-byte footer if flagged
                int size = (id3[6] & 0x7f) << 21 | (id3[7] & 0x7f) << 14 | (id3[8] & 0x7f) << 7 | (id3[9] & 0x7f);
                size += (id3[5] & 0x10) != 0 ? 10 : 0;
                in.skipBytes(size);
                pos = 10 + size;
            } else {
                in.reset();
            }
            while (pos + 4 <= fileSize) {
                in.mark(4);
                int header = in.readInt();
                int len = frameLength(header);
                if (len == 0 || pos + len > fileSize) {
                    in.reset();
                    in.skipBytes(1);
                    pos++;
                    continue;
                }
                in.readFully(frame, 4, len - 4);
                boolean v1 = (header >> 19 & 3) == 3;
                sampleRate = sampleRate(header);
                samplesPerFrame = v1 ? 1152 : 576;
                if (numFrames > 0 || !isInfoFrame(header, frame, v1, len)) {
                    addFrame(pos, len, globalGain(header, frame, v1));
                    totalBytes += len;
                }
                pos += len;
                if (progressListener != null && !progressListener.onProgress((double) pos / fileSize)) {
                    break;
                }
            }
        } catch (EOFException e) {
            // a file shorter than a tag header holds no frames
        } finally {
            in.close();
        }
    }

    private void addFrame(int offset, int len, int gain) {
        if (numFrames == frameOffsets.length) {
            frameOffsets = Arrays.copyOf(frameOffsets, numFrames * 2);
            frameLens = Arrays.copyOf(frameLens, numFrames * 2);
            frameGains = Arrays.copyOf(frameGains, numFrames * 2);
        }
        frameOffsets[numFrames] = offset;
        frameLens[numFrames] = len;
        frameGains[numFrames] = gain;
        numFrames++;
    }

    /** The byte length of the Layer III frame the header starts, or 0 if it is no such header. */
    static int frameLength(int header) {
        int version = header >> 19 & 3;
        int bitrateIndex = header >> 12 & 15;
        if ((header >>> 21) != 0x7ff || version == 1 || (header >> 17 & 3) != 1
                || bitrateIndex == 0 || bitrateIndex == 15 || (header >> 10 & 3) == 3) {
            return 0;
        }
        int padding = header >> 9 & 1;
        if (version == 3) {
            return 144000 * BITRATES_V1[bitrateIndex] / sampleRate(header) + padding;
        }
        return 72000 * BITRATES_V2[bitrateIndex] / sampleRate(header) + padding;
    }

    private static int sampleRate(int header) {
        int rate = SAMPLE_RATES_V1[header >> 10 & 3];
        int version = header >> 19 & 3;
        return version == 3 ? rate : version == 2 ? rate / 2 : rate / 4;
    }

    /** The largest global_gain of the side info that follows the header (and its CRC). */
    private static int globalGain(int header, byte[] frame, boolean v1) {
        boolean mono = (header >> 6 & 3) == 3;
        int bit = (header >> 16 & 1) == 0 ? 48 : 32;
        int channels = mono ? 1 : 2;
        int granules = v1 ? 2 : 1;
        // main_data_begin, private bits and (MPEG-1) scfsi come before the granules
        bit += v1 ? (mono ? 18 : 20) : (mono ? 9 : 10);
        int gain = 0;
        for (int i = 0; i < granules * channels; i++) {
            gain = Math.max(gain, bits(frame, bit + 21, 8));
            bit += v1 ? 59 : 63;
        }
        return gain;
    }

    /** Whether the frame holds a Xing or Info header after its side info: it describes the file, not audio. */
    private static boolean isInfoFrame(int header, byte[] frame, boolean v1, int len) {
        boolean mono = (header >> 6 & 3) == 3;
        int at = ((header >> 16 & 1) == 0 ? 6 : 4) + (v1 ? (mono ? 17 : 32) : (mono ? 9 : 17));
        String tag = at + 4 <= len ? new String(frame, at, 4, StandardCharsets.US_ASCII) : "";
        return tag.equals("Xing") || tag.equals("Info");
    }

    private static int bits(byte[] data, int bit, int count) {
        int value = 0;
        for (int i = bit; i < bit + count; i++) {
            value = value << 1 | (data[i >> 3] >> (7 - (i & 7)) & 1);
        }
        return value;
    }

    /** Writes frames startFrame to endFrame (exclusive) as an MP3 file. */
    @Override
    public void process(File outFile, int startFrame, int endFrame) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        FileOutputStream out = new FileOutputStream(outFile);
        try {
            byte[] buffer = new byte[1441];
            for (int i = startFrame; i < endFrame; i++) {
                in.seek(frameOffsets[i]);
                in.readFully(buffer, 0, frameLens[i]);
                out.write(buffer, 0, frameLens[i]);
            }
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
        return "MP3";
    }

    @Override
    public int[] getFrameGains() {
        return Arrays.copyOf(frameGains, numFrames);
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

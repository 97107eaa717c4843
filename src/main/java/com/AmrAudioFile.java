package com;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * AMR (narrow band "#!AMR\n" and wide band "#!AMR-WB\n" storage files): each frame is a header
 * byte whose frame type (the mode) gives the length of the speech bits that follow; a frame is
 * 20 ms. AMR keeps its gains in bit orders of each mode, so the loudness given per frame is what
 * the stream itself marks: a good speech frame counts 1, while comfort-noise (SID), lost, bad and
 * no-data frames, which DTX sends for silence, count 0.
 */
public class AmrAudioFile extends AudioFile2 {
    private static final String NB_MAGIC = "#!AMR\n";
    private static final String WB_MAGIC = "#!AMR-WB\n";
    // bytes after the header byte by frame type; -1 marks the reserved types
    private static final int[] NB_SIZES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, -1, -1, -1, 0};
    private static final int[] WB_SIZES = {17, 23, 32, 36, 40, 46, 50, 58, 60, 5, -1, -1, -1, -1, 0, 0};

    private boolean wideBand;
    private int headerLength;
    private int numFrames;
    private int[] frameOffsets;
    private int[] frameGains;
    private long endOffset;

    public static AudioFormat getFactory() {
        return new AudioFormat() {
            public AudioFile2 create() {
                return new AmrAudioFile();
            }

            public String[] getSupportedExtensions() {
                return new String[]{"amr"};
            }
        };
    }

    @Override
    public void setFile(File file) throws IOException {
        super.setFile(file);
        long fileSize = file.length();
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            byte[] magic = new byte[WB_MAGIC.length()];
            in.mark(magic.length);
            in.readFully(magic, 0, NB_MAGIC.length());
            if (new String(magic, 0, NB_MAGIC.length(), "US-ASCII").equals(NB_MAGIC)) {
                headerLength = NB_MAGIC.length();
            } else {
                in.reset();
                in.readFully(magic);
                if (!new String(magic, "US-ASCII").equals(WB_MAGIC)) {
                    throw new IOException("Not an AMR file");
                }
                wideBand = true;
                headerLength = WB_MAGIC.length();
            }
            int[] sizes = wideBand ? WB_SIZES : NB_SIZES;
            frameOffsets = new int[64];
            frameGains = new int[64];
            long pos = headerLength;
            while (pos < fileSize) {
                int header = in.readUnsignedByte();
                int type = header >> 3 & 15;
                int size = sizes[type];
                if (size < 0 || pos + 1 + size > fileSize) {
                    break;
                }
                in.skipBytes(size);
                boolean good = (header & 4) != 0;
                boolean speech = type < (wideBand ? 9 : 8);
                if (numFrames == frameOffsets.length) {
                    frameOffsets = Arrays.copyOf(frameOffsets, numFrames * 2);
                    frameGains = Arrays.copyOf(frameGains, numFrames * 2);
                }
                frameOffsets[numFrames] = (int) pos;
                frameGains[numFrames] = good && speech ? 1 : 0;
                numFrames++;
                pos += 1 + size;
                if (progressListener != null && !progressListener.onProgress((double) pos / fileSize)) {
                    break;
                }
            }
            endOffset = pos;
        } catch (EOFException e) {
            throw new IOException("Not an AMR file");
        } finally {
            in.close();
        }
    }

    /** Writes frames startFrame to endFrame (exclusive) as an AMR file of the same band. */
    @Override
    public void process(File outFile, int startFrame, int endFrame) throws IOException {
        long from = startFrame < numFrames ? frameOffsets[startFrame] : endOffset;
        long to = endFrame < numFrames ? frameOffsets[endFrame] : endOffset;
        RandomAccessFile in = new RandomAccessFile(file, "r");
        FileOutputStream out = new FileOutputStream(outFile);
        try {
            out.write((wideBand ? WB_MAGIC : NB_MAGIC).getBytes("US-ASCII"));
            byte[] buffer = new byte[(int) (to - from)];
            in.seek(from);
            in.readFully(buffer);
            out.write(buffer);
        } finally {
            in.close();
            out.close();
        }
    }

    @Override
    public int getAvgBitrateKbps() {
        // frames of 20 ms: bytes * 8 bits / (frames * 0.02 s) / 1000
        return numFrames == 0 ? 0 : (int) ((endOffset - headerLength) * 8 * 50 / numFrames / 1000);
    }

    @Override
    public String getFiletype() {
        return wideBand ? "AMR-WB" : "AMR";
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
        return wideBand ? 16000 : 8000;
    }

    @Override
    public int getSamplesPerFrame() {
        return wideBand ? 320 : 160;
    }
}

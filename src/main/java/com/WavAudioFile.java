/*
 * Reads a PCM WAV file's header chunks, then scans its data chunk once to record a peak gain per
 * frame, and later copies a range of those frames into a new WAV file. setFile must run first,
 * because it fills the format fields, data offset, data length and gains that process and the
 * getters read. Every frame but the last spans 1024 times blockAlign bytes.
 */
package com;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * PCM WAV: the data chunk cut into frames of 1024 samples (the last may be shorter). A frame's
 * gain is its largest sample magnitude, taken on a 16-bit scale over all channels.
 */
public class WavAudioFile extends AudioFile2 {
    private static final int SAMPLES_PER_FRAME = 1024;

    private int channels;
    private int sampleRate;
    private int bitsPerSample;
    private int blockAlign;
    private long dataOffset;
    private long dataLength;
    private int numFrames;
    private int[] frameGains;

    public static AudioFormat getFactory() {
        return new AudioFormat() {
            public AudioFile2 create() {
                return new WavAudioFile();
            }

            public String[] getSupportedExtensions() {
                return new String[]{"wav"};
            }
        };
    }

    @Override
    public void setFile(File file) throws IOException {
        super.setFile(file);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            byte[] riff = new byte[12];
            in.readFully(riff);
            // The first 12 bytes must hold the RIFF tag and the WAVE form type; the total size in
            // bytes 4 to 7 is not checked.
            if (!new String(riff, 0, 4, "US-ASCII").equals("RIFF") || !new String(riff, 8, 4, "US-ASCII").equals("WAVE")) {
                throw new IOException("Not a WAV file");
            }
            long pos = 12;
            byte[] chunk = new byte[8];
            while (true) {
                in.readFully(chunk);
                String id = new String(chunk, 0, 4, "US-ASCII");
                // The size is masked so it is read unsigned, and a size with its top bit set stays
                // positive.
                long size = le(chunk, 4, 4) & 0xffffffffL;
                pos += 8;
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[(int) size];
                    in.readFully(fmt);
                    // plain PCM, or the extensible header that carries PCM in more channels or bits
                    if (le(fmt, 0, 2) != 1 && le(fmt, 0, 2) != 0xfffe) {
                        throw new IOException("Not PCM");
                    }
                    channels = le(fmt, 2, 2);
                    sampleRate = le(fmt, 4, 4);
                    blockAlign = le(fmt, 12, 2);
                    bitsPerSample = le(fmt, 14, 2);
                } else if (id.equals("data")) {
                    if (blockAlign == 0) {
                        throw new IOException("No fmt chunk");
                    }
                    dataOffset = pos;
                    // The length is cut to the bytes the file really holds and rounded down to
                    // whole blocks: with blockAlign 4 and 10002 bytes it becomes 10000.
                    dataLength = Math.min(size, file.length() - pos) / blockAlign * blockAlign;
                    break;
                } else {
                    in.skipBytes((int) size);
                }
                // chunks are padded to an even length
                if ((size & 1) != 0) {
                    in.skipBytes(1);
                    size++;
                }
                pos += size;
            }
            int frameBytes = SAMPLES_PER_FRAME * blockAlign;
            // Rounds up so a partial last frame counts: with 4-byte blocks a frame is 4096 bytes,
            // and 10000 data bytes give 3 frames, the last one 1808 bytes long.
            numFrames = (int) ((dataLength + frameBytes - 1) / frameBytes);
            frameGains = new int[numFrames];
            byte[] frame = new byte[frameBytes];
            // Bytes per sample of one channel; stepping j by this visits every channel's samples
            // in turn.
            int sampleBytes = blockAlign / channels;
            for (int i = 0; i < numFrames; i++) {
                int len = (int) Math.min(frameBytes, dataLength - (long) i * frameBytes);
                in.readFully(frame, 0, len);
                int peak = 0;
                for (int j = 0; j < len; j += sampleBytes) {
                    // the top 16 bits of a little-endian sample; 8-bit samples are unsigned
                    int value = sampleBytes == 1 ? ((frame[j] & 0xff) - 128) << 8
                            : frame[j + sampleBytes - 1] << 8 | (frame[j + sampleBytes - 2] & 0xff);
                    // For 16-bit samples the bytes 0x34, 0x12 give 0x1234; the high byte is
                    // sign-extended, so negative samples stay negative until abs, and -32768
                    // becomes 32768.
                    peak = Math.max(peak, Math.abs(value));
                }
                frameGains[i] = peak;
                // Progress is the fraction of frames scanned; a listener returning false ends the
                // scan, and the gains not yet scanned stay 0.
                if (progressListener != null && !progressListener.onProgress((double) (i + 1) / numFrames)) {
                    break;
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Reads count bytes as a little-endian value, starting from the highest byte: 0x44, 0xAC give
     * 0xAC44, which is 44100.
     */
    private static int le(byte[] b, int offset, int count) {
        int value = 0;
        for (int i = count - 1; i >= 0; i--) {
            value = value << 8 | (b[offset + i] & 0xff);
        }
        return value;
    }

    /** Writes frames startFrame to endFrame (exclusive) as a PCM WAV file of the same format. */
    @Override
    public void process(File outFile, int startFrame, int endFrame) throws IOException {
        long frameBytes = (long) SAMPLES_PER_FRAME * blockAlign;
        // Byte offsets within the data chunk; the end is capped at dataLength, so a shorter last
        // frame is copied only as far as it goes.
        long start = startFrame * frameBytes;
        long length = Math.min(endFrame * frameBytes, dataLength) - start;
        RandomAccessFile in = new RandomAccessFile(file, "r");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(outFile));
        try {
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian, so each number is byte-reversed into WAV's
            // little-endian order; 36 counts the WAVE tag, the 24-byte fmt chunk and the 8-byte
            // data chunk header.
            out.writeInt(Integer.reverseBytes((int) (36 + length)));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) channels));
            out.writeInt(Integer.reverseBytes(sampleRate));
            // The byte rate: at 44100 Hz with 4-byte blocks this is 176400 bytes a second.
            out.writeInt(Integer.reverseBytes(sampleRate * blockAlign));
            out.writeShort(Short.reverseBytes((short) blockAlign));
            out.writeShort(Short.reverseBytes((short) bitsPerSample));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes((int) length));
            in.seek(dataOffset + start);
            byte[] buffer = new byte[65536];
            while (length > 0) {
                int n = (int) Math.min(buffer.length, length);
                in.readFully(buffer, 0, n);
                out.write(buffer, 0, n);
                length -= n;
            }
        } finally {
            in.close();
            out.close();
        }
    }

    @Override
    public int getAvgBitrateKbps() {
        // Bits per second divided by 1000: 44100 Hz times 4-byte blocks times 8 gives 1411.
        return sampleRate * blockAlign * 8 / 1000;
    }

    @Override
    public String getFiletype() {
        return "WAV";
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
        return SAMPLES_PER_FRAME;
    }
}

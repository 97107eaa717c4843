package com;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Mixes raw 16-bit little-endian PCM files of one format into one stream: sample by sample, the
 * sum of the files' samples clipped to the 16-bit range. The mix is as long as the longest file;
 * a file that has ended adds silence. The bytes go to the sink, which is then told finish(), or
 * fail(code) when a file cannot be read (1) or the sink cannot write (2).
 */
public class MergeEngine {
    private static final int CHUNK = 8192;
    private static MergeEngine instance;
    private Sink sink;

    /** Where the mixed bytes go. */
    public interface Sink {
        void write(byte[] data) throws IOException;

        void finish();

        void fail(int code);
    }

    public static synchronized MergeEngine getInstance() {
        if (instance == null) {
            instance = new MergeEngine();
        }
        return instance;
    }

    public void setSink(Sink sink) {
        this.sink = sink;
    }

    public void merge(File[] files) throws IOException {
        InputStream[] inputs = new InputStream[files.length];
        int code = 1;
        try {
            for (int i = 0; i < files.length; i++) {
                inputs[i] = new BufferedInputStream(new FileInputStream(files[i]));
            }
            byte[] chunk = new byte[CHUNK];
            while (true) {
                code = 1;
                int[] sums = new int[CHUNK / 2];
                int longest = 0;
                for (InputStream input : inputs) {
                    int samples = fill(input, chunk) / 2;
                    for (int s = 0; s < samples; s++) {
                        sums[s] += (short) ((chunk[2 * s] & 0xff) | (chunk[2 * s + 1] << 8));
                    }
                    longest = Math.max(longest, samples);
                }
                if (longest == 0) {
                    break;
                }
                byte[] out = new byte[longest * 2];
                for (int s = 0; s < longest; s++) {
                    int v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sums[s]));
                    out[2 * s] = (byte) v;
                    out[2 * s + 1] = (byte) (v >> 8);
                }
                code = 2;
                sink.write(out);
            }
        } catch (IOException e) {
            sink.fail(code);
            throw e;
        } finally {
            for (InputStream input : inputs) {
                if (input != null) {
                    input.close();
                }
            }
        }
        sink.finish();
    }

    /** Reads until buf is full or the stream ends; returns the count read. */
    private static int fill(InputStream input, byte[] buf) throws IOException {
        int total = 0;
        while (total < buf.length) {
            int n = input.read(buf, total, buf.length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }
}

package com;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Decodes the first audio track of a song with the platform's MediaExtractor and MediaCodec and
 * writes it as raw 16-bit little-endian PCM in the one format the mixer works in (44100 Hz,
 * stereo): mono is doubled, extra channels are dropped and other rates are resampled linearly.
 */
public class AudioConverter {
    public static final int SAMPLE_RATE = 44100;
    public static final int CHANNELS = 2;
    private static final long TIMEOUT_US = 10000;

    private final String path;
    private OutputStream out;
    private double step;
    private double next;
    private long frame;
    private int prevLeft, prevRight;

    private AudioConverter(String path) {
        this.path = path;
    }

    public static AudioConverter create(String path) {
        return new AudioConverter(path);
    }

    public void convert(String output) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        out = new BufferedOutputStream(new FileOutputStream(output));
        try {
            extractor.setDataSource(path);
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    format = extractor.getTrackFormat(i);
                    extractor.selectTrack(i);
                }
            }
            if (format == null) {
                throw new IOException("No audio track in " + path);
            }
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            step = (double) rate / SAMPLE_RATE;
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        ByteBuffer buffer = decoder.getInputBuffer(in);
                        buffer.clear();
                        int size = extractor.readSampleData(buffer, 0);
                        if (size < 0) {
                            decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = decoder.getOutputFormat();
                    if (outFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        step = (double) outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) / SAMPLE_RATE;
                    }
                    if (outFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                } else if (index >= 0) {
                    ByteBuffer buffer = decoder.getOutputBuffer(index);
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                    ShortBuffer samples = buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                    while (samples.remaining() >= channels) {
                        short left = samples.get();
                        short right = channels > 1 ? samples.get() : left;
                        for (int c = 2; c < channels; c++) {
                            samples.get();
                        }
                        put(left, right);
                    }
                    decoder.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } finally {
            if (decoder != null) {
                decoder.release();
            }
            extractor.release();
            out.close();
        }
    }

    /** Takes one decoded frame and writes the output frames that fall up to it, interpolated. */
    private void put(int left, int right) throws IOException {
        if (frame == 0) {
            prevLeft = left;
            prevRight = right;
        }
        while (next <= frame) {
            double t = next - (frame - 1);
            write((int) Math.round(prevLeft + (left - prevLeft) * t));
            write((int) Math.round(prevRight + (right - prevRight) * t));
            next += step;
        }
        prevLeft = left;
        prevRight = right;
        frame++;
    }

    private void write(int sample) throws IOException {
        out.write(sample);
        out.write(sample >> 8);
    }
}

package com.lanviza.f.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects PCM chunks, down-sampled at write time, and serializes them as one WAV file.
 */
public class WavEncoder {

    private final int sampleRate;
    private final int bitsPerSample;
    private final int channels;
    private final int bufferSize;
    /**
     * Holds byte[] chunks; synchronized so writes and clear/serialize can run on different
     * threads.
     */
    private final List chunks;
    private final PcmConverters.Format format;

    private float gain;

    private int totalBytes = 0;

    /**
     * Cap on stored output bytes; once reached, further writes are dropped.
     */
    private static final int MAX_BYTES = 1024 * 512;

    private PcmConverter converter;

    public WavEncoder(int sampleRate, int bitsPerSample, int channels, int bufferSize, float gain) {
        this.chunks = Collections.synchronizedList(new ArrayList());
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.channels = channels;
        this.bufferSize = bufferSize;
        this.gain = gain;

        // Define format
        format = new PcmConverters.Format();
        format.sourceRate = sampleRate;
        format.targetRate = sampleRate;
        format.bitsPerSample = bitsPerSample;
        format.channels = channels;

        // Stride high sample rates down to reduce the output size
        if (sampleRate > 22050) {
            // Example: 44100 becomes 11025 and 16000 becomes 8000; rates at or below 11025 stay as
            // they are.
            format.targetRate = sampleRate >> 2;
        } else if (sampleRate > 11025) {
            format.targetRate = sampleRate >> 1;
        }

        // Select the PCM converter
        converter = PcmConverters.selectConverter(format);
    }

    public void setGain(float gain) {
        this.gain = gain;
    }

    public void writeBytes(byte[] data, int offset, int length) {
        // The check runs before the write, so the last chunk accepted can push totalBytes past
        // MAX_BYTES.
        synchronized (chunks) {
            if (totalBytes < MAX_BYTES) {
                byte[] c = converter.convert(data, offset, length);
                chunks.add(c);
                totalBytes += c.length;
            }
        }
    }


    /**
     * Packs shorts as little-endian bytes, low byte first, matching the WAV sample order.
     */
    public void writeShorts(short[] sdata, int offset, int length) {
        byte[] bdata = new byte[length * 2];
        int bpos = 0;

        for (int i = 0; i < length; ++i) {
            bdata[bpos++] = (byte) (sdata[offset] & 0xff);
            bdata[bpos++] = (byte) ((sdata[offset] >> 8) & 0xff);
            ++offset;
        }

        writeBytes(bdata, 0, length * 2);
    }

    public int getSampleRate() {
        return format.sourceRate;
    }

    public int getOutputSampleRate() {
        return format.targetRate;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public int getChannels() {
        return channels;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getTotalBytes() {
        return totalBytes;
    }

    public float getGain() {
        return gain;
    }

    public void clear() {
        synchronized (chunks) {
            chunks.clear();
            totalBytes = 0;
        }
    }

    /**
     * Bytes per sample frame are divided out: 22050 bytes of 16-bit mono at 11025 Hz is one
     * second.
     */
    public float getDuration() {
        int bytes = getTotalBytes();
        if (getChannels() == 2) {
            bytes >>= 1;
        }
        if (getBitsPerSample() == 16) {
            bytes >>= 1;
        }
        return (float) bytes / (float) getOutputSampleRate();
    }

    /**
     * Returns a valid WAV byte stream including the RIFF header.
     *
     * @return Byte stream representing the complete WAV file.
     * @throws java.io.IOException if writing to the buffer fails
     */
    public byte[] toWavBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(wavHeader);

        synchronized (chunks) {
            for (Object o : chunks) {
                byte[] data = (byte[]) o;
                bytes.write(data, 0, data.length);
            }
        }

        // The buffer starts with the 44-byte header, so buffer.length includes it.
        byte[] buffer = bytes.toByteArray();

        // WAV sample-rate is actually output sample-rate, where we might use a PcmConverter
        // to mutate the output before serializing it to the actual wav.
        int sampleRate = format.targetRate;

        // Update byte-rate
        int byteRate = format.targetRate * format.bitsPerSample * format.channels / 8;

        // Update total length
        int totalLen = buffer.length - 8;
        buffer[4] = (byte) (totalLen & 0xff);
        buffer[5] = (byte) ((totalLen >> 8) & 0xff);
        buffer[6] = (byte) ((totalLen >> 16) & 0xff);
        buffer[7] = (byte) ((totalLen >> 24) & 0xff);

        // Update channels
        buffer[22] = (byte) (channels & 0xff);

        // Update sample rate
        buffer[24] = (byte) (sampleRate & 0xff);
        buffer[25] = (byte) ((sampleRate >> 8) & 0xff);
        buffer[26] = (byte) ((sampleRate >> 16) & 0xff);
        buffer[27] = (byte) ((sampleRate >> 24) & 0xff);

        // Update byte rate
        buffer[28] = (byte) (byteRate & 0xff);
        buffer[29] = (byte) ((byteRate >> 8) & 0xff);
        buffer[30] = (byte) ((byteRate >> 16) & 0xff);
        buffer[31] = (byte) ((byteRate >> 24) & 0xff);

        // Update block align
        buffer[32] = (byte) (channels * bitsPerSample / 8);

        // Update bits per sample
        buffer[34] = (byte) (bitsPerSample & 0xff);
        buffer[35] = (byte) ((bitsPerSample >> 8) & 0xff);

        // Update wave length
        int dataLen = buffer.length - wavHeader.length;
        buffer[40] = (byte) (dataLen & 0xff);
        buffer[41] = (byte) ((dataLen >> 8) & 0xff);
        buffer[42] = (byte) ((dataLen >> 16) & 0xff);
        buffer[43] = (byte) ((dataLen >> 24) & 0xff);

        return buffer;
    }

    // 44-byte RIFF/WAVE header template; the size, channel, rate and bit fields are patched in toWavBytes()
    private static final byte[] wavHeader = {
            0x52, 0x49, 0x46, 0x46, 0x30, 0x30, 0x30, 0x30, 0x57, 0x41, 0x56, 0x45, // 12 bytes, RIFF
            0x66, 0x6d, 0x74, 0x20, 0x10, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 16, 0,  // 24 bytes, WAV header
            0x64, 0x61, 0x74, 0x61, 0, 0, 0, 0 // 8 bytes, RIFF
    };
}

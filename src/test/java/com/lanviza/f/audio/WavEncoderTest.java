package com.lanviza.f.audio;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WavEncoderTest {

    /**
     * One second of distinct frames at the rate, written in chunks of the given number of
     * frames, read back by javax.sound.sampled: the rate, the format and, of each chunk, every
     * stride-th frame from its first; and the header's RIFF size and block align.
     */
    private static void assertReadsBack(int rate, int bits, int channels, int chunk, int outputRate, int stride) throws Exception {
        int frameSize = bits / 8 * channels;
        byte[] input = new byte[rate * frameSize];
        for (int i = 0; i < input.length; i++) {
            input[i] = (byte) (i * 7 + i / 251);
        }
        WavEncoder encoder = new WavEncoder(rate, bits, channels, 4096, 1f);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (int offset = 0; offset < input.length; offset += chunk * frameSize) {
            int length = Math.min(chunk * frameSize, input.length - offset);
            encoder.writeBytes(input, offset, length);
            for (int s = offset; s < offset + length; s += stride * frameSize) {
                expected.write(input, s, frameSize);
            }
        }

        byte[] bytes = encoder.toWavBytes();
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(bytes.length - 8, header.getInt(4));
        assertEquals(frameSize, header.getShort(32));
        AudioInputStream wav = AudioSystem.getAudioInputStream(new ByteArrayInputStream(bytes));
        AudioFormat format = wav.getFormat();
        assertEquals(outputRate, format.getSampleRate(), 0);
        assertEquals(bits, format.getSampleSizeInBits());
        assertEquals(channels, format.getChannels());
        int frames = expected.size() / frameSize;
        assertEquals(frames, wav.getFrameLength());
        assertEquals(frames / (float) outputRate, encoder.getDuration(), 0.001f);
        assertArrayEquals(expected.toByteArray(), wav.readAllBytes());
    }

    @Test
    public void keepsEveryFourthSampleOf44100Hz16Bit() throws Exception {
        assertReadsBack(44100, 16, 1, 4096, 11025, 4);
    }

    @Test
    public void keepsEveryFourthSampleOfChunksOfAnyLength() throws Exception {
        assertReadsBack(44100, 16, 1, 1002, 11025, 4);
    }

    @Test
    public void keepsEverySecondSampleOf16000Hz8Bit() throws Exception {
        assertReadsBack(16000, 8, 1, 4096, 8000, 2);
    }

    @Test
    public void keepsEverySecondSampleOfChunksOfAnOddNumberOfSamples() throws Exception {
        assertReadsBack(16000, 16, 1, 1001, 8000, 2);
    }

    @Test
    public void keeps8000HzAsItIs() throws Exception {
        assertReadsBack(8000, 16, 1, 4096, 8000, 1);
    }

    @Test
    public void aCopiedStreamKeepsItsRate() throws Exception {
        assertReadsBack(44100, 16, 2, 4096, 44100, 1);
    }

    @Test
    public void writeShortsWritesLittleEndianBytes() throws Exception {
        short[] shorts = {1, -2, 0x1234, -32768, 32767, 0x0100, 77, -77};
        byte[] bytes = new byte[shorts.length * 2];
        for (int i = 0; i < shorts.length; i++) {
            bytes[2 * i] = (byte) shorts[i];
            bytes[2 * i + 1] = (byte) (shorts[i] >> 8);
        }
        WavEncoder fromShorts = new WavEncoder(8000, 16, 1, 4096, 1f);
        fromShorts.writeShorts(shorts, 0, shorts.length);
        WavEncoder fromBytes = new WavEncoder(8000, 16, 1, 4096, 1f);
        fromBytes.writeBytes(bytes, 0, bytes.length);
        assertArrayEquals(fromBytes.toWavBytes(), fromShorts.toWavBytes());
    }

    @Test
    public void stopsWritingPastMaxBytesAndClears() throws Exception {
        WavEncoder encoder = new WavEncoder(8000, 16, 1, 4096, 1f);
        byte[] chunk = new byte[100000];
        for (int i = 0; i < 10; i++) {
            encoder.writeBytes(chunk, 0, chunk.length);
        }
        // 512 KiB is reached within the sixth chunk; no later chunk is kept.
        assertEquals(600000, encoder.getTotalBytes());

        encoder.clear();
        assertEquals(0, encoder.getTotalBytes());
        assertEquals(44, encoder.toWavBytes().length);
        encoder.writeBytes(chunk, 0, 10);
        assertTrue(encoder.toWavBytes().length == 54);
    }
}

package com.lanviza.f.audio;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WavEncoderTest {

    /**
     * One second of distinct samples at the rate, written in chunks of 4096 samples, read back
     * by javax.sound.sampled: the rate, the format and every stride-th sample.
     */
    private static void assertReadsBack(int rate, int bits, int outputRate, int stride) throws Exception {
        int bytesPerSample = bits / 8;
        byte[] input = new byte[rate * bytesPerSample];
        for (int i = 0; i < input.length; i++) {
            input[i] = (byte) (i * 7 + i / 251);
        }
        WavEncoder encoder = new WavEncoder(rate, bits, 1, 4096, 1f);
        for (int offset = 0; offset < input.length; offset += 4096 * bytesPerSample) {
            encoder.writeBytes(input, offset, Math.min(4096 * bytesPerSample, input.length - offset));
        }

        AudioInputStream wav = AudioSystem.getAudioInputStream(new ByteArrayInputStream(encoder.toWavBytes()));
        AudioFormat format = wav.getFormat();
        assertEquals(outputRate, format.getSampleRate(), 0);
        assertEquals(bits, format.getSampleSizeInBits());
        assertEquals(1, format.getChannels());
        assertEquals(outputRate, wav.getFrameLength());
        assertEquals(1f, wav.getFrameLength() / format.getFrameRate(), 0.001f);
        assertEquals(1f, encoder.getDuration(), 0.001f);

        byte[] samples = new byte[outputRate * bytesPerSample];
        new DataInputStream(wav).readFully(samples);
        assertEquals(-1, wav.read(new byte[bytesPerSample]));
        for (int s = 0; s < outputRate; s++) {
            for (int b = 0; b < bytesPerSample; b++) {
                assertEquals("sample " + s, input[(s * stride) * bytesPerSample + b], samples[s * bytesPerSample + b]);
            }
        }
    }

    @Test
    public void keepsEveryFourthSampleOf44100Hz16Bit() throws Exception {
        assertReadsBack(44100, 16, 11025, 4);
    }

    @Test
    public void keepsEverySecondSampleOf16000Hz8Bit() throws Exception {
        assertReadsBack(16000, 8, 8000, 2);
    }

    @Test
    public void keeps8000HzAsItIs() throws Exception {
        assertReadsBack(8000, 16, 8000, 1);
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

package com.lanviza.f.audio;

/**
 * Turns a chunk of PCM bytes into a new array; the input is not changed.
 */
public interface PcmConverter {
    /**
     * offset and length count bytes, not samples.
     */
    byte[] convert(byte[] array, int offset, int length);
}

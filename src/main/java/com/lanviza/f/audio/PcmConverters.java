package com.lanviza.f.audio;

/**
 * Static factory for byte-level PCM down-samplers; every converter returns a new array and never
 * changes the input.
 */
public class PcmConverters {

    /**
     * Only sourceRate, targetRate, channels and bitsPerSample are read, and only mono 8- or 16-bit
     * with an exact 2x or 4x rate ratio gets a down-sampler.
     */
    public static class Format {
        public int sourceRate;
        public int targetRate;
        public int channels;
        public int bitsPerSample;
    }

    /**
     * Selects the optimal PCM converter based on the given format.
     *
     * @param format The desired output format
     * @return A converter instance
     */
    public static PcmConverter selectConverter(Format format) {
        // 1/4th of 16-bit PCM at mono
        if (format.sourceRate == (format.targetRate << 2)
                && format.channels == 1
                && format.bitsPerSample == 16) {
            // Example: 44100 source with 11025 target matches here, since 11025 << 2 is 44100; a
            // ratio that is not an exact multiple falls through to copy.
            return quarterStride16;
        }

        // 1/4th of 8-bit PCM at mono
        if (format.sourceRate == (format.targetRate << 2)
                && format.channels == 1
                && format.bitsPerSample == 8) {
            return quarterStride8;
        }

        // 1/2nd of 16-bit PCM at mono
        if (format.sourceRate == (format.targetRate << 1)
                && format.channels == 1
                && format.bitsPerSample == 16) {
            return halfStride16;
        }

        // 1/2nd of 8-bit PCM at mono
        if (format.sourceRate == (format.targetRate << 1)
                && format.channels == 1
                && format.bitsPerSample == 8) {
            return halfStride8;
        }

        // Copy stuff by default
        // A copy keeps the source rate, and WavEncoder writes and reports the target rate.
        format.targetRate = format.sourceRate;
        return copy;
    }

    /**
     * Fallback that keeps every byte; throws if offset plus length runs past the array.
     */
    private static final PcmConverter copy = new PcmConverter() {
        @Override
        public byte[] convert(byte[] array, int offset, int length) {
            byte[] chunk = new byte[length];
            System.arraycopy(array, offset, chunk, 0, length);
            return chunk;
        }
    };

    /**
     * Keeps two bytes, then jumps six more, so one 16-bit sample of every four survives.
     */
    private static final PcmConverter quarterStride16 = new PcmConverter() {
        @Override
        public byte[] convert(byte[] array, int offset, int length) {
            if (length == 0) {
                return new byte[0];
            }
            // Sized as a quarter of the input: 400 bytes in gives 100 bytes out, 50 samples.
            // Rounded up to whole samples, so the last one is kept: 402 bytes give 102.
            byte[] bytes = new byte[((length + 7) >> 3) << 1];
            int d = 0;
            for (int s = offset, n = offset + length; s < n; s += 6) {
                bytes[d++] = array[s++];
                bytes[d++] = array[s++];
            }
            return bytes;
        }
    };

    /**
     * Keeps one 8-bit sample of every four (one copied plus a stride of three).
     */
    private static final PcmConverter quarterStride8 = new PcmConverter() {
        @Override
        public byte[] convert(byte[] array, int offset, int length) {
            if (length == 0) {
                return new byte[0];
            }
            byte[] bytes = new byte[(length + 3) >> 2];
            int d = 0;
            for (int s = offset, n = offset + length; s < n; s += 3) {
                bytes[d++] = array[s++];
            }
            return bytes;
        }
    };

    /**
     * Keeps one 16-bit sample (two bytes) of every two samples, halving the data.
     */
    private static final PcmConverter halfStride16 = new PcmConverter() {
        @Override
        public byte[] convert(byte[] array, int offset, int length) {
            if (length == 0) {
                return new byte[0];
            }
            byte[] bytes = new byte[((length + 3) >> 2) << 1];
            int d = 0;
            // s advances two within the body plus two here, four bytes per output sample.
            for (int s = offset, n = offset + length; s < n; s += 2) {
                bytes[d++] = array[s++];
                bytes[d++] = array[s++];
            }
            return bytes;
        }
    };

    /**
     * Keeps every other byte, i.e. one 8-bit sample in two.
     */
    private static final PcmConverter halfStride8 = new PcmConverter() {
        @Override
        public byte[] convert(byte[] array, int offset, int length) {
            if (length == 0) {
                return new byte[0];
            }
            byte[] bytes = new byte[(length + 1) >> 1];
            int d = 0;
            for (int s = offset, n = offset + length; s < n; s += 1) {
                bytes[d++] = array[s++];
            }
            return bytes;
        }
    };
}

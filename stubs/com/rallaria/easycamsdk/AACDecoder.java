// Stand-in for the device SDK's AAC codec (used as an encoder). No served package encodes AAC, so this is a
// plain stand-in: encode hands the PCM frame on unchanged.
package com.rallaria.easycamsdk;

public class AACDecoder {
    private static AACDecoder sInstance;

    private static final int SAMPLES_PER_FRAME = 1024;

    private AACDecoder() {
    }

    public static synchronized AACDecoder getInstance() {
        if (sInstance == null) {
            sInstance = new AACDecoder();
        }
        return sInstance;
    }

    /** Returns the PCM bytes each encode call takes: 1024 16-bit samples per channel. */
    public int init(int sampleRate, int channels) {
        return SAMPLES_PER_FRAME * 2 * channels;
    }

    /** Nothing is held, so nothing to release. */
    public void deinit() {
    }

    /** Returns the length written to out (above 0 = OK). */
    public int encode(byte[] pcm, int len, byte[] out) {
        int n = Math.min(len, out.length);
        System.arraycopy(pcm, 0, out, 0, n);
        return n;
    }
}

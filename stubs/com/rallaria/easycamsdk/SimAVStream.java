// Stand-in for the device SDK (EasyCam): the live stream of a simulated device (H.264 by JCodec, PCM audio).
package com.rallaria.easycamsdk;

import android.util.Log;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;

/**
 * Streams while its line is open: 320x240 H.264 at 15 fps (Annex-B, an IDR every 30 frames, and a fresh
 * IDR whenever a new AV callback is set) and 16 kHz 16-bit mono PCM in 20 ms frames.
 */
class SimAVStream extends Thread {
    static final int PAYLOAD_H264 = 78;
    static final int PAYLOAD_PCM = 140;
    static final int WIDTH = 320;
    static final int HEIGHT = 240;
    static final int FPS = 15;
    static final int KEY_INTERVAL = 30;
    static final int SAMPLE_RATE = 16000;
    static final int AUDIO_FRAME_MS = 20;

    private final SimWorld.Session mSession;

    SimAVStream(SimWorld.Session session) {
        super("SimAVStream-" + session.handle);
        mSession = session;
        setDaemon(true);
    }

    @Override
    public void run() {
        Log.d("LinkBell", "[sim] stream start, handle:" + mSession.handle);
        long t0 = System.currentTimeMillis();
        long videoFrames = 0;
        long audioFrames = 0;
        double phase = 0;
        H264Encoder encoder = null;
        EasyCamApi.EasyCamAVStreamCallback encoderFor = null;
        Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
        ByteBuffer out = null;
        byte[] pcm = new byte[SAMPLE_RATE / 1000 * AUDIO_FRAME_MS * 2];

        while (mSession.open) {
            long now = System.currentTimeMillis() - t0;
            long nextVideo = videoFrames * 1000 / FPS;
            long nextAudio = audioFrames * AUDIO_FRAME_MS;
            long next = Math.min(nextVideo, nextAudio);
            if (now < next) {
                try {
                    Thread.sleep(next - now);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }

            EasyCamApi.EasyCamAVStreamCallback callback = EasyCamApi.getInstance().getAVStreamCallback();
            if (nextVideo <= nextAudio) {
                if (callback != null) {
                    if (encoder == null || encoderFor != callback) {
                        // a new viewer starts with an IDR frame
                        encoder = H264Encoder.createH264Encoder();
                        encoder.setKeyInterval(KEY_INTERVAL);
                        encoderFor = callback;
                        out = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
                    }
                    drawFrame(picture, videoFrames);
                    out.clear();
                    VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture, out);
                    ByteBuffer data = frame.getData();
                    byte[] bytes = new byte[data.remaining()];
                    data.get(bytes);
                    int quality = mSession.target.wifiQuality & 0xFFFF;
                    if (mSession.open) {
                        callback.receiveVideoStream(mSession.handle, bytes, PAYLOAD_H264, frame.isKeyFrame() ? 1 : 0,
                                nextVideo, WIDTH, HEIGHT, quality, 0);
                    }
                }
                videoFrames++;
            } else {
                // a 440 Hz tone
                for (int i = 0; i < pcm.length / 2; i++) {
                    short s = (short) (Math.sin(phase) * 3000);
                    phase += 2 * Math.PI * 440 / SAMPLE_RATE;
                    pcm[2 * i] = (byte) (s & 0xFF);
                    pcm[2 * i + 1] = (byte) ((s >> 8) & 0xFF);
                }
                phase %= 2 * Math.PI;
                if (callback != null && mSession.open) {
                    callback.receiveAudioStream(mSession.handle, pcm.clone(), PAYLOAD_PCM, 0, nextAudio);
                }
                audioFrames++;
            }
        }
        Log.d("LinkBell", "[sim] stream end, handle:" + mSession.handle);
    }

    /** A moving pattern: diagonal luma bars sliding right, a bright square bouncing, colour drifting. */
    private static void drawFrame(Picture picture, long n) {
        byte[] y = picture.getPlaneData(0);
        byte[] u = picture.getPlaneData(1);
        byte[] v = picture.getPlaneData(2);
        int shift = (int) (n * 4);
        for (int row = 0; row < HEIGHT; row++) {
            for (int col = 0; col < WIDTH; col++) {
                int luma = ((col + row + shift) & 0x3F) * 2 + 40;
                y[row * WIDTH + col] = (byte) (luma - 128);
            }
        }
        int span = WIDTH - 48;
        int pos = (int) (n * 6 % (2 * span));
        int boxX = pos < span ? pos : 2 * span - pos;
        int boxY = HEIGHT / 2 - 24;
        for (int row = boxY; row < boxY + 48; row++) {
            for (int col = boxX; col < boxX + 48; col++) {
                y[row * WIDTH + col] = (byte) (235 - 128);
            }
        }
        int cw = WIDTH / 2;
        int ch = HEIGHT / 2;
        for (int row = 0; row < ch; row++) {
            for (int col = 0; col < cw; col++) {
                u[row * cw + col] = (byte) (((col + (int) n) & 0x7F) - 64);
                v[row * cw + col] = (byte) (((row + (int) (n / 2)) & 0x7F) - 64);
            }
        }
    }
}

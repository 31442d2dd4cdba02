/*
 * Keeps the latest decoded frame in a single bitmap that decode threads write and the UI thread
 * draws, with mBitmapLock held around each bitmap read or write. Frames arrive as RGBA bytes
 * through drawImage, or as H.264 data through hardDecodeImage. The MediaCodec that hardDecodeImage
 * uses is guarded by mCodecLock and is released on detach, on a decode error and when software
 * decoding is forced. onDraw fits the frame into the view with its aspect ratio kept, then applies
 * mZoomMatrix, which the scale, pan and double-tap calls change in view coordinates. While paused,
 * incoming frames are skipped and the last one stays shown.
 */
package com.rallaria.linkbell.sdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Shows the live video. Decoded frames are kept in a bitmap that is drawn fitted into the view,
 * under a zoom (pinch, double tap) and a pan while zoomed in.
 * - Software path: drawImage() takes RGBA pixels (4 bytes a pixel) from H264Decoder.
 * - Hardware path: hardDecodeImage() decodes through MediaCodec, offered only where the platform
 *   lists an AVC decoder (MediaCodecList); a failure makes it return false, and the caller then
 *   forces the software path with setForceSoftwareDecode(true).
 * getBitmap() and getImage() give copies of the current frame for snapshots and thumbnails.
 */
public class StreamView extends View {
    private static final String AVC_MIME = "video/avc";
    private static final float MAX_SCALE = 4.0f;
    /**
     * Both first waits on the codec use this 10 ms timeout; the drain loop's later polls do not
     * wait.
     */
    private static final long CODEC_TIMEOUT_US = 10000;

    /**
     * The config of every frame bitmap this view creates.
     */
    private final Bitmap.Config mConfig;
    private final Object mBitmapLock = new Object();
    private Bitmap mBitmap;
    /**
     * Filtering smooths the frame when it is scaled to the view or zoomed.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Zoom and pan in view coordinates, applied after the fit; it is the identity at scale 1.
     */
    private final Matrix mZoomMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mFitRect = new RectF();
    /**
     * The zoom factor kept beside the matrix, between 1 and MAX_SCALE, so clamping needs no
     * reading back from the matrix.
     */
    private float mScale = 1.0f;
    private boolean mIsScaling;
    /**
     * These flags are volatile because decode threads read them while the UI thread sets them.
     */
    private volatile boolean mPause;
    private volatile boolean mSurfaceReady;

    private final boolean mHasAvcDecoder;
    private volatile boolean mForceSoftwareDecode;
    private final Object mCodecLock = new Object();
    private MediaCodec mCodec;
    private int mCodecWidth;
    private int mCodecHeight;
    /**
     * Counts the frames queued since the codec was made; it gives the input timestamps.
     */
    private long mCodecFrameCount;
    /**
     * Pixel buffers kept between frames and reallocated only when the frame size changes.
     */
    private int[] mArgb;
    private byte[] mRgba;
    private int[] mPixels;

    public StreamView(Context context, Bitmap.Config config) {
        super(context);
        mConfig = config;
        // The codec list is scanned once; forcing software decoding later only masks the result in
        // isHWDecoderSupported.
        mHasAvcDecoder = hasAvcDecoder();
        mSurfaceReady = true;
        setBackgroundColor(Color.BLACK);
        Log.d("LinkBell", "StreamView, hardware AVC decoder:" + mHasAvcDecoder);
    }

    private static boolean hasAvcDecoder() {
        MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        for (MediaCodecInfo info : list.getCodecInfos()) {
            // Encoders are skipped, and only a decoder listing the AVC type counts, whatever the
            // case of the type string.
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (AVC_MIME.equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mSurfaceReady = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        mSurfaceReady = false;
        // Taking the codec lock waits for a running hardDecodeImage to finish before the codec is
        // released.
        synchronized (mCodecLock) {
            releaseCodec();
        }
        super.onDetachedFromWindow();
    }

    public boolean isSurfaceReady() {
        return mSurfaceReady;
    }

    public void setPause(boolean pause) {
        mPause = pause;
    }

    public boolean isHWDecoderSupported() {
        return mHasAvcDecoder && !mForceSoftwareDecode;
    }

    public void setForceSoftwareDecode(boolean force) {
        mForceSoftwareDecode = force;
        if (force) {
            synchronized (mCodecLock) {
                releaseCodec();
            }
        }
    }

    /** Draws one decoded frame: w * h pixels of RGBA bytes from the start of the buffer. */
    public void drawImage(ByteBuffer rgb, int w, int h) {
        if (mPause || w <= 0 || h <= 0) {
            return;
        }
        int n = w * h;
        // The buffers match the last frame's size; 640 x 360 needs 230400 ints and 921600 bytes.
        if (mRgba == null || mRgba.length != n * 4) {
            mRgba = new byte[n * 4];
            mPixels = new int[n];
        }
        // A duplicate has its own position and limit, so clearing it reads from byte 0 without
        // moving the caller's buffer.
        ByteBuffer src = rgb.duplicate();
        src.clear();
        src.get(mRgba, 0, n * 4);
        for (int i = 0, p = 0; i < n; i++, p += 4) {
            // Bytes arrive as R, G, B, A and are packed into Android's ARGB int, with alpha in the
            // top byte.
            mPixels[i] = ((mRgba[p + 3] & 0xFF) << 24) | ((mRgba[p] & 0xFF) << 16) | ((mRgba[p + 1] & 0xFF) << 8) | (mRgba[p + 2] & 0xFF);
        }
        synchronized (mBitmapLock) {
            ensureBitmap(w, h);
            mBitmap.setPixels(mPixels, 0, w, 0, 0, w, h);
        }
        // postInvalidate may be called off the UI thread and schedules onDraw there.
        postInvalidate();
    }

    /** Decodes one H.264 frame through MediaCodec and draws what comes out; false on failure. */
    public boolean hardDecodeImage(byte[] data, int len, int w, int h) {
        synchronized (mCodecLock) {
            try {
                // A new frame size needs a new decoder. It is configured with no output surface,
                // so frames come back as Images.
                if (mCodec == null || w != mCodecWidth || h != mCodecHeight) {
                    releaseCodec();
                    MediaFormat format = MediaFormat.createVideoFormat(AVC_MIME, w, h);
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                    mCodec = MediaCodec.createDecoderByType(AVC_MIME);
                    mCodec.configure(format, null, null, 0);
                    mCodec.start();
                    mCodecWidth = w;
                    mCodecHeight = h;
                    mCodecFrameCount = 0;
                }

                // If no input buffer frees up within 10 ms the frame is dropped, but output is
                // still drained below.
                int inIndex = mCodec.dequeueInputBuffer(CODEC_TIMEOUT_US);
                if (inIndex >= 0) {
                    ByteBuffer in = mCodec.getInputBuffer(inIndex);
                    in.clear();
                    in.put(data, 0, len);
                    // Timestamps assume 15 frames a second, so frame 30 is stamped 30 × 1000000 /
                    // 15 = 2000000 µs.
                    mCodec.queueInputBuffer(inIndex, 0, len, mCodecFrameCount * 1000000L / 15, 0);
                    mCodecFrameCount++;
                } else {
                    Log.d("LinkBell", "StreamView: decoder busy, frame dropped");
                }

                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                int outIndex = mCodec.dequeueOutputBuffer(info, CODEC_TIMEOUT_US);
                // The format-change notice carries no buffer and is passed over; any other
                // negative code, such as try-again-later, ends the drain.
                while (outIndex >= 0 || outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (outIndex >= 0) {
                        Image image = mCodec.getOutputImage(outIndex);
                        if (image != null) {
                            drawYuvImage(image);
                            image.close();
                        }
                        // Each dequeued buffer is handed back without rendering, since there is no
                        // surface; a buffer kept back would leave the decoder short of output
                        // buffers.
                        mCodec.releaseOutputBuffer(outIndex, false);
                    }
                    outIndex = mCodec.dequeueOutputBuffer(info, 0);
                }
                return true;
            } catch (IOException | RuntimeException e) {
                Log.d("LinkBell", "StreamView: hardware decode fail " + e);
                releaseCodec();
                return false;
            }
        }
    }

    private void releaseCodec() {
        if (mCodec != null) {
            try {
                // stop can throw when the codec is in an error state; release still runs and the
                // field is cleared.
                mCodec.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mCodec.release();
            mCodec = null;
        }
    }

    // YUV 4:2:0 (any plane layout) to ARGB, BT.601 video range
    private void drawYuvImage(Image image) {
        if (mPause) {
            return;
        }
        // Only the crop rectangle is visible picture, and the buffers may hold padding outside it.
        Rect crop = image.getCropRect();
        int w = crop.width();
        int h = crop.height();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuf = planes[0].getBuffer();
        ByteBuffer uBuf = planes[1].getBuffer();
        ByteBuffer vBuf = planes[2].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        int uvRowStride = planes[1].getRowStride();
        int uvPixelStride = planes[1].getPixelStride();

        if (mArgb == null || mArgb.length != w * h) {
            mArgb = new int[w * h];
        }
        int i = 0;
        for (int y = 0; y < h; y++) {
            int yRow = (y + crop.top) * yRowStride;
            // Chroma is half size in both directions, so the row and column are halved for U and
            // V.
            int uvRow = ((y + crop.top) / 2) * uvRowStride;
            for (int x = 0; x < w; x++) {
                int c = (yBuf.get(yRow + (x + crop.left) * yPixelStride) & 0xFF) - 16;
                // The pixel stride covers both planar (1) and interleaved (2) chroma, so the same
                // index reads U and V from their own buffers either way.
                int uvPos = uvRow + ((x + crop.left) / 2) * uvPixelStride;
                int d = (uBuf.get(uvPos) & 0xFF) - 128;
                int e = (vBuf.get(uvPos) & 0xFF) - 128;
                // The coefficients are scaled by 256, with 128 added for rounding. Y 235 with U
                // and V at 128 gives c 219 and (298 × 219 + 128) >> 8 = 255 on all three channels,
                // which is white; Y 16 gives black.
                int r = clamp((298 * c + 409 * e + 128) >> 8);
                int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                int b = clamp((298 * c + 516 * d + 128) >> 8);
                mArgb[i++] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }

        synchronized (mBitmapLock) {
            ensureBitmap(w, h);
            mBitmap.setPixels(mArgb, 0, w, 0, 0, w, h);
        }
        postInvalidate();
    }

    /**
     * Keeps a channel within 0..255 when the fixed-point sum overshoots.
     */
    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /**
     * Callers hold mBitmapLock; a new bitmap is made only when the size changes.
     */
    private void ensureBitmap(int w, int h) {
        if (mBitmap == null || mBitmap.getWidth() != w || mBitmap.getHeight() != h) {
            mBitmap = Bitmap.createBitmap(w, h, mConfig);
        }
    }

    /** A copy of the current frame, or null before the first frame. */
    public Bitmap getBitmap() {
        synchronized (mBitmapLock) {
            if (mBitmap == null) {
                return null;
            }
            // A copy, so later frames written into mBitmap do not change what the caller holds.
            return mBitmap.copy(mBitmap.getConfig(), false);
        }
    }

    /** The current frame scaled to w x h, or null before the first frame. */
    public Bitmap getImage(int w, int h) {
        synchronized (mBitmapLock) {
            if (mBitmap == null) {
                return null;
            }
            return Bitmap.createScaledBitmap(mBitmap, w, h, true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mBitmapLock) {
            if (mBitmap == null) {
                return;
            }
            // Recomputed on each draw because the view or frame size may have changed since the
            // last one.
            updateFitRect();
            mDrawMatrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mFitRect, Matrix.ScaleToFit.FILL);
            // postConcat applies the zoom after the fit, so pan distances and pinch focus points
            // are in view pixels.
            mDrawMatrix.postConcat(mZoomMatrix);
            canvas.drawBitmap(mBitmap, mDrawMatrix, mPaint);
        }
    }

    // the frame fitted into the view, centred, keeping its aspect ratio
    private void updateFitRect() {
        float vw = getWidth();
        float vh = getHeight();
        if (mBitmap == null || mBitmap.getWidth() == 0 || mBitmap.getHeight() == 0) {
            mFitRect.set(0, 0, vw, vh);
            return;
        }
        // Example: a 1280 x 720 frame in a 1080 x 1920 view gets s = min(0.84375, 2.67) = 0.84375,
        // so it is drawn 1080 x 607.5, starting 656.25 from the top.
        float s = Math.min(vw / mBitmap.getWidth(), vh / mBitmap.getHeight());
        float dw = mBitmap.getWidth() * s;
        float dh = mBitmap.getHeight() * s;
        mFitRect.set((vw - dw) / 2, (vh - dh) / 2, (vw + dw) / 2, (vh + dh) / 2);
    }

    public boolean enableMoveVideo() {
        // Panning is offered only while zoomed in and not during a pinch.
        return mScale > 1.0f && !mIsScaling;
    }

    public void moveVideo(float dx, float dy) {
        mZoomMatrix.postTranslate(dx, dy);
        keepFrameInView();
        invalidate();
    }

    public void scaleVideo(float factor, float focusX, float focusY) {
        // Example: at scale 3 a factor of 2 clamps to 4, so the matrix is scaled by 4/3.
        float newScale = Math.max(1.0f, Math.min(MAX_SCALE, mScale * factor));
        // Back at scale 1 the matrix is reset rather than scaled, which also drops any pan left
        // over.
        if (newScale == 1.0f) {
            resetZoom();
            return;
        }
        float f = newScale / mScale;
        mZoomMatrix.postScale(f, f, focusX, focusY);
        mScale = newScale;
        keepFrameInView();
        invalidate();
    }

    public void onScaleStart(float focusX, float focusY) {
        mIsScaling = true;
    }

    public void onScaleEnd() {
        mIsScaling = false;
    }

    /** Double tap: zoom in twice at the point, or back to the whole frame when zoomed in. */
    public void autoScale(float x, float y) {
        if (mScale > 1.0f) {
            resetZoom();
        } else {
            scaleVideo(2.0f, x, y);
        }
    }

    public void onOrientationChanged() {
        // A new orientation changes the fit rect, so the old zoom and pan no longer match it.
        resetZoom();
    }

    private void resetZoom() {
        mZoomMatrix.reset();
        mScale = 1.0f;
        invalidate();
    }

    // a zoomed frame always covers the area the whole frame fills at scale 1
    private void keepFrameInView() {
        synchronized (mBitmapLock) {
            // The fit rect depends on the bitmap's size, hence the lock.
            updateFitRect();
        }
        RectF r = new RectF(mFitRect);
        mZoomMatrix.mapRect(r);
        float dx = 0;
        float dy = 0;
        // The zoomed frame is at least as large as the fit rect, so on each axis at most one edge
        // can leave a gap, and shifting by that gap closes it. Example: a fit of 0..1080 zoomed to
        // 200..2360 is moved left by 200.
        if (r.left > mFitRect.left) {
            dx = mFitRect.left - r.left;
        } else if (r.right < mFitRect.right) {
            dx = mFitRect.right - r.right;
        }
        if (r.top > mFitRect.top) {
            dy = mFitRect.top - r.top;
        } else if (r.bottom < mFitRect.bottom) {
            dy = mFitRect.bottom - r.bottom;
        }
        mZoomMatrix.postTranslate(dx, dy);
    }
}

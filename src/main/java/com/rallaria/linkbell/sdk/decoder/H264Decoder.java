/*
 * Decodes the live view's H.264 in software and keeps the newest picture for drawing.
 * consumeNalUnitsFromDirectBuffer() copies the caller's bytes, sizes YUV planes from any SPS it
 * finds, has JCodec decode into them, converts the result to a packed RGB picture and records the
 * crop window. decodeFrameToDirectBuffer() later reads that picture, crop and size and writes the
 * visible area as RGBA. Until one frame has decoded, it writes nothing.
 */
package com.rallaria.linkbell.sdk.decoder;

import android.util.Log;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Software H.264 decoder of the live view, handing on to JCodec.
 * consumeNalUnitsFromDirectBuffer() decodes one access unit (Annex-B, SPS/PPS ahead of an IDR);
 * getWidth()/getHeight() then give the picture's size and decodeFrameToDirectBuffer() writes it
 * as R, G, B, A bytes, 4 a pixel, which StreamView.drawImage() reads. A frame that cannot be
 * decoded leaves the last picture in place.
 */
public class H264Decoder {
    private static final int BYTES_PER_PIXEL = 4;

    private org.jcodec.codecs.h264.H264Decoder mDecoder = new org.jcodec.codecs.h264.H264Decoder();
    private byte[][] mYuvBuf;
    private Picture mRgbPicture;
    private int mWidth;
    private int mHeight;
    private int mCropX;
    private int mCropY;
    private byte[] mRgbaBuf;
    private boolean mHasPicture;

    public H264Decoder(int threadCount) {
        Log.d("LinkBell", "H264Decoder created, threads:" + threadCount);
    }

    public void consumeNalUnitsFromDirectBuffer(ByteBuffer nalUnits, int len, long timeStamp) {
        ByteBuffer frame = ByteBuffer.allocate(len);
        ByteBuffer src = nalUnits.duplicate();
        // Copies from index 0 through a duplicate, so the caller's position and limit stay as they
        // were. len above the buffer's capacity makes limit() throw.
        src.position(0);
        src.limit(len);
        frame.put(src);
        frame.flip();

        // Searches a duplicate so that frame's position stays at 0 for decodeFrame.
        List<ByteBuffer> spsList = H264Utils.getRawSPS(frame.duplicate());
        if (!spsList.isEmpty()) {
            SeqParameterSet sps = H264Utils.readSPS(spsList.get(0).duplicate());
            // For example, picWidthInMbsMinus1 39 gives 640 and picHeightInMapUnitsMinus1 29 gives
            // 480. When frameMbsOnlyFlag is false, a map unit is a macroblock pair, so the height
            // doubles.
            int mbWidth = (sps.picWidthInMbsMinus1 + 1) * 16;
            int mbHeight = (sps.picHeightInMapUnitsMinus1 + 1) * 16 * (sps.frameMbsOnlyFlag ? 1 : 2);
            // The planes only grow. At 640x480 luma takes 307200 bytes and each 4:2:0 chroma plane
            // a quarter, 76800.
            if (mYuvBuf == null || mYuvBuf[0].length < mbWidth * mbHeight) {
                mYuvBuf = new byte[][] {new byte[mbWidth * mbHeight], new byte[mbWidth * mbHeight / 4], new byte[mbWidth * mbHeight / 4]};
            }
        }

        // Frames that arrive before the first SPS have no planes to decode into.
        if (mYuvBuf == null) {
            Log.d("LinkBell", "H264Decoder: no SPS yet, frame skipped");
            return;
        }

        Picture yuv;
        try {
            yuv = mDecoder.decodeFrame(frame, mYuvBuf);
        } catch (RuntimeException e) {
            Log.d("LinkBell", "H264Decoder: decode fail " + e);
            return;
        }
        if (yuv == null) {
            Log.d("LinkBell", "H264Decoder: no picture in frame, ts:" + timeStamp);
            return;
        }

        // The RGB picture is reused while the decoded size stays the same.
        if (mRgbPicture == null || mRgbPicture.getWidth() != yuv.getWidth() || mRgbPicture.getHeight() != yuv.getHeight()) {
            mRgbPicture = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
        }
        Transform transform = ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB);
        transform.transform(yuv, mRgbPicture);

        // The crop offset positions the visible window inside the decoded picture, for example
        // 1920x1088 decoded with 1080 visible.
        if (yuv.getCrop() != null) {
            mCropX = yuv.getCrop().getX();
            mCropY = yuv.getCrop().getY();
        } else {
            mCropX = 0;
            mCropY = 0;
        }
        mWidth = yuv.getCroppedWidth();
        mHeight = yuv.getCroppedHeight();
        // From here decodeFrameToDirectBuffer has something to copy.
        mHasPicture = true;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getOutputByteSize() {
        return mWidth * mHeight * BYTES_PER_PIXEL;
    }

    public void decodeFrameToDirectBuffer(ByteBuffer rgb) {
        // Before the first picture rgb is left untouched.
        if (!mHasPicture) {
            return;
        }

        int size = getOutputByteSize();
        // Reallocated only when the output size changes; 640x480 needs 1228800 bytes.
        if (mRgbaBuf == null || mRgbaBuf.length != size) {
            mRgbaBuf = new byte[size];
        }

        // JCodec keeps 8-bit samples as signed bytes shifted by -128
        byte[] src = mRgbPicture.getPlaneData(0);
        // Plane 0 holds R, G, B packed, 3 bytes per pixel.
        int stride = mRgbPicture.getWidth() * 3;
        int dst = 0;
        for (int y = 0; y < mHeight; y++) {
            // Each row starts at the crop's top-left, skipping cropY full rows and cropX pixels.
            int s = (y + mCropY) * stride + mCropX * 3;
            for (int x = 0; x < mWidth; x++) {
                mRgbaBuf[dst++] = (byte) (src[s++] + 128);
                mRgbaBuf[dst++] = (byte) (src[s++] + 128);
                mRgbaBuf[dst++] = (byte) (src[s++] + 128);
                // Alpha is always opaque.
                mRgbaBuf[dst++] = (byte) 0xFF;
            }
        }
        // Writes at rgb's current position, so it needs size bytes remaining or ByteBuffer throws.
        rgb.put(mRgbaBuf, 0, size);
    }
}

// Stand-in for the MP4 recording library (EasyRecord): writes a real MP4 file of the live H.264
// frames through JCodec's MP4 muxer. The muxer's H.264 track turns the Annex-B frames into
// length-prefixed samples and builds the avcC sample entry from the SPS/PPS it finds in them.
// The file starts at the first IDR frame (a recording that got none leaves no file); frame times
// come from the stream's timestamps (milliseconds). Audio is not written: the AAC encoder of the
// device SDK is a plain stand-in whose output is no real AAC, so writeAudioData only counts it.
package com.rallaria.easyrecord;

import android.util.Log;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class EasyRecord {
    private static final int TIMESCALE = 1000;
    private static final int DEFAULT_FRAME_DURATION = 1000 / 15;

    private final Object mSyncObj = new Object();
    private SeekableByteChannel mChannel;
    private MP4Muxer mMuxer;
    private MuxerTrack mVideoTrack;
    private String mPath;
    private int mWidth;
    private int mHeight;
    private long mFirstTimeStamp;
    private Packet mPendingPacket;
    private long mLastDuration;
    private int mFrameCount;
    private long mAudioBytes;

    public EasyRecord() {
    }

    public int initialize() {
        Log.d("LinkBell", "EasyRecord initialize");
        return 0;
    }

    public int deInitialize() {
        Log.d("LinkBell", "EasyRecord deInitialize");
        closeMp4File();
        return 0;
    }

    public int createMp4File(String path, int width, int height, int audioSampleRate) {
        synchronized (mSyncObj) {
            if (mMuxer != null) {
                closeMp4File();
            }
            try {
                mChannel = NIOUtils.writableChannel(new File(path));
                mMuxer = MP4Muxer.createMP4MuxerToChannel(mChannel);
            } catch (IOException e) {
                Log.d("LinkBell", "EasyRecord createMp4File fail: " + e);
                NIOUtils.closeQuietly(mChannel);
                mChannel = null;
                mMuxer = null;
                return -1;
            }
            mPath = path;
            mWidth = width;
            mHeight = height;
            mVideoTrack = null;
            mPendingPacket = null;
            mLastDuration = DEFAULT_FRAME_DURATION;
            mFrameCount = 0;
            mAudioBytes = 0;
            Log.d("LinkBell", "EasyRecord createMp4File " + path + " " + width + "x" + height + " audio " + audioSampleRate + "Hz (not written)");
            return 0;
        }
    }

    public int writeVideoData(ByteBuffer h264, int len, long timestamp) {
        synchronized (mSyncObj) {
            if (mMuxer == null) {
                return -1;
            }

            ByteBuffer frame = ByteBuffer.allocate(len);
            ByteBuffer src = h264.duplicate();
            src.position(0);
            src.limit(len);
            frame.put(src);
            frame.flip();

            if (mVideoTrack == null) {
                // the file begins with an IDR frame, whose SPS gives the picture size
                if (!H264Utils.isByteBufferIDRSlice(frame.duplicate())) {
                    return 0;
                }
                List<ByteBuffer> spsList = H264Utils.getRawSPS(frame.duplicate());
                if (!spsList.isEmpty()) {
                    SeqParameterSet sps = H264Utils.readSPS(spsList.get(0).duplicate());
                    Size size = H264Utils.getPicSize(sps);
                    mWidth = size.getWidth();
                    mHeight = size.getHeight();
                }
                mVideoTrack = mMuxer.addVideoTrack(Codec.H264,
                        VideoCodecMeta.createSimpleVideoCodecMeta(new Size(mWidth, mHeight), ColorSpace.YUV420));
                mFirstTimeStamp = timestamp;
            }

            long pts = timestamp - mFirstTimeStamp;
            try {
                if (mPendingPacket != null) {
                    long duration = pts - mPendingPacket.getPts();
                    if (duration > 0) {
                        mLastDuration = duration;
                    }
                    mPendingPacket.setDuration(mLastDuration);
                    mVideoTrack.addFrame(mPendingPacket);
                }
            } catch (IOException e) {
                Log.d("LinkBell", "EasyRecord writeVideoData fail: " + e);
                return -1;
            }

            Packet.FrameType type = H264Utils.isByteBufferIDRSlice(frame.duplicate()) ? Packet.FrameType.KEY : Packet.FrameType.INTER;
            mPendingPacket = Packet.createPacket(frame, pts, TIMESCALE, mLastDuration, mFrameCount, type, null);
            mFrameCount++;
            return 0;
        }
    }

    public int writeAudioData(ByteBuffer aac, int len, int pcmFrameLen) {
        synchronized (mSyncObj) {
            if (mMuxer == null) {
                return -1;
            }
            mAudioBytes += len;
            return 0;
        }
    }

    public int closeMp4File() {
        synchronized (mSyncObj) {
            if (mMuxer == null) {
                return 0;
            }

            int ret = 0;
            if (mVideoTrack != null) {
                try {
                    mPendingPacket.setDuration(mLastDuration);
                    mVideoTrack.addFrame(mPendingPacket);
                    mMuxer.finish();
                } catch (IOException e) {
                    Log.d("LinkBell", "EasyRecord closeMp4File fail: " + e);
                    ret = -1;
                }
                NIOUtils.closeQuietly(mChannel);
            } else {
                // no IDR frame arrived: an MP4 without a track cannot be finished, so no file is left
                NIOUtils.closeQuietly(mChannel);
                new File(mPath).delete();
                ret = -1;
            }
            Log.d("LinkBell", "EasyRecord closeMp4File " + mPath + ", frames:" + mFrameCount + ", audio bytes not written:" + mAudioBytes);

            mChannel = null;
            mMuxer = null;
            mVideoTrack = null;
            mPendingPacket = null;
            return ret;
        }
    }
}

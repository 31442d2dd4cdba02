package com.rallaria.linkbell.sdk.util;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Bounded queue of received video frames between the stream callback and the decoding thread.
 * add() throws IllegalStateException when the queue is full; take() waits for a frame and hands it
 * to onTake().
 */
public abstract class ECVideoFrameQueue {

    private static class VideoFrame {
        byte[] data;
        int payloadType;
        int frameType;
        long timeStamp;
        int width;
        int height;
        int quality;
        int isDualChannel;
    }

    private final ArrayBlockingQueue<VideoFrame> mQueue;

    public ECVideoFrameQueue(int capacity) {
        mQueue = new ArrayBlockingQueue<>(capacity);
    }

    public void add(byte[] data, int payloadType, int frameType, long timeStamp, int width, int height, int quality, int isDualChannel, int extra) {
        VideoFrame frame = new VideoFrame();
        frame.data = data.clone();
        frame.payloadType = payloadType;
        frame.frameType = frameType;
        frame.timeStamp = timeStamp;
        frame.width = width;
        frame.height = height;
        frame.quality = quality;
        frame.isDualChannel = isDualChannel;
        mQueue.add(frame);
    }

    public boolean take() throws InterruptedException {
        VideoFrame frame = mQueue.take();
        return onTake(frame.data, frame.data.length, frame.payloadType, frame.timeStamp, frame.frameType,
                frame.width, frame.height, frame.quality, frame.isDualChannel);
    }

    public void clear() {
        mQueue.clear();
    }

    protected abstract boolean onTake(byte[] data, int length, int payloadType, long timestamp, int frameType, int width, int height, int quality, int isDualChannel);
}

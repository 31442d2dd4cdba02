package com.rallaria.linkbell.sdk.util;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Bounded queue of received audio frames between the stream callback and the playing thread.
 * add() throws IllegalStateException when the queue is full; take() waits for a frame and hands it
 * to onTake(). The last argument of add() reaches onTake() as its last argument.
 */
public abstract class ECAudioFrameQueue {

    private static class AudioFrame {
        byte[] data;
        int payloadType;
        long timeStamp;
        int bps;
    }

    private final ArrayBlockingQueue<AudioFrame> mQueue;

    public ECAudioFrameQueue(int capacity) {
        mQueue = new ArrayBlockingQueue<>(capacity);
    }

    public void add(byte[] data, int payloadType, int frameType, long timeStamp, int bps) {
        AudioFrame frame = new AudioFrame();
        frame.data = data.clone();
        frame.payloadType = payloadType;
        frame.timeStamp = timeStamp;
        frame.bps = bps;
        mQueue.add(frame);
    }

    public boolean take() throws InterruptedException {
        AudioFrame frame = mQueue.take();
        return onTake(frame.data, frame.data.length, frame.payloadType, frame.timeStamp, frame.bps);
    }

    public void clear() {
        mQueue.clear();
    }

    protected abstract boolean onTake(byte[] data, int length, int payloadType, long timeStamp, int bps);
}

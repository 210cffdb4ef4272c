package com.norvevia.app.audio;

/**
 * A fixed number of equal frames, first in, first out. PhoneAudio writes from the thread that
 * enqueues and reads from the stream's thread, so every method locks.
 */
class RingBuffer {
    private final short[][] mFrames;
    private int mFirst;
    private int mCount;

    RingBuffer(int frameSizeInSamples, int frames) {
        mFrames = new short[frames][frameSizeInSamples];
    }

    synchronized void reset() {
        mFirst = 0;
        mCount = 0;
    }

    /**
     * Appends one frame; the caller checks isFull first.
     */
    synchronized void write(short[] data, int offset, int length) {
        System.arraycopy(data, offset, mFrames[(mFirst + mCount) % mFrames.length], 0, length);
        mCount++;
    }

    /**
     * Takes the oldest frame as a new array; the caller checks isEmpty first.
     */
    synchronized short[] read() {
        short[] frame = mFrames[mFirst].clone();
        mFirst = (mFirst + 1) % mFrames.length;
        mCount--;
        return frame;
    }

    synchronized int getFrameCount() {
        return mCount;
    }

    synchronized boolean isFull() {
        return mCount == mFrames.length;
    }

    synchronized boolean isEmpty() {
        return mCount == 0;
    }
}

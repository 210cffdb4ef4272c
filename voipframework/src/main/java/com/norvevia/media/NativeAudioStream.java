/*
 * Streams 16-bit mono PCM between the device and an AudioStreamCallback. startStreaming opens an
 * AudioRecord and an AudioTrack, then starts two threads. The capture thread passes each whole
 * frame it reads to onCapureFrame. The playback thread takes the frames that write queued, plays
 * them and calls onPlaybackFinished after each one. The two volatile thread fields are the only
 * stop signal: stopStreaming clears them, and each thread then sees it is no longer current and
 * releases its own recorder or track. setCallback comes before startStreaming, since both threads
 * call the callback.
 */
package com.norvevia.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The device's microphone and speaker through android.media: an AudioRecord read frame by frame
 * on a capture thread, and an AudioTrack written frame by frame on a playback thread, which
 * reports each played frame with onPlaybackFinished.
 */
public class NativeAudioStream implements IAudioStream {
    /**
     * One shared instance: getInstance creates it on the first call, and every later caller gets
     * the same stream and its state.
     */
    private static NativeAudioStream mInstance = null;

    public static NativeAudioStream getInstance() {
        if (mInstance == null) {
            mInstance = new NativeAudioStream();
        }
        return mInstance;
    }

    private AudioStreamCallback mCallback;
    private boolean mEchoCancellationOn;
    private AcousticEchoCanceler mEchoCanceler;
    /**
     * Unbounded, so write never blocks; frames wait here until the playback thread takes them.
     */
    private final BlockingQueue<short[]> mPlaybackQueue = new LinkedBlockingQueue<>();
    // Each thread runs while it is still the stream's own, so a stop needs no wait.
    private volatile Thread mCaptureThread;
    /**
     * This field is also the running flag that write checks.
     */
    private volatile Thread mPlaybackThread;

    private NativeAudioStream() {
    }

    @Override
    public void setCallback(AudioStreamCallback callback) {
        mCallback = callback;
    }

    /**
     * The platform's AcousticEchoCanceler sizes its own filter, so these values are not needed.
     */
    @Override
    public void configureEchoCancellation(int sampleRateInMilliHz, int frameSizeInSamples, int filterSizeInSamples,
            int echoBufferNumber) {
    }

    /**
     * Takes effect at the next startStreaming, on devices that have an AcousticEchoCanceler.
     */
    @Override
    public void setEchoCancellationOn(boolean on) {
        mEchoCancellationOn = on;
    }

    @Override
    public void startStreaming(int sampleRateInMilliHz, int frameSizeInSamples, int playerStreamType)
            throws AudioStreamException {
        // Millihertz to hertz, so 8000000 becomes 8000; a 160-sample frame is 320 bytes, at two
        // bytes per sample.
        int sampleRate = sampleRateInMilliHz / 1000;
        int frameSizeInBytes = frameSizeInSamples * 2;
        final AudioRecord record;
        final AudioTrack track;
        try {
            // Each buffer is the larger of one frame and the platform's minimum.
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(frameSizeInBytes,
                    AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
            track = new AudioTrack(playerStreamType, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(frameSizeInBytes,
                    AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)),
                    AudioTrack.MODE_STREAM);
            // Both objects are released before reporting an uninitialized state; this
            // AudioStreamException passes through, since the catch below names only the platform's
            // unchecked exceptions.
            if (record.getState() != AudioRecord.STATE_INITIALIZED || track.getState() != AudioTrack.STATE_INITIALIZED) {
                record.release();
                track.release();
                throw new AudioStreamException("the microphone or the speaker could not be opened");
            }
            record.startRecording();
            track.play();
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new AudioStreamException("audio streaming failed to start: " + e.getMessage());
        }
        // Attached to the recording's session once it runs; when create returns null, the session
        // runs without it.
        if (mEchoCancellationOn && AcousticEchoCanceler.isAvailable()) {
            mEchoCanceler = AcousticEchoCanceler.create(record.getAudioSessionId());
            if (mEchoCanceler != null) {
                mEchoCanceler.setEnabled(true);
            }
        }

        // Without this, frames queued for an earlier session would play at the start of this one.
        mPlaybackQueue.clear();
        mCaptureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                short[] frame = new short[frameSizeInSamples];
                // The loop ends when stopStreaming or a later start replaces this thread, or when
                // a read returns anything but a whole frame. The check falls between reads, so one
                // more read may finish after a stop.
                while (mCaptureThread == Thread.currentThread()
                        && record.read(frame, 0, frameSizeInSamples) == frameSizeInSamples) {
                    // The buffer is reused by the next read, so each callback gets its own copy.
                    mCallback.onCapureFrame(frame.clone());
                }
                record.release();
            }
        }, "NativeAudioStream capture");
        mPlaybackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (mPlaybackThread == Thread.currentThread()) {
                        // Blocks until a frame is queued; the interrupt from stopStreaming ends
                        // this wait.
                        short[] frame = mPlaybackQueue.take();
                        // Samples become little-endian bytes: 160 samples make 320 bytes, and
                        // 0x1234 is stored as 0x34 then 0x12.
                        ByteBuffer bytes = ByteBuffer.allocate(frame.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                        bytes.asShortBuffer().put(frame);
                        track.write(bytes.array(), 0, frame.length * 2);
                        mCallback.onPlaybackFinished();
                    }
                } catch (InterruptedException stopped) {
                    // stopStreaming ends the wait for the next frame.
                }
                // The track is used and released only on this thread, so it is not freed while a
                // write is in progress.
                track.release();
            }
        }, "NativeAudioStream playback");
        mCaptureThread.start();
        mPlaybackThread.start();
    }

    @Override
    public void stopStreaming() throws AudioStreamException {
        // Read before the field is cleared, because the interrupt is what wakes playback from
        // take; capture gets no interrupt and ends after its current read.
        Thread playbackThread = mPlaybackThread;
        mCaptureThread = null;
        mPlaybackThread = null;
        if (playbackThread != null) {
            playbackThread.interrupt();
        }
        if (mEchoCanceler != null) {
            mEchoCanceler.release();
            mEchoCanceler = null;
        }
    }

    /**
     * Queues one frame for the playback thread.
     */
    @Override
    public void write(short[] audioData, int offset, int length) throws AudioStreamException {
        // Null before the first start and after stopStreaming.
        if (mPlaybackThread == null) {
            throw new AudioStreamException("write while audio streaming is stopped");
        }
        // Only audioData[offset, offset + length) is copied, so the caller may reuse its array as
        // soon as this returns.
        short[] frame = new short[length];
        System.arraycopy(audioData, offset, frame, 0, length);
        mPlaybackQueue.add(frame);
    }
}

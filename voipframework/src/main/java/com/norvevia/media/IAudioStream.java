package com.norvevia.media;

/**
 * The device's audio capture and playback, as PhoneAudio drives it. Rates are in millihertz and
 * sizes in 16-bit mono samples.
 */
public interface IAudioStream {

    interface AudioStreamCallback {
        /**
         * One captured frame of the size given to startStreaming.
         */
        void onCapureFrame(short[] audioFrame);

        /**
         * The frame given to write has been played; the next one may follow.
         */
        void onPlaybackFinished();
    }

    void setCallback(AudioStreamCallback callback);

    void configureEchoCancellation(int sampleRateInMilliHz, int frameSizeInSamples, int filterSizeInSamples,
            int echoBufferNumber);

    void setEchoCancellationOn(boolean on);

    void startStreaming(int sampleRateInMilliHz, int frameSizeInSamples, int playerStreamType)
            throws AudioStreamException;

    void stopStreaming() throws AudioStreamException;

    void write(short[] audioData, int offset, int length) throws AudioStreamException;
}

/*
 * Checks that NativeAudioStream reports its failures as AudioStreamException: a start with a
 * negative rate, and a write before any start or after a stop.
 */
package com.norvevia.media;

import static org.junit.Assert.assertThrows;

import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAudioStreamTest {

    @Test
    public void aStreamThatCanNotStartOrIsStoppedThrows() throws Exception {
        NativeAudioStream stream = NativeAudioStream.getInstance();
        stream.setCallback(new IAudioStream.AudioStreamCallback() {
            @Override
            public void onCapureFrame(short[] audioFrame) {
            }

            @Override
            public void onPlaybackFinished() {
            }
        });
        // The callback is set first, since both streaming threads call it.
        assertThrows(AudioStreamException.class, () -> stream.startStreaming(-8000000, 160, AudioManager.STREAM_VOICE_CALL));
        assertThrows(AudioStreamException.class, () -> stream.write(new short[160], 0, 160));
        // A valid start and stop leave the singleton stopped, so the next write must throw.
        stream.startStreaming(8000000, 160, AudioManager.STREAM_VOICE_CALL);
        stream.stopStreaming();
        assertThrows(AudioStreamException.class, () -> stream.write(new short[160], 0, 160));
    }
}

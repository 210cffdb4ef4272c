/*
 * Drives PhoneAudio over the real NativeAudioStream under Robolectric. Host's microphone plays a
 * known tone, and a ShadowAudioTrack listener collects every byte the speaker plays. Each test
 * checks one path end to end: frames captured and played in order and copied to captor files,
 * noise sent in place of a muted microphone, the speakerphone following a wired headset, and each
 * tone clip played from its start every time.
 */
package com.norvevia.app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.norvevia.Wait;
import com.norvevia.example.Host;
import com.norvevia.media.NativeAudioStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class PhoneAudioTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the capture thread and read by the test thread.
     */
    private final List<short[]> recorded = new CopyOnWriteArrayList<>();
    /**
     * Little-endian bytes from every AudioTrack write, from any track.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.write(data, 0,
            data.length);
    private PhoneAudio audio;

    @Before
    public void setUp() {
        Host.microphone();
        // The listener is static, so tearDown removes it to keep it out of later tests.
        ShadowAudioTrack.addAudioDataListener(speaker);
        audio = new PhoneAudio(NativeAudioStream.getInstance(), new PhoneAudio.Callbacks() {
            @Override
            public void onAudioRecorded(short[] audioFrame) {
                recorded.add(audioFrame);
            }

            @Override
            public void onAudioPlayed(short[] audioFrame) {
            }
        });
        // The frames that follow hold 160 samples each, as the first test asserts.
        audio.initial(context, 8000, 320, 20);
    }

    @After
    public void tearDown() {
        audio.stopSession();
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    @Test
    public void sessionCapturesAndPlaysFrameByFrame() throws Exception {
        File capturedFile = folder.newFile();
        File playedFile = folder.newFile();
        audio.openRecordedSamplesCaptor(capturedFile);
        audio.openPlaybackSamplesCaptor(playedFile);
        audio.startSession();
        // Frame 1 starts at tone sample 160, which shows the frames are consecutive from the
        // microphone's first sample, with none dropped.
        Wait.until(() -> recorded.size() >= 3);
        assertEquals(160, recorded.get(0).length);
        assertEquals(Host.tone(160), recorded.get(1)[0]);

        // 250 + 250 + 140 samples are four whole frames, played in order; the first 250 start at 10.
        short[] remote = new short[640];
        for (int i = 0; i < remote.length; i++) {
            remote[i] = (short) (1000 + i);
        }
        short[] shifted = new short[260];
        System.arraycopy(remote, 0, shifted, 10, 250);
        audio.playbackEnqueue(shifted, 10, 250);
        audio.playbackEnqueue(Arrays.copyOfRange(remote, 250, 500));
        audio.playbackEnqueue(Arrays.copyOfRange(remote, 500, 640), 0, 140);
        // 640 samples are 1280 bytes, and played() halves the byte count.
        Wait.until(() -> played().length >= 640);
        audio.stopSession();
        audio.closeCaptor();
        // An exact match means the speaker got only these samples, in order, with no padding or
        // silence around them.
        assertArrayEquals(remote, played());
        // A frame queued after stopSession must not reach the speaker; 100 ms is five times the 20
        // ms a 160-sample frame lasts at 8000 Hz.
        audio.playbackEnqueue(remote);
        Wait.sleep(100);
        assertEquals(640, played().length);

        // The playback captor holds exactly the samples played, in the same little-endian form.
        assertArrayEquals(remote, samples(Files.readAllBytes(playedFile.toPath())));
        short[] captured = samples(Files.readAllBytes(capturedFile.toPath()));
        // At least the three frames waited for; more may arrive before the stop.
        assertTrue(captured.length >= 480);
        // The capture file holds the recorded frames in order, so frame 1 is samples 160 to 319.
        assertArrayEquals(recorded.get(1), Arrays.copyOfRange(captured, 160, 320));
    }

    @Test
    public void mutedMicrophoneSendsNoiseInstead() {
        audio.startSession();
        audio.setMicrophoneMute(true);
        assertTrue(audio.isMicrophoneMute());
        // Lets frames captured before the mute reach the callback before the list is cleared.
        Wait.sleep(100);
        recorded.clear();
        Wait.until(() -> recorded.size() >= 2);
        for (short[] frame : recorded) {
            assertEquals(160, frame.length);
            for (short sample : frame) {
                // The tone swings up to 8000, so staying within plus or minus 5 shows the
                // microphone's signal was replaced.
                assertTrue("noise sample " + sample, sample >= -5 && sample <= 5);
            }
        }
    }

    @Test
    public void speakerFollowsTheWiredHeadset() {
        audio.startSession();
        audio.setSpeakerphoneOn(true);
        assertTrue(audio.isSpeakerphoneOn());
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // The broadcast is delivered on the main looper, and idling it runs any registered
        // receiver before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        // State 1, plugged in, turns the speaker off; state 0 turns it back on.
        assertFalse(audio.isSpeakerphoneOn());
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void eachToneStartsStopsAndStartsAgain() throws Exception {
        // starts[i] is expected to play the asset clips[i].
        String[] clips = {"dial_waiting_8000Hz.pcm", "phoneAudio_ringbacktone_8000Hz.pcm", "remote_busy_8000Hz.pcm",
                "remote_offline_8000Hz.pcm"};
        Runnable[] starts = {audio::startDialWaitingTips, audio::startRingBackTone, audio::startRemoteBusyTips,
                audio::startRemoteOfflineTips};
        for (int tone = 0; tone < clips.length; tone++) {
            byte[] clip;
            try (InputStream in = context.getAssets().open(clips[tone])) {
                clip = in.readAllBytes();
            }
            // Each tone plays twice, so a tone restarted after a stop must again play from the
            // clip's start.
            for (int time = 0; time < 2; time++) {
                played.reset();
                starts[tone].run();
                // played() counts samples, two bytes each, against the clip's byte length.
                Wait.until(() -> played().length * 2 >= clip.length);
                // This one stop call ends each of the four tones.
                audio.stopRingBackTone();
                // Only the first clip.length bytes are compared, since more may be played before
                // the stop.
                assertArrayEquals(clips[tone] + " time " + time, clip, Arrays.copyOf(played.toByteArray(), clip.length));
            }
        }
    }

    private short[] played() {
        return samples(played.toByteArray());
    }

    private static short[] samples(byte[] bytes) {
        // An odd trailing byte is dropped.
        short[] samples = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }
}

/*
 * Exercises the VOIP singleton's media paths under Robolectric, with Host's camera, microphone and
 * screen, and checks what comes out: frames drawn on the remote surface, audio played back, and an
 * MP4 read back with jcodec. Camera frames are handled within cameraFrame, so frame counts are
 * asserted right after it. Audio runs on the library's threads, so those checks go through Wait.
 * Every test starts logged in with a new session and ends with hangUp and logout, because the
 * singleton keeps its state between tests.
 */
package com.norvevia.voipframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.SurfaceView;

import com.norvevia.Wait;
import com.norvevia.example.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class VOIPMediaTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final VOIP voip = VOIP.sharedInstance();
    /**
     * A 320 by 240 landscape frame, green on top and magenta below.
     */
    private final byte[] picture = Host.greenOverMagenta(320, 240);
    private Host.Screen screen;
    private VOIPSessionInfo session;

    @Before
    public void setUp() {
        voip.login("sip.example", "alice", "secret");
        session = voip.createNewSession();
        screen = new Host.Screen(context, 240, 320);
        Host.addCamera();
        voip.setLocalView(new SurfaceView(context));
        voip.setRemoteView(screen);
        screen.show();
    }

    @After
    public void tearDown() {
        voip.hangUp(session);
        voip.logout();
    }

    /** The camera's 320x240 frame is turned upright: magenta on the left, green on the right. */
    @Test
    public void cameraFramesComeOutOfTheRemoteSurface() {
        voip.call(session, "bob");
        voip.startPlayVideo();
        voip.startRecordVideo();
        Host.cameraFrame(picture);
        Host.cameraFrame(picture);
        // One draw for each camera frame.
        assertEquals(2, screen.framesShown);
        assertColor(Color.MAGENTA, screen.bitmap.getPixel(40, 160));
        assertColor(Color.GREEN, screen.bitmap.getPixel(200, 160));

        voip.hold(session);
        Host.cameraFrame(picture);
        // While held, a frame still reaches the camera but nothing is drawn.
        assertEquals(2, screen.framesShown);
        voip.unhold(session);
        Host.cameraFrame(picture);
        assertEquals(3, screen.framesShown);
        voip.hangUp(session);
        Host.cameraFrame(picture);
        assertEquals("no call, no video", 3, screen.framesShown);
        voip.stopRecordVideo();
        voip.stopPlayVideo();
    }

    @Test
    public void recordingVideoWithNoCameraFails() {
        // Removes the camera that setUp added.
        ShadowCamera.clearCameraInfo();
        voip.call(session, "bob");
        assertFalse(voip.startRecordVideo());
        voip.stopRecordVideo();
    }

    @Test
    public void microphoneComesOutOfTheSpeakerUntilMuted() {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(speaker);
        Host.microphone();
        voip.call(session, "bob");
        voip.startAudioPlayAndRec(context);
        // 3200 bytes are 1600 samples, 200 ms at 8000 Hz.
        Wait.until(() -> played.size() >= 3200);

        short[] samples = samples(played.toByteArray(), 0, 1600);
        for (int n = 0; n < samples.length; n++) {
            // Played sample n must match microphone sample n with no delay. The tolerance grows
            // with the tone: 16 + 8000 / 32 = 266 at its peak, and 16 at a zero crossing.
            assertTrue(n + ": " + samples[n], Math.abs(samples[n] - Host.tone(n)) <= 16 + Math.abs(Host.tone(n)) / 32);
        }

        voip.setAudioRecordMute(true);
        // Time for audio captured before the mute to play out, so the samples checked next all
        // come from after it.
        Wait.sleep(200);
        int heard = played.size();
        // heard is a byte count and serves as a byte offset; of the 640 bytes waited for, the
        // first 320 samples are checked.
        Wait.until(() -> played.size() >= heard + 640);
        for (short sample : samples(played.toByteArray(), heard, 320)) {
            // The tone reaches 8000, so samples within 16 show the microphone is no longer heard.
            assertTrue("noise " + sample, Math.abs(sample) <= 16);
        }

        // Once playback is muted and 200 ms have passed for it to settle, nothing may reach the
        // speaker for 300 ms.
        voip.setAudoiPlayMute(true);
        Wait.sleep(200);
        int heardBeforeMute = played.size();
        Wait.sleep(300);
        assertEquals(heardBeforeMute, played.size());
        voip.stopAudioPlayAndRec();
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    @Test
    public void recordingLeavesAnMp4OfTheFramesReceived() throws Exception {
        File mp4 = new File(folder.getRoot(), "call.mp4");
        // Recording is refused before any call.
        assertEquals(VOIP.VOIPSubEvents.VOIP_INVALID_STATE, voip.startRecordLiveViewToMP4(session, mp4.getPath()));
        voip.call(session, "bob");
        // A path in a directory that does not exist cannot be opened.
        assertEquals(VOIP.VOIPSubEvents.VOIP_ERROR_OCCUR,
                voip.startRecordLiveViewToMP4(session, new File(folder.getRoot(), "no/such/dir.mp4").getPath()));
        voip.startPlayVideo();
        voip.startRecordVideo();
        assertEquals(0, voip.startRecordLiveViewToMP4(session, mp4.getPath()));
        for (int i = 0; i < 3; i++) {
            Host.cameraFrame(picture);
        }
        assertEquals(0, voip.stopRecordLiveViewToMP4(session));
        // This frame arrives after the stop and must not be in the file.
        Host.cameraFrame(picture);
        voip.stopRecordVideo();
        voip.stopPlayVideo();

        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(mp4));
        int frames = 0;
        for (Picture frame; (frame = grab.getNativeFrame()) != null; frames++) {
            // Stored upright at the screen's 240 by 320, not at the camera's 320 by 240.
            assertEquals(240, frame.getCroppedWidth());
            assertEquals(320, frame.getCroppedHeight());
        }
        assertEquals(3, frames);
    }

    private static short[] samples(byte[] bytes, int from, int count) {
        short[] samples = new short[count];
        // from is a byte offset, and count is a number of samples of two bytes each.
        ByteBuffer.wrap(bytes, from, count * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    private static void assertColor(int expected, int pixel) {
        String message = Integer.toHexString(pixel);
        // Each channel must be within 40 of the expected colour; the pixel in hex is the failure
        // message.
        assertTrue(message, Math.abs(Color.red(expected) - Color.red(pixel)) < 40);
        assertTrue(message, Math.abs(Color.green(expected) - Color.green(pixel)) < 40);
        assertTrue(message, Math.abs(Color.blue(expected) - Color.blue(pixel)) < 40);
    }
}

/*
 * Prints rather than asserts: each call's return value and each listener event goes to standard
 * output, so the run reads as a log of one account's session. The test reaches the library only
 * through the VOIP singleton, while Robolectric's shadows, set up through Host, play the device's
 * microphone, camera and screen, and a speaker listener counts the samples played. The calls
 * follow one order: login before calling, views set and the screen shown before video starts, MP4
 * recording opened before frames arrive, and media stopped before hanging up.
 */
package com.norvevia.example;

import android.content.Context;

import com.norvevia.voipframework.RegisterInfo;
import com.norvevia.voipframework.VOIP;
import com.norvevia.voipframework.VOIPCallbacks;
import com.norvevia.voipframework.VOIPSessionInfo;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * An app's use of norvevia, run on Robolectric as its host: log in, call with video and audio,
 * record the call to MP4, hold, hang up, take a call that arrives, log out. Host does the
 * device's part; everything else goes through the library's public API.
 */
@RunWith(RobolectricTestRunner.class)
public class NorveviaExample {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Host.microphone();
        Host.addCamera();
        AtomicLong samplesPlayed = new AtomicLong();
        // Each write delivers 16-bit samples as bytes, so the byte count halves to a sample count.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> samplesPlayed.addAndGet(data.length / 2));

        VOIP voip = VOIP.sharedInstance();
        System.out.println("initialize: " + voip.initialize());
        // The listeners only print, so the output shows which events the library raises and in
        // what order.
        voip.addOnLoginListener(new VOIPCallbacks.OnLoginListener() {
            @Override
            public void onLogining(RegisterInfo info) {
                print("onLogining", info);
            }

            @Override
            public void onLoginSuccess(RegisterInfo info) {
                print("onLoginSuccess", info);
            }

            @Override
            public void onLogoutDone(RegisterInfo info) {
                print("onLogoutDone", info);
            }
        });
        voip.addOnVOIPSessionListener(new VOIPCallbacks.OnVOIPSessionListener() {
            @Override
            public void onOutgoing(VOIPSessionInfo info) {
                print("onOutgoing", info);
            }

            @Override
            public void onRinging(VOIPSessionInfo info) {
                print("onRinging", info);
            }

            @Override
            public void onIncoming(VOIPSessionInfo info) {
                print("onIncoming", info);
            }

            @Override
            public void onAnswer(VOIPSessionInfo info) {
                print("onAnswer", info);
            }

            @Override
            public void onTerminated(VOIPSessionInfo info) {
                print("onTerminated", info);
            }
        });

        System.out.println("login: " + voip.login("sip.norvevia.example", "alice", "secret"));
        voip.setUserProfile("Alice", "https://photos.norvevia.example/alice.png");

        VOIPSessionInfo call = voip.createNewSession();
        System.out.println("call bob: " + voip.call(call, "bob"));
        // A portrait 240 by 320 surface, while the camera frames below are 320 by 240 and are
        // drawn turned upright on it.
        Host.Screen screen = new Host.Screen(app, 240, 320);
        voip.setLocalView(new android.view.SurfaceView(app));
        voip.setRemoteView(screen);
        // The surface reports its size before video starts.
        screen.show();
        voip.startPlayVideo();
        voip.startRecordVideo();
        voip.startAudioPlayAndRec(app);

        File mp4 = File.createTempFile("call", ".mp4");
        // Opened before the camera frames, so those frames are the ones recorded; 0 means success.
        System.out.println("startRecordLiveViewToMP4: " + voip.startRecordLiveViewToMP4(call, mp4.getPath()));
        byte[] picture = Host.greenOverMagenta(320, 240);
        // Each call delivers one preview frame, synchronously, through the camera the library
        // opened.
        for (int i = 0; i < 5; i++) {
            Host.cameraFrame(picture);
        }
        System.out.println("stopRecordLiveViewToMP4: " + voip.stopRecordLiveViewToMP4(call) + ", " + mp4.length()
                + " bytes in " + mp4);
        // x 40 lies in the left half and x 200 in the right, where the upright picture is magenta
        // and green.
        System.out.printf("remote surface: %d frames drawn, %dx%d, pixel (40,160) #%08x, pixel (200,160) #%08x%n",
                screen.framesShown, screen.bitmap.getWidth(), screen.bitmap.getHeight(),
                screen.bitmap.getPixel(40, 160), screen.bitmap.getPixel(200, 160));

        System.out.println("hold: " + voip.hold(call));
        // A frame sent while held is not drawn, so this count is unchanged; after unhold the next
        // frame adds one.
        Host.cameraFrame(picture);
        System.out.println("frames drawn while held: " + screen.framesShown);
        System.out.println("unhold: " + voip.unhold(call));
        Host.cameraFrame(picture);
        System.out.println("frames drawn after unhold: " + screen.framesShown);

        // Gives the capture and playback threads half a second, so some call audio has been
        // played.
        Thread.sleep(500);
        System.out.println("samples played from the call: " + samplesPlayed.get());
        // Media stops in the reverse order of its start, before hangUp.
        voip.stopAudioPlayAndRec();
        voip.stopRecordVideo();
        voip.stopPlayVideo();
        System.out.println("hangUp: " + voip.hangUp(call));

        VOIPSessionInfo incoming = voip.createNewSession();
        // An incoming call arriving by notification, with the caller and a JSON payload of its id,
        // name and photo; answer then takes it.
        System.out.println("wakeupWithNotification: " + voip.wakeupWithNotification(incoming, "carol",
                "{\"peerId\":\"carol\",\"name\":\"Carol\",\"photo\":\"https://photos.norvevia.example/carol.png\"}"));
        System.out.println("answer: " + voip.answer(incoming));
        System.out.println("hangUp: " + voip.hangUp(incoming));

        System.out.println("logout: " + voip.logout());
        // After logout a call returns an error code, which getErrorMsg turns into text.
        int error = voip.call(voip.createNewSession(), "bob");
        System.out.println("call bob while logged out: " + error + " (" + voip.getErrorMsg(error) + ")");
    }

    private static void print(String event, RegisterInfo info) {
        System.out.println(event + ": peerId=" + info.peerId + " message=" + info.message + " errorNo=" + info.errorNo);
    }

    private static void print(String event, VOIPSessionInfo info) {
        System.out.println(event + ": timestamp=" + info.timestamp + " peerId=" + info.peerId + " localId="
                + info.localId + " sessionId=" + info.sessionId + " line=" + info.line + " name=" + info.name);
    }
}

package com.norvevia.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.norvevia.voipframework.MediaModel;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part when norvevia runs under Robolectric: what a device gives an app, its screen,
 * its camera and its microphone. Everything else goes through the library.
 */
public final class Host {

    private Host() {
    }

    /**
     * A SurfaceView whose surface is a bitmap, as the device's screen would show it.
     */
    public static class Screen extends SurfaceView {
        public final Bitmap bitmap;
        public volatile int framesShown;
        private final ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(bitmap);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                framesShown++;
            }
        };

        public Screen(Context context, int width, int height) {
            super(context);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        @Override
        public SurfaceHolder getHolder() {
            return holder;
        }

        /**
         * The surface comes up and reports its size, as it does once the view is laid out.
         */
        public void show() {
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    /**
     * The device's one camera, facing front.
     */
    public static void addCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * The camera that the library opened delivers one preview frame.
     */
    public static void cameraFrame(byte[] nv21) {
        Camera camera = ReflectionHelpers.getField(MediaModel.sharedInstance(), "camera");
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /**
     * An NV21 camera frame, green in its top half and magenta below (JFIF's YCbCr). Their red and
     * blue are equal, as Robolectric's Bitmap takes ARGB_8888 buffers as B, G, R, A where a device
     * takes R, G, B, A (robolectric issue 8372).
     */
    public static byte[] greenOverMagenta(int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            boolean green = y < height / 2;
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (byte) (green ? 150 : 105);
                if (y % 2 == 0 && x % 2 == 0) {
                    int at = width * height + (y / 2) * width + x;
                    frame[at] = (byte) (green ? 21 : 235);
                    frame[at + 1] = (byte) (green ? 44 : 212);
                }
            }
        }
        return frame;
    }

    /**
     * The microphone hears a 500 Hz tone at 8000 Hz, in real time.
     */
    public static void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long heard;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = tone(heard++);
                }
                try {
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /**
     * Sample n of the microphone's tone.
     */
    public static short tone(long n) {
        return (short) (8000 * Math.sin(2 * Math.PI * 500 * n / 8000));
    }
}

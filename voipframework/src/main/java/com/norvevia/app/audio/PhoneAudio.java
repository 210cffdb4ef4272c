/*
 * Runs the audio side of a VoIP call on Android. It switches the AudioManager mode, speakerphone,
 * mute and Bluetooth SCO settings and later restores them, plays call-progress tones from 8000 Hz
 * 16-bit PCM assets, and links an IAudioStream to the caller. initial must run first: it sets the
 * mode, builds the playback ring buffer, and gives the stream its capture/playback callback and
 * its echo-cancellation setup. startSession starts streaming and a headset receiver.
 * playbackEnqueue cuts incoming samples into whole frames in the ring buffer, the first frame is
 * sent at once, and each onPlaybackFinished callback sends the next, so the stream's completion
 * callbacks drive the pace of playback. openVoIPAudioSettings saves the previous settings in
 * shared fields that recoverAudioSettings puts back, so each restore undoes only the most recent
 * open.
 */
package com.norvevia.app.audio;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.norvevia.media.AudioStreamException;
import com.norvevia.media.IAudioStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;

public class PhoneAudio {
    public String VERSION_2 = "1.0.4.8";
    public String COMPILE_DATE = "2019/01/18 14:13";

    private static final String TAG = "PhoneAudio";
    private static final boolean DEBUG = false;
    private static final boolean HANDLE_BLUETOOTH = false;
    /**
     * The body is empty, so every trace call in this class produces no output; only the message
     * string is built.
     */
    private static void trace(String msg) {
    }

    /**
     * Prefixes each message with the calling thread's id, e.g. "(12) startSession", which
     * separates calls made on the stream's callback thread from those made on the caller's thread.
     */
    private static void logInfo(String msg) {
        Log.i(TAG ,"(" + Thread.currentThread().getId() + ") " + msg);
    }

    /**
     * 320 bytes of 16-bit mono is 160 samples, which is 20 ms at the 8000 Hz default rate.
     */
    public static final int DEFAULT_FRAME_SIZE_IN_BYTES = 320;
    public static final int DEFAULT_JITTER_SIZE_IN_FRAMES = 5;
    public static final int DEFAULT_SAMPLE_RATE = 8000;
    /**
     * At the defaults, 30 frames of 20 ms let the playback ring buffer hold up to 600 ms of audio.
     */
    public static final int DEFAULT_BUFFER_SIZE_FRAMES = 30;

    /**
     * Passed unchanged to configureEchoCancellation; the filter length below is scaled to the
     * sample rate by getFilterSizeInSamples.
     */
    private static final int ECHO_BUFFER_NUMBER = 500;
    private static final int FILTER_SIZE_IN_SAMPLES_FOR_8000_HZ = 2048;

    private Context mContext;
    // 저희는 모든 경우에 전용모드를 사용합니다.
    private int SampleRate = DEFAULT_SAMPLE_RATE;
    private AudioManager mAudioManager;

    // 플레이백 버퍼의 크기. 샘플 프레임 개수 단위.
    private int mJitterSizeInSamples = DEFAULT_JITTER_SIZE_IN_FRAMES;

    private int mFrameSizeInBytes = DEFAULT_FRAME_SIZE_IN_BYTES;

    private int mPlaybackBufferFrames = DEFAULT_BUFFER_SIZE_FRAMES;
    // 전용모드를 사용하니까 복원을 위해 기존 설정값을 기억하고있다.
    private int oldMode;
    /**
     * Set by startSession and used by the headset receiver when it reapplies settings for a wired
     * headset.
     */
    private int currentMode;
    /**
     * The old* fields hold whatever the last openVoIPAudioSettings call found, and the current*
     * fields hold the user's last choices, which are applied on each open.
     */
    private boolean oldSpeakerphoneOn;
    private boolean currentSpeakerphoneOn;
    private boolean oldMicrophoneMute;
    private boolean currentMicrophoneMute;
    private boolean oldBluetoothScoOn;
    /**
     * Holds whole frames of frameSizeInSamples samples, up to mPlaybackBufferFrames of them; it is
     * created only in initial.
     */
    private RingBuffer mPlayerBuffer;
    private Callbacks mCallback;
    // ringbacktone 관련 변수들
    private Thread RingBackToneThread = null;
    // 리모트용 녹음 및 플레이백 처리.
    private IAudioStream mAudioStream;
    /**
     * Read without the lock as a quick check, then checked again under mAudioStreamLock before any
     * state changes.
     */
    private boolean mIsAudioStreaming = false;
    private final Object mAudioStreamLock = new Object();
    /**
     * True while no frame is out at the stream; the next enqueue that leaves a frame in the buffer
     * must then start playback itself.
     */
    private boolean mIsWaitingForPlayback;
    private OnPlaybackListener mOnPlaybackListener;


    // for debug
    private OutputStream outRecordedSamples = null;
    private OutputStream outPlaybackSamples = null;

    /**
     * Only stores its arguments; initial must be called before any audio, tone or session method.
     */
    public PhoneAudio(IAudioStream audioStream, Callbacks callbacks) {
        Log.i(TAG, "PhoneAudio <init> : Version:" + VERSION_2 + " Compile Date: " + COMPILE_DATE);
        mCallback = callbacks;
        mAudioStream = audioStream;

    }

    /**
     * Derives the frame length in samples from the 16-bit byte size (320 bytes gives 160 samples)
     * and passes the rate in millihertz (8000 Hz becomes 8,000,000), which is the unit
     * startSession also uses.
     */
    public void initial(Context context, int sampleRate, int frameSizeInBytes, int playbackBufferFrames) {
        Log.i("Orla", "getFilterSizeInSamples() = " + getFilterSizeInSamples());
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        SampleRate = sampleRate;

        mFrameSizeInBytes = frameSizeInBytes;
        mPlaybackBufferFrames = playbackBufferFrames;
        int frameSizeInSamples = frameSizeInBytes/2;
        // Replaces any earlier buffer, so calling initial again drops queued playback frames.
        mPlayerBuffer = new RingBuffer(frameSizeInSamples, mPlaybackBufferFrames);

        int sampleRateInMilliHz = sampleRate * 1000;
        // Registers the callback that carries captured frames and the playback-finished events
        // that pull each next frame.
        mAudioStream.setCallback(mOnAudioStreamCallbackForRecordAndPlayback);
        mAudioStream.configureEchoCancellation(
                sampleRateInMilliHz,
                frameSizeInSamples, // 160 samples
                getFilterSizeInSamples(),
                ECHO_BUFFER_NUMBER);
    }

    /**
     * Integer division makes the scale factor a whole number: 16000 Hz gives 2048 * 2 = 4096,
     * 11025 Hz gives 11025 / 8000 = 1 and so 2048, and any rate below 8000 gives 0.
     */
    private int getFilterSizeInSamples() {
        // 8000Hz 기준 필터 크기를 현재 샘플레이트에 맞게 늘린다.
        return FILTER_SIZE_IN_SAMPLES_FOR_8000_HZ * ( SampleRate / DEFAULT_SAMPLE_RATE);
    }


    public void initial(Context context) {
        initial(context, DEFAULT_SAMPLE_RATE, DEFAULT_FRAME_SIZE_IN_BYTES, DEFAULT_BUFFER_SIZE_FRAMES);
    }


    public AudioManager getAudioManager() {
        return mAudioManager;
    }

    /**
     * Guarded by the tone thread, so it does nothing while a streamed tone is running; the clip
     * plays once and the thread then releases the track.
     */
    public void startDialWaitingTips(int mode) {
        if (RingBackToneThread != null) return;

        byte[] ringbacktoneData = null;
        RingBackTonePlaying = true;
        try {
            int ringbacktoneSizeInBytes;
            AssetManager assetManager = mContext.getAssets();
            InputStream is = assetManager.open("dial_waiting_8000Hz.pcm");
            // The whole asset is read with one read call into an array sized by available().
            ringbacktoneSizeInBytes = is.available();
            ringbacktoneData = new byte[ringbacktoneSizeInBytes];
            is.read(ringbacktoneData);
            is.close();
        } catch (IOException ignored) {

        }
        if (ringbacktoneData == null) {
            Log.e(TAG, "ringbacktone isn't availible. it cannot be played.");
            return;
        }
        // Saves the current audio settings into the old* fields before switching; stopRingBackTone
        // restores them.
        openVoIPAudioSettings(mode);

        int PLAY_FREQ = 8000;
        int PLAY_CHAN_FORMAT = AudioFormat.CHANNEL_OUT_MONO;
        int PLAY_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
        // In MODE_STREAM the write in the thread blocks until all the data is queued, so the
        // buffer only needs the platform minimum.
        int PLAY_BUFLEN = AudioTrack.getMinBufferSize(PLAY_FREQ, PLAY_CHAN_FORMAT, PLAY_ENCODING);
        final byte [] audioData = ringbacktoneData;
        AudioTrackTone = new AudioTrack(
                AudioManager.STREAM_VOICE_CALL,
                PLAY_FREQ,
                PLAY_CHAN_FORMAT,
                PLAY_ENCODING,
                PLAY_BUFLEN,
                AudioTrack.MODE_STREAM
        );

        RingBackToneThread = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioTrackTone.play();
                AudioTrackTone.write(audioData, 0, audioData.length);
                AudioTrackTone.release();
            }
        });
        RingBackToneThread.start();
    }

    /**
     * Reads a whole asset in one call sized by available(), turns an IOException into a
     * RuntimeException, and closes the stream in finally whether or not the read succeeds.
     */
    private byte [] loadAssetsFile(String fileName) {
        InputStream is = null;
        try {
            AssetManager assetManager = mContext.getAssets();
            is = assetManager.open(fileName);
            int size = is.available();
            final byte [] result = new byte [size];
            is.read(result);
            return result;
        } catch (IOException ex) {
            throw new RuntimeException("ringbacktone isn't availible. it cannot be played.", ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Guarded by RingBackTonePlaying rather than the thread. No thread is made, so
     * RingBackToneThread stays null and stopRingBackTone has nothing to join.
     */
    public void startRingBackTone(int mode) {
        if (RingBackTonePlaying) return;

        byte[] audioData = loadAssetsFile("phoneAudio_ringbacktone_8000Hz.pcm");
        RingBackTonePlaying = true;
        openVoIPAudioSettings(mode);
        int PLAY_FREQ = 8000;
        int PLAY_CHAN_FORMAT = AudioFormat.CHANNEL_OUT_MONO;
        int PLAY_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
        // MODE_STATIC needs the buffer to hold the whole clip, and the data is written before
        // play.
        int PLAY_BUFLEN = audioData.length;
        int PLAY_MODE = AudioTrack.MODE_STATIC;
        AudioTrackTone = new AudioTrack(
                AudioManager.STREAM_VOICE_CALL,
                PLAY_FREQ,
                PLAY_CHAN_FORMAT,
                PLAY_ENCODING,
                PLAY_BUFLEN,
                PLAY_MODE
        );
        AudioTrackTone.reloadStaticData();
        AudioTrackTone.write(audioData, 0, audioData.length);

        // Loop points count frames, and for mono 16-bit one frame is 2 bytes: a 16000-byte clip
        // gives 8000 frames, one second at 8000 Hz.
        final int numberOfSamples = audioData.length / 2;
        // A loop count of -1 repeats the clip until the track is released by stopRingBackTone.
        AudioTrackTone.setLoopPoints(0, numberOfSamples, -1);
        AudioTrackTone.play();
    }

    /**
     * Shared by every tone method and stopRingBackTone, so only one tone at a time has a track.
     */
    private boolean RingBackTonePlaying = false;
    private AudioTrack AudioTrackTone;

    /**
     * isOver is not read. Clearing RingBackTonePlaying also ends the write loops of the busy and
     * offline tone threads after their current write; the tone thread is waited for, so that it
     * is done with AudioTrackTone and the next tone can start.
     */
    private void stopRingBackTone(boolean isOver) {
        if (!RingBackTonePlaying) return;
        RingBackTonePlaying = false;
        // The track is released before the thread is joined.
        AudioTrackTone.release();
        if (RingBackToneThread != null) {
            try {
                RingBackToneThread.join();
            } catch (InterruptedException ignored) {
            }
            RingBackToneThread = null;
        }
        AudioTrackTone = null;

        // Puts back the settings captured by the openVoIPAudioSettings call of the tone that was
        // started.
        recoverAudioSettings();
    }

    /**
     * Plays the busy clip again and again: each blocking write queues one full copy, and the loop
     * checks RingBackTonePlaying between copies.
     */
    public void startRemoteBusyTips(int mode) {
        if (RingBackToneThread != null) return;

        byte[] ringbacktoneData = null;
        RingBackTonePlaying = true;
        try {
            int ringbacktoneSizeInBytes;
            AssetManager assetManager = mContext.getAssets();
            InputStream is = assetManager.open("remote_busy_8000Hz.pcm");
            ringbacktoneSizeInBytes = is.available();
            ringbacktoneData = new byte[ringbacktoneSizeInBytes];
            is.read(ringbacktoneData);
            is.close();
        } catch (IOException ignored) {

        }
        if (ringbacktoneData == null) {
            Log.e(TAG, "ringbacktone isn't availible. it cannot be played.");
            return;
        }
        openVoIPAudioSettings(mode);

        int PLAY_FREQ = 8000;
        int PLAY_CHAN_FORMAT = AudioFormat.CHANNEL_OUT_MONO;
        int PLAY_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
        int PLAY_BUFLEN = AudioTrack.getMinBufferSize(PLAY_FREQ, PLAY_CHAN_FORMAT, PLAY_ENCODING);
        final byte [] audioData = ringbacktoneData;
        AudioTrackTone = new AudioTrack(
                AudioManager.STREAM_VOICE_CALL,
                PLAY_FREQ,
                PLAY_CHAN_FORMAT,
                PLAY_ENCODING,
                PLAY_BUFLEN,
                AudioTrack.MODE_STREAM
        );

        RingBackToneThread = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioTrackTone.play();
                while (RingBackTonePlaying) {
                    AudioTrackTone.write(audioData, 0, audioData.length);
                }
                AudioTrackTone.release();
            }
        });
        RingBackToneThread.start();
    }

    /**
     * Same loop as the busy tone with the offline clip; it ends when stopRingBackTone clears
     * RingBackTonePlaying.
     */
    public void startRemoteOfflineTips(int mode) {
        if (RingBackToneThread != null) return;

        byte[] ringbacktoneData = null;
        RingBackTonePlaying = true;
        try {
            int ringbacktoneSizeInBytes;
            AssetManager assetManager = mContext.getAssets();
            InputStream is = assetManager.open("remote_offline_8000Hz.pcm");
            ringbacktoneSizeInBytes = is.available();
            ringbacktoneData = new byte[ringbacktoneSizeInBytes];
            is.read(ringbacktoneData);
            is.close();
        } catch (IOException ignored) {

        }
        if (ringbacktoneData == null) {
            Log.e(TAG, "ringbacktone isn't availible. it cannot be played.");
            return;
        }
        openVoIPAudioSettings(mode);

        int PLAY_FREQ = 8000;
        int PLAY_CHAN_FORMAT = AudioFormat.CHANNEL_OUT_MONO;
        int PLAY_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
        int PLAY_BUFLEN = AudioTrack.getMinBufferSize(PLAY_FREQ, PLAY_CHAN_FORMAT, PLAY_ENCODING);
        final byte [] audioData = ringbacktoneData;
        AudioTrackTone = new AudioTrack(
                AudioManager.STREAM_VOICE_CALL,
                PLAY_FREQ,
                PLAY_CHAN_FORMAT,
                PLAY_ENCODING,
                PLAY_BUFLEN,
                AudioTrack.MODE_STREAM
        );

        RingBackToneThread = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioTrackTone.play();
                while (RingBackTonePlaying) {
                    AudioTrackTone.write(audioData, 0, audioData.length);
                }
                AudioTrackTone.release();
            }
        });
        RingBackToneThread.start();
    }

    /**
     * The waiting, busy and offline tones default to MODE_IN_CALL, while the ringback tone
     * defaults to MODE_NORMAL.
     */
    public void startDialWaitingTips() {
        startDialWaitingTips(AudioManager.MODE_IN_CALL);
    }

    public void startRingBackTone() {
        startRingBackTone(AudioManager.MODE_NORMAL);
    }

    public void startRemoteBusyTips() {
        startRemoteBusyTips(AudioManager.MODE_IN_CALL);
    }

    public void startRemoteOfflineTips() {
        startRemoteOfflineTips(AudioManager.MODE_IN_CALL);
    }

    /**
     * The flag passed is not read by the private method.
     */
    public void stopRingBackTone() {
        stopRingBackTone(true);
    }


    /**
     * The double check keeps a second start from registering the receiver twice. On an
     * AudioStreamException the receiver is unregistered again before the RuntimeException is
     * thrown, so a later start can register it cleanly.
     */
    public void startSession(int mode, int playerStreamType) {
        logInfo("startSession");
        if (mIsAudioStreaming) {
            logInfo("startSession >> already start. ignore this call");
            return;
        }
        synchronized (mAudioStreamLock) {
            if (mIsAudioStreaming) {
                logInfo("startSession >> already start. ignore this call 2");
                return;
            }

            currentMode = mode;
            // Routes audio for a headset that is already plugged in, since the receiver only
            // reports later changes.
            setConfigIfHeadsetIsConnected(currentMode);

            // 유/무선 헤드셋이 연결되면 발생하는 이벤트를 받는다.
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            mContext.registerReceiver(headsetReceiver, filter);

            try {
                // Clears frames left from an earlier session and marks playback as waiting, so the
                // first enqueued frame starts it.
                mPlayerBuffer.reset();
                mIsWaitingForPlayback = true;
                // Sized to one frame, because writePlayerRingBuffer keeps fewer than
                // frameSizeInSamples leftover samples there.
                mRemainingPlaybackData = new short[frameSizeInSamples()];
                mRemainingPlaybackDataLength = 0;

                // 녹음 스트리밍 시작.
                int sampleRateInMilliHz = SampleRate * 1000;
                mAudioStream.setEchoCancellationOn(true);
                mAudioStream.startStreaming(sampleRateInMilliHz, frameSizeInSamples(), playerStreamType);

                mIsAudioStreaming = true;
            } catch (AudioStreamException e) {
                mContext.unregisterReceiver(headsetReceiver);
                throw new RuntimeException("unhandled exception", e);
            }
        }
        logInfo("startSession >> success");
    }

    /**
     * Saves and reapplies the settings with the given mode, then turns the speaker off when
     * plugged and on when unplugged, whatever the user chose before.
     */
    private void setConfigWhenWiredHeadsetIsConnected(int currentMode, boolean state) {
        if (mAudioManager == null) {
            return;
        }

        openVoIPAudioSettings(currentMode);
        mAudioManager.setSpeakerphoneOn(!state);
        Log.i(TAG, "setConfigWhenWiredHeadsetIsConnected >> wire headset pluggedState=" + state);
    }

    /**
     * On connect the call goes to SCO with the speaker off; on disconnect SCO stops and the user's
     * last speaker choice from setSpeakerphoneOn comes back.
     */
    private void setConfigWhenBluetoothHeadsetIsConnected(boolean state) {
        if (mAudioManager == null) {
            return;
        }

        if (state) {
            mAudioManager.setSpeakerphoneOn(false);
            mAudioManager.startBluetoothSco();
        } else {
            mAudioManager.setSpeakerphoneOn(currentSpeakerphoneOn);
            mAudioManager.stopBluetoothSco();
        }
        Log.i(TAG, "setConfigWhenBluetoothHeadsetIsConnected >> bluetooth A2dp state=" + state);
    }

    /**
     * Below API 23 a wired headset wins over A2DP. From API 23 on, the output devices are checked
     * in the order the system lists them, and the first wired or Bluetooth match is the only one
     * acted on. If nothing matches, no setting is changed.
     */
    private void setConfigIfHeadsetIsConnected(int currentMode) {
        if (mAudioManager == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (mAudioManager.isWiredHeadsetOn()) {
                Log.i(TAG, "setConfigIfHeadsetIsConnected >> isWiredHeadsetOn = true");
                setConfigWhenWiredHeadsetIsConnected(currentMode, true);
            } else if (mAudioManager.isBluetoothA2dpOn()) {
                Log.i(TAG, "setConfigIfHeadsetIsConnected >> isBluetoothA2dpOn = true");
                setConfigWhenBluetoothHeadsetIsConnected(true);
            }
        } else {
            for (AudioDeviceInfo device : mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                    setConfigWhenWiredHeadsetIsConnected(currentMode, true);
                    break;
                } else if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    setConfigWhenBluetoothHeadsetIsConnected(true);
                    break;
                }
            }
        }
    }

    /**
     * Registered in startSession and unregistered in stopSession, or when startSession fails.
     */
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "headsetReceiver >> action=" + action);

            assert action != null;
            switch (action) {
                case Intent.ACTION_HEADSET_PLUG:
                    // A state of 1 means plugged; any other value, including a missing extra
                    // (default 0), is treated as unplugged.
                    int state = intent.getIntExtra("state", 0);
                    String name = intent.getStringExtra("name");
                    int hasMic = intent.getIntExtra("microphone", 0);
                    boolean plugged = (state == 1);
                    // wire-headset code

                    setConfigWhenWiredHeadsetIsConnected(currentMode, plugged);

                    Log.i(TAG, "headsetReceiver >> wire headset pluggedState=" + state + " name=" + name + " hasMic=" + hasMic);
                    break;
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                    Log.i(TAG, "headsetReceiver >> bluetooth headset's state changed. plugged=" + mAudioManager.isBluetoothA2dpOn());
                    // The key is the same one as BluetoothProfile.EXTRA_STATE; a missing extra
                    // yields -100, which counts as not connected.
                    int bluetoothHeadsetState = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -100);
                    Log.i(TAG, "headsetReceiver >> bluetooth A2dp state=" + bluetoothHeadsetState);
                    boolean plugged2 = (bluetoothHeadsetState == BluetoothA2dp.STATE_CONNECTED);
                    setConfigWhenBluetoothHeadsetIsConnected(plugged2);
                    break;
            }
        }
    };

    /**
     * Each call overwrites the old* fields with the settings in force now, so two opens without a
     * restore in between make the later restore return to the first open's settings. The user's
     * mute and speaker choices are applied, except that an active A2DP route moves the call to SCO
     * with the speaker off.
     */
    private void openVoIPAudioSettings(int mode) {
        oldMode = mAudioManager.getMode();
        oldSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
        oldMicrophoneMute = mAudioManager.isMicrophoneMute();
        oldBluetoothScoOn = mAudioManager.isBluetoothScoOn();

        mAudioManager.setMode(mode);
        mAudioManager.setMicrophoneMute(currentMicrophoneMute);

        if (mAudioManager.isBluetoothA2dpOn()) {
            mAudioManager.startBluetoothSco();
            mAudioManager.setSpeakerphoneOn(false);
        } else {
            mAudioManager.setSpeakerphoneOn(currentSpeakerphoneOn);
        }
    }

    /**
     * Restores mode, mute, speaker and SCO flag from the old* fields and stops SCO if A2DP is on.
     */
    private void recoverAudioSettings() {
        mAudioManager.setMode(oldMode);
        mAudioManager.setMicrophoneMute(oldMicrophoneMute);
        mAudioManager.setSpeakerphoneOn(oldSpeakerphoneOn);
        mAudioManager.setBluetoothScoOn(oldBluetoothScoOn);

        if (mAudioManager.isBluetoothA2dpOn()) {
            mAudioManager.stopBluetoothSco();
        }
    }

    public void startSession() {
        startSession(mode(), AudioManager.STREAM_VOICE_CALL);
    }

    private static final String[] MODE_IN_CALL_MODELS = { "D6503" };
    /**
     * Build.MODEL must equal a listed entry exactly to get MODE_IN_CALL; every other device gets
     * MODE_IN_COMMUNICATION.
     */
    private int mode() {
        for (String modeInCallModel : MODE_IN_CALL_MODELS) {
            if (android.os.Build.MODEL.equals(modeInCallModel)) {
                return AudioManager.MODE_IN_CALL;
            }
        }

        return AudioManager.MODE_IN_COMMUNICATION;
    }

    /**
     * The receiver is unregistered and the flag cleared under the lock, so enqueues that come
     * after this drop their data. If stopStreaming throws, the flag is already false and the
     * settings are not restored.
     */
    public void stopSession() {
        logInfo("stopSession start");
        if (!mIsAudioStreaming) {
            logInfo("stopSession >> is already stopped. ignore this call");
            return;
        }
        synchronized (mAudioStreamLock) {
            if (!mIsAudioStreaming) {
                logInfo("stopSession >> is already stopped. ignore this call 2.");
                return;
            }
            mContext.unregisterReceiver(headsetReceiver);
            mIsAudioStreaming = false;
            try {
                mAudioStream.stopStreaming();
            } catch (AudioStreamException e) {
                throw new RuntimeException("unhandled exception.", e);
            }
            trace("stop >> recover the audio settings.");
            recoverAudioSettings();
            trace("stop >> end");
        }
        logInfo("stopSession >> success.");
    }


    /**
     * Samples are dropped while no session runs. The first frame after a wait is sent here; later
     * frames are sent from onPlaybackFinished.
     */
    public void playbackEnqueue(short[] audioOut, int offset, int length) {
        if (!mIsAudioStreaming) {
            return;
        }
        synchronized (mAudioStreamLock) {
            trace("playbackEnqueue start");
            if (!mIsAudioStreaming) {
                return;
            }
            // 플레이백큐에 받은 데이터를 넣는다.
            writePlayerRingBuffer(audioOut, offset, length);
            if (mIsWaitingForPlayback && mPlayerBuffer.getFrameCount() > 0) {
                trace("start playback audio ");
                mIsWaitingForPlayback = false;
                // 최초 한프레임 플레이백.
                playbackNextFrame();
            }
            trace("playbackEnqueue end");
        }
    }

    /**
     * Converts little-endian 16-bit bytes; an odd length drops the last byte, e.g. 321 bytes give
     * 160 samples.
     */
    public void playbackEnqueue(byte[] audioOut, int offset, int length) {
        playbackEnqueue(toShortArray(audioOut, offset, length));
    }

    private short[] toShortArray(byte[] audioData, int offset, int length) {
        final byte[] audioFrame = new byte[length];
        System.arraycopy(audioData, offset, audioFrame, 0, length);

        ByteBuffer byteBuffer = ByteBuffer.wrap(audioFrame);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        short[] shortSamples = new short[audioFrame.length / 2];
        byteBuffer.asShortBuffer().get(shortSamples);
        return shortSamples;
    }

    /**
     * If the buffer is already full, the whole input is dropped and any saved remainder stays as
     * it is.
     */
    private void writePlayerRingBuffer(short[] audioOut, int offset, int length) {
        if (mPlayerBuffer.isFull()) {
            return;
        }
        // Quick path: nothing is left over and the input is exactly one frame, so it goes in
        // without copying.
        if (mRemainingPlaybackDataLength == 0 && length == frameSizeInSamples()) {
            mPlayerBuffer.write(audioOut, offset, length);
            return;
        }
        short[] frameOut;
        if (mRemainingPlaybackDataLength > 0) {
            // 이전 데이터 + 받은 데이터
            frameOut = new short[mRemainingPlaybackDataLength + length];
            System.arraycopy(mRemainingPlaybackData, 0, frameOut, 0, mRemainingPlaybackDataLength);
            System.arraycopy(audioOut, offset, frameOut, mRemainingPlaybackDataLength, length);
            mRemainingPlaybackDataLength = 0;
        } else {
            // 받은 데이터
            frameOut = new short[length];
            System.arraycopy(audioOut, offset, frameOut, 0, length);
        }
        // With 160-sample frames, a 100-sample remainder plus 250 new samples gives 350: two
        // frames are written and 30 samples are kept for next time.
        final int numberOfFrames = frameOut.length / frameSizeInSamples();
        final int remainingDataLen = frameOut.length % frameSizeInSamples();
        for (int i = 0; i < numberOfFrames; i++) {
            mPlayerBuffer.write(frameOut, i * frameSizeInSamples(), frameSizeInSamples());
            // Once the buffer fills, the rest of the frames and any tail are dropped and the
            // remainder stays empty.
            if (mPlayerBuffer.isFull()) {
                return;
            }
        }
        if (remainingDataLen > 0) {
            System.arraycopy(frameOut, numberOfFrames * frameSizeInSamples(), mRemainingPlaybackData, 0, remainingDataLen);
            mRemainingPlaybackDataLength = remainingDataLen;
        }

    }


    private short[] mRemainingPlaybackData;
    private int mRemainingPlaybackDataLength;
    /**
     * The last frame handed to the stream, passed to OnPlaybackListener when the stream reports
     * that it finished.
     */
    private short[] mPlayedAudioFrame = null;

    /**
     * Callers read only when the buffer holds a frame. The frame is copied to the playback capture
     * file, if one is open, before it is written to the stream; a frame of the wrong length
     * throws.
     */
    private void playbackNextFrame() {
        trace("playbackNextFrame start");
        short[] audioData = mPlayerBuffer.read();
        mPlayedAudioFrame = audioData;
        if (audioData.length != frameSizeInSamples()) {
            throw new RuntimeException("wrong frame size. frameSamples=" + frameSizeInSamples() + " but audioData.length=" + audioData.length);
        }
        try {
            trace("playbackNextFrame 2");
            writeAudio(outPlaybackSamples, audioData);
            trace("playbackNextFrame 3");
            mAudioStream.write(audioData, 0, audioData.length);
            trace("playbackNextFrame 4");
        } catch (AudioStreamException e) {
            throw new RuntimeException("unhandled exception.", e);
        }
        trace("playbackNextFrame start end");
    }

    /**
     * Two bytes per 16-bit sample.
     */
    private int frameSizeInSamples() {
        return mFrameSizeInBytes / 2;
    }

    private void volumeRaise() {
        throw new RuntimeException("unimplemented");
    }

    private void volumeLower() {
        throw new RuntimeException("unimplemented");
    }


    public void playbackEnqueue(short[] audioOut) {
        playbackEnqueue(audioOut, 0, audioOut.length);
    }

    /**
     * Besides applying the choice now, it is stored for later openVoIPAudioSettings calls and for
     * the Bluetooth disconnect path.
     */
    public void setSpeakerphoneOn(boolean speakerOn) {
        currentSpeakerphoneOn = speakerOn;
        mAudioManager.setSpeakerphoneOn(speakerOn);
    }

    /**
     * Returns the system's actual state, which headset routing may have changed, not the stored
     * choice.
     */
    public boolean isSpeakerphoneOn() {
        trace("isSpeakerphoneOn currentSpeakerphoneOn = " + currentSpeakerphoneOn);

        trace("isSpeakerphoneOn mAudioManager.isSpeakerphoneOn() = " + mAudioManager.isSpeakerphoneOn());
        return mAudioManager.isSpeakerphoneOn();
    }

    /**
     * The stored choice is also applied on each openVoIPAudioSettings, and while it is set the
     * capture callback sends noise in place of mic audio.
     */
    public void setMicrophoneMute(boolean muteOn) {
        trace("setMicrophoneMute = " + muteOn);
        currentMicrophoneMute = muteOn;
        mAudioManager.setMicrophoneMute(muteOn);
    }

    public boolean isMicrophoneMute() {
        trace("isMicrophoneMute = " + currentMicrophoneMute);
        trace("isMicrophoneMute = " + mAudioManager.isMicrophoneMute());
        return mAudioManager.isMicrophoneMute();
    }

    /**
     * Does nothing when there is no adapter or it is disabled; exceptions from the AudioManager
     * calls are caught and ignored.
     */
    private void enableBluetooth(boolean bluetoothOn) {
        if (!checkBluetooth()) {
            return;
        }

        boolean isCrash = false;
        if (bluetoothOn) {
            try {
                mAudioManager.setBluetoothScoOn(true);
                mAudioManager.startBluetoothSco();

            } catch (Exception e) {
                isCrash = true;
            }
        } else {
            try {
                mAudioManager.setBluetoothScoOn(false);
                mAudioManager.stopBluetoothSco();
            } catch (Exception e) {
                isCrash = true;
            }
        }
    }

    private boolean checkBluetooth() {
        BluetoothAdapter mBluetoothAdapter = getDefaultBluetoothAdapter();
        if (mBluetoothAdapter == null) {
            return false;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            return false;
        }

        return true;
    }

    /**
     * Static, so the Looper is prepared at most once per process, on the thread of whichever
     * instance calls first.
     */
    private static boolean m_calledLooperAlready = false;

    private BluetoothAdapter getDefaultBluetoothAdapter() {
        if (!m_calledLooperAlready) {

            try {
                // Looper.prepare throws a RuntimeException if the thread already has a Looper; it
                // is printed and ignored.
                Looper.prepare();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            m_calledLooperAlready = true;
        }
        return BluetoothAdapter.getDefaultAdapter();
    }


    // 리모트 버전용 오디오 콜백
    private IAudioStream.AudioStreamCallback mOnAudioStreamCallbackForRecordAndPlayback = new IAudioStream.AudioStreamCallback() {
        @Override
        public void onCapureFrame(short[] audioData) {
            // The capture file gets the real mic frame even when muted, because it is written
            // before the mute check.
            writeAudio(outRecordedSamples, audioData);
            // While muted, a frame of low random noise is sent instead of the captured one.
            if (currentMicrophoneMute) { // 화이트 노이즈를 보낸다.
                mCallback.onAudioRecorded(whiteNoise());
            } else {
                mCallback.onAudioRecorded(audioData);
            }
        }

        // 리모트 버전 오디오 콜백에 포함된 함수
        @Override
        public void onPlaybackFinished() {
            // After reporting the finished frame, either the next frame is sent or, if the buffer
            // is empty, playback is marked as waiting so the next playbackEnqueue restarts it.
            trace("onPlaybackFinished start");
            if (mOnPlaybackListener != null) {
                mOnPlaybackListener.onPlaybackFrame(mPlayedAudioFrame);
            }
            if (!mPlayerBuffer.isEmpty()) {
                trace("onPlaybackFinished >> playbackNextFrame");
                playbackNextFrame();
            } else {
                trace("onPlaybackFinished >> buffer is empty.");
                mIsWaitingForPlayback = true;
            }
            trace("onPlaybackFinished end");
        }
    };

    /**
     * nextInt(10) gives 0 to 9, % 10 leaves that unchanged, and minus 5 gives samples from -5 to
     * 4; a new SecureRandom is made for each sample.
     */
    private short[] whiteNoise() {
        short[] result = new short[(mFrameSizeInBytes)/2];
        for (int i=0; i<result.length; i++) {
            result[i] = (short) (new SecureRandom().nextInt(10)%10-5);
        }
        return result;
    }

    /**
     * onAudioRecorded gets one frame per capture callback, either mic samples or noise when muted.
     */
    public interface Callbacks {
        /**
         * 장치에서 녹음된 오디오 프레임이 pollux 에 전달된다.
         */
        void onAudioRecorded(short[] audioFrame);
        /**
         * 장치에서 플레이된 오디오 프레임이 pollux 에 전달된다.
         */
        void onAudioPlayed(short[] audioFrame);
    }

    /**
     * Captor files hold raw little-endian 16-bit PCM with no header; FileOutputStream truncates an
     * existing file.
     */
    public void openRecordedSamplesCaptor(File file) {
        outRecordedSamples = createOutputStream(file);
    }

    public void openPlaybackSamplesCaptor(File file) {
        outPlaybackSamples = createOutputStream(file);
    }

    /**
     * Closes both captors and sets them to null, which turns writeAudio into a no-op.
     */
    public void closeCaptor() {
        closeIO(outRecordedSamples);
        closeIO(outPlaybackSamples);
        outRecordedSamples = null;
        outPlaybackSamples = null;
    }

    /**
     * Each frame is flushed as it is written, and an IOException is rethrown as a RuntimeException
     * on the calling thread.
     */
    private void writeAudio(OutputStream out, short[] samples) {
        if (out == null) {
            return;
        }

        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        for (short sample : samples) {
            buffer.putShort(sample);
        }

        try {
            out.write(buffer.array());
            out.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A FileNotFoundException becomes a RuntimeException, so the result is never null.
     */
    @NonNull
    private OutputStream createOutputStream(File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        return out;
    }

    private void closeIO(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public int getJitterSize() {
        return mJitterSizeInSamples;
    }

    /**
     * Only stores the value; nothing else in this class reads it.
     */
    public void setJitterSize(int jitterSizeInFrame) {
        mJitterSizeInSamples = jitterSizeInFrame;
    }

    public int getFrameSizeInBytes() {
        return mFrameSizeInBytes;
    }

    public int getFrameSizeInSamples() {
        return frameSizeInSamples();
    }

    /**
     * Package-private. It receives the same array that was just played, not a copy.
     */
    interface OnPlaybackListener {
        /**
         * 장치에서 플레이백이 끝난 오디오 프레임이 pollux 에 전달된다.
         * 이 callback 은 reference 만 넘겨 준다.
         */
        void onPlaybackFrame(short[] audioFrame);
    }

    /**
     * Passing null stops the playback reports, since onPlaybackFinished checks for null.
     */
    void setOnPlaybackListener(OnPlaybackListener onPlaybackListener) {
        mOnPlaybackListener = onPlaybackListener;
    }

}

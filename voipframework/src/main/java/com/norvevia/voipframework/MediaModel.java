/*
 * Connects the device camera, the audio device and a native codec wrapper for a VoIP call, and is
 * reached through a lazily created shared instance. For outgoing video, camera preview frames go
 * through VideoEncoder to the codec, and onVideoEncoded hands each encoded frame to VOIP with a
 * timestamp and frame id. For outgoing audio, microphone buffers from PhoneAudio go to the codec,
 * and onAudioEncoded forwards them to VOIP in the same way. Incoming media enters through putVideo
 * and putAudio, which feed the codec decoders. Decoded video is drawn on the remote surface, and
 * decoded audio is queued for playback. Call setLocalView before startRecordVideo, call
 * setRemoteView before video is decoded, and call startAudioPlayAndRec before setAudioRecordMute,
 * because each reads a holder or object that the earlier call stores.
 */
package com.norvevia.voipframework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.norvevia.app.audio.PhoneAudio;
import com.norvevia.codec.AudioCallback;
import com.norvevia.codec.AudioInfo;
import com.norvevia.codec.MediaCodec;
import com.norvevia.codec.VideoCallback;
import com.norvevia.codec.VideoInfo;
import com.norvevia.media.IAudioStream;
import com.norvevia.media.NativeAudioStream;

import java.nio.ByteBuffer;
import java.util.List;

public class MediaModel {
    private static final String TAG = MediaModel.class.getSimpleName();
    public static final String VERSION = "1.0.0.1";
    private static MediaModel mInstance = null;
    private static boolean DEBUG = false;
    
    /**
     * The first call builds the instance, fetches the codec and initializes it. It then picks up
     * the native audio stream and applies the default video settings. Later calls return the same
     * object without repeating any of this.
     */
    public static MediaModel sharedInstance() {
        if (null == mInstance) {
            Log.i(TAG, "MediaModel v" + VERSION +" is created.");
            mInstance = new MediaModel();
            mInstance.mMediaCodec = MediaCodec.getInstance();
            int ret = mInstance.mMediaCodec.Initialize();
            // The decode and encode callbacks are registered only when Initialize returns a
            // non-negative value. Otherwise no codec output ever reaches this class.
            if(ret >= 0) {
                mInstance.mMediaCodec.setVideoCallback(mInstance.mVideoCallback);
                mInstance.mMediaCodec.setAudioCallback(mInstance.mAudioCallback);
            }

            mInstance.mAudioStream = NativeAudioStream.getInstance();
            // This overrides the 176x144 field defaults. After it runs, MAXkbs holds 256 * 1024 =
            // 262144.
            mInstance.setVideoParameter(320, 240, 20, 256);
        }
        return mInstance;
    }

    private MediaCodec mMediaCodec = null;
    private boolean   mEnableCodec = false;

    /**
     * Hands a received compressed frame to the decoder for that line. The decoded picture comes
     * back through mVideoCallback.onVideoDecoded.
     */
    public void putVideo(int line, byte[] data,int len,VideoInfo info)
    {
        mMediaCodec.PushVideoDecodeData(line, data, len, info);
    }
    public void putAudio(int line, byte[] data,int len,AudioInfo info)
    {
        mMediaCodec.PushAudioDecodeData(line, data, len, info);
    }
    /**
     * Keeps its own frame counter and one cached bitmap, which is reused for as long as the
     * decoded size stays the same.
     */
    private VideoCallback mVideoCallback = new VideoCallback()
    {
        int frame_id = 0;
        int videoWidth = 0;
        int videoHeight = 0;
        Bitmap mBitmap = null;

        @Override
        public void onVideoDecoded(int line, byte[] data,int len,int nWidth, int nHeight,VideoInfo info)
        {
            // Empty frames are skipped before the surface is locked, so they leave the last drawn
            // picture on screen.
            if(len > 0) {
                // lockCanvas returns null while the remote surface is not ready, and the frame is
                // then dropped.
                Canvas canvas = liveViewHolder.lockCanvas();
                if(null != canvas){
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    // A size change drops the cached bitmap so that the next step allocates one at
                    // the new size. For example, a stream switching from 320x240 to 640x480 gets a
                    // fresh 640x480 bitmap.
                    if((videoHeight != nHeight) || (videoWidth != nWidth)){
                        mBitmap = null;
                        videoHeight = nHeight;
                        videoWidth = nWidth;
                    }

                    if (null == mBitmap) {
                        mBitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
                    }

                    // Rect_Display is set only by the remote surface's surfaceChanged. Until that
                    // runs, the canvas is cleared and posted without a picture.
                    if(null != Rect_Display)
                    {
                        // The data must be ARGB_8888 pixels, 4 bytes each, and at least as large
                        // as the bitmap. A 320x240 frame therefore needs 307200 bytes, or
                        // copyPixelsFromBuffer throws.
                        mBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data,0,len));
                        // A null source rectangle scales the whole bitmap to fill Rect_Display.
                        canvas.drawBitmap(mBitmap, null, Rect_Display, null);
                    }
                    liveViewHolder.unlockCanvasAndPost(canvas);//将内容一次性更新到屏幕上 
                }
            }
        }

        @Override
        public void onVideoEncoded(int line, byte[] data, int len, int nWidth, int nHeight, int frameType,VideoInfo info) {
            // Only the low 15 bits of the millisecond clock are kept, giving 0..32767, which wraps
            // every 32.768 s. For example, 123456 & 0x7fff = 25152.
            int timestamp = (int)System.currentTimeMillis();
            timestamp &= 0x7fff;
            // GOP, FPS and MAXkbs are read at the moment of each frame, so a later
            // setVideoParameter changes what is reported.
            VOIP.sharedInstance()._putInVideoData(line, data, len, frameType,
                timestamp, frame_id,GOP, FPS, MAXkbs, MediaCodec.PAYLOAD_H264);
            // The frame id counts 0..255 and wraps, so 255 becomes 256 & 0xff = 0.
            frame_id = (++frame_id) & 0x0ff;
        }
    };

    /**
     * Keeps a frame counter separate from the video one, so audio and video ids advance
     * independently.
     */
    private AudioCallback mAudioCallback = new AudioCallback() {

        int frame_id = 0;

        @Override
        public void onAudioDecoded(int line, short[] audioFrame, int len, int nSampleRate, int nChannel,AudioInfo info) {

            // Decoded PCM goes to PutBuffertoQueue, which discards it unless audio is enabled and
            // not muted.
            PutBuffertoQueue(audioFrame, len);
        }

        @Override
        public void onAudioEncoded(int line, byte[] data, int len, int nSampleRate, int nChannel,AudioInfo info) {
            int timestamp = (int)System.currentTimeMillis();
            timestamp &= 0x7fff;
            // Uses the same 15-bit timestamp and 8-bit frame id scheme as video, tagged with the
            // PCMA payload type.
            VOIP.sharedInstance()._putInAudioData(line, data, len, timestamp, frame_id,20, MediaCodec.PAYLOAD_PCMA);
            frame_id = (++frame_id) & 0x0ff;
        }
    };

    /**
     * Receives captured microphone buffers from PhoneAudio and ignores playback notifications.
     */
    private PhoneAudio.Callbacks mOnAudioCallbacks = new PhoneAudio.Callbacks() {

        public void onAudioRecorded(short[] short_buffer) {
            // Empty captures are not sent. The length passed to the encoder is a count of samples,
            // not bytes.
            if (short_buffer.length > 0) {
                mMediaCodec.PushAudioEncodeData(0,short_buffer,short_buffer.length);
            }
        }

        public void onAudioPlayed(short[] audioBuffer) {
        }
    };

    private boolean   mEnableCamera = false;
    private IAudioStream mAudioStream = null;
    private PhoneAudio mPhoneAudio = null;
    /**
     * These defaults give 8000 Hz mono, which is used both for the PCMA codec and for PhoneAudio.
     */
    private int mSampleRate = 8000;
    private int mChannel = 1;
    private boolean   mEnableAudio = false;		
    private int  InVideoWidth = 176;
    private int  InVideoHeight = 144 ;
    private int  OutVideoWidth = 176;
    private int  OutVideoHeight = 144;
    /**
     * Holds the caller's value multiplied by 1024 once setVideoParameter has run.
     */
    private int  MAXkbs= 512;
    private int  FPS=20;
    /**
     * GOP has no setter and stays at 10.
     */
    private int  GOP=10;

    /**
     * Always returns 0. Frames are dropped while mEnableAudio is false, which holds until
     * startAudioPlayAndRec creates PhoneAudio, and also while playback is muted.
     */
    public int PutBuffertoQueue(final short[] buf, int size) {
        if (mEnableAudio && !mIsAudioPlayMute) {
            mPhoneAudio.playbackEnqueue(buf, 0, size);
        }
        return 0;
    }

    /**
     * Sets the input and output sizes to the same value. initCamera may later replace only the
     * input size with one the camera supports.
     */
    public void setVideoParameter(int WIDTH, int HIGHT, int FPS, int MAXkbs) {
        this.InVideoWidth = WIDTH;
        this.InVideoHeight = HIGHT;
        this.OutVideoWidth = WIDTH;
        this.OutVideoHeight = HIGHT;
        this.MAXkbs = MAXkbs * 1024;
        this.FPS =FPS;
    }
    
    //Camera Function area
    private Camera camera = null;
    private Camera.Parameters param = null;

    /**
     * With several cameras only a front-facing one is opened, and if none faces front, the camera
     * stays null and 1 is still returned. With exactly one camera, index 0 is opened. With none,
     * -1 is returned. startSelfVideo checks the camera field rather than this return value.
     */
    public int initCamera() {
        try {
            int CammeraCount = Camera.getNumberOfCameras();
            if(CammeraCount > 1)
            {
                for (int CammeraIndex = 0; CammeraIndex < CammeraCount; ++CammeraIndex)
                {
                    Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(CammeraIndex, mCameraInfo);
                    if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    {
                        camera = Camera.open(CammeraIndex);
                        Log.d("tag", "CAMERA_FACING_FRONT DeviceID : " + CammeraIndex);
                        break;
                    }
                }
            }
            else if(CammeraCount == 1)
            {
                camera = Camera.open(0);
                Log.i("tag", "Get CAMERA_FACING_BACK successful");
            }
            else
            {
                Log.d("tag", "Device doesn't has any camera ");
                return -1;
            }
        } catch (RuntimeException e) {
            Log.e("tag", "Get CAMERA_FACING_FRONT Failed , message : " + e.getMessage());
            return -1;
        }
        if (camera != null) {
            param = camera.getParameters();
            try {
                // The Camera API expresses fps ranges multiplied by 1000, so 20 fps is searched as
                // 20000. An empty range list makes get(0) throw, and the catch below handles that.
                int[] mFPS = findClosestEnclosingFpsRange(FPS * 1000, param.getSupportedPreviewFpsRange());
                param.setPreviewFpsRange(mFPS[0], mFPS[1]);
            }
            catch (RuntimeException e) {
                camera.release();
                camera = null;
                Log.e("tag", "param.setPreviewFpsRange : " + e.getMessage());
                return -1;
            }
            List<Camera.Size> mSupportedPreviewSizes = param.getSupportedPreviewSizes();
            Camera.Size mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, InVideoWidth, InVideoHeight);

            if (mPreviewSize == null) {
                camera.release();
                camera = null;
                Log.e("tag", "Get CAMERA_FACING_FRONT Video Size Error");
                return -1;
            }

            // The chosen size replaces the requested input size. For example, a request for
            // 320x240 on a camera offering only 640x480 and 176x144 yields 640x480, because
            // 176x144's ratio of 1.222 is more than 0.1 away from 1.333. The output size stays at
            // 320x240.
            InVideoWidth  = mPreviewSize.width;
            InVideoHeight = mPreviewSize.height;

            param.setPreviewSize(InVideoWidth, InVideoHeight);
            // Rotates only the on-screen preview. The byte arrays delivered to onPreviewFrame are
            // not rotated.
            camera.setDisplayOrientation(90);

            try {
                // setParameters throws when the device rejects the values. The camera is released
                // and nulled so that a later call opens it afresh.
                camera.setParameters(param);

            } catch (RuntimeException e) {
                if (camera != null){
                    camera.release();
                }
                camera = null;
                Log.e("tag", "Get CAMERA_FACING_FRONT Video Size Error:" + e.getMessage());
                return -1;
            }

            // The preview format is only logged. Whatever the format is, the raw bytes go to the
            // encoder unchanged.
            int f = param.getPreviewFormat();
            switch (f) {
                case ImageFormat.YUY2:
                    Log.d("tag", "PreviewFormat: " + "YCbCr_422_I (YUY2)");
                    break;
                case ImageFormat.NV21:
                    Log.d("tag", "PreviewFormat: " + "YCbCr_420_SP (NV21)");
                    break;
                case ImageFormat.NV16:
                    Log.d("tag", "PreviewFormat: " + "YCbCr_422_SP (NV16)");
                    break;
                default:
                    break;
            }
            Log.d("tag", "Active CAMERA_FACING_FRONT Successful");
        }
        else
        {
            Log.d("tag", "Active CAMERA_FACING_FRONT Failed");
        }
        return 1;
    }

    /**
     * Starts from the first range even if it does not contain the target, and only ranges that
     * contain the target can replace it. The score is the sum of both ends' distances from the
     * target. For a target of 20000 with [15000,15000], [7000,30000] and [15000,20000], the scores
     * are 10000, 23000 and 5000, so the last range wins.
     */
    private int[] findClosestEnclosingFpsRange(int expectedFps, List<int[]> fpsRanges) {
        Log.d("FPS", "Searching for closest fps range from " + expectedFps);

        // init with the first one
        int[] closestRange = fpsRanges.get(0);
        int measure = Math.abs(closestRange[0] - expectedFps) + Math.abs(closestRange[1] - expectedFps);
        for (int[] curRange : fpsRanges) {
            if (curRange[0] <= expectedFps && curRange[1] >= expectedFps) {
                int curMeasure = Math.abs(curRange[0] - expectedFps) + Math.abs(curRange[1] - expectedFps);
                if (curMeasure < measure) {
                    closestRange = curRange;
                    measure = curMeasure;
                    Log.d("FPS", "a better range has been found: w=" + closestRange[0] + ",h=" + closestRange[1]);
                }
            }
        }
        Log.d("FPS", "The closest fps range is w=" + closestRange[0] + ",h=" + closestRange[1]);
        return closestRange;
    }
    /**
     * Makes two passes over the sizes and returns null when neither finds a match, which
     * initCamera treats as failure.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        final int MAX_SUPPORT_SIZE = 640 * 480;
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            int support_size = size.width * size.height;
            // Skips sizes whose aspect ratio differs from the target by more than 0.1 or whose
            // area exceeds 640*480 = 307200.
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE || support_size > MAX_SUPPORT_SIZE) { continue; }
            // The strict comparison keeps the earlier of two sizes with equal height distance.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                int support_size = size.width * size.height;
                if (Math.abs(size.height - targetHeight) < minDiff && support_size < MAX_SUPPORT_SIZE) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    private SurfaceView selfview = null;
    private SurfaceHolder selfViewHolder = null;
    /**
     * Only logs. The local holder is used directly when startSelfVideo sets the preview display.
     */
    private SurfaceHolder.Callback selfViewCallback  = new SurfaceHolder.Callback()
	{
    	@Override    
        public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) 
        {
        	Log.d("tag", "surfaceChanged");
        }    
    
		@Override    
        public void surfaceCreated(SurfaceHolder holder) 
        {
			Log.d("tag", "surfaceCreated");
        }    
    
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) 
	    {
			Log.d("tag", "surfaceDestroyed");
	    }
	};
	
    private SurfaceView liveview = null;
    private SurfaceHolder liveViewHolder = null;
    private SurfaceHolder.Callback liveviewCallback  = new SurfaceHolder.Callback()
	{
    	@Override    
        public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) 
        {
        	Log.d("tag", "surfaceChanged");
        	// Each surface change resets the target rectangle to the whole surface, and decoded
        	// frames are stretched to fit it.
        	Rect_Display = new Rect(0, 0, width, height);
        }    
    
		@Override    
        public void surfaceCreated(SurfaceHolder holder) 
        {
			Log.d("tag", "surfaceCreated");
        }    
    
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) 
	    {
			Log.d("tag", "surfaceDestroyed");
	    }
	};
	/**
	 * Written from the remote surface callback and read by onVideoDecoded.
	 */
	public Rect Rect_Display = null;
    private class VideoEncoder implements Camera.PreviewCallback
    {
        @Override
        public void finalize()
        {
            Log.d("tag", "finalize");
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera)
        {
            mMediaCodec.PushVideoEncodeData(0,data,data.length);
        }
    }
    /**
     * Opens the camera if needed, attaches it to the local surface, starts the preview and then
     * installs the frame callback. On any failure the camera is released and nulled, and
     * startRecordVideo reads that null as failure.
     */
    private void startSelfVideo() {
        if (camera == null)
            initCamera();

        if (camera != null) {
            try {
                camera.setPreviewDisplay(selfViewHolder);
                camera.startPreview();
                camera.setPreviewCallback(new VideoEncoder());
            } catch (Exception e) {
                Log.e("tag", "startSelfVideo Failed : " + e.getMessage());
                if (camera != null){
                    camera.release();
                }
                camera = null;
            }
        }
    }
    
    private void stopSelfVideo() {
        try
        {
            if (camera != null) {
                // The frame callback is cleared before stopping and releasing, so no further
                // frames are pushed to the encoder during teardown.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d("tag", "CameraRelease Failed");
        }
    }
    
    //Interface Function Area
    public void setLocalView(SurfaceView view) {
        // The stored holder becomes the preview display in startSelfVideo.
        selfview = view;
        selfViewHolder = selfview.getHolder();
        selfViewHolder.addCallback(selfViewCallback);
    }

    public void setRemoteView(SurfaceView view) {
        // The stored holder is the surface onVideoDecoded locks and draws on.
        liveview = view;
        liveViewHolder = liveview.getHolder();
        liveViewHolder.addCallback(liveviewCallback);
    }
    public boolean startPlayVideo() {
        final int line = 0;
        mMediaCodec.CreateVideoDecode(line, MediaCodec.PAYLOAD_H264, 5, 0, 0);
        return true;
    }

    public boolean stopPlayVideo() {
        mMediaCodec.CloseVideoDecode(0);
        return true;
    }
    /**
     * Starts the camera first, so that InVideoWidth and InVideoHeight already hold the size the
     * camera actually delivers when the encoder is created. Returns false when no camera could be
     * opened.
     */
    public boolean startRecordVideo() {
        startSelfVideo();
        if (camera == null) {
            return false;
        }
        int Line = 0;
        mMediaCodec.CreateVideoEncode(Line,MediaCodec.PAYLOAD_H264,3,
            InVideoWidth,InVideoHeight,MAXkbs, FPS, GOP,
            OutVideoWidth,OutVideoHeight,90);
    	return true;
    }

    public boolean stopRecordVideo() {
        // The camera is stopped before the encoder is closed, so no preview frame is pushed to a
        // closed encoder.
        stopSelfVideo();
        mMediaCodec.CloseVideoEncode(0);
    	return true;
    }

    public void startAudioPlayAndRec(Context context) {
        final int line = 0;
        mMediaCodec.CreateAudioDecode(line, MediaCodec.PAYLOAD_PCMA);
        mMediaCodec.CreateAudioEncode(line, MediaCodec.PAYLOAD_PCMA,mSampleRate,mChannel,64000);

        mIsAudioPlayMute = false;
        if (null == mPhoneAudio) {
            mPhoneAudio = new PhoneAudio(mAudioStream, mOnAudioCallbacks);
            if (null != mPhoneAudio) {
                mPhoneAudio.initial(context, mSampleRate, PhoneAudio.DEFAULT_FRAME_SIZE_IN_BYTES, 20);
                mEnableAudio = true;
            } else {
                mEnableAudio = false;
            }
        }
        if (mEnableAudio) {
            mPhoneAudio.startSession();
            mPhoneAudio.setSpeakerphoneOn(true);
        }
    }
    public void stopAudioPlayAndRec() {
        // The PhoneAudio instance is kept and mEnableAudio stays true, so a later
        // startAudioPlayAndRec restarts the same object.
        if (mEnableAudio) {
            mPhoneAudio.stopSession();
            mPhoneAudio.closeCaptor();
        }
        mIsAudioPlayMute = false;
    }

    public int startRecordLiveViewToMP4(VOIPSessionInfo session, String fileName) {
    	
    	return 0;
    }
    public int stopRecordLiveViewToMP4(VOIPSessionInfo session) {
    	
    	return 0;
    }
    /**
     * mPhoneAudio exists only after startAudioPlayAndRec has run at least once.
     */
    public void setAudioRecordMute(boolean on) {
    	mPhoneAudio.setMicrophoneMute(on);
    }

    private boolean mIsAudioPlayMute = false;

    /**
     * Muting makes PutBuffertoQueue drop decoded frames while decoding continues. Both
     * startAudioPlayAndRec and stopAudioPlayAndRec reset the flag to false.
     */
    public void setAudoiPlayMute(boolean on) {
        synchronized (this) {
            mIsAudioPlayMute = on;
        }
    }
}

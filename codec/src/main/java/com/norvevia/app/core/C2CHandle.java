/*
 * Bridges Java to two native decoder libraries, one for video and one for audio, which are loaded
 * once when the class initializes. One shared instance exposes the native init, release and decode
 * calls and holds one callback per stream. JPushVideo and JPushAudio pass their arguments to that
 * callback, skip it when it is null, and return 0.
 */
package com.norvevia.app.core;

import com.norvevia.codec.AudioCallback;
import com.norvevia.codec.VideoCallback;

/**
 * Manage c codec, video part and audio part, both are different so and
 * corresponding methods.
 */
public final class C2CHandle {

	private static C2CHandle c2cHandle = null;

	private VideoCallback videoCallback;
	private AudioCallback audioCallback;

	static {
		// Loading the libraries here ensures they are in place before any native method of the
		// class can be called.
		System.loadLibrary("decoder_video");
		System.loadLibrary("decoder_audio");
	}

	private C2CHandle() {

	}

	public static C2CHandle getInstance() {

		if (c2cHandle == null) {
			c2cHandle = new C2CHandle();
		}

		return c2cHandle;
	}

	/**
	 * Only one video callback is kept, so any later call replaces it, including the one that
	 * VideoCodec.setVideoCallback makes.
	 */
	public void setVideoCallback(VideoCallback videoCallback) {
		this.videoCallback = videoCallback;
	}

	public void setAudioCallback(AudioCallback audioCallback) {
		this.audioCallback = audioCallback;
	}

	public native int CVideoDecoderInitial();

	public native int CVideoDecoderRelease();

	public native int CVideoDecoderPerform(byte[] buf, int len, int payload_type, int frame_type, int timestamp, int frame_id, int fps);

	@Deprecated
	public native int CVideoDecoderGetTimestamp();

	@Deprecated
	public native int CVideoDecoderGetMeanDecodeDelay();

	@Deprecated
	public native int CVideoDecoderSaveRGB555BMP(byte[] rgb555, int width, int height, int depth, String fname);

	public native int CAudioDecoderInitial();

	public native int CAudioDecoderRelease();

	public native int CAudioDecoderPerform(byte[] buf, int len, int payload_type, int timestamp, int frame_id);

	@Deprecated
	public native int CAudioDecoderGetTimestamp();

	@Deprecated
	public native int CAudioDecoderGetMeanDecodeDelay();

	/**
	 * requestInitial is passed through unchanged, and the return value is 0 whether or not a
	 * callback is set.
	 */
	public int JPushVideo(byte[] buf, int len, int width, int height, int requestInitial) {
		if(videoCallback != null)
			videoCallback.onVideoDecoded(buf, len, width, height, requestInitial);
		return 0;
	}

	public int JPushAudio(short[] buf, int len, int timestamp, int sr, int ch_num) {
		if(audioCallback != null)
			audioCallback.onAudioDecoded(buf, len, timestamp, sr, ch_num);
		return 0;
	}
	
	public void JPushVideoInfo(int fps,int bps,int decoded,int flr1,int flr2){
		
	}

}

/*
 * Thin audio facade over the shared C2CHandle, where initial, release and decode forward directly
 * to its native audio methods. setAudioCallback keeps the caller's callback and registers a
 * private forwarder with the handle, which relays decoded samples to whatever callback is current.
 */
package com.norvevia.codec;

import com.norvevia.app.core.C2CHandle;

public class AudioCodec {

	private static AudioCodec audioCodec;
	private static C2CHandle c2cHandle;

	private AudioCallback callback;

	private AudioCodec() {

	}

	public static AudioCodec getInstacne() {
		if (audioCodec == null) {
			audioCodec = new AudioCodec();
			c2cHandle = C2CHandle.getInstance();
		}
		return audioCodec;
	}

	public void initial() {
		c2cHandle.CAudioDecoderInitial();
	}

	public void release() {
		c2cHandle.CAudioDecoderRelease();
	}

	public int decode(byte[] buf, int len, int payload_type, int timestamp, int frame_id) {
		return c2cHandle.CAudioDecoderPerform(buf, len, payload_type, timestamp, frame_id);
	}

	public void setAudioCallback(AudioCallback callback) {
		this.callback = callback;
		c2cHandle.setAudioCallback(coreCallback);
	}

	/**
	 * Reads callback on each call, so a later setAudioCallback takes effect without
	 * re-registering, even when it sets null.
	 */
	private AudioCallback coreCallback =  new AudioCallback() {

		@Override
		public void onAudioDecoded(short[] buf, int len, int timestamp, int sr, int ch_num) {
			if(callback != null)
				callback.onAudioDecoded(buf, len, timestamp, sr, ch_num);			
		}
		
	};
}

/*
 * Thin video facade over the shared C2CHandle, where initial, release and decode call its native
 * video methods directly. setVideoCallback stores the caller's callback and installs coreCallback
 * on the handle. Decoded frames then pass from the handle through coreCallback to the current
 * caller callback.
 */
package com.norvevia.codec;

import com.norvevia.app.core.C2CHandle;

public class VideoCodec {

	private static VideoCodec videoCodec;
	private static C2CHandle c2cHandle;

	private VideoCallback callback;

	private VideoCodec() {

	}

	public static VideoCodec getInstance() {

		if (videoCodec == null) {
			videoCodec = new VideoCodec();
			c2cHandle = C2CHandle.getInstance();
		}

		return videoCodec;
	}

	public void initial() {
		c2cHandle.CVideoDecoderInitial();
	}

	public void release() {
		c2cHandle.CVideoDecoderRelease();
	}

	public int decode(byte[] buf, int len, int payload_type, int frame_type, int timestamp, int frame_id, int fps) {
		return c2cHandle.CVideoDecoderPerform(buf, len, payload_type, frame_type, timestamp, frame_id, fps);
	}

	public void setVideoCallback(VideoCallback callback) {
		this.callback = callback;
		c2cHandle.setVideoCallback(coreCallback);
	}

	private VideoCallback coreCallback = new VideoCallback() {

		@Override
		public void onVideoDecoded(byte[] buf, int len, int width, int height, int requestInitial) {
			// When callback is null the frame is dropped silently, and changing callback needs no
			// re-registration with the handle.
			if(callback != null)
				callback.onVideoDecoded(buf, len, width, height, requestInitial);
		}
		
	};

}

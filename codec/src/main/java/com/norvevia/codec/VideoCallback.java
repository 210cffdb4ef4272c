package com.norvevia.codec;

/**
 * Receives video from the codecs. C2CHandle and VideoCodec call the first form with a decoded
 * ARGB_8888 frame; MediaCodec calls the forms that carry the line and VideoInfo. Every body is
 * empty, so a subclass overrides only the forms it is handed.
 */
public abstract class VideoCallback {

	public void onVideoDecoded(byte[] buf, int len, int width, int height, int requestInitial) {

	}

	public void onVideoDecoded(int line, byte[] data, int len, int nWidth, int nHeight, VideoInfo info) {

	}

	public void onVideoEncoded(int line, byte[] data, int len, int nWidth, int nHeight, int frameType, VideoInfo info) {

	}
}

package com.norvevia.codec;

/**
 * Receives audio from the codecs. C2CHandle and AudioCodec call the first form with decoded
 * samples; MediaCodec calls the forms that carry the line and AudioInfo. Every body is empty, so a
 * subclass overrides only the forms it is handed.
 */
public abstract class AudioCallback {

	public void onAudioDecoded(short[] buf, int len, int timestamp, int sr, int ch_num) {

	}

	public void onAudioDecoded(int line, short[] audioFrame, int len, int nSampleRate, int nChannel, AudioInfo info) {

	}

	public void onAudioEncoded(int line, byte[] data, int len, int nSampleRate, int nChannel, AudioInfo info) {

	}
}

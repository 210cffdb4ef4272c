package com.norvevia.codec;

/**
 * Describes one audio frame on a line.
 */
public class AudioInfo {
	public int nFrameSeq;
	public int nPayloadType;
	public int uTimeStamp;
}

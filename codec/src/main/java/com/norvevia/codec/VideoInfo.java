package com.norvevia.codec;

/**
 * Describes one video frame on a line.
 */
public class VideoInfo {
	public int nFrameRate;
	public int nFrameSeq;
	public int nFrameType;
	public int nPayloadType;
	public int uTimeStamp;
}

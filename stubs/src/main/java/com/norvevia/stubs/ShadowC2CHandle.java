/*
 * Stand-in for the native libraries decoder_video and decoder_audio, which can't be had: a
 * Robolectric shadow of com.norvevia.app.core.C2CHandle, registered with shadows= in
 * robolectric.properties. It decodes H.264 with JCodec and pushes ARGB_8888 frames through
 * C2CHandle.JPushVideo, and decodes G.711 A-law (payload type 8) and pushes 16-bit samples at
 * 8000 Hz, mono, through C2CHandle.JPushAudio, by name, as the native code does.
 */
package com.norvevia.stubs;

import java.nio.ByteBuffer;
import java.util.List;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.Yuv420jToRgb;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.norvevia.app.core.C2CHandle", isInAndroidSdk = false)
public class ShadowC2CHandle {

	private static final int PAYLOAD_PCMA = 8;
	private static final int PAYLOAD_H264 = 35;
	private static final int ERROR = -1;

	// The decoders belong to the handle, which C2CHandle keeps as one instance, so they live as
	// long as it does.
	private H264Decoder videoDecoder;
	private byte[][] videoBuffer;
	private boolean audioDecoder;

	@RealObject
	private Object handle;

	@Implementation
	protected int CVideoDecoderInitial() {
		videoDecoder = new H264Decoder();
		videoBuffer = null;
		return 0;
	}

	@Implementation
	protected int CVideoDecoderRelease() {
		videoDecoder = null;
		videoBuffer = null;
		return 0;
	}

	/**
	 * Decodes one Annex B frame; the picture goes to JPushVideo as width x height x 4 bytes in
	 * the order R, G, B, A. Returns 0, or -1 with nothing pushed when it can't decode the data.
	 */
	@Implementation
	protected int CVideoDecoderPerform(byte[] buf, int len, int payload_type, int frame_type, int timestamp,
			int frame_id, int fps) {
		if (videoDecoder == null || payload_type != PAYLOAD_H264 || buf == null || len <= 0)
			return ERROR;
		Picture picture;
		try {
			ByteBuffer data = ByteBuffer.wrap(buf, 0, len);
			List<ByteBuffer> sps = H264Utils.getRawSPS(data.duplicate());
			if (!sps.isEmpty()) {
				SeqParameterSet set = SeqParameterSet.read(sps.get(0));
				videoBuffer = Picture.create((set.picWidthInMbsMinus1 + 1) << 4,
						SeqParameterSet.getPicHeightInMbs(set) << 4, ColorSpace.YUV420J).getData();
			}
			if (videoBuffer == null)
				return ERROR;
			picture = videoDecoder.decodeFrame(data, videoBuffer);
		} catch (RuntimeException e) {
			return ERROR;
		}
		if (picture == null)
			return ERROR;
		picture = picture.cropped();
		Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
		new Yuv420jToRgb().transform(picture, rgb);
		byte[] packed = rgb.getPlaneData(0);
		byte[] argb = new byte[picture.getWidth() * picture.getHeight() * 4];
		for (int i = 0, j = 0; i < argb.length; i += 4, j += 3) {
			argb[i] = (byte) (packed[j] + 128);
			argb[i + 1] = (byte) (packed[j + 1] + 128);
			argb[i + 2] = (byte) (packed[j + 2] + 128);
			argb[i + 3] = (byte) 0xFF;
		}
		push("JPushVideo", ClassParameter.from(byte[].class, argb), ClassParameter.from(int.class, argb.length),
				ClassParameter.from(int.class, picture.getWidth()), ClassParameter.from(int.class, picture.getHeight()),
				ClassParameter.from(int.class, 0));
		return 0;
	}

	@Implementation
	protected int CAudioDecoderInitial() {
		audioDecoder = true;
		return 0;
	}

	@Implementation
	protected int CAudioDecoderRelease() {
		audioDecoder = false;
		return 0;
	}

	/**
	 * Decodes len A-law bytes to as many samples for JPushAudio. Returns 0, or -1 with nothing
	 * pushed for another payload type or no data.
	 */
	@Implementation
	protected int CAudioDecoderPerform(byte[] buf, int len, int payload_type, int timestamp, int frame_id) {
		if (!audioDecoder || payload_type != PAYLOAD_PCMA || buf == null || len <= 0)
			return ERROR;
		short[] samples = new short[len];
		for (int i = 0; i < len; i++) {
			samples[i] = aLawToLinear(buf[i]);
		}
		push("JPushAudio", ClassParameter.from(short[].class, samples), ClassParameter.from(int.class, len),
				ClassParameter.from(int.class, timestamp), ClassParameter.from(int.class, 8000),
				ClassParameter.from(int.class, 1));
		return 0;
	}

	/**
	 * G.711 A-law to a 16-bit sample: the middle of the step that the segment and step bits name.
	 */
	static short aLawToLinear(byte alaw) {
		int a = (alaw ^ 0x55) & 0xFF;
		int step = (a & 0x0F) << 4;
		int segment = (a & 0x70) >> 4;
		int value = segment == 0 ? step + 8 : (step + 0x108) << (segment - 1);
		return (short) ((a & 0x80) != 0 ? value : -value);
	}

	private void push(String method, ClassParameter<?>... args) {
		ReflectionHelpers.callInstanceMethod(handle, method, args);
	}
}

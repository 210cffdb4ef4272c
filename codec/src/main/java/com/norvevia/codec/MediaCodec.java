package com.norvevia.codec;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;

/**
 * The codec hub of MediaModel, by line. Decoding goes through VideoCodec and AudioCodec, whose
 * decoders push each frame back while decode runs; encoding is done here: G.711 A-law for payload
 * type 8, H.264 (JCodec) for payload type 35 from the camera's NV21 frames.
 */
public class MediaCodec {

	public static final int PAYLOAD_PCMA = 8;
	public static final int PAYLOAD_H264 = 35;
	public static final int FRAME_TYPE_INTER = 0;
	public static final int FRAME_TYPE_KEY = 1;
	/**
	 * Returned for a payload type that is not known, or a line with no encoder or decoder.
	 */
	public static final int ERROR = -1;

	private static MediaCodec mediaCodec;

	private VideoCallback videoCallback;
	private AudioCallback audioCallback;

	// Payload type of each line's decoder.
	private final Map<Integer, Integer> videoDecoders = new HashMap<>();
	private final Map<Integer, Integer> audioDecoders = new HashMap<>();
	private final Map<Integer, VideoEncoder> videoEncoders = new HashMap<>();
	private final Map<Integer, AudioEncoder> audioEncoders = new HashMap<>();

	// The line and info of the frame being decoded, for the frame that the decoder pushes back.
	private int videoLine;
	private VideoInfo videoInfo;
	private int audioLine;
	private AudioInfo audioInfo;

	private MediaCodec() {

	}

	public static MediaCodec getInstance() {
		if (mediaCodec == null) {
			mediaCodec = new MediaCodec();
		}
		return mediaCodec;
	}

	/**
	 * Takes the decoded frames of VideoCodec and AudioCodec. Returns 0.
	 */
	public int Initialize() {
		VideoCodec.getInstance().setVideoCallback(new VideoCallback() {
			@Override
			public void onVideoDecoded(byte[] buf, int len, int width, int height, int requestInitial) {
				if (videoCallback != null)
					videoCallback.onVideoDecoded(videoLine, buf, len, width, height, videoInfo);
			}
		});
		AudioCodec.getInstacne().setAudioCallback(new AudioCallback() {
			@Override
			public void onAudioDecoded(short[] buf, int len, int timestamp, int sr, int ch_num) {
				if (audioCallback != null)
					audioCallback.onAudioDecoded(audioLine, buf, len, sr, ch_num, audioInfo);
			}
		});
		return 0;
	}

	public void setVideoCallback(VideoCallback callback) {
		this.videoCallback = callback;
	}

	public void setAudioCallback(AudioCallback callback) {
		this.audioCallback = callback;
	}

	/**
	 * mode, maxBps and the output size are taken and not used: JCodec's encoder has no rate
	 * control, and the frames keep the camera's size, turned by rotation (0, 90, 180 or 270
	 * degrees clockwise). A key frame starts every gop frames.
	 */
	public int CreateVideoEncode(int line, int payloadType, int mode, int inWidth, int inHeight, int maxBps, int fps,
			int gop, int outWidth, int outHeight, int rotation) {
		if (payloadType != PAYLOAD_H264)
			return ERROR;
		videoEncoders.put(line, new VideoEncoder(inWidth, inHeight, fps, gop, rotation));
		return 0;
	}

	public int CloseVideoEncode(int line) {
		return videoEncoders.remove(line) == null ? ERROR : 0;
	}

	/**
	 * The 5, 0, 0 that MediaModel passes after the payload type are taken and not used.
	 */
	public int CreateVideoDecode(int line, int payloadType, int arg1, int arg2, int arg3) {
		if (payloadType != PAYLOAD_H264)
			return ERROR;
		if (videoDecoders.isEmpty())
			VideoCodec.getInstance().initial();
		videoDecoders.put(line, payloadType);
		return 0;
	}

	public int CloseVideoDecode(int line) {
		if (videoDecoders.remove(line) == null)
			return ERROR;
		if (videoDecoders.isEmpty())
			VideoCodec.getInstance().release();
		return 0;
	}

	/**
	 * bitrate is taken and not used: A-law is always 64000 bit/s at 8000 Hz.
	 */
	public int CreateAudioEncode(int line, int payloadType, int sampleRate, int channels, int bitrate) {
		if (payloadType != PAYLOAD_PCMA)
			return ERROR;
		audioEncoders.put(line, new AudioEncoder(sampleRate, channels));
		return 0;
	}

	public int CreateAudioDecode(int line, int payloadType) {
		if (payloadType != PAYLOAD_PCMA)
			return ERROR;
		if (audioDecoders.isEmpty())
			AudioCodec.getInstacne().initial();
		audioDecoders.put(line, payloadType);
		return 0;
	}

	/**
	 * Encodes one NV21 frame of the encoder's input size; the H.264 frame goes to onVideoEncoded.
	 */
	public int PushVideoEncodeData(int line, byte[] data, int len) {
		VideoEncoder encoder = videoEncoders.get(line);
		if (encoder == null || len < encoder.width * encoder.height * 3 / 2)
			return ERROR;
		return encoder.encode(line, data);
	}

	public int PushVideoDecodeData(int line, byte[] data, int len, VideoInfo info) {
		Integer payloadType = videoDecoders.get(line);
		if (payloadType == null || payloadType != info.nPayloadType)
			return ERROR;
		videoLine = line;
		videoInfo = info;
		return VideoCodec.getInstance().decode(data, len, info.nPayloadType, info.nFrameType, info.uTimeStamp,
				info.nFrameSeq, info.nFrameRate);
	}

	/**
	 * Encodes len 16-bit samples to as many A-law bytes; they go to onAudioEncoded.
	 */
	public int PushAudioEncodeData(int line, short[] buf, int len) {
		AudioEncoder encoder = audioEncoders.get(line);
		if (encoder == null)
			return ERROR;
		byte[] data = new byte[len];
		for (int i = 0; i < len; i++) {
			data[i] = linearToALaw(buf[i]);
		}
		AudioInfo info = new AudioInfo();
		info.nPayloadType = PAYLOAD_PCMA;
		info.nFrameSeq = encoder.frameSeq++;
		info.uTimeStamp = (int) (encoder.samples * 1000 / encoder.sampleRate);
		encoder.samples += len / encoder.channels;
		if (audioCallback != null)
			audioCallback.onAudioEncoded(line, data, len, encoder.sampleRate, encoder.channels, info);
		return len;
	}

	public int PushAudioDecodeData(int line, byte[] data, int len, AudioInfo info) {
		Integer payloadType = audioDecoders.get(line);
		if (payloadType == null || payloadType != info.nPayloadType)
			return ERROR;
		audioLine = line;
		audioInfo = info;
		return AudioCodec.getInstacne().decode(data, len, info.nPayloadType, info.uTimeStamp, info.nFrameSeq);
	}

	/**
	 * G.711 A-law of one 16-bit sample: the top 13 bits as a 3-bit segment and 4-bit step, with
	 * the even bits and the sign inverted.
	 */
	static byte linearToALaw(short sample) {
		int pcm = sample >> 3;
		int mask = 0xD5;
		if (pcm < 0) {
			mask = 0x55;
			pcm = -pcm - 1;
		}
		int segment = 0;
		while (segment < 8 && pcm >= (0x20 << segment)) {
			segment++;
		}
		if (segment == 8)
			return (byte) (0x7F ^ mask);
		int step = (pcm >> (segment < 2 ? 1 : segment)) & 0x0F;
		return (byte) (((segment << 4) | step) ^ mask);
	}

	private static class AudioEncoder {
		final int sampleRate;
		final int channels;
		int frameSeq;
		long samples;

		AudioEncoder(int sampleRate, int channels) {
			this.sampleRate = sampleRate;
			this.channels = channels;
		}
	}

	private class VideoEncoder {
		final int width;
		final int height;
		final int fps;
		final int rotation;
		final H264Encoder h264 = H264Encoder.createH264Encoder();
		final Picture picture;
		int frameSeq;

		VideoEncoder(int width, int height, int fps, int gop, int rotation) {
			this.width = width;
			this.height = height;
			this.fps = fps;
			this.rotation = rotation;
			h264.setKeyInterval(gop);
			boolean turned = rotation == 90 || rotation == 270;
			int outWidth = turned ? height : width;
			int outHeight = turned ? width : height;
			// JCodec codes whole 16x16 macroblocks; the picture is padded and cropped back.
			picture = Picture.createCropped((outWidth + 15) & ~15, (outHeight + 15) & ~15, ColorSpace.YUV420J,
					new Rect(0, 0, outWidth, outHeight));
		}

		int encode(int line, byte[] nv21) {
			byte[][] planes = picture.getData();
			turn(nv21, 0, 1, width, height, planes[0], 0);
			// NV21 chroma follows the luma as V, U pairs at quarter size.
			turn(nv21, width * height + 1, 2, width / 2, height / 2, planes[1], 1);
			turn(nv21, width * height, 2, width / 2, height / 2, planes[2], 1);

			ByteBuffer out = ByteBuffer.allocate(h264.estimateBufferSize(picture));
			H264Encoder.EncodedFrame frame = h264.encodeFrame(picture, out);
			byte[] data = new byte[frame.getData().remaining()];
			frame.getData().get(data);

			VideoInfo info = new VideoInfo();
			info.nPayloadType = PAYLOAD_H264;
			info.nFrameRate = fps;
			info.nFrameSeq = frameSeq;
			info.nFrameType = frame.isKeyFrame() ? FRAME_TYPE_KEY : FRAME_TYPE_INTER;
			info.uTimeStamp = fps > 0 ? frameSeq * 1000 / fps : 0;
			frameSeq++;
			if (videoCallback != null)
				videoCallback.onVideoEncoded(line, data, data.length, picture.getCroppedWidth(),
						picture.getCroppedHeight(), info.nFrameType, info);
			return data.length;
		}

		/**
		 * Copies a w x h plane of the camera frame, whose samples lie step bytes apart from offset,
		 * turned by rotation into the picture plane; JCodec keeps samples less 128.
		 */
		private void turn(byte[] src, int offset, int step, int w, int h, byte[] dst, int shift) {
			int stride = picture.getWidth() >> shift;
			int outWidth = picture.getCroppedWidth() >> shift;
			int outHeight = picture.getCroppedHeight() >> shift;
			for (int y = 0; y < outHeight; y++) {
				for (int x = 0; x < outWidth; x++) {
					int from;
					switch (rotation) {
					case 90:
						from = (h - 1 - x) * w + y;
						break;
					case 180:
						from = (h - 1 - y) * w + (w - 1 - x);
						break;
					case 270:
						from = x * w + (w - 1 - y);
						break;
					default:
						from = y * w + x;
					}
					dst[y * stride + x] = (byte) (src[offset + from * step] - 128);
				}
			}
		}
	}
}

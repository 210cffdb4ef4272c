/*
 * Round-trips MediaCodec's encoders and decoders under Robolectric: the encoded output that the
 * callbacks catch is pushed back into the decode calls, and the decoded frames land in lists that
 * the tests check. MediaCodec is a singleton, so each test rebinds its callbacks in setUp.
 */
package com.norvevia.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaCodecTest {

	/**
	 * The same instance serves every test. JUnit makes a new test object per test, so setUp points
	 * the callbacks at this object's lists.
	 */
	private final MediaCodec codec = MediaCodec.getInstance();
	/**
	 * Holds both audio and video output in arrival order. Each test encodes only one kind, so
	 * index 0 is always that kind.
	 */
	private final List<byte[]> encoded = new ArrayList<>();
	private final List<VideoInfo> encodedInfo = new ArrayList<>();
	private final List<short[]> decodedAudio = new ArrayList<>();
	private final List<byte[]> decodedVideo = new ArrayList<>();
	private int width, height;

	@Before
	public void setUp() {
		// Routes frames that VideoCodec and AudioCodec decode into the callbacks set below.
		codec.Initialize();
		codec.setAudioCallback(new AudioCallback() {
			@Override
			public void onAudioEncoded(int line, byte[] data, int len, int nSampleRate, int nChannel, AudioInfo info) {
				encoded.add(data);
			}

			@Override
			public void onAudioDecoded(int line, short[] audioFrame, int len, int nSampleRate, int nChannel, AudioInfo info) {
				decodedAudio.add(audioFrame);
			}
		});
		codec.setVideoCallback(new VideoCallback() {
			@Override
			public void onVideoEncoded(int line, byte[] data, int len, int nWidth, int nHeight, int frameType, VideoInfo info) {
				encoded.add(data);
				encodedInfo.add(info);
			}

			@Override
			public void onVideoDecoded(int line, byte[] data, int len, int nWidth, int nHeight, VideoInfo info) {
				decodedVideo.add(data);
				width = nWidth;
				height = nHeight;
			}
		});
	}

	@Test
	public void samplesComeBackThroughALaw() {
		short[] samples = new short[160];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (short) (20000 * Math.sin(i / 5.0));
		}
		// The extremes reach the top segment: Short.MIN_VALUE gives pcm 4095 after inversion,
		// segment 7, step 15.
		samples[0] = Short.MIN_VALUE;
		samples[1] = Short.MAX_VALUE;
		assertEquals(0, codec.CreateAudioEncode(0, 8, 8000, 1, 64000));
		assertEquals(0, codec.CreateAudioDecode(0, 8));
		codec.PushAudioEncodeData(0, samples, samples.length);
		AudioInfo info = new AudioInfo();
		info.nPayloadType = 8;
		assertEquals(0, codec.PushAudioDecodeData(0, encoded.get(0), encoded.get(0).length, info));

		short[] out = decodedAudio.get(0);
		assertEquals(samples.length, out.length);
		for (int i = 0; i < samples.length; i++) {
			// The allowance grows with amplitude, as the A-law steps do. For example, 20000 gives
			// pcm 2500, segment 7 and step 3, which aLawToLinear maps to 19968: off by 32, within
			// 16 + 625.
			assertTrue(i + ": " + samples[i] + " became " + out[i], Math.abs(out[i] - samples[i]) <= 16 + Math.abs(samples[i]) / 32);
		}
	}

	/** A 64x48 camera frame, red above and blue below, turned 90 degrees: blue left, red right. */
	@Test
	public void pictureComesBackThroughH264() {
		byte[] nv21 = nv21(64, 48);
		// Rotation 90 makes the encoded picture 48 wide and 64 high. The 64x48 output size is
		// ignored.
		assertEquals(0, codec.CreateVideoEncode(0, 35, 3, 64, 48, 262144, 20, 10, 64, 48, 90));
		assertEquals(0, codec.CreateVideoDecode(0, 35, 5, 0, 0));
		codec.PushVideoEncodeData(0, nv21, nv21.length);
		// With gop 10, the first frame is a key frame and the second is not.
		codec.PushVideoEncodeData(0, nv21, nv21.length);
		assertEquals(MediaCodec.FRAME_TYPE_KEY, encodedInfo.get(0).nFrameType);
		assertEquals(MediaCodec.FRAME_TYPE_INTER, encodedInfo.get(1).nFrameType);
		for (int i = 0; i < 2; i++) {
			assertEquals(0, codec.PushVideoDecodeData(0, encoded.get(i), encoded.get(i).length, encodedInfo.get(i)));
		}
		// With no line left, VideoCodec is released, so a later CreateVideoDecode initialises it
		// again.
		codec.CloseVideoDecode(0);
		codec.CloseVideoEncode(0);

		assertEquals(2, decodedVideo.size());
		assertEquals(48, width);
		assertEquals(64, height);
		for (byte[] rgba : decodedVideo) {
			assertEquals(48 * 64 * 4, rgba.length);
			// At 90 degrees, output column x reads source row 47 - x. Column 10 reads row 37
			// (blue, bottom half) and column 38 reads row 9 (red).
			assertColor(rgba, 10, 32, 0, 0, 255);
			assertColor(rgba, 38, 32, 255, 0, 0);
		}
	}

	@Test
	public void badInputGivesErrorAndNoCallback() {
		assertEquals(MediaCodec.ERROR, codec.CreateVideoEncode(1, 96, 3, 64, 48, 262144, 20, 10, 64, 48, 90));
		assertEquals(MediaCodec.ERROR, codec.CreateAudioDecode(1, 0));
		assertEquals(MediaCodec.ERROR, codec.PushVideoEncodeData(1, new byte[4608], 4608));
		assertEquals(MediaCodec.ERROR, codec.PushAudioEncodeData(1, new short[160], 160));

		codec.CreateVideoDecode(0, 35, 5, 0, 0);
		VideoInfo info = new VideoInfo();
		info.nPayloadType = 35;
		byte[] garbled = new byte[500];
		new Random(7).nextBytes(garbled);
		assertEquals(MediaCodec.ERROR, codec.PushVideoDecodeData(0, new byte[0], 0, info));
		assertEquals(MediaCodec.ERROR, codec.PushVideoDecodeData(0, garbled, garbled.length, info));
		assertEquals(MediaCodec.ERROR, codec.PushVideoDecodeData(1, garbled, garbled.length, info));
		codec.CloseVideoDecode(0);
		AudioInfo audioInfo = new AudioInfo();
		audioInfo.nPayloadType = 8;
		codec.CreateAudioDecode(0, 8);
		assertEquals(MediaCodec.ERROR, codec.PushAudioDecodeData(0, new byte[0], 0, audioInfo));
		// The line's decoder is set for payload type 8, so type 0 is refused before decoding.
		audioInfo.nPayloadType = 0;
		assertEquals(MediaCodec.ERROR, codec.PushAudioDecodeData(0, new byte[160], 160, audioInfo));
		assertTrue(decodedVideo.isEmpty());
		assertTrue(decodedAudio.isEmpty());
	}

	private static void assertColor(byte[] rgba, int x, int y, int r, int g, int b) {
		int at = (y * 48 + x) * 4;
		String pixel = (rgba[at] & 0xFF) + "," + (rgba[at + 1] & 0xFF) + "," + (rgba[at + 2] & 0xFF);
		// Allows 40 per channel for lossy coding and colour conversion.
		assertTrue(pixel, Math.abs((rgba[at] & 0xFF) - r) < 40 && Math.abs((rgba[at + 1] & 0xFF) - g) < 40
				&& Math.abs((rgba[at + 2] & 0xFF) - b) < 40);
	}

	/** NV21 of a w x h picture, pure red in its top half and pure blue below (JFIF's YCbCr). */
	private static byte[] nv21(int w, int h) {
		byte[] frame = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++) {
			boolean red = y < h / 2;
			for (int x = 0; x < w; x++) {
				frame[y * w + x] = (byte) (red ? 76 : 29);
				// NV21 keeps one V,U pair per 2x2 block, in rows of w bytes after the luma.
				if (y % 2 == 0 && x % 2 == 0) {
					int at = w * h + (y / 2) * w + x;
					frame[at] = (byte) (red ? 255 : 107);
					frame[at + 1] = (byte) (red ? 85 : 255);
				}
			}
		}
		return frame;
	}
}

/*
 * Stand-in for the native voip engine and the server behind it, which can't be had: a Robolectric
 * shadow of com.norvevia.voipframework.VOIP, registered with shadows= in robolectric.properties.
 * There is no network: a login with a server, account and password succeeds, and the party
 * called answers at once and sends each media frame straight back on the same line, as the network
 * would deliver the other side's media; the video a session receives can be recorded to MP4 with
 * JCodec's muxer. Events and media go back through VOIP.VOIPEventCallback, VideoStreamCallback and
 * AudioStreamCallback, by name, in order, on the calling thread, as the native code does.
 */
package com.norvevia.stubs;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jcodec.common.Codec;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Packet.FrameType;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.muxer.CodecMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.norvevia.voipframework.VOIP", isInAndroidSdk = false)
public class ShadowVOIP {

	// event_id, and VOIP.VOIPMainEvents, kept in step with VOIP as the native side does.
	private static final int ON_REGISTER = 0;
	private static final int ON_CALL_SESSION = 1;
	private static final int LOGINING = 1;
	private static final int LOGIN_DONE = 2;
	private static final int LOGIN_FAIL = 3;
	private static final int LOGOUT_DONE = 5;
	private static final int LOGOUT_FAIL = 6;
	private static final int OUTGOING = 7;
	private static final int INCOMING = 8;
	private static final int RINGING = 9;
	private static final int ANSWER = 10;
	private static final int CALL_TERMINATED = 29;
	// VOIP.VOIPSubEvents
	private static final int SUCCESS = 0;
	private static final int ERROR_OCCUR = 1;
	private static final int INVALID_ARGS = 18;
	private static final int INVALID_STATE = 19;
	private static final int BAD_FORMAT = 24;

	private enum State {
		INCOMING, ANSWERED, HELD
	}

	private static class Session {
		int timestamp;
		String peerId;
		String localId;
		String sessionId;
		String name;
		String photo;
		final int line = 0;
		volatile State state;
		volatile Recorder recorder;
	}

	/**
	 * Writes the H.264 frames that a session receives to an MP4 file. The track's sample entry is
	 * made from the stream's SPS and PPS when the file is finished.
	 */
	private static class Recorder {
		private final SeekableByteChannel out;
		private final MP4Muxer muxer;
		private final CodecMP4MuxerTrack track;
		private int frames;

		Recorder(String path) throws IOException {
			out = NIOUtils.writableChannel(new File(path));
			muxer = MP4Muxer.createMP4MuxerToChannel(out);
			track = muxer.addTrack(new CodecMP4MuxerTrack(muxer.getNextTrackId(), MP4TrackType.VIDEO, Codec.H264));
		}

		synchronized void add(byte[] frame, int fps) throws IOException {
			track.addFrame(Packet.createPacket(ByteBuffer.wrap(frame), frames, fps, 1, frames, FrameType.UNKNOWN, null));
			frames++;
		}

		synchronized void finish() throws IOException {
			try {
				muxer.finish();
			} finally {
				out.close();
			}
		}
	}

	@RealObject
	private Object voip;

	// The engine's state belongs to VOIP's one instance, and lives as long as it does.
	private boolean debugOn;
	private String account;
	private String userName;
	private String userPhoto;
	private int lastHandle;
	private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();

	@Implementation
	protected int _Initialize() {
		return SUCCESS;
	}

	@Implementation
	protected void _setDebugOn(Boolean on) {
		debugOn = on;
	}

	@Implementation
	protected boolean _login(String server, String account, String password) {
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("peerId", account);
		event(ON_REGISTER, LOGINING, info);
		if (isEmpty(server) || isEmpty(account) || isEmpty(password)) {
			event(ON_REGISTER, LOGIN_FAIL, error(info, INVALID_ARGS));
			return false;
		}
		this.account = account;
		event(ON_REGISTER, LOGIN_DONE, info);
		return true;
	}

	@Implementation
	protected int _logout() {
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("peerId", account);
		if (account == null) {
			event(ON_REGISTER, LOGOUT_FAIL, error(info, INVALID_STATE));
			return INVALID_STATE;
		}
		account = null;
		event(ON_REGISTER, LOGOUT_DONE, info);
		return SUCCESS;
	}

	@Implementation
	protected boolean _isLogin() {
		return account != null;
	}

	@Implementation
	protected int _setUserProfile(String username, String photoURL) {
		userName = username;
		userPhoto = photoURL;
		return SUCCESS;
	}

	@Implementation
	protected int _createNewSession() {
		return ++lastHandle;
	}

	@Implementation
	protected int _call(String peer_id, int timestamp) {
		return call(peer_id, timestamp, null);
	}

	@Implementation
	protected int _callWithSessionId(String peerId, int timestamp, String sessionId) {
		return call(peerId, timestamp, sessionId);
	}

	@Implementation
	protected int _callWithNotification(String peerId, int timestamp, String host, String token) {
		if (account != null && (isEmpty(host) || isEmpty(token)))
			return INVALID_ARGS;
		return call(peerId, timestamp, null);
	}

	/**
	 * The party called answers at once: OUTGOING, RINGING, then ANSWER.
	 */
	private int call(String peerId, int timestamp, String sessionId) {
		if (account == null)
			return INVALID_STATE;
		if (isEmpty(peerId))
			return INVALID_ARGS;
		Session session = new Session();
		session.timestamp = timestamp;
		session.peerId = peerId;
		session.localId = account;
		session.sessionId = isEmpty(sessionId) ? "session-" + timestamp : sessionId;
		session.state = State.ANSWERED;
		sessions.put(timestamp, session);
		event(ON_CALL_SESSION, OUTGOING, fields(session));
		event(ON_CALL_SESSION, RINGING, fields(session));
		event(ON_CALL_SESSION, ANSWER, fields(session));
		return SUCCESS;
	}

	/**
	 * payload names the caller that waits: peerId, and sessionId, name and photo when given.
	 */
	@Implementation
	protected int _wakeupWithNotification(int timestamp, String payload) {
		Session session = new Session();
		try {
			JSONObject caller = new JSONObject(payload);
			session.peerId = caller.getString("peerId");
			session.sessionId = caller.optString("sessionId", "session-" + timestamp);
			session.name = caller.optString("name", null);
			session.photo = caller.optString("photo", null);
			if (session.peerId.isEmpty())
				return BAD_FORMAT;
		} catch (JSONException | NullPointerException e) {
			return BAD_FORMAT;
		}
		session.timestamp = timestamp;
		session.localId = account;
		session.state = State.INCOMING;
		sessions.put(timestamp, session);
		event(ON_CALL_SESSION, INCOMING, fields(session));
		return SUCCESS;
	}

	@Implementation
	protected int _answer(int timestamp) {
		Session session = sessions.get(timestamp);
		if (session == null || session.state != State.INCOMING)
			return INVALID_STATE;
		session.state = State.ANSWERED;
		event(ON_CALL_SESSION, ANSWER, fields(session));
		return SUCCESS;
	}

	@Implementation
	protected int _hold(int timestamp) {
		return move(timestamp, State.ANSWERED, State.HELD);
	}

	@Implementation
	protected int _unhold(int timestamp) {
		return move(timestamp, State.HELD, State.ANSWERED);
	}

	private int move(int timestamp, State from, State to) {
		Session session = sessions.get(timestamp);
		if (session == null || session.state != from)
			return INVALID_STATE;
		session.state = to;
		return SUCCESS;
	}

	@Implementation
	protected int _hangUp(int timestamp) {
		Session session = sessions.remove(timestamp);
		if (session == null)
			return INVALID_STATE;
		event(ON_CALL_SESSION, CALL_TERMINATED, fields(session));
		return SUCCESS;
	}

	/**
	 * Read in the order MediaModel passes them; the party called sends the frame straight back.
	 */
	@Implementation
	protected int _putInVideoData(int line, byte[] data, int len, int frameType, int timestamp, int frameId, int gop,
			int fps, int maxKbs, int payloadType) {
		Session session = answeredOn(line);
		if (session == null)
			return INVALID_STATE;
		byte[] frame = Arrays.copyOf(data, len);
		ReflectionHelpers.callInstanceMethod(voip, "VideoStreamCallback", ClassParameter.from(int.class, line),
				ClassParameter.from(byte[].class, frame), ClassParameter.from(int.class, len),
				ClassParameter.from(int.class, payloadType), ClassParameter.from(int.class, timestamp),
				ClassParameter.from(int.class, fps), ClassParameter.from(int.class, frameType),
				ClassParameter.from(int.class, frameId));
		Recorder recorder = session.recorder;
		try {
			if (recorder != null)
				recorder.add(frame, fps);
		} catch (IOException | IllegalStateException e) {
			return ERROR_OCCUR;
		}
		return SUCCESS;
	}

	/**
	 * Read in the order MediaModel passes them: the 20 ms frame length comes before the payload
	 * type.
	 */
	@Implementation
	protected int _putInAudioData(int line, byte[] data, int len, int timestamp, int frameId, int frameMillis,
			int payloadType) {
		if (answeredOn(line) == null)
			return INVALID_STATE;
		ReflectionHelpers.callInstanceMethod(voip, "AudioStreamCallback", ClassParameter.from(int.class, line),
				ClassParameter.from(byte[].class, Arrays.copyOf(data, len)), ClassParameter.from(int.class, len),
				ClassParameter.from(int.class, payloadType), ClassParameter.from(int.class, timestamp),
				ClassParameter.from(int.class, frameId));
		return SUCCESS;
	}

	private Session answeredOn(int line) {
		for (Session session : sessions.values()) {
			if (session.line == line && session.state == State.ANSWERED)
				return session;
		}
		return null;
	}

	@Implementation
	protected int _startRecordLiveViewToMP4(int timestamp, String path) {
		Session session = sessions.get(timestamp);
		if (session == null || session.recorder != null)
			return INVALID_STATE;
		try {
			session.recorder = new Recorder(path);
		} catch (IOException e) {
			return ERROR_OCCUR;
		}
		return SUCCESS;
	}

	@Implementation
	protected int _stopRecordLiveViewToMP4(int timestamp) {
		Session session = sessions.get(timestamp);
		Recorder recorder = session == null ? null : session.recorder;
		if (recorder == null)
			return INVALID_STATE;
		session.recorder = null;
		try {
			recorder.finish();
		} catch (IOException | RuntimeException e) {
			return ERROR_OCCUR;
		}
		return SUCCESS;
	}

	/**
	 * The name of the VOIP.VOIPSubEvents code in plain words, e.g. 19 gives "invalid state".
	 */
	@Implementation
	protected String _getErrorMsg(int errCode) {
		try {
			Class<?> codes = Class.forName(voip.getClass().getName() + "$VOIPSubEvents", false,
					voip.getClass().getClassLoader());
			for (Field code : codes.getFields()) {
				if (code.getInt(null) == errCode)
					return code.getName().substring("VOIP_".length()).toLowerCase().replace('_', ' ');
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return "unknown error " + errCode;
	}

	private Map<String, Object> error(Map<String, Object> info, int errno) {
		info.put("errno", errno);
		info.put("errmsg", _getErrorMsg(errno));
		return info;
	}

	private static Map<String, Object> fields(Session session) {
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("timestamp", session.timestamp);
		info.put("peerId", session.peerId);
		info.put("localId", session.localId);
		info.put("sessionId", session.sessionId);
		info.put("line", session.line);
		info.put("name", session.name);
		info.put("photo", session.photo);
		return info;
	}

	private static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	/**
	 * Sends one event as JSON; the key "message" carries the event, and keys without a value are
	 * left out.
	 */
	private void event(int eventId, int subEventId, Map<String, Object> info) {
		info.put("message", subEventId);
		info.values().removeIf(value -> value == null);
		ReflectionHelpers.callInstanceMethod(voip, "VOIPEventCallback", ClassParameter.from(int.class, eventId),
				ClassParameter.from(int.class, subEventId), ClassParameter.from(int.class, 0),
				ClassParameter.from(String.class, new JSONObject(info).toString()));
	}
}

/*
 * Wraps the native "voip" library behind a lazily created singleton: public methods pass login,
 * call control and MP4 recording requests to JNI methods, and media requests go to the shared
 * MediaModel. Native code calls back into the private callback methods. VOIPEventCallback parses
 * each event's JSON text and routes it by event id to notifyOnLogin or notifyOnCallSession, which
 * pass it to registered listeners. A call is identified by an int timestamp that _createNewSession
 * returns; hold, answer, hangUp and the recording methods pass it back to the native side. The
 * session list keeps a VOIPSessionInfo for each call until a terminated event removes it.
 */
package com.norvevia.voipframework;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;

import androidx.annotation.NonNull;

import com.norvevia.codec.AudioInfo;
import com.norvevia.codec.VideoInfo;

import java.util.ArrayList;

import org.json.JSONObject;

public class VOIP {
    /**
     * Codes that arrive as VOIPEventCallback's sub_event_id and choose which listener method runs.
     * Codes 1 to 6 map to login callbacks in notifyOnLogin. Only 7, 8, 9, 10 and 29 reach a
     * session listener method; any other code still updates the session fields but calls no
     * listener.
     */
    public interface VOIPMainEvents {
        int VOIP_LOGINING_EVENT                  = 1;
        int VOIP_LOGIN_DONE_EVENT                = 2;
        int VOIP_LOGIN_FAIL_EVENT                = 3;
        int VOIP_LOGOUT_BY_SVR_EVENT             = 4;
        int VOIP_LOGOUT_DONE_EVENT               = 5;
        int VOIP_LOGOUT_FAIL_EVENT               = 6;
        int VOIP_OUTGOING_EVENT                  = 7;
        int VOIP_INCOMING_EVENT                  = 8;
        int VOIP_RINGING_EVENT                   = 9;
        int VOIP_ANSWER_EVENT                    = 10;
        int VOIP_ANSWER_FAILED_EVENT             = 11;
        int VOIP_HOLD_EVENT                      = 12;
        int VOIP_UNHOLD_EVENT                    = 13;
        int VOIP_HOLD_FAILED_EVENT               = 14;
        int VOIP_UNHOLD_FAILED_EVENT             = 15;
        int VOIP_TRANSFER_EVENT                  = 16;
        int VOIP_TRANSFERING_EVENT               = 17;
        int VOIP_WAIT_TRANSFER_EVENT             = 18;
        int VOIP_TRANSFER_FAILED                 = 19;
        int VOIP_OUTGOING_ERROR_EVENT            = 20;
        int VOIP_INCOMING_ERROR_EVENT            = 21;
        int VOIP_404_EVENT                       = 22;
        int VOIP_4XX_EVENT                       = 23;
        int VOIP_NOANSWER_EVENT                  = 24;
        int VOIP_BUSY_EVENT                      = 25;
        int VOIP_PACKET_LOSS_EVENT               = 26;
        int VOIP_RELAY_ALERT_EVENT               = 27;
        int VOIP_CANCELED_EVENT                  = 28;
        int VOIP_CALL_TERMINATED_EVENT           = 29;
    }

    /**
     * Status and error codes; the dispatch logic in this class never reads them. The values jump
     * from 36 to 112 and then to 500, so code must not treat them as one dense range.
     */
    public interface VOIPSubEvents {
        int VOIP_SUCCESS                         = 0;
        int VOIP_ERROR_OCCUR                     = 1;
        int VOIP_UNAUTHORIZED                    = 2;
        int VOIP_INVALID_ACCOUNT                 = 3;
        int VOIP_SRV_DISCONNECT                  = 4;
        int VOIP_SRV_NO_RESP                     = 5;
        int VOIP_NEED_AUTH                       = 6;
        int VOIP_PROCESSING                      = 7;
        int VOIP_REMOTE_BUSY                     = 8;
        int VOIP_REMOTE_UNREACHED                = 9;
        int VOIP_REMOTE_NO_RESP                  = 10;
        int VOIP_LOCAL_BUSY                      = 11;
        int VOIP_MESSAGE_TOO_LARGE               = 12;
        int VOIP_FORBIDDEN                       = 13;
        int VOIP_TIMEOUT                         = 14;
        int VOIP_RELAY_FAIL                      = 15;
        int VOIP_RELAY_NO_RESP                   = 16;
        int VOIP_UNAVAILABLE                     = 17;
        int VOIP_INVALID_ARGS					 = 18;
        int VOIP_INVALID_STATE                   = 19;
        int VOIP_SOCKET_ERROR                    = 20;
        int VOIP_STARTUP_FAIL                    = 21;
        int VOIP_GET_INFO_FAIL                   = 22;
        int VOIP_NOT_ALLOWED                     = 23;
        int VOIP_BAD_FORMAT                      = 24;
        int VOIP_OUT_OF_MEMORY                   = 25;
        int VOIP_INVALID_FRAME                   = 26;
        int VOIP_BUFFER_OVERFLOW                 = 27;
        int VOIP_REDIRECT                        = 28;
        int VOIP_OP_DENIED                       = 29;
        int VOIP_NO_RESOURCE                     = 30;
        int VOIP_SVR_FAIL                        = 31;
        int VOIP_TRYING                          = 32;
        int VOIP_OP_PENDING                      = 33;
        int VOIP_PENDING_TIMEOUT                 = 34;
        int VOIP_TCP_SENDER_TRY                  = 35;
        int VOIP_TCP_SENDER_BUSY                 = 36;

        int VOIP_REPEAT_LOGIN                    = 112;
        int VOIP_LOGOUT_BY_OTHER                 = 113;
        int VOIP_ACCOUNT_NOT_EXIST               = 114;
        int VOIP_ACCOUNT_DISABLE                 = 115;
        int VOIP_ILLEGAL_DOMAIN                  = 116;

        int VOIP_RELAY_500                       = 500;
    }

    static {
        // Runs once when the class is initialised, so the native methods are linked before any
        // instance exists; if the library cannot be loaded, class initialisation fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("voip");
    }

    /**
     * Values of VOIPEventCallback's event_id: 0 routes to login handling and 1 to call-session
     * handling. Both are constant expressions, which lets them serve as switch case labels.
     */
    private final int ON_REGISTER = 0;
    private final int ON_CALL_SESSION = 1;

    public static final String VERSION = "1.0.9.1";
    /**
     * Static flag for verbose logging, shared by every caller; setDebugOn sets it together with
     * the native flag.
     */
    private static boolean DEBUG = false;
    private static final String TAG = VOIP.class.getSimpleName();
    /**
     * Filled on the first sharedInstance call and reused after that.
     */
    private static VOIP mInstance = null;
    /**
     * Each listener list holds a given listener at most once, because the add methods check
     * contains first. Dispatch iterates over a clone, so a listener may add or remove listeners
     * during its own callback.
     */
    private final ArrayList<OnLoginListener> mOnLoginListeners = new ArrayList<>();
    private final ArrayList<OnVOIPSessionListener> mOnVOIPSessionListeners = new ArrayList<>();
    /**
     * Live call records, matched to native events by their timestamp field.
     */
    private final ArrayList<VOIPSessionInfo> mVOIPSessionInfoLists = new ArrayList<>();
    /**
     * Assigned by sharedInstance rather than the constructor; the stream callbacks and media
     * methods use it without a null check.
     */
    private MediaModel mMediaModel = null;

    // JNI Methods
    private native int      _Initialize();
    private native void     _setDebugOn(Boolean on);
    private native boolean  _login(String server, String account, String password);
    private native int      _logout();
    private native boolean  _isLogin();
    private native int      _setUserProfile(String username, String photoURL);
    /**
     * Returns the int handle that the call methods store in VOIPSessionInfo.timestamp; the native
     * methods that take a timestamp use it to name that call.
     */
    private native int      _createNewSession();
    private native boolean  _closeSession(int timestamp);
    private native int      _call(String peer_id, int timestamp);
    private native int      _callWithSessionId(String peerId, int timestamp, String sessionId);
    private native int      _callWithNotification(String peerId, int timestamp, String Host, String token);
    private native int      _wakeupWithNotification(int timestamp,String payload);
    private native int      _answer(int timestamp);
    private native int      _hangUp(int timestamp);
    private native int      _hold(int timestamp);
    private native int      _unhold(int timestamp);
    private native int		_startRecordLiveViewToMP4(int line, String MP4Path);
    private native int		_stopRecordLiveViewToMP4(int line);
    private native String   _getErrorMsg(int errCode);
    public  native int      _putInVideoData(int line, byte[] bData, int len, int frameType, int timestamp, int frameId, int gop, int fps, int maxKbs, int payloadType);
    public  native int      _putInAudioData(int line, byte[] bData, int len, int timestamp, int frameId, int frameMillis, int payloadType);

    // JNI Call Back Event Methods.
    @SuppressWarnings("unused")
    private void VideoStreamCallback(int line, byte[] bData, int len, int payloadType, int timestamp, int frameRate, int frameType, int frameSeq) {
        // Called from native code for each received video frame. It packs the frame metadata into
        // a VideoInfo and hands the buffer, length and info to MediaModel.putVideo for the given
        // line. The "unused" suppression is there because only the native side calls it.
        VideoInfo pInfo = new VideoInfo();
        pInfo.nFrameRate = frameRate;
        pInfo.nFrameSeq = frameSeq;
        pInfo.nFrameType = frameType;
        pInfo.nPayloadType = payloadType;
        pInfo.uTimeStamp = timestamp;
        mMediaModel.putVideo(line, bData, len, pInfo);
        pInfo = null;
    }

    /**
     * Audio counterpart of VideoStreamCallback; it carries only the sequence number, payload type
     * and timestamp, with no frame rate or frame type.
     */
    @SuppressWarnings("unused")
    private void AudioStreamCallback(int line, byte[] bData, int len, int payloadType, int timestamp, int frameSeq) {
        AudioInfo pInfo = new AudioInfo();
        pInfo.nFrameSeq = frameSeq;
        pInfo.nPayloadType = payloadType;
        pInfo.uTimeStamp = timestamp;
        mMediaModel.putAudio(line, bData, len, pInfo);
        pInfo = null;
    }

    /**
     * Private so that sharedInstance is the only way to obtain the object.
     */
    private VOIP() {}

    /**
     * Builds the singleton on first use and attaches MediaModel.sharedInstance(). Later calls
     * return the same object, so listeners and sessions are shared by everything that uses this
     * class.
     */
    public static VOIP sharedInstance() {
        if (mInstance == null) {
            Log.i(TAG, "VOIP v"+ VERSION +" is created.");
            mInstance = new VOIP();
            mInstance.mMediaModel = MediaModel.sharedInstance();
        }
        return mInstance;
    }

    /**
     * A duplicate, found by contains and so by equals, is only logged, so a listener receives each
     * event once.
     */
    public void addOnLoginListener(@NonNull OnLoginListener listener) {
        if (DEBUG) Log.d(TAG, "addOnLoginListener");
        if (!mOnLoginListeners.contains(listener)) {
            mOnLoginListeners.add(listener);
        } else {
            Log.d(TAG, "repeate OnLoginListener");
        }
    }
    
    /**
     * Removing a listener that was never added changes nothing. A listener removed during dispatch
     * can still be called for the current event, because dispatch runs over a copy.
     */
    public void removeOnLoginListener(@NonNull OnLoginListener listener) {
        if (DEBUG) Log.d(TAG, "removeOnLoginListener");
        mOnLoginListeners.remove(listener);
    }
    
    public void addOnVOIPSessionListener(@NonNull OnVOIPSessionListener listener) {
        if (DEBUG) Log.d(TAG, "addOnVOIPSessionListener");
        if (!mOnVOIPSessionListeners.contains(listener)) {
            mOnVOIPSessionListeners.add(listener);
        } else {
            Log.d(TAG, "repeate OnVOIPSessionListener");
        }
    }
    
    public void removeOnVOIPSessionListener(@NonNull OnVOIPSessionListener listener) {
        if (DEBUG) Log.d(TAG, "removeOnVOIPSessionListener");
        mOnVOIPSessionListeners.remove(listener);
    }

    /**
     * Sets the Java log flag and the native flag together; because DEBUG is static, it affects
     * every caller.
     */
    public void setDebugOn(boolean on) {
        DEBUG = on;
        _setDebugOn(on);
    }

    /**
     * Returns the native result code unchanged; nothing in this class checks it or requires this
     * call before login.
     */
    public int initialize() {
        return _Initialize();
    }
    
    /**
     * Returns the native boolean. Login progress is reported separately, as register events that
     * pass through VOIPEventCallback to notifyOnLogin.
     */
    public boolean login(@NonNull String sip_srv, @NonNull String account, @NonNull String password) {
        return _login(sip_srv, account, password);
    }
    
    public int logout() {
        return _logout();
    }
    
    public boolean isLogin() {
        return _isLogin();
    }

    public boolean setUserProfile(String username, String photoURL) {
        _setUserProfile(username, photoURL);
        return true;
    }

    /**
     * Creates only the Java record and adds it to the list. Its timestamp stays at the default 0
     * until a call method or an incoming event assigns a handle, and notifyOnCallSession drops
     * timestamps of 0 or below. So events cannot match the session before that.
     */
    public VOIPSessionInfo createNewSession() {
        VOIPSessionInfo session = new VOIPSessionInfo();
        mVOIPSessionInfoLists.add(session);
        Log.i(TAG, "-> Java add CallSession, size: " + mVOIPSessionInfoLists.size());
        return session;
    }
    
    /**
     * Removes the record from the Java list only. It returns true even when the session was not in
     * the list, because the result of remove is not checked.
     */
    public boolean closeSession(@NonNull VOIPSessionInfo session) {
        if (session == null) {
            return false;
        }
        mVOIPSessionInfoLists.remove(session);
        session = null;
        Log.i(TAG, "-> Java remove CallSession, size: " + mVOIPSessionInfoLists.size());
        return true;
    }

    /**
     * Gets a fresh native handle and stores it on the session before dialling. Events for the call
     * are matched by that timestamp, so the session must already be in the list, for example from
     * createNewSession, for those events to reach it.
     */
    public int call(@NonNull VOIPSessionInfo session, @NonNull String to_userId) {
        session.timestamp = _createNewSession();
        return _call(to_userId, session.timestamp);
    }

    /**
     * Same handle step as call, but the caller-supplied session id string goes to the native side
     * along with the handle.
     */
    public int call(@NonNull VOIPSessionInfo session, @NonNull String to_userId, @NonNull String SessionId) {
        session.timestamp = _createNewSession();
        return _callWithSessionId(to_userId, session.timestamp, SessionId);
    }

    /**
     * Allocates the handle the same way, then dials with the host and token passed straight
     * through to native code.
     */
    public int callWithNotification(@NonNull VOIPSessionInfo session, @NonNull String to_userId, @NonNull String Host, @NonNull String token) {
        session.timestamp = _createNewSession();
        return _callWithNotification(to_userId, session.timestamp, Host, token);
    }

    /**
     * Allocates a handle the same way; only that handle and the payload go to the native method.
     */
    public int wakeupWithNotification(@NonNull VOIPSessionInfo session, @NonNull String userId, @NonNull String payload) {
        session.timestamp = _createNewSession();
        return _wakeupWithNotification(session.timestamp, payload);
    }

    /**
     * Hold, unhold, answer and hangUp all address the call by session.timestamp. For an incoming
     * call, notifyOnCallSession fills that value from the event's timestamp.
     */
    public int hold(@NonNull VOIPSessionInfo session) {
        return _hold(session.timestamp);
    }
    
    public int unhold(@NonNull VOIPSessionInfo session) {
        return _unhold(session.timestamp);
    }

    public int answer(@NonNull VOIPSessionInfo session) {
        return _answer(session.timestamp);
    }

    /**
     * Does not remove the session; the session is removed only when a VOIP_CALL_TERMINATED_EVENT
     * arrives for its timestamp.
     */
    public int hangUp(@NonNull VOIPSessionInfo session) {
        return _hangUp(session.timestamp);
    }

    public String getErrorMsg(int errCode) {
        return _getErrorMsg(errCode);
    }

    /**
     * Scans a shallow clone of the list in order and returns the first session whose timestamp
     * matches, or null. Example: with sessions at timestamps 12 and 40, a request for 40 returns
     * the second one and a request for 7 returns null.
     */
    public VOIPSessionInfo getVOIPSessionInfoByTimestamp(int timestamp) {
        @SuppressWarnings({"unchecked"})
        ArrayList<VOIPSessionInfo> copySessions = (ArrayList<VOIPSessionInfo>) mVOIPSessionInfoLists.clone();
        for (int index = 0; index < copySessions.size(); index++) {
            VOIPSessionInfo session = copySessions.get(index);
            if (session.timestamp == timestamp) {
                return session;
            }
        }
        return null;
    }

    /**
     * This method and the view, playback, recording and mute methods after it only delegate to the
     * shared MediaModel.
     */
    public void setLocalView(SurfaceView localView) {
        mMediaModel.setLocalView(localView);
    }

    public void setRemoteView(SurfaceView remoteView) {
        mMediaModel.setRemoteView(remoteView);
    }

    public boolean startPlayVideo() {
        return mMediaModel.startPlayVideo();
    }
    
    public boolean stopPlayVideo() {
        return mMediaModel.stopPlayVideo();
    }

    public boolean startRecordVideo() {
        return mMediaModel.startRecordVideo();
    }

    public boolean stopRecordVideo() {
        return mMediaModel.stopRecordVideo();
    }

    public void startAudioPlayAndRec(Context context) {
        mMediaModel.startAudioPlayAndRec(context);
    }

    public void stopAudioPlayAndRec() {
        mMediaModel.stopAudioPlayAndRec();
    }

    public void setAudioRecordMute(boolean mute) {
        mMediaModel.setAudioRecordMute(mute);
    }

    public void setAudoiPlayMute(boolean mute) {
        mMediaModel.setAudoiPlayMute(mute);
    }
    
    /**
     * Entry point for native events. The message must be JSON text; anything that fails to parse
     * is dropped before dispatch and logged only in debug mode. event_id picks the group and
     * sub_event_id, a VOIPMainEvents code, picks the listener method; any event_id other than 0 or
     * 1 is ignored.
     */
    @SuppressWarnings("unused")
    private void VOIPEventCallback(int event_id, int sub_event_id, int sockfd, String message) {
        JSONObject json_dic = null;
        try {
            json_dic = new JSONObject(message);
            if (json_dic == null) {
                return;
            }
            if (DEBUG) Log.d("JSON", json_dic.toString());
        } catch (Throwable t) {
            if (DEBUG) Log.e("JSON", "Could not parse malformed JSON: \"" + message + "\"");
            return;
        }

        switch (event_id) {
            case ON_REGISTER: {
                notifyOnLogin(sub_event_id, json_dic);
                break;
            }
            case ON_CALL_SESSION: {
                notifyOnCallSession(sub_event_id, json_dic);
                break;
            }
        }
    }

    /**
     * Copies the optional fields found in the JSON into a new RegisterInfo, in the order peerId,
     * message, token, errno, errmsg. A type error stops copying at that field, yet listeners are
     * still notified. Example: if "message" is non-numeric text, getInt throws, so token, errorNo
     * and errorMsg stay unset.
     */
    private void notifyOnLogin(int message, JSONObject jsonData) {
        if (DEBUG) Log.i("JSON", " JSON: \"" + jsonData + "\"");

        RegisterInfo registerinfo = new RegisterInfo();
        try {
            if (jsonData.has("peerId")) {
                registerinfo.peerId = jsonData.getString("peerId");
            }
            if (jsonData.has("message")) {
                registerinfo.message = jsonData.getInt("message");
            }
            if (jsonData.has("token")) {
                registerinfo.token = jsonData.getString("token");
            }
            if (jsonData.has("errno")) {
                registerinfo.errorNo = jsonData.getInt("errno");
            }
            if (jsonData.has("errmsg")) {
                registerinfo.errorMsg = jsonData.getString("errmsg");
            }
        } catch (Throwable t) {
            if (DEBUG) Log.e("JSON", "Could not parse malformed JSON: \"" + jsonData + "\"");
        }

        // Listeners run from this snapshot, so a listener that removes itself inside its callback
        // does not disturb the loop.
        @SuppressWarnings({"unchecked"})
        ArrayList<OnLoginListener> copyListeners = (ArrayList<OnLoginListener>) mOnLoginListeners.clone();
        for (int index = 0; index < copyListeners.size(); index++) {
            OnLoginListener listener = copyListeners.get(index);
            if (listener != null) {
                // Codes outside 1 to 6 reach no listener method.
                switch (message) {
                    case VOIPMainEvents.VOIP_LOGINING_EVENT:
                        listener.onLogining(registerinfo);
                        break;
                    case VOIPMainEvents.VOIP_LOGIN_DONE_EVENT:
                        listener.onLoginSuccess(registerinfo);
                        break;
                    case VOIPMainEvents.VOIP_LOGIN_FAIL_EVENT:
                        listener.onLoginFailure(registerinfo);
                        break;
                    case VOIPMainEvents.VOIP_LOGOUT_BY_SVR_EVENT:
                        listener.onLogoutByServer(registerinfo);
                        break;
                    case VOIPMainEvents.VOIP_LOGOUT_DONE_EVENT:
                        listener.onLogoutDone(registerinfo);
                        break;
                    case VOIPMainEvents.VOIP_LOGOUT_FAIL_EVENT:
                        listener.onLogoutFailed(registerinfo);
                        break;
                }
            }
        }
    }

    /**
     * Resolves the session for the event's timestamp, creating one only for an incoming call. It
     * copies each JSON field present onto the session, calls the matching listener method, and
     * removes the session after a terminated event.
     */
    private void notifyOnCallSession(int message, JSONObject jsonData) {
        VOIPSessionInfo voipSessionInfo = null;
        try {
            int timestamp = jsonData.getInt("timestamp");
            // A zero or negative timestamp counts as no call and the event is dropped; this also
            // keeps sessions whose timestamp is still the default 0 from ever matching.
            if (timestamp <= 0) {
                return;
            }

            // Only an incoming call creates a session here; every other event must match one
            // already registered by timestamp, or it is dropped.
            if (message == VOIPMainEvents.VOIP_INCOMING_EVENT) {
                voipSessionInfo = createNewSession();
            } else {
                voipSessionInfo = getVOIPSessionInfoByTimestamp(timestamp);
                if (voipSessionInfo == null) {
                    return;
                }
            }

            // For an incoming session this is where the native handle is assigned, so later answer
            // or hangUp calls address the right call.
            voipSessionInfo.timestamp = timestamp;
            // Each field is overwritten only when the JSON contains it, so values from earlier
            // events persist on the same session. Example: a peerId set by a ringing event stays
            // through answer if the answer event omits it.
            if (jsonData.has("peerId")) {
                voipSessionInfo.peerId = jsonData.getString("peerId");
            }

            if (jsonData.has("message")) {
                voipSessionInfo.message = jsonData.getInt("message");
            }

            if (jsonData.has("errno")) {
                voipSessionInfo.errorNo = jsonData.getInt("errno");
            }

            if (jsonData.has("errmsg")) {
                voipSessionInfo.errorMsg = jsonData.getString("errmsg");
            }

            if (jsonData.has("localId")) {
                voipSessionInfo.localId = jsonData.getString("localId");
            }

            if (jsonData.has("sessionId")) {
                voipSessionInfo.sessionId = jsonData.getString("sessionId");
            }

            if (jsonData.has("customInfo")) {
                voipSessionInfo.customInfo = jsonData.getString("customInfo");
            }

            if (jsonData.has("authLevel")) {
                voipSessionInfo.authLevel = jsonData.getInt("authLevel");
            }

            if (jsonData.has("byeCode")) {
                voipSessionInfo.byeCode = jsonData.getInt("byeCode");
            }

            if (jsonData.has("line")) {
                voipSessionInfo.line = jsonData.getInt("line");
            }

            if (jsonData.has("remainTime")) {
                voipSessionInfo.remainTime = jsonData.getInt("remainTime");
            }

            if (jsonData.has("remainTraffic")) {
                voipSessionInfo.remainTraffic = jsonData.getInt("remainTraffic");
            }

            if (jsonData.has("name")) {
                voipSessionInfo.name = jsonData.getString("name");
            }

            if (jsonData.has("photo")) {
                voipSessionInfo.photo = jsonData.getString("photo");
            }
        } catch (Throwable t) {
            Log.e("JSON", "Could not parse malformed JSON: \"" + jsonData + "\"");
        }

        @SuppressWarnings({"unchecked"})
        ArrayList<OnVOIPSessionListener> copyListeners = (ArrayList<OnVOIPSessionListener>) mOnVOIPSessionListeners.clone();
        for (int index = 0; index < copyListeners.size(); index++) {
            OnVOIPSessionListener listener = copyListeners.get(index);
            if (listener != null) {
                // Only the outgoing, incoming, ringing, answer and terminated codes are
                // dispatched; the other listener methods, such as hold, transfer and the receive
                // methods, are not called from this switch.
                switch (message) {
                    case VOIPMainEvents.VOIP_OUTGOING_EVENT:
                        listener.onOutgoing(voipSessionInfo);
                        break;
                    case VOIPMainEvents.VOIP_INCOMING_EVENT:
                        listener.onIncoming(voipSessionInfo);
                        break;
                    case VOIPMainEvents.VOIP_RINGING_EVENT:
                        listener.onRinging(voipSessionInfo);
                        break;
                    case VOIPMainEvents.VOIP_ANSWER_EVENT:
                        listener.onAnswer(voipSessionInfo);
                        break;
                    case VOIPMainEvents.VOIP_CALL_TERMINATED_EVENT:
                        listener.onTerminated(voipSessionInfo);
                        break;
                }
            }
        }

        // Removal happens after every listener has run, so onTerminated can still find the session
        // by timestamp in the list.
        if (message == VOIPMainEvents.VOIP_CALL_TERMINATED_EVENT) {
            closeSession(voipSessionInfo);
        }
    }

    /**
     * Both MP4 recording wrappers pass the call's timestamp as the native line argument.
     */
    public int startRecordLiveViewToMP4(@NonNull VOIPSessionInfo session, @NonNull String MP4Path) {
        return _startRecordLiveViewToMP4(session.timestamp, MP4Path);
    }

    public int stopRecordLiveViewToMP4(@NonNull VOIPSessionInfo session) {
        return _stopRecordLiveViewToMP4(session.timestamp);
    }
}

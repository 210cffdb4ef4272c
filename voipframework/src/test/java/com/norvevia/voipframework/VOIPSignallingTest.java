/*
 * Robolectric tests drive the shared VOIP instance through login, outgoing and incoming calls,
 * hold, hang-up and error codes, and check what its listeners hear. Each callback is recorded as
 * an event name and its info object in two parallel lists, so tests can assert both the order of
 * events and their payloads. setUp initializes the instance and registers both listeners, and
 * tearDown logs out and unregisters them, because the instance outlives each test. nativeEvent
 * uses reflection to feed events in the way the engine would.
 */
package com.norvevia.voipframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class VOIPSignallingTest {

    /**
     * The instance is shared, so login state and listeners carry over between tests unless
     * tearDown undoes them.
     */
    private final VOIP voip = VOIP.sharedInstance();
    /**
     * Index i of events and index i of infos always describe the same callback, because heard adds
     * to both lists together.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Object> infos = new ArrayList<>();

    /**
     * Maps each login callback to a short name, and those names are what loginAndLogout compares
     * against.
     */
    private final OnLoginListener loginListener = new VOIPCallbacks.OnLoginListener() {
        @Override
        public void onLogining(RegisterInfo info) {
            heard("logining", info);
        }

        @Override
        public void onLoginSuccess(RegisterInfo info) {
            heard("success", info);
        }

        @Override
        public void onLoginFailure(RegisterInfo info) {
            heard("failure", info);
        }

        @Override
        public void onLogoutDone(RegisterInfo info) {
            heard("logout", info);
        }

        @Override
        public void onLogoutFailed(RegisterInfo info) {
            heard("logoutFailed", info);
        }
    };

    /**
     * Same scheme for session callbacks, whose info objects are the sessions themselves.
     */
    private final OnVOIPSessionListener sessionListener = new VOIPCallbacks.OnVOIPSessionListener() {
        @Override
        public void onOutgoing(VOIPSessionInfo info) {
            heard("outgoing", info);
        }

        @Override
        public void onRinging(VOIPSessionInfo info) {
            heard("ringing", info);
        }

        @Override
        public void onIncoming(VOIPSessionInfo info) {
            heard("incoming", info);
        }

        @Override
        public void onAnswer(VOIPSessionInfo info) {
            heard("answer", info);
        }

        @Override
        public void onTerminated(VOIPSessionInfo info) {
            heard("terminated", info);
        }
    };

    private void heard(String event, Object info) {
        events.add(event);
        infos.add(info);
    }

    @Before
    public void setUp() {
        // initialize must return 0 before the listeners are registered.
        assertEquals(0, voip.initialize());
        voip.addOnLoginListener(loginListener);
        voip.addOnVOIPSessionListener(sessionListener);
    }

    @After
    public void tearDown() {
        // Logging out only when logged in avoids a second logout, which returns invalid state and
        // reports logoutFailed.
        if (voip.isLogin())
            voip.logout();
        // Without removal, the shared instance would keep calling listeners from finished tests.
        voip.removeOnLoginListener(loginListener);
        voip.removeOnVOIPSessionListener(sessionListener);
    }

    @Test
    public void loginAndLogout() {
        // An empty password fails with two events, logining then failure, so the failure info is
        // at index 1.
        assertFalse(voip.login("sip.example", "alice", ""));
        RegisterInfo failure = (RegisterInfo) infos.get(1);
        assertEquals(VOIP.VOIPSubEvents.VOIP_INVALID_ARGS, failure.errorNo);
        assertEquals("invalid args", failure.errorMsg);
        assertFalse(voip.isLogin());

        // A successful login adds logining at index 2 and success at index 3.
        assertTrue(voip.login("sip.example", "alice", "secret"));
        assertTrue(voip.isLogin());
        assertEquals("alice", ((RegisterInfo) infos.get(3)).peerId);
        assertEquals(VOIP.VOIPMainEvents.VOIP_LOGIN_DONE_EVENT, ((RegisterInfo) infos.get(3)).message);

        assertEquals(0, voip.logout());
        // Logging out again is rejected with invalid state, which adds logoutFailed as the last
        // expected event.
        assertEquals(VOIP.VOIPSubEvents.VOIP_INVALID_STATE, voip.logout());
        assertEquals(List.of("logining", "failure", "logining", "success", "logout", "logoutFailed"), events);
    }

    @Test
    public void callHoldAndHangUp() {
        voip.login("sip.example", "alice", "secret");
        // Clearing after login drops the login events, so index 0 holds the call's first event.
        events.clear();
        infos.clear();
        VOIPSessionInfo session = voip.createNewSession();
        // Here outgoing, ringing and answer all fire before call returns, each carrying the same
        // session object.
        assertEquals(0, voip.call(session, "bob", "meeting-1"));
        assertEquals(List.of("outgoing", "ringing", "answer"), events);
        for (Object info : infos) {
            assertSame(session, info);
        }
        // The session can be looked up by its timestamp while it is live, and the lookup gives
        // null once it is hung up.
        assertSame(session, voip.getVOIPSessionInfoByTimestamp(session.timestamp));
        assertEquals("bob", session.peerId);
        assertEquals("alice", session.localId);
        assertEquals("meeting-1", session.sessionId);

        assertEquals(0, voip.hold(session));
        // Holding a held session is an invalid state, and so is unholding one that is not held.
        assertEquals(VOIP.VOIPSubEvents.VOIP_INVALID_STATE, voip.hold(session));
        assertEquals(0, voip.unhold(session));
        assertEquals(VOIP.VOIPSubEvents.VOIP_INVALID_STATE, voip.unhold(session));
        assertEquals(0, voip.hangUp(session));
        // Hold and unhold add no events, so terminated follows the three call events at index 3.
        assertEquals("terminated", events.get(3));
        assertNull(voip.getVOIPSessionInfoByTimestamp(session.timestamp));
        assertEquals(VOIP.VOIPSubEvents.VOIP_INVALID_STATE, voip.hangUp(session));
    }

    @Test
    public void wakeUpGivesAnIncomingCallToAnswer() {
        voip.login("sip.example", "alice", "secret");
        events.clear();
        infos.clear();
        VOIPSessionInfo session = voip.createNewSession();
        // A JSON array where an object is expected is rejected as bad format.
        assertEquals(VOIP.VOIPSubEvents.VOIP_BAD_FORMAT, voip.wakeupWithNotification(session, "carol", "[1]"));
        assertEquals(0, voip.wakeupWithNotification(session, "carol",
                "{\"peerId\":\"carol\",\"name\":\"Carol\",\"photo\":\"http://photo/c.png\"}"));
        VOIPSessionInfo incoming = (VOIPSessionInfo) infos.get(0);
        assertEquals("carol", incoming.peerId);
        assertEquals("Carol", incoming.name);
        assertEquals("http://photo/c.png", incoming.photo);
        // The incoming info takes its fields from the payload and its timestamp from the session
        // passed in.
        assertEquals(session.timestamp, incoming.timestamp);

        assertEquals(0, voip.answer(session));
        // A call can be answered only once.
        assertEquals(VOIP.VOIPSubEvents.VOIP_INVALID_STATE, voip.answer(session));
        assertEquals(List.of("incoming", "answer"), events);
        voip.hangUp(session);
        voip.closeSession(incoming);
    }

    @Test
    public void callsThatCanNotStart() {
        VOIPSessionInfo session = voip.createNewSession();
        // Calling before login is an invalid state.
        assertEquals(VOIP.VOIPSubEvents.VOIP_INVALID_STATE, voip.call(session, "bob"));
        voip.login("sip.example", "alice", "secret");
        events.clear();
        // An empty peer id, or an empty last argument to callWithNotification, is rejected as
        // invalid args, and neither produces any event.
        assertEquals(VOIP.VOIPSubEvents.VOIP_INVALID_ARGS, voip.call(session, ""));
        assertEquals(VOIP.VOIPSubEvents.VOIP_INVALID_ARGS, voip.callWithNotification(session, "bob", "push.example", ""));
        // Answering a session that has no incoming call is an invalid state.
        assertEquals(VOIP.VOIPSubEvents.VOIP_INVALID_STATE, voip.answer(session));
        assertTrue(events.isEmpty());
        voip.closeSession(session);

        assertEquals("invalid state", voip.getErrorMsg(VOIP.VOIPSubEvents.VOIP_INVALID_STATE));
        assertEquals("relay 500", voip.getErrorMsg(VOIP.VOIPSubEvents.VOIP_RELAY_500));
        // A code with no known message falls back to a generic text followed by the number.
        assertEquals("unknown error 77", voip.getErrorMsg(77));
    }

    /** The login's token reaches the listener, and the log only while debugging. */
    @Test
    public void loginDataIsLoggedOnlyWhileDebugging() {
        // Event id 0 with the login-done sub-event stands for a completed login whose JSON carries
        // a token.
        nativeEvent(0, VOIP.VOIPMainEvents.VOIP_LOGIN_DONE_EVENT, "{\"peerId\":\"alice\",\"token\":\"t0k3n\"}");
        assertEquals("t0k3n", ((RegisterInfo) infos.get(0)).token);
        // With debug off, no log line may contain the token.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("t0k3n"));
        }
        voip.setDebugOn(true);
        nativeEvent(0, VOIP.VOIPMainEvents.VOIP_LOGIN_DONE_EVENT, "{\"peerId\":\"alice\",\"token\":\"t0k3n\"}");
        // Debug is switched off again so that later tests run without it.
        voip.setDebugOn(false);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("t0k3n")));
    }

    /** A late event for a session already hung up has no session to report, so nobody hears it. */
    @Test
    public void eventsForAClosedSessionAreDropped() {
        voip.login("sip.example", "alice", "secret");
        VOIPSessionInfo session = voip.createNewSession();
        voip.call(session, "bob");
        voip.hangUp(session);
        events.clear();
        // The timestamp belongs to a session that hangUp has already removed, so the lookup finds
        // nothing and no listener is called.
        nativeEvent(1, VOIP.VOIPMainEvents.VOIP_CALL_TERMINATED_EVENT, "{\"timestamp\":" + session.timestamp + "}");
        assertTrue(events.isEmpty());
    }

    /** As the native engine calls back. */
    private void nativeEvent(int eventId, int subEventId, String json) {
        // Invokes VOIPEventCallback by name with the int, int, int, String signature; the third
        // argument is always 0 here.
        ReflectionHelpers.callInstanceMethod(voip, "VOIPEventCallback", ClassParameter.from(int.class, eventId),
                ClassParameter.from(int.class, subEventId), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, json));
    }
}

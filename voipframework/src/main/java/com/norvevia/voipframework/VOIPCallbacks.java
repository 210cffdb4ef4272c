/*
 * Provides no-op adapter classes for the two listener interfaces, with every method body empty. A
 * caller can subclass one and override only the events it needs.
 */
package com.norvevia.voipframework;

public class VOIPCallbacks {
    /**
     * The fully qualified interface name is needed because, inside this class, the simple name
     * OnLoginListener resolves to this nested class itself.
     */
    public static class OnLoginListener implements com.norvevia.voipframework.OnLoginListener {

        @Override
        public void onLogining(RegisterInfo info) {

        }

        @Override
        public void onLoginSuccess(RegisterInfo info) {

        }

        @Override
        public void onLoginFailure(RegisterInfo info) {

        }

        @Override
        public void onLogoutByServer(RegisterInfo info) {

        }

        @Override
        public void onLogoutDone(RegisterInfo info) {

        }

        @Override
        public void onLogoutFailed(RegisterInfo info) {

        }
    }

    /**
     * Same naming reason as above; this adapter includes the hold, transfer, media and alert
     * methods that VOIP's dispatch does not call.
     */
    public static class OnVOIPSessionListener implements com.norvevia.voipframework.OnVOIPSessionListener {

        @Override
        public void onOutgoing(VOIPSessionInfo info) {

        }

        @Override
        public void onRinging(VOIPSessionInfo info) {

        }

        @Override
        public void onIncoming(VOIPSessionInfo info) {

        }

        @Override
        public void onAnswer(VOIPSessionInfo info) {

        }

        @Override
        public void onReceiveAudio(VOIPSessionInfo info, BaseFrame frame) {

        }

        @Override
        public void onReceiveVideo(VOIPSessionInfo info, BaseFrame frame) {

        }

        @Override
        public void onHold(VOIPSessionInfo info) {

        }

        @Override
        public void onUnHold(VOIPSessionInfo info) {

        }

        @Override
        public void onTransfer(VOIPSessionInfo info) {

        }

        @Override
        public void onReceiveAlert(VOIPSessionInfo info) {

        }

        @Override
        public void onTerminated(VOIPSessionInfo info) {

        }
    }
}

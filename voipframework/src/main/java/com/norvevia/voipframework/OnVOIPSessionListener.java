package com.norvevia.voipframework;

/**
 * Receives call state changes and incoming media. Every callback identifies its session through
 * the VOIPSessionInfo passed in.
 */
public interface OnVOIPSessionListener {
    public void onOutgoing(VOIPSessionInfo info); // Outgoing
    public void onRinging(VOIPSessionInfo info); // Outgoing Ringing
    public void onIncoming(VOIPSessionInfo info); // Incoming
    public void onAnswer(VOIPSessionInfo info); // Answer Session

    public void onReceiveAudio(VOIPSessionInfo info, BaseFrame audioFrame);
    public void onReceiveVideo(VOIPSessionInfo info, BaseFrame videoFrame);

    public void onHold(VOIPSessionInfo info); // Hold Session
    public void onUnHold(VOIPSessionInfo info); // UnHold Session
    public void onTransfer(VOIPSessionInfo info); // Transfer Session
    public void onReceiveAlert(VOIPSessionInfo info); // Receive Alert
    public void onTerminated(VOIPSessionInfo info); // Terminated Session
}

package com.norvevia.voipframework;

/**
 * Receives call state changes and incoming media. Every callback identifies its session through
 * the VOIPSessionInfo passed in.
 */
public interface OnVOIPSessionListener {
    public void onOutgoing(VOIPSessionInfo vhd); // Outgoing
    public void onRinging(VOIPSessionInfo vhd); // Outgoing Ringing
    public void onIncoming(VOIPSessionInfo vhd); // Incoming
    public void onAnswer(VOIPSessionInfo vhd); // Answer Session

    public void onReceiveAudio(VOIPSessionInfo vhd, BaseFrame audioFrame);
    public void onReceiveVideo(VOIPSessionInfo vhd, BaseFrame videoFrame);

    public void onHold(VOIPSessionInfo vhd); // Hold Session
    public void onUnHold(VOIPSessionInfo vhd); // UnHold Session
    public void onTransfer(VOIPSessionInfo vhd); // Transfer Session
    public void onReceiveAlert(VOIPSessionInfo vhd); // Receive Alert
    public void onTerminated(VOIPSessionInfo vhd); // Terminated Session
}

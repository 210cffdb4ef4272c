package com.norvevia.voipframework;

/**
 * Receives registration state changes, each with the RegisterInfo describing that event.
 */
public interface OnLoginListener {
    public void onLogining(RegisterInfo info); // Logining ..
    public void onLoginSuccess(RegisterInfo info); // Login Success
    public void onLoginFailure(RegisterInfo info); // Login Failure
    public void onLogoutByServer(RegisterInfo info); // Logout by Server
    public void onLogoutDone(RegisterInfo info); // Logout Done
    public void onLogoutFailed(RegisterInfo info); // Logout Failed
}

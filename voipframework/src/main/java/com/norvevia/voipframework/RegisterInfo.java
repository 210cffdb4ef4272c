package com.norvevia.voipframework;

/**
 * Plain data holder passed to every OnLoginListener callback.
 */
public class RegisterInfo {
	public int message; // Callback event
	public int errorNo; // Code of the error
	public String errorMsg; // Description of the error
	public String peerId; // Peer Id string
	public String token; // Token string
}

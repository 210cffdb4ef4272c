package com.norvevia.voipframework;

/**
 * A received media frame, as OnVOIPSessionListener's onReceiveAudio and onReceiveVideo name it.
 */
public class BaseFrame {
}

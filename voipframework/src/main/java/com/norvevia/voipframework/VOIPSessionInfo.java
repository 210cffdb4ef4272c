/*
 * Mutable per-call record. timestamp is the native call handle, used to look up the session and
 * passed to the native methods that take it; VOIP fills the other fields from event JSON.
 */
package com.norvevia.voipframework;

public class VOIPSessionInfo {
    public int      timestamp;
    public String   peerId;
    public int      message;
    public int      errorNo;
    public String   errorMsg;
    public String   localId;
    public String   sessionId;
    public String   customInfo;
    public int      authLevel;
    public int      byeCode;
    public int      line;
    public int      remainTime;
    public int      remainTraffic;
    public String   name;
    public String   photo;
    public String   recordsPath;
}

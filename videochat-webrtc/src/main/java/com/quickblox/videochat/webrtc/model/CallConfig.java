/*
 * Carries what a call or accept packet needs on top of the platform fields: the SDP and the media
 * type. The setters fill it in before the config goes to the signaling channel's sendCall or
 * sendAccept.
 */
package com.quickblox.videochat.webrtc.model;

import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.Consts;
import com.quickblox.videochat.webrtc.signaling.QBSignalingChannel;

import org.webrtc.SessionDescription;

/*
 * Additional object for call and accept config: the session description and the call's media
 * */
public class CallConfig extends PlatformConfig {
    /**
     * The caller's offer on a call, the callee's answer on an accept. Null until set.
     */
    private SessionDescription sessionDescription;
    /**
     * Null until set; an accept packet carries no call type.
     */
    private Consts.MEDIA_STREAM callStreamType;

    /**
     * Both extra fields start null, so a config sent without the setters carries no SDP or call
     * type.
     */
    public CallConfig(QBUser toUser, String sessionId, QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION deviceOrientation) {
        super(toUser, sessionId, deviceOrientation);
    }

    public SessionDescription getSessionDescription() {
        return sessionDescription;
    }

    public void setSessionDescription(SessionDescription sessionDescription) {
        this.sessionDescription = sessionDescription;
    }

    public Consts.MEDIA_STREAM getCallStreamType() {
        return callStreamType;
    }

    /**
     * The receiving side shows this only for calls; an accepted config reads back null here even
     * when the sender's object still holds a type.
     */
    public void setCallStreamType(Consts.MEDIA_STREAM callStreamType) {
        this.callStreamType = callStreamType;
    }
}

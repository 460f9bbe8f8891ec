/*
 * Carries one ICE candidate with the session it belongs to, for a candidate packet.
 */
package com.quickblox.videochat.webrtc.model;

import com.quickblox.users.model.QBUser;

import org.webrtc.IceCandidate;

/*
 * Additional object for ice candidate config
 * */
public class CandidateConfig extends ConnectionConfig {
    private IceCandidate iceCandidate;

    /**
     * The test passes a null toUser here and the packet still arrives, so the channel's own target
     * is used.
     */
    public CandidateConfig(QBUser toUser, String sessionId, IceCandidate iceCandidate) {
        super(toUser, sessionId);
        this.iceCandidate = iceCandidate;
    }

    public IceCandidate getIceCandidate() {
        return iceCandidate;
    }

    public void setIceCandidate(IceCandidate iceCandidate) {
        this.iceCandidate = iceCandidate;
    }
}

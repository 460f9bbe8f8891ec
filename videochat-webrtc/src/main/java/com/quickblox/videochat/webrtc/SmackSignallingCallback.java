/*
 * Callbacks for incoming call signalling: each method reports one kind of message from a remote
 * user, given by an Integer id, with the session description it belongs to.
 */
package com.quickblox.videochat.webrtc;

import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

interface SmackSignallingCallback {
    /**
     * Signalling messages
     */
    void onReceiveCallFromUser(Integer user, QBRTCSessionDescription qbSdp, SessionDescription sdp);

    void onReceiveAcceptFromUser(Integer user, QBRTCSessionDescription qbSdp, SessionDescription sdp);

    void onReceiveRejectFromUser(Integer user, QBRTCSessionDescription qbSdp);

    /**
     * Candidates arrive as a list, so one message can carry several ICE candidates for that user.
     */
    void onReceiveIceCandidatesFromUser(List<IceCandidate> candidates, Integer user, QBRTCSessionDescription qbSdp);

    void onReceiveUserHangUpCall(Integer user, QBRTCSessionDescription qbSdp);

    void onAddUserNeed(Integer user, QBRTCSessionDescription qbSdp);
}

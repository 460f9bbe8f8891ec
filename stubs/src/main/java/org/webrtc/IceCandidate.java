/*
 * Stand-in for the native WebRTC engine's IceCandidate. Two candidates with the same mid, m-line
 * index and text are equal, so a set holds each once.
 */
package org.webrtc;

public class IceCandidate {

    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IceCandidate)) {
            return false;
        }
        IceCandidate that = (IceCandidate) other;
        return sdpMLineIndex == that.sdpMLineIndex
                && java.util.Objects.equals(sdpMid, that.sdpMid)
                && java.util.Objects.equals(sdp, that.sdp);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(sdpMid, sdpMLineIndex, sdp);
    }

    @Override
    public String toString() {
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}

/*
 * Stand-in for the native WebRTC engine's PeerConnection: a plain stand-in that lets the library's
 * code run. It carries no media and negotiates nothing; it only keeps the descriptions and gives
 * the callbacks the library waits for, each later on the factory's signaling thread:
 * - createOffer writes an SDP with an m=audio section (with the audio codecs' rtpmap lines) and an
 *   m=video section when a video track was added or OfferToReceiveVideo is "true"; createAnswer
 *   writes the same shape with the remote offer's m-lines;
 * - after the first local description is set, one host candidate per m-line on 127.0.0.1 goes to
 *   Observer.onIceCandidate;
 * - once both descriptions are set, the observer hears onAddStream with a track for each remote
 *   section, then ICE CHECKING and CONNECTED;
 * - after dispose() no callback comes.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    private static final String CRLF = "\r\n";
    private static final String AUDIO = "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 0 8" + CRLF
            + "a=mid:audio" + CRLF
            + "a=rtpmap:111 opus/48000/2" + CRLF
            + "a=rtpmap:103 ISAC/16000" + CRLF
            + "a=rtpmap:0 PCMU/8000" + CRLF
            + "a=rtpmap:8 PCMA/8000" + CRLF;
    private static final String VIDEO = "m=video 9 UDP/TLS/RTP/SAVPF 100" + CRLF
            + "a=mid:video" + CRLF
            + "a=rtpmap:100 VP8/90000" + CRLF;

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean connected;
    private volatile boolean disposed;

    /**
     * The ICE servers are ignored in this stub, so no STUN or TURN server is ever contacted,
     * unlike WebRTC.
     */
    PeerConnection(PeerConnectionFactory factory, List<IceServer> iceServers, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public synchronized boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        boolean video = "true".equals(constraints.find("OfferToReceiveVideo"));
        for (MediaStream stream : localStreams) {
            video |= !stream.videoTracks.isEmpty();
        }
        created(sdpObserver, new SessionDescription(SessionDescription.Type.OFFER, write(video)));
    }

    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // Without a remote description this throws NullPointerException in this stub, where WebRTC
        // reports onCreateFailure instead.
        created(sdpObserver, new SessionDescription(SessionDescription.Type.ANSWER,
                write(remoteDescription.description.contains("m=video"))));
    }

    /**
     * Never fails and never parses the SDP in this stub; WebRTC calls onSetFailure on a bad
     * description. No onSignalingChange or onIceGatheringChange is ever sent, unlike WebRTC.
     */
    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        boolean first = localDescription == null;
        localDescription = sdp;
        setSuccess(sdpObserver);
        if (first) {
            String[] sections = sdp.description.split("m=");
            for (int i = 1; i < sections.length; i++) {
                final IceCandidate candidate = new IceCandidate(sections[i].substring(0, 5), i - 1,
                        "candidate:" + i + " 1 udp 2122260223 127.0.0.1 " + (50000 + i) + " typ host");
                post(new Runnable() {
                    public void run() {
                        observer.onIceCandidate(candidate);
                    }
                });
            }
        }
        connectOnce();
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        setSuccess(sdpObserver);
        connectOnce();
    }

    /**
     * Only tells whether a remote description is set; the candidate itself is neither checked nor
     * used in this stub.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        return remoteDescription != null;
    }

    /**
     * One fixed session report in this stub, where WebRTC gives its full set of reports; the track
     * argument is ignored.
     */
    public boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        final StatsReport report = new StatsReport("session", "googLibjingleSession",
                System.currentTimeMillis(), new StatsReport.Value[]{
                new StatsReport.Value("iceConnectionState", connected ? "CONNECTED" : "NEW")});
        post(new Runnable() {
            public void run() {
                statsObserver.onComplete(new StatsReport[]{report});
            }
        });
        return !disposed;
    }

    /**
     * Disposes the local streams that were added; no callback follows.
     */
    public synchronized void dispose() {
        disposed = true;
        for (MediaStream stream : localStreams) {
            stream.dispose();
        }
        localStreams.clear();
    }

    private void connectOnce() {
        if (connected || localDescription == null || remoteDescription == null) {
            return;
        }
        connected = true;
        final MediaStream stream = new MediaStream("remote");
        stream.addTrack(new AudioTrack("remotea0"));
        if (remoteDescription.description.contains("m=video")) {
            stream.addTrack(new VideoTrack("remotev0"));
        }
        post(new Runnable() {
            public void run() {
                observer.onAddStream(stream);
                observer.onIceConnectionChange(IceConnectionState.CHECKING);
                observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            }
        });
    }

    private void created(final SdpObserver sdpObserver, final SessionDescription description) {
        post(new Runnable() {
            public void run() {
                sdpObserver.onCreateSuccess(description);
            }
        });
    }

    private void setSuccess(final SdpObserver sdpObserver) {
        post(new Runnable() {
            public void run() {
                sdpObserver.onSetSuccess();
            }
        });
    }

    private static String write(boolean video) {
        return "v=0" + CRLF + "o=- 1 2 IN IP4 127.0.0.1" + CRLF + "s=-" + CRLF + "t=0 0" + CRLF
                + AUDIO + (video ? VIDEO : "");
    }

    private void post(final Runnable callback) {
        factory.post(new Runnable() {
            public void run() {
                if (!disposed) {
                    callback.run();
                }
            }
        });
    }
}

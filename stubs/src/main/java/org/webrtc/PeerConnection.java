/*
 * Stand-in for the native WebRTC engine's PeerConnection. It carries no media, but it keeps the
 * engine's signaling state and its order of events:
 * - each method changes the state at once on the caller's thread, and every observer callback runs
 *   later on the factory's signaling thread, never on the caller's thread;
 * - createOffer writes an SDP with an m=audio section always and an m=video section when a video
 *   track was added or OfferToReceiveVideo is "true"; createAnswer mirrors the m-lines of the
 *   remote offer, keeping the offered payload types it knows, in the offer's order;
 * - after the first local description is set, one host candidate per accepted m-line, on this
 *   machine's first non-loopback IPv4 address (else 127.0.0.1), goes to Observer.onIceCandidate;
 * - once both descriptions are set, the observer hears onAddStream with the remote stream (an
 *   audio or video track for each section the remote side sends), then ICE CHECKING and CONNECTED;
 * - after dispose() no callback comes.
 */
package org.webrtc;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + "[" + username + ":" + password + "]";
        }
    }

    private static final String CRLF = "\r\n";
    /** Payload type, rtpmap name, fmtp parameters or null. */
    private static final String[][] AUDIO_CODECS = {
            {"111", "opus/48000/2", "minptime=10"},
            {"103", "ISAC/16000", null},
            {"104", "ISAC/32000", null},
            {"0", "PCMU/8000", null},
            {"8", "PCMA/8000", null},
            {"126", "telephone-event/8000", null}};
    private static final String[][] VIDEO_CODECS = {
            {"100", "VP8/90000", null},
            {"116", "red/90000", null},
            {"117", "ulpfec/90000", null}};
    private static final Random RANDOM = new Random();

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final List<IceServer> iceServers;
    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>();
    private final String iceUfrag = randomToken(4);
    private final String icePwd = randomToken(24);
    private final String cname = randomToken(16);
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final int candidatePort = 49152 + RANDOM.nextInt(16384);

    private SignalingState signalingState = SignalingState.STABLE;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean gathered;
    private boolean connected;
    private volatile boolean disposed;

    PeerConnection(PeerConnectionFactory factory, List<IceServer> iceServers, Observer observer) {
        this.factory = factory;
        this.observer = observer;
        this.iceServers = iceServers == null
                ? Collections.<IceServer>emptyList() : new ArrayList<IceServer>(iceServers);
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public synchronized boolean addStream(MediaStream stream) {
        if (disposed || localStreams.contains(stream)) {
            return false;
        }
        localStreams.add(stream);
        post(new Runnable() {
            public void run() {
                observer.onRenegotiationNeeded();
            }
        });
        return true;
    }

    public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        final String error;
        final SessionDescription offer;
        synchronized (this) {
            if (signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                error = "CreateOffer called in wrong state: " + signalingState;
                offer = null;
            } else {
                error = null;
                offer = new SessionDescription(SessionDescription.Type.OFFER, writeOffer(constraints));
            }
        }
        post(new Runnable() {
            public void run() {
                if (error != null) {
                    sdpObserver.onCreateFailure(error);
                } else {
                    sdpObserver.onCreateSuccess(offer);
                }
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        final String error;
        final SessionDescription answer;
        synchronized (this) {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER
                    && signalingState != SignalingState.HAVE_LOCAL_PRANSWER) {
                error = "CreateAnswer called without a remote offer, in state " + signalingState;
                answer = null;
            } else {
                error = null;
                answer = new SessionDescription(SessionDescription.Type.ANSWER,
                        writeAnswer(parse(remoteDescription.description)));
            }
        }
        post(new Runnable() {
            public void run() {
                if (error != null) {
                    sdpObserver.onCreateFailure(error);
                } else {
                    sdpObserver.onCreateSuccess(answer);
                }
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        setDescription(true, sdpObserver, sdp);
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        setDescription(false, sdpObserver, sdp);
    }

    /**
     * False until a remote description is set, or when the candidate names an m-line that the
     * remote description does not have.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (disposed || candidate == null || remoteDescription == null) {
            return false;
        }
        int sections = parse(remoteDescription.description).size();
        if (candidate.sdpMLineIndex < 0 || candidate.sdpMLineIndex >= sections) {
            return false;
        }
        remoteCandidates.add(candidate);
        return true;
    }

    /**
     * Reports one session report to the observer on the signaling thread; false after dispose().
     */
    public boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        final StatsReport report;
        synchronized (this) {
            if (disposed) {
                return false;
            }
            report = new StatsReport("googLibjingleSession_" + sessionId, "googLibjingleSession",
                    System.currentTimeMillis(), new StatsReport.Value[]{
                    new StatsReport.Value("signalingState", signalingState.toString()),
                    new StatsReport.Value("iceConnectionState",
                            (connected ? IceConnectionState.CONNECTED : IceConnectionState.NEW).toString()),
                    new StatsReport.Value("iceServers", iceServers.toString()),
                    new StatsReport.Value("remoteCandidates", String.valueOf(remoteCandidates.size()))});
        }
        post(new Runnable() {
            public void run() {
                statsObserver.onComplete(new StatsReport[]{report});
            }
        });
        return true;
    }

    /**
     * Closes the connection and disposes the local streams that were added; no callback follows.
     */
    public synchronized void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        signalingState = SignalingState.CLOSED;
        for (MediaStream stream : localStreams) {
            stream.dispose();
        }
        localStreams.clear();
    }

    ////////////////////////////// descriptions //////////////////////////////

    private void setDescription(boolean local, final SdpObserver sdpObserver, SessionDescription sdp) {
        String error = null;
        SignalingState next = null;
        final List<IceCandidate> candidates = new ArrayList<IceCandidate>();
        MediaStream remoteStream = null;
        boolean nowConnected = false;
        synchronized (this) {
            List<Section> sections = null;
            if (disposed) {
                error = "PeerConnection is closed";
            } else if (sdp == null || sdp.type == null || sdp.description == null) {
                error = "SessionDescription is NULL.";
            } else {
                sections = parse(sdp.description);
                if (!sdp.description.startsWith("v=0") || sections.isEmpty()) {
                    error = "Failed to parse SessionDescription. " + sdp.description;
                }
            }
            if (error == null) {
                next = nextState(local, sdp.type);
                if (next == null) {
                    error = "Called in wrong state: " + signalingState;
                }
            }
            if (error == null && sdp.type != SessionDescription.Type.OFFER) {
                SessionDescription offer = local ? remoteDescription : localDescription;
                if (offer != null && parse(offer.description).size() != sections.size()) {
                    error = "Failed to set " + (local ? "local" : "remote")
                            + " answer: the m-lines do not match the offer's";
                }
            }
            if (error == null) {
                if (local) {
                    localDescription = sdp;
                    if (!gathered) {
                        gathered = true;
                        String address = localAddress();
                        for (int i = 0; i < sections.size(); i++) {
                            Section section = sections.get(i);
                            if (section.port != 0) {
                                candidates.add(new IceCandidate(section.mid, i, "candidate:" + (1000 + i)
                                        + " 1 udp 2122260223 " + address + " " + candidatePort
                                        + " typ host generation 0"));
                            }
                        }
                    }
                } else {
                    remoteDescription = sdp;
                }
                if (next == signalingState) {
                    next = null;
                } else {
                    signalingState = next;
                }
                if (!connected && localDescription != null && remoteDescription != null) {
                    connected = true;
                    nowConnected = true;
                    remoteStream = remoteStream(parse(remoteDescription.description));
                }
            }
        }

        final String failure = error;
        final SignalingState changed = next;
        if (failure != null) {
            post(new Runnable() {
                public void run() {
                    sdpObserver.onSetFailure(failure);
                }
            });
            return;
        }
        if (changed != null) {
            post(new Runnable() {
                public void run() {
                    observer.onSignalingChange(changed);
                }
            });
        }
        post(new Runnable() {
            public void run() {
                sdpObserver.onSetSuccess();
            }
        });
        if (!candidates.isEmpty()) {
            postIceGathering(IceGatheringState.GATHERING);
            for (final IceCandidate candidate : candidates) {
                post(new Runnable() {
                    public void run() {
                        observer.onIceCandidate(candidate);
                    }
                });
            }
            postIceGathering(IceGatheringState.COMPLETE);
        }
        if (nowConnected) {
            final MediaStream stream = remoteStream;
            if (stream != null) {
                post(new Runnable() {
                    public void run() {
                        observer.onAddStream(stream);
                    }
                });
            }
            postIceConnection(IceConnectionState.CHECKING);
            postIceConnection(IceConnectionState.CONNECTED);
        }
    }

    private SignalingState nextState(boolean local, SessionDescription.Type type) {
        SignalingState state = signalingState;
        switch (type) {
            case OFFER:
                if (local && (state == SignalingState.STABLE || state == SignalingState.HAVE_LOCAL_OFFER)) {
                    return SignalingState.HAVE_LOCAL_OFFER;
                }
                if (!local && (state == SignalingState.STABLE || state == SignalingState.HAVE_REMOTE_OFFER)) {
                    return SignalingState.HAVE_REMOTE_OFFER;
                }
                return null;
            case PRANSWER:
            case ANSWER:
                boolean provisional = type == SessionDescription.Type.PRANSWER;
                if (local && (state == SignalingState.HAVE_REMOTE_OFFER || state == SignalingState.HAVE_LOCAL_PRANSWER)) {
                    return provisional ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.STABLE;
                }
                if (!local && (state == SignalingState.HAVE_LOCAL_OFFER || state == SignalingState.HAVE_REMOTE_PRANSWER)) {
                    return provisional ? SignalingState.HAVE_REMOTE_PRANSWER : SignalingState.STABLE;
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * One stream, labelled as the remote SDP labels it ("default" when it does not), with a track
     * for each audio or video section that the remote side sends; null when it sends nothing.
     */
    private static MediaStream remoteStream(List<Section> sections) {
        MediaStream stream = null;
        for (Section section : sections) {
            boolean audio = "audio".equals(section.kind);
            if (section.port == 0 || (!audio && !"video".equals(section.kind)) || !sends(section.direction)) {
                continue;
            }
            String label = section.msidLabel != null ? section.msidLabel : "default";
            if (stream == null) {
                stream = new MediaStream(label);
            }
            String trackId = section.msidTrack != null ? section.msidTrack : label + (audio ? "a0" : "v0");
            if (audio) {
                stream.addTrack(new AudioTrack(trackId));
            } else {
                stream.addTrack(new VideoTrack(trackId));
            }
        }
        return stream;
    }

    private void postIceGathering(final IceGatheringState state) {
        post(new Runnable() {
            public void run() {
                observer.onIceGatheringChange(state);
            }
        });
    }

    private void postIceConnection(final IceConnectionState state) {
        post(new Runnable() {
            public void run() {
                observer.onIceConnectionChange(state);
            }
        });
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

    ////////////////////////////// SDP text //////////////////////////////

    /** One m-line and the attributes under it. */
    private static class Section {
        String kind;
        int port;
        String proto;
        final List<String> formats = new ArrayList<String>();
        String mid;
        String direction = "sendrecv";
        final Map<String, String> rtpmap = new LinkedHashMap<String, String>();
        final Map<String, String> fmtp = new LinkedHashMap<String, String>();
        String msidLabel;
        String msidTrack;
    }

    private static final Pattern SSRC_MSID = Pattern.compile("a=ssrc:\\d+ msid:(\\S+) (\\S+)");
    private static final Pattern MSID = Pattern.compile("a=msid:(\\S+) (\\S+)");

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<Section>();
        Section section = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] fields = line.substring(2).trim().split(" +");
                if (fields.length < 3) {
                    continue;
                }
                section = new Section();
                section.kind = fields[0];
                try {
                    section.port = Integer.parseInt(fields[1]);
                } catch (NumberFormatException e) {
                    section.port = 0;
                }
                section.proto = fields[2];
                for (int i = 3; i < fields.length; i++) {
                    section.formats.add(fields[i]);
                }
                section.mid = section.kind;
                sections.add(section);
            } else if (section != null) {
                if (line.startsWith("a=mid:")) {
                    section.mid = line.substring(6).trim();
                } else if (line.equals("a=sendrecv") || line.equals("a=sendonly")
                        || line.equals("a=recvonly") || line.equals("a=inactive")) {
                    section.direction = line.substring(2);
                } else if (line.startsWith("a=rtpmap:")) {
                    String[] fields = line.substring(9).trim().split(" +", 2);
                    if (fields.length == 2) {
                        section.rtpmap.put(fields[0], fields[1]);
                    }
                } else if (line.startsWith("a=fmtp:")) {
                    String[] fields = line.substring(7).trim().split(" +", 2);
                    if (fields.length == 2) {
                        section.fmtp.put(fields[0], fields[1]);
                    }
                } else {
                    Matcher matcher = SSRC_MSID.matcher(line);
                    if (!matcher.matches()) {
                        matcher = MSID.matcher(line);
                    }
                    if (matcher.matches() && section.msidLabel == null) {
                        section.msidLabel = matcher.group(1);
                        section.msidTrack = matcher.group(2);
                    }
                }
            }
        }
        return sections;
    }

    private String writeOffer(MediaConstraints constraints) {
        boolean receiveAudio = constraints == null || !"false".equals(constraints.find("OfferToReceiveAudio"));
        boolean receiveVideo = constraints != null && "true".equals(constraints.find("OfferToReceiveVideo"));
        MediaStreamTrack audioTrack = localTrack(true);
        MediaStreamTrack videoTrack = localTrack(false);

        List<Section> sections = new ArrayList<Section>();
        sections.add(ownSection("audio", AUDIO_CODECS, direction(audioTrack != null, receiveAudio)));
        if (videoTrack != null || receiveVideo) {
            sections.add(ownSection("video", VIDEO_CODECS, direction(videoTrack != null, receiveVideo)));
        }
        return write(sections, "actpass");
    }

    private String writeAnswer(List<Section> offered) {
        List<Section> sections = new ArrayList<Section>();
        for (Section remote : offered) {
            Section section = new Section();
            section.kind = remote.kind;
            section.proto = remote.proto;
            section.mid = remote.mid;
            boolean audio = "audio".equals(remote.kind);
            if (remote.port != 0 && (audio || "video".equals(remote.kind))) {
                for (String format : remote.formats) {
                    String name = remote.rtpmap.get(format);
                    if (name == null && "0".equals(format)) {
                        name = "PCMU/8000";
                    } else if (name == null && "8".equals(format)) {
                        name = "PCMA/8000";
                    }
                    String[] codec = name == null ? null : knownCodec(audio ? AUDIO_CODECS : VIDEO_CODECS, name);
                    if (codec != null) {
                        section.formats.add(format);
                        section.rtpmap.put(format, codec[1]);
                        if (codec[2] != null) {
                            section.fmtp.put(format, codec[2]);
                        }
                    }
                }
            }
            if (section.formats.isEmpty()) {
                // Rejected: an unknown kind, a rejected offer section or no codec in common.
                section.port = 0;
                section.formats.addAll(remote.formats);
                section.direction = "inactive";
            } else {
                section.port = 9;
                boolean send = localTrack(audio) != null && receives(remote.direction);
                section.direction = direction(send, sends(remote.direction));
            }
            sections.add(section);
        }
        return write(sections, "active");
    }

    private Section ownSection(String kind, String[][] codecs, String direction) {
        Section section = new Section();
        section.kind = kind;
        section.port = 9;
        section.proto = "UDP/TLS/RTP/SAVPF";
        section.mid = kind;
        section.direction = direction;
        for (String[] codec : codecs) {
            section.formats.add(codec[0]);
            section.rtpmap.put(codec[0], codec[1]);
            if (codec[2] != null) {
                section.fmtp.put(codec[0], codec[2]);
            }
        }
        return section;
    }

    private String write(List<Section> sections, String setup) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0").append(CRLF);
        sdp.append("o=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1").append(CRLF);
        sdp.append("s=-").append(CRLF);
        sdp.append("t=0 0").append(CRLF);
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        for (Section section : sections) {
            if (section.port != 0) {
                bundle.append(' ').append(section.mid);
            }
        }
        sdp.append(bundle).append(CRLF);
        sdp.append("a=msid-semantic: WMS");
        for (MediaStream stream : localStreams) {
            sdp.append(' ').append(stream.label());
        }
        sdp.append(CRLF);

        int ssrc = 1000;
        for (Section section : sections) {
            sdp.append("m=").append(section.kind).append(' ').append(section.port).append(' ').append(section.proto);
            for (String format : section.formats) {
                sdp.append(' ').append(format);
            }
            sdp.append(CRLF);
            sdp.append("c=IN IP4 0.0.0.0").append(CRLF);
            if (section.port == 0) {
                sdp.append("a=mid:").append(section.mid).append(CRLF);
                sdp.append("a=inactive").append(CRLF);
                continue;
            }
            sdp.append("a=rtcp:9 IN IP4 0.0.0.0").append(CRLF);
            sdp.append("a=ice-ufrag:").append(iceUfrag).append(CRLF);
            sdp.append("a=ice-pwd:").append(icePwd).append(CRLF);
            sdp.append("a=setup:").append(setup).append(CRLF);
            sdp.append("a=mid:").append(section.mid).append(CRLF);
            sdp.append("a=").append(section.direction).append(CRLF);
            sdp.append("a=rtcp-mux").append(CRLF);
            for (Map.Entry<String, String> rtpmap : section.rtpmap.entrySet()) {
                sdp.append("a=rtpmap:").append(rtpmap.getKey()).append(' ').append(rtpmap.getValue()).append(CRLF);
                String fmtp = section.fmtp.get(rtpmap.getKey());
                if (fmtp != null) {
                    sdp.append("a=fmtp:").append(rtpmap.getKey()).append(' ').append(fmtp).append(CRLF);
                }
            }
            boolean audio = "audio".equals(section.kind);
            MediaStream stream = localStream(audio);
            if (stream != null && sends(section.direction)) {
                String trackId = (audio ? (MediaStreamTrack) stream.audioTracks.getFirst()
                        : stream.videoTracks.getFirst()).id();
                ssrc++;
                sdp.append("a=ssrc:").append(ssrc).append(" cname:").append(cname).append(CRLF);
                sdp.append("a=ssrc:").append(ssrc).append(" msid:").append(stream.label()).append(' ')
                        .append(trackId).append(CRLF);
            }
        }
        return sdp.toString();
    }

    private MediaStreamTrack localTrack(boolean audio) {
        MediaStream stream = localStream(audio);
        if (stream == null) {
            return null;
        }
        return audio ? stream.audioTracks.getFirst() : stream.videoTracks.getFirst();
    }

    private MediaStream localStream(boolean audio) {
        for (MediaStream stream : localStreams) {
            if (!(audio ? stream.audioTracks : stream.videoTracks).isEmpty()) {
                return stream;
            }
        }
        return null;
    }

    private static String[] knownCodec(String[][] codecs, String name) {
        for (String[] codec : codecs) {
            if (codec[1].equalsIgnoreCase(name)
                    || (codec[1].toLowerCase(Locale.ROOT) + "/").startsWith(name.toLowerCase(Locale.ROOT) + "/")) {
                return codec;
            }
        }
        return null;
    }

    private static String direction(boolean send, boolean receive) {
        if (send && receive) {
            return "sendrecv";
        }
        if (send) {
            return "sendonly";
        }
        return receive ? "recvonly" : "inactive";
    }

    private static boolean sends(String direction) {
        return "sendrecv".equals(direction) || "sendonly".equals(direction);
    }

    private static boolean receives(String direction) {
        return "sendrecv".equals(direction) || "recvonly".equals(direction);
    }

    private static String randomToken(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            token.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return token.toString();
    }

    private static String localAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Fall back to the loopback address.
        }
        return "127.0.0.1";
    }
}

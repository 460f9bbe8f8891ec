/*
 * Runs one WebRTC audio or video call with a single opponent over a signaling channel, from either
 * the caller or the callee side. On the caller path, call runs initPeerConnection to build
 * constraints, the peer connection and the local media. It then starts an initiator observer, and
 * once the offer exists a timer sends it until an accept comes back through the signaling
 * listener. On the callee path, onCall stores the incoming config, and accept builds the same
 * connection with an answering observer. Local ICE candidates are cached and flushed once the
 * state reaches ACTIVE. disposeConnection tears everything down and sets the quit flag, which also
 * ends the stats loop and blocks late offers or answers.
 */
package com.quickblox.videochat.webrtc;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.core.helper.Lo;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.exception.QBVideoException;
import com.quickblox.videochat.webrtc.listener.QBVideoChatWebRTCSignalingListener;
import com.quickblox.videochat.webrtc.model.CallConfig;
import com.quickblox.videochat.webrtc.model.CandidateConfig;
import com.quickblox.videochat.webrtc.model.ConnectionConfig;
import com.quickblox.videochat.webrtc.model.PlatformConfig;
import com.quickblox.videochat.webrtc.model.StopConfig;
import com.quickblox.videochat.webrtc.observer.PeerInitiatorObserver;
import com.quickblox.videochat.webrtc.observer.PeerOpponentObserver;
import com.quickblox.videochat.webrtc.observer.PeerResponderObserver;
import com.quickblox.videochat.webrtc.observer.VideoChatObserver;
import com.quickblox.videochat.webrtc.signaling.QBSignalingChannel;
import com.quickblox.videochat.webrtc.utils.ISessionDescriptionParser;
import com.quickblox.videochat.webrtc.utils.IceServersUtility;
import com.quickblox.videochat.webrtc.utils.SessionDescrpitionBuilder;
import com.quickblox.videochat.webrtc.utils.UnhandledExceptionHandler;
import com.quickblox.videochat.webrtc.view.QBVideoStreamView;
import com.quickblox.videochat.webrtc.view.VideoCallBacks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * call and accept both need state INACTIVE, and disposeConnection leaves the state CLOSED, so an
 * instance is set up for one call and then disposed.
 */
public class QBVideoChat {

    /**
     * Invoked from checkInitVideo and checkInitAudio while initPeerConnection runs, on the same
     * thread that called call or accept. It reports, per stream kind, whether a local track could
     * be built.
     */
    public interface MediaCaptureCallback {

        void onCaptureSuccess(Consts.MEDIA_STREAM media);
        void onCaptureFail(Consts.MEDIA_STREAM media, String reason);
    }

    /**
     * INACTIVE before any call and after reject, ESTABLISHING after the caller starts its offer,
     * ACTIVE once either side has accepted, and CLOSED after disposeConnection.
     */
    public enum VIDEO_CHAT_STATE{
        INACTIVE,
        ESTABLISHING,
        ACTIVE,
        CLOSED
    }

    /**
     * Built once in the constructor and passed to each peer connection this object creates.
     */
    private PeerConnection.Observer pcObserver;
    /**
     * Holds the opponent's description as rewritten by buildRemoteDescription, never the raw one
     * received.
     */
    private SessionDescription remoteSdp;
    /**
     * Non-null only between the offer being ready and stopCallTimer; the Timer's own thread runs
     * the offer sends.
     */
    private Timer callTimer;
    /**
     * Set to true only by disposeConnection. The stats loop and both session handlers check it so
     * that they stop once the chat is disposed.
     */
    private Boolean quit = false;
    private QBVideoStreamView videoStreamView;
    private Activity activity;
    /**
     * Keeps candidates in the order they were found. It is iterated under its own lock in
     * sendCacheCandidates, as a synchronized set requires for iteration.
     */
    private Set<IceCandidate> cacheCandidates = Collections.synchronizedSet(new LinkedHashSet<IceCandidate>());
    private VIDEO_CHAT_STATE state = VIDEO_CHAT_STATE.INACTIVE;
    /**
     * Added to the channel in the constructor and removed in unregisterFromSignaling.
     */
    private QBVideoChatWebRTCSignalingListener signalingListener = new VideoChatSignalingListener();
    /**
     * Chooses whether remote orientation is mapped with the Android or the iOS degree table in
     * onRemoteConfigurationChanged.
     */
    private QBSignalingChannel.PLATFORM opponentPlatform;
    private QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION opponentOrientation;
    private Consts.MEDIA_STREAM callStreamType = Consts.MEDIA_STREAM.VIDEO;
    /**
     * An initiator observer on the caller side or a responder observer on the callee side.
     * acceptReceived also passes it to setRemoteDescription.
     */
    private PeerOpponentObserver sdpObserver;
    private MediaCaptureCallback mediaCaptureCallback;
    private QBSignalingChannel signalingChannel;
    private CallConfig currentConfig;
    /**
     * Set whenever the camera source is stopped; enableCamera and onActivityResume restart the
     * source only when it is set.
     */
    private boolean videoSourceStopped;
    /**
     * Shared by all instances, so the Android globals are set up once per process. If setup fails,
     * the flag stays false and the next constructor tries again.
     */
    private static boolean factoryStaticInitialized;
    private boolean soundMuted;
    private boolean logEnabled;
    private MediaStream remoteStream;

    private PeerConnectionFactory peerConnectionFactory;
    private MediaConstraints mediaConstraints;

    private PeerConnection peerConnection;

    private VideoSource videoSource;

    /**
     * Global setup runs first, and a failure throws before the listener is registered or the
     * exception handler is replaced.
     */
    public QBVideoChat (Activity activity, QBSignalingChannel signalingChannel, QBVideoStreamView videoStreamsView) throws QBVideoException {
        this.activity = activity;

        if (!factoryStaticInitialized) {
            abortUnless(PeerConnectionFactory.initializeAndroidGlobals(activity, true, true,
                            true, VideoRendererGui.getEGLContext()),
                    "Failed to initializeAndroidGlobals");
            factoryStaticInitialized = true;
        }

        this.pcObserver = new VideoChatObserver(this);

        logMessage("init video chat");

        this.signalingChannel = signalingChannel;
        videoStreamView = videoStreamsView;
        registerOnSignaling();

        // Replaces the process-wide default handler for every thread, so each new instance takes
        // over from the previous one.
        Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionHandler(activity, this));
    }

    /**
     * The local picture follows the display rotation, and the remote one is reset to 0 until the
     * opponent sends its orientation.
     */
    private void rotateVideoViews(){
        if (videoStreamView != null) {
            int rotation = defineRotation();
            videoStreamView.setLocalOrientation(rotation);
            videoStreamView.setRemoteOrientation(0);
        }
    }

    public QBVideoChat (Activity activity, QBSignalingChannel signalingChannel) throws QBVideoException {
        this(activity, signalingChannel, null);
    }


    /**
     * The given description is rewritten before it is stored; a later accept or onCall overwrites
     * it.
     */
    public QBVideoChat (Activity activity, QBSignalingChannel signalingChannel,
                        QBVideoStreamView videoStreamsView, SessionDescription remoteSessionDescription) throws QBVideoException {
        this(activity, signalingChannel, videoStreamsView);
        remoteSdp = buildRemoteDescription(remoteSessionDescription);
    }

    /**
     * The view also decides whether a camera track is built, but only at initPeerConnection time;
     * a view set later only adds rendering of remote video and the stats loop.
     */
    public void setVideoView(QBVideoStreamView videoStreamsView){
        this.videoStreamView = videoStreamsView;
        // Starts stats logging only once a call has begun, and only for a view; null detaches the
        // view. Each call made after that point posts one more logger loop.
        if(videoStreamsView != null && !VIDEO_CHAT_STATE.INACTIVE.equals(state)){
            enableVideoView();
        }
    }

    private void abortUnless(boolean condition, String msg) throws QBVideoException{
        if (!condition) {
            throw new QBVideoException(msg);
        }
    }

    public void setMediaCaptureCallback(MediaCaptureCallback mediaCaptureCallback){
        this.mediaCaptureCallback = mediaCaptureCallback;
    }

    public void removeMediaCaptureCallback(MediaCaptureCallback mediaCaptureCallback){
        this.mediaCaptureCallback = null;
    }

    public VIDEO_CHAT_STATE getState(){
        return state;
    }

    /**
     * Every candidate is cached, including the ones sent here. Before ACTIVE, for example during
     * ESTABLISHING, the cache is the only copy, and sendCacheCandidates sends it when accept or
     * acceptReceived runs.
     */
    public void addNewCandidate(IceCandidate candidate){
        if(VIDEO_CHAT_STATE.ACTIVE.equals(state) && currentConfig != null){
            logMessage("send Candidate");
            CandidateConfig candidateConfig = new CandidateConfig(currentConfig.getToUser(),
                    currentConfig.getConnectionSession(), candidate);
            signalingChannel.sendCandidate(candidateConfig);
        }
        addCandidateToCache(candidate);
    }

    public void setRemoteStream(MediaStream stream){
        remoteStream = stream;
        // A stream with more than one audio or video track is only reported and still kept.
        showAbortMessage(stream.audioTracks.size() <= 1 && stream.videoTracks.size() <= 1,
                "Weird-looking stream: " + stream);
        // Remote video is rendered only when there is exactly one video track and a view exists;
        // an audio-only stream adds no renderer.
        if (stream.videoTracks.size() == 1 && videoStreamView!=null) {
            stream.videoTracks.get(0).addRenderer(
                    new VideoRenderer(new VideoCallBacks(videoStreamView, QBVideoStreamView.Endpoint.REMOTE)));
        }
    }

    public ConnectionConfig call(QBUser currentCallUser, Consts.MEDIA_STREAM callStreamType){
        return call(currentCallUser, callStreamType, false, 0);
    }

    public ConnectionConfig call(QBUser currentCallUser, Consts.MEDIA_STREAM callStreamType, int timeInterval){
        return call(currentCallUser, callStreamType, true, timeInterval);
    }

    /**
     * The connection is built before the initiator observer, which needs the peerConnection,
     * mediaConstraints and currentConfig that initPeerConnection sets. The offer itself is sent
     * later by SessionOfferHandler, once the observer reports it.
     */
    private ConnectionConfig call(QBUser currentCallUser, Consts.MEDIA_STREAM callStreamType, boolean callRepeatedly, int timeInterval){
        if(!VIDEO_CHAT_STATE.INACTIVE.equals(state)) throw new IllegalStateException("State is wrong for perform call");

        QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION deviceOrientation = convertToIosRotation(activity.getResources().getConfiguration());
        // The logged-in chat user becomes the config's fromUser.
        QBUser sender = QBChatService.getInstance().getUser();

        ConnectionConfig connectionConfig = initPeerConnection(currentCallUser, sender, deviceOrientation,
                String.valueOf(System.currentTimeMillis()), callStreamType);
        sdpObserver = new PeerInitiatorObserver(activity, peerConnection, mediaConstraints, signalingChannel, currentConfig );
        sdpObserver.setSessionStatusHandler(new SessionOfferHandler(callRepeatedly, timeInterval));
        ((PeerInitiatorObserver) sdpObserver).initiate();
        // State moves to ESTABLISHING only after initiate returns, so local candidates found
        // before an accept arrives are cached, not sent.
        state = VIDEO_CHAT_STATE.ESTABLISHING;
        return connectionConfig;
    }

    public ConnectionConfig accept(CallConfig callConfig){
        if(!VIDEO_CHAT_STATE.INACTIVE.equals(state)) throw new IllegalStateException("State is wrong for perform call");

        // The incoming config's users, orientation, session id and stream type are reused, so both
        // sides share one session id.
        ConnectionConfig connectionConfig = initPeerConnection(callConfig.getToUser(), callConfig.getFromUser(), callConfig.getDeviceOrientation(),
                callConfig.getConnectionSession(), callConfig.getCallStreamType());

        opponentPlatform=callConfig.getDevicePlatform();

        // Must run before setRemoteDescription on the observer below, which reads remoteSdp.
        setRemoteSessionDescription(callConfig.getSessionDescription());

        // Our own orientation replaces the opponent's in the shared config before the answer is
        // sent.
        QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION deviceOrientation = convertToIosRotation(activity.getResources().getConfiguration());

        currentConfig.setDeviceOrientation(deviceOrientation);

        sdpObserver = new PeerResponderObserver(peerConnection, activity, mediaConstraints, signalingChannel, currentConfig );
        sdpObserver.setSessionStatusHandler(new SessionAnswertHandler());
        sdpObserver.setRemoteDescription(remoteSdp);

        // ACTIVE is set before the flush, so addNewCandidate sends candidates found from here on
        // straight away.
        state = VIDEO_CHAT_STATE.ACTIVE;
        sendCacheCandidates();
        return connectionConfig;
    }

    public void setRemoteSessionDescription(SessionDescription remoteSessionDescription){
        remoteSdp = buildRemoteDescription(remoteSessionDescription);
    }

    /**
     * Sends the reject and resets the state only; no peer connection or timer is touched here.
     */
    public void reject(QBUser currentCallUser, String connectionSession){
        ConnectionConfig connectionConfig = new ConnectionConfig(currentCallUser, connectionSession);
        signalingChannel.sendReject(connectionConfig);
        state = VIDEO_CHAT_STATE.INACTIVE;
    }

    /**
     * Acts only in ESTABLISHING or ACTIVE with a config; in any other state nothing is sent and
     * nothing is disposed.
     */
    public void stopCall() {
        if(isVideoChatActive() && currentConfig != null) {
            // The timer is cancelled first so that no further offer is scheduled after the stop
            // message.
            stopCallTimer();
            StopConfig stopConfig = new StopConfig(currentConfig.getToUser(), currentConfig.getConnectionSession(),
                    QBSignalingChannel.STOP_REASON.kStopVideoChatCallStatus_Manually);
            signalingChannel.sendStop(stopConfig);
            disposeConnection();
        }
    }

    private void stopCallTimer(){
        if(callTimer != null) {
            callTimer.cancel();
            callTimer = null;
        }
    }

    private void unregisterFromSignaling(){
        // Clearing the field makes a second call do nothing.
        if (signalingChannel != null) {
            signalingChannel.removeSignalingListener(signalingListener);
            signalingChannel = null;
        }
    }

    /**
     * Changes the device-wide microphone mute through AudioManager, not the audio track;
     * isMicrophoneMute reads the same system setting back.
     */
    public void muteMicrophone(boolean on){
        final AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMicrophoneMute(on);
    }

    /**
     * The flag is cached because isSoundMute returns it instead of asking AudioManager.
     * STREAM_MUSIC is the stream initAudio routes volume keys to.
     */
    public void muteSound(boolean on){
        soundMuted = on;
        final AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, on);
    }

    /**
     * Does nothing without a view or before initPeerConnection has created a camera source.
     */
    public void disableCamera(){
        if (videoStreamView == null) {
            return;
        }
        if (videoSource != null) {
            videoSource.stop();
            videoSourceStopped = true;
            videoStreamView.setVideoMode(QBVideoStreamView.VIDEO_MODE.NOT_ACTIVE);
        }
    }

    public void enableCamera(){
        if (videoStreamView == null) {
            return;
        }
        // Restarts only a source that disableCamera or onActivityPause has stopped.
        if (videoSource != null && videoSourceStopped) {
            videoSource.restart();
            videoStreamView.setVideoMode(QBVideoStreamView.VIDEO_MODE.ACTIVE);
        }
    }

    public boolean isSoundMute(){
        return soundMuted;
    }

    public void onActivityResume() {
        if (videoStreamView != null) {
            videoStreamView.onResume();
        }
        // Shares the stopped flag with disableCamera, so a source stopped that way is also
        // restarted here.
        if (videoSource != null && videoSourceStopped) {
            videoSource.restart();
        }
    }

    /**
     * The new orientation is stored and also sent to the opponent whenever a config exists, which
     * includes ESTABLISHING. The local picture is turned to the new rotation.
     */
    public void onConfigurationChanged(Configuration newConfig){
        logMessage("onConfigurationChanged");

        // Computed from the new configuration together with the display's current rotation.
        QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION deviceOrientation=convertToIosRotation(newConfig);
        if(currentConfig != null) {
            currentConfig.setDeviceOrientation(deviceOrientation);
        }

        if (videoStreamView != null) {
            videoStreamView.setLocalOrientation(defineRotation());
        }
        if(currentConfig != null) {
            PlatformConfig platformConfig = new PlatformConfig(currentConfig.getToUser(), currentConfig.getConnectionSession(),
                    deviceOrientation);
            // Sent through signalingChannel, which disposeConnection clears at the same time as
            // currentConfig, so the null check above covers it.
            signalingChannel.sendNewParameters(platformConfig);
        }
    }

    public boolean isMicrophoneMute(){
        final AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isMicrophoneMute();
    }

    /**
     * Only the camera and the view pause; audio and the peer connection keep running.
     */
    public void onActivityPause() {
        if (videoStreamView != null) {
            videoStreamView.onPause();
        }
        if (videoSource != null) {
            videoSource.stop();
            videoSourceStopped = true;
        }
    }

    private void registerOnSignaling(){
        if (signalingChannel != null) {
            signalingChannel.addSignalingListener(signalingListener);
        }
    }

    /**
     * Returns 0 without an activity; otherwise ScreenUtils maps the display rotation index and the
     * configuration to the local view's rotation.
     */
    private int defineRotation() {
        if (activity == null) {
            return 0;
        }
        final int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();

        return com.quickblox.videochat.webrtc.utils.ScreenUtils.defineAndroidRotation(rotation, activity.getResources().getConfiguration());
    }

    /**
     * Uses the same display rotation as defineRotation but maps it to the orientation value sent
     * to the opponent. Unlike defineRotation, it needs a non-null activity.
     */
    private QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION convertToIosRotation(Configuration newConfig){
        final int localRotationIndex = activity.getWindowManager().getDefaultDisplay()
                .getRotation();

        return com.quickblox.videochat.webrtc.utils.ScreenUtils.defineRotation(localRotationIndex, newConfig);
    }

    /**
     * Package-private and unconditional, so callers in the package can cache a candidate in any
     * state.
     */
    void addCandidateToCache(IceCandidate iceCandidate){
        logMessage("addCandidateToCache");
        cacheCandidates.add(iceCandidate);
    }

    private void initAudio() {
        // While this activity is in front, the volume keys adjust STREAM_MUSIC.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Replaces currentConfig, then loads ICE servers, builds constraints and creates the
     * connection. Constraints must exist first because createPeerConnection passes them on and
     * checkInitVideo and checkInitAudio read them.
     */
    private ConnectionConfig initPeerConnection(QBUser currentCallUser, QBUser sender, QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION deviceOrientation,
                                                String sessionId, Consts.MEDIA_STREAM callStreamType){
        logMessage("initPeerConnection calltype=" + callStreamType);
        currentConfig = new CallConfig(currentCallUser, sessionId, deviceOrientation);
        currentConfig.setCallStreamType(callStreamType);
        currentConfig.setFromUser(sender);

        List<PeerConnection.IceServer> iceServers = loadIceServers();

        initConstraints(currentConfig.getCallStreamType());

        initAudio();

        createPeerConnection(iceServers);
        return currentConfig;
    }

    /**
     * Audio is always requested. For an AUDIO call the list holds one entry, so checkInitVideo
     * finds no video key and opens no camera.
     */
    private void initConstraints(Consts.MEDIA_STREAM callStreamType){
        mediaConstraints = new MediaConstraints();
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        if(Consts.MEDIA_STREAM.VIDEO.equals(callStreamType)){
            mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        }
    }

    /**
     * Falls back to an empty list when the pc_config.txt asset can't be read or the utility
     * returns null; the peer connection then gets no ICE servers.
     */
    private List<PeerConnection.IceServer> loadIceServers(){
        List<PeerConnection.IceServer> iceServers = null;

        try {
            iceServers = IceServersUtility.readIceFromAsset("pc_config.txt",activity);
        } catch (IOException e) {
            Lo.g("Can't read ice servers from 'pc_config.txt'");
        }
        if (iceServers == null){
            iceServers = new ArrayList<PeerConnection.IceServer>();
        }

        logMessage("iceServers:"+iceServers.toString());

        return iceServers;
    }

    private void acceptReceived(SessionDescription sessionDescription) {
        // ACTIVE is set before the null check, so from now on addNewCandidate sends candidates
        // directly.
        state = VIDEO_CHAT_STATE.ACTIVE;
        logMessage("acceptReceived:" + sessionDescription.description+ " observer" + sdpObserver);
        if(peerConnection != null) {
            peerConnection.setRemoteDescription(sdpObserver, sessionDescription);
            // Cached candidates are sent only after the remote description has been handed to the
            // connection.
            sendCacheCandidates();
        }else{
            Lo.g("peerConnection is null");
        }
    }

    /**
     * Keeps the type and passes the text through the parser with the ISAC_16000 codec option; both
     * the incoming-call and accept paths go through here.
     */
    private SessionDescription buildRemoteDescription(SessionDescription sessionDescription){
        SessionDescrpitionBuilder sessionDescrpitionBuilder = new SessionDescrpitionBuilder();
        String parsedDescription = sessionDescrpitionBuilder.parse(sessionDescription.description, ISessionDescriptionParser.AUDIO_CODEC.ISAC_16000);
        return new SessionDescription(sessionDescription.type, parsedDescription);
    }

    /**
     * The cache is not cleared, so a second flush sends every candidate again. Needs currentConfig
     * and signalingChannel to be set.
     */
    private void sendCacheCandidates() {
        synchronized (cacheCandidates) {
            // One config object is reused, with its candidate replaced before each send.
            CandidateConfig candidateConfig = new CandidateConfig(currentConfig.getToUser(),
                    currentConfig.getConnectionSession(), null);
            for (IceCandidate candidateBody : cacheCandidates) {
                candidateConfig.setIceCandidate(candidateBody);
                signalingChannel.sendCandidate(candidateConfig);
            }
        }
    }

    //////////////////////// Init User Media//////////////////////////////////////////
    private void getUserMedia() {
        // Video is tried only with a view, audio always. The stream is added after its tracks are
        // built, and before the caller's initiate runs, so the offer or answer covers them.
        MediaStream localMediaStream = peerConnectionFactory.createLocalMediaStream("ARDAMS");

        if (videoStreamView != null) {
            checkInitVideo(localMediaStream);
        }
        checkInitAudio(localMediaStream);
        peerConnection.addStream(localMediaStream);
    }

    private void checkInitVideo(MediaStream localMediaStream){
        // The loop only checks whether the video key is present; it acts on the first match and
        // then breaks.
        for (MediaConstraints.KeyValuePair constraint : mediaConstraints.mandatory) {
            if(!"OfferToReceiveVideo".equals(constraint.getKey())){
                continue;
            }
            VideoCapturer videoCapturer = getVideoCapturer();
            if (videoCapturer != null) {
                MediaConstraints sdpMediaConstraints = new MediaConstraints();
                // Kept in a field so that camera stop, restart and dispose can reach it later.
                videoSource = peerConnectionFactory.createVideoSource(videoCapturer, sdpMediaConstraints);
                VideoTrack videoTrack = peerConnectionFactory.createVideoTrack("ARDAMSv0", videoSource);
                videoTrack.addRenderer(new VideoRenderer(new VideoCallBacks(videoStreamView,
                        QBVideoStreamView.Endpoint.LOCAL)));
                localMediaStream.addTrack(videoTrack);
                notifyCaptureSuccess(Consts.MEDIA_STREAM.VIDEO);
            }else{
                notifyCaptureError(Consts.MEDIA_STREAM.VIDEO, "Can not connect to camera");
            }
            break;
        }
    }

    private void notifyCaptureError(final Consts.MEDIA_STREAM media, final String reason ){
        if(mediaCaptureCallback != null){
            mediaCaptureCallback.onCaptureFail(media, reason);
        }
    }

    private void notifyCaptureSuccess(final Consts.MEDIA_STREAM media ){
        if(mediaCaptureCallback != null){
            mediaCaptureCallback.onCaptureSuccess(media);
        }
    }

    private void checkInitAudio(MediaStream localMediaStream){
        // initConstraints always adds the audio key, so audio is attempted on every call.
        for (MediaConstraints.KeyValuePair constraint : mediaConstraints.mandatory) {
            if(!"OfferToReceiveAudio".equals(constraint.getKey())){
                continue;
            }
            MediaConstraints sdpMediaConstraints = new MediaConstraints();
            AudioSource audioSource = peerConnectionFactory.createAudioSource(sdpMediaConstraints);
            AudioTrack audio = peerConnectionFactory.createAudioTrack("ARDAMSa0", audioSource);
            if (audio != null) {
                localMediaStream.addTrack(audio);
                notifyCaptureSuccess(Consts.MEDIA_STREAM.AUDIO);
            }else{
                notifyCaptureError(Consts.MEDIA_STREAM.AUDIO, "Can not connect to audio manager");
            }
            break;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////// Create PeerConnection ///////////////////////////////////////////////////

    private void createPeerConnection(List<PeerConnection.IceServer> iceServers) {
        logMessage("create peerConnection");

        // A new factory is made for each connection and disposed in disposeConnection after the
        // connection itself.
        peerConnectionFactory = new PeerConnectionFactory();
        peerConnection = peerConnectionFactory.createPeerConnection(iceServers,
                mediaConstraints, pcObserver);


        // Starts the stats loop when a view exists now; setVideoView starts one for a view
        // attached later.
        if (videoStreamView != null) {
            enableVideoView();
        }

        // Runs after the connection exists because getUserMedia adds the local stream to it.
        getUserMedia();
    }

    // Logs peer connection stats every 10 seconds until the connection is disposed
    private void enableVideoView() {
        // The next run is posted from inside the stats callback, so runs are 10 s apart plus the
        // time getStats takes. The loop ends on the first run after quit is set, or when the view
        // is gone by the time the stats come.
        Runnable repeatedStatsLogger = new Runnable() {
            public void run() {
                logMessage("enable video thread");
                synchronized (quit) {
                    // Checked first, so once disposeConnection has run the loop stops instead of
                    // asking the released connection for stats.
                    if (quit) {
                        return;
                    }
                    final Runnable runnableThis=this;
                    boolean success = peerConnection.getStats(new StatsObserver() {
                        public void onComplete(StatsReport[] reports) {
                            for (StatsReport report : reports) {
                                logMessage("Stats: " + report.toString());
                            }
                            QBVideoStreamView view = videoStreamView;
                            if (view != null) {
                                view.postDelayed(runnableThis, 10000);
                            }
                        }
                    }, null);
                    if (!success) {
                        logMessage("getStats() return false!");
                    }
                }
            }
        };
        // The first run comes 10000 ms after this call.
        videoStreamView.postDelayed(repeatedStatsLogger, 10000);
    }

    /**
     * Tries front before back, index 0 before 1, and orientations 270, 180, 90, 0, which gives up
     * to 16 names; "Camera 0, Facing front, Orientation 270" is tried first. The first name
     * VideoCapturer.create accepts wins, and null means none did.
     */
    private VideoCapturer getVideoCapturer() {
        String[] cameraFacing = { "front", "back" };
        int[] cameraIndex = { 0, 1 };
        int[] cameraOrientation = { 270, 180, 90, 0 };
        for (String facing : cameraFacing) {
            for (int index : cameraIndex) {
                for (int orientation : cameraOrientation) {
                    String name = "Camera " + index + ", Facing " + facing +
                            ", Orientation " + orientation;
                    VideoCapturer capturer = VideoCapturer.create(name);
                    if (capturer != null) {
                        logMessage("Using camera: " + name);
                        return capturer;
                    }
                }
            }
        }
        return null;
    }

    public void runOnUiThread(Runnable runnable){
        // The runnable is dropped, not queued, once the activity is gone or finishing.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(runnable);
        } else {
            Lo.g("Context was lost. Cannot perform action");
        }
    }


    //////////////////////// Utilities methods /////////////////////////////////////////////
    private void showAbortMessage(boolean condition, String msg){
        // Only reports; unlike abortUnless it never throws.
        if (!condition){
            Lo.g(msg);
        }
    }

    private void logMessage(String msg){
        Lo.g(msg);
    }

    ////////////////////////////////////////////////////////////////////////////////
    /////////////////// Interface to manage states ////////////////////////////////////

    private void onRemoteConfigurationChanged(QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION device_orientation){
        // The orientation is stored even without a view. A platform other than android, including
        // null, uses the iOS degree table.
        opponentOrientation = device_orientation;
        if(QBSignalingChannel.PLATFORM.android.equals(opponentPlatform)){
            if(videoStreamView!=null){
                videoStreamView.setRemoteOrientation(opponentOrientation.getDegreeAndroidRotation());
            }
        }else if(videoStreamView!=null){
            videoStreamView.setRemoteOrientation(opponentOrientation.getDegreeIosRotation());
        }
    }

    /**
     * True only for INACTIVE; CLOSED counts as neither inactive nor active.
     */
    private boolean isVideoChatNotActive() {
        return VIDEO_CHAT_STATE.INACTIVE.equals(state);
    }

    private boolean isVideoChatActive() {
        // ESTABLISHING counts as active, so stopCall and incoming candidates work before the
        // accept arrives.
        return VIDEO_CHAT_STATE.ACTIVE.equals(state) || VIDEO_CHAT_STATE.ESTABLISHING.equals(state);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////// Stop Worker ////////////////////////////////////////////

    public void disposeConnection() {
        // A second call returns at once. The connection is released before the video source and
        // the factory that created them, then the view is marked inactive and the listener
        // removed.
        synchronized (quit) {
            if (quit){
                return;
            }
            state = VIDEO_CHAT_STATE.CLOSED;
            quit = true;
            stopCallTimer();
            // With the config gone, stopCall, addNewCandidate and onConfigurationChanged send
            // nothing more.
            currentConfig = null;
            cacheCandidates.clear();

            if (peerConnection != null) {
                peerConnection.dispose();
                peerConnection = null;
            }
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }
            if (peerConnectionFactory != null) {
                peerConnectionFactory.dispose();
                peerConnectionFactory = null;
            }
            if (videoStreamView != null) {
                videoStreamView.setVideoMode(QBVideoStreamView.VIDEO_MODE.NOT_ACTIVE);
                videoStreamView = null;
            }
            unregisterFromSignaling();
        }
    }

    /**
     * Handlers that change fields post their work to the UI thread via runOnUiThread. onError,
     * onRejected and onStop only cancel the offer timer and leave the connection up.
     */
    private class VideoChatSignalingListener implements QBVideoChatWebRTCSignalingListener {

        @Override
        public void onClosed(String reason) {
        }

        @Override
        public void onError(QBSignalingChannel.PacketType packetType, QBChatException error)
        {
            stopCallTimer();
        }

        @Override
        public void onCall(ConnectionConfig connectionConfig) {
            logMessage("onReceiveCallFromUser");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A call that comes while another is under way leaves that call's config.
                    if (!isVideoChatNotActive()) {
                        return;
                    }
                    currentConfig=(CallConfig)connectionConfig;
                    opponentPlatform = currentConfig.getDevicePlatform();
                    remoteSdp = buildRemoteDescription(currentConfig.getSessionDescription());
                }
            });
        }

        @Override
        public void onAccepted(ConnectionConfig connectionConfig) {
            logMessage("onAccept");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopCallTimer();
                    // The opponent's config replaces ours, and its description is rewritten before
                    // being applied.
                    currentConfig=(CallConfig)connectionConfig;
                    opponentPlatform = currentConfig.getDevicePlatform();
                    setRemoteSessionDescription(currentConfig.getSessionDescription());
                    acceptReceived(remoteSdp);
                }
            });
        }

        @Override
        public void onRejected(ConnectionConfig connectionConfig) {
            stopCallTimer();
            logMessage("rejected call from" + connectionConfig.getToUser());
        }

        @Override
        public void onParametersChanged(ConnectionConfig connectionConfig) {
            logMessage("onParametersChanged");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PlatformConfig platformConfig = (PlatformConfig)connectionConfig;
                    onRemoteConfigurationChanged(platformConfig.getDeviceOrientation());
                }
            });
        }

        @Override
        public void onIceCandidate(ConnectionConfig connectionConfig) {

            logMessage("onReceiveIceCandidatesFromUser remote");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Remote candidates are applied only in ESTABLISHING or ACTIVE with a live
                    // connection; others are dropped, not cached.
                    if(peerConnection != null && isVideoChatActive()) {
                        peerConnection.addIceCandidate(((CandidateConfig) connectionConfig).getIceCandidate());
                    }
                }
            });

        }

        @Override
        public void onStop(ConnectionConfig connectionConfig) {
            stopCallTimer();
            logMessage("onReceiveUserHangUpCall remote");
        }
    }

    //////////////// SessionStatusHandler /////////////////////////////////////////
    private class SessionOfferHandler implements PeerOpponentObserver.SessionStatusHandler{

        /**
         * Chooses between one send and repeated sends of the offer.
         */
        private boolean repeatedly;
        /**
         * Milliseconds between repeated sends.
         */
        private int period;

        public SessionOfferHandler(boolean repeatedly, int period){
            this.repeatedly = repeatedly;
            this.period=period;
        }

        /**
         * Once the offer exists, the call is sent at once from the Timer thread. In repeated mode
         * it is sent again every period ms until stopCallTimer runs, e.g. period 3000 gives a send
         * every 3 s. Timer.schedule rejects a period of 0 or less, so call(user, type, 0) fails
         * here. An offer that comes after the chat was disposed starts nothing.
         */
        @Override
        public void onOperationSuccessStatus(PeerOpponentObserver.OPERATION operation,
                                             String operationDescription, SessionDescription sessionDescription) {
            logMessage(operation.toString());
            if(PeerOpponentObserver.OPERATION.ON_CREATE_DESCRIPTION.equals(operation) &&
                    sessionDescription != null && !quit){

                // The task reads currentConfig on every run, so it always sends the config holding
                // this offer.
                currentConfig.setSessionDescription(sessionDescription);
                callTimer = new Timer();
                TimerTask callTask = new TimerTask() {
                    @Override
                    public void run() {
                        signalingChannel.sendCall(currentConfig);
                    }
                };
                if(repeatedly) {
                    callTimer.schedule(callTask, 0, period);
                }else{
                    callTimer.schedule(callTask, 0);
                }
            }

        }

        /**
         * Errors are ignored: no offer is sent and the state stays ESTABLISHING.
         */
        @Override
        public void onOperationErrorStatus(PeerOpponentObserver.OPERATION operation, String errorMessage) {
        }
    }

    /**
     * The callee-side handler installed by accept.
     */
    private class SessionAnswertHandler implements PeerOpponentObserver.SessionStatusHandler{

        /**
         * Answer side. The accept is sent once when the answer is created; no timer is involved.
         * An answer that comes after the chat was disposed is not sent.
         */
        @Override
        public void onOperationSuccessStatus(PeerOpponentObserver.OPERATION operation,
                                             String operationDescription, SessionDescription sessionDescription) {
            if(PeerOpponentObserver.OPERATION.ON_CREATE_DESCRIPTION.equals(operation) &&
                    sessionDescription != null && !quit){

                currentConfig.setSessionDescription(sessionDescription);
                signalingChannel.sendAccept(currentConfig);
            }
        }

        /**
         * Errors are ignored, so no accept goes out and the caller keeps resending its offer until
         * its own timer is stopped.
         */
        @Override
        public void onOperationErrorStatus(PeerOpponentObserver.OPERATION operation, String errorMessage) {
        }
    }
}

/*
 * Sets up a single process-wide video chat object that later calls reach through getInstance. init
 * builds that object once. Its constructor stores the activity and session, records the display
 * and screen orientation in static fields, and binds a local and a remote renderer to their
 * surface views. It then initialises the WebRTC globals and aborts if that fails. initChannel uses
 * the renderers, the observers and the ICE server list kept here to build a WebRTCChannel, so it
 * can only run on an instance that init has produced.
 */
package com.quickblox.videochat.webrtcnew;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Display;

import com.quickblox.auth.model.QBSession;
import com.quickblox.chat.QBWebRTCSignaling;
import com.quickblox.chat.listeners.QBVideoChatSignalingManagerListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.videochat.webrtc.exception.QBVideoException;
import com.quickblox.videochat.webrtcnew.callbacks.WebRTCChatCallback;
import com.quickblox.videochat.webrtcnew.observers.PCObserver;
import com.quickblox.videochat.webrtcnew.observers.SDPObserver;
import com.quickblox.videochat.webrtcnew.utils.QBConferenceType;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class WebRTCChat {

    private static final String LOG_TAG = "WEB RTC CHAT -->";
    /**
     * Set once by init and never cleared here, so any later init call throws.
     */
    private static WebRTCChat INSTANCE;
    /**
     * Static, yet written by the constructor; getDisplay and getConfiguration return null and 0
     * until init has run.
     */
    private static int screenConfiguration;
    private static Display mDisplay;
    /**
     * A single slot: addCallback overwrites it and removeCallback empties it.
     */
    private WebRTCChatCallback chatCallback;
    private QBWebRTCSignaling qbWebRTCSignaling;
    /**
     * Both observers are created with the instance and are handed to the channel in initChannel.
     */
    private PeerConnection.Observer pcObserver = new PCObserver();
    private SdpObserver sdpObserver = new SDPObserver();
    private VideoRenderer.Callbacks localRender;
    private VideoRenderer.Callbacks remoteRender;
    /**
     * Stored as given and read only when initChannel builds the channel.
     */
    private List<PeerConnection.IceServer> iceServersList;
    private int opponentID;
    private final QBSession session;
    private final Activity activity;
    private final GLSurfaceView localView;
    /**
     * Stays null until an initChannel call succeeds.
     */
    private WebRTCChannel channel;
    private QBVideoChatSignalingManagerListener mSignaling;

    private WebRTCChat(final Activity activity, final QBSession session, final GLSurfaceView localVideoStreamsView,
                       final GLSurfaceView remouteVideoStreamsView, final WebRTCChatCallback webRTCChatCallback,
                       final int opponentID, final List<PeerConnection.IceServer> iceServersList) {
        this.activity           = activity;
        this.session            = session;
        this.mDisplay           = activity.getWindowManager().getDefaultDisplay();
        this.opponentID         = opponentID;
        this.screenConfiguration = activity.getResources().getConfiguration().orientation;
        this.localView          = localVideoStreamsView;
        this.iceServersList     = iceServersList;

        // A null callback leaves the slot empty rather than storing null through addCallback.
        if(webRTCChatCallback != null){
            this.addCallback(webRTCChatCallback);
        }

        VideoRendererGui.setView(localVideoStreamsView);

        // Aspect fill keeps the frame's proportions and crops whatever overflows the view.
        VideoRendererGui.ScalingType scalingType = VideoRendererGui.ScalingType.SCALE_ASPECT_FILL;

        // The arguments are x, y, width and height as percentages of the view, so 0, 0, 100, 100
        // covers all of it. The final true mirrors the local image, while the remote one below is
        // not mirrored.
        localRender = VideoRendererGui.create(0, 0, 100, 100, scalingType, true);

        VideoRendererGui.setView(remouteVideoStreamsView);

        remoteRender = VideoRendererGui.create(
                0, 0,
                100, 100, scalingType, false);

        // Audio and video are both initialised against the renderers' GL context. A false return
        // throws from the constructor, so init never assigns INSTANCE and can be called again.
        abortUnless(PeerConnectionFactory.initializeAndroidGlobals(
                        activity, true, true, VideoRendererGui.getEGLContext()),
                "Failed to initializeAndroidGlobals");
    }

    /**
     * A QBVideoException is rethrown unchecked, so the caller learns that no channel was built;
     * channel keeps its previous value, which is null on the first call.
     */
    public void initChannel(){
        try {
            this.channel = new WebRTCChannel(activity, localView,  sdpObserver, pcObserver,
                    localRender, remoteRender,
                    iceServersList);
        } catch (QBVideoException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the first successful call creates the instance. Every later call throws
     * IllegalStateException, ignores its arguments and returns nothing.
     */
    public static void init(final Activity activity, final QBSession session,
                            final GLSurfaceView localVideoStreamsView,
                            final GLSurfaceView remouteVideoStreamsView,
                            final WebRTCChatCallback webRTCChatCallback, final int opponentID,
                            final List<PeerConnection.IceServer> iceServersList) {
        if (INSTANCE == null) {
            INSTANCE = new WebRTCChat(activity, session, localVideoStreamsView,
                    remouteVideoStreamsView, webRTCChatCallback, opponentID, iceServersList);
            return;
        }

        throw new IllegalStateException("Instance already initiated. The exists instance will be returned");
    }

    /**
     * Throws until init has completed without error, so callers must run init first.
     */
    public static WebRTCChat getInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException("Use WebRTCChat.init(Activity activity) before use getInstance() method");
        }

        return INSTANCE;
    }

    public void addCallback(final WebRTCChatCallback callback) {
        this.chatCallback = callback;
        Log.d(LOG_TAG, "ADD CALLBACK" + callback);
    }

    /**
     * Clears whatever callback is held, whether or not it equals the argument. The argument only
     * appears in the log line.
     */
    public void removeCallback(final WebRTCChatCallback callback) {
        this.chatCallback = null;
        Log.d(LOG_TAG, "REMOVE CALLBACK" + callback);
    }

    public void callUser(final Integer userID,
                         final QBConferenceType conferenceType,
                         final Map<String, String> customParameters) {
        Log.d(LOG_TAG, "CALL USER");
    }

    private void setupAndSendMessage(final Integer userID, final QBConferenceType conferenceType){

        int callType = 1;

        if(conferenceType.equals(QBConferenceType.QBCONFERENCE_TYPE_VIDEO)){
            callType = 2;
        }

        QBChatMessage qbMessage = WebRTCSignalingFactory.callRequestMessageTo(userID, callType,
                (String.valueOf(session.getId())), "sdp");

        try {
            qbWebRTCSignaling.sendMessage(qbMessage);
        } catch (XMPPException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls callUser once per id in the set's iteration order, passing the same type and
     * parameters each time. An empty set only logs.
     */
    public void groupCall(final Set<Integer> users, final QBConferenceType conferenceType,
                          final Map<String, String> customParameters) {
        for (Integer userID : users) {
            callUser(userID, conferenceType, customParameters);
        }
        Log.d(LOG_TAG, "GROUP CALL INIT");

    }

    public void acceptCallWithOpponentID(final Integer userID, final String sessionID,
                                         final Map<String, String> customParameters) {
        Log.d(LOG_TAG, "ACCEPT CALL WITH OPPONENT ID");
    }

    public void rejectCallWithOpponentID(final Integer userID, final String sessionID,
                                         final Map<String, String> customParameters) {
        Log.d(LOG_TAG, "REJECT CALL WITH OPPONENT ID");
    }

    public void hangUp(final Integer userID, final Map<String, String> customParameters) {
        Log.d(LOG_TAG, "HANG UP");
    }

    public void hangUpAllWithCustomParameters(final Map<String, String> customParameters) {
        Log.d(LOG_TAG, "HANG UP ALL WITH CUSTOM PARAMETERS");
    }

    /**
     * Throws an unchecked RuntimeException carrying msg when condition is false, and returns
     * normally otherwise.
     */
    private static void abortUnless(boolean condition, String msg) {
        if (!condition) {
            throw new RuntimeException(msg);
        }
    }

    public static Display getDisplay() {
        return mDisplay;
    }

    public static int getConfiguration() {
        return screenConfiguration;
    }

    /**
     * Replaces the held signaling object. The getter returns the last value set, or null if none
     * was set.
     */
    public void setQbWebRTCSignaling(QBWebRTCSignaling qbWebRTCSignaling) {
        this.qbWebRTCSignaling = qbWebRTCSignaling;
    }

    public QBWebRTCSignaling getQBWebRTCSignaling() { return this.qbWebRTCSignaling; }
}

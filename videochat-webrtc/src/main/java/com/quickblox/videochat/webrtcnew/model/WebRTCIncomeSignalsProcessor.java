/*
 * Receives signaling messages as a QBVideoChatSignalingListener. Private helpers wrap a user, a
 * session id and call details into a config object of the right kind. A stop call uses StopConfig,
 * a candidate uses CandidateConfig, a reject uses ConnectionConfig, a call or accept uses
 * CallConfig and a parameter change uses PlatformConfig. Each helper tags its config with a packet
 * type and passes both to notifyListeners. notifyListener turns a packet type into the matching
 * callback on one QBVideoChatWebRTCSignalingListener. Other helpers read the sender's platform and
 * orientation from a message extension, falling back to defaults, and tell live messages apart
 * from delayed ones.
 */
package com.quickblox.videochat.webrtcnew.model;

import android.text.TextUtils;
import android.util.Log;

import com.quickblox.chat.QBSignaling;
import com.quickblox.chat.listeners.QBVideoChatSignalingListener;
import com.quickblox.chat.model.QBChatMessageExtension;
import com.quickblox.core.helper.Lo;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.Consts;
import com.quickblox.videochat.webrtc.listener.QBVideoChatWebRTCSignalingListener;
import com.quickblox.videochat.webrtc.model.CallConfig;
import com.quickblox.videochat.webrtc.model.CandidateConfig;
import com.quickblox.videochat.webrtc.model.ConnectionConfig;
import com.quickblox.videochat.webrtc.model.PlatformConfig;
import com.quickblox.videochat.webrtc.model.StopConfig;
import com.quickblox.videochat.webrtc.signaling.QBSignalingChannel;
import com.quickblox.videochat.webrtcnew.callbacks.WebRTCChatCallback;

import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class WebRTCIncomeSignalsProcessor implements QBVideoChatSignalingListener {
    private static final String TAG = "WebRTCIncomSignalsProcessor";

    /**
     * Holds one chat callback; a second addWebRTCChatCallback call replaces the first.
     */
    private WebRTCChatCallback callback;

    public void addWebRTCChatCallback(WebRTCChatCallback callback) {
        this.callback = callback;
    }

    @Override
    public void processSignalMessage(QBSignaling qbSignaling, Message message) {
        Log.d(TAG, "processSignalMessage");
    }

    /**
     * The StopConfig carries the reason next to the user and session, and is tagged as
     * qbvideochat_stopCall.
     */
    private void notifyStopCall(final QBUser qbUser,
                                final String session,
                                final QBSignalingChannel.STOP_REASON reason) {

        StopConfig stopConfig = new StopConfig(qbUser, session, reason);
        QBSignalingChannel.PacketType packetType = QBSignalingChannel.PacketType.qbvideochat_stopCall;
        notifyListeners(packetType, stopConfig);
    }

    /**
     * Wraps one ICE candidate with its user and session and tags it as qbvideochat_candidate.
     */
    private void notifyCandidates(final QBUser qbUser,
                                  final String session, final IceCandidate iceCandidate) {

        CandidateConfig candidateConfig = new CandidateConfig(qbUser, session, iceCandidate);

        QBSignalingChannel.PacketType packetType = QBSignalingChannel.PacketType.qbvideochat_candidate;
        notifyListeners(packetType, candidateConfig);
    }

    /**
     * A reject carries only a user and a session, so the base ConnectionConfig is enough.
     */
    private void notifyRejectCall(final QBUser qbUser, final String sessinID) {

        ConnectionConfig connectionConfig = new ConnectionConfig(qbUser, sessinID);
        QBSignalingChannel.PacketType packetType = QBSignalingChannel.PacketType.qbvideochat_rejectCall;
        notifyListeners(packetType, connectionConfig);
    }

    private void notifyAcceptCall(final QBUser qbUser,
                                  final String session,
                                  final SessionDescription description,
                                  final QBSignalingChannel.PLATFORM platform,
                                  final QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION orientation,
                                  final Map<String, String> additionalParams) {

        // The accepting user goes into the constructor. The remote description and platform are
        // set afterwards on the same object.
        CallConfig callConfig = new CallConfig(qbUser, session, orientation);

        callConfig.setSessionDescription(description);
        callConfig.setDevicePlatform(platform);

        QBSignalingChannel.PacketType packetType = QBSignalingChannel.PacketType.qbvideochat_acceptCall;
        notifyListeners(packetType, callConfig);
    }

    private void notifyOnCall(final int callType,
                              final QBUser userFrom,
                              final String session,
                              final SessionDescription description,
                              final QBSignalingChannel.PLATFORM platform,
                              final QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION orientation,
                              final Map<String, String> additionalParams) {

        // The caller is stored with setFromUser, while the constructor's user slot is given null.
        CallConfig callConfig = new CallConfig(null, session, orientation);

        callConfig.setFromUser(userFrom);

        // A callType of 1 selects VIDEO and any other value selects AUDIO; for example, 2 gives
        // AUDIO.
        Consts.MEDIA_STREAM mediaStream = callType == 1
                ? Consts.MEDIA_STREAM.VIDEO
                : Consts.MEDIA_STREAM.AUDIO;

        callConfig.setCallStreamType(mediaStream);
        callConfig.setSessionDescription(description);
        callConfig.setDevicePlatform(platform);
        // The session is passed to the constructor and is also recorded as the connection session.
        callConfig.setConnectionSession(session);


        QBSignalingChannel.PacketType packetType = QBSignalingChannel.PacketType.qbvideochat_call;
        notifyListeners(packetType, callConfig);
    }

    private void notifyOnParametersChanged(final QBUser qbUser,
                                           final String session,
                                           final QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION orientation,
                                           final Map<String, String> additionalParams) {

        // Only the orientation is carried; additionalParams does not go into the PlatformConfig.
        PlatformConfig platformConfig = new PlatformConfig(qbUser, session, orientation);

        QBSignalingChannel.PacketType packetType = QBSignalingChannel.PacketType.qbvideochat_callParametersChanged;
        notifyListeners(packetType, platformConfig);
    }

    private void notifyListeners(final QBSignalingChannel.PacketType packetType, ConnectionConfig config) {
    }

    /**
     * Six packet types map to six listener methods, and any other type falls to default and calls
     * nothing. For a mapped type, signalingListener must not be null.
     */
    private void notifyListener(final QBSignalingChannel.PacketType packetType, ConnectionConfig config,
                                final QBVideoChatWebRTCSignalingListener signalingListener) {
        switch (packetType) {
            case qbvideochat_call:
                signalingListener.onCall(config);

                break;

            case qbvideochat_acceptCall:
                signalingListener.onAccepted(config);

                break;

            case qbvideochat_rejectCall:
                signalingListener.onRejected(config);
                break;

            case qbvideochat_candidate:
                signalingListener.onIceCandidate(config);
                break;

            case qbvideochat_callParametersChanged:
                signalingListener.onParametersChanged(config);
                break;

            case qbvideochat_stopCall:
                signalingListener.onStop(config);
                break;
            default:
                break;
        }
    }


    private QBSignalingChannel.PLATFORM obtainPlatformFromMessage(
            final QBChatMessageExtension msgExtension) {

        // The raw text comes from the extension's "platform" property.
        String platformRawType = msgExtension.getProperty("platform");

        // A missing or empty property leaves the default android. Any other text goes to valueOf,
        // which is case-sensitive and throws IllegalArgumentException unless it names a constant
        // exactly.
        QBSignalingChannel.PLATFORM platformType = QBSignalingChannel.PLATFORM.android;
        if (!TextUtils.isEmpty(platformRawType)) {
            platformType = QBSignalingChannel.PLATFORM.valueOf(platformRawType);
        }
        return platformType;
    }

    private QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION obtainOrientationFromMessage(
            final QBChatMessageExtension msgExtension) {

        String orientationRawType = msgExtension.getProperty("device_orientation");

        // Orientation defaults to landscape_left when "device_orientation" is missing or empty.
        // Other text follows the same strict valueOf rule as the platform.
        QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION orientationType =
                QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.landscape_left;

        if (!TextUtils.isEmpty(orientationRawType)) {
            orientationType = QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.valueOf(orientationRawType);
        }
        return orientationType;
    }

    // A message is online when it carries no delayed-delivery extension.
    private boolean isMessageOnline(final Message message) {
        DelayInformation inf = null;
        try {
            // Looks up element "x" in namespace "jabber:x:delay". Any exception during lookup or
            // cast is logged and leaves inf null, so such a message counts as online.
            inf = (DelayInformation) message.getExtension("x", "jabber:x:delay");
        } catch (Exception e) {
            Lo.g("message online");
        }

        return inf == null;
    }
}

/*
 * Turns incoming chat signaling messages into call events and fans them out to registered
 * listeners. processSignalMessage takes the sender id from the message's from address and reads
 * string properties from the "extraParams" extension. It then resolves the signaling type by enum
 * name and calls one notify helper per kind, which builds the matching config object.
 * notifyListeners walks the listener-to-filter map and dispatches to the matching callback unless
 * that listener's filter ignores the type. A listener must be added before a filter can be
 * attached to it.
 */
package com.quickblox.videochat.webrtc.signaling;

import android.text.TextUtils;

import com.quickblox.chat.QBSignaling;
import com.quickblox.chat.listeners.QBVideoChatSignalingListener;
import com.quickblox.chat.model.QBChatMessageExtension;
import com.quickblox.chat.utils.Utils;
import com.quickblox.core.helper.Lo;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.Consts;
import com.quickblox.videochat.webrtc.listener.QBVideoChatWebRTCSignalingListener;
import com.quickblox.videochat.webrtc.model.CallConfig;
import com.quickblox.videochat.webrtc.model.CandidateConfig;
import com.quickblox.videochat.webrtc.model.ConnectionConfig;
import com.quickblox.videochat.webrtc.model.PlatformConfig;
import com.quickblox.videochat.webrtc.model.StopConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class VideoSignalingListener implements QBVideoChatSignalingListener {


    /**
     * Having a key in this map is what registers a listener. Values are set only to a default
     * filter or to a non-null filter. ConcurrentHashMap also rejects null keys, so adding a null
     * listener throws NullPointerException at the containsKey check.
     */
    private Map<QBVideoChatWebRTCSignalingListener, SignalingIgnoreFilter> filterSignalingListenerMap;

    public VideoSignalingListener() {
        filterSignalingListenerMap = new ConcurrentHashMap<QBVideoChatWebRTCSignalingListener, SignalingIgnoreFilter>();
    }

    public void addSignalingListener(
            QBVideoChatWebRTCSignalingListener signalingListener) {

        // Adding a listener a second time keeps its current filter rather than resetting it to the
        // default.
        if (!filterSignalingListenerMap.containsKey(signalingListener)) {
            setDefaultFilterForListener(signalingListener);
        }
    }

    public void addSignalingIgnoreFilter(
            QBVideoChatWebRTCSignalingListener signalingListener,
            SignalingIgnoreFilter signalingIgnoreFilter) {

        if (signalingListener == null || signalingIgnoreFilter == null) {
            return;
        }

        // Does not register the listener; a filter for an unknown listener is silently dropped.
        if (filterSignalingListenerMap.containsKey(signalingListener)) {
            filterSignalingListenerMap.put(signalingListener, signalingIgnoreFilter);
        }
    }

    public void removeSignalingIgnoreFilter(QBVideoChatWebRTCSignalingListener signalingListener) {

        // Does nothing for a listener that was never added or was already removed.
        if (filterSignalingListenerMap.containsKey(signalingListener)) {
            setDefaultFilterForListener(signalingListener);
        }
    }

    private void setDefaultFilterForListener(QBVideoChatWebRTCSignalingListener signalingListener) {

        filterSignalingListenerMap.put(signalingListener,
                new SignalingIgnoreFilter.DefaultSignalingIgnoreFilter());
    }

    public void removeSignalingListener(
            QBVideoChatWebRTCSignalingListener signalingListener) {

        // Removes the listener and its filter together.
        filterSignalingListenerMap.remove(signalingListener);
    }

    public List<QBVideoChatWebRTCSignalingListener> getSignalingListeners() {

        // Returns a copy, so callers can iterate it while listeners are added or removed. The
        // order follows the hash map and is not defined.
        return new ArrayList<QBVideoChatWebRTCSignalingListener>(filterSignalingListenerMap.keySet());
    }

    @Override
    public void processSignalMessage(QBSignaling signaling, Message message) {
        int userId = Utils.parseUserId(message.getFrom());
        QBUser fromUser = new QBUser(userId);
        // These defaults stay when the extension or its properties are missing: an empty name and
        // call type 0.
        String from_full_name = "";
        int callType = 0;
        QBSignalingChannel.PacketType signalingType = null;

        PacketExtension packetExtension = message.getExtension("extraParams", "jabber:client");

        if (packetExtension != null && packetExtension instanceof QBChatMessageExtension) {
            QBChatMessageExtension extension = (QBChatMessageExtension) packetExtension;
            from_full_name = !TextUtils.isEmpty(extension.getProperty("full_name")) ? extension.getProperty("full_name") : from_full_name;
            fromUser.setFullName(from_full_name);

            String avatar = !TextUtils.isEmpty(extension.getProperty("avatar")) ? extension.getProperty("avatar") : "";
            // The avatar value is stored in the user's website field. It is an empty string when
            // the property is absent.
            fromUser.setWebsite(avatar);
            if (!TextUtils.isEmpty(extension.getProperty("callType"))) {
                try {
                    // A non-numeric callType leaves 0. notifyOnCall then treats it as audio unless
                    // 0 equals Consts.AUDIO_VIDEO_CALL.
                    callType = Integer.parseInt(extension.getProperty("callType"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            }

            String signalingRawType = extension.getProperty("videochat_signaling_type");

            if (!TextUtils.isEmpty(signalingRawType)){
                try {
                    // Unknown names are logged and leave signalingType null, so the message is
                    // dropped below.
                    signalingType = QBSignalingChannel.PacketType.valueOf(signalingRawType);
                } catch (IllegalArgumentException e) {
                    Lo.g("unknown signaling type " + signalingRawType);
                }
            }

            if (signalingType == null)
                return;

            // May be null when the property is absent; it is passed to the listeners unchanged.
            String sessionID = extension.getProperty("sessionID");

            switch (signalingType) {

                case qbvideochat_call:

                    // An incoming call carries the caller's SDP as an OFFER, and the acceptCall
                    // branch wraps the reply as an ANSWER.
                    SessionDescription sessionDescription =
                            new SessionDescription(SessionDescription.Type.OFFER,
                                    extension.getProperty("sdp"));

                    QBSignalingChannel.PLATFORM platform = obtainPlatformFromMessage(extension);

                    QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION orientationCall = obtainOrientationFromMessage(extension);

                    // No user info is parsed, so null is passed.
                    notifyOnCall(callType, fromUser, sessionID, sessionDescription, platform, orientationCall, null);

                    break;

                case qbvideochat_acceptCall:
                    SessionDescription sessionDescriptionAccept =
                            new SessionDescription(SessionDescription.Type.ANSWER,
                                    extension.getProperty("sdp"));

                    QBSignalingChannel.PLATFORM platformAccept = obtainPlatformFromMessage(extension);

                    QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION orientation = obtainOrientationFromMessage(extension);

                    notifyAcceptCall(fromUser, sessionID, sessionDescriptionAccept, platformAccept, orientation, null);

                    break;

                case qbvideochat_rejectCall:

                    notifyRejectCall(fromUser, sessionID);

                    break;

                case qbvideochat_candidate:
                    try {
                        // Integer.parseInt throws NumberFormatException for both a missing and a
                        // non-numeric index. In either case the candidate is logged and dropped,
                        // and no listener is notified.
                        int sdpMLineIndex = Integer.parseInt(extension.getProperty("sdpMLineIndex"));
                        String sdpMid = extension.getProperty("sdpMid");
                        String sdpCandidate = extension.getProperty("candidate");

                        IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, sdpCandidate);

                        notifyCandidates(fromUser, sessionID, iceCandidate);

                    } catch (NumberFormatException e) {
                        Lo.g("error parse ice candidate");
                    }

                    break;
                case qbvideochat_callParametersChanged:

                    try {
                        QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION orientationChanged = obtainOrientationFromMessage(extension);

                        notifyOnParametersChanged(fromUser, sessionID, orientationChanged, null);

                    } catch (NumberFormatException e) {
                        Lo.g("error parse ice candidate");
                    }

                    break;

                case qbvideochat_stopCall:

                    String reasonString = (extension.getProperty("reason"));
                    Lo.g("stop reason" + reasonString);

                    // Used when the reason is missing or is not a STOP_REASON name. For example,
                    // an empty reason yields kStopVideoChatCallStatus_OpponentDidNotAnswer.
                    QBSignalingChannel.STOP_REASON reason = QBSignalingChannel.STOP_REASON.kStopVideoChatCallStatus_OpponentDidNotAnswer;
                    if (!TextUtils.isEmpty(reasonString)) {
                        try {
                            reason = QBSignalingChannel.STOP_REASON.valueOf(reasonString);
                        } catch (IllegalArgumentException e) {
                            Lo.g("unknown stop reason " + reasonString);
                        }
                    }

                    notifyStopCall(fromUser, sessionID, reason);
                    break;

                // The type is recognised, but no listener is told.
                case error:
                    break;
            }

        } else return;

    }

    private void notifyStopCall(QBUser qbUser, String sessionID, QBSignalingChannel.STOP_REASON reason) {
        // Wraps the stop data as a StopConfig, which notifyListener passes to onStop.
        StopConfig stopConfig = new StopConfig(qbUser, sessionID, reason);
        notifyListeners(QBSignalingChannel.PacketType.qbvideochat_stopCall, stopConfig);
    }

    private void notifyCandidates(QBUser qbUser, String sessionID, IceCandidate iceCandidate) {

        // The candidate travels inside a CandidateConfig and reaches listeners through
        // onIceCandidate.
        CandidateConfig candidateConfig = new CandidateConfig(qbUser, sessionID, iceCandidate);
        notifyListeners(QBSignalingChannel.PacketType.qbvideochat_candidate, candidateConfig);
    }

    private void notifyRejectCall(QBUser qbUser, String sessionID) {
        // A reject carries only the sender and the session, with no SDP.
        ConnectionConfig connectionConfig = new ConnectionConfig(qbUser, sessionID);
        notifyListeners(QBSignalingChannel.PacketType.qbvideochat_rejectCall, connectionConfig);
    }


    private void notifyAcceptCall(QBUser qbUser, String sessionID, SessionDescription sessionDescription, QBSignalingChannel.PLATFORM platform,
                                  QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION orientation,
                                  Map<String, String> userInfo) {

        // Here the sender goes into the constructor, while notifyOnCall sets it afterwards through
        // setFromUser. The userInfo argument is not read.
        CallConfig callConfig = new CallConfig(qbUser, sessionID, orientation);
        callConfig.setSessionDescription(sessionDescription);
        callConfig.setDevicePlatform(platform);

        notifyListeners(QBSignalingChannel.PacketType.qbvideochat_acceptCall, callConfig);

    }

    private void notifyOnCall(int callType, QBUser qbUser, String sessionID,
                              SessionDescription sessionDescription,
                              QBSignalingChannel.PLATFORM platform, QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION orientation,
                              Map<String, String> userInfo) {

        CallConfig callConfig = new CallConfig(null, sessionID, orientation);
        callConfig.setFromUser(qbUser);
        // Only a callType equal to Consts.AUDIO_VIDEO_CALL gives VIDEO; any other value, including
        // the default 0, gives AUDIO.
        Consts.MEDIA_STREAM callStreamType = callType == Consts.AUDIO_VIDEO_CALL ? Consts.MEDIA_STREAM.VIDEO : Consts.MEDIA_STREAM.AUDIO;
        callConfig.setCallStreamType(callStreamType);
        callConfig.setSessionDescription(sessionDescription);
        callConfig.setDevicePlatform(platform);
        // The session id is stored twice: once in the constructor and once as the connection
        // session.
        callConfig.setConnectionSession(sessionID);

        notifyListeners(QBSignalingChannel.PacketType.qbvideochat_call, callConfig);
    }

    private void notifyOnParametersChanged(QBUser qbUser, String sessionID,
                                           QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION orientation, Map<String, String> userInfo) {

        // A parameters change passes on only the orientation. The platform is not read for this
        // type.
        PlatformConfig platformConfig = new PlatformConfig(qbUser, sessionID, orientation);

        notifyListeners(QBSignalingChannel.PacketType.qbvideochat_callParametersChanged, platformConfig);
    }

    private void notifyListeners(QBSignalingChannel.PacketType packetType, ConnectionConfig config) {

        // Runs on the caller's thread. Iterating the concurrent map is weakly consistent, so a
        // listener added or removed during dispatch may or may not be called for this packet.
        for (Map.Entry<QBVideoChatWebRTCSignalingListener, SignalingIgnoreFilter> entry : filterSignalingListenerMap.entrySet()) {
            boolean ignorePacket = false;
            SignalingIgnoreFilter signalingIgnoreFilter = entry.getValue();
            // A missing filter counts as letting the packet through.
            if (signalingIgnoreFilter != null) {
                ignorePacket = signalingIgnoreFilter.ignorePacket(packetType);
            }
            if (!ignorePacket) {
                notifyListener(packetType,config,entry.getKey());
            }
        }
    }

    private void notifyListener(QBSignalingChannel.PacketType packetType, ConnectionConfig config, QBVideoChatWebRTCSignalingListener signalingListener) {
        // Each packet type maps to one callback. The config arrives as the base type, and
        // listeners receive the subclass that the notify helper built.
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

            case error:

                break;

            default:
                break;

        }
    }
    private QBSignalingChannel.PLATFORM obtainPlatformFromMessage(QBChatMessageExtension extension) {
        String platformRawType = extension.getProperty("platform");

        // Messages without a recognisable platform are treated as coming from android.
        QBSignalingChannel.PLATFORM platform = QBSignalingChannel.PLATFORM.android;

        if (!TextUtils.isEmpty(platformRawType)) {
            try {
                platform = QBSignalingChannel.PLATFORM.valueOf(platformRawType);
            } catch (IllegalArgumentException e) {
                Lo.g("unknown platform " + platformRawType);
            }
        }

        return platform;
    }

    private QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION obtainOrientationFromMessage(QBChatMessageExtension extension) {
        String orientationRawType = extension.getProperty("device_orientation");

        // The fallback when no orientation is sent is landscape_left, which is 90 degrees on iOS
        // and 180 on Android.
        QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION orientation = QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.landscape_left;

        if (!TextUtils.isEmpty(orientationRawType)) {
            try {
                orientation = QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.valueOf(orientationRawType);
            } catch (IllegalArgumentException e) {
                Lo.g("unknown device orientation " + orientationRawType);
            }
        }

        return orientation;
    }

    /**
     * True when the message has no jabber:x:delay extension; a failed lookup or cast leaves
     * delayInformation null and also counts as online.
     */
    private boolean isMessageOnline(Message message) {
        DelayInformation delayInformation = null;
        try {
            delayInformation = (DelayInformation) message.getExtension("x","jabber:x:delay");
        } catch (Exception e) {
            Lo.g("message online");
        }
        return delayInformation == null;
    }


}

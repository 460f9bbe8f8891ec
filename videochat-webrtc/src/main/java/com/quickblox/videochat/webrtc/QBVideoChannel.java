/*
 * Turns call events into chat messages for video-call signaling and sends them over a
 * QBWebRTCSignaling connection. The constructor needs a non-null signaling object; it registers
 * one VideoSignalingListener on it, and every listener add, remove and filter call goes to that
 * listener. Each send method clears one shared map, fills it with its packet's fields and hands it
 * to sendMessage, which adds the call type and session ID, builds a QBChatMessage and reports send
 * failures to listeners through onError. After close the signaling is null and sends do nothing
 * until reCreate or reInitSignaling sets a new one.
 */
package com.quickblox.videochat.webrtc;

import android.text.TextUtils;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBWebRTCSignaling;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.helper.Lo;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.listener.QBVideoChatWebRTCSignalingListener;
import com.quickblox.videochat.webrtc.model.CallConfig;
import com.quickblox.videochat.webrtc.model.CandidateConfig;
import com.quickblox.videochat.webrtc.model.ConnectionConfig;
import com.quickblox.videochat.webrtc.model.PlatformConfig;
import com.quickblox.videochat.webrtc.model.StopConfig;
import com.quickblox.videochat.webrtc.signaling.AbsSignalingChannel;
import com.quickblox.videochat.webrtc.signaling.QBSignalingChannel;
import com.quickblox.videochat.webrtc.signaling.SignalingIgnoreFilter;
import com.quickblox.videochat.webrtc.signaling.VideoSignalingListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.webrtc.IceCandidate;

public class QBVideoChannel extends AbsSignalingChannel {

    private static final String AVATAR = "https://images.example/profile_images/avatar.png";
    /**
     * Participant ID last passed to reCreate; it is stored here and also handed to the signaling
     * manager when a new signaling object is made.
     */
    private int participantId;
    private QBUser initiator;

    public QBVideoChannel(QBWebRTCSignaling signaling) {
        init(signaling);
    }

    /**
     * Swaps in a new signaling object and registers the existing listener on it, so listeners and
     * filters added earlier keep receiving messages; the previous object is left as it is.
     */
    public void reInitSignaling(QBWebRTCSignaling signaling) {
        this.signaling = signaling;
        signaling.addMessageListener(videoSignalinglistener);
    }

    public void setInitiator(QBUser initiator) {
        this.initiator = initiator;
    }

    /**
     * Asks the signaling manager set up in init for a fresh signaling object for this participant,
     * wired to the same listener; this is how a channel closed with close can send again.
     */
    public void reCreate(int participantId) {
        this.participantId = participantId;
        initSignaling(participantId);
    }

    @Override
    public void addSignalingListener(QBVideoChatWebRTCSignalingListener signalingListener) {
        videoSignalinglistener.addSignalingListener(signalingListener);
    }

    @Override
    public void addSignalingIgnoreFilter(QBVideoChatWebRTCSignalingListener signalingListener,
            SignalingIgnoreFilter ignoreFilter) {
        videoSignalinglistener.addSignalingIgnoreFilter(signalingListener, ignoreFilter);
    }

    @Override
    public void removeSignalingIgnoreFilter(QBVideoChatWebRTCSignalingListener signalingListener) {
        videoSignalinglistener.removeSignalingIgnoreFilter(signalingListener);
    }

    @Override
    public List<QBVideoChatWebRTCSignalingListener> getSignalingListeners() {
        return videoSignalinglistener.getSignalingListeners();
    }

    @Override
    public void removeSignalingListener(QBVideoChatWebRTCSignalingListener signalingListener) {
        videoSignalinglistener.removeSignalingListener(signalingListener);
    }

    /**
     * The one listener registered on each signaling object this channel uses; it keeps the outside
     * listeners and ignore filters, so they survive a change of signaling.
     */
    private VideoSignalingListener videoSignalinglistener;

    /**
     * One map reused by every send method: each clears it, refills it and sends it, so two sends
     * must not overlap or one would carry the other's fields.
     */
    private Map<String, String> extraParams;

    private void initSignaling(int participantId) {
        signaling = signalingManager.createSignaling(participantId, videoSignalinglistener);
    }

    @Override
    public void close() {
        closeSignaling();
    }

    /**
     * Builds the call offer: orientation, the SDP text of the session description and the android
     * platform tag always go in; full name and avatar are added only when a sender is given and
     * that field is non-empty, so a null fromUser sends neither. The avatar value is taken from
     * the user's website field.
     */
    @Override
    public void sendCall(CallConfig callConfig) {
        extraParams.clear();
        extraParams.put("device_orientation",
                callConfig.getDeviceOrientation().toString());
        extraParams.put("sdp", callConfig.getSessionDescription().description);
        extraParams.put("platform", QBSignalingChannel.PLATFORM.android.toString());
        QBUser fromUser = callConfig.getFromUser();
        if (fromUser != null) {
            if (!TextUtils.isEmpty(fromUser.getFullName())) {
                extraParams.put("full_name", fromUser.getFullName());
            }
            if (!TextUtils.isEmpty(fromUser.getWebsite())) {
                extraParams.put("avatar", fromUser.getWebsite());
            }
        }
        // Only this packet passes a non-zero call type, taken from the stream type's code value;
        // sendMessage skips the callType key when that code is 0.
        sendMessage(extraParams, callConfig.getToUser(), QBSignalingChannel.PacketType.qbvideochat_call,
                callConfig.getCallStreamType().getCodeValue(), callConfig.getConnectionSession());
    }

    /**
     * Carries the same orientation, SDP and platform fields as the offer but no sender details,
     * and passes call type 0, so the answer has no callType key.
     */
    @Override
    public void sendAccept(CallConfig callConfig) {
        extraParams.clear();
        extraParams.put("device_orientation",
                callConfig.getDeviceOrientation().toString());
        extraParams.put("sdp", callConfig.getSessionDescription().description);
        extraParams.put("platform",QBSignalingChannel.PLATFORM.android.toString());
        sendMessage(extraParams,callConfig.getToUser(),QBSignalingChannel.PacketType.qbvideochat_acceptCall,0,callConfig.getConnectionSession());
    }

    /**
     * Tells the peer about a changed orientation; no SDP is sent, only orientation and platform.
     */
    @Override
    public void sendNewParameters(PlatformConfig platformConfig) {
        extraParams.clear();
        extraParams.put("device_orientation",
                platformConfig.getDeviceOrientation().toString());
        extraParams.put("platform", QBSignalingChannel.PLATFORM.android.toString());
        sendMessage(extraParams, platformConfig.getToUser(),
                QBSignalingChannel.PacketType.qbvideochat_callParametersChanged, 0, platformConfig.getConnectionSession());
    }

    @Override
    public void sendCandidate(CandidateConfig configCandidate) {
        extraParams.clear();
        IceCandidate iceCandidate = configCandidate.getIceCandidate();
        // The media line index is an int in IceCandidate and goes out as text, so 0 becomes "0";
        // sdpMid and the candidate line are copied as they are.
        extraParams.put("sdpMLineIndex",
                String.valueOf(iceCandidate.sdpMLineIndex));
        extraParams.put("sdpMid", iceCandidate.sdpMid);
        extraParams.put("candidate", iceCandidate.sdp);
        sendMessage(extraParams, configCandidate.getToUser(),
                QBSignalingChannel.PacketType.qbvideochat_candidate, 0,configCandidate.getConnectionSession());
    }

    @Override
    public void sendStop(StopConfig connectionConfig) {
        extraParams.clear();
        // The reason goes out as the string form of the stop reason carried by the config.
        extraParams.put("reason", connectionConfig.getStopReason().toString());
        sendMessage(extraParams, connectionConfig.getToUser(),
                QBSignalingChannel.PacketType.qbvideochat_stopCall,0,connectionConfig.getConnectionSession());
    }

    @Override
    public void sendReject(ConnectionConfig connectionConfig) {
        extraParams.clear();
        // A reject always sends the manual stop reason; nothing in the config changes it.
        extraParams.put("reason",
                QBSignalingChannel.STOP_REASON.kStopVideoChatCallStatus_Manually.toString());
        sendMessage(extraParams, connectionConfig.getToUser(),
                QBSignalingChannel.PacketType.qbvideochat_rejectCall,0,connectionConfig.getConnectionSession());
    }

    /**
     * Checks the argument first, so a null signaling fails with IllegalArgumentException before
     * any listener is made. It then calls the superclass overload with the chat service's
     * signaling manager, which reCreate later uses. Only after that does it create the map and the
     * listener; the map must exist before any send.
     */
    private void init(QBWebRTCSignaling signaling) {
        if (signaling == null) {
            throw new IllegalArgumentException("Signaling was not set properly");
        }
        init(QBChatService.getInstance().getVideoChatWebRTCSignalingManager());
        extraParams = new HashMap<String, String>();
        this.signaling = signaling;
        videoSignalinglistener = new VideoSignalingListener();
        signaling.addMessageListener(videoSignalinglistener);
    }

    /**
     * The map passed here is the shared field, so the callType and sessionID entries added below
     * stay in it until the next send clears it.
     */
    private void sendMessage(Map<String, String> extraParams, QBUser toUser,
            QBSignalingChannel.PacketType type,int callType,String connectionSession) {
        // A call type of 0 adds nothing; a code of 1, for example, is written as callType "1".
        if (callType != 0) {
            Lo.g("calltype=" + callType);
            extraParams.put("callType", String.valueOf(callType));
        }

        // After close the signaling is null: the message is dropped with only a log line, and
        // listeners get no onError.
        if (signaling == null) {
            Lo.g("Signaling closed!!!");
            return;
        }
        extraParams.put("sessionID", connectionSession);
        String errorMessage = null;
        try {
            signaling.sendMessage(generateMessage(extraParams, type));
        } catch (XMPPException e) {
            errorMessage = "Errors occurred while sending messages.Check your chat settings";
        } catch (SmackException.NotConnectedException e) {
            errorMessage = "You have not connected";
        }

        // errorMessage stays null when sending succeeds, and TextUtils.isEmpty treats null as
        // empty, so no error is reported then.
        if (!TextUtils.isEmpty(errorMessage)) {
            notifyListenersErrors(type, new QBChatException(errorMessage));
        }
    }

    /**
     * Each map entry becomes a chat message property next to videochat_signaling_type, which holds
     * the packet type's string form; a null map gives a message with only that type property.
     */
    private QBChatMessage generateMessage(Map<String, String> params, QBSignalingChannel.PacketType type) {
        QBChatMessage message = new QBChatMessage();
        message.setProperty("videochat_signaling_type", type.toString());
        if (params != null) {
            for (String key : params.keySet()) {
                message.setProperty(key, params.get(key));
            }
        }
        return message;
    }

    /**
     * Reads the listener list from the shared listener at the moment of failure and calls onError
     * on each with the failed packet type; with no listeners the error goes nowhere.
     */
    private void notifyListenersErrors(QBSignalingChannel.PacketType packetType, QBChatException exception) {
        List<QBVideoChatWebRTCSignalingListener> videoChatWebRTCSignalingListeners = getSignalingListeners();
        for (QBVideoChatWebRTCSignalingListener listener : videoChatWebRTCSignalingListeners) {
            listener.onError(packetType, exception);
        }
    }

    /**
     * Closes the current signaling and clears the field, so a second close does nothing and
     * sendMessage treats the channel as closed.
     */
    private void closeSignaling() {
        if (signaling != null) {
            signaling.close();
            signaling = null;
        }
    }
}

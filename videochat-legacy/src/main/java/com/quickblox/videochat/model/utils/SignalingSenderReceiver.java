/*
 * Builds and sends the signaling messages of a call over the chat connection: call, accept,
 * reject, cancel, stop, public address, p2p-not-possible and TURN relay address. Each send method
 * logs, fills a map of extra parameters and passes that map, with the session id, through
 * getMessageExtension into sendSignalingPacket. sendSignalingPacket addresses the message to the
 * opponent's JID and hands it to the signaling manager. One shared instance holds the chat service
 * and the manager it fetched when first created, and listeners are registered on that same
 * manager.
 */
package com.quickblox.videochat.model.utils;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBVideoChatSignalingManager;
import com.quickblox.chat.listeners.QBVideoChatSignalingListener;
import com.quickblox.chat.utils.Utils;
import com.quickblox.videochat.model.objects.MessageExtension;
import com.quickblox.videochat.model.objects.VideoChatConfig;
import com.quickblox.videochat.model.objects.VideoChatTransferProtocol;

import java.util.HashMap;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;

// this class makes sending receiving signaling java messages
public class SignalingSenderReceiver {

    private QBChatService chatService;
    private QBVideoChatSignalingManager videoChatSignalingManager;
    /**
     * The field is volatile so that the double-checked lock in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile SignalingSenderReceiver instance;

    /**
     * The first caller creates the instance under the class lock. The second null check stops two
     * threads that both saw null from each creating one.
     */
    public static SignalingSenderReceiver getInstance() {
        if (instance == null) {
            synchronized (SignalingSenderReceiver.class) {
                if (instance == null) {
                    instance = new SignalingSenderReceiver();
                }
            }
        }
        return instance;
    }

    /**
     * The manager is read only once, here. If it is null at that moment, adding and removing
     * listeners do nothing for the whole life of this instance.
     */
    private SignalingSenderReceiver() {
        chatService = QBChatService.getInstance();
        videoChatSignalingManager = chatService.getVideoChatSignalingManager();
    }

    public void addSignalingListener(QBVideoChatSignalingListener videoChatSignalingListener) {
        if (videoChatSignalingManager != null) {
            videoChatSignalingManager.addSignalingListener(videoChatSignalingListener);
        }
    }

    /**
     * Null listeners are ignored here, while addSignalingListener passes them on to the manager
     * unchecked.
     */
    public void removeSignalingListener(QBVideoChatSignalingListener videoChatSignalingListener) {
        if ((videoChatSignalingManager != null) && (videoChatSignalingListener != null)) {
            videoChatSignalingManager.removeSignalingListener(videoChatSignalingListener);
        }
    }

    public void sendCallMsg(VideoChatConfig videoChatConfig) {
        Debugger.logConnection("sendCallMessage");
        // Creates the config's map when it has none, so that callType can be written into it. The
        // config itself is changed in place.
        if (videoChatConfig.getExtraParams() == null) {
            videoChatConfig.setExtraParams(new HashMap<String, String>());
        }

        // VIDEO_AUDIO sends callType "1" and AUDIO sends "2". Any other call type adds no callType
        // key at all.
        switch (videoChatConfig.getCallType()) {
            case VIDEO_AUDIO:
                videoChatConfig.getExtraParams().put("callType", "1");
                break;
            case AUDIO:
                videoChatConfig.getExtraParams().put("callType", "2");
                break;
        }

        // The body is null, so everything the opponent needs travels in the extension: the extra
        // params plus sessionID.
        sendSignalingPacket(Message.Type.qbvideochat_call, null,
                getMessageExtension(videoChatConfig.getExtraParams(), videoChatConfig.getSessionId()), videoChatConfig.getOpponentId());
    }

    public void sendAcceptCallMsg(VideoChatConfig videoChatConfig, HashMap<String, String> extraParams) {
        Debugger.logConnection("sendAcceptCallMessage");

        // A map supplied by the caller is changed in place, because callType is put straight into
        // it.
        if (extraParams == null) {
            extraParams = new HashMap<String, String>();
        }

        switch (videoChatConfig.getCallType()) {
            case VIDEO_AUDIO:
                extraParams.put("callType", "1");
                break;
            case AUDIO:
                extraParams.put("callType", "2");
                break;
        }

        sendSignalingPacket(Message.Type.qbvideochat_acceptCall, null,
                getMessageExtension(extraParams, videoChatConfig.getSessionId()), videoChatConfig.getOpponentId());
    }

    public void sendRejectCallMsg(VideoChatConfig videoChatConfig, HashMap<String, String> extraParams) {
        Debugger.logConnection("sendRejectCallMsg");

        if (extraParams == null) {
            extraParams = new HashMap<String, String>();
        }

        // A null config sends nothing, although an empty extraParams map is still created first.
        if (videoChatConfig != null) {
            sendSignalingPacket(Message.Type.qbvideochat_rejectCall, null,
                    getMessageExtension(extraParams, videoChatConfig.getSessionId()), videoChatConfig.getOpponentId());
        }
    }

    public void sendCancelCallMsg(VideoChatConfig videoChatConfig) {
        Debugger.logConnection("sendCancelCallMsg");
        sendSignalingPacket(Message.Type.qbvideochat_cancelCall, null,
                getMessageExtension(videoChatConfig.getExtraParams(), videoChatConfig.getSessionId()), videoChatConfig.getOpponentId());
    }

    public void sendFinishVideoChatMsg(VideoChatConfig videoChatConfig) {
        Debugger.logConnection("sendFinishVideoChatMessage");
        sendSignalingPacket(Message.Type.qbvideochat_stopCall, null,
                getMessageExtension(videoChatConfig.getExtraParams(), videoChatConfig.getSessionId()), videoChatConfig.getOpponentId());
    }

    public void sendPublicAddressMsg(String publicAddress, VideoChatConfig videoChatConfig, VideoChatTransferProtocol transferProtocol) {
        Debugger.logConnection("sendPublicAddressMsg = " + publicAddress);
        // The public address travels as the message body. The extension carries only the protocol
        // (the enum constant's name in lower case) and the sessionID, not the config's own extra
        // params.
        HashMap<String, String> extraParams = new HashMap<>(1);
        extraParams.put("protocol", transferProtocol.name().toLowerCase());

        sendSignalingPacket(Message.Type.qbvideochat_sendPublicAddress, publicAddress,
                getMessageExtension(extraParams, videoChatConfig.getSessionId()), videoChatConfig.getOpponentId());
    }

    public void sendP2pIsNotPossibleMsg(VideoChatConfig videoChatConfig) {
        Debugger.logConnection("sendP2PIsNotPossibleMessage");
        sendSignalingPacket(Message.Type.qbvideochat_p2pIsNotPossible, null,
                getMessageExtension(videoChatConfig.getExtraParams(), videoChatConfig.getSessionId()), videoChatConfig.getOpponentId());
    }

    public void sendTurnRelayAddressMsg(String relayAddress, VideoChatConfig videoChatConfig) {
        Debugger.logConnection("sendTurnReplayAddress=" + relayAddress);
        sendSignalingPacket(Message.Type.qbvideochat_sendTURNRelayAddress, relayAddress,
                getMessageExtension(videoChatConfig.getExtraParams(), videoChatConfig.getSessionId()), videoChatConfig.getOpponentId());
    }

    /**
     * Builds an extension named "extraParams" that holds one value per entry of customParams.
     * sessionID is set after the custom entries. A null map yields an extension with only
     * sessionID.
     */
    private MessageExtension getMessageExtension(HashMap<String, String> customParams, String sessionId) {
        MessageExtension messageExtension = new MessageExtension("extraParams", "");
        if (customParams != null) {
            for (String key : customParams.keySet()) {
                messageExtension.setValue(key, customParams.get(key));
            }
        }

        messageExtension.setValue("sessionID", sessionId);

        return messageExtension;
    }

    /**
     * Sets the type, an optional body, a single extension and the recipient JID built from the
     * opponent's numeric id.
     */
    private void sendSignalingPacket(Message.Type messageType, String bodyMsg, PacketExtension packetExtension, int opponentId) {
        Message msg = new Message();
        msg.setType(messageType);
        msg.setBody(bodyMsg);
        msg.addExtension(packetExtension);
        msg.setTo(Utils.getJid(opponentId));
        try {
            videoChatSignalingManager.sendSignalMessage(msg);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Runs one call's connection: it starts with a UDP ConnectionClient, sends call signaling through
 * SignalingSenderReceiver, and keeps the PacketsSender and PacketsReceiver that
 * connectingClientListener delivers once the client connects. When UDP fails on the callee side,
 * it switches to a TcpConnectionClient, tells the opponent P2P is not possible and arms a
 * 20-second auto-cancel that a completed binding request disarms. Incoming signaling is handled by
 * the process* methods. Media send methods drop data until a sender is set, and finishVideoChat
 * tears everything down and swaps in a fresh VideoChatConfig.
 */
package com.quickblox.videochat.core.objects;

import android.os.Handler;
import android.util.Log;

import com.quickblox.videochat.core.receivers.PacketsReceiver;
import com.quickblox.videochat.core.senders.PacketsSender;
import com.quickblox.videochat.core.stun.connectingClients.TcpConnectionClient;
import com.quickblox.videochat.core.stun.connectingClients.UDPConnectionClient;
import com.quickblox.videochat.core.stun.requests.listeners.OnBindingRequestListener;
import com.quickblox.videochat.model.listeners.OnConnectingClientListener;
import com.quickblox.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.videochat.model.objects.CallState;
import com.quickblox.videochat.model.objects.ConnectionClient;
import com.quickblox.videochat.model.objects.PublicAddressMsg;
import com.quickblox.videochat.model.objects.VideoChatConfig;
import com.quickblox.videochat.model.objects.VideoChatTransferProtocol;
import com.quickblox.videochat.model.utils.Debugger;
import com.quickblox.videochat.model.utils.GZIPCompressor;
import com.quickblox.videochat.model.utils.SignalingSenderReceiver;
import com.quickblox.videochat.model.utils.VideoChatUtils;

import java.net.InetAddress;
import java.util.HashMap;

import org.jivesoftware.smack.packet.Message;

public class QBVideoChat {

    private volatile VideoChatConfig videoChatConfig;
    private volatile PacketsSender packetsSender;
    private ConnectionClient connectionClient;
    private PacketsReceiver packetsReceiver;
    private OnQBVideoChatListener qbVideoChatListener;

    /**
     * new Handler() binds to the constructing thread's Looper, so the object must be created on a
     * thread that has one, and autoCancelRunnable runs on that thread.
     */
    private Handler autoCancelConnectionHandler = new Handler();


    public QBVideoChat(VideoChatConfig videoChatConfig, OnQBVideoChatListener qbVideoChatListener) {
        Debugger.logConnection("CreateNewVideoChat");

        this.videoChatConfig = videoChatConfig;
        this.qbVideoChatListener = qbVideoChatListener;
        // Every call begins on UDP; startConnectingByTcp or a TCP address message in
        // processOpponentAddress replaces this client.
        this.connectionClient = new UDPConnectionClient(qbVideoChatListener, videoChatConfig, connectingClientListener);
    }

    public VideoChatConfig getVideoChatConfig() {
        return videoChatConfig;
    }

    /**
     * A receiver that already exists is updated here; one created later gets the listener in
     * onConnected.
     */
    public void setQbVideoChatListener(OnQBVideoChatListener qbVideoChatListener) {
        this.qbVideoChatListener = qbVideoChatListener;
        if (packetsReceiver != null)
            packetsReceiver.setQBVideoChatListener(qbVideoChatListener);
    }

    // used for calling
    public void onAcceptCallByFriend() {
        Debugger.logConnection("onAcceptCallByFriend");
        // Unsuspending before connecting makes the sendSuspendData call in onConnected report an
        // active stream.
        videoChatConfig.setSuspendStream(false);
        connectionClient.startConnecting(onBindingRequestListener);
    }

    // used for receiving
    public void acceptCall(HashMap<String, String> tags) {
        // response acceptance
        SignalingSenderReceiver.getInstance().sendAcceptCallMsg(videoChatConfig, tags);
        videoChatConfig.setSuspendStream(false);
        connectionClient.startConnecting(onBindingRequestListener);
    }

    public void rejectCall(HashMap<String, String> extraParams) {
        SignalingSenderReceiver.getInstance().sendRejectCallMsg(videoChatConfig, extraParams);
    }

    /*--------------------- sending data packets method ----------------------*/
    public void sendAudioData(byte[] audioData) {
        // Audio goes out only after onConnected has set packetsSender and while the stream is not
        // suspended; otherwise the frame is dropped.
        if (packetsSender != null && !videoChatConfig.isSuspendStream()) {
            try {
                packetsSender.sendAudioData(audioData);
            } catch (NullPointerException e) {
            }
        }
        else{
            Debugger.logSenders("audiData didn`t send");
            audioData = null;
        }
    }

    public void sendVideoData(byte[] videoData) {
        // Video also needs isSendVideoAvailable and is GZIP-compressed before sending.
        if (packetsSender != null && !videoChatConfig.isSuspendStream() && videoChatConfig.isSendVideoAvailable()) {
            try {
                packetsSender.sendVideoData(GZIPCompressor.compress(videoData));
            } catch (NullPointerException e) {
            }
        } else {
            videoData = null;
            Debugger.logSenders((packetsSender == null)+" "+videoChatConfig.isSuspendStream() + " "+!videoChatConfig.isSendVideoAvailable());
            Debugger.logSenders("videoData didn`t send");
        }
    }


    /*--------------------- finish call method ----------------------*/
    public void finishVideoChat(HashMap<String, String> extraParams) {
        Debugger.logConnection("finishVideoChat(HashMap<String, String> extraParams): " + extraParams);
        // The extra params are put on the config first, so the finish message built from it
        // carries them.
        videoChatConfig.setExtraParams(extraParams);
        SignalingSenderReceiver.getInstance().sendFinishVideoChatMsg(videoChatConfig);

        finishVideoChat();
    }

    private void finishVideoChat() {
        Debugger.logConnection("finishVideoChat");
        // Later calls on this object then see a default config, not the ended call's.
        videoChatConfig = new VideoChatConfig();
        // Removing a pending auto-cancel keeps it from ending a later call.
        autoCancelConnectionHandler.removeCallbacks(autoCancelRunnable);

        connectionClient.stopConnecting();

        if (packetsSender != null) {
            packetsSender.stopSendingData();
            packetsSender = null;
        }
        if (packetsReceiver != null) {
            packetsReceiver.stopReceiver();
            packetsReceiver = null;
        }
    }

    private OnConnectingClientListener connectingClientListener = new OnConnectingClientListener() {
        @Override
        public void onConnected(boolean connectingState, PacketsSender newPacketsSender, PacketsReceiver newPacketsReceiver) {
            Debugger.logConnection("connectingState=" + connectingState);
            // The progress indicator is shown while the client is not connected and hidden once it
            // is.
            qbVideoChatListener.runOnProgressUI(!connectingState);

            Debugger.logConnection("packetSender == null:" + (packetsSender == null) + " and " + (packetsReceiver == null));

            if (connectingState) {
                Debugger.logConnection("videoChatConfig.isSuspendStream(): " + videoChatConfig.isSuspendStream());

                packetsSender = newPacketsSender;
                // The opponent learns the current suspend state as soon as the link is up.
                packetsSender.sendSuspendData(videoChatConfig.isSuspendStream());

                packetsReceiver = newPacketsReceiver;
                packetsReceiver.setQBVideoChatListener(qbVideoChatListener);
                packetsReceiver.startReceiver();

                Debugger.logConnection("packetSender1 == null:" + (packetsSender == null) + " and " + (packetsReceiver == null));
            } else {
                // On failure, a callee on UDP falls back to TCP and a failed TCP attempt ends the
                // call; a caller on UDP takes neither branch.
                if (packetsReceiver != null) packetsReceiver.stopReceiver();

                if (connectionClient instanceof UDPConnectionClient && !videoChatConfig.isCaller()) {
                    Debugger.logConnection("connectionClient instanceof UDPConnectionClient && !videoChatConfig.isCaller()");
                    startConnectingByTcp();
                } else if (connectionClient instanceof TcpConnectionClient) {
                    Debugger.logConnection("connectionClient instanceof TcpConnectionClient");
                    finishVideoChat();
                }
            }
        }

        @Override
        public void onCallStarted() {
            Log.d("onCallStarted", "onCallStarted");
            qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_CONNECTED, videoChatConfig);
        }
    };

    private void startConnectingByTcp() {
        Debugger.logConnection("startConnectingByTcp");

        if (packetsReceiver != null) {
            packetsReceiver.removeCallback();
        }

        connectionClient.stopConnecting();
        // Clearing the sender makes sendAudioData and sendVideoData drop data until the TCP client
        // reports a connection.
        packetsSender = null;

        sendP2pIsNotPossible();
        connectionClient = new TcpConnectionClient(qbVideoChatListener, videoChatConfig, connectingClientListener);
        // Ends the call after 20000 ms unless onBindingRequestListener.onComplete removes this
        // callback first. Posted before connecting, so that a quick binding finds it to remove.
        autoCancelConnectionHandler.postDelayed(autoCancelRunnable, 20 * 1000);
        connectionClient.startConnecting(onBindingRequestListener);
    }

    private void sendP2pIsNotPossible() {
        SignalingSenderReceiver.getInstance().sendP2pIsNotPossibleMsg(videoChatConfig);
    }

    public void processStopCallMessage(Message message) {
        // Parameters come from the first extension's XML; a message with no extensions makes
        // iterator().next() throw NoSuchElementException.
        HashMap<String, String> params = VideoChatUtils.getExtraParams(message.getExtensions().iterator().next().toXML().toString());
        videoChatConfig.setExtraParams(params);

        Debugger.logStateChange("here 1");
        // The listener is notified before finishVideoChat replaces the config, so it still sees
        // the ended call's params.
        qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_CALL_END, videoChatConfig);

        Debugger.logConnection("receiveStopCallMessage");
        finishVideoChat();
    }

    public void processTurnRelayAddressMessage(Message message) {
        Debugger.logConnection("receiveTurnRelayAddressMessage");

        String relayIp = VideoChatUtils.getRelayIp(message.getBody());
        // Both values are parsed from the message body; the cast below assumes the TCP client is
        // already active.
        int relayPort = VideoChatUtils.getRelayPort(message.getBody());

        ((TcpConnectionClient) connectionClient).connectToRelay(relayIp, relayPort);
    }

    public void processOpponentAddress(Message xmppPublicAddressMsg) {
        qbVideoChatListener.runOnProgressUI(true);

        VideoChatTransferProtocol transferProtocol = VideoChatUtils.getTransferProtocol(xmppPublicAddressMsg);
        PublicAddressMsg publicAddressMsg = VideoChatUtils.parseToPublicAddressMsg(xmppPublicAddressMsg.getBody());
        Debugger.logConnection("receivedPublicAddressMsg=" + publicAddressMsg.toString());

        // The protocol decides the path: on UDP, the opponent address goes to the existing client
        // and the config is marked connected; on TCP, the UDP client is discarded and a TCP client
        // is created. Unlike startConnectingByTcp, the TCP path arms no auto-cancel.
        switch (transferProtocol) {
            case UDP:
                Debugger.logConnection("UDP");
                ((UDPConnectionClient) connectionClient).setOpponentIpPort(publicAddressMsg);
                videoChatConfig.setConnected(true);
                break;
            case TCP:
                Debugger.logConnection("TCP");
                connectionClient.stopConnecting();
                packetsSender = null;
                connectionClient = new TcpConnectionClient(qbVideoChatListener, videoChatConfig, connectingClientListener);

                // Spaces are stripped from the hex string before it is converted to bytes.
                byte[] xorAddress = VideoChatUtils.fromHexToByteArray(publicAddressMsg.getXorAddress().replace(" ", ""));

                ((TcpConnectionClient) connectionClient).createPermissionForOpponentXorAddress(xorAddress);
                break;
        }
    }

    private Runnable autoCancelRunnable = new Runnable() {
        @Override
        public void run() {
            Debugger.logConnection("STOPPED STOPPED STOPPED");
            // finishVideoChat replaces the config, so the message and the callback below get the
            // ended call's config kept here.
            VideoChatConfig endedVideoChatConfig = videoChatConfig;
            finishVideoChat();
            // The finish message and the callback use the saved config, because finishVideoChat
            // has already replaced the field.
            SignalingSenderReceiver.getInstance().sendFinishVideoChatMsg(endedVideoChatConfig);
            Debugger.logStateChange("here 2");
            qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_CALL_END, endedVideoChatConfig);
        }
    };

    private OnBindingRequestListener onBindingRequestListener = new OnBindingRequestListener() {
        @Override
        public void onComplete(String fullAddress, InetAddress localAddress, int localPort) {
            // A completed binding request means the connection is progressing, so the pending
            // 20-second auto-cancel is removed.
            autoCancelConnectionHandler.removeCallbacks(autoCancelRunnable);
        }
    };

    public void processP2PIsNotPossible(Message message) {
        Debugger.logConnection("processP2PIsNotPossible: " + (packetsReceiver == null));
        // Acts only if a receiver was set by an earlier onConnected; otherwise the message only
        // logs.
        if (packetsReceiver != null) {
            packetsReceiver.stopTimer();
        }
    }

}

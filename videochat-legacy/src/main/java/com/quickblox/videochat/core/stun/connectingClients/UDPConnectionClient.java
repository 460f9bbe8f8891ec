/*
 * Sets up a UDP media path for a video chat. A background STUN binding request yields a datagram
 * socket and its public address, and that address is sent to the opponent over signaling. Packets
 * can flow only once both that socket and the opponent's address from setOpponentIpPort are known,
 * and the two arrive in either order on different threads. Whichever arrives second calls
 * startUdpPacketsSenderReceiver. It builds a sender aimed at the opponent and a receiver on the
 * same socket, then reports both through connectingClientListener.
 */
package com.quickblox.videochat.core.stun.connectingClients;

import com.quickblox.videochat.core.receivers.UdpPacketsReceiver;
import com.quickblox.videochat.core.senders.UdpPacketsSender;
import com.quickblox.videochat.core.stun.requests.UdpBindingRequestRunnable;
import com.quickblox.videochat.core.stun.requests.listeners.OnBindingRequestListener;
import com.quickblox.videochat.core.stun.requests.listeners.OnUdpBindingRequestListener;
import com.quickblox.videochat.model.listeners.OnConnectingClientListener;
import com.quickblox.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.videochat.model.objects.ConnectionClient;
import com.quickblox.videochat.model.objects.PublicAddressMsg;
import com.quickblox.videochat.model.objects.VideoChatConfig;
import com.quickblox.videochat.model.objects.VideoChatTransferProtocol;
import com.quickblox.videochat.model.utils.Debugger;
import com.quickblox.videochat.model.utils.SignalingSenderReceiver;

import java.net.DatagramSocket;

public class UDPConnectionClient implements ConnectionClient {

    private final OnQBVideoChatListener onQBVideoChatListener;
    private Thread connectionThread;
    private DatagramSocket datagramSocket;
    private PublicAddressMsg publicAddressMsg;
    private VideoChatConfig videoChatConfig;
    private OnConnectingClientListener connectingClientListener;

    public UDPConnectionClient(OnQBVideoChatListener onQBVideoChatListener, VideoChatConfig videoChatConfig,
            OnConnectingClientListener connectingClientListener) {
        this.onQBVideoChatListener = onQBVideoChatListener;
        this.videoChatConfig = videoChatConfig;
        this.connectingClientListener = connectingClientListener;
    }

    @Override
    public void startConnecting(final OnBindingRequestListener onBindingRequestListener) {
        Debugger.logConnection("startConnectingByUdp");
        connectByUdp(onBindingRequestListener);
    }

    @Override
    public void stopConnecting() {
        Debugger.logConnection("stopConnectingByUdp");
        // The thread reference is kept after interrupting, so a later call interrupts the same
        // thread again.
        if (connectionThread != null) {
            connectionThread.interrupt();
        }
    }

    /**
     * Synchronized on the client so that the datagramSocket check and the start of packets cannot
     * interleave with the binding callback, which takes the same lock.
     */
    public synchronized void setOpponentIpPort(PublicAddressMsg publicAddressMsg) {
        Debugger.logConnection("setOpponentIpPort: " + (datagramSocket == null));
        this.publicAddressMsg = publicAddressMsg;
        if (datagramSocket != null) {
            startUdpPacketsSenderReceiver();
        }
    }

    private void connectByUdp(final OnBindingRequestListener onBindingRequestListener) {
        Debugger.logConnection("StartConnectingByUdp");
        connectionThread = new Thread(new UdpBindingRequestRunnable(new OnUdpBindingRequestListener() {
            @Override
            public void onComplete(DatagramSocket socket, String fullAddress) {
                // The caller gets no address details here: null, null and 0 only signal that
                // binding finished, unlike the TCP client, which passes them through.
                onBindingRequestListener.onComplete(null, null, 0);
                Debugger.logConnection("resultOfUDPBindingResponse=" + fullAddress);
                // Packets start here only if the opponent's address came first; setOpponentIpPort
                // covers the other order. The client's lock lets only one of the two start them.
                synchronized (UDPConnectionClient.this) {
                    datagramSocket = socket;
                    if (publicAddressMsg != null) {
                        startUdpPacketsSenderReceiver();
                    }
                }

                // Sent outside the lock, after the local start check, and tagged UDP so the full
                // address is marked as belonging to this transport.
                SignalingSenderReceiver.getInstance().sendPublicAddressMsg(fullAddress, videoChatConfig,
                        VideoChatTransferProtocol.UDP);
            }
        }));
        connectionThread.start();
    }

    /**
     * Requires both datagramSocket and publicAddressMsg to be set, and runs only under the client
     * lock. The sender and receiver share the socket from the binding request, so packets leave
     * from the port whose mapped address was sent to the opponent.
     */
    private void startUdpPacketsSenderReceiver() {
        // Creating of PacketsSender class
        UdpPacketsSender udpPacketsSender = new UdpPacketsSender(onQBVideoChatListener, videoChatConfig,
                datagramSocket);
        udpPacketsSender.setOpponentIpPort(publicAddressMsg.getIp(), publicAddressMsg.getPort());
        // Creating of PacketsReceiver class
        UdpPacketsReceiver udpPacketsReceiver = new UdpPacketsReceiver(connectingClientListener, videoChatConfig);
        udpPacketsReceiver.setDataSocket(datagramSocket);
        connectingClientListener.onConnected(true, udpPacketsSender, udpPacketsReceiver);
    }
}

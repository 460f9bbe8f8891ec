/*
 * Sets up a TCP media path for a video chat through a STUN/TURN server and hands the resulting
 * streams to a sender and a receiver. startConnecting runs a binding request on a background
 * thread and publishes the resulting address to the opponent over signaling. After that, one of
 * two paths opens the data connection. createPermissionForOpponentXorAddress allocates a relay,
 * publishes it, and waits on the same control socket for the server to forward a connection
 * attempt. connectToRelay dials a given relay address directly. Both paths end in
 * startPacketsSenderReceiver, which reports success through connectingClientListener, and each
 * step runs on a fresh thread stored in connectingThread.
 */
package com.quickblox.videochat.core.stun.connectingClients;

import com.quickblox.videochat.core.receivers.TcpPacketsReceiver;
import com.quickblox.videochat.core.senders.TcpPacketsSender;
import com.quickblox.videochat.core.stun.requests.TcpAllocationCreatePermissionRequest;
import com.quickblox.videochat.core.stun.requests.TcpBindingRequestRunnable;
import com.quickblox.videochat.core.stun.requests.TcpConnectionAttemptConnectToTurnBindRequests;
import com.quickblox.videochat.core.stun.requests.listeners.OnAllocationCreatePermissionRequestsListener;
import com.quickblox.videochat.core.stun.requests.listeners.OnBindingRequestListener;
import com.quickblox.videochat.core.stun.requests.listeners.OnConnectionAttemptBindRequestsListener;
import com.quickblox.videochat.model.listeners.OnConnectingClientListener;
import com.quickblox.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.videochat.model.objects.ConnectionClient;
import com.quickblox.videochat.model.objects.VideoChatConfig;
import com.quickblox.videochat.model.objects.VideoChatTransferProtocol;
import com.quickblox.videochat.model.utils.Debugger;
import com.quickblox.videochat.model.utils.SignalingSenderReceiver;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpConnectionClient implements ConnectionClient {

    private final OnQBVideoChatListener onQBVideoChatListener;
    /**
     * Holds only the thread of the most recent step, because connectByTcp,
     * createPermissionForOpponentXorAddress, connectToRelay and sendConnectionAttemptRequest each
     * replace it, so stopConnecting can interrupt only that last one.
     */
    private Thread connectingThread;
    private VideoChatConfig videoChatConfig;
    private OnConnectingClientListener connectingClientListener;

    public TcpConnectionClient(OnQBVideoChatListener onQBVideoChatListener, VideoChatConfig videoChatConfig,
            OnConnectingClientListener connectingClientListener) {
        this.onQBVideoChatListener = onQBVideoChatListener;
        this.videoChatConfig = videoChatConfig;
        this.connectingClientListener = connectingClientListener;
    }

    @Override
    public void startConnecting(final OnBindingRequestListener onBindingRequestListener) {
        Debugger.logConnection("startConnectingByTcp startConnectingByTcp");
        connectByTcp(onBindingRequestListener);
    }

    @Override
    public void stopConnecting() {
        Debugger.logConnection("stopConnectingByTcp stopConnecting");

        // Clearing the reference after interrupting turns a second stopConnecting call into a
        // no-op.
        if (connectingThread != null) {
            connectingThread.interrupt();
            connectingThread = null;
        }
    }

    private void connectByTcp(final OnBindingRequestListener onBindingRequestListener) {
        // The wrapper runs on the binding thread: the caller's listener is told first, then the
        // full address goes out over signaling tagged with the TCP protocol.
        connectingThread = new Thread(new TcpBindingRequestRunnable(new OnBindingRequestListener() {
            @Override
            public void onComplete(String fullAddress, InetAddress localAddress, int localPort) {
                onBindingRequestListener.onComplete(fullAddress, localAddress, localPort);
                SignalingSenderReceiver.getInstance().sendPublicAddressMsg(fullAddress, videoChatConfig,
                        VideoChatTransferProtocol.TCP);
            }
        }));
        connectingThread.start();
    }

    public void createPermissionForOpponentXorAddress(byte[] xorAddress) {
        Debugger.logConnection("createPermissionForOpponentXorAddress");

        // The xorAddress is passed on unchanged; once allocation and permission are done, the
        // listener gets the still-open control socket and the relay address.
        connectingThread = new Thread(new TcpAllocationCreatePermissionRequest(xorAddress,
                new OnAllocationCreatePermissionRequestsListener() {
                    @Override
                    public void onComplete(Socket connectionSocket, String relayIpPort) {

                        Debugger.logConnection("createPermissionForOpponentXorAddress onComplete");

                        // The relay address is published before the wait starts, since under TURN
                        // over TCP a connection attempt is only sent once a peer connects to the
                        // relay.
                        SignalingSenderReceiver.getInstance().sendTurnRelayAddressMsg(relayIpPort, videoChatConfig);

                        sendConnectionAttemptRequest(connectionSocket);
                    }
                }));
        connectingThread.start();
    }

    public void connectToRelay(final String relayIp, final int relayPort) {
        Debugger.logConnection("connectToRelay");

        connectingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket dataSocket;
                    DataOutputStream dataOutputStream;
                    DataInputStream dataInputStream;
                    dataSocket = new Socket();
                    Debugger.logConnection("connectingThread 1 new Socket()");
                    InetSocketAddress serverAddress = new InetSocketAddress(relayIp.replace("/", ""), relayPort);
                    Debugger.logConnection("connectingThread 2");
                    dataSocket.connect(serverAddress, relayPort);
                    Debugger.logConnection("connectingThread 3");
                    dataOutputStream = new DataOutputStream(dataSocket.getOutputStream());
                    Debugger.logConnection("connectingThread 4");
                    dataInputStream = new DataInputStream(new BufferedInputStream(dataSocket.getInputStream()));
                    Debugger.logConnection(
                            "connectToRelay: relayIp=" + relayIp + ", relayPort=" + relayPort);
                    startPacketsSenderReceiver(dataSocket, dataOutputStream, dataInputStream);

                    Debugger.logConnection("connectingThread 5");
                } catch (IOException e) {
                    // Any IOException from connecting or opening the streams is reported as a
                    // failed connection with no sender or receiver, and the thread then ends.
                    connectingClientListener.onConnected(false, null, null);
                    Debugger.logConnection(e.getMessage());
                }
            }
        });

        connectingThread.start();
    }

    private void sendConnectionAttemptRequest(final Socket connectionSocket) {

        // Reuses the control socket from the allocation: the runnable blocks reading it until the
        // server sends data, then opens and binds a separate data socket.
        connectingThread = new Thread(new TcpConnectionAttemptConnectToTurnBindRequests(connectionSocket,
                new OnConnectionAttemptBindRequestsListener() {
                    @Override
                    public void onComplete(Socket dataSocket, DataOutputStream dataOutputStream,
                            DataInputStream dataInputStream) {

                        // These streams are the ones the request runnable last created on
                        // dataSocket, so the sender and receiver use the data connection rather
                        // than the control one.
                        startPacketsSenderReceiver(dataSocket, dataOutputStream, dataInputStream);
                    }
                }));

        connectingThread.start();
    }

    /**
     * Shared end of both TCP paths, run on whichever worker thread finished the connection. The
     * sender writes the output stream and the receiver reads the input stream of the same socket,
     * and both are reported with success set to true.
     */
    private void startPacketsSenderReceiver(Socket dataSocket, DataOutputStream dataOutputStream,
            DataInputStream dataInputStream) {
        // Creating of PacketsSender class
        TcpPacketsSender tcpPacketSender = new TcpPacketsSender(onQBVideoChatListener, videoChatConfig,
                dataOutputStream);
        TcpPacketsReceiver tcpAudioVideoReceiver = new TcpPacketsReceiver(connectingClientListener, videoChatConfig);
        tcpAudioVideoReceiver.setDataSocket(dataSocket, dataInputStream);
        connectingClientListener.onConnected(true, tcpPacketSender, tcpAudioVideoReceiver);

    }
}

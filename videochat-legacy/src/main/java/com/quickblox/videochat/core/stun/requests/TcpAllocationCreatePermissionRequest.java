/*
 * Runs the TURN setup for the TCP path on a worker thread. It connects a control socket to the
 * server, sends an Allocate request and reads the relay address from the reply. It then sends a
 * CreatePermission request for the opponent's XOR-encoded address. Finally the listener receives
 * the still-open control socket and the relay "ip:port" string on the worker thread.
 */
package com.quickblox.videochat.core.stun.requests;

import com.quickblox.videochat.core.objects.QBVideoChat;
import com.quickblox.videochat.core.stun.requests.listeners.OnAllocationCreatePermissionRequestsListener;
import com.quickblox.videochat.model.definition.VideoChatConstants;
import com.quickblox.videochat.model.utils.Debugger;
import com.quickblox.videochat.model.utils.TurnMessagesGenerator;
import com.quickblox.videochat.model.utils.TurnMessagesProcessor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpAllocationCreatePermissionRequest extends TcpRequestRunnable {

    private static final String TAG = QBVideoChat.class.getCanonicalName();

    private byte[] xorAddress;
    private Socket connectionSocket;
    private OnAllocationCreatePermissionRequestsListener listener;

    public TcpAllocationCreatePermissionRequest(byte[] xorAddress,
            OnAllocationCreatePermissionRequestsListener listener) {
        this.listener = listener;
        this.xorAddress = xorAddress;
    }

    @Override
    public void run() {
        // The socket must be connected first; when it is not, sendRequestToTurn returns null
        // without sending anything.
        createConnectionSocket();
        sendAllocationRequest();
    }

    private void sendAllocationRequest() {
        byte[] allocationResponseArray = sendRequestToTurn(connectionSocket,
                TurnMessagesGenerator.getAllocationRequestMessage());

        String relayIpPort = TurnMessagesProcessor.processAllocationRequest(allocationResponseArray);

        Debugger.logConnection("relayIpPort=" + relayIpPort);
        // The permission goes over the same socket, after the allocation, because a TURN
        // permission applies to the allocation owned by that connection.
        sendCreatePermissionRequest();
        // The socket is not closed here because it later carries the connection attempt, and the
        // listener is called whatever the permission reply held.
        listener.onComplete(connectionSocket, relayIpPort);
    }

    private void sendCreatePermissionRequest() {
        byte[] setPermissionResponseArray = sendRequestToTurn(connectionSocket,
                TurnMessagesGenerator.getGetPermissionRequestMessage(xorAddress));

        TurnMessagesProcessor.processSetPermissionRequest(setPermissionResponseArray);
    }

    private void createConnectionSocket() {
        Debugger.logConnection("createConnectionSocket new Socket()");
        connectionSocket = new Socket();
        // SERVER_PORT is the standard STUN/TURN port. A failed connect is only logged; the socket
        // stays unconnected, so the later requests skip sending.
        InetSocketAddress serverAddress = new InetSocketAddress(VideoChatConstants.SERVER_IP,
                VideoChatConstants.SERVER_PORT);
        try {
            connectionSocket.connect(serverAddress, 3478);
        } catch (IOException e) {
            Debugger.logError(e);
        }
    }
}

/*
 * Completes the TCP relay path on a worker thread. It blocks on the TURN control socket until the
 * server sends a connection attempt, extracts the connection ID, opens a new data socket to the
 * same server and sends a ConnectionBind request carrying that ID. The listener then receives the
 * data socket and the streams sendRequestToTurn left on it. An unconnected socket, end of stream
 * or IOException ends the thread without calling the listener.
 */
package com.quickblox.videochat.core.stun.requests;

import com.quickblox.videochat.core.objects.QBVideoChat;
import com.quickblox.videochat.core.stun.requests.listeners.OnConnectionAttemptBindRequestsListener;
import com.quickblox.videochat.model.definition.VideoChatConstants;
import com.quickblox.videochat.model.utils.Debugger;
import com.quickblox.videochat.model.utils.TurnMessagesGenerator;
import com.quickblox.videochat.model.utils.TurnMessagesProcessor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpConnectionAttemptConnectToTurnBindRequests extends TcpRequestRunnable {

    private static final String TAG = QBVideoChat.class.getCanonicalName();

    private Socket connectionSocket;
    private Socket dataSocket;
    private OnConnectionAttemptBindRequestsListener listener;

    public TcpConnectionAttemptConnectToTurnBindRequests(Socket connectionSocket,
            OnConnectionAttemptBindRequestsListener listener) {
        this.connectionSocket = connectionSocket;
        this.listener = listener;
    }

    @Override
    public void run() {
        checkForConnectionAttempt();
    }

    private void checkForConnectionAttempt() {

        try {

            // A control socket that never connected has nothing to wait for, so the thread ends
            // here.
            if (!connectionSocket.isConnected()) {
                return;
            }

            DataInputStream dataInputStream = new DataInputStream(
                    new BufferedInputStream(connectionSocket.getInputStream()));

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(outStream);
            // Each read takes at most BUFFER_LENGTH (500) bytes, and the first read that returns
            // data leads straight to parsing, so the connection attempt is expected in that one
            // chunk.
            byte[] buffer = new byte[BUFFER_LENGTH];
            int read;
            read = -1;

            while (true) {
                read = dataInputStream.read(buffer);

                // end of stream: no connection attempt will arrive
                if (read == -1) {
                    return;
                }

                dos.write(buffer, 0, read);
                dos.flush();

                if (outStream.toByteArray() != null) {
                    Debugger.logConnection("ConnectionAttempt");
                    dos.close();
                    outStream.close();
                    // ByteArrayOutputStream keeps its contents after close, so toByteArray still
                    // returns everything read.
                    connectToTurn(TurnMessagesProcessor.processConnectionAttempt(outStream.toByteArray()));
                    return;
                }
            }
        } catch (IOException ignore) {
            Debugger.logConnection(ignore.getMessage());
        }
    }

    private void connectToTurn(byte[] connectionID) {
        createDataSocket();
        // If the data socket failed to connect, no bind is sent and the listener is never called.
        if (dataSocket.isConnected()) {
            Debugger.logConnection("ConnectionToTurn");
            sendConnectionBindRequest(connectionID);
        }
    }

    private void sendConnectionBindRequest(byte[] connectionId) {
        Debugger.logConnection("ConnectionBindRequest");

        byte[] connectionBindResponseArray = sendRequestToTurn(dataSocket,
                TurnMessagesGenerator.getConnectionBindRequestMessage(connectionId));

        TurnMessagesProcessor.processConnectionBindResponse(connectionBindResponseArray);
        // The inherited stream fields were just set by sendRequestToTurn for dataSocket, which is
        // why they belong to the data connection; the listener is called whatever the bind
        // response held.
        listener.onComplete(dataSocket, dataOutputStream, dataInputStream);

    }


    /**
     * Opens a fresh socket to the TURN server, separate from the control socket; a connect
     * IOException is only logged and leaves the socket unconnected.
     */
    public void createDataSocket() {
        InetAddress serverInetAddress;
        try {
            serverInetAddress = InetAddress.getByName(VideoChatConstants.SERVER_IP);
            int serverPort = VideoChatConstants.SERVER_PORT;
            Debugger.logConnection("createDataSocket new Socket()");
            dataSocket = new Socket();

            Debugger.logConnection(serverInetAddress == null ? "createDataSocket failed - opponentAddress == null"
                    : "createDataSocket success");
            InetSocketAddress serverAddress = new InetSocketAddress(
                    serverInetAddress.getHostAddress().replace("/", ""), serverPort);
            dataSocket.connect(serverAddress, serverPort);
        } catch (IOException e) {
            Debugger.logError(e);
        }
    }
}

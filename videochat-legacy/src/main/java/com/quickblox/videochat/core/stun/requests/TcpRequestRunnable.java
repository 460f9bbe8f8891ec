/*
 * Base runnable for the TURN request classes: its own run does nothing, and sendRequestToTurn
 * performs one request/response exchange over a TCP socket. Each call replaces the protected
 * stream fields with new wrappers on that socket, so subclasses can hand on the streams of the
 * last socket used.
 */
package com.quickblox.videochat.core.stun.requests;

import com.quickblox.videochat.core.objects.QBVideoChat;
import com.quickblox.videochat.model.utils.Debugger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public class TcpRequestRunnable implements Runnable {

    private static final String TAG = QBVideoChat.class.getCanonicalName();
    protected final int BUFFER_LENGTH = 500;

    protected DataInputStream dataInputStream;
    protected DataOutputStream dataOutputStream;


    @Override
    public void run() {

    }

    protected byte[] sendRequestToTurn(Socket socket, byte[] headerData) {
        try {
            Debugger.logConnection("socket.isConnected(): " + socket.isConnected());

            // A socket that never connected yields null rather than an exception.
            if (!socket.isConnected()) {
                Debugger.logConnection("didn`t sendRequestToTurn");
                return null;
            }

            Debugger.logConnection("sendRequestToTurn 1");

            dataOutputStream = new DataOutputStream(socket.getOutputStream());
            dataInputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

            dataOutputStream.flush();
            dataOutputStream.write(headerData);

            Debugger.logConnection("sendRequestToTurn 2");

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(outStream);

            byte[] buffer = new byte[BUFFER_LENGTH];
            int read;
            Debugger.logConnection("sendRequestToTurn 3");
            // Only one read is made, so the result holds at most BUFFER_LENGTH bytes, whatever
            // arrived first. If the stream has ended, read returns -1 and dos.write throws, and
            // the catch below turns that into a null result.
            read = dataInputStream.read(buffer);

            dos.write(buffer, 0, read);
            dos.flush();
            dos.close();
            outStream.close();
            Debugger.logError("sendRequestToTurn");
            return outStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}

/*
 * Receives the call's media over a TCP socket on its own thread and cuts the byte stream back into
 * packets. Each read is appended to a carry-over buffer, which is split at every run of eight 0xFF
 * bytes. Each piece before a separator goes to parseIncomingData, and the bytes after the last
 * separator wait for the next read. The first successful read reports the call as started, once,
 * and clears sendError. A socket error ends the chat if the controller still holds it.
 * setDataSocket must be called before startReceiver or stopReceiver.
 */
package com.quickblox.videochat.core.receivers;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.videochat.core.QBVideoChatController;
import com.quickblox.videochat.core.objects.QBVideoChat;
import com.quickblox.videochat.model.definition.VideoChatConstants;
import com.quickblox.videochat.model.listeners.OnConnectingClientListener;
import com.quickblox.videochat.model.objects.CallState;
import com.quickblox.videochat.model.objects.VideoChatConfig;
import com.quickblox.videochat.model.utils.Debugger;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

public class TcpPacketsReceiver extends PacketsReceiver{
    private TcpAudioVideoReceiverRunnable tcpAudioVideoReceiverRunnable;
    private Thread tcpAudioVideoReceiverThread;

    private boolean onCallStarted = false;

    public TcpPacketsReceiver(OnConnectingClientListener connectingClientListener, VideoChatConfig videoChatConfig) {
        super(connectingClientListener, videoChatConfig);
        // Audio and video identifiers have the same length here. Assigning them overwrites the
        // static base fields for every receiver.
        audioIdentifier = "F5F6F7F8";
        videoIdentifier = "F1F2F3F4";
        audioTypeLength = VideoChatConstants.TCP_AUDIO_VIDEO_LENGTH;
        videoTypeLength = VideoChatConstants.TCP_AUDIO_VIDEO_LENGTH;
    }

    /**
     * Each call builds a fresh runnable and an unstarted thread. A Thread can be started only
     * once, so every start needs its own setDataSocket.
     */
    public void setDataSocket(Socket dataSocket, DataInputStream dataInputStream){
        tcpAudioVideoReceiverRunnable = new TcpAudioVideoReceiverRunnable(dataSocket, dataInputStream);
        tcpAudioVideoReceiverThread = new Thread(tcpAudioVideoReceiverRunnable);
    }

    @Override
    public void startReceiver() {
        Debugger.logReceivers("startTcpReceiver");
        tcpAudioVideoReceiverThread.start();
    }

    @Override
    public void stopReceiver() {
        Debugger.logReceivers("stopTcpReceiver");

        try{
            tcpAudioVideoReceiverRunnable.dataSocket.close();
            tcpAudioVideoReceiverRunnable.isRunning = false;
            tcpAudioVideoReceiverThread.interrupt();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class TcpAudioVideoReceiverRunnable implements Runnable {

        private static final int PACKET_SEPARATOR_LENGTH = 8;
        private static final int NOT_FOUND = -1;

        /**
         * Holds the bytes after the last separator, so a packet split across reads is rejoined on
         * the next read.
         */
        private byte[] previousReceivedData;
        private volatile boolean isRunning;

        private DataInputStream dataInputStream;
        private volatile Socket dataSocket;

        public TcpAudioVideoReceiverRunnable(Socket dataSocket, DataInputStream dataInputStream) {
            this.dataInputStream = dataInputStream;
            this.dataSocket = dataSocket;
            isRunning = true;
            previousReceivedData = new byte[0];
        }

        @Override
        public void run() {
            Debugger.logReceivers("TcpAudioVideoReceiverRunnable run");
            Debugger.logConnection("TcpAudioVideoReceiverRunnable run");
            Handler errorPostHandler = new Handler(Looper.getMainLooper());

            int read = 0;
            byte[] buffer;

            // The loop ends when stopReceiver clears the flag or when the stream reaches its end
            // (-1).
            while (isRunning && read != -1) {
                buffer = new byte[VideoChatConstants.MAX_TCP_INCOMING_DATA_LENGTH];
                try {

                    read = dataInputStream.read(buffer);
                    // When more than 2500 bytes are already waiting, they are all skipped. This
                    // can cut a packet mid-way, and the separator search picks up again at the
                    // next separator.
                    int available = dataInputStream.available();
                    if (available > 2500) {
                        dataInputStream.skipBytes(available);
                    }

                    if (read != -1) {
                        onCallStarted();
                        sendError = false;
                        // A read of 10 bytes or fewer still counts as traffic but is never
                        // appended, so those bytes are lost.
                        if (read > 10) {
                            divideIntoVideoAudioPackets(buffer, read);
                        }
                    }
                } catch (SocketException socketEx) {
                    Debugger.logConnection(socketEx);
                    // Only a chat the controller still knows is ended, so a chat that was already
                    // finished gets no second ON_CALL_END.
                    QBVideoChat qbVideoChat = QBVideoChatController.getInstance().getVideoChatBySessionID(videoChatConfig.getSessionId());
                    if (qbVideoChat != null){
                        Debugger.logStateChange("here 3");
                        qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_CALL_END, videoChatConfig);
                        QBVideoChatController.getInstance().finishVideoChat(videoChatConfig);
                    }
                } catch (IOException e) {
                    Debugger.logSenders(e);
                }
            }
        }

        /**
         * Example: the buffer holds A A A, then eight 0xFF bytes, then B B. The first pass finds
         * position 3, parses A A A, and keeps B B for the next read.
         */
        private void divideIntoVideoAudioPackets(byte[] buffer, int length) {
            try {
                int receivedDataLength = previousReceivedData.length;
                previousReceivedData = Arrays.copyOf(previousReceivedData, receivedDataLength + length);
                System.arraycopy(buffer, 0, previousReceivedData, receivedDataLength, length);

                int position = 0;
                Debugger.logReceivers("before cycle");

                while (position != NOT_FOUND) {
                    position = findPackageSeparatorPosition(previousReceivedData);
                    Debugger.logReceivers("position:" + position);
                    Debugger.logReceivers("before 0: " + previousReceivedData.length);

                    if (position == NOT_FOUND) {
                        break;
                    }

                    // A separator at the very start has no packet before it, so only its eight
                    // bytes are dropped.
                    if (position == 0) {

                        String line = "";
                        for (int i = 0; i < PACKET_SEPARATOR_LENGTH || i < previousReceivedData.length; ++i) {
                            line += previousReceivedData[i] + ", ";
                        }
                        Debugger.logReceivers("line: " + line);

                        previousReceivedData = Arrays.copyOfRange(previousReceivedData, PACKET_SEPARATOR_LENGTH,
                                previousReceivedData.length);
                        continue;
                    }

                    Debugger.logReceivers("before 1: " + previousReceivedData.length);
                    byte[] receivedData = Arrays.copyOfRange(previousReceivedData, 0, position);

                    parseIncomingData(receivedData);
                    Debugger.logReceivers("before 2: " + previousReceivedData.length);

                    previousReceivedData = Arrays.copyOfRange(previousReceivedData, position + PACKET_SEPARATOR_LENGTH,
                            previousReceivedData.length);
                    Debugger.logReceivers("after: " + previousReceivedData.length);
                }
            } catch (Exception exc) { /* malformed or cleared buffer is ignored */ }
        }

        /**
         * Counts consecutive 0xFF bytes and returns the start of the first run of eight. For
         * example, 0xFF at indices 5 to 12 gives 12 - 8 + 1 = 5. In a longer run, the extra 0xFF
         * bytes become the start of the next piece.
         */
        public int findPackageSeparatorPosition(byte[] arrayData) {
            int currentPosition = 0;
            for (int i = 0; i < arrayData.length; ++i) {
                if (arrayData[i] != (byte) 0xFF) {
                    currentPosition = 0;
                } else {
                    currentPosition++;
                    if (currentPosition == PACKET_SEPARATOR_LENGTH) {
                        return i - PACKET_SEPARATOR_LENGTH + 1;
                    }
                }
            }

            return NOT_FOUND;
        }
    }

    /**
     * Runs on the receiver thread after every successful read, so the flag limits the listener
     * call to the first one.
     */
    private void onCallStarted() {
        if (onCallStarted) {
            return;
        }

        connectingClientListener.onCallStarted();
        onCallStarted = true;
    }

}

/*
 * Receives the call's media as UDP datagrams on its own thread. When the thread starts, it posts
 * the base timeout task. If no datagram arrives within TIMEOUT_SWITCH_TO_TCP, failure is reported;
 * the first datagram clears sendError. Audio datagrams go straight to parseIncomingData. A video
 * datagram is either a whole frame, marked by the full video identifier, or a fragment with a
 * packet number in its last byte. Fragments are appended to the shared receivedData until a lower
 * number arrives, which flushes the collected frame.
 */
package com.quickblox.videochat.core.receivers;

import com.quickblox.videochat.core.senders.PacketsSender;
import com.quickblox.videochat.model.definition.VideoChatConstants;
import com.quickblox.videochat.model.listeners.OnConnectingClientListener;
import com.quickblox.videochat.model.objects.VideoChatConfig;
import com.quickblox.videochat.model.utils.Debugger;
import com.quickblox.videochat.model.utils.VideoChatUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UdpPacketsReceiver extends PacketsReceiver{
    private UDPAudioVideoReceiverRunnable udpAudioVideoReceiverRunnable;
    private Thread udpAudioVideoReceiverThread;

    public UdpPacketsReceiver(OnConnectingClientListener connectingClientListener, VideoChatConfig videoChatConfig) {
        super(connectingClientListener, videoChatConfig);
        audioIdentifier = "FFFEFDFCFBFAF8F7";
        videoIdentifier = "FFFEFDFCFBFAF9FF";
        audioTypeLength = VideoChatConstants.UDP_AUDIO_TYPE_LENGTH;
        videoTypeLength = VideoChatConstants.UDP_VIDEO_TYPE_LENGTH;
    }

    public void setDataSocket(DatagramSocket dataSocket){
        udpAudioVideoReceiverRunnable = new UDPAudioVideoReceiverRunnable(dataSocket);
        udpAudioVideoReceiverThread = new Thread(udpAudioVideoReceiverRunnable);
    }

    @Override
    public void startReceiver() {
        Debugger.logConnection("startReceivingDataByUdp");
        udpAudioVideoReceiverThread.start();
    }

    @Override
    public void stopReceiver() {
        // Closing the socket makes a blocked receive throw, which ends run. Clearing the flag
        // alone would not wake the thread.
        udpAudioVideoReceiverRunnable.dataSocket.close();
        udpAudioVideoReceiverRunnable.isRunning = false;
    }

    private class UDPAudioVideoReceiverRunnable implements Runnable {

        /**
         * Starts at 0 and is compared as a signed byte.
         */
        private byte lastPacketNumber;
        private volatile boolean isRunning;

        private DatagramSocket dataSocket;

        public UDPAudioVideoReceiverRunnable(DatagramSocket dataSocket) {
            this.dataSocket = dataSocket;
            isRunning = true;
        }

        @Override
        public void run() {
            Debugger.logConnection("UDPAudioVideoReceiverRunnable run");

            // One buffer is reused for every datagram, so each datagram is copied into its own
            // array before it is handed on.
            byte[] videoAudioData = new byte[VideoChatConstants.MAX_UDP_DATAGRAM_LEN];
            byte[] incomingData;

            DatagramPacket dp = new DatagramPacket(videoAudioData, videoAudioData.length);

            try {
                // The timeout is measured from when the thread starts running, not from
                // construction.
                errorPostHandler.postDelayed(sendErrorTask, VideoChatConstants.TIMEOUT_SWITCH_TO_TCP);
                while (isRunning) {
                    Debugger.logConnection("isRunning 1");
                    dataSocket.receive(dp);
                    Debugger.logConnection("isRunning 2");

                    incomingData = new byte[dp.getLength()];
                    System.arraycopy(dp.getData(), 0, incomingData, 0, dp.getLength());

                    sendError = false;
                    // Datagrams of 10 bytes or fewer clear sendError but are otherwise discarded.
                    if (incomingData.length > 10) {
                        Debugger.logReceivers("incomingData=" + incomingData.length);
                        checkUdpPacket(incomingData);
                    }
                }

            } catch (SocketException ignore) {

                Debugger.logReceivers(ignore.getMessage());

            } catch (IOException ignore) {

                Debugger.logReceivers(ignore.getMessage());
            }


            Debugger.logConnection("UDPAudioVideoReceiverRunnable run END HERE");
        }

        private void checkUdpPacket(byte[] incomingData) {
            PacketsSender.DataType dataType = detectPacketType(incomingData);

            switch (dataType){
                case AUDIO:
                    parseIncomingData(incomingData);
                    break;
                case VIDEO:
                    parseVideoPacket(incomingData);
                    break;
            }
        }

        /**
         * Compares the last videoTypeLength + 1 bytes with videoIdentifier. A match means a
         * complete frame; anything else is a fragment whose last byte is its packet number. For
         * example, with numbers 0, 1, 2 and then 0, the second 0 is lower than 2, so fragments 0
         * to 2 are parsed before the new one starts the next buffer. The final frame is flushed
         * only when a lower number arrives.
         */
        private void parseVideoPacket(byte[] videoData) {

            byte[] dataType = new byte[videoTypeLength+1];
            // check if the packet is the last
            System.arraycopy(videoData, videoData.length - videoTypeLength-1, dataType, 0, dataType.length);

            String dataTypeHex = VideoChatUtils.bytesToHex(dataType);
            if (dataTypeHex.equals(videoIdentifier)) {
                parseIncomingData(videoData);
            } else {
                byte currentPacketNumber = videoData[videoData.length - 1];
                if (currentPacketNumber < lastPacketNumber) {
                    parseIncomingData(receivedData);
                    receivedData = new byte[0];
                }
                // Each fragment is appended without its last videoTypeLength bytes, after the data
                // already collected.
                byte[] temp = new byte[receivedData != null ? receivedData.length : 0];
                System.arraycopy(receivedData, 0, temp, 0, temp.length);
                receivedData = new byte[temp.length + videoData.length - videoTypeLength];
                System.arraycopy(temp, 0, receivedData, 0, temp.length);
                System.arraycopy(videoData, 0, receivedData, temp.length, videoData.length - videoTypeLength);
                lastPacketNumber = currentPacketNumber;
            }
        }
    }
}

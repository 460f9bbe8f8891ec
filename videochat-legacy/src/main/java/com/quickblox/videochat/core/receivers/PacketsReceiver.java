/*
 * Shared base for TCP and UDP media receivers. It reads a type identifier at the end of each
 * packet to tell audio from video, strips it, and forwards the payload to the video chat listener,
 * decompressing video with GZIP. Subclass constructors set the static identifiers and lengths, and
 * their receive threads clear sendError when data arrives. sendErrorTask, posted on the main
 * looper, checks that flag: if it is still true it reports a failed connection, otherwise it
 * reports that the call started. isFinished makes onConnected(false, null, null) fire at most once
 * per instance.
 */
package com.quickblox.videochat.core.receivers;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.videochat.core.senders.PacketsSender;
import com.quickblox.videochat.model.listeners.OnConnectingClientListener;
import com.quickblox.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.videochat.model.objects.VideoChatConfig;
import com.quickblox.videochat.model.utils.Debugger;
import com.quickblox.videochat.model.utils.GZIPCompressor;
import com.quickblox.videochat.model.utils.VideoChatUtils;

import java.util.Arrays;

public abstract class PacketsReceiver {
    protected final Handler errorPostHandler = new Handler(Looper.getMainLooper());
    /**
     * These four fields are static, so every receiver shares them. Each subclass constructor
     * overwrites them for all instances, including receivers already running.
     */
    protected static String audioIdentifier;
    protected static String videoIdentifier;
    protected static byte audioTypeLength;
    protected static byte videoTypeLength;
    protected OnConnectingClientListener connectingClientListener;
    protected OnQBVideoChatListener qbVideoChatListener;
    protected final VideoChatConfig videoChatConfig;
    /**
     * Starts true and is cleared by a receive thread. It is volatile because the main-thread
     * sendErrorTask reads it.
     */
    protected volatile boolean sendError;
    /**
     * The UDP subclass uses this to collect video fragments between packets.
     */
    protected byte[] receivedData;

    private boolean isFinished;

    public PacketsReceiver(OnConnectingClientListener connectingClientListener, VideoChatConfig videoChatConfig){
        isFinished = false;
        sendError = true;
        receivedData = new byte[0];
        this.connectingClientListener = connectingClientListener;
        this.videoChatConfig = videoChatConfig;
    }

    public void setQBVideoChatListener(OnQBVideoChatListener qbVideoChatListener){
        this.qbVideoChatListener = qbVideoChatListener;
    }

    public abstract void stopReceiver();

    public abstract void startReceiver();

    protected Runnable sendErrorTask = new Runnable() {
        @Override
        public void run() {
            if (sendError) {
                Debugger.logConnection("Didn`t receive data");
                onUDPFailed();
            } else {
                connectingClientListener.onCallStarted();
            }
        }
    };

    /**
     * The identifier sits at the tail, so the payload is the first length minus identifier length
     * bytes. For example, a 100-byte audio packet with a 4-byte identifier yields 96 bytes.
     * Packets shorter than their identifier land in the catch and are dropped.
     */
    protected void parseIncomingData(byte[] incomingDataWithDataType) {
        try {
            PacketsSender.DataType dataType = detectPacketType(incomingDataWithDataType);

            switch (dataType){
                case AUDIO:
                    // remove audioIdentifier
                    byte[] incomingDataWithoutDataType = new byte[incomingDataWithDataType.length - audioTypeLength];
                    System.arraycopy(incomingDataWithDataType, 0, incomingDataWithoutDataType, 0, incomingDataWithoutDataType.length);

                    qbVideoChatListener.onOpponentAudioDataReceive(incomingDataWithoutDataType);
                    break;
                case VIDEO:

                    // remove videoIdentifier
                    incomingDataWithoutDataType = new byte[incomingDataWithDataType.length - videoTypeLength];
                    System.arraycopy(incomingDataWithDataType, 0, incomingDataWithoutDataType, 0, incomingDataWithoutDataType.length);

                    qbVideoChatListener.onOpponentVideoDataReceive(GZIPCompressor.decompress(incomingDataWithoutDataType));
                    break;
            }

        } catch (NegativeArraySizeException | ArrayIndexOutOfBoundsException e) { /* packet shorter than its type identifier */ }
    }

    /**
     * Only the last audioTypeLength bytes are compared, with audioIdentifier. Anything that does
     * not match is treated as video, so no packet is rejected as unknown.
     */
    protected PacketsSender.DataType detectPacketType(byte[] receivedData) {
        String receivedDataType = VideoChatUtils.bytesToHex(Arrays.copyOfRange(receivedData, receivedData.length - audioTypeLength, receivedData.length));

        if (receivedDataType.equals(audioIdentifier)) {
            return PacketsSender.DataType.AUDIO;
        } else {
            return PacketsSender.DataType.VIDEO;
        }
    }

    /**
     * Cancels any pending timeout and reports failure at once, unless failure has already been
     * reported.
     */
    public void stopTimer(){
        Debugger.logConnection("stopTimer");
        removeCallback();
        onUDPFailed();
    }

    public void removeCallback(){
        Debugger.logConnection("removeCallback");
        errorPostHandler.removeCallbacks(sendErrorTask);
    }

    /**
     * The first call sends onConnected(false, null, null), and every later call returns early.
     */
    private void onUDPFailed() {
        Debugger.logConnection("onUDPFailed 1");
        if (isFinished){
            return;
        }
        Debugger.logConnection("onUDPFailed 2");
        connectingClientListener.onConnected(false, null, null);
        isFinished = true;
    }
}

/*
 * Supplies the TCP framing for PacketsSender; since both write methods run only on the sender
 * thread, the DataOutputStream is never written by two threads at once.
 */
package com.quickblox.videochat.core.senders;

import com.quickblox.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.videochat.model.objects.VideoChatConfig;
import com.quickblox.videochat.model.utils.VideoChatUtils;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sends packets over the TCP connection through the TURN relay, the way TcpPacketsReceiver reads
 * them: payload, then the 4-byte type marker (F5F6F7F8 audio, F1F2F3F4 video), then the 8-byte
 * separator FFFFFFFFFFFFFFFF. Each packet goes out in one write.
 */
public class TcpPacketsSender extends PacketsSender {

    private final DataOutputStream dataOutputStream;

    public TcpPacketsSender(OnQBVideoChatListener qbVideoChatListener, VideoChatConfig videoChatConfig,
            DataOutputStream dataOutputStream) {
        super(qbVideoChatListener, videoChatConfig);
        this.dataOutputStream = dataOutputStream;
    }

    @Override
    protected void writePacket(DataType dataType, byte[] data) throws IOException {
        byte[] dataTypeMarker = dataType == DataType.AUDIO ? VideoChatUtils.audioAddedData
                : VideoChatUtils.videoAddedData;
        // Joined into one array so that payload, marker and separator reach the stream in a single
        // write and flush.
        write(concat(data, dataTypeMarker, VideoChatUtils.tcpPacketSeparator));
    }

    /**
     * Written alone, without a separator: a read of 10 bytes or less is not parsed by the
     * receiver.
     */
    @Override
    protected void writeSuspendData(byte[] suspendData) throws IOException {
        write(suspendData);
    }

    private void write(byte[] packet) throws IOException {
        dataOutputStream.write(packet);
        // Flushed after every packet so that it is not held in a buffer underneath until the next
        // packet arrives.
        dataOutputStream.flush();
    }
}

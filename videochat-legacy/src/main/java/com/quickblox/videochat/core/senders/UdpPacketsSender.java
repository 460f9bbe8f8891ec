/*
 * Frames each packet for UDP and sends it with DatagramSocket.send to the address last set by
 * setOpponentIpPort; until that call, every packet is logged and dropped. Audio, and video that
 * fits, goes out as one datagram; longer video goes through writeSplitVideo, which cuts it into
 * near-equal numbered pieces. Writes run on the PacketsSender thread while setOpponentIpPort may
 * run on another, which is why the address is volatile.
 */
package com.quickblox.videochat.core.senders;

import com.quickblox.videochat.model.definition.VideoChatConstants;
import com.quickblox.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.videochat.model.objects.VideoChatConfig;
import com.quickblox.videochat.model.utils.Debugger;
import com.quickblox.videochat.model.utils.VideoChatUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * Sends packets straight to the opponent's public address from the socket that did the STUN
 * binding, the way UdpPacketsReceiver reads them. No datagram is longer than
 * MAX_UDP_DATAGRAM_LEN, the receiver's buffer.
 * <ul>
 * <li>Audio: payload + FFFEFDFCFBFAF8F7.</li>
 * <li>Video frame that fits: payload + FFFEFDFCFBFAF9FF. The receiver cuts 7 bytes, so it
 * decompresses payload + FF; the GZIP reader ignores the byte after the stream.</li>
 * <li>Video frame that doesn't fit: the body payload + FFFEFDFCFBFAF9 is cut into n nearly equal
 * pieces, and datagram i (0 to n-1) is piece i + FEFDFCFBFAF9 + byte i. The receiver keeps all but
 * the last 7 bytes of each datagram, so it joins exactly the body; it hands the body on when the
 * first datagram of the next split frame comes (a number lower than the last one), cutting the 7
 * bytes FFFEFDFCFBFAF9, which leaves exactly the payload.</li>
 * </ul>
 */
public class UdpPacketsSender extends PacketsSender {

    private static final byte[] AUDIO_DATA_TYPE = VideoChatUtils.fromHexToByteArray(
            VideoChatConstants.UDP_AUDIO_DATA_TYPE);
    private static final byte[] WHOLE_VIDEO_DATA_TYPE = VideoChatUtils.fromHexToByteArray(
            VideoChatConstants.UDP_VIDEO_DATA_TYPE);
    /** The 7-byte video prefix FFFEFDFCFBFAF9. */
    private static final byte[] VIDEO_DATA_TYPE_PREFIX = VideoChatUtils.fromHexToByteArray(
            VideoChatConstants.UDP_VIDEO_DATA_TYPE_);
    /** What ends a piece of a split frame before its number: the prefix without its first byte. */
    private static final byte[] VIDEO_PIECE_DATA_TYPE = Arrays.copyOfRange(VIDEO_DATA_TYPE_PREFIX, 1,
            VIDEO_DATA_TYPE_PREFIX.length);
    /** Piece bytes per datagram of a split frame: room is left for 6 marker bytes and the number. */
    private static final int MAX_PIECE_LENGTH = VideoChatConstants.MAX_UDP_DATAGRAM_LEN
            - VideoChatConstants.UDP_VIDEO_TYPE_LENGTH;
    /** The receiver compares numbers as signed bytes and takes 0xFF as a whole frame. */
    private static final int MAX_PIECES = Byte.MAX_VALUE + 1;

    private final DatagramSocket dataSocket;
    private volatile InetSocketAddress opponentAddress;

    public UdpPacketsSender(OnQBVideoChatListener qbVideoChatListener, VideoChatConfig videoChatConfig,
            DatagramSocket dataSocket) {
        super(qbVideoChatListener, videoChatConfig);
        this.dataSocket = dataSocket;
    }

    /**
     * ip and port as the opponent's public address message gives them, e.g. "203.0.113.5" and
     * "40000". Nothing is sent until this is set.
     */
    public void setOpponentIpPort(String ip, String port) {
        try {
            opponentAddress = new InetSocketAddress(InetAddress.getByName(ip.replace("/", "")),
                    Integer.parseInt(port.trim()));
            Debugger.logSenders("opponent address: " + opponentAddress);
        } catch (IOException e) {
            Debugger.logSenders(e);
        } catch (RuntimeException e) {
            Debugger.logSenders("bad opponent address " + ip + ":" + port);
        }
    }

    @Override
    protected void writePacket(DataType dataType, byte[] data) throws IOException {
        if (dataType == DataType.AUDIO) {
            write(concat(data, AUDIO_DATA_TYPE));
        } else if (data.length + WHOLE_VIDEO_DATA_TYPE.length <= VideoChatConstants.MAX_UDP_DATAGRAM_LEN) {
            write(concat(data, WHOLE_VIDEO_DATA_TYPE));
        } else {
            writeSplitVideo(data);
        }
    }

    @Override
    protected void writeSuspendData(byte[] suspendData) throws IOException {
        write(suspendData);
    }

    private void writeSplitVideo(byte[] data) throws IOException {
        byte[] body = concat(data, VIDEO_DATA_TYPE_PREFIX);
        // Rounded-up division: e.g. with a piece limit of 1000, a 2493-byte frame gives a
        // 2500-byte body and (2500 + 999) / 1000 = 3 pieces.
        int pieces = (body.length + MAX_PIECE_LENGTH - 1) / MAX_PIECE_LENGTH;
        // Checked before any datagram is sent, so a frame that is too long is dropped whole rather
        // than sent in part.
        if (pieces > MAX_PIECES) {
            Debugger.logSenders("video frame too long for UDP: " + data.length);
            return;
        }
        // Spreads the body evenly, and it never exceeds MAX_PIECE_LENGTH: for the 2500-byte body,
        // (2500 + 2) / 3 = 834, giving pieces of 834, 834 and 832 bytes instead of 1000, 1000 and
        // 500.
        int pieceLength = (body.length + pieces - 1) / pieces;
        for (int i = 0; i < pieces; i++) {
            int from = i * pieceLength;
            int to = Math.min(body.length, from + pieceLength);
            // Math.min stops the last piece at the end of the body; (byte) i holds the piece
            // number 0 to 127 unchanged.
            write(concat(Arrays.copyOfRange(body, from, to), VIDEO_PIECE_DATA_TYPE, new byte[]{(byte) i}));
        }
    }

    private void write(byte[] packet) throws IOException {
        // Read once into a local so that a concurrent setOpponentIpPort cannot change the address
        // between the null check and the send.
        InetSocketAddress address = opponentAddress;
        if (address == null) {
            Debugger.logSenders("no opponent address, packet dropped");
            return;
        }
        dataSocket.send(new DatagramPacket(packet, packet.length, address));
    }
}

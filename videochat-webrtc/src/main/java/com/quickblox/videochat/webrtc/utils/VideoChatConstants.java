/*
 * Constants for the media transport and call setup: hex type markers with their byte lengths,
 * buffer limits, dialog texts, quality levels, extra keys, protocol names and timeouts. Every
 * field in an interface is implicitly public static final, so fields written with or without those
 * modifiers behave the same.
 */
package com.quickblox.videochat.webrtc.utils;

import com.quickblox.core.QBSettings;

public interface VideoChatConstants {
    static final String UDP_AUDIO_DATA_TYPE = "FFFEFDFCFBFAF8F7";
    static final String UDP_VIDEO_DATA_TYPE = "FFFEFDFCFBFAF9FF";
    static final String UDP_VIDEO_DATA_TYPE_ = "FFFEFDFCFBFAF9";
    static final String TCP_AUDIO_DATA_TYPE = "F5F6F7F8";
    static final String TCP_VIDEO_DATA_TYPE = "F1F2F3F4";
    static final String TCP_PACKET_SEPARATOR = "FFFFFFFFFFFFFFFF";
    /**
     * Each length is half the character count of its hex marker: UDP_VIDEO_DATA_TYPE_ has 14
     * characters for 7, UDP_AUDIO_DATA_TYPE has 16 for 8, and the TCP markers have 8 for 4.
     */
    static final byte UDP_VIDEO_TYPE_LENGTH = 7;
    static final byte UDP_AUDIO_TYPE_LENGTH = 8;
    static final byte TCP_AUDIO_VIDEO_LENGTH = 4;
    static final int DATA_TYPE_SIZE = 8;
    static final int MAX_UDP_DATAGRAM_LEN = 50000;
    static final int MAX_TCP_INCOMING_DATA_LENGTH = 4000;
    static final String YES = "Yes";
    static final String NO = "No";
    static final String CALL_DIALOG_TITLE = "Calling";
    static final String CALL_DIALOG_MESSAGE = "Someone calling";
    /**
     * Not a compile-time constant: it is read from QBSettings once, when the interface is
     * initialized, so later settings changes do not update it.
     */
    static final String SERVER_IP = QBSettings.getInstance().getTurnServerDomain();
    static final int SERVER_PORT = 3478;

    /**
     * These quality values must fit in a byte, whose maximum is 127.
     */
    public static final byte LOW_QUALITY = 30;
    public static final byte MEDIUM_QUALITY = 60;
    public static final byte HIGH_QUALITY = 100;
    public static final String CALL_TYPE = "callType";
    public static final String SESSION_ID = "sessionID";
    public static final String SESSION = "session";
    public static final String EXTRA_PARAMS = "extraParams";
    public static final String DEFAULT_XMPP_NAMESPACE = "jabber:client";
    public static final String PROTOCOL = "protocol";
    public static final String UDP_TRANSFER_PROTOCOL = "udp";
    public static final int DEFAULT_CALL_COUNT = 10;
    public static final String TCP_TRANSFER_PROTOCOL = "tcp";
    public static final int TIMEOUT_SWITCH_TO_TCP = 2000;
    public static final int TIMEOUT_WAITING_FOR_TCP_PACKETS = 5000;
    public static final int TIMEOUT_TCP_RECEIVER = 5000;
    public static final String START_CALL_MESSAGE = "start_chat";
    /**
     * SUSPEND_STREAM_LENGTH matches the 30 characters of this string, so the two must change
     * together.
     */
    String SUSPEND_STREAM = "xB3xB3xFFxFFxFFxFFxFFxFFxFFxFF";
    int SUSPEND_STREAM_LENGTH = 30;
    static final int MIN_FPS_RANGE = 2000;
    static final int MAX_FPS_RANGE = 3000;
    static final String RANDOM_IP = "/203.0.113.70";
    static final String RANDOM_PORT = "348";
    static final String SG2 = "Samsung GT-I9100";
}

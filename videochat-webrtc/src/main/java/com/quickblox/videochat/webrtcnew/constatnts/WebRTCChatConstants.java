/*
 * Shared constant values for the video chat module: marker strings and lengths for TCP and UDP
 * media packets, size limits, timeouts, signalling parameter keys, transfer protocol names and
 * quality levels. Fields declared in an interface are implicitly public, static and final, so any
 * class can read them by name or by implementing the interface.
 */
package com.quickblox.videochat.webrtcnew.constatnts;

import com.quickblox.core.QBSettings;

public interface WebRTCChatConstants {

    String TCP_PACKET_SEPARATOR = "FFFFFFFFFFFFFFFF";
    String TCP_AUDIO_DATA_TYPE = "F5F6F7F8";
    String TCP_VIDEO_DATA_TYPE = "F1F2F3F4";

    String UDP_AUDIO_DATA_TYPE = "FFFEFDFCFBFAF8F7";
    String UDP_VIDEO_DATA_TYPE = "FFFEFDFCFBFAF9FF";
    /**
     * This marker has 14 hex characters, or seven byte pairs, the same count as
     * UDP_VIDEO_TYPE_LENGTH, while the audio marker's 16 characters give the eight of
     * UDP_AUDIO_TYPE_LENGTH.
     */
    String UDP_VIDEO_DATA_TYPE_ = "FFFEFDFCFBFAF9";
    byte UDP_VIDEO_TYPE_LENGTH = 7;
    byte UDP_AUDIO_TYPE_LENGTH = 8;
    byte TCP_AUDIO_VIDEO_LENGTH = 4;
    int DATA_TYPE_SIZE = 8;

    int MAX_UDP_DATAGRAM_LEN = 50000;
    int MAX_TCP_INCOMING_DATA_LENGTH = 4000;

    String YES = "Yes";
    String NO = "No";

    String CALL_DIALOG_TITLE = "Calling";
    String CALL_DIALOG_MESSAGE = "Someone calling";

    /**
     * This value is computed once, when the interface is first initialized, so a later change to
     * the turn server domain in QBSettings is not seen here.
     */
    String SERVER_IP = QBSettings.getInstance().getTurnServerDomain();
    public static final int SERVER_PORT = 3478;

    public static final byte LOW_QUALITY = 30;
    public static final byte MEDIUM_QUALITY = 60;
    public static final byte HIGH_QUALITY = 100;

    String CALL_TYPE = "callType";

    String SESSION_ID = "sessionID";
    String SESSION = "session";


    String EXTRA_PARAMS = "extraParams";

    String DEFAULT_XMPP_NAMESPACE = "jabber:client";
    String PROTOCOL = "protocol";
    String UDP_TRANSFER_PROTOCOL = "udp";
    int DEFAULT_CALL_COUNT = 10;
    String TCP_TRANSFER_PROTOCOL = "tcp";

    int TIMEOUT_SWITCH_TO_TCP = 2000;
    int TIMEOUT_WAITING_FOR_TCP_PACKETS = 5000;

    int TIMEOUT_TCP_RECEIVER = 5000;

    String START_CALL_MESSAGE = "start_chat";

    String SUSPEND_STREAM = "xB3xB3xFFxFFxFFxFFxFFxFFxFFxFF";

    int SUSPEND_STREAM_LENGTH = 30;

    int MIN_FPS_RANGE = 2000;
    int MAX_FPS_RANGE = 3000;

    String RANDOM_IP = "/203.0.113.70";
    String RANDOM_PORT = "348";

    String SG2 = "Samsung GT-I9100";
}

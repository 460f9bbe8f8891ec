/*
 * Shared constants for the video chat transport. They cover hex markers that tag UDP and TCP audio
 * and video packets, their byte lengths, and buffer limits. They also cover call dialog text, the
 * TURN server address and port, quality levels, intent extra keys, protocol names, timeouts, and
 * call counts.
 */
package com.quickblox.videochat.model.definition;

import com.quickblox.core.QBSettings;

public interface VideoChatConstants {

    String UDP_AUDIO_DATA_TYPE = "FFFEFDFCFBFAF8F7";
    String UDP_VIDEO_DATA_TYPE = "FFFEFDFCFBFAF9FF";
    /**
     * This is the first fourteen characters of UDP_VIDEO_DATA_TYPE, which is seven hex pairs and
     * matches UDP_VIDEO_TYPE_LENGTH.
     */
    String UDP_VIDEO_DATA_TYPE_ = "FFFEFDFCFBFAF9";
    String TCP_AUDIO_DATA_TYPE = "F5F6F7F8";
    String TCP_VIDEO_DATA_TYPE = "F1F2F3F4";
    String TCP_PACKET_SEPARATOR = "FFFFFFFFFFFFFFFF";
    //
    // byte[] lengths
    //
    byte UDP_VIDEO_TYPE_LENGTH = 7;
    /**
     * Each length counts the hex pairs of its marker. Sixteen characters for UDP audio give 8, and
     * eight characters for the TCP markers give 4.
     */
    byte UDP_AUDIO_TYPE_LENGTH = 8;
    byte TCP_AUDIO_VIDEO_LENGTH = 4;

    int DATA_TYPE_SIZE = 8;

    int MAX_UDP_DATAGRAM_LEN = 50000;
    int MAX_TCP_INCOMING_DATA_LENGTH = 5000;

    //
    // call dialog
    //
    String YES = "Yes";
    String NO = "No";
    String CALL_DIALOG_TITLE = "Calling";
    String CALL_DIALOG_MESSAGE = "Someone calling";

    //
    // connection constants
    //
    String SERVER_IP = QBSettings.getInstance().getTurnServerDomain();
    /**
     * 3478 is the standard STUN/TURN port.
     */
    int SERVER_PORT = 3478;

    byte LOW_QUALITY = 30;
    byte MEDIUM_QUALITY = 60;
    byte HIGH_QUALITY = 100;

    //
    // extras
    //
    String CALL_TYPE = "callType";
    String SESSION_ID = "sessionID";
    String EXTRA_PARAMS = "extraParams";

    String PROTOCOL = "protocol";
    String UDP_TRANSFER_PROTOCOL = "udp";
    int DEFAULT_CALL_COUNT = 10;
    String TCP_TRANSFER_PROTOCOL = "tcp";
    //
    // connection timeouts constants
    //
    int TIMEOUT_SWITCH_TO_TCP = 2000;
    int TIMEOUT_WAITING_FOR_TCP_PACKETS = 2000;
    int TIMEOUT_TCP_RECEIVER = 5000;

    String START_CALL_MESSAGE = "start_chat";

    String SUSPEND_STREAM = "xB3xB3xFFxFFxFFxFFxFFxFFxFFxFF";
    int SUSPEND_STREAM_LENGTH = 10;

    int MIN_FPS_RANGE = 2000;
    int MAX_FPS_RANGE = 3000;

    String RANDOM_IP = "/203.0.113.70";
    String RANDOM_PORT = "348";
    String SG2 = "Samsung GT-I9100";
    int CALL_COUNT = 10;
}

/*
 * Shared constants for video chat signaling: string keys such as the session description, session
 * id, stop reason, platform and device orientation, offer flags, capture failure messages, and two
 * integer call-type codes. The MEDIA_STREAM enum wraps those codes so callers can pass a typed
 * value and still read back the integer.
 */
package com.quickblox.videochat.webrtc;

public class Consts {
    public static final String TAG = Consts.class.getSimpleName();
    public static final String VIDEOCHAT_SIGNALING_TYPE_EXTENSION = "videochat_signaling_type";
    public static final String SESSION_DESCRIPTION_EXTENSION = "sdp";
    public static final String SESSION_ID_EXTENSION = "sessionID";
    public static final String STOP_REASON_EXTENSION = "reason";
    public static final String PLATFORM_EXTENSION = "platform";
    public static final String RECEIVE_AUDIO = "OfferToReceiveAudio";
    public static final String RECEIVE_VIDEO = "OfferToReceiveVideo";
    public static final String TRUE_FLAG = "true";
    public static final String ORIENTATION_EXTENSION = "device_orientation";

    /**
     * MEDIA_STREAM takes its codes from these two values, so changing either one changes what
     * getCodeValue returns.
     */
    public static final int AUDIO_VIDEO_CALL = 1;
    public static final int AUDIO_CALL = 2;

    public static final String CAMERA_CAPTURE_FAIL = "Can not connect to camera";
    public static final String AUDIO_CAPTURE_FAIL = "Can not connect to audio manager";

    public static final String WEB_RTC_VIDEOCHAT = "WebRTCVideoChat";


    /**
     * Each constant carries one call-type code; for example, AUDIO.getCodeValue() returns 2 and
     * VIDEO.getCodeValue() returns 1.
     */
    public enum MEDIA_STREAM {
        VIDEO(Consts.AUDIO_VIDEO_CALL), AUDIO(Consts.AUDIO_CALL);

        private final int codeValue;

        private MEDIA_STREAM(int code) {
            codeValue = code;
        }

        public int getCodeValue() {
            return codeValue;
        }

    }
}

/*
 * Declares the outgoing side of call signaling, with one send method per message kind, each taking
 * its config object. It also declares listener registration for incoming messages and the enums
 * that senders and parsers share. The parser resolves PacketType, STOP_REASON, PLATFORM and
 * PLATFORM_DEVICE_ORIENTATION from message properties by constant name through valueOf. Renaming a
 * constant therefore changes the value that is matched on the wire.
 */
package com.quickblox.videochat.webrtc.signaling;

import com.quickblox.videochat.webrtc.listener.QBVideoChatWebRTCSignalingListener;
import com.quickblox.videochat.webrtc.model.CallConfig;
import com.quickblox.videochat.webrtc.model.CandidateConfig;
import com.quickblox.videochat.webrtc.model.ConnectionConfig;
import com.quickblox.videochat.webrtc.model.PlatformConfig;
import com.quickblox.videochat.webrtc.model.StopConfig;

public interface QBSignalingChannel {


    void close();

    void sendCall(CallConfig callConfig);

    void sendAccept(CallConfig callConfig);

    void sendNewParameters(PlatformConfig parametersConfig);

    void sendCandidate(CandidateConfig candidate);

    void sendStop(StopConfig stopConfig);

    void sendReject(ConnectionConfig parameters);

    void addSignalingListener(QBVideoChatWebRTCSignalingListener signalingListener);

    /**
     * In VideoSignalingListener this only replaces the filter of a listener that was already
     * added. A filter given for an unknown listener is dropped.
     */
    void addSignalingIgnoreFilter(QBVideoChatWebRTCSignalingListener signalingListener, SignalingIgnoreFilter signalingIgnoreFilter);

    /**
     * Puts back the filter that lets every packet type through, and the listener stays registered.
     */
    void removeSignalingIgnoreFilter(QBVideoChatWebRTCSignalingListener signalingListener);

    void removeSignalingListener(QBVideoChatWebRTCSignalingListener signalingListener);



    /**
     * The incoming "videochat_signaling_type" property must equal one of these names exactly. A
     * name that matches none of them makes the parser drop the whole message. error is recognised
     * but leads to no callback.
     */
    static enum PacketType {

        qbvideochat_call,
        qbvideochat_rejectCall,
        qbvideochat_callParametersChanged,
        qbvideochat_candidate,
        qbvideochat_acceptCall,
        qbvideochat_stopCall,
        qbvideochat_addUser,
        error
    }

    public static enum STOP_REASON {

        kStopVideoChatCallStatus_Manually,
        kStopVideoChatCallStatus_BadConnection,
        kStopVideoChatCallStatus_Cancel,
        kStopVideoChatCallStatus_OpponentDidNotAnswer
    }

    public static enum PLATFORM_DEVICE_ORIENTATION {

        /**
         * The first number is the iOS rotation and the second is the Android rotation. In every
         * constant the Android value is the iOS value plus 90: 0→90, 180→270, 90→180 and -90→0.
         */
        portrait(0, 90),
        portrait_upside_down(180, 270),
        landscape_left(90, 180),
        landscape_right(-90, 0);

        private int degreeIosRotation;
        private int degreeAndroidRotation;

        PLATFORM_DEVICE_ORIENTATION(int degreeIosRotation, int degreeAndroidRotation) {
            this.degreeIosRotation = degreeIosRotation;
            this.degreeAndroidRotation = degreeAndroidRotation;
        }

        public int getDegreeIosRotation() {
            return degreeIosRotation;
        }

        public int getDegreeAndroidRotation() {
            return degreeAndroidRotation;
        }
    }

    /**
     * When the "platform" property is missing or unknown, the parser falls back to android.
     */
    public static enum PLATFORM {

        android,
        ios,
        web
    }
}

package com.quickblox.videochat.model.listeners;

import com.quickblox.videochat.model.objects.CallState;
import com.quickblox.videochat.model.objects.VideoChatConfig;

/**
 * The app's listener, set with QBVideoChatController.setQBVideoChatListener. The library calls it
 * from its own threads, so an implementation moves UI work to the main thread itself.
 */
public interface OnQBVideoChatListener {

    /**
     * A call changed state. videoChatConfig is null for ON_CANCELED_CALL.
     */
    void runOnVideoChatStateChangeUI(CallState callState, VideoChatConfig videoChatConfig);

    /**
     * True while connecting, false once connected.
     */
    void runOnProgressUI(boolean show);

    /**
     * One decompressed video frame of the opponent, as the opponent's app gave it to sendVideo.
     */
    void onOpponentVideoDataReceive(byte[] videoData);

    /**
     * One encoded audio frame of the opponent, ready for playAudio.
     */
    void onOpponentAudioDataReceive(byte[] audioData);

    /**
     * One encoded microphone frame of this device, ready for sendAudio.
     */
    void onMicrophoneDataReceive(byte[] audioData);
}

/*
 * Enumerates three audio routes: speaker phone, wired headset and earpiece.
 */
package com.quickblox.videochat.webrtc;

public enum AudioDevice {
    SPEAKER_PHONE, WIRED_HEADSET, EARPIECE
}

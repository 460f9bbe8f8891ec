/*
 * The kind of media a call carries, video with audio or audio alone.
 */
package com.quickblox.videochat.model.objects;

/**
 * Sent in call messages as "callType": "1" for VIDEO_AUDIO, "2" for AUDIO.
 */
public enum CallType {
    VIDEO_AUDIO,
    AUDIO
}

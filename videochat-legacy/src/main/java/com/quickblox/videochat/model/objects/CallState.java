package com.quickblox.videochat.model.objects;

/**
 * States reported through OnQBVideoChatListener.runOnVideoChatStateChangeUI.
 */
public enum CallState {
    /** An incoming call; the config is the caller's. */
    ACCEPT,
    /** The callee accepted this side's call. */
    ON_ACCEPT_BY_USER,
    /** The callee rejected this side's call. */
    ON_REJECTED_BY_USER,
    /** The caller cancelled its call. */
    ON_CANCELED_CALL,
    /** This side's call got no answer. */
    ON_DID_NOT_ANSWERED,
    /** Connecting to the opponent has started. */
    ON_START_CONNECTING,
    /** The opponent's packets arrive. */
    ON_CONNECTED,
    /** The call ended. */
    ON_CALL_END
}

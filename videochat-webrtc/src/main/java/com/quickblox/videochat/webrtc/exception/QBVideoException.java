/*
 * A checked exception with only a message, for failures while setting up the video chat.
 */
package com.quickblox.videochat.webrtc.exception;

/**
 * Thrown when the video chat cannot be set up, e.g. when the WebRTC globals fail to initialize.
 */
public class QBVideoException extends Exception {
    private static final long serialVersionUID = 1L;


    public QBVideoException(String message) {
        super(message);
    }
}

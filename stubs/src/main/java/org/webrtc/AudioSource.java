/*
 * Stand-in for the native WebRTC engine's AudioSource: no microphone is opened.
 */
package org.webrtc;

public class AudioSource {

    AudioSource() {
    }
}

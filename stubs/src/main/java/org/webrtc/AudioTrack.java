/*
 * Stand-in for the native WebRTC engine's AudioTrack: carries no sound.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {

    AudioTrack(String id) {
        super(id);
    }
}

/*
 * Defines how an SDP is rewritten to prefer one audio codec. Each codec is named by the text that
 * follows the payload type in an a=rtpmap line.
 */
package com.quickblox.videochat.webrtc.utils;

/**
 * Rewrites SDP text so that a chosen audio codec is the preferred one.
 */
public interface ISessionDescriptionParser {

    /**
     * Audio codecs by their rtpmap encoding name and clock rate.
     */
    enum AUDIO_CODEC {
        /**
         * The name is matched against a=rtpmap lines. In SessionDescrpitionBuilder a trailing
         * channel count is allowed, so "a=rtpmap:111 opus/48000/2" counts as OPUS.
         */
        OPUS("opus/48000"),
        ISAC_16000("ISAC/16000"),
        ISAC_32000("ISAC/32000"),
        PCMU("PCMU/8000"),
        PCMA("PCMA/8000");

        private final String rtpmapName;

        AUDIO_CODEC(String rtpmapName) {
            this.rtpmapName = rtpmapName;
        }

        public String getRtpmapName() {
            return rtpmapName;
        }
    }

    /**
     * Returns the SDP with the codec's payload type first on its m=audio line. The SDP comes back
     * unchanged when it has no m=audio line or that section does not offer the codec; null stays
     * null.
     */
    String parse(String sessionDescription, AUDIO_CODEC audioCodec);
}

/*
 * Holds two message strings: one for a null channel and one for a channel that isn't new.
 */
package com.quickblox.videochat.webrtc;

class PeerChannelErrors {

    public static final String CHANNEL_IS_NULL = "Channel is null";
    public static final String CHANNEL_IS_NOT_NEW = "Channels isn't new";
}

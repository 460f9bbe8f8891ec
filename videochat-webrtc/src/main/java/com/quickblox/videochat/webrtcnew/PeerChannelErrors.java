/*
 * Package-private message texts for a peer channel that is null or not new.
 */
package com.quickblox.videochat.webrtcnew;

class PeerChannelErrors {
    public final static String CHANNEL_IS_NOT_NEW = "Channels isn't new";
    public final static String CHANNEL_IS_NULL = "Channel is null";
}

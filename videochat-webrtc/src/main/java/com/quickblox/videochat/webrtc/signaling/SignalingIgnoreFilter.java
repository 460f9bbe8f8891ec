/*
 * A listener's filter is asked, for each incoming packet type, whether that listener should skip
 * it. VideoSignalingListener keeps exactly one filter per registered listener and checks it before
 * every callback.
 */
package com.quickblox.videochat.webrtc.signaling;

/**
 * Filter implementations to ignore some signaling packets.
 */
public interface SignalingIgnoreFilter {

    boolean ignorePacket(QBSignalingChannel.PacketType packetType);

    /**
     * Lets every type through. It is installed when a listener is added and when its filter is
     * removed.
     */
    public static class DefaultSignalingIgnoreFilter implements SignalingIgnoreFilter {

        @Override
        public boolean ignorePacket(QBSignalingChannel.PacketType packetType) {

            return false;
        }
    }

    /**
     * Hides just one type. For example, Equals(qbvideochat_candidate) hides ICE candidates but
     * passes calls, accepts and stops.
     */
    public static class Equals implements SignalingIgnoreFilter {

        private QBSignalingChannel.PacketType packetType;

        public Equals(QBSignalingChannel.PacketType packetType) {

            this.packetType = packetType;
        }

        @Override
        public boolean ignorePacket(QBSignalingChannel.PacketType packetType) {

            // The stored type must be non-null, otherwise every check throws NullPointerException.
            return this.packetType.equals(packetType);
        }
    }

    /**
     * The inverse of Equals: the listener receives only the one stored type and skips all others.
     */
    public static class NotEquals implements SignalingIgnoreFilter {

        private QBSignalingChannel.PacketType packetType;

        public NotEquals(QBSignalingChannel.PacketType packetType) {

            this.packetType = packetType;
        }

        @Override
        public boolean ignorePacket(QBSignalingChannel.PacketType packetType) {

            return !this.packetType.equals(packetType);
        }
    }
}

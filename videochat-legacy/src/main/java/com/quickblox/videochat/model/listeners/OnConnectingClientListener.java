/*
 * Callbacks for a connecting client. One reports whether traversal succeeded and passes the packet
 * sender and receiver; the other signals that the call started.
 */
package com.quickblox.videochat.model.listeners;

import com.quickblox.videochat.core.receivers.PacketsReceiver;
import com.quickblox.videochat.core.senders.PacketsSender;

public interface OnConnectingClientListener {

    void onConnected(boolean traversalSuccess, PacketsSender packetsSender, PacketsReceiver packetsReceiver);

    void onCallStarted();

}

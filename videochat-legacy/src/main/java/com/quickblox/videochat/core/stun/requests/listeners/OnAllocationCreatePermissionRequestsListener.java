/*
 * One-method callback for the end of the allocation and permission requests.
 */
package com.quickblox.videochat.core.stun.requests.listeners;

import java.net.Socket;

public interface OnAllocationCreatePermissionRequestsListener {

    /**
     * Gets the control socket of the allocation and the relay address as "ip:port" ("" when the
     * allocation failed).
     */
    void onComplete(Socket connectionSocket, String relayIpPort);
}

/*
 * Callback for a UDP binding; unlike OnBindingRequestListener it also gets the socket itself.
 */
package com.quickblox.videochat.core.stun.requests.listeners;

import java.net.DatagramSocket;

public interface OnUdpBindingRequestListener {

    /**
     * Gets the socket that did the binding, still open, so media can reuse its public mapping.
     */
    void onComplete(DatagramSocket socket, String fullAddress);
}

/*
 * Callback through which a ConnectionClient's startConnecting, and TcpBindingRequestRunnable,
 * report this side's addresses.
 */
package com.quickblox.videochat.core.stun.requests.listeners;

import java.net.InetAddress;

public interface OnBindingRequestListener {

    /**
     * fullAddress is "/publicIp:publicPort,/localIp:localPort,xorAddressHex", the body of the
     * public address message. The UDP client reports null, null and 0.
     */
    void onComplete(String fullAddress, InetAddress localAddress, int localPort);
}

/*
 * Callback for the end of the exchange that answers a relay's ConnectionAttempt with a
 * ConnectionBind on a new connection, as RemoteDevice.acceptRelayed does by hand.
 */
package com.quickblox.videochat.core.stun.requests.listeners;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public interface OnConnectionAttemptBindRequestsListener {

    /**
     * Gets the data connection bound to the peer's connection, with the streams already opened on
     * it.
     */
    void onComplete(Socket dataSocket, DataOutputStream dataOutputStream, DataInputStream dataInputStream);
}

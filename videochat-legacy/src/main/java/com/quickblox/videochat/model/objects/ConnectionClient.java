/*
 * Common face of the transports, so callers can start and stop finding this side's address without
 * knowing which transport they hold.
 */
package com.quickblox.videochat.model.objects;

import com.quickblox.videochat.core.stun.requests.listeners.OnBindingRequestListener;

/**
 * One way of reaching the opponent (UDP directly or TCP through the TURN relay).
 */
public interface ConnectionClient {

    /**
     * Starts finding this side's public address; the listener hears when that is done.
     */
    void startConnecting(OnBindingRequestListener onBindingRequestListener);

    void stopConnecting();
}

/*
 * Names the transport a public address is offered for.
 */
package com.quickblox.videochat.model.objects;

/**
 * Sent lower-cased as the "protocol" extra of a public address message.
 */
public enum VideoChatTransferProtocol {
    UDP,
    TCP
}

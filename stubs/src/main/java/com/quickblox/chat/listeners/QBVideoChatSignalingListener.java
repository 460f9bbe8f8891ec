/*
 * Stand-in for the maker's chat SDK listener of video-chat signaling messages.
 */
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBSignaling;

import org.jivesoftware.smack.packet.Message;

public interface QBVideoChatSignalingListener {

    void processSignalMessage(QBSignaling signaling, Message message);
}

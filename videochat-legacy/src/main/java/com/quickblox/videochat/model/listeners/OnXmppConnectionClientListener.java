/*
 * Lets connection code check a caller by user id and reach the video chat listener.
 */
package com.quickblox.videochat.model.listeners;

public interface OnXmppConnectionClientListener {

    boolean isCallerExist(int userId);

    OnQBVideoChatListener getVideoChatListener();

}

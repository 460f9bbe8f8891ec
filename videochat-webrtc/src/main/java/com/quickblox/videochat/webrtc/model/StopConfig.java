/*
 * Carries the reason a call is being stopped, for a stop packet.
 */
package com.quickblox.videochat.webrtc.model;

import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.signaling.QBSignalingChannel;

/*
 * Additional object for stop call config
 * */
public class StopConfig extends ConnectionConfig {
    /**
     * Set only by the constructor; there is no setter, so the reason stays fixed for the object's
     * life.
     */
    private QBSignalingChannel.STOP_REASON stopReason;

    public StopConfig(QBUser toUser, String sessionId, QBSignalingChannel.STOP_REASON stopReason) {
        super(toUser, sessionId);
        this.stopReason = stopReason;
    }

    public QBSignalingChannel.STOP_REASON getStopReason() {
        return stopReason;
    }
}

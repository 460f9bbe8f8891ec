/*
 * Extends the call config with device orientation and platform values taken from the signaling
 * channel's enums.
 */
package com.quickblox.videochat.webrtc.model;

import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.signaling.QBSignalingChannel;

/*
 * Additional object for calling config for specific platform
 * */
public class PlatformConfig extends ConnectionConfig {
    private QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION deviceOrientation;
    private QBSignalingChannel.PLATFORM devicePlatform;

    /**
     * Orientation is required at construction, but devicePlatform is left null until
     * setDevicePlatform is called, so readers must allow for a missing platform.
     */
    public PlatformConfig(QBUser toUser, String sessionId, QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION deviceOrientation) {
        super(toUser, sessionId);
        this.deviceOrientation = deviceOrientation;
    }

    public QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION getDeviceOrientation() {
        return deviceOrientation;
    }

    public void setDeviceOrientation(QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION deviceOrientation) {
        this.deviceOrientation = deviceOrientation;
    }

    /**
     * Returns null if no platform was ever set.
     */
    public QBSignalingChannel.PLATFORM getDevicePlatform() {
        return devicePlatform;
    }

    public void setDevicePlatform(QBSignalingChannel.PLATFORM devicePlatform) {
        this.devicePlatform = devicePlatform;
    }
}

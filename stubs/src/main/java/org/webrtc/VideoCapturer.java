/*
 * Stand-in for the native WebRTC engine's VideoCapturer. create(name) takes a device name of the
 * engine's form "Camera <index>, Facing <front|back>, Orientation <degrees>" and returns a capturer
 * only when android.hardware.Camera reports that camera with that facing and orientation (under
 * Robolectric, a camera that a test added through ShadowCamera); otherwise it returns null, as the
 * engine does for a device it cannot open. No frames are captured.
 */
package org.webrtc;

import android.hardware.Camera;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoCapturer {

    private static final Pattern DEVICE_NAME =
            Pattern.compile("Camera (\\d+), Facing (front|back), Orientation (\\d+)");

    private final String deviceName;
    private boolean taken;

    private VideoCapturer(String deviceName) {
        this.deviceName = deviceName;
    }

    public static VideoCapturer create(String deviceName) {
        Matcher matcher = deviceName == null ? null : DEVICE_NAME.matcher(deviceName);
        if (matcher == null || !matcher.matches()) {
            return null;
        }
        int index = Integer.parseInt(matcher.group(1));
        int facing = "front".equals(matcher.group(2))
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int orientation = Integer.parseInt(matcher.group(3));
        try {
            if (index >= Camera.getNumberOfCameras()) {
                return null;
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(index, info);
            if (info.facing != facing || info.orientation != orientation) {
                return null;
            }
        } catch (Throwable noCameraService) {
            // Outside Robolectric the camera calls reach native code that is not there.
            return null;
        }
        return new VideoCapturer(deviceName);
    }

    /**
     * A capturer feeds one source only.
     */
    synchronized void take() {
        if (taken) {
            throw new IllegalStateException("Capturer " + deviceName + " already feeds a source");
        }
        taken = true;
    }

    @Override
    public String toString() {
        return deviceName;
    }
}

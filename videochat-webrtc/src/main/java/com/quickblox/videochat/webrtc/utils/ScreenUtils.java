/*
 * Turns a display rotation index plus the current Configuration orientation into either a
 * QBSignalingChannel orientation value or a rotation in degrees. Both public methods use the
 * parity of rotation (rotation & 1) to tell portrait-natural devices from landscape-natural ones,
 * and they share two constant lookup tables. Rotation is expected in 0..3, because it indexes
 * four-element arrays.
 */
package com.quickblox.videochat.webrtc.utils;

import android.content.res.Configuration;

import com.quickblox.core.helper.Lo;
import com.quickblox.videochat.webrtc.signaling.QBSignalingChannel;

public class ScreenUtils {

    private static enum DEVICE {PHONE, TABLET}

    /**
     * Lookup table for landscape-natural devices, indexed by rotation; for example, index 0 gives
     * landscape_right.
     */
    private static QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION[] tabletsOrientations = new QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION[]{
            QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.landscape_right,
            QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.portrait,
            QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.landscape_left,
            QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.portrait_upside_down};
    /**
     * Lookup table for portrait-natural devices, indexed by rotation; for example, index 0 gives
     * portrait and index 1 gives landscape_right.
     */
    private static QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION[] phoneOrientations = new QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION[]{
            QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.portrait,
            QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.landscape_right,
            QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.portrait_upside_down,
            QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.landscape_left};

    /**
     * If the configuration is neither portrait nor landscape, the result stays portrait. In
     * portrait, rotation 1 is odd and passes the tablet check, so it maps to
     * tabletsOrientations[1], which is portrait; rotation 0 fails that check and maps to
     * phoneOrientations[0]. A rotation outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    public static QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION defineRotation(int rotation, Configuration configuration) {
        QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION deviceOrientation = QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.portrait;

        if (Configuration.ORIENTATION_PORTRAIT == configuration.orientation) {

            if (isPortraitValidOnDevice(rotation, configuration, DEVICE.TABLET)) {
                deviceOrientation =
                        tabletsOrientations[rotation];
            } else {
                deviceOrientation =
                        phoneOrientations[rotation];
            }
        } else if (Configuration.ORIENTATION_LANDSCAPE == configuration.orientation) {

            // In landscape the tablet check wants an even rotation: rotation 0 gives
            // tabletsOrientations[0], landscape_right, and rotation 1 gives phoneOrientations[1],
            // also landscape_right.
            if (isLandscapeValidOnDevice(rotation, configuration, DEVICE.TABLET)) {
                deviceOrientation =
                        tabletsOrientations[rotation];
            } else {
                deviceOrientation =
                        phoneOrientations[rotation];
            }
        }

        Lo.g("converted orientation=" + deviceOrientation);

        return deviceOrientation;
    }

    /**
     * Multiplies the index by 90, then corrects it by 90 depending on parity. For example,
     * portrait with rotation 0 gives 0+90=90, and landscape with rotation 1 gives 90-90=0.
     * Portrait with rotation 1 matches neither check and stays 90.
     */
    public static int defineAndroidRotation(int rotation, Configuration configuration) {
        int innerRotation = rotation * 90;

        if (isPortraitValidOnDevice(rotation, configuration, DEVICE.PHONE)) {
            innerRotation += 90;
        } else if (isLandscapeValidOnDevice(rotation, configuration, DEVICE.PHONE)) {
            innerRotation -= 90;
        }

        Lo.g("inner rotation=" + innerRotation);

        return innerRotation;
    }

    /**
     * True only when the configuration is portrait and the rotation is odd for TABLET or even for
     * PHONE.
     */
    private static boolean isPortraitValidOnDevice(int rotation, Configuration configuration, DEVICE deviceType) {
        int rotationShift = DEVICE.TABLET.equals(deviceType) ? 1 : 0;
        return Configuration.ORIENTATION_PORTRAIT == configuration.orientation && (rotation & 1) == rotationShift;
    }

    /**
     * The mirror of the portrait check: the configuration must be landscape, and TABLET expects an
     * even rotation while PHONE expects an odd one.
     */
    private static boolean isLandscapeValidOnDevice(int rotation, Configuration configuration, DEVICE deviceType) {
        int rotationShift = DEVICE.TABLET.equals(deviceType) ? 0 : 1;
        return Configuration.ORIENTATION_LANDSCAPE == configuration.orientation && (rotation & 1) == rotationShift;
    }
}

/*
 * Maps an orientation name to an integer code: portrait gives 1, landscape gives 2, and anything
 * else gives -1.
 */
package com.quickblox.videochat.webrtcnew.utils;

public class ScreenUtils {

    private static final String PORTRAIT = "portrait";
    private static final String LANDSCAPE = "landscape";

    public static int getOrientationFromString(String orientation){
        int videoOrientation;
        // Switching on a null string throws NullPointerException. Matching is case-sensitive, so
        // "Portrait" falls through to -1.
        switch (orientation) {
            case PORTRAIT:
                videoOrientation = 1;
                break;
            case LANDSCAPE:
                videoOrientation = 2;
                break;
            default:
                videoOrientation = -1;
        }
        return videoOrientation;
    }
}

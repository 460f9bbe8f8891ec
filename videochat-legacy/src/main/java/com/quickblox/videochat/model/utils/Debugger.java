/*
 * Writes debug output to Android's Log, with one fixed tag for each area: connection, data
 * senders, data receivers, camera view, errors and state changes. Every method first checks the
 * constant logEnabled flag, so that one flag turns all of them on or off together.
 */
package com.quickblox.videochat.model.utils;

import android.util.Log;

import com.quickblox.videochat.core.objects.QBVideoChat;

public class Debugger {

    private static final String CONNECTION_TAG = QBVideoChat.class.getCanonicalName();
    private static final String SENDERS_TAG = "QBDataSenders";
    private static final String RECEIVERS_TAG = "QBDataReceivers";
    private static final String CAMERA_VIEW_TAG = "CameraView";
    private static final String ERROR_TAG = "QBError";
    private static final String STATE_CHANGE = "STATE_CHANGE";

    /**
     * This constant is true, so every guard below passes. Setting it to false silences every call
     * in this class.
     */
    private static final boolean logEnabled = true;

    public static void logConnection(String message){
        if(logEnabled) {
            Log.d(CONNECTION_TAG, message);
        }
    }

    public static void logConnection(Exception ex){
        if(logEnabled) {
            // The Exception overloads pass the throwable along, so the stack trace is logged
            // together with getMessage(), which can be null.
            Log.d(CONNECTION_TAG, ex.getMessage(), ex);
        }
    }


    public static void logSenders(String message){
        if(logEnabled) {
            Log.d(SENDERS_TAG, message);
        }
    }

    public static void logSenders(Exception exception){
        if(logEnabled) {
            Log.d(SENDERS_TAG, exception.getMessage(), exception);
        }
    }


    public static void logReceivers(String message){
        if(logEnabled) {
            Log.d(RECEIVERS_TAG, message);
        }
    }



    public static void logCameraView(String message){
        if(logEnabled){
            Log.d(CAMERA_VIEW_TAG, message);
        }
    }

    /**
     * Although it uses the error tag, a plain message is written at debug level. Only the
     * Exception overload below uses error level.
     */
    public static void logError(String message){
        if(logEnabled){
            Log.d(ERROR_TAG, message);
        }
    }
    public static void logError(Exception e){
        if(logEnabled){
            Log.e(ERROR_TAG, e.getMessage(), e);
        }

    }


    public static void logStateChange(String message){
        if(logEnabled){
            // State changes are written at error level, not at debug level.
            Log.e(STATE_CHANGE, message);
        }
    }
}

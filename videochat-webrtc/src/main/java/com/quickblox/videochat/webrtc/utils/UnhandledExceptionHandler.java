/*
 * Releases the video chat's connection when any thread dies of an uncaught exception, then passes
 * the exception on. The handler to pass it to is read when the object is built, so it must be
 * built before Thread.setDefaultUncaughtExceptionHandler installs it. The exception is logged
 * first, and a failure while releasing is logged and swallowed so the chain still runs.
 */
package com.quickblox.videochat.webrtc.utils;

import android.app.Activity;

import com.quickblox.core.helper.Lo;
import com.quickblox.videochat.webrtc.QBVideoChat;

/**
 * Installed as the default uncaught-exception handler: releases the video chat's connection, then
 * hands the exception on to the handler that was the default when this one was made. With none,
 * it prints the stack trace as the JVM would.
 */
public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Activity activity;
    private final QBVideoChat videoChat;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public UnhandledExceptionHandler(Activity activity, QBVideoChat videoChat) {
        this.activity = activity;
        this.videoChat = videoChat;
        // Read now rather than when an exception arrives; once this object is installed, the
        // default would be this object itself.
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Lo.g("Uncaught exception in " + (activity != null ? activity.getClass().getSimpleName() : "video chat")
                + " on thread " + thread.getName() + ": " + throwable);
        // Any Throwable while releasing is caught, so the original exception still reaches the
        // next handler.
        try {
            if (videoChat != null) {
                videoChat.disposeConnection();
            }
        } catch (Throwable releaseError) {
            Lo.g("Failed to release the video chat: " + releaseError);
        }
        // A handler that is this object is not called again, so the call never loops back into
        // this method.
        if (previousHandler != null && previousHandler != this) {
            previousHandler.uncaughtException(thread, throwable);
        } else {
            // Same header form as the JVM's own message, followed by the stack trace on standard
            // error.
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            throwable.printStackTrace(System.err);
        }
    }
}

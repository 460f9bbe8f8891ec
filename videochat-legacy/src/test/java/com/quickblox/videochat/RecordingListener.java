/*
 * Implements the app listener for tests by putting each callback's arguments on a thread-safe
 * queue, so a test thread can wait for what the library's threads deliver. Progress callbacks are
 * dropped, and expect takes states in arrival order, discarding the other kinds it passes.
 */
package com.quickblox.videochat;

import com.quickblox.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.videochat.model.objects.CallState;
import com.quickblox.videochat.model.objects.VideoChatConfig;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** An app's listener that keeps what it is told. */
public class RecordingListener implements OnQBVideoChatListener {

    /**
     * One state callback, with both arguments kept together.
     */
    public static class State {
        public final CallState callState;
        public final VideoChatConfig config;

        State(CallState callState, VideoChatConfig config) {
            this.callState = callState;
            this.config = config;
        }
    }

    /**
     * Unbounded, so a callback thread never blocks or fails on add.
     */
    public final BlockingQueue<State> states = new LinkedBlockingQueue<State>();
    public final BlockingQueue<byte[]> video = new LinkedBlockingQueue<byte[]>();
    public final BlockingQueue<byte[]> audio = new LinkedBlockingQueue<byte[]>();
    public final BlockingQueue<byte[]> microphone = new LinkedBlockingQueue<byte[]>();

    @Override
    public void runOnVideoChatStateChangeUI(CallState callState, VideoChatConfig config) {
        states.add(new State(callState, config));
    }

    @Override
    public void runOnProgressUI(boolean show) {
    }

    @Override
    public void onOpponentVideoDataReceive(byte[] data) {
        video.add(data);
    }

    @Override
    public void onOpponentAudioDataReceive(byte[] data) {
        audio.add(data);
    }

    @Override
    public void onMicrophoneDataReceive(byte[] data) {
        microphone.add(data);
    }

    /** The next state of this kind, skipping others; fails after the timeout. */
    public State expect(CallState callState, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Waits only for the time left, at least 1 ms, so skipped states do not stretch the
            // timeout: with 500 ms and a skipped state at 400 ms, the next wait is 100 ms.
            State state = states.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (state == null) {
                throw new AssertionError("no " + callState + " within " + timeoutMs + " ms");
            }
            if (state.callState == callState) {
                return state;
            }
        }
    }
}

/*
 * Records every signaling-listener callback as an Event holding the callback's name and its
 * config, which is null for errors and closes. Tests either read the queue without removing
 * anything, as QBVideoChatTest does by streaming it, or consume it with next and expect; consuming
 * removes events that counting would otherwise see.
 */
package com.quickblox.videochat.webrtc;

import com.quickblox.chat.exception.QBChatException;
import com.quickblox.videochat.webrtc.listener.QBVideoChatWebRTCSignalingListener;
import com.quickblox.videochat.webrtc.model.ConnectionConfig;
import com.quickblox.videochat.webrtc.signaling.QBSignalingChannel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A signaling listener that keeps each event as "name" and its config. */
public class RecordingSignalingListener implements QBVideoChatWebRTCSignalingListener {

    public static class Event {
        public final String name;
        public final ConnectionConfig config;

        Event(String name, ConnectionConfig config) {
            this.name = name;
            this.config = config;
        }
    }

    /**
     * A blocking queue, so the calling threads and the reading test thread can share it.
     */
    public final BlockingQueue<Event> events = new LinkedBlockingQueue<Event>();

    public Event next(long timeoutMs) throws InterruptedException {
        // Returns null when nothing arrives within the timeout.
        return events.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** The next event of this name, skipping others; fails after the timeout. */
    public Event expect(String name, long timeoutMs) throws InterruptedException {
        // The remaining wait is recomputed on each pass; Math.max keeps poll from being given zero
        // or a negative wait. With a 100 ms timeout and an unmatched event at 40 ms, the next poll
        // waits about 60 ms. Skipped events are removed and lost.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Event event = events.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (event == null) {
                throw new AssertionError("no " + name + " within " + timeoutMs + " ms");
            }
            if (event.name.equals(name)) {
                return event;
            }
        }
    }

    @Override
    public void onError(QBSignalingChannel.PacketType call, QBChatException error) {
        // The name carries the packet type, so tests can tell errors apart by type.
        events.add(new Event("error:" + call, null));
    }

    @Override
    public void onCall(ConnectionConfig config) {
        events.add(new Event("call", config));
    }

    @Override
    public void onClosed(String reason) {
        events.add(new Event("closed", null));
    }

    @Override
    public void onAccepted(ConnectionConfig config) {
        events.add(new Event("accepted", config));
    }

    @Override
    public void onRejected(ConnectionConfig config) {
        events.add(new Event("rejected", config));
    }

    @Override
    public void onIceCandidate(ConnectionConfig config) {
        events.add(new Event("candidate", config));
    }

    @Override
    public void onStop(ConnectionConfig config) {
        events.add(new Event("stop", config));
    }

    @Override
    public void onParametersChanged(ConnectionConfig config) {
        events.add(new Event("parameters", config));
    }
}

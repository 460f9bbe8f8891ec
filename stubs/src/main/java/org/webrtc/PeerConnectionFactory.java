/*
 * Stand-in for the native WebRTC engine's PeerConnectionFactory. Each factory has its own single
 * signaling thread, on which every observer callback of its peer connections runs; dispose() ends
 * that thread once the callbacks already queued have run.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnectionFactory {

    private static final AtomicInteger FACTORIES = new AtomicInteger();

    private final ExecutorService signalingThread;

    /**
     * True when a context is given; the stand-in has nothing else to set up.
     */
    public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio,
            boolean initializeVideo, boolean videoHwAcceleration, Object renderEGLContext) {
        return context != null;
    }

    public PeerConnectionFactory() {
        final String name = "webrtc-signaling-" + FACTORIES.incrementAndGet();
        signalingThread = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * The constraints are ignored in this stub.
     */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(this, iceServers, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        capturer.take();
        return new VideoSource(capturer);
    }

    /**
     * The source is ignored in this stub, so the track is not tied to it as in WebRTC.
     */
    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public void dispose() {
        signalingThread.shutdown();
    }

    /**
     * Queues a callback on the signaling thread. After dispose() the engine is gone and the
     * callback is dropped. A callback that throws ends the thread through its uncaught-exception
     * handler, as an exception thrown into the engine ends the app; later callbacks run on a fresh
     * thread.
     */
    void post(Runnable callback) {
        try {
            signalingThread.execute(callback);
        } catch (RejectedExecutionException disposed) {
            // Dropped: the factory was disposed.
        }
    }
}

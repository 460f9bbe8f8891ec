/*
 * Drives one whole video call between two simulated devices on the in-process chat server and
 * prints each state change of both ends. Each device logs in as its own user and wraps a signaling
 * to the other user in a QBVideoChannel. The steps run in a fixed order: call, accept, stopCall,
 * then disposeConnection. After each step, runUntil pumps the main looper until Bob's listener or
 * the getState values show that the step took effect.
 */
package com.quickblox.videochat.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.Consts;
import com.quickblox.videochat.webrtc.QBVideoChannel;
import com.quickblox.videochat.webrtc.QBVideoChat;
import com.quickblox.videochat.webrtc.listener.QBVideoChatWebRTCSignalingListener;
import com.quickblox.videochat.webrtc.model.CallConfig;
import com.quickblox.videochat.webrtc.model.ConnectionConfig;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Two devices on the stand-in chat: Alice (user 1) calls Bob (user 2) through QBVideoChat and
 * QBVideoChannel, Bob accepts, then Alice hangs up. Robolectric plays the host: it gives each
 * device an Activity and runs the main looper. Each state that each end reaches is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {

    private QBVideoChat alice;
    private QBVideoChat bob;
    /**
     * Last state printed for each end, starting at null; printStates prints an end only when its
     * getState differs from this.
     */
    private QBVideoChat.VIDEO_CHAT_STATE aliceState;
    private QBVideoChat.VIDEO_CHAT_STATE bobState;

    @Test
    public void call() throws Exception {
        // Bob's device is a second instance rather than getInstance, so each user holds its own
        // connection, and the server, keyed by user id, routes between them.
        QBChatService aliceDevice = QBChatService.getInstance();
        aliceDevice.login(new QBUser(1));
        QBChatService bobDevice = new QBChatService();
        bobDevice.login(new QBUser(2));

        // Each signaling names the other user, because incoming messages go to the signaling keyed
        // by their sender's id; the null listener adds nothing.
        QBVideoChannel aliceChannel = new QBVideoChannel(aliceDevice.getVideoChatWebRTCSignalingManager().createSignaling(2, null));
        QBVideoChannel bobChannel = new QBVideoChannel(bobDevice.getVideoChatWebRTCSignalingManager().createSignaling(1, null));
        alice = new QBVideoChat(Robolectric.buildActivity(Activity.class).setup().get(), aliceChannel);
        bob = new QBVideoChat(Robolectric.buildActivity(Activity.class).setup().get(), bobChannel);

        // Bob's app hears the call and the hang-up on its channel.
        AtomicReference<CallConfig> incomingCall = new AtomicReference<CallConfig>();
        // AtomicReference gives the anonymous listener an effectively final holder, and makes a
        // value set on a callback thread visible to runUntil's polling.
        AtomicReference<ConnectionConfig> hangUp = new AtomicReference<ConnectionConfig>();
        bobChannel.addSignalingListener(new QBVideoChatWebRTCSignalingListener() {
            public void onCall(ConnectionConfig config) { incomingCall.set((CallConfig) config); }
            public void onStop(ConnectionConfig config) { hangUp.set(config); }
            public void onError(com.quickblox.videochat.webrtc.signaling.QBSignalingChannel.PacketType type,
                                com.quickblox.chat.exception.QBChatException error) { }
            public void onClosed(String reason) { }
            public void onAccepted(ConnectionConfig config) { }
            public void onRejected(ConnectionConfig config) { }
            public void onIceCandidate(ConnectionConfig config) { }
            public void onParametersChanged(ConnectionConfig config) { }
        });
        printStates();

        alice.call(new QBUser(2), Consts.MEDIA_STREAM.VIDEO);
        runUntil(() -> incomingCall.get() != null);
        System.out.println("Bob: call from user " + incomingCall.get().getFromUser().getId());

        bob.accept(incomingCall.get());
        // Both ends are polled because each one turns ACTIVE on its own, after its own side of the
        // acceptance has been handled.
        runUntil(() -> alice.getState() == QBVideoChat.VIDEO_CHAT_STATE.ACTIVE
                && bob.getState() == QBVideoChat.VIDEO_CHAT_STATE.ACTIVE);

        alice.stopCall();
        runUntil(() -> hangUp.get() != null);
        System.out.println("Bob: call " + hangUp.get().getConnectionSession() + " was hung up");
        bob.disposeConnection();
        runUntil(() -> bob.getState() == QBVideoChat.VIDEO_CHAT_STATE.CLOSED);

        bobDevice.logout();
        aliceDevice.logout();
    }

    /** Runs the main looper, as the host would, until the condition holds; prints state changes. */
    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Deadline of 10000 ms from now, so a condition that never holds throws after about ten
        // seconds instead of hanging the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the call got stuck");
            }
            // idle runs the tasks queued on the main looper, as the app's main thread would; the
            // 10 ms sleep below gives the chat delivery threads time to hand over messages.
            shadowOf(Looper.getMainLooper()).idle();
            printStates();
            Thread.sleep(10);
        }
        // Printed once more, so a change that made the condition true before the first loop pass
        // is still shown.
        printStates();
    }

    private void printStates() {
        if (alice.getState() != aliceState) {
            aliceState = alice.getState();
            System.out.println("Alice: " + aliceState);
        }
        if (bob.getState() != bobState) {
            bobState = bob.getState();
            System.out.println("Bob: " + bobState);
        }
    }
}

/*
 * Tests the webrtcnew package on its own: WebRTCSmackListener must pass on only video-chat
 * messages that a second device sends, PCObserver must log engine callbacks under its tag, and
 * ScreenUtils must map orientation names to numbers. The listener test logs the shared service out
 * and in so the listener attaches to a fresh connection, and its finally block removes the
 * listeners and logs out again.
 */
package com.quickblox.videochat.webrtcnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.utils.Utils;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtcnew.listeners.WebRTCSmackListener;
import com.quickblox.videochat.webrtcnew.observers.PCObserver;
import com.quickblox.videochat.webrtcnew.utils.ScreenUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.util.ArrayList;

/** The webrtcnew package's listener, observer and screen helper. */
@RunWith(RobolectricTestRunner.class)
public class WebRTCSmackListenerTest {

    /**
     * A message of the given type addressed to user 1's JID; no sender is set here, yet the test
     * reads user 2 from it, so the sending service supplies it.
     */
    private static Message message(Message.Type type) {
        Message message = new Message();
        message.setType(type);
        message.setTo(Utils.getJid(1));
        return message;
    }

    @Test
    public void handsOnlyVideoChatMessagesToItsListeners() throws Exception {
        WebRTCSmackListener smackListener = new WebRTCSmackListener();
        BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
        smackListener.addSignalingListener((signaling, message) -> received.add(message));
        // A connection that drops and comes back runs connected() again on the same connection.
        AbstractConnectionListener reconnect = new AbstractConnectionListener() {
            @Override
            public void connected(XMPPConnection connection) {
                smackListener.connected(connection);
            }
        };
        QBChatService.getInstance().addConnectionListener(reconnect);
        QBChatService.getInstance().logout();
        QBChatService.getInstance().login(new QBUser(1));
        QBChatService otherDevice = new QBChatService();
        otherDevice.login(new QBUser(2));
        try {
            // A plain chat message goes first and a stop-call message second; only the stop-call
            // message may arrive.
            otherDevice.getVideoChatSignalingManager().sendSignalMessage(message(Message.Type.chat));
            otherDevice.getVideoChatSignalingManager().sendSignalMessage(message(Message.Type.qbvideochat_stopCall));
            Message first = received.poll(3, TimeUnit.SECONDS);
            assertEquals(Message.Type.qbvideochat_stopCall, first.getType());
            assertEquals(2, Utils.parseUserId(first.getFrom()));
            // Nothing more within 300 ms, so the chat message was dropped and not merely delayed.
            assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            otherDevice.logout();
            QBChatService.getInstance().logout();
            QBChatService.getInstance().removeConnectionListener(smackListener);
            QBChatService.getInstance().removeConnectionListener(reconnect);
        }
    }

    @Test
    public void pcObserverLogsTheEngineCallbacks() throws Exception {
        // Clears earlier log lines so only this test's are searched.
        ShadowLog.clear();
        PeerConnectionFactory factory = new PeerConnectionFactory();
        // No ICE servers and empty constraints; the PCObserver passed here is the object under
        // test.
        PeerConnection connection = factory.createPeerConnection(new ArrayList<PeerConnection.IceServer>(),
                new MediaConstraints(), new PCObserver());
        BlockingQueue<SessionDescription> offers = new LinkedBlockingQueue<SessionDescription>();
        connection.createOffer(new SdpObserver() {
            public void onCreateSuccess(SessionDescription description) { offers.add(description); }
            public void onSetSuccess() { }
            public void onCreateFailure(String error) { }
            public void onSetFailure(String error) { }
        }, new MediaConstraints());
        SessionDescription offer = offers.poll(3, TimeUnit.SECONDS);
        // Setting the created offer as the local description starts ICE candidate gathering, whose
        // callback the observer must log.
        connection.setLocalDescription(new SdpObserver() {
            public void onCreateSuccess(SessionDescription description) { }
            public void onSetSuccess() { }
            public void onCreateFailure(String error) { }
            public void onSetFailure(String error) { }
        }, offer);
        // Polls every 20 ms for up to 3 s, then asserts, so a missing log line fails instead of
        // hanging.
        long end = System.currentTimeMillis() + 3000;
        while (!logged("onReceiveIceCandidatesFromUser") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(logged("onReceiveIceCandidatesFromUser"));
        factory.dispose();
    }

    private static boolean logged(String message) {
        // Only exact message text under the PeerConnectionObserver tag counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PeerConnectionObserver")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void orientationFromString() {
        assertEquals(1, ScreenUtils.getOrientationFromString("portrait"));
        assertEquals(2, ScreenUtils.getOrientationFromString("landscape"));
        // Matching is case-sensitive: "Portrait" is unknown and gives -1.
        assertEquals(-1, ScreenUtils.getOrientationFromString("Portrait"));
    }
}

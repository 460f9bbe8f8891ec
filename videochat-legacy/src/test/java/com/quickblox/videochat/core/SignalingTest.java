/*
 * Checks the signaling layer alone. A RemoteDevice peer sends call, accept, reject and cancel
 * messages, and the RecordingListener collects the call states the controller reports. setUp
 * installs the listener and then the message listener on the singleton controller. tearDown stops
 * any repeating call and clears chats, so later tests start quiet.
 */
package com.quickblox.videochat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.RecordingListener;
import com.quickblox.videochat.RemoteDevice;
import com.quickblox.videochat.model.objects.CallState;
import com.quickblox.videochat.model.objects.CallType;
import com.quickblox.videochat.model.objects.VideoChatConfig;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Listening for calls and calling a user, through QBVideoChatController. */
@RunWith(RobolectricTestRunner.class)
public class SignalingTest {

    private RemoteDevice remote;
    private RecordingListener listener;
    private QBVideoChatController controller;

    @Before
    public void setUp() throws Exception {
        remote = new RemoteDevice();
        listener = new RecordingListener();
        controller = QBVideoChatController.getInstance();
        controller.setQBVideoChatListener(new QBUser(RemoteDevice.LOCAL_ID), listener);
        controller.initQBVideoChatMessageListener();
    }

    @After
    public void tearDown() {
        controller.stopCalling();
        controller.clearVideoChatsList();
        remote.close();
    }

    /**
     * Builds a fresh map for each message. callType "2" is read back as AUDIO, and "1" is what
     * callFriend sends for VIDEO_AUDIO.
     */
    private static Map<String, String> call(String sessionId, String callType) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionID", sessionId);
        params.put("callType", callType);
        return params;
    }

    @Test
    public void incomingCallReachesListenerAsAccept() throws Exception {
        remote.send(Message.Type.qbvideochat_call, null, call("s-100", "2"));

        VideoChatConfig config = listener.expect(CallState.ACCEPT, 5000).config;
        assertEquals(RemoteDevice.REMOTE_ID, config.getOpponentId());
        assertEquals("s-100", config.getSessionId());
        assertEquals(CallType.AUDIO, config.getCallType());
        // The side that receives a call is never the caller.
        assertTrue(!config.isCaller());
    }

    @Test
    public void callFriendRepeatsUntilStopped() throws Exception {
        VideoChatConfig config = controller.callFriend(new QBUser(RemoteDevice.REMOTE_ID), CallType.VIDEO_AUDIO, null);

        // Two repeats, each within 4.5 s of the previous one, show the call is resent again and
        // again with the same session and type.
        for (int i = 0; i < 2; i++) {
            Map<String, String> params = RemoteDevice.params(remote.expect(Message.Type.qbvideochat_call, 4500));
            assertEquals(config.getSessionId(), params.get("sessionID"));
            assertEquals("1", params.get("callType"));
        }
        controller.stopCalling();
        // After stopCalling, nothing more arrives within 3.5 s, and the repeats never produced a
        // listener state.
        assertNull(remote.poll(3500));
        assertTrue(listener.states.isEmpty());
    }

    @Test
    public void answersOfTheCalleeReachListener() throws Exception {
        VideoChatConfig config = controller.callFriend(new QBUser(RemoteDevice.REMOTE_ID), CallType.VIDEO_AUDIO, null);
        remote.expect(Message.Type.qbvideochat_call, 4500);

        remote.send(Message.Type.qbvideochat_acceptCall, null, call(config.getSessionId(), "1"));
        // The accept comes back as ON_ACCEPT_BY_USER, with the opponent set and isCaller true.
        VideoChatConfig accepted = listener.expect(CallState.ON_ACCEPT_BY_USER, 5000).config;
        assertEquals(config.getSessionId(), accepted.getSessionId());
        assertEquals(RemoteDevice.REMOTE_ID, accepted.getOpponentId());
        assertTrue(accepted.isCaller());
        // The accept stops the repeated calls.
        assertNull(remote.poll(3500));

        // Reject and cancel for the same session each map to their own listener state.
        remote.send(Message.Type.qbvideochat_rejectCall, null, call(config.getSessionId(), "1"));
        assertEquals(config.getSessionId(), listener.expect(CallState.ON_REJECTED_BY_USER, 5000).config.getSessionId());

        remote.send(Message.Type.qbvideochat_cancelCall, null, call(config.getSessionId(), "1"));
        listener.expect(CallState.ON_CANCELED_CALL, 5000);
    }
}

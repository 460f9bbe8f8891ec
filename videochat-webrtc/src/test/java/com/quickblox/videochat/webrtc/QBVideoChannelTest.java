/*
 * Tests QBVideoChannel sending and receiving across two chat services logged in as users 1 and 2.
 * Each side's channel is built from its service's signaling manager and aimed at the other user.
 * The listener on the receiving side records each packet as a name and a config; as used here,
 * expect waits up to the given milliseconds for the named packet and next yields null when nothing
 * arrives in time. The tests cover every send method, ignore filters, reCreate and close, and the
 * closed event after logout.
 */
package com.quickblox.videochat.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.model.CallConfig;
import com.quickblox.videochat.webrtc.model.CandidateConfig;
import com.quickblox.videochat.webrtc.model.ConnectionConfig;
import com.quickblox.videochat.webrtc.model.PlatformConfig;
import com.quickblox.videochat.webrtc.model.StopConfig;
import com.quickblox.videochat.webrtc.signaling.QBSignalingChannel;
import com.quickblox.videochat.webrtc.signaling.SignalingIgnoreFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/** QBVideoChannel signaling between two devices on the stand-in chat. */
@RunWith(RobolectricTestRunner.class)
public class QBVideoChannelTest {

    /**
     * A second service instance, used as the other device, while the shared instance from
     * getInstance logs in as user 1.
     */
    private final QBChatService otherDevice = new QBChatService();
    private QBVideoChannel channel;
    private QBVideoChannel otherChannel;
    private final RecordingSignalingListener otherListener = new RecordingSignalingListener();

    @Before
    public void setUp() {
        QBChatService.getInstance().login(new QBUser(1));
        otherDevice.login(new QBUser(2));
        // channel sends to user 2 and otherChannel to user 1, so packets from one are received by
        // the other.
        channel = new QBVideoChannel(QBChatService.getInstance().getVideoChatWebRTCSignalingManager().createSignaling(2, null));
        otherChannel = new QBVideoChannel(otherDevice.getVideoChatWebRTCSignalingManager().createSignaling(1, null));
        // Receives everything channel sends unless a filter set for it says otherwise.
        otherChannel.addSignalingListener(otherListener);
    }

    @After
    public void tearDown() {
        // Both services log out, so the next test's logins start fresh.
        otherDevice.logout();
        QBChatService.getInstance().logout();
    }

    @Test
    public void eachSendReachesTheOtherDeviceAsItsConfig() throws Exception {
        QBUser caller = new QBUser(1);
        caller.setFullName("Ann");
        CallConfig call = new CallConfig(new QBUser(2), "s1", QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.portrait);
        // The sender's user and full name are set on the config, and the asserts below check they
        // arrive on the other device.
        call.setFromUser(caller);
        call.setCallStreamType(Consts.MEDIA_STREAM.VIDEO);
        call.setSessionDescription(new SessionDescription(SessionDescription.Type.OFFER, "v=0 offer"));
        channel.sendCall(call);
        CallConfig received = (CallConfig) otherListener.expect("call", 3000).config;
        assertEquals("s1", received.getConnectionSession());
        assertEquals(1, (int) received.getFromUser().getId());
        assertEquals("Ann", received.getFromUser().getFullName());
        assertEquals(Consts.MEDIA_STREAM.VIDEO, received.getCallStreamType());
        assertEquals(SessionDescription.Type.OFFER, received.getSessionDescription().type);
        assertEquals("v=0 offer", received.getSessionDescription().description);
        assertEquals(QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.portrait, received.getDeviceOrientation());
        // The platform is never set in this test, yet it is received as android.
        assertEquals(QBSignalingChannel.PLATFORM.android, received.getDevicePlatform());

        // Only the description changes; the same object still holds the VIDEO call type when it is
        // sent as an accept.
        call.setSessionDescription(new SessionDescription(SessionDescription.Type.ANSWER, "v=0 answer"));
        channel.sendAccept(call);
        CallConfig accepted = (CallConfig) otherListener.expect("accepted", 3000).config;
        assertEquals(SessionDescription.Type.ANSWER, accepted.getSessionDescription().type);
        assertEquals("v=0 answer", accepted.getSessionDescription().description);
        // An accept carries no call type, so the call type of the sendCall before it must not stick.
        assertNull(accepted.getCallStreamType());

        // A null toUser still arrives, since the channel's own target is used; the candidate is
        // compared with IceCandidate's equals.
        channel.sendCandidate(new CandidateConfig(null, "s1", new IceCandidate("audio", 0, "candidate:1 1 udp 1 127.0.0.1 5000 typ host")));
        IceCandidate candidate = ((CandidateConfig) otherListener.expect("candidate", 3000).config).getIceCandidate();
        assertEquals(new IceCandidate("audio", 0, "candidate:1 1 udp 1 127.0.0.1 5000 typ host"), candidate);

        // A parameters packet is checked only for the orientation it carries.
        channel.sendNewParameters(new PlatformConfig(null, "s1", QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.landscape_right));
        assertEquals(QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.landscape_right,
                ((PlatformConfig) otherListener.expect("parameters", 3000).config).getDeviceOrientation());

        channel.sendStop(new StopConfig(null, "s1", QBSignalingChannel.STOP_REASON.kStopVideoChatCallStatus_Cancel));
        assertEquals(QBSignalingChannel.STOP_REASON.kStopVideoChatCallStatus_Cancel,
                ((StopConfig) otherListener.expect("stop", 3000).config).getStopReason());

        channel.sendReject(new ConnectionConfig(null, "s1"));
        ConnectionConfig rejected = otherListener.expect("rejected", 3000).config;
        assertEquals("s1", rejected.getConnectionSession());
        // Sent with a null toUser, the reject arrives with a toUser id of 1.
        assertEquals(1, (int) rejected.getToUser().getId());
    }

    @Test
    public void ignoreFiltersKeepNamedPacketsFromTheirListener() throws Exception {
        RecordingSignalingListener onlyStops = new RecordingSignalingListener();
        otherChannel.addSignalingListener(onlyStops);
        // NotEquals(stopCall) makes onlyStops ignore every packet type except stop;
        // Equals(rejectCall) makes otherListener ignore rejects only.
        otherChannel.addSignalingIgnoreFilter(onlyStops, new SignalingIgnoreFilter.NotEquals(QBSignalingChannel.PacketType.qbvideochat_stopCall));
        otherChannel.addSignalingIgnoreFilter(otherListener, new SignalingIgnoreFilter.Equals(QBSignalingChannel.PacketType.qbvideochat_rejectCall));

        channel.sendReject(new ConnectionConfig(null, "s2"));
        channel.sendStop(new StopConfig(null, "s2", QBSignalingChannel.STOP_REASON.kStopVideoChatCallStatus_Manually));
        // The stop reaches both listeners, while the reject sent before it reaches neither.
        assertEquals("stop", otherListener.expect("stop", 3000).name);
        assertEquals("stop", onlyStops.expect("stop", 3000).name);
        // Nothing more comes within 300 ms, which shows the reject was held back for both
        // listeners.
        assertNull(otherListener.next(300));
        assertNull(onlyStops.next(300));

        // Removing the filter lets rejects through to otherListener again.
        otherChannel.removeSignalingIgnoreFilter(otherListener);
        channel.sendReject(new ConnectionConfig(null, "s2"));
        otherListener.expect("rejected", 3000);
    }

    @Test
    public void reCreateKeepsListenersAndCloseStopsDelivery() throws Exception {
        RecordingSignalingListener listener = new RecordingSignalingListener();
        channel.addSignalingListener(listener);
        // Rebuilt for the same user; the listener added before reCreate still gets packets
        // afterwards.
        channel.reCreate(2);
        otherChannel.sendReject(new ConnectionConfig(null, "s3"));
        listener.expect("rejected", 3000);

        // After close, the channel neither receives, which is checked by the first null, nor
        // sends, which is checked by the second.
        channel.close();
        otherChannel.sendReject(new ConnectionConfig(null, "s3"));
        channel.sendReject(new ConnectionConfig(null, "s3"));
        assertNull(listener.next(500));
        assertNull(otherListener.next(100));
    }

    @Test
    public void closedChatConnectionReachesOnClosed() throws Exception {
        try {
            // A null signaling fails at construction with IllegalArgumentException.
            new QBVideoChannel(null);
            fail("a null signaling is refused");
        } catch (IllegalArgumentException expected) {
        }
        QBVideoChannel laterChannel = new QBVideoChannel(QBChatService.getInstance().getVideoChatWebRTCSignalingManager().createSignaling(2, null));
        RecordingSignalingListener listener = new RecordingSignalingListener();
        laterChannel.addSignalingListener(listener);
        // Logging the chat service out ends the channel's signaling, and its listener receives a
        // closed event.
        QBChatService.getInstance().logout();
        assertEquals("closed", listener.next(0).name);
    }
}

/*
 * Drives two QBVideoChat instances against each other over real signaling: the caller logs in as
 * user 1 on the shared chat service, the callee as user 2 on a second service instance, and each
 * side's channel records what reaches it in a RecordingSignalingListener. Tests start, answer,
 * reject or stop calls, then use await, which pumps the Robolectric main looper so posted handlers
 * run, before reading the recorded events or private fields of the chats. setUp logs both users in
 * before channel() asks each service for a signaling manager. tearDown disposes both chats, logs
 * out and puts back the default uncaught exception handler, so the recording handler never
 * outlives a test.
 */
package com.quickblox.videochat.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.view.Surface;

import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBVideoChat.VIDEO_CHAT_STATE;
import com.quickblox.videochat.webrtc.caching.FileCache;
import com.quickblox.videochat.webrtc.caching.FileLogger;
import com.quickblox.videochat.webrtc.model.CallConfig;
import com.quickblox.videochat.webrtc.model.ConnectionConfig;
import com.quickblox.videochat.webrtc.model.PlatformConfig;
import com.quickblox.videochat.webrtc.observer.VideoChatObserver;
import com.quickblox.videochat.webrtc.signaling.QBSignalingChannel;
import com.quickblox.videochat.webrtc.view.QBVideoStreamView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

/** Two QBVideoChat objects, the caller on this device (user 1), the callee on another (user 2). */
@RunWith(RobolectricTestRunner.class)
public class QBVideoChatTest {

    /**
     * Second chat service instance that plays the callee's device; it is logged out in tearDown.
     */
    private final QBChatService otherDevice = new QBChatService();
    /**
     * atCaller sits on the caller's channel, so it records what the callee sends to user 1;
     * atCallee records what the caller sends to user 2.
     */
    private final RecordingSignalingListener atCaller = new RecordingSignalingListener();
    private final RecordingSignalingListener atCallee = new RecordingSignalingListener();
    /**
     * Every throwable that reaches the handler installed in setUp; tests expect it empty, or
     * holding exactly one deliberate crash.
     */
    private final List<Throwable> passedOn = new ArrayList<Throwable>();
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Activity callerActivity;
    private QBVideoStreamView callerView;
    private QBVideoStreamView calleeView;
    private QBVideoChat caller;
    private QBVideoChat callee;

    @Before
    public void setUp() throws Exception {
        // Saved so tearDown can restore the JVM-wide handler after the test replaced it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Each chat's crash handler hands the crash on to the default handler before it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passedOn.add(error));
        QBChatService.getInstance().login(new QBUser(1));
        otherDevice.login(new QBUser(2));
        callerActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Activity calleeActivity = Robolectric.buildActivity(Activity.class).setup().get();
        callerView = new QBVideoStreamView(callerActivity);
        calleeView = new QBVideoStreamView(calleeActivity);
        // The caller gets its view through setVideoView after construction and the callee through
        // the three-argument constructor, so both ways of attaching a view are exercised.
        caller = new QBVideoChat(callerActivity, channel(QBChatService.getInstance(), 2, atCaller));
        caller.setVideoView(callerView);
        callee = new QBVideoChat(calleeActivity, channel(otherDevice, 1, atCallee), calleeView);
    }

    /**
     * Builds signaling from the given service toward the opponent's user id, wraps it in a channel
     * and registers the listener, so every packet arriving on that channel is recorded.
     */
    private static QBVideoChannel channel(QBChatService device, int opponent, RecordingSignalingListener listener) {
        QBVideoChannel channel = new QBVideoChannel(device.getVideoChatWebRTCSignalingManager().createSignaling(opponent, null));
        channel.addSignalingListener(listener);
        return channel;
    }

    @After
    public void tearDown() {
        // Removes cameras a test registered with ShadowCamera, so the next test starts with none.
        ShadowCamera.clearCameraInfo();
        caller.disposeConnection();
        callee.disposeConnection();
        otherDevice.logout();
        QBChatService.getInstance().logout();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /** Runs the main looper until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Deadline of 3000 ms; once it passes, assertTrue fails the test with "timed out". A
        // condition that already holds returns without idling the looper at all.
        long end = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets signaling threads make progress between looper passes.
            Thread.sleep(5);
        }
    }

    private static long count(RecordingSignalingListener listener, String name) {
        // Streams over the queue without removing anything, so events stay available for later
        // counts and for first().
        return listener.events.stream().filter(event -> event.name.equals(name)).count();
    }

    /** The config of the first event of that name, once it has come. */
    private static ConnectionConfig first(RecordingSignalingListener listener, String name) throws InterruptedException {
        await(() -> count(listener, name) > 0);
        // The queue iterates in arrival order, so findFirst gives the earliest event; get() cannot
        // fail because await already saw at least one.
        return listener.events.stream().filter(event -> event.name.equals(name)).findFirst().get().config;
    }

    /** A private field of the chat, to see the stand-in engine's objects. */
    private static Object field(QBVideoChat chat, String name) throws Exception {
        // getDeclaredField looks only at QBVideoChat itself, so a renamed field makes the test
        // throw NoSuchFieldException.
        Field field = QBVideoChat.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(chat);
    }

    @Test
    public void callRepeatsUntilAcceptedThenBothAreActiveAndStopClosesTheCaller() throws Exception {
        // With the extra argument the caller resends its call; the test waits until at least two
        // copies have reached the callee.
        caller.call(new QBUser(2), Consts.MEDIA_STREAM.VIDEO, 50);
        await(() -> count(atCallee, "call") >= 2);
        // The earliest offer must carry user 1, portrait, the android platform, the video stream
        // type and an SDP with a video media line.
        CallConfig offer = (CallConfig) first(atCallee, "call");
        assertEquals(1, (int) offer.getFromUser().getId());
        assertEquals(QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.portrait, offer.getDeviceOrientation());
        assertEquals(QBSignalingChannel.PLATFORM.android, offer.getDevicePlatform());
        assertEquals(Consts.MEDIA_STREAM.VIDEO, offer.getCallStreamType());
        assertTrue(offer.getSessionDescription().description.contains("m=video"));

        // accept turns the callee ACTIVE at once; the caller becomes ACTIVE only after the answer
        // arrives, which is why the next check awaits.
        callee.accept(offer);
        assertEquals(VIDEO_CHAT_STATE.ACTIVE, callee.getState());
        CallConfig answer = (CallConfig) first(atCaller, "accepted");
        assertEquals(SessionDescription.Type.ANSWER, answer.getSessionDescription().type);
        // The caller's two candidates (audio, video) were only cached while it waited for the answer.
        await(() -> caller.getState() == VIDEO_CHAT_STATE.ACTIVE && count(atCallee, "candidate") == 2);
        assertEquals(SessionDescription.Type.ANSWER, ((PeerConnection) field(caller, "peerConnection")).getRemoteDescription().type);
        // Taking a count, sleeping 200 ms and counting again proves the resending stopped after
        // the answer and no further candidates followed.
        long calls = count(atCallee, "call");
        Thread.sleep(200);
        assertEquals(calls, count(atCallee, "call"));
        assertEquals(2, count(atCallee, "candidate"));

        // stopCall closes the caller synchronously, and first then waits for the stop packet to
        // reach the callee.
        caller.stopCall();
        assertEquals(VIDEO_CHAT_STATE.CLOSED, caller.getState());
        first(atCallee, "stop");
    }

    @Test
    public void rejectStopsTheRepeatedAudioCallThatAsksForNoVideo() throws Exception {
        // A resent audio call: its SDP must have an audio media line and no video one.
        caller.call(new QBUser(2), Consts.MEDIA_STREAM.AUDIO, 50);
        CallConfig offer = (CallConfig) first(atCallee, "call");
        assertEquals(Consts.MEDIA_STREAM.AUDIO, offer.getCallStreamType());
        assertTrue(offer.getSessionDescription().description.contains("m=audio"));
        assertFalse(offer.getSessionDescription().description.contains("m=video"));

        // reject sends back the offer's session, so the caller's rejected event carries that same
        // session; the count comparison then proves the resending stopped.
        callee.reject(offer.getFromUser(), offer.getConnectionSession());
        assertEquals(offer.getConnectionSession(), first(atCaller, "rejected").getConnectionSession());
        long calls = count(atCallee, "call");
        Thread.sleep(200);
        assertEquals(calls, count(atCallee, "call"));
    }

    @Test
    public void aDisposedChatSendsNoMoreCalls() throws Exception {
        caller.call(new QBUser(2), Consts.MEDIA_STREAM.VIDEO, 50);
        first(atCallee, "call");
        // Disposing while the call is still being resent must end the resending.
        caller.disposeConnection();
        // The offer is made, and its handler waits on the main looper while the call is stopped.
        callee.call(new QBUser(1), Consts.MEDIA_STREAM.AUDIO);
        Thread.sleep(100);
        callee.stopCall();
        shadowOf(Looper.getMainLooper()).idle();
        // A steady count at the callee shows the disposed caller sent nothing more after 200 ms.
        long calls = count(atCallee, "call");
        Thread.sleep(200);
        assertEquals(calls, count(atCallee, "call"));
        // The callee's own call to user 1 is never recorded on the disposed caller's channel.
        assertEquals(0, count(atCaller, "call"));
        // Nothing reached the default handler, so the handler that ran after stopCall did not
        // crash.
        assertEquals(new ArrayList<Throwable>(), passedOn);
    }

    @Test
    public void aSecondCallLeavesTheActiveCallToWhomTheStopGoes() throws Exception {
        // No repeat argument here, so the offer is sent without resending.
        caller.call(new QBUser(2), Consts.MEDIA_STREAM.AUDIO);
        CallConfig offer = (CallConfig) first(atCallee, "call");
        callee.accept(offer);
        // A second offer with no sender, session "second" and the first offer's SDP, sent straight
        // through the caller's signaling channel and bypassing QBVideoChat, so the callee gets a
        // new call while already active.
        CallConfig second = new CallConfig(null, "second", QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.portrait);
        second.setSessionDescription(offer.getSessionDescription());
        second.setCallStreamType(Consts.MEDIA_STREAM.AUDIO);
        ((QBSignalingChannel) field(caller, "signalingChannel")).sendCall(second);
        // After the second call arrives, its handling is given time and a looper pass; the stop
        // must then still name the first session, showing the active call was kept.
        await(() -> count(atCallee, "call") == 2);
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        callee.stopCall();
        assertEquals(offer.getConnectionSession(), first(atCaller, "stop").getConnectionSession());
    }

    @Test
    public void onlyAnInactiveChatCallsOrAccepts() throws Exception {
        // Stopping a chat that never called leaves it INACTIVE and sends nothing, which is why
        // exactly one stop is counted at the end.
        caller.stopCall();
        assertEquals(VIDEO_CHAT_STATE.INACTIVE, caller.getState());
        caller.call(new QBUser(2), Consts.MEDIA_STREAM.VIDEO);
        CallConfig offer = (CallConfig) first(atCallee, "call");
        // While the call is being set up, both another call and an accept throw.
        assertThrows(IllegalStateException.class, () -> caller.call(new QBUser(2), Consts.MEDIA_STREAM.VIDEO));
        assertThrows(IllegalStateException.class, () -> caller.accept(offer));
        caller.stopCall();
        // After stopCall the chat is CLOSED and still refuses to call, so a chat serves a single
        // call.
        assertThrows(IllegalStateException.class, () -> caller.call(new QBUser(2), Consts.MEDIA_STREAM.VIDEO));
        first(atCallee, "stop");
        assertEquals(1, count(atCallee, "stop"));
    }

    @Test
    public void mediaControlsReachAudioManagerCameraAndTheOpponentsView() throws Exception {
        // Registers one front camera at orientation 90, so the caller's video capture succeeds; it
        // is cleared before accept, so the callee's video capture fails while its audio still
        // succeeds.
        Camera.CameraInfo camera = new Camera.CameraInfo();
        camera.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        camera.orientation = 90;
        ShadowCamera.addCameraInfo(0, camera);
        List<String> callerCapture = new ArrayList<String>();
        List<String> calleeCapture = new ArrayList<String>();
        caller.setMediaCaptureCallback(capture(callerCapture));
        callee.setMediaCaptureCallback(capture(calleeCapture));
        caller.call(new QBUser(2), Consts.MEDIA_STREAM.VIDEO);
        // Capture results come video first, then audio.
        assertEquals(Arrays.asList("VIDEO", "AUDIO"), callerCapture);
        ShadowCamera.clearCameraInfo();
        callee.accept((CallConfig) first(atCallee, "call"));
        assertEquals(Arrays.asList("VIDEO: Can not connect to camera", "AUDIO"), calleeCapture);
        await(() -> caller.getState() == VIDEO_CHAT_STATE.ACTIVE);

        // Muting is checked on the caller activity's AudioManager: microphone mute and
        // STREAM_MUSIC mute, each set and then cleared.
        AudioManager audio = (AudioManager) callerActivity.getSystemService(Context.AUDIO_SERVICE);
        caller.muteMicrophone(true);
        caller.muteSound(true);
        assertTrue(audio.isMicrophoneMute());
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        caller.muteMicrophone(false);
        caller.muteSound(false);
        assertFalse(audio.isMicrophoneMute());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        // disableCamera marks the local view NOT_ACTIVE and stops the video source, judged by the
        // end of its toString; enableCamera, and then pause and resume, switch it the same way.
        caller.disableCamera();
        assertEquals(QBVideoStreamView.VIDEO_MODE.NOT_ACTIVE, callerView.getVideoMode());
        assertTrue(field(caller, "videoSource").toString().endsWith("stopped]"));
        caller.enableCamera();
        assertEquals(QBVideoStreamView.VIDEO_MODE.ACTIVE, callerView.getVideoMode());
        assertTrue(field(caller, "videoSource").toString().endsWith("capturing]"));
        caller.onActivityPause();
        assertTrue(field(caller, "videoSource").toString().endsWith("stopped]"));
        caller.onActivityResume();
        assertTrue(field(caller, "videoSource").toString().endsWith("capturing]"));

        // Display rotation 270 combined with a landscape configuration must go out as
        // landscape_left, and the callee's view then reports a remote orientation of 180.
        shadowOf(callerActivity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        Configuration landscape = new Configuration(callerActivity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        caller.onConfigurationChanged(landscape);
        assertEquals(QBSignalingChannel.PLATFORM_DEVICE_ORIENTATION.landscape_left,
                ((PlatformConfig) first(atCallee, "parameters")).getDeviceOrientation());
        await(() -> calleeView.getRemoteOrientation() == 180);
    }

    @Test
    public void theViewDetachedDuringACallEndsTheStatsLoggingQuietly() throws Exception {
        // Attaching the view to the activity's window means setVideoView(null) detaches a view
        // that is really shown.
        callerActivity.setContentView(callerView);
        caller.call(new QBUser(2), Consts.MEDIA_STREAM.VIDEO);
        caller.setVideoView(null);
        // The stats come after the view was detached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(200);
        assertEquals(new ArrayList<Throwable>(), passedOn);
        // The callee never answered, so the caller is still ESTABLISHING.
        assertEquals(VIDEO_CHAT_STATE.ESTABLISHING, caller.getState());
    }

    @Test
    public void anAudioOnlyStreamRemovedOrADataChannelOpenedByTheOpponentCrashesNothing() {
        // The observer is fed directly, with no peer connection: removing an audio-only stream and
        // receiving a data channel must not throw.
        VideoChatObserver observer = new VideoChatObserver(caller);
        observer.onRemoveStream(new PeerConnectionFactory().createLocalMediaStream("audio only"));
        observer.onDataChannel(new DataChannel("chat"));
    }

    /**
     * Records "VIDEO" or "AUDIO" on success and "MEDIA: reason" on failure, in the order the
     * callbacks arrive.
     */
    private static QBVideoChat.MediaCaptureCallback capture(final List<String> heard) {
        return new QBVideoChat.MediaCaptureCallback() {
            public void onCaptureSuccess(Consts.MEDIA_STREAM media) {
                heard.add(media.toString());
            }

            public void onCaptureFail(Consts.MEDIA_STREAM media, String reason) {
                heard.add(media + ": " + reason);
            }
        };
    }

    @Test
    public void crashReleasesTheChats() throws Exception {
        caller.call(new QBUser(2), Consts.MEDIA_STREAM.VIDEO);
        RuntimeException crash = new RuntimeException("crash");
        // An uncaught exception on a fresh thread reaches the chats' crash handlers.
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        thread.join();
        // After join both chats are CLOSED, the idle callee included, and the crash was handed on
        // once to the handler installed in setUp.
        assertEquals(VIDEO_CHAT_STATE.CLOSED, caller.getState());
        assertEquals(VIDEO_CHAT_STATE.CLOSED, callee.getState());
        assertEquals(Arrays.asList(crash), passedOn);
    }

    @Test
    public void fileLoggerWritesTimestampedLinesIntoItsCacheFile() throws Exception {
        FileCache cache = new FileCache(callerActivity);
        FileLogger logger = new FileLogger("chat.log", cache);
        logger.writeLog("first");
        logger.writeLog("second");
        // Closed before reading so both lines are in the file.
        logger.close();
        // Read as UTF-16BE; each line must be a digit pattern, a space and the message, each
        // ending in a newline, in write order.
        String text = new String(Files.readAllBytes(cache.getFile("chat.log").toPath()), StandardCharsets.UTF_16BE);
        assertTrue(text, text.matches("\\d\\d--\\d\\d-\\d\\d first\n\\d\\d--\\d\\d-\\d\\d second\n"));
    }
}

/*
 * Drives the shared QBVideoChatController's audio path under Robolectric. A shadow microphone
 * always yields a 1 kHz tone, the RecordingListener collects encoded frames, and a shadow audio
 * track collects played PCM. Each test logs in and installs the listener before starting the
 * recorder. tearDown resets the singleton so the next test starts with no recorder running.
 */
package com.quickblox.videochat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.RecordingListener;
import com.quickblox.videochat.RemoteDevice;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** The microphone's samples reach the listener encoded, and playAudio plays them decoded. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    /** A 1 kHz tone at 8000 Hz: the sample at index i. */
    private static short tone(int i) {
        // The period is 8 samples, so 8000 / 8 = 1000 Hz. For example, i = 2 gives 9000, i = 6
        // gives -9000, and i = 4 gives 0 after the cast truncates the tiny sine.
        return (short) (9000 * Math.sin(2 * Math.PI * i / 8));
    }

    private static short sample(byte[] pcm, int i) {
        // Reads little-endian 16-bit PCM. The low byte is masked so it is not sign-extended, and
        // the shifted high byte carries the sign. Bytes 0x28, 0x23 give 0x2328 = 9000.
        return (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
    }

    private static boolean audioThreadsAlive() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Recorder threads are recognized by any stack frame that belongs to an inner
                // class of AudioRecorder.
                if (frame.getClassName().startsWith("com.quickblox.videochat.core.objects.AudioRecorder$")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The controller is a singleton shared by every test, so anything left running here carries
     * over unless tearDown resets it.
     */
    private final QBVideoChatController controller = QBVideoChatController.getInstance();
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() throws Exception {
        QBChatService.getInstance().login(new QBUser(RemoteDevice.LOCAL_ID));
        controller.setQBVideoChatListener(new QBUser(RemoteDevice.LOCAL_ID), listener);
    }

    /** Stops the recorder and player, and puts back what onDestroy took away. */
    @After
    public void tearDown() throws Exception {
        controller.onDestroy();
        controller.clearVideoChatsList();
        controller.initQBVideoChatMessageListener();
    }

    @Test
    public void microphoneIsEncodedForListenerAndPlayedBackDecoded() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each read restarts at tone(0), so sample i of any frame is tone(i). The
                // per-sample check below relies on this.
                for (int i = 0; i < size / 2; i++) {
                    data[offset + 2 * i] = (byte) tone(i);
                    data[offset + 2 * i + 1] = (byte) (tone(i) >> 8);
                }
                // Reporting the full size means the recorder never sees a short or failed read.
                return size;
            }
        });
        BlockingQueue<byte[]> played = new LinkedBlockingQueue<byte[]>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        controller.startAudioRecorder();
        byte[] frame = listener.microphone.poll(5, TimeUnit.SECONDS);
        assertTrue(frame.length > 0);
        assertTrue(audioThreadsAlive());

        controller.playAudio(frame);
        byte[] pcm = played.poll(5, TimeUnit.SECONDS);
        // one 16-bit sample per encoded byte, each within A-law's step of the tone
        assertEquals(2 * frame.length, pcm.length);
        for (int i = 0; i < frame.length; i++) {
            // The tolerance grows with the amplitude: for 9000 it is 562 + 16 = 578, and for 0 it
            // is 16.
            assertTrue(i + ": " + sample(pcm, i), Math.abs(sample(pcm, i) - tone(i)) <= Math.abs(tone(i)) / 16 + 16);
        }
        controller.onDestroy();
        // The threads end asynchronously, so this polls every 50 ms for up to 3 s before requiring
        // them gone.
        long end = System.currentTimeMillis() + 3000;
        while (audioThreadsAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(audioThreadsAlive());
    }

    @Test
    public void restartedRecorderKeepsItsFrameSize() throws Exception {
        controller.startAudioRecorder();
        int first = listener.microphone.poll(5, TimeUnit.SECONDS).length;
        controller.onDestroy();
        // Drops frames still queued from the first run, so the next poll sees a frame from the
        // restarted recorder.
        listener.microphone.clear();
        controller.startAudioRecorder();
        assertEquals(first, listener.microphone.poll(5, TimeUnit.SECONDS).length);
    }
}

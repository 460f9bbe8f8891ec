/*
 * Captures microphone audio at 8000 Hz as 16-bit PCM, encodes each read with Codec and hands the
 * encoded bytes to the listener, while received encoded frames are decoded and written to an
 * AudioTrack. startAudioRecorder must come first: it calls initPlayer, which sets mBufferSize, and
 * then builds the recorder, which rounds and scales that size before starting its thread and the
 * playback thread. playAudio only queues decode-and-write tasks on runPlaying, which the playback
 * thread drains every 500 ms. stopAudioRecorder stops the recorder, clears the queue and
 * interrupts both threads.
 */
package com.quickblox.videochat.core.objects;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Log;

import com.googlecode.fenravia.Codec;
import com.quickblox.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.videochat.model.utils.Debugger;

import java.util.concurrent.ConcurrentLinkedDeque;

public class AudioRecorder {

    private static final String TAG = AudioRecorder.class.getSimpleName();
    /**
     * Tasks are added by playAudio from any caller thread and run in insertion order by
     * AudioPlayingRunnable; a concurrent deque lets both sides touch it without extra locking.
     */
    private final ConcurrentLinkedDeque<Runnable> runPlaying = new ConcurrentLinkedDeque<Runnable>();
    private volatile OnQBVideoChatListener qbVideoChatListener;
    private AudioRecorderRunnable audioRecorderRunnable;
    private Thread audioRecorderThread;
    private AudioTrack speaker;
    private AudioPlayingRunnable audioPlayingRunnable;
    private Thread audioPlayingThread;
    private int mSampleRate = 8000;
    /**
     * Set to the raw minimum by initPlayer, then enlarged in place by initRecorder; the same value
     * sizes each microphone read and, times five, each decode buffer.
     */
    private int mBufferSize;

    public void setAudioListenCallBack(OnQBVideoChatListener qbVideoChatListener) {
        this.qbVideoChatListener = qbVideoChatListener;
    }

    public void startAudioRecorder() {
        // A non-null runnable means recording is already running, so a repeated start is ignored.
        if (audioRecorderRunnable != null) {
            return;
        }

        // Must run before the AudioRecorderRunnable constructor, because initRecorder works on the
        // mBufferSize that initPlayer sets.
        initPlayer();
        audioRecorderRunnable = new AudioRecorderRunnable();
        audioRecorderThread = new Thread(audioRecorderRunnable);
        audioRecorderThread.start();

        startPlayingThread();
    }

    private void startPlayingThread() {
        if (audioPlayingRunnable != null) {
            return;
        }

        audioPlayingRunnable = new AudioPlayingRunnable();
        audioPlayingThread = new Thread(audioPlayingRunnable);
        audioPlayingThread.start();
    }

    public void stopAudioRecorder() {
        if (audioRecorderRunnable != null) {
            audioRecorderRunnable.isRunning = false;
            // AudioRecord.stop throws IllegalStateException on an uninitialized instance, so stop
            // and release are attempted only when the state allows it.
            if (audioRecorderRunnable != null && audioRecorderRunnable.recorder != null && audioRecorderRunnable.recorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
                try {
                    audioRecorderRunnable.recorder.stop();
                    audioRecorderRunnable.recorder.release();

                    runPlaying.clear();

                    audioPlayingThread.interrupt();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            // Wakes the recorder thread from its 250 ms sleep; with isRunning already false the
            // loop then ends.
            audioRecorderThread.interrupt();
            audioRecorderRunnable = null;
            stopPlayingThread();
            runPlaying.clear();
        }
    }

    private void stopPlayingThread() {
        if (audioPlayingRunnable != null) {
            audioPlayingThread.interrupt();
            audioPlayingRunnable = null;
        }
    }

    private class AudioRecorderRunnable implements Runnable {

        private AudioRecord recorder;
        private volatile boolean isRunning = true;

        public AudioRecorderRunnable() {

            initRecorder();
        }

        private void initRecorder() {
            // round the buffer size up to a multiple of 480 bytes
            int mod = mBufferSize % 480;
            if (mod != 0)
                mBufferSize += 480 - mod;

            // Worked example: a minimum of 640 bytes leaves mod 160, is rounded up to 960, then
            // multiplied by 10 to give 9600 bytes per read, 4800 samples at 16 bits.
            mBufferSize *= 10;

            if (recorder != null) {
                recorder.stop();
                recorder.release();
            }

            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
                    AudioFormat.CHANNEL_IN_DEFAULT,
                    AudioFormat.ENCODING_PCM_16BIT, mBufferSize);

            Debugger.logCameraView("after recorder initing: " + recorder.getState());

            // Recording starts in the constructor, so the thread created in startAudioRecorder can
            // read at once.
            recorder.startRecording();
        }

        public void stop() {
            if (recorder == null) return;
            recorder.stop();
            recorder.release();
        }

        @Override
        public void run() {
            // An IllegalStateException from the recorder ends the thread without logging.
            try {
                byte[] samples = new byte[mBufferSize];
                byte[] data = new byte[mBufferSize];

                while (isRunning) {
                    // Frames are read only while a listener is set; without one nothing is
                    // captured or sent.
                    if (qbVideoChatListener != null) {
                        long t0 = System.nanoTime();
                        // Reads up to mBufferSize bytes; only the returned amount is passed to the
                        // encoder.
                        int amount = recorder.read(samples, 0, mBufferSize);
                        int encodedLength = Codec.instance().encode(samples, 0, amount, data, 0);
                        long t1 = System.nanoTime();
                        Debugger.logCameraView("time=" + ((t1 - t0) / 1000 / 1000) + " " + amount + " " + encodedLength);

                        // The data array is reused on every pass, so the listener gets its own
                        // copy trimmed to exactly encodedLength bytes.
                        byte[] buffer = new byte[encodedLength];
                        System.arraycopy(data, 0, buffer, 0, encodedLength);
                        t1 = System.nanoTime();
                        Debugger.logCameraView("processed my audio frame, time=" + ((t1 - t0) / 1000 / 1000) + ", size=" + buffer.length / 1024d + " kb " + (Looper.getMainLooper() == Looper.myLooper()));
                        qbVideoChatListener.onMicrophoneDataReceive(buffer);

                        try {
                            // An interrupt here is only logged; the loop keeps going until
                            // isRunning is false.
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Decoding is deferred to the playback thread, and the task reads mBufferSize and speaker when
     * it runs, not when it is queued.
     */
    public void playAudio(final byte[] encodedAudio) {
        Debugger.logReceivers("playAudio: " + encodedAudio.length);
        runPlaying.add(new Runnable() {
            @Override
            public void run() {
                // With the 9600-byte example above, the decode target is 48000 bytes.
                byte[] newSamples = new byte[mBufferSize * 5];
                int samplesLength = Codec.instance().decode(encodedAudio, 0, encodedAudio.length, newSamples, 0);
                speaker.write(newSamples, 0, samplesLength);
            }
        });
    }

    private class AudioPlayingRunnable implements Runnable {

        @Override
        public void run() {
            while (true) {
                // Holding the lock while draining means each batch of queued tasks runs to
                // completion before the thread sleeps.
                synchronized (runPlaying) {
                    while (!runPlaying.isEmpty()) {
                        Runnable r = runPlaying.pollFirst();
                        if (r != null) r.run();
                    }
                }

                try {
                    // An interrupt is the only way out of this loop; stopPlayingThread and
                    // stopAudioRecorder rely on it to end playback.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Resets mBufferSize to the raw minimum for 8000 Hz 16-bit input, releases any previous
     * AudioTrack, and builds a streaming track with five times that minimum as its buffer,
     * starting playback so queued writes play immediately.
     */
    public void initPlayer() {
        mBufferSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);

        if (speaker != null) {
            speaker.stop();
            speaker.release();
            speaker = null;
        }

        int minSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
        Log.d("initPlayer", String.valueOf(minSize));

        speaker = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_DEFAULT,
                AudioFormat.ENCODING_PCM_16BIT, minSize * 5, AudioTrack.MODE_STREAM);

        speaker.setPlaybackRate(8000);
        speaker.play();
    }
}

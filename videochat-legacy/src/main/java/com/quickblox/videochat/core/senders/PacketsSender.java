/*
 * Turns each packet into a task for one executor thread, on which a subclass's writePacket or
 * writeSuspendData runs, so writes keep the order in which they were handed in. The public send
 * methods may be called from any thread, but the subclass methods only ever run on the sender
 * thread, one at a time. Stopping takes two steps: isSending turns later posts away before they
 * reach the executor, and shutdownNow clears what was queued. The socket or stream the subclass
 * writes to is never closed here.
 */
package com.quickblox.videochat.core.senders;

import com.quickblox.videochat.model.definition.VideoChatConstants;
import com.quickblox.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.videochat.model.objects.VideoChatConfig;
import com.quickblox.videochat.model.utils.Debugger;
import com.quickblox.videochat.model.utils.VideoChatUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Sends audio and video packets to the opponent in the framing that the matching receiver in
 * core.receivers reads. Callers hand in packets from any thread (the camera callback, the audio
 * recorder); one sender thread writes them in order, so no network work runs on the caller's
 * thread. When that thread falls behind, new packets are dropped whole.
 */
public abstract class PacketsSender {

    public enum DataType {
        AUDIO,
        VIDEO
    }

    /** Packets waiting for the sender thread; more are dropped. */
    private static final int MAX_QUEUED_PACKETS = 50;
    /** An idle sender thread ends after this, so a sender dropped without stopping leaves none. */
    private static final int IDLE_THREAD_SECONDS = 5;

    protected final OnQBVideoChatListener qbVideoChatListener;
    protected final VideoChatConfig videoChatConfig;

    /**
     * With core and maximum size 1, tasks run one after another in queue order. DiscardPolicy
     * handles every refusal without throwing, whether the 50-task queue is full or execute comes
     * after shutdown: the offered task is dropped and the caller never blocks.
     */
    private final ThreadPoolExecutor senderExecutor;
    /**
     * Volatile so that a stop made on one thread is seen by the camera and recorder threads that
     * post; only the constructor sets it true, so a stopped sender stays stopped.
     */
    private volatile boolean isSending;

    public PacketsSender(OnQBVideoChatListener qbVideoChatListener, VideoChatConfig videoChatConfig) {
        this.qbVideoChatListener = qbVideoChatListener;
        this.videoChatConfig = videoChatConfig;
        isSending = true;
        senderExecutor = new ThreadPoolExecutor(1, 1, IDLE_THREAD_SECONDS, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(MAX_QUEUED_PACKETS), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, PacketsSender.this.getClass().getSimpleName());
                        thread.setDaemon(true);
                        return thread;
                    }
                }, new ThreadPoolExecutor.DiscardPolicy());
        // Lets the single core thread end as well once it has been idle for 5 seconds; the next
        // execute starts a fresh one.
        senderExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Audio is sent as given (already encoded by the codec).
     */
    public void sendAudioData(byte[] audioData) {
        send(DataType.AUDIO, audioData);
    }

    /**
     * Video comes already GZIP-compressed by QBVideoChat.
     */
    public void sendVideoData(byte[] videoData) {
        send(DataType.VIDEO, videoData);
    }

    /**
     * Sends one short packet telling whether this side's stream is suspended. It is
     * SUSPEND_STREAM_LENGTH (10) bytes: the first 9 bytes of VideoChatUtils.suspendStream, then 1
     * if suspended or 0 if not. The receivers skip reads of 10 bytes or less as media, but any
     * packet shows them that the connection works: the UDP receiver's 2 s check passes and the TCP
     * receiver reports the call started.
     */
    public void sendSuspendData(final boolean isSuspended) {
        // copyOf makes a fresh 10-byte array, zero-padded if suspendStream is shorter, so setting
        // its last byte never changes the shared suspendStream.
        final byte[] suspendData = Arrays.copyOf(VideoChatUtils.suspendStream,
                VideoChatConstants.SUSPEND_STREAM_LENGTH);
        suspendData[suspendData.length - 1] = (byte) (isSuspended ? 1 : 0);
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    writeSuspendData(suspendData);
                } catch (IOException e) {
                    Debugger.logSenders(e);
                }
            }
        });
    }

    /**
     * Drops the packets not yet written and ends the sender thread. The socket is left to the
     * receiver, which closes it in stopReceiver.
     */
    public void stopSendingData() {
        Debugger.logSenders("stopSendingData");
        isSending = false;
        // shutdownNow removes the queued tasks and interrupts the sender thread; a packet already
        // being written may still finish.
        senderExecutor.shutdownNow();
    }

    private void send(final DataType dataType, final byte[] data) {
        // A null packet is skipped before it is queued, so writePacket never receives null.
        if (data == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    writePacket(dataType, data);
                } catch (IOException e) {
                    Debugger.logSenders(e);
                }
            }
        });
    }

    private void post(Runnable task) {
        if (!isSending) {
            return;
        }
        try {
            senderExecutor.execute(task);
        } catch (RejectedExecutionException e) {
            // stopped meanwhile
        }
    }

    /**
     * Writes one whole packet, framed for the opponent's receiver. Runs on the sender thread.
     */
    protected abstract void writePacket(DataType dataType, byte[] data) throws IOException;

    /**
     * Writes the suspend packet as it is. Runs on the sender thread.
     */
    protected abstract void writeSuspendData(byte[] suspendData) throws IOException;

    /**
     * Joins arrays, e.g. a payload and its markers, into one new array.
     */
    protected static byte[] concat(byte[]... parts) {
        // Lengths are summed first so one array of the exact size is allocated; e.g. concat({1,
        // 2}, {}, {3}) gives {1, 2, 3}, and an empty part adds nothing.
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] joined = new byte[length];
        int position = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, joined, position, part.length);
            position += part.length;
        }
        return joined;
    }
}

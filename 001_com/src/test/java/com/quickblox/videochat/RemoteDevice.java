package com.quickblox.videochat;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.utils.Utils;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.model.objects.MessageExtension;
import com.quickblox.videochat.model.utils.VideoChatUtils;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;

/**
 * The other phone in a legacy call: its own connection to the stand-in chat, sending and reading
 * the same signaling messages that the library does.
 */
public class RemoteDevice {

    public static final int LOCAL_ID = 1;
    public static final int REMOTE_ID = 2;

    public final QBChatService chat = new QBChatService();
    private final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

    public RemoteDevice() {
        QBChatService.getInstance().login(new QBUser(LOCAL_ID));
        chat.login(new QBUser(REMOTE_ID));
        chat.getVideoChatSignalingManager().addSignalingListener((signaling, message) -> received.add(message));
    }

    public void send(Message.Type type, String body, Map<String, String> params) throws Exception {
        MessageExtension extension = new MessageExtension("extraParams", "");
        for (Map.Entry<String, String> param : params.entrySet()) {
            extension.setValue(param.getKey(), param.getValue());
        }
        Message message = new Message();
        message.setType(type);
        message.setBody(body);
        message.addExtension(extension);
        message.setTo(Utils.getJid(LOCAL_ID));
        chat.getVideoChatSignalingManager().sendSignalMessage(message);
    }

    /** The next message of this type, skipping others; fails after the timeout. */
    public Message expect(Message.Type type, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Message message = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (message == null) {
                throw new AssertionError("no " + type + " within " + timeoutMs + " ms");
            }
            if (message.getType() == type) {
                return message;
            }
        }
    }

    public Message poll(long timeoutMs) throws InterruptedException {
        return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public static Map<String, String> params(Message message) {
        return VideoChatUtils.getExtraParams(message.getExtensions().iterator().next().toXML().toString());
    }

    public void close() {
        chat.logout();
    }
}

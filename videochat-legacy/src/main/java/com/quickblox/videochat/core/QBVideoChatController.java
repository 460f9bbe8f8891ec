/*
 * Keeps a map from session ID to each active QBVideoChat, together with one AudioRecorder and one
 * XMPPConnectionClient, and drives call setup, signaling and teardown across them. Incoming
 * signaling reaches the anonymous listener once initQBVideoChatMessageListener has registered it,
 * and is routed by the message's session ID to the matching chat. Accepting a call starts the
 * recorder, tells the UI listener, then registers a new chat; finishing stops the recorder and
 * removes the chat. Outgoing audio and video are copied to every registered chat.
 * setQBVideoChatListener must run before any accept call or cancel message, because those call the
 * UI listener without a null check.
 */
package com.quickblox.videochat.core;

import android.text.TextUtils;

import com.quickblox.chat.QBSignaling;
import com.quickblox.chat.listeners.QBVideoChatSignalingListener;
import com.quickblox.chat.utils.Utils;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.core.objects.AudioRecorder;
import com.quickblox.videochat.core.objects.QBVideoChat;
import com.quickblox.videochat.core.objects.XMPPConnectionClient;
import com.quickblox.videochat.model.listeners.OnQBVideoChatListener;
import com.quickblox.videochat.model.listeners.OnXmppConnectionClientListener;
import com.quickblox.videochat.model.objects.CallState;
import com.quickblox.videochat.model.objects.CallType;
import com.quickblox.videochat.model.objects.VideoChatConfig;
import com.quickblox.videochat.model.utils.Debugger;
import com.quickblox.videochat.model.utils.SignalingSenderReceiver;
import com.quickblox.videochat.model.utils.VideoChatUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public class QBVideoChatController {

    private static QBVideoChatController instance;

    private XMPPConnectionClient xmppConnectionClient;

    /**
     * Keyed by session ID; onDestroy sets it to null and clearVideoChatsList replaces it with a
     * new map instead of clearing it.
     */
    private ConcurrentHashMap<String, QBVideoChat> videoChatsHashMap;

    private AudioRecorder audioRecorder;

    private OnQBVideoChatListener qbVideoChatListener;

    public QBVideoChatController() {
        initService();
    }

    /**
     * Field initializers run before the constructor body, so onXmppMessageReceive is already built
     * when it is handed to the XMPP client here.
     */
    private void initService() {
        audioRecorder = new AudioRecorder();
        videoChatsHashMap = new ConcurrentHashMap<String, QBVideoChat>();
        xmppConnectionClient = new XMPPConnectionClient(onXmppMessageReceive);
    }

    /**
     * Synchronized so that two threads calling this first at the same time get one shared
     * controller.
     */
    public static synchronized QBVideoChatController getInstance() {
        if (instance == null) {
            instance = new QBVideoChatController();
        }
        return instance;
    }

    //init QBVideoChatListener
    public void initQBVideoChatMessageListener() throws XMPPException {
        Debugger.logConnection("initQBVideoChatMessageListener");
        SignalingSenderReceiver.getInstance().addSignalingListener(listener);
    }

    //process signaling messages
    QBVideoChatSignalingListener listener = new QBVideoChatSignalingListener() {

        // The first four message types are forwarded to the chat whose session ID the message
        // carries; a message with no session ID, or one for an unknown session, is dropped. A
        // cancel message only reports ON_CANCELED_CALL to the UI with a null config and leaves the
        // map unchanged, and any other type is ignored.
        @Override
        public void processSignalMessage(QBSignaling qbSignaling, Message message) {
            QBVideoChat qbVideoChat;
            switch (message.getType()) {
                case qbvideochat_sendPublicAddress:
                    qbVideoChat = getQbVideoChat(message);
                    if (qbVideoChat != null) {
                        qbVideoChat.processOpponentAddress(message);
                    }
                    break;

                case qbvideochat_stopCall:
                    qbVideoChat = getQbVideoChat(message);
                    if (qbVideoChat != null) {
                        qbVideoChat.processStopCallMessage(message);
                    }
                    break;

                case qbvideochat_sendTURNRelayAddress:
                    qbVideoChat = getQbVideoChat(message);
                    if (qbVideoChat != null) {
                        qbVideoChat.processTurnRelayAddressMessage(message);
                    }
                    break;

                case qbvideochat_p2pIsNotPossible:
                    qbVideoChat = getQbVideoChat(message);
                    if (qbVideoChat != null) {
                        qbVideoChat.processP2PIsNotPossible(message);
                    }
                    break;

                case qbvideochat_cancelCall:
                    qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_CANCELED_CALL, null);
                    break;

            }
        }
    };


    /**
     * Same lookup and forwarding as the sendPublicAddress case above; does nothing when no chat
     * matches.
     */
    private void processOpponentAddress(Message message) {
        QBVideoChat qbVideoChat = getQbVideoChat(message);
        if (qbVideoChat == null) {
            return;
        }
        qbVideoChat.processOpponentAddress(message);
    }

    /**
     * Returns null either when VideoChatUtils finds no session ID in the message or when no chat
     * is registered under that ID; the logged booleans record which lookup failed.
     */
    private QBVideoChat getQbVideoChat(Message message) {
        String sessionID = VideoChatUtils.getSessionID(message);
        Debugger.logConnection((sessionID == null) + "");
        if (sessionID == null) {
            return null;
        }
        Debugger.logConnection("sessionID: " + sessionID);
        QBVideoChat qbVideoChat = videoChatsHashMap.get(sessionID);
        Debugger.logConnection((qbVideoChat == null) + "");
        if (qbVideoChat == null) {
            return null;
        }
        return qbVideoChat;
    }

    /**
     * isCallerExist does a linear scan over the chats, so it is true if any chat already has this
     * opponent, e.g. a chat with opponent 42 and an incoming caller 42. getVideoChatListener reads
     * the field on each call, so the client always sees the latest listener.
     */
    private OnXmppConnectionClientListener onXmppMessageReceive = new OnXmppConnectionClientListener() {
        @Override
        public boolean isCallerExist(int callerId) {
            Iterator<QBVideoChat> iterator = videoChatsHashMap.values().iterator();
            while (iterator.hasNext()){
                QBVideoChat vc = iterator.next();
                if(vc.getVideoChatConfig().getOpponentId() == callerId){
                    return true;
                }
            }

            return false;
        }

        @Override
        public OnQBVideoChatListener getVideoChatListener() {
            return qbVideoChatListener;
        }
    };

    /**
     * Stores the listener, re-subscribes the XMPP client for currentUser, and passes the listener
     * to the recorder and to each chat already open, so those chats report to it too. Chats
     * created later get it through addNewVideoChat.
     */
    public void setQBVideoChatListener(QBUser currentUser, OnQBVideoChatListener l) throws XMPPException {
        Debugger.logConnection("setQBVideoChatListener");
        qbVideoChatListener = l;
        xmppConnectionClient.updateXmppChatMessageListener(currentUser);
        audioRecorder.setAudioListenCallBack(l);
        for (QBVideoChat videoChat : videoChatsHashMap.values()) {
            videoChat.setQbVideoChatListener(l);
        }
    }

    /**
     * Only returns the config built by the XMPP client; nothing enters the map until one of the
     * accept methods runs.
     */
    public VideoChatConfig callFriend(QBUser callee_user, CallType call_type, HashMap<String, String> extraProperties) {
        Debugger.logConnection("callFriend = " + callee_user.toString());
        return xmppConnectionClient.callResponderOrFriend(callee_user, call_type, extraProperties);
    }

    /**
     * Caller side: a session that is already in the map is ignored, so a repeated accept for it
     * does nothing.
     */
    public void onAcceptFriendCall(VideoChatConfig videoChatConfig, HashMap<String, String> extraProperties) {
        Debugger.logConnection("onAcceptFriendCall with = " + videoChatConfig.toString());

        if (videoChatsHashMap.get(videoChatConfig.getSessionId()) != null) {
            return;
        }

        // The recorder is started and the UI is told ON_START_CONNECTING before the chat exists,
        // so the UI hears about connecting first.
        audioRecorder.startAudioRecorder();
        qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_START_CONNECTING, videoChatConfig);
        QBVideoChat newVideoChat = addNewVideoChat(videoChatConfig);
        newVideoChat.onAcceptCallByFriend();
    }

    /**
     * Callee side of the same flow. Here a null result from addNewVideoChat, which happens when
     * the config has no session ID, is checked before acceptCall receives extraProperties.
     */
    public void acceptCallByFriend(VideoChatConfig videoChatConfig, HashMap<String, String> extraProperties) {
        Debugger.logConnection("acceptCallByFriend with = " + videoChatConfig.toString());

        if (videoChatsHashMap.get(videoChatConfig.getSessionId()) != null) {
            return;
        }

        audioRecorder.startAudioRecorder();
        qbVideoChatListener.runOnVideoChatStateChangeUI(CallState.ON_START_CONNECTING, videoChatConfig);
        QBVideoChat newVideoChat = addNewVideoChat(videoChatConfig);
        Debugger.logConnection("qbVideoChat == null: " + (newVideoChat == null));
        if (newVideoChat != null) {
            newVideoChat.acceptCall(extraProperties);
        }
    }

    /**
     * Only sends a reject signal; the map and the recorder are left unchanged.
     */
    public void rejectCall(VideoChatConfig info) {
        rejectCall(info, null);
    }

    public void rejectCall(VideoChatConfig info, HashMap<String, String> extraProperties) {
        SignalingSenderReceiver.getInstance().sendRejectCallMsg(info, extraProperties);
    }


    /**
     * A null config, a null map or an empty session ID makes this clear every chat. A session ID
     * that is not in the map does nothing, and the recorder keeps running. Otherwise it stops
     * audio, resets speaking, finishes the chat with the config's extra params and removes it.
     */
    public void finishVideoChat(VideoChatConfig videoChatConfig) {
        Debugger.logConnection("finishVideoChat with= " + videoChatConfig);
        if (videoChatConfig == null || videoChatsHashMap == null || TextUtils.isEmpty(videoChatConfig.getSessionId())) {
            clearVideoChatsList();
            return;
        }
        QBVideoChat videoChat = videoChatsHashMap.get(videoChatConfig.getSessionId());
        if (videoChat == null) {
            return;
        }
        audioRecorder.stopAudioRecorder();
        xmppConnectionClient.setSpeaking(false);
        videoChat.finishVideoChat(videoChatConfig.getExtraParams());
        // remove finished videoChat from list
        videoChatsHashMap.remove(videoChatConfig.getSessionId());
        videoChat = null;
    }

    /**
     * Ends whichever chat getActiveVideoChatConfig picks. getVideoChatListSize also recreates the
     * map if onDestroy left it null.
     */
    public void finishActiveVideoChat() {
        if (getVideoChatListSize() > 0) {
            finishVideoChat(getActiveVideoChatConfig());
        }
    }

    /**
     * Each chat is finished with null extras before the map is swapped for an empty one. Any
     * collection earlier returned by getQBVideoChats still views the old map.
     */
    public void clearVideoChatsList() {
        Debugger.logConnection("clearVideoChatsList");
        xmppConnectionClient.clear();
        if (videoChatsHashMap == null || videoChatsHashMap.isEmpty()) {
            // no videochats
        } else {
            for (QBVideoChat videoChat : videoChatsHashMap.values()) {
                videoChat.finishVideoChat(null);
            }
        }
        videoChatsHashMap = new ConcurrentHashMap<String, QBVideoChat>();
    }

    // On destroy service
    public void onDestroy() {
        SignalingSenderReceiver.getInstance().removeSignalingListener(listener);
        clearVideoChatsList();

        videoChatsHashMap = null;
        audioRecorder.stopAudioRecorder();
    }

    public void startAudioRecorder() {
        audioRecorder.startAudioRecorder();
    }

    public VideoChatConfig getActiveVideoChatConfig() {
        // the first video chat in the list is the active one
        VideoChatConfig activeVideoChatConfig = null;
        Debugger.logConnection("getActiveVideoChatConfig : size=" + videoChatsHashMap.size());
        // Returns the config of the first chat the map's iterator yields, which follows
        // ConcurrentHashMap's hash order rather than the order chats were added. Returns null when
        // the map is empty.
        for (QBVideoChat videoChat : videoChatsHashMap.values()) {
            Debugger.logConnection("activeVideoChatConfig : size=" + videoChat.getVideoChatConfig());
            activeVideoChatConfig = videoChat.getVideoChatConfig();
            break;
        }
        return activeVideoChatConfig;
    }

    /**
     * finishVideoChat resets this to false on its own.
     */
    public void setSpeaking(boolean speaking) {
        xmppConnectionClient.setSpeaking(speaking);
    }

    public void playAudio(byte[] receivedData) {
        audioRecorder.playAudio(receivedData);
    }

    /**
     * Each frame goes to every registered chat; with no chats nothing is sent.
     */
    public void sendVideo(byte[] image) {
        for (QBVideoChat videoChat : videoChatsHashMap.values()) {
            videoChat.sendVideoData(image);
        }
    }

    public void sendAudio(byte[] pcm) {
        for (QBVideoChat videoChat : videoChatsHashMap.values()) {
            videoChat.sendAudioData(pcm);
        }
    }

    /**
     * Creates an empty map first if onDestroy left it null, so the size is 0 rather than a
     * NullPointerException.
     */
    public int getVideoChatListSize() {
        if (videoChatsHashMap == null) {
            videoChatsHashMap = new ConcurrentHashMap<String, QBVideoChat>();
        }
        return videoChatsHashMap.size();
    }

    /**
     * A live view of the current map; writes through this controller show up until
     * clearVideoChatsList swaps the map out.
     */
    public Collection<QBVideoChat> getQBVideoChats() {
        return videoChatsHashMap.values();
    }

    /**
     * The sender's user ID is parsed from the message's from address and matched against each
     * chat's opponent. Returns the first matching session ID, or an empty string when none
     * matches.
     */
    private String getSessionIdChatByOpponentId(Message message) {
        for (QBVideoChat videoChat : videoChatsHashMap.values()) {
            if (videoChat.getVideoChatConfig().getOpponentId() == Utils.parseUserId(message.getFrom())) {
                return videoChat.getVideoChatConfig().getSessionId();
            }
        }
        return "";
    }

    /**
     * At most one chat per opponent is kept on this path. Example: if session "a" with opponent 7
     * is in the map and a config for session "b" with opponent 7 arrives, "a" is removed and
     * rejected with empty extras, then "b" is added. A null session ID still removes the old chats
     * but returns null without adding one. An entry already stored under the same session ID is
     * replaced by put.
     */
    private QBVideoChat addNewVideoChat(VideoChatConfig videoChatConfig) {
        Debugger.logConnection("addNewVideoChat 1");
        QBVideoChat oldChat = null;
        // Removing entries while iterating is allowed, because ConcurrentHashMap iterators are
        // weakly consistent and do not throw ConcurrentModificationException.
        for (QBVideoChat videoChat : videoChatsHashMap.values()) {
            Debugger.logConnection(videoChat.getVideoChatConfig().toString() + " " + videoChat.getVideoChatConfig().getExtraParams());
            Debugger.logConnection(videoChat.toString());
            if (videoChat.getVideoChatConfig().getOpponentId() == videoChatConfig.getOpponentId()) {
                Debugger.logConnection("qbVideoChat.getVideoChatConfig().getOpponentId() == videoChatConfig.getOpponentId()");
                oldChat = videoChatsHashMap.remove(videoChat.getVideoChatConfig().getSessionId());
                Debugger.logConnection("removed here: " + (oldChat == null));
                if(oldChat != null) {
                    oldChat.rejectCall(new HashMap<String, String>());
                }
            }
        }
        Debugger.logConnection("removed == null: " + (oldChat == null));
        Debugger.logConnection("videoChatConfig.getSessionId() == null: " + (videoChatConfig.getSessionId() == null));
        if (videoChatConfig.getSessionId() == null) {
            return null;
        }
        QBVideoChat chat = new QBVideoChat(videoChatConfig, qbVideoChatListener);
        videoChatsHashMap.put(videoChatConfig.getSessionId(), chat);
        Debugger.logConnection("addNewVideoChat 2: " + (chat == null));

        return chat;
    }

    /**
     * Finishes and removes every chat except the one whose session ID equals the given config's.
     * Chats with a null session ID are skipped, and each finish uses the given config's extra
     * params.
     */
    public void removeExtraVideoChats(VideoChatConfig videoChatConfig) {
        if (videoChatConfig == null) {
            return;
        }
        for (QBVideoChat videoChat : videoChatsHashMap.values()) {
            String sessionId = videoChat.getVideoChatConfig().getSessionId();
            if (videoChat == null || sessionId == null || sessionId.equals(videoChatConfig.getSessionId())) {
                continue;
            }
            Debugger.logConnection("removeExtraVideoChat =  " + videoChat.getVideoChatConfig());
            videoChat.finishVideoChat(videoChatConfig.getExtraParams());
            videoChatsHashMap.remove(sessionId);
        }
        // Only a hint asking the JVM to run garbage collection after the chats are dropped.
        System.gc();
    }


    /**
     * Returns null for a null or empty session ID, and also after onDestroy has nulled the map.
     */
    public QBVideoChat getVideoChatBySessionID(String sessionId) {
        if (!TextUtils.isEmpty(sessionId) && videoChatsHashMap != null) {
            return videoChatsHashMap.get(sessionId);
        }
        return null;
    }

    public void stopCalling() {
        xmppConnectionClient.stopCalling();
    }
}

/*
 * Rings outgoing calls and dispatches incoming call signaling. Calling one user or a list starts a
 * background thread that re-sends the call message to every target every 3 seconds until its
 * counter runs out, then reports ON_DID_NOT_ANSWERED for each target the listener does not already
 * know as a caller. Incoming call, accept and reject messages arrive through one signaling
 * listener registered once per client. Accept and reject stop the ringing thread before posting a
 * state change to the video chat listener. The isSpeaking flag, set from outside, suppresses
 * repeat call notifications from a known caller during a call.
 */
package com.quickblox.videochat.core.objects;

import android.util.Log;

import com.quickblox.chat.QBSignaling;
import com.quickblox.chat.listeners.QBVideoChatSignalingListener;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.model.definition.VideoChatConstants;
import com.quickblox.videochat.model.listeners.OnXmppConnectionClientListener;
import com.quickblox.videochat.model.objects.CallState;
import com.quickblox.videochat.model.objects.CallType;
import com.quickblox.videochat.model.objects.VideoChatConfig;
import com.quickblox.videochat.model.utils.Debugger;
import com.quickblox.videochat.model.utils.SignalingSenderReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public class XMPPConnectionClient {

    /**
     * callingRunnable and callingThread always hold the most recent ringing loop, and stopCalling
     * acts only on that pair.
     */
    private CallingRunnable callingRunnable;
    private Thread callingThread;
    private boolean isSpeaking;
    private OnXmppConnectionClientListener onXmppConnectionClientListener;
    /**
     * Once set, this makes updateXmppChatMessageListener return early, so this client adds at most
     * one signaling listener.
     */
    private QBUser currentUser;

    public XMPPConnectionClient(OnXmppConnectionClientListener onXmppConnectionClientListener) {
        this.onXmppConnectionClientListener = onXmppConnectionClientListener;
    }

    /**
     * Any earlier ringing loop is stopped first, so at most one loop sends call messages at a
     * time. The method returns at once and all sending happens on the new thread.
     */
    public void callFriends(List<QBUser> users, HashMap<String, String> callParams, CallType callType) {
        stopCalling();
        callingRunnable = new CallingRunnable(users, callType, callParams);
        callingThread = new Thread(callingRunnable);
        callingThread.start();
    }

    /**
     * The returned config is the runnable's own object, built in its constructor before the thread
     * starts. The ringing thread keeps overwriting its opponent id, but with a single user that id
     * is always the one passed here.
     */
    public VideoChatConfig callResponderOrFriend(QBUser user, CallType callType, HashMap<String, String> callParams) {
        stopCalling();
        callingRunnable = new CallingRunnable(user, callType, callParams);
        callingThread = new Thread(callingRunnable);
        callingThread.start();
        return callingRunnable.getVideoChatConfig();
    }

    /**
     * The user argument is used only as a marker: a later call with a different user is ignored.
     * Signal types other than the three handled below are dropped.
     */
    public void updateXmppChatMessageListener(QBUser user) throws XMPPException {
        if (currentUser != null) {
            return;
        }
        currentUser = user;
        SignalingSenderReceiver.getInstance().addSignalingListener(new QBVideoChatSignalingListener() {

            public void processSignalMessage(QBSignaling signaling, Message message) {
                switch (message.getType()) {
                    case qbvideochat_call:
                        processCallingMessage(message);
                        break;
                    case qbvideochat_acceptCall:
                        processAcceptCallMessage(message);
                        break;
                    case qbvideochat_rejectCall:
                        processRejectCallMessage(message);
                        break;
                }
            }
        });
    }

    public void setSpeaking(boolean isSpeaking) {
        this.isSpeaking = isSpeaking;
    }

    /**
     * The config is built with false here but with true for accept and reject; what the flag
     * changes is decided inside VideoChatConfig. The message is dropped only when the caller is
     * already known and isSpeaking is true. A caller not yet known always reaches the UI as
     * ACCEPT, even during a call.
     */
    private void processCallingMessage(Message message) {
        VideoChatConfig videoChatConfig = VideoChatConfig.create(message, false);

        boolean answerToCall = onXmppConnectionClientListener.isCallerExist(videoChatConfig.getOpponentId());

        if (answerToCall) {
            if (isSpeaking) {
                return;
            }
        }
        Debugger.logConnection("CALLING: opponentId=" + videoChatConfig.getOpponentId() + ", sessionID= "
                + videoChatConfig.getSessionId());

        onXmppConnectionClientListener.getVideoChatListener().runOnVideoChatStateChangeUI(CallState.ACCEPT,
                videoChatConfig);
    }

    /**
     * stopCalling runs first. It empties the runnable's user list, so the ringing thread's final
     * loop finds nobody to report as unanswered.
     */
    private void processAcceptCallMessage(Message message) {
        stopCalling();
        VideoChatConfig videoChatConfig = VideoChatConfig.create(message, true);
        Debugger.logConnection("ACCEPTED_CALL: opponentId=" + videoChatConfig.getOpponentId() + ", sessionID= "
                + videoChatConfig.getSessionId());
        onXmppConnectionClientListener.getVideoChatListener().runOnVideoChatStateChangeUI(
                CallState.ON_ACCEPT_BY_USER, videoChatConfig);
    }

    private void processRejectCallMessage(Message message) {
        stopCalling();
        VideoChatConfig videoChatConfig = VideoChatConfig.create(message, true);
        Debugger.logConnection("REJECT_CALL: opponentId=" + videoChatConfig.getOpponentId() + ", sessionID= "
                + videoChatConfig.getSessionId());
        onXmppConnectionClientListener.getVideoChatListener().runOnVideoChatStateChangeUI(
                CallState.ON_REJECTED_BY_USER, videoChatConfig);
    }

    /**
     * Does nothing before the first call. The interrupt wakes the thread from its 3-second sleep,
     * so it exits without waiting out the delay.
     */
    public void stopCalling() {
        if (callingRunnable != null) {
            callingRunnable.stopCalling();
            callingThread.interrupt();
        }
    }

    /**
     * Returns the client to idle, with no ringing and not speaking. currentUser and the registered
     * signaling listener stay in place.
     */
    public void clear() {
        stopCalling();
        setSpeaking(false);
    }

    private class CallingRunnable implements Runnable {

        private VideoChatConfig videoChatConfig;
        /**
         * Milliseconds between rounds of call messages. With a call count of 3, messages go out at
         * about 0, 3 and 6 seconds, and the unanswered callback fires at about 9 seconds.
         */
        private final int delayPeriod = 3000;
        private byte callNumber = VideoChatConstants.DEFAULT_CALL_COUNT;
        private List<QBUser> users;

        /**
         * Call one friend.
         * 
         * @param user
         *            target friend
         * @param callType
         *            call type (VideoCall or Audio call)
         */
        public CallingRunnable(QBUser user, CallType callType, HashMap<String, String> callParams) {
            // The single user is wrapped in a list so that sending and the unanswered callback
            // share one code path.
            users = new LinkedList<QBUser>();
            users.add(user);
            videoChatConfig = VideoChatConfig.create(user.getId(), callType, callParams);
        }

        /**
         * Call few responders.
         *
         * @param users
         *            target friends
         * @param callType
         *            call type (VideoCall or Audio call)
         */
        public CallingRunnable(List<QBUser> users, CallType callType, HashMap<String, String> callParams) {
            this.users = users;
            // A null callParams becomes an empty map here, but the single-user constructor passes
            // null through unchanged. users.get(0) requires a non-empty list, and the exception
            // would be thrown on the caller's thread.
            if (callParams == null) {
                callParams = new HashMap<String, String>();
            }
            videoChatConfig = VideoChatConfig.create(users.get(0).getId(), callType, callParams);
        }

        @Override
        public void run() {
            try {
                // Each round sends to every user and then sleeps. Zeroing callNumber through
                // stopCalling ends the loop at the next check.
                while (callNumber > 0) {
                    Debugger.logConnection("CALLNUMBER: " + callNumber);
                    sendCallMessages();
                    Thread.sleep(delayPeriod);
                    callNumber--;
                }
            } catch (InterruptedException ignore) {
                ignore.printStackTrace();
            }
            // call "onDidNotAnsweredCall" callback
            sendNotAnsweredCallback();
        }

        private void sendCallMessages() {
            Debugger.logConnection("users.count: " + users.size());
            for (QBUser user : users) {
                // One shared config is reused, and its opponent id is overwritten before each
                // send. After the loop it holds the last user's id.
                videoChatConfig.setOpponentId(user.getId());
                SignalingSenderReceiver.getInstance().sendCallMsg(videoChatConfig);
            }
        }

        private void sendNotAnsweredCallback() {
            for (QBUser user : users) {
                videoChatConfig.setOpponentId(user.getId());
                // Reports nothing when there is no video chat listener. Users for whom
                // isCallerExist returns true are skipped.
                if (onXmppConnectionClientListener.getVideoChatListener() == null
                        || onXmppConnectionClientListener.isCallerExist(videoChatConfig.getOpponentId())) {
                    continue;
                }
                onXmppConnectionClientListener.getVideoChatListener().runOnVideoChatStateChangeUI(
                        CallState.ON_DID_NOT_ANSWERED, videoChatConfig);
            }
        }

        public VideoChatConfig getVideoChatConfig() {
            return videoChatConfig;
        }

        /**
         * Stops the loop indirectly: the counter becomes 0 and the user list is replaced, not
         * cleared. Replacing it leaves the list passed to callFriends unmodified, and the final
         * callback then has nobody to report.
         */
        public void stopCalling() {
            Log.d("CameraViewLayer", "stopCalling");
            users = new ArrayList<QBUser>();
            callNumber = 0;
        }
    }
}

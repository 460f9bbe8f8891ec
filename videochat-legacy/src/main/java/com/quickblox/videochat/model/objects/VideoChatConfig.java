/*
 * Holds one call's settings: session id, opponent id, caller role, call type, extra parameters,
 * and suspend and connected flags. Outgoing calls get a config from the first create with a fresh
 * session id. Incoming calls build one from an XMPP message, and configs also come back from a
 * Parcel. Call type travels as the string "1" for video with audio, and any other value means
 * audio only. Only opponent id, session id, call type and caller role are parcelled.
 */
package com.quickblox.videochat.model.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.quickblox.videochat.model.definition.VideoChatConstants;
import com.quickblox.videochat.model.utils.Debugger;
import com.quickblox.videochat.model.utils.VideoChatUtils;

import java.util.HashMap;

import org.jivesoftware.smack.packet.Message;

public class VideoChatConfig implements Parcelable {

    private boolean isSuspendStream;

    private CallType callType;

    private String sessionId;
    private HashMap<String, String> extraParams;

    private int opponentId;
    private boolean isCaller;
    private boolean isConnected;

    /**
     * callType must not be null. "1" selects VIDEO_AUDIO, while any other value, such as "2" or
     * "", selects AUDIO.
     */
    public VideoChatConfig(String sessionId, int opponentId, boolean isCaller, String callType,HashMap<String, String> extraParams) {
        this.sessionId = sessionId;
        this.opponentId = opponentId;
        this.isCaller = isCaller;
        this.extraParams = extraParams;
        if (callType.equals("1")){
            this.callType = CallType.VIDEO_AUDIO;
            Debugger.logConnection("VIDEO_AUDIO");
        }else{
            this.callType = CallType.AUDIO;
            Debugger.logConnection("AUDIO");
        }

        Log.d("CALTYPESET_",callType.toString());
    }

    /**
     * Starts with the stream suspended and a video call. The first create builds on this before
     * filling in the ids.
     */
    public VideoChatConfig() {
        isSuspendStream = true;
        callType = CallType.VIDEO_AUDIO;
    }

    /**
     * A null type falls back to VIDEO_AUDIO and is stored, so later reads agree.
     */
    public CallType getCallType() {
        if (callType == null) {
            callType = CallType.VIDEO_AUDIO;
        }
        return callType;
    }

    /**
     * Reads the field directly, so a null type here reports false even though getCallType would
     * report VIDEO_AUDIO.
     */
    public boolean isSendVideoAvailable(){
        return callType == CallType.VIDEO_AUDIO;
    }

    public void setCallType(CallType callType) {
        // A null argument is stored as VIDEO_AUDIO.
        if (callType == null) {
            callType = CallType.VIDEO_AUDIO;
        }
        Log.d("CALTYPESET_",callType.toString());
        this.callType = callType;
    }

    public boolean isSuspendStream() {
        return isSuspendStream;
    }

    public void setSuspendStream(boolean suspendStream) {
        isSuspendStream = suspendStream;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isCaller() {
        return isCaller;
    }

    public void setCaller(boolean caller) {
        isCaller = caller;
    }

    public int getOpponentId() {
        return opponentId;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }


    public void setOpponentId(int opponentId) {
        this.opponentId = opponentId;
    }

    public HashMap<String, String> getExtraParams() {
        // Creates an empty map on first access, so callers can add entries to the map that is
        // returned.
        if (extraParams == null) {
            extraParams = new HashMap<String, String>();
        }
        return extraParams;
    }

    public void setExtraParams(HashMap<String, String> extraParams) {
        this.extraParams = extraParams;
    }

    public void addExtraParam(String name, String value) {
        if (extraParams == null){
            extraParams = new HashMap<String, String>();
        }
        extraParams.put(name, value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(opponentId);
        // The write order of int, then string array, then boolean array must match the Parcel
        // constructor. Call type is written as "1" for VIDEO_AUDIO and "2" for anything else.
        dest.writeStringArray(new String[]{sessionId,(callType == CallType.VIDEO_AUDIO ? "1":"2")});
        dest.writeBooleanArray(new boolean[]{isCaller});
    }


    public static final Parcelable.Creator<VideoChatConfig> CREATOR = new Parcelable.Creator<VideoChatConfig>() {
        public VideoChatConfig createFromParcel(Parcel in) {
            return new VideoChatConfig(in);
        }

        public VideoChatConfig[] newArray(int size) {
            return new VideoChatConfig[size];
        }
    };


    /**
     * Reads fields in the order writeToParcel wrote them. The suspend and connected flags and the
     * extra parameters are not carried, so they come back as false and null.
     */
    private VideoChatConfig(Parcel parcel) {
        opponentId = parcel.readInt();

        // The array length must equal the written length of 2, because Parcel.readStringArray
        // rejects a mismatch.
        String[] stringArr = new String[2];
        parcel.readStringArray(stringArr);
        sessionId = stringArr[0];
        if (stringArr[1].equals("1")){
            callType = CallType.VIDEO_AUDIO;
            Debugger.logConnection("VIDEO_AUDIO");
        }else{
            callType = CallType.AUDIO;
            Debugger.logConnection("AUDIO");
        }

        boolean[] boolArr = new boolean[1];
        parcel.readBooleanArray(boolArr);
        isCaller = boolArr[0];
    }

    @Override
    public String toString() {
        return "VideoChatConfig[sessionId=" + sessionId +
                "callType=" + callType +
                "opponentId=" + opponentId +
                "isCaller=" + isCaller;
    }

    /**
     * Session id comes from VideoChatUtils.generateSessionId, and the suspend flag stays true from
     * the default constructor. The caller role is left false.
     */
    public static VideoChatConfig create(int opponentId, CallType callType, HashMap<String, String> extraParams) {
        VideoChatConfig videoChatConfigForCall = new VideoChatConfig();

        videoChatConfigForCall.setSessionId(VideoChatUtils.generateSessionId());
        videoChatConfigForCall.setCallType(callType);
        videoChatConfigForCall.setOpponentId(opponentId);
        videoChatConfigForCall.setExtraParams(extraParams);

        return videoChatConfigForCall;
    }

    /**
     * Extra parameters are parsed only from the first extension's XML. When they lack callType,
     * the call defaults to "1", which is video with audio.
     */
    public static VideoChatConfig create(Message videoChatMessage, boolean isCaller) {
        String receivedSessionID= VideoChatUtils.getSessionID(videoChatMessage);
        int opponentId = VideoChatUtils.getSenderId(videoChatMessage.getFrom());
        HashMap<String, String> extraParams = new HashMap<String, String>();
        if(!videoChatMessage.getExtensions().isEmpty()){
            extraParams = VideoChatUtils.getExtraParams(videoChatMessage.getExtensions().iterator().next().toXML().toString());
        }
        String callType = extraParams.get(VideoChatConstants.CALL_TYPE)==null ?"1":extraParams.get(VideoChatConstants.CALL_TYPE).toString();

        return new VideoChatConfig(receivedSessionID, opponentId, isCaller, callType,extraParams);
    }

    /**
     * Returns false when either id is null or empty, so two missing ids never count as the same
     * session.
     */
    public boolean isSessionEquals(String receivedSessionId) {
        Debugger.logConnection("currentSessionId=" + sessionId + " and receivedSessionId=" + receivedSessionId);
        if (TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(receivedSessionId)) {
            return false;
        }
        return sessionId.equals(receivedSessionId);
    }
}

/*
 * Holds the call state for one peer connection: sender user, session id, conference type, custom
 * parameters, render callbacks, local and remote session descriptions, opponent platform, screen
 * orientation, reason and the gathered ICE candidates. Several setters return this so calls can be
 * chained. copyData merges one instance into another when both have the same sender id, copying
 * only fields that are set. The session id is fixed at construction and nothing here changes it.
 */
package com.quickblox.videochat.webrtcnew.model;

import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtcnew.constatnts.WebRTCConferenceType;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;

public class UserConnectionConf {
    private ScreenOrientation qbScreenOrientation;
    private QBUser messageFrom;
    private QBUser messageTo;
    private Map<String, String> customParameters;
    private WebRTCConferenceType qbConferenceType;
    private final String session;
    private VideoRenderer.Callbacks localRender;
    private VideoRenderer.Callbacks remoteRender;
    private SessionDescription localSDP;
    private SessionDescription remouteSDP;
    private DevicePlatform opponentPlatform;
    private String reason;
    /**
     * Starts as an empty LinkedList, but setIceCandidates and copyData store the given list by
     * reference, so later additions show up in every holder of that list; after
     * setIceCandidates(null), addIceCandidate throws NullPointerException.
     */
    private List<IceCandidate> mIceCandidates;

    /**
     * Orientation may be null; creating the candidate list here means every instance, from either
     * constructor, starts with a non-null empty list.
     */
    public UserConnectionConf(QBUser messageFrom, String session, ScreenOrientation qbScreenOrientation) {
        this.messageFrom = messageFrom;
        this.session = session;
        this.qbScreenOrientation = qbScreenOrientation;

        mIceCandidates = new LinkedList<IceCandidate>();
    }

    /**
     * Delegates with a null orientation, so orientation stays null until setScreenOrientation or
     * copyData sets it; the parameter map is stored as given.
     */
    public UserConnectionConf(QBUser messageFrom, String session,
                              VideoRenderer.Callbacks localRender, VideoRenderer.Callbacks remoteRender, WebRTCConferenceType qbConferenceType,
                              Map<String, String> customParametrs) {
        this(messageFrom, session, null);
        this.localRender = localRender;
        this.remoteRender = remoteRender;
        this.qbConferenceType = qbConferenceType;
        this.customParameters = customParametrs;
    }

    public QBUser getFromUser() {
        return messageFrom;
    }

    public SessionDescription getLocalSDP() {
        return localSDP;
    }

    /**
     * Returns this so setters chain, for example conf.setLocalSDP(offer).setRemouteSDP(answer).
     */
    public UserConnectionConf setLocalSDP(SessionDescription localSDP) {
        this.localSDP = localSDP;
        return this;
    }

    public SessionDescription getRemouteSDP() {
        return remouteSDP;
    }

    public UserConnectionConf setRemouteSDP(SessionDescription remouteSDP) {
        this.remouteSDP = remouteSDP;
        return this;
    }


    public String getSession() {
        return session;
    }

    public VideoRenderer.Callbacks getLocalRender() {
        return localRender;
    }

    public UserConnectionConf setLocalRender(VideoRenderer.Callbacks localRender) {
        this.localRender = localRender;
        return this;
    }

    public VideoRenderer.Callbacks getRemoteRender() {
        return remoteRender;
    }

    public UserConnectionConf setRemoteRender(VideoRenderer.Callbacks remoteRender) {
        this.remoteRender = remoteRender;
        return this;
    }

    public Map<String, String> getCustomParameters() {
        return customParameters;
    }

    /**
     * Unlike the SDP and render setters, this returns void and cannot be chained.
     */
    public void setCustomParameters(Map<String, String> customParameters) {
        this.customParameters = customParameters;
    }

    public WebRTCConferenceType getQbConferenceType() {
        return qbConferenceType;
    }

    public void setQbConferenceType(WebRTCConferenceType qbConferenceType) {
        this.qbConferenceType = qbConferenceType;
    }

    public UserConnectionConf setOpponentPlatform(DevicePlatform opponentPlatform) {
        this.opponentPlatform = opponentPlatform;
        return this;
    }

    public ScreenOrientation getScreenOrientation() {
        return qbScreenOrientation;
    }


    public void setScreenOrientation(ScreenOrientation oriantation) {
        qbScreenOrientation = oriantation;
    }

    public QBUser getMessageFrom() {
        return messageFrom;
    }

    public void setFromUser(QBUser qbFromUser) {
        this.messageFrom = qbFromUser;
    }


    public DevicePlatform getOpponentPlatform() {
        return opponentPlatform;
    }

    /**
     * Within this class the reason is read only by toString.
     */
    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setIceCandidates(List<IceCandidate> iceCandidates) {
       this.mIceCandidates = iceCandidates;
    }

    /**
     * Appends to whatever list is current; if it was replaced with an unmodifiable list, add
     * throws UnsupportedOperationException.
     */
    public void addIceCandidate(IceCandidate iceCandidates) {
        this.mIceCandidates.add(iceCandidates);
    }

    public List<IceCandidate> getIceCandidates() {
        return mIceCandidates;
    }

    /**
     * Throws IndexOutOfBoundsException for a location outside 0 to size minus one; on a
     * LinkedList, get walks the nodes, so cost grows with the index.
     */
    public IceCandidate getIceCandidate(int location) {
        return mIceCandidates.get(location);
    }

    public QBUser getToUser() {
        return messageTo;
    }

    @Override
    public String toString() {
        // Only the user ids are printed, not whole user objects; an absent user prints as null.
        Integer from = (messageFrom == null) ? null : messageFrom.getId();
        Integer to = (messageTo == null) ? null : messageTo.getId();
        return "WebRTCUserConnectionConf{" +
                "qbScreenOrientation=" + qbScreenOrientation +
                ", messageFrom=" + from +
                ", messageTo=" + to +
                ", customParameters=" + customParameters +
                ", qbConferenceType=" + qbConferenceType +
                ", session='" + session + '\'' +
                ", localRender=" + localRender +
                ", remoteRender=" + remoteRender +
                ", localSDP=" + localSDP +
                ", remouteSDP=" + remouteSDP +
                ", opponentPlatform=" + opponentPlatform +
                ", reason='" + reason + '\'' +
                ", mIceCandidates=" + mIceCandidates +
                '}';
    }

    /**
     * Overwrites a consumer field only when the producer's value is non-null, so a null never
     * clears data already held. For example, a consumer with local SDP A and a producer with no
     * local SDP but remote SDP B ends with A and B. Session, sender, recipient and reason are
     * never copied. Both instances need a non-null sender with a non-null id, or a
     * NullPointerException is thrown.
     */
    public static void copyData(UserConnectionConf configConsumer, UserConnectionConf configProduser) {
        // Integer ids are compared with equals, so ids above 127 still match by value; when the
        // ids differ the method copies nothing.
        if (configConsumer.getFromUser().getId().equals(configProduser.getFromUser().getId())) {
            if (configProduser.getQbConferenceType() != null) {
                configConsumer.setQbConferenceType(configProduser.getQbConferenceType());
            }

            if (configProduser.getCustomParameters() != null) {
                configConsumer.setCustomParameters(configProduser.getCustomParameters());
            }

            if (configProduser.getIceCandidates() != null) {
                // After this the two instances share one candidate list, so an addIceCandidate on
                // either one changes both.
                configConsumer.setIceCandidates(configProduser.getIceCandidates());
            }

            if (configProduser.getOpponentPlatform() != null) {
                configConsumer.setOpponentPlatform(configProduser.getOpponentPlatform());
            }


            if (configProduser.getScreenOrientation() != null) {
                configConsumer.setScreenOrientation(configProduser.getScreenOrientation());
            }

            if (configProduser.getLocalSDP() != null) {
                configConsumer.setLocalSDP(configProduser.getLocalSDP());
            }

            if (configProduser.getRemouteSDP() != null) {
                configConsumer.setRemouteSDP(configProduser.getRemouteSDP());
            }

            if (configProduser.getLocalRender() != null) {
                configConsumer.setLocalRender(configProduser.getLocalRender());
            }

            if (configProduser.getRemoteRender() != null) {
                configConsumer.setRemoteRender(configProduser.getRemoteRender());
            }
        }
    }
}

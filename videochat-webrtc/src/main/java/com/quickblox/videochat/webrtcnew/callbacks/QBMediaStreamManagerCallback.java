/*
 * Callback contract through which a media stream manager reports audio setup errors, the local
 * video track it created, and changes to the stream.
 */
package com.quickblox.videochat.webrtcnew.callbacks;

import com.quickblox.videochat.webrtcnew.managers.QBMediaStreamManager;

import org.webrtc.VideoTrack;

public interface QBMediaStreamManagerCallback {
    public void setAudioCategoryError(Exception ex);

    public void onReceiveLocalVideoTrack(VideoTrack localTrack);

    public void onMediaStreamChange(QBMediaStreamManager mediaStreamManager);
}

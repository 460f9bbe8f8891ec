/*
 * Events a media stream manager reports to its owner; in this package's manager, only
 * onReceiveLocalVideoTrack is called.
 */
package com.quickblox.videochat.webrtcnew;

import org.webrtc.VideoTrack;

interface QBMediaStreamManagerCallback {
    void setAudioCategoryError(Exception e);
    void onReceiveLocalVideoTrack(VideoTrack localVideoTrack);
    void onMediaStreamChange(QBMediaStreamManager streamManager);
}

/*
 * Builds and owns the local media for a call. initLocalMediaStream creates a stream from the peer
 * connection factory; for video conferences it adds a VGA-limited front-camera track and passes
 * that track to the callback, and for every call it adds an audio track and an audio manager. The
 * enable toggles and track getters read the first track of each kind from that stream, so
 * initLocalMediaStream must run before them. close disposes the video source, clears the track
 * map, closes the audio manager and drops the callback.
 */
package com.quickblox.videochat.webrtcnew.managers;

import android.hardware.Camera;
import android.util.Log;

import com.quickblox.videochat.webrtcnew.QBRTCClient;
import com.quickblox.videochat.webrtcnew.QBRTCSession;
import com.quickblox.videochat.webrtcnew.callbacks.QBMediaStreamManagerCallback;
import com.quickblox.videochat.webrtcnew.model.QBRTCTypes;
import com.quickblox.videochat.webrtcnew.view.QBRTCVideoTrack;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.AudioTrack;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class QBMediaStreamManager {

    private static final String TAG = QBMediaStreamManager.class.getSimpleName();
    QBMediaStreamManagerCallback callback;
    PeerConnectionFactory peerConnectionFactory;
    MediaStream localMediaStream;
    public static final String VIDEO_TRACK_ID = "ARDAMSv0";
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";
    private MediaConstraints videConstrains;
    private VideoCapturerAndroid videoCapturer;
    private VideoSource videoSource;
    private Map<Integer, QBRTCVideoTrack> videoTracks;
    private AppRTCAudioManager audioManager;
    private VideoTrack localVideoTrack;
    private boolean isVideoConference;

    private int videoWidth;
    private int videoHeight;
    private int videoFps;


    /**
     * Only stores the factory and callback and prepares empty containers; no media is created
     * until initLocalMediaStream runs.
     */
    public QBMediaStreamManager(PeerConnectionFactory peerConnectionFactory, QBMediaStreamManagerCallback callback) {
        this.peerConnectionFactory = peerConnectionFactory;
        this.callback = callback;
        videoTracks = new HashMap<>();
        videConstrains = new MediaConstraints();
    }


    private void dealloc() {
        Log.d(TAG, this + " was dealocated");
    }

    public boolean setAudioOutputWithOptions(Camera options) {

        return false;

    }


    public String cameraIDWithCaptureDeivePosition() {
        return null;
    }

    public MediaStream getLocalMediaStream() {
        return localMediaStream;
    }

    public MediaStream initLocalMediaStream(QBRTCTypes.QBConferenceType conferenceType) {
        // Overwrites any earlier stream in this field, so the getters always read the stream from
        // the latest call.
        localMediaStream = peerConnectionFactory.createLocalMediaStream("ARDAMS");
        if (conferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO) {
            videoCapturer = VideoCapturerAndroid.create(VideoCapturerAndroid.getNameOfFrontFacingDevice());
            // createVideoTrack also stores the track in localVideoTrack, which the next line
            // reads, so these two lines must stay in this order.
            localMediaStream.addTrack(createVideoTrack(videoCapturer));
            callback.onReceiveLocalVideoTrack(localVideoTrack);
            // close uses this flag to decide whether there is a video source to dispose.
            isVideoConference = true;
        }

        // Created for audio and video calls alike, using the activity held by the client
        // singleton.
        audioManager = AppRTCAudioManager.create(QBRTCClient.getInstance().getActivity(), null);
        audioManager.init();

        // The audio track is added after any video track, so an audio-only stream ends up with an
        // empty video track list.
        localMediaStream.addTrack(peerConnectionFactory.createAudioTrack(AUDIO_TRACK_ID,
                peerConnectionFactory.createAudioSource(new MediaConstraints())));

        return localMediaStream;
    }

    private VideoTrack createVideoTrack(VideoCapturerAndroid capturer) {
        videoSource = peerConnectionFactory.createVideoSource(capturer, getVideoConstrains());
        localVideoTrack = peerConnectionFactory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        localVideoTrack.setEnabled(true);
        return localVideoTrack;
    }

    /**
     * Tries camera names in order of preferred facing, then index 0 and 1, then orientations 0,
     * 90, 180 and 270, and returns the first capturer that is created; with useFrontFacing false
     * the first name tried is "Camera 0, Facing back, Orientation 0". Returns null if none of the
     * 16 names works.
     */
    private VideoCapturerAndroid getVideoCapturer(boolean useFrontFacing) {
        String[] cameraFacing = {"front", "back"};
        if (!useFrontFacing) {
            cameraFacing[0] = "back";
            cameraFacing[1] = "front";
        }
        for (String facing : cameraFacing) {
            int[] cameraIndex = {0, 1};
            int[] cameraOrientation = {0, 90, 180, 270};
            for (int index : cameraIndex) {
                for (int orientation : cameraOrientation) {
                    String name = "Camera " + index + ", Facing " + facing + ", Orientation " + orientation;
                    VideoCapturerAndroid capturer = VideoCapturerAndroid.create(name);
                    if (capturer != null) {
                        Log.d(TAG, "Using camera: " + name);
                        return capturer;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Throws if the stream has no video track, as in an audio-only session, or if the stream was
     * never initialized.
     */
    public void setVideoEnabled(boolean setEnability) {
        getLocalVideoTrack().setEnabled(setEnability);
    }

    public void setAudioEnabled(boolean setEnability) {
        getLocalAudioTrack().setEnabled(setEnability);
    }

    public boolean isVideoEnabled() {
        return getLocalVideoTrack().enabled();
    }

    public boolean isAudioEnabled() {
        return getLocalAudioTrack().enabled();
    }

    public VideoTrack getLocalVideoTrack() {
        return localMediaStream.videoTracks.get(0);
    }


    public AudioTrack getLocalAudioTrack() {
        return localMediaStream.audioTracks.get(0);
    }


    /**
     * Toggles between earpiece and speakerphone: from EARPIECE it goes to SPEAKER_PHONE, and from
     * any other device it goes to EARPIECE. Does nothing until initLocalMediaStream has created
     * the audio manager.
     */
    public void switchAudioOutput() {
        if (audioManager != null) {
            if (audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.EARPIECE) {
                audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
            } else {
                audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
            }
        }

    }

    private void switchCameraInternal() {
        Log.d(TAG, "Switch camera");

        // videoCapturer is set only for video conferences, so this needs a video session.
        videoCapturer.switchCamera();
    }

    /**
     * The session argument is not used; the switch applies to this manager's own capturer.
     */
    public void switchCameraInput(QBRTCSession session) {
        switchCameraInternal();
    }


    /**
     * The callback is cleared first so that no later notification reaches the old listener.
     */
    public void close() {
        callback = null;
        if (isVideoConference) {
            videoSource.dispose();
            videoSource = null;
        }
        videoTracks.clear();
        if (audioManager != null) {
            audioManager.close();
        }
    }

    /**
     * Returns the live map, so callers see and can change the same entries that close clears.
     */
    public Map<Integer, QBRTCVideoTrack> getVideoTracks() {
        return videoTracks;
    }

    private static final String MAX_VIDEO_WIDTH_CONSTRAINT = "maxWidth";
    private static final String MIN_VIDEO_WIDTH_CONSTRAINT = "minWidth";
    private static final String MAX_VIDEO_HEIGHT_CONSTRAINT = "maxHeight";
    private static final String MIN_VIDEO_HEIGHT_CONSTRAINT = "minHeight";
    private static final String MAX_VIDEO_FPS_CONSTRAINT = "maxFrameRate";
    private static final String MIN_VIDEO_FPS_CONSTRAINT = "minFrameRate";
    private static final int HD_VIDEO_WIDTH = 1280;
    private static final int HD_VIDEO_HEIGHT = 720;
    private static final int MAX_VIDEO_WIDTH = HD_VIDEO_WIDTH;
    private static final int MAX_VIDEO_HEIGHT = 1280;
    private static final int VGA_MAX_VIDEO_WIDTH = 640;
    private static final int VGA_MAX_VIDEO_HEIGHT = 480;
    private static final int QBGA_MAX_VIDEO_WIDTH = 320;
    private static final int QVGA_MAX_VIDEO_HEIGHT = 240;
    private static final int MAX_VIDEO_FPS = 30;
    private static final int MIDDLE_VIDEO_FPS = 30;

    public MediaConstraints getVideoConstrains() {
        // Pins the capture resolution to exactly VGA
        videConstrains.mandatory.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_WIDTH_CONSTRAINT, Integer.toString(VGA_MAX_VIDEO_WIDTH)));
        videConstrains.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_WIDTH_CONSTRAINT, Integer.toString(VGA_MAX_VIDEO_WIDTH)));
        videConstrains.mandatory.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_HEIGHT_CONSTRAINT, Integer.toString(VGA_MAX_VIDEO_HEIGHT)));
        videConstrains.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_HEIGHT_CONSTRAINT, Integer.toString(VGA_MAX_VIDEO_HEIGHT)));

        return videConstrains;
    }


    //Class getter/setter
    public VideoSource getVideoSource() {
        // Null before a video stream is initialized and after close has disposed the source.
        return videoSource;
    }
}

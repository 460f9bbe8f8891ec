/*
 * Builds and controls the local WebRTC media stream for a call. initLocalMediaStream creates the
 * stream from the factory, adds a front-camera video track for video conferences plus an audio
 * track, and starts an audio manager. The stream, video source, capturer and audio manager are
 * kept in fields that the toggle, switch and close methods read later, so initLocalMediaStream has
 * to run before any of them. getVideoConstrains fixes the capture size used when the video source
 * is created. close releases the video source, clears the track map, drops the callback and closes
 * the audio manager.
 */
package com.quickblox.videochat.webrtcnew;

import android.hardware.Camera;
import android.util.Log;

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

class QBMediaStreamManager {

    private static final String TAG = "QBMediaStreamManager";
    /**
     * Track ids passed to the factory when the local video and audio tracks are created.
     */
    public static final String VIDEO_TRACK_ID = "ARDAMSv0";
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";

    private static final String MAX_VIDEO_WIDTH_CONSTRAINT ="maxWidth";
    private static final String MIN_VIDEO_WIDTH_CONSTRAINT = "minWidth";

    private static final String MAX_VIDEO_HEIGHT_CONSTRAINT ="maxHeight";
    private static final String MIN_VIDEO_HEIGHT_CONSTRAINT = "minHeight";

    private static final String MAX_VIDEO_FPS_CONSTRAINT = "maxFrameRate";
    private static final String MIN_VIDEO_FPS_CONSTRAINT = "minFrameRate";

    private static final int HD_VIDEO_WIDTH = 1280;
    private static final int HD_VIDEO_HEIGHT = 720;

    private static final int MAX_VIDEO_WIDTH = 1280;
    private static final int MAX_VIDEO_HEIGHT = 1280;

    private static final int VGA_MAX_VIDEO_WIDTH = 640;
    private static final int VGA_MAX_VIDEO_HEIGHT = 480;

    private static final int QBGA_MAX_VIDEO_WIDTH = 320;
    private static final int QVGA_MAX_VIDEO_HEIGHT = 240;

    private static final int MAX_VIDEO_FPS = 30;

    private static final int MIDDLE_VIDEO_FPS = 30;


    /**
     * Creates the local stream, the sources and the tracks; supplied once through the constructor.
     */
    PeerConnectionFactory peerConnectionFactory;
    /**
     * Set only when a video track was created, and tells close whether there is a video source to
     * dispose.
     */
    private boolean isVideoConference;
    /**
     * Kept so switchCameraInternal can flip cameras; it stays null for audio-only streams, which
     * turns switching into a no-op.
     */
    private VideoCapturerAndroid videoCapturer;
    private VideoSource videoSource;
    /**
     * One constraints object, created in the constructor and handed to the factory by
     * getVideoConstrains.
     */
    private MediaConstraints videConstrains;
    private int videoWidth;
    private int videoHeight;
    private int videoFps;

    QBMediaStreamManagerCallback callback;
    /**
     * This class only clears the map, in close, and getVideoTracks returns this same instance
     * rather than a copy.
     */
    private Map<Integer,  QBRTCVideoTrack> videoTracks;

    private VideoTrack localVideoTrack;

    MediaStream localMediaStream;
    /**
     * Created in initLocalMediaStream and null until then, which is why switchAudioOutput and
     * close check it first.
     */
    private AppRTCAudioManager audioManager;

    private void dealloc() {
        Log.d(TAG, this + " was dealocated");
    }

    public QBMediaStreamManager(PeerConnectionFactory peerConnectionFactory, QBMediaStreamManagerCallback callback) {
        this.peerConnectionFactory = peerConnectionFactory;
        this.callback = callback;
        videoTracks = new HashMap<>();
        videConstrains = new MediaConstraints();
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


    /**
     * The video track, if any, goes in before the audio track. Calling this again replaces the
     * stored stream, and closes the audio manager before replacing it.
     */
    public MediaStream initLocalMediaStream(QBRTCTypes.QBConferenceType conferenceType) {
        // Each call asks the factory for a new stream instead of reusing localMediaStream.
        localMediaStream = peerConnectionFactory.createLocalMediaStream("ARDAMS");
        if(conferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO) {
            // Opens the camera whose name the capturer reports as the front-facing device.
            videoCapturer = VideoCapturerAndroid.create(VideoCapturerAndroid.getNameOfFrontFacingDevice());
            localMediaStream.addTrack(createVideoTrack(videoCapturer));
            // The owner learns of the video track as soon as it exists, before any audio is set
            // up.
            callback.onReceiveLocalVideoTrack(localVideoTrack);
            isVideoConference = true;
        }

		if (audioManager != null) {
			audioManager.close();
		}
		// Uses the activity held by the QBRTCClient singleton, and passes null as the second
		// argument.
		audioManager = AppRTCAudioManager.create(QBRTCClient.getInstance().getActivity(), null);
		audioManager.init();

        // The audio source is built with empty constraints, unlike the video source.
        localMediaStream.addTrack(peerConnectionFactory.createAudioTrack(
                AUDIO_TRACK_ID,
                peerConnectionFactory.createAudioSource(new MediaConstraints())));
        return localMediaStream;
    }

    private VideoTrack createVideoTrack(VideoCapturerAndroid capturer) {

        // Stored in a field because close disposes it and getVideoSource returns it.
        videoSource = peerConnectionFactory.createVideoSource(
                capturer,getVideoConstrains());

        // Also kept in localVideoTrack, which initLocalMediaStream passes to the callback.
        localVideoTrack =
                peerConnectionFactory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        localVideoTrack.setEnabled(true);
        return localVideoTrack;
    }

    private VideoCapturerAndroid getVideoCapturer(boolean useFrontFacing){
        // Try cameras of the preferred facing first.
        String[] cameraFacing = { "front", "back" };
        if (!useFrontFacing) {
            cameraFacing[0] = "back";
            cameraFacing[1] = "front";
        }
        for (String facing : cameraFacing) {
            int[] cameraIndex = { 0, 1 };
            int[] cameraOrientation = { 0, 90, 180, 270 };
            for (int index : cameraIndex) {
                for (int orientation : cameraOrientation) {
                    String name = "Camera " + index + ", Facing " +
                            facing + ", Orientation " + orientation;
                    VideoCapturerAndroid capturer =
                            VideoCapturerAndroid.create(name);
                    if (capturer != null) {
                        Log.d(TAG, "Using camera: " + name);
                        return capturer;
                    }
                }
            }
        }
        return null;
    }


    public void setVideoEnabled(boolean setEnability) {
        // Changing enabled mutes or resumes the track without removing it from the stream.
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

    /**
     * Reads the first video track of the stored stream, so it needs initLocalMediaStream to have
     * run with the video type; an audio-only stream has no entry at index 0.
     */
    public VideoTrack getLocalVideoTrack() {
        return localMediaStream.videoTracks.get(0);
    }
    /**
     * The same rule holds for audio: index 0 exists once initLocalMediaStream has added the audio
     * track.
     */
    public AudioTrack getLocalAudioTrack() { return localMediaStream.audioTracks.get(0);        }

    /**
     * From the earpiece it goes to the speakerphone, and from any other selected device it goes to
     * the earpiece; nothing happens before an audio manager exists.
     */
    public void switchAudioOutput() {
        if(audioManager != null){
            if (audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.EARPIECE) {
                audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
            } else {
                audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
            }
        }
    }

    private void switchCameraInternal() {
        if (videoCapturer != null) {
            Log.d(TAG, "Switch camera");
            videoCapturer.switchCamera();
        }
    }

    /**
     * The session argument is ignored; each call just flips the capturer's camera.
     */
    public void switchCameraInput(QBRTCSession session) {
        switchCameraInternal();
    }



    public void close() {
        // Cleared first, so this manager reports no more events after close.
        callback = null;
        // Only video conferences created a video source, so audio-only calls skip a dispose that
        // would hit a null field.
        if(isVideoConference) {
            videoSource.dispose();
            videoSource = null;
        }
        videoTracks.clear();
        if(audioManager != null){
            audioManager.close();
        }
    }

    public Map<Integer, QBRTCVideoTrack> getVideoTracks() {
        return videoTracks;
    }

    /**
     * Minimum and maximum are set to the same values, which pins capture to 640 by 480: minWidth
     * and maxWidth are both 640, minHeight and maxHeight are both 480.
     */
    public MediaConstraints getVideoConstrains() {
        videConstrains.mandatory.add(
                new MediaConstraints.KeyValuePair(MIN_VIDEO_WIDTH_CONSTRAINT,Integer.toString(VGA_MAX_VIDEO_WIDTH)));
        videConstrains.mandatory.add(
                new MediaConstraints.KeyValuePair(MAX_VIDEO_WIDTH_CONSTRAINT,Integer.toString(VGA_MAX_VIDEO_WIDTH)));
        videConstrains.mandatory.add(
                new MediaConstraints.KeyValuePair(MIN_VIDEO_HEIGHT_CONSTRAINT,Integer.toString(VGA_MAX_VIDEO_HEIGHT)));
        videConstrains.mandatory.add(
                new MediaConstraints.KeyValuePair(MAX_VIDEO_HEIGHT_CONSTRAINT,Integer.toString(VGA_MAX_VIDEO_HEIGHT)));
        return videConstrains;

    }

    public VideoSource getVideoSource() {
        return videoSource;
    }
}

/*
 * Checks VideoChatConfig's Parcelable round trip and the VideoChatUtils helpers against
 * Robolectric's shadowed Build and Camera. throughParcel runs the round trip and previewSizes
 * builds camera preview lists, so each test sets only the fields or sizes it asserts on.
 */
package com.quickblox.videochat.model.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.hardware.Camera;
import android.os.Parcel;

import com.quickblox.videochat.model.objects.CallType;
import com.quickblox.videochat.model.objects.VideoChatConfig;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;

/** A VideoChatConfig survives a Parcel; the camera and device helpers read the device. */
@RunWith(RobolectricTestRunner.class)
public class ConfigAndDeviceTest {

    private static VideoChatConfig throughParcel(VideoChatConfig config) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(config, 0);
        // Rewinds to the start so the read sees what was just written.
        parcel.setDataPosition(0);
        VideoChatConfig back = parcel.readParcelable(VideoChatConfig.class.getClassLoader(), VideoChatConfig.class);
        // The parcel is recycled only after the config has been read out of it.
        parcel.recycle();
        return back;
    }

    /**
     * Values come in width-then-height pairs, so an even count is required. The list is
     * initialized empty before the pairs are added.
     */
    private static List<Camera.Size> previewSizes(int... widthsAndHeights) {
        Camera.Parameters parameters = Camera.open().getParameters();
        ShadowCamera.ShadowParameters shadow = Shadow.extract(parameters);
        shadow.initSupportedPreviewSizes();
        for (int i = 0; i < widthsAndHeights.length; i += 2) {
            shadow.addSupportedPreviewSize(widthsAndHeights[i], widthsAndHeights[i + 1]);
        }
        return parameters.getSupportedPreviewSizes();
    }

    @Test
    public void configSurvivesParcelAndHelpersReadTheDevice() {
        // The arguments as the assertions read them back: session "s-7", opponent 2, caller true,
        // and callType "1", which gives VIDEO_AUDIO.
        VideoChatConfig back = throughParcel(new VideoChatConfig("s-7", 2, true, "1", null));
        assertEquals(2, back.getOpponentId());
        assertEquals("s-7", back.getSessionId());
        assertEquals(CallType.VIDEO_AUDIO, back.getCallType());
        assertEquals(true, back.isCaller());

        Camera.CameraInfo back0 = new Camera.CameraInfo();
        back0.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back0);
        ShadowCamera.addCameraInfo(1, front);
        // Counts the two camera infos registered just above.
        assertEquals(2, VideoChatUtils.getNumberOfCameras());

        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G960F");
        // The manufacturer is capitalized, followed by a space and then the model.
        assertEquals("Samsung SM-G960F", VideoChatUtils.getDeviceName());

        List<Camera.Size> sizes = previewSizes(176, 144, 320, 240, 640, 480, 1280, 720);
        // From an ascending list, 176×144 is picked as lowest and 1280×720 as highest. The
        // descending test below must get the same pair.
        assertArrayEquals(new int[]{176, 144}, VideoChatUtils.findLowResolution(sizes));
        assertArrayEquals(new int[]{1280, 720}, VideoChatUtils.findHighResolution(sizes));

        // an empty element and whitespace before the parent's end keep each element's own text
        assertEquals(Map.of("a", "1", "b", ""), VideoChatUtils.getExtraParams("<extraParams><a>1</a><b></b>\n</extraParams>"));
    }

    @Test
    public void audioCalleeConfigSurvivesParcel() {
        VideoChatConfig back = throughParcel(new VideoChatConfig("s-8", 3, false, "2", null));
        // callType "2" reads back as AUDIO, and the false caller flag is kept.
        assertEquals(CallType.AUDIO, back.getCallType());
        assertEquals(false, back.isCaller());
        assertEquals("s-8", back.getSessionId());
    }

    @Test
    public void deviceNameIsNotDoubledWhenModelStartsWithManufacturer() {
        ShadowBuild.setManufacturer("motorola");
        ShadowBuild.setModel("motorola one");
        // The model already starts with the manufacturer, so only the model appears, with its
        // first letter raised. "HTC One" stays unchanged.
        assertEquals("Motorola one", VideoChatUtils.getDeviceName());
        ShadowBuild.setManufacturer("HTC");
        ShadowBuild.setModel("HTC One");
        assertEquals("HTC One", VideoChatUtils.getDeviceName());
    }

    @Test
    public void resolutionsFromDescendingList() {
        List<Camera.Size> sizes = previewSizes(1280, 720, 640, 480, 176, 144);
        assertArrayEquals(new int[]{176, 144}, VideoChatUtils.findLowResolution(sizes));
        assertArrayEquals(new int[]{1280, 720}, VideoChatUtils.findHighResolution(sizes));
    }
}

/*
 * Drives InteractGameImageRecog end to end with a fake front camera. Solid-colour NV21 frames are
 * fed to the recogniser's camera bridge, and the script told to the game is read back through
 * GameHost. The first test covers recognition after a scene changes and then holds still,
 * resetting with setRecog and setCheckClear, releasing the camera and event bus, and rejecting a
 * missing model. The second checks how the display orientation combines the camera's mount angle
 * with the screen's rotation.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.Surface;

import org.cocos2dx.javascript.testopencv.FrontCamera;
import org.cocos2dx.javascript.testopencv.LECameraBridge;
import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InteractGameImageRecogTest {
    /**
     * Prefix of the script sent to the game; each result continues with a JSON array of strings
     * and ends with "')".
     */
    private static final String TOLD = "cc.find(\"Canvas\").getComponent(\"InteractGame\").setRecogResult('";
    /**
     * Frames at the one preview size FrontCamera offers, 960x720, each filled with a single
     * colour.
     */
    private static final byte[] WHITE = FrontCamera.nv21(960, 720, 235, 128, 128);
    private static final byte[] RED = FrontCamera.nv21(960, 720, 81, 90, 240);
    private static final byte[] BLUE = FrontCamera.nv21(960, 720, 41, 240, 110);

    @Before
    public void startGame() {
        GameHost.startGame();
        FrontCamera.install(270);
    }

    private static LECameraBridge bridge() {
        // The recogniser keeps its camera bridge in a private static field, read here by
        // reflection.
        return ReflectionHelpers.getStaticField(InteractGameImageRecog.class, "mLECameraBridge");
    }

    private static String recognise(byte[]... frames) throws InterruptedException {
        // Counts the scripts told so far, so only those caused by these frames are checked.
        int before = GameHost.told().size();
        for (byte[] frame : frames) {
            FrontCamera.show(bridge(), frame);
        }
        GameHost.await(() -> GameHost.told().size() > before);
        // The extra 200 ms gives a second result time to appear, so the next line can check that
        // exactly one was told.
        Thread.sleep(200);
        assertEquals(before + 1, GameHost.told().size());
        return GameHost.told().get(before);
    }

    @Test
    public void aStillSceneAfterAChangeIsRecognisedAndToldToTheGame() throws Exception {
        InteractGameImageRecog.initImgRecog("model_abc.tflite");
        // The change to red comes during the countdown that white began and does not restart it.
        assertEquals(TOLD + "[\"1\",\"a\"]')", recognise(WHITE, WHITE, RED, RED, RED));
        // After setRecog a second result is told; the blue scene gives "0" as the first element
        // and only label c.
        InteractGameImageRecog.setRecog();
        assertEquals(TOLD + "[\"0\",\"c\"]')", recognise(WHITE, WHITE, BLUE, BLUE, BLUE));
        InteractGameImageRecog.setCheckClear();
        // Checking clear again makes the next frame count as a change; white passes every label.
        assertEquals(TOLD + "[\"1\",\"a\",\"b\",\"c\"]')", recognise(WHITE, WHITE, WHITE, WHITE));

        // Taken before release so that its released state can still be checked afterwards.
        Camera camera = FrontCamera.camera(bridge());
        InteractGameImageRecog.releaseImgRecog();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(ReflectionHelpers.getStaticField(InteractGameImageRecog.class, "mImgRecog"));
        // Release drops the recogniser and unregisters it from the default EventBus, which lets
        // initImgRecog run again below.
        assertFalse(EventBus.getDefault().isRegistered(InteractGameImageRecog.getInstance()));

        InteractGameImageRecog.initImgRecog("model_abc.tflite");
        // Releasing right after one frame, before any result, must not fail.
        FrontCamera.show(bridge(), WHITE);
        InteractGameImageRecog.releaseImgRecog();

        // The model read is the one that the game names.
        assertThrows(IllegalStateException.class, () -> InteractGameImageRecog.initImgRecog("model_none.tflite"));
        // Releasing after the failed init throws nothing.
        InteractGameImageRecog.releaseImgRecog();
    }

    @Test
    public void cameraDisplayOrientationFollowsTheMountAndTheDisplay() {
        // Built directly rather than through initImgRecog, using the front camera with mount angle
        // 270 installed in startGame.
        LECameraBridge bridge = new LECameraBridge(AppActivity.appActivity, CameraBridgeViewBase.CAMERA_ID_FRONT);
        ShadowDisplay display = shadowOf(AppActivity.appActivity.getWindowManager().getDefaultDisplay());
        // Expected values fit (360 - (mount + screen degrees) mod 360) mod 360: mount 270 and
        // rotation 0 give 360 - 270 = 90, and rotation 90 gives (270 + 90) mod 360 = 0, so 0.
        assertEquals(90, bridge.getCameraDisplayOrientation());
        display.setRotation(Surface.ROTATION_90);
        assertEquals(0, bridge.getCameraDisplayOrientation());
        // Replacing the CameraInfo changes the mount angle the bridge reads: (90 + 90) mod 360 =
        // 180, and 360 - 180 = 180.
        FrontCamera.install(90);
        assertEquals(180, bridge.getCameraDisplayOrientation());
        display.setRotation(Surface.ROTATION_0);
        assertEquals(270, bridge.getCameraDisplayOrientation());
    }
}

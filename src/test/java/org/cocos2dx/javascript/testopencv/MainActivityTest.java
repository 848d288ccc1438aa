/*
 * Opens the OpenCV camera screen MainActivity over a started game with a fake front camera, and
 * feeds it white and then blue frames at the size the view chose. It checks that exactly one
 * RecogResult labelled c is posted on the default EventBus and checks the colours drawn into the
 * frame Mat. It also checks that pausing releases the camera and destroying recycles the frame
 * bitmap.
 */
package org.cocos2dx.javascript.testopencv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.javascript.GameHost;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.JavaCameraView;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A copy-on-write list because results may be added from another thread than the test's while
     * the test reads it.
     */
    private final List<ImgRecog.RecogResult> results = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onRecogResult(ImgRecog.RecogResult result) {
        results.add(result);
    }

    @Test
    public void cameraScreenDrawsTheFrameAndRecognisesAStillScene() throws Exception {
        // The screen is opened from the running game, which has loaded OpenCV.
        GameHost.startGame();
        FrontCamera.install(270);
        // Registered before the screen opens, so no result can be missed.
        EventBus.getDefault().register(this);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        JavaCameraView view = ReflectionHelpers.getField(activity, "mOpenCvCameraView");
        // Reporting a 1080x1080 surface makes the view choose its frame size, which is read back
        // below so that the frames match it.
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1080);
        int width = ReflectionHelpers.getField(view, "mFrameWidth");
        int height = ReflectionHelpers.getField(view, "mFrameHeight");
        byte[] white = FrontCamera.nv21(width, height, 235, 128, 128);
        byte[] blue = FrontCamera.nv21(width, height, 41, 240, 110);

        // One white frame, then six blue ones; the test expects just one result, labelled c.
        for (byte[] frame : new byte[][]{white, blue, blue, blue, blue, blue, blue}) {
            FrontCamera.show(view, frame);
        }
        GameHost.await(() -> !results.isEmpty());
        Thread.sleep(200);
        assertEquals(1, results.size());
        assertEquals("c", String.join("", results.get(0).result));

        Mat drawn = ReflectionHelpers.getField(activity, "mRgba");
        // At mid-height, 30% across, the drawn Mat holds 255,0,0,0 exactly; at column 0 it holds
        // 0,0,255,255 within 2 per channel.
        assertArrayEquals(new double[]{255, 0, 0, 0}, drawn.get(height / 2, (int) (width * 0.3)), 0);
        assertArrayEquals(new double[]{0, 0, 255, 255}, drawn.get(height / 2, 0), 2);

        Camera camera = FrontCamera.camera(view);
        // Pausing alone must release the camera; the handle is taken first because it is read from
        // the view.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.stop().destroy();
        Bitmap frameBitmap = ReflectionHelpers.getField(activity, "mFrameBitmap");
        // Destroying the screen recycles its frame bitmap.
        assertTrue(frameBitmap.isRecycled());
        // Unregistering keeps this test instance from receiving events posted on the shared
        // default bus later.
        EventBus.getDefault().unregister(this);
    }
}

/*
 * Sets up Robolectric's camera shadow as a single front camera and pushes frames into an OpenCV
 * JavaCameraView through the shadow's preview callback. It waits until the view's worker has taken
 * each frame before the next can be handed over.
 */
package org.cocos2dx.javascript.testopencv;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import java.util.Arrays;

import org.cocos2dx.javascript.GameHost;
import org.opencv.android.JavaCameraView;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** A front camera for Robolectric's ShadowCamera, and NV21 frames of one colour for it. */
public class FrontCamera {

    public static void install(int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = orientation;
        // Id 0 is replaced on each call, so installing again changes the mount angle.
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // 960x720 is added as a supported preview size so the view can choose it; the parameters
        // are written back and the camera closed so the code under test can open it.
        shadowOf(parameters).addSupportedPreviewSize(960, 720);
        camera.setParameters(parameters);
        camera.release();
    }

    public static byte[] nv21(int width, int height, int y, int u, int v) {
        // NV21 is a full Y plane of width*height bytes followed by interleaved V,U pairs at
        // quarter resolution: 960x720 gives 691200 + 345600 = 1036800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) y);
        for (int i = width * height; i < frame.length; i += 2) {
            frame[i] = (byte) v;
            frame[i + 1] = (byte) u;
        }
        return frame;
    }

    public static Camera camera(JavaCameraView view) {
        // Reads the view's private camera handle by reflection.
        return ReflectionHelpers.getField(view, "mCamera");
    }

    /** Hands a frame to the view's camera and waits until the camera worker has taken it. */
    public static void show(JavaCameraView view, byte[] frame) throws InterruptedException {
        shadowOf(camera(view)).invokePreviewCallback(frame);
        // The view sets mCameraFrameReady when a frame arrives and its worker clears it on taking
        // the frame, so waiting for false keeps the next frame from replacing one still waiting.
        GameHost.await(() -> !(Boolean) ReflectionHelpers.getField(view, "mCameraFrameReady"));
    }
}

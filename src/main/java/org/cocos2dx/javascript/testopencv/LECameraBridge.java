/*
 * Extends OpenCV's JavaCameraView with a way to size it by hand and a rotation helper that matches
 * the configured camera index to a device camera.
 */
package org.cocos2dx.javascript.testopencv;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.ViewGroup;

import org.opencv.android.JavaCameraView;

/**
 * A camera view that is never put on screen: the game sets its size, and enableView then opens the
 * camera and delivers frames to the listener.
 */
public class LECameraBridge extends JavaCameraView {
    private final Activity mActivity;

    public LECameraBridge(Activity activity, int cameraIndex) {
        super(activity, cameraIndex);
        mActivity = activity;
        // Marks camera permission as granted so the bridge may open the camera when enabled; the
        // permission itself is not checked here.
        setCameraPermissionGranted();
    }

    /**
     * Lays the view out at width x height and reports its surface as there, so the camera frame
     * size is chosen against that size.
     */
    public void setSurfaceSize(int width, int height) {
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
        layout(0, 0, width, height);
        // Calls surfaceChanged directly rather than waiting for a surface callback.
        surfaceChanged(getHolder(), PixelFormat.RGBA_8888, width, height);
    }

    /**
     * The clockwise degrees that turn the camera's (mirrored, for a front camera) frame upright
     * for the activity's display rotation.
     */
    public int getCameraDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            // CAMERA_ID_FRONT and CAMERA_ID_BACK match by facing; any other index is a device
            // camera number, with negative values such as CAMERA_ID_ANY taken as 0. If none
            // matches, info keeps the last camera read.
            if (mCameraIndex == CAMERA_ID_FRONT ? info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    : mCameraIndex == CAMERA_ID_BACK ? info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
                    : i == Math.max(mCameraIndex, 0)) {
                break;
            }
        }
        int degrees = 0;
        switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front frames are mirrored, so the sum is negated: orientation 270 at rotation 0
            // gives (360 - 270) % 360 = 90, and the outer % 360 turns 360 into 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back example: orientation 90 at rotation 90 gives 0; adding 360 keeps the result from
        // going negative.
        return (info.orientation - degrees + 360) % 360;
    }
}

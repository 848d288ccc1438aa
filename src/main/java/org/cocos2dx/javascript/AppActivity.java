/*
 * Keeps a static reference to the running activity for other Java classes and loads the OpenCV
 * native library at start-up.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.opencv.android.OpenCVLoader;

/**
 * The game's start: the running activity, which the Java side reaches through appActivity.
 */
public class AppActivity extends Cocos2dxActivity {
    private static final String TAG = "AppActivity";

    public static AppActivity appActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before OpenCV loads; a failed load is only logged, and start-up goes on.
        appActivity = this;
        if (!OpenCVLoader.initDebug()) {
            Log.e(TAG, "OpenCV native library not loaded");
        }
    }
}

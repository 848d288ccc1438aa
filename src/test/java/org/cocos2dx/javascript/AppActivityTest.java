/*
 * Starts the game under Robolectric and checks four things. The activity becomes both the static
 * instance and the context. OpenCV's natives load and compute. Work handed to runOnGLThread runs
 * on the thread named GLThread, and a script it sends through the bridge is seen by GameHost.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void gameStartsWithOpenCvAndTheEngine() throws Exception {
        AppActivity activity = GameHost.startGame();
        assertSame(activity, AppActivity.appActivity);
        assertSame(activity, AppActivity.getContext());
        assertTrue(OpenCVLoader.initDebug());

        Mat sum = new Mat();
        Core.add(new Mat(2, 2, CvType.CV_8UC1, new Scalar(40)), new Scalar(2), sum);
        // Every pixel is 40 and 40 + 2 = 42; reading (1, 1) of a one-channel Mat returns a single
        // value.
        assertEquals(42.0, sum.get(1, 1)[0], 0);

        final String[] glThread = new String[1];
        activity.runOnGLThread(() -> {
            glThread[0] = Thread.currentThread().getName();
            Cocos2dxJavascriptJavaBridge.evalString("cc.log('started')");
        });
        // The task runs on another thread, so the test waits for it before reading its results.
        GameHost.awaitGLThread();
        assertEquals("GLThread", glThread[0]);
        assertTrue(GameHost.told().contains("cc.log('started')"));
    }
}

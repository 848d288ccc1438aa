/*
 * Starts AppActivity through Robolectric after granting the recording and external-storage
 * permissions. It gives tests two ways to wait: polling a condition while running the main looper,
 * or queueing a marker on the GL thread. Scripts sent through the bridge are read back from
 * ShadowLog under the bridge's tag.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * What the tests share: the game started in Robolectric, waits that let the main looper run, and
 * what the game was told through the engine's bridge.
 */
public class GameHost {

    public static AppActivity startGame() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup runs create, start, post-create, resume and visible, so the game is fully on
        // screen when returned.
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds with an AssertionError, so an unmet condition fails the test
        // instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Main-looper work is run each round because results may wait on callbacks posted
            // there; the 5 ms sleep lets other threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Waits until the GL thread has run all that was handed to it before. */
    public static void awaitGLThread() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // GL tasks run one at a time in order, so once this marker runs every task queued before
        // it has run.
        AppActivity.appActivity.runOnGLThread(done::countDown);
        // If ten seconds pass first, the method returns without an error.
        done.await(10, TimeUnit.SECONDS);
    }

    /** The scripts that the game was told to run, in order. */
    public static List<String> told() {
        List<String> scripts = new ArrayList<>();
        // Only entries under the bridge's tag count, and each message is one script passed to
        // evalString.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
            scripts.add(item.msg);
        }
        return scripts;
    }
}

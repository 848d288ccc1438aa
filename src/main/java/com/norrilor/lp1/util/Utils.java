/*
 * Holds a helper that posts a short toast from any thread onto the game activity's UI thread;
 * AppActivity.appActivity must already be set.
 */
package com.norrilor.lp1.util;

import android.widget.Toast;

import org.cocos2dx.javascript.AppActivity;

public class Utils {

    /**
     * Shows a short toast on the UI thread of the game activity.
     */
    public static void showToast(final String text) {
        AppActivity.appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppActivity.appActivity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

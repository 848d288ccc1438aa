/*
 * Stand-in for the Cocos2d-x engine's bridge to the game's scripts (the engine is the host program
 * and is not rebuilt here): the script that the game would run is logged under this class's name.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    private static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static void evalString(String value) {
        // Nothing is evaluated, so even a faulty script only logs.
        Log.i(TAG, value);
    }
}

/*
 * Wraps android.util.Log under a fixed default tag or a caller's tag, printing only while the
 * compile-time DEBUG flag is true.
 */
package com.norrilor.lp1.util;

import android.util.Log;

/**
 * 打印日志，统一管理
 */
public class LogUtils {
    //支持下面五种类型的日志打印
    private static final String TAG = "WANG";
    /**
     * Being a false constant, this turns every i, e and v call into a no-op; set it true to see
     * their output in logcat.
     */
    private static final boolean DEBUG = false;

    public static void i(String msg){
        if (DEBUG){
            Log.i(TAG,msg);
        }
    }

    public static void i(String tag,String msg){
        if (DEBUG){
            Log.i(tag,msg);
        }
    }

    public static void e(String msg){
        if (DEBUG){
            Log.e(TAG,msg);
        }
    }

    public static void e(String tag,String msg){
        if (DEBUG){
            Log.e(tag,msg);
        }
    }
    /**
     * ee and eonly never log, whatever DEBUG is.
     */
    public static void ee(String msg){

    }

    public static void eonly(String msg){

    }

    public static void v(String msg){
        if (DEBUG){
            Log.v(TAG,msg);
        }
    }

    public static void v(String tag,String msg){
        if (DEBUG){
            Log.v(tag,msg);
        }
    }

}

/*
 * Pairs a frame count with a float feature matrix, defaulting to one frame and a 3×3 array.
 */
package com.norrilor.lp1.dom;

public class LogFBankRet {
    public int frames;  // 帧数

    // 记录LogFBank特征参数
    public float[][] features = new float[3][3];
    LogFBankRet() {
        frames = 1;
    }

    LogFBankRet(int frames, float[][] features) {
        this.frames = frames;
        this.features = features;
    }
}

/*
 * Builds absolute paths for recording files in the app's external files folder and deletes lists
 * of such files.
 */
package com.norrilor.lp1.util;

import org.cocos2dx.javascript.AppActivity;

import java.io.File;
import java.util.List;

/**
 * Recording files live in the app's external files folder: name.pcm for each segment, name.wav for
 * the merged recording.
 */
public class FileUtils {

    public static String getPcmFileAbsolutePath(String fileName) {
        return getFileAbsolutePath(fileName + ".pcm");
    }

    public static String getWavFileAbsolutePath(String fileName) {
        return getFileAbsolutePath(fileName + ".wav");
    }

    private static String getFileAbsolutePath(String name) {
        return new File(AppActivity.getContext().getExternalFilesDir(null), name).getAbsolutePath();
    }

    /**
     * Each path is deleted on its own; the delete result is ignored, so missing files are passed
     * over without error.
     */
    public static void clearFiles(List<String> filePaths) {
        for (String filePath : filePaths) {
            new File(filePath).delete();
        }
    }
}

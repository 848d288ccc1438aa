/*
 * Static front end over the shared AudioRecorder using one fixed base file name; initRecorder must
 * run before startRec, else the start returns early.
 */
package com.norrilor.lp1.util;

public class RecorderUtil {
    public static void initRecorder() {
        sAudioRecorder.createDefaultAudio(fileName);
    }

    private static AudioRecorder sAudioRecorder = AudioRecorder.getInstance();
    private final static String fileName = "bbwanshaRecAudio";
    private static final String TAG = "RecorderUtil";

    public static void startRec(String word) {
        sAudioRecorder.startRecord(word);
    }

    public static void playLatest() {
        sAudioRecorder.play(FileUtils.getWavFileAbsolutePath(fileName));

    }

    public static void stopRec() {
        // A paused take is not stopped here; release after stopRecord finds no segments left.
        if (sAudioRecorder.getStatus() == AudioStatus.STATUS_START) {
            //停止录音
            sAudioRecorder.stopRecord();

            sAudioRecorder.release();
        }
    }

    public static void finish() {
        sAudioRecorder.releaseAudioTrack();
    }
}

/*
 * Records 16 kHz mono 16-bit microphone audio into raw PCM segment files, merges them into one WAV
 * file, and streams a file back through an AudioTrack. createDefaultAudio must run first;
 * startRecord, pauseRecord and stopRecord then move the volatile status that the writer thread
 * polls. Each start hands a new segment to a pool thread that copies recorder buffers into it
 * until status leaves START. release merges the listed segments or, after setReset, deletes them.
 * With a non-empty word, a level check on each buffer ends the take after enough quiet and starts
 * a recognition service with the WAV path.
 */
package com.norrilor.lp1.util;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.norrilor.lp1.AudioRecogService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AudioRecorder {

    private static final String TAG = "AudioRecorder";

    private static final int AUDIO_INPUT = android.media.MediaRecorder.AudioSource.MIC;

    private static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    /**
     * PcmToWav writes its WAV header with these same values fixed (16000 Hz, one channel, 16
     * bits), so changing them here leaves the merged header describing a different format than the
     * data.
     */
    private static final int AUDIO_SAMPLE_RATE = 16000;
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private static AudioRecorder audioRecorder;

    // 缓冲区字节大小
    private int bufferSizeInBytes = 0;
    /**
     * Stays 0 until createDefaultAudio sets it to the recorder's minimum; that one size serves the
     * recorder, the player and every read and write chunk.
     */
    private AudioRecord audioRecord;
    /**
     * Volatile because caller threads write it while the writer thread reads it in its loop
     * condition; without that the loop could miss PAUSE or STOP and keep recording.
     */
    private volatile AudioStatus status = AudioStatus.STATUS_NO_READY;

    //录音文件
    private String fileName;
    /**
     * Forwarded to the recognition service; an empty one turns the auto-end check off.
     */
    private String word;
    private boolean isAutoEnd;
    /**
     * 0 means not armed: a loud buffer sets it to 10 and each quiet buffer after that takes one
     * off, so ten quiet buffers in a row end the take.
     */
    private int recordCnt;  // 录音时间控制

    private AudioTrack audioTrack;
    /**
     * Base names of the current take's segments in recording order; the merge joins them in this
     * order.
     */
    private List<String> fileNames = new ArrayList<>();
    /**
     * Runs writers, playback and merges; a cached pool adds threads as needed, so a writer waiting
     * on a merge does not hold up the merge itself.
     */
    private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    private Future<?> mergeTask;
    private boolean isReset = false;

    public void setReset() {
        // Makes the next release that finds segments delete them instead of merging; that release
        // then clears the flag.
        isReset = true;
    }

    private AudioRecorder() {

    }

    /**
     * 不建议调用该方法（会发生权限请求）
     * @return AudioRecorder
     */
    public static AudioRecorder getInstance() {
        // Double-checked creation under a lock on AudioRecord.class; the permission check runs
        // only when the instance is first made.
        if (audioRecorder == null) {
            synchronized (AudioRecord.class) {
                if (audioRecorder == null) {
                    audioRecorder = new AudioRecorder();
                    audioRecorder.permissionForM();
                }
            }
        }
        return audioRecorder;
    }

    /**
     * Must run before startRecord, which returns early while fileName is empty or status is
     * NO_READY. Any exception is printed and swallowed, leaving the fields set so far as they are.
     */
    public void createDefaultAudio(String fileName) {
        try {
            // 在 AudioRecord 的构造函数中,bufferSizeInBytes 设置的太小了会导致
            // audioRecord.state不正常
            // 获取 AudioRecord 缓冲区最小大小
            bufferSizeInBytes = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE,
                    AUDIO_CHANNEL, AUDIO_ENCODING);
            // 生成 AudioRecord 实例, 参数（音频源、采样率、声道数、采样数据编码到字节流、缓冲区大小）
            audioRecord = new AudioRecord(AUDIO_INPUT, AUDIO_SAMPLE_RATE,
                    AUDIO_CHANNEL, AUDIO_ENCODING, bufferSizeInBytes);

            // 设置录音生成的文件名字,以便重新录制,已生成的文件会被删除。
            this.fileName = fileName;
            // Status becomes READY only if the recorder was initialised, which it is not while the
            // permission is missing; otherwise it keeps its earlier value, and startRecord returns
            // early while that is NO_READY.
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                status = AudioStatus.STATUS_READY;
            }

            // 音频播放
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            AudioFormat format = new AudioFormat.Builder()
                    .setSampleRate(AUDIO_SAMPLE_RATE)
                    .setEncoding(AUDIO_ENCODING)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build();
            // Same rate and encoding with a mono output mask, in stream mode so play can write
            // chunks as it reads them.
            audioTrack = new AudioTrack(attributes, format, bufferSizeInBytes, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * start Record
     */
    public void startRecord(String word) {
        // 判断状态
        if (status == AudioStatus.STATUS_NO_READY || TextUtils.isEmpty(fileName)) {
            // Without a prepared recorder this only logs and returns; no exception reaches the
            // caller.
            Log.d(TAG, "需要请求录音权限");
            return;
        }
        if (status == AudioStatus.STATUS_START) {
            // A second start while recording throws; from READY, PAUSE or STOP it proceeds.
            throw new IllegalStateException("正在录音");
        }
        // A null word throws here; an empty one records without the level check.
        isAutoEnd = !word.isEmpty();
        this.word = word;
        // The silence countdown starts again with each recording and waits for a loud buffer.
        recordCnt = 0;
        audioRecord.startRecording();
        // The segment is named and listed, and status switched to START, here rather than on the
        // writer thread, so a pause or stop right after this holds and release sees the segment.
        // The first segment uses fileName as is; after a pause the current segment count is
        // appended, e.g. the second segment of "rec" is "rec1".
        String currentFileName = fileName;
        if (status == AudioStatus.STATUS_PAUSE) {
            //假如当前是暂停状态，则创建新的录音文件继续录音
            currentFileName += fileNames.size();
        }
        fileNames.add(currentFileName);
        status = AudioStatus.STATUS_START;
        final String segmentName = currentFileName;
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                writeDataToFile(segmentName);
            }
        });

    }

    /**
     * pause Record
     */
    public void pauseRecord() {
        // Only allowed from START; stopping the recorder and leaving START ends the writer loop,
        // which then closes the segment.
        if (status != AudioStatus.STATUS_START) {
            throw new IllegalStateException("没有在录音");
        } else {
            audioRecord.stop();
            status = AudioStatus.STATUS_PAUSE;
        }
    }

    /**
     * stop Record
     */
    public void stopRecord() {
        // Accepted from START, PAUSE or STOP; a repeat call in STOP runs release again, which then
        // finds no segments.
        if (status == AudioStatus.STATUS_NO_READY || status == AudioStatus.STATUS_READY) {
            throw new IllegalStateException("录音尚未开始");
        } else {
            audioRecord.stop();
            status = AudioStatus.STATUS_STOP;
            release();
        }
    }

    /**
     * release
     */
    public void release() {
        try {
            Log.d(TAG, "fileNames size=" + fileNames.size() + ", =" + fileNames.toString());
            // With no segments nothing happens, so a second call after a stop does nothing.
            if (fileNames.size() > 0) {
                // filePaths is a separate list, so clearing fileNames before the asynchronous
                // merge does not empty what the merge reads.
                List<String> filePaths = new ArrayList<>();
                for (String fileName : fileNames) {
                    filePaths.add(FileUtils.getPcmFileAbsolutePath(fileName));
                }
                //清除
                fileNames.clear();
                if (isReset) {
                    isReset = false;
                    FileUtils.clearFiles(filePaths);

                } else {
                    //将多个PCM文件转化为WAV文件
                    pcmFilesToWavFile(filePaths);
                }
            }

        } catch (IllegalStateException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * 播放
     *
     * @param filePath 传过来音频的路径
     */
    public void play(final String filePath) {
        // The track starts before any data arrives; a pool thread then streams the file into it in
        // bufferSizeInBytes chunks.
        audioTrack.play();
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePath);
                FileInputStream fis = null;
                try {
                    // If the file cannot be opened, fis stays null and the loop below never runs.
                    fis = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                byte[] buffer = new byte[bufferSizeInBytes];
                while (fis != null) {
                    int len = 0;
                    try {
                        // Read once into a local so the null check and the write use the same
                        // object; once releaseAudioTrack nulls the field, the file is closed and
                        // the thread ends.
                        AudioTrack track = audioTrack;
                        if (track == null) {
                            fis.close();
                             return;
                        }
                        len = fis.read(buffer);
                        if (len == -1) {
                            // 读到文件末尾时关闭数据流并退出
                            fis.close();
                            return;
                        }
                        if (len == AudioRecord.ERROR_INVALID_OPERATION ||
                                len == AudioRecord.ERROR_BAD_VALUE ||
                                len == 0 || len == AudioRecord.ERROR) {
                            // 没有可写入的数据
                        } else {
                            track.write(buffer, 0, len);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void releaseAudioTrack() {
        // With no track nothing here runs, the recorder release included.
        if (audioTrack == null) return;
        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
            audioTrack.stop();
        }
        audioTrack.release();
        // Nulling the field is what ends any running play thread.
        audioTrack = null;

        //清空录音文件
        fileNames.clear();
        // Status then returns to NO_READY, so createDefaultAudio must run again before the next
        // startRecord.
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        //恢复状态
        status = AudioStatus.STATUS_NO_READY;
    }

    /**
     * 将音频信息写入文件
     */
    private void writeDataToFile(String currentFileName) {
        // new一个byte数组用来存一些字节数据,大小为缓冲区大小
        byte[] audioData = new byte[bufferSizeInBytes];
        // If the file cannot be opened fos stays null, and the loop still drains the recorder but
        // writes nothing and skips the level check.
        FileOutputStream fos = null;
        try {
            File file = new File(FileUtils.getPcmFileAbsolutePath(currentFileName));
            if (file.exists()) {
                file.delete();
            }
            fos = new FileOutputStream(file);// 建立一个可存取字节的文件
        } catch (IllegalStateException e) {
            e.printStackTrace();
            throw new IllegalStateException(e.getMessage());

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // The volatile status is checked before each read, so a pause or stop ends this loop once
        // the current read returns.
        while (status == AudioStatus.STATUS_START) {
            int readSize = audioRecord.read(audioData, 0, bufferSizeInBytes);
            if (readSize > 0) {

                try {
                    if (fos != null) {
                        fos.write(audioData, 0, readSize);
                        if (isAutoEnd) {
                            // The check comes after the write, so the buffer that ends the take is
                            // kept in the file.
                            checkAudioDB(audioData);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (fos != null)
            try {
                fos.close();// 关闭写入流
            } catch (IOException e) {
                e.printStackTrace();
            }

    }

    private void checkAudioDB(byte[] audioData) {
        Log.d(TAG, "" + audioData.length);
        // 在各采样的高字节中找出最大值所在位置
        byte maxMsb = audioData[1];
        int pos = 1;
        for (int i = 1; i < audioData.length; i = i + 2) {
            if (maxMsb < audioData[i]) {
                maxMsb = audioData[i];
                pos = i;
            }
        }
        int lsbPos = pos - 1;
        try {
            byte lsb = audioData[lsbPos];
            byte msb = audioData[pos];
            short highPart = (short) (msb << 8);
            // Masking lsb with 0xff stops sign extension from overwriting the high byte. Example:
            // msb 0x20 and lsb 0x00 give 8192, and 20 × log10(8192 / 32768) ≈ −12.04 dB, loud; msb
            // 0x10 gives 4096 and ≈ −18.06 dB, quiet.
            short sample = (short) (lsb & 0xff | highPart);
            // A zero sample stays at negative infinity and so counts as quiet.
            float power = Float.NEGATIVE_INFINITY;
            if (sample != 0) {
                power = (float) (20 * Math.log10(Math.abs(sample) / 32768.0));
            }
            Log.d(TAG, String.format("hex= h=%04x, th=%04x, %04x, %04x", msb, highPart, lsb, sample));
            Log.d(TAG, "audioData t=" + sample + ", db=" + power);
            // A level of exactly −15 dB neither rearms nor counts down.
            if (power > -15) {
                recordCnt = 10;
            }
            // 音量持续低于阈值一定次数后自动结束录音并开始识别
            if (power < -15 && recordCnt > 0) {
                recordCnt -= 1;
                if (recordCnt == 0) {
                    // stopRecord sets STOP, so the calling writer loop ends after this returns,
                    // and already runs release; the release on the next line finds the list empty.
                    stopRecord();
                    release();
                    // The service receives the merged WAV path, once the merge has written it, and
                    // the word passed to startRecord.
                    mergeTask.get();
                    Intent intent = new Intent(AppActivity.appActivity, AudioRecogService.class);
                    intent.putExtra("wavePath", FileUtils.getWavFileAbsolutePath(fileName));
                    intent.putExtra("word", word);
                    AppActivity.appActivity.startService(intent);
                }
            }
        } catch (Exception e) {
            // A failed merge reaches here as an ExecutionException from mergeTask.get, so the
            // service is not started.
            e.printStackTrace();
        }
    }

    /**
     * 将多个pcm文件合成为wav文件
     *
     * @param filePaths
     */
    private void pcmFilesToWavFile(final List<String> filePaths) {
        // The merge runs on a pool thread; an exception thrown there does not reach the caller of
        // release, and is kept in mergeTask instead of ending the app.
        mergeTask = cachedThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                // fileName is read when the task runs, not when it is submitted.
                String filePath = FileUtils.getWavFileAbsolutePath(fileName);
                Log.d(TAG, "filePaths size=" + filePaths.size() + ", =" + filePaths.toString());
                boolean isOk = PcmToWav.mergePCMFilesToWAVFile(filePaths, filePath);
                if (!isOk) {
                    throw new IllegalStateException("合成失败");
                }
                Log.d(TAG, "filePath=" + filePath);
            }
        });
    }

    public AudioStatus getStatus() {
        return status;
    }

    private void permissionForM() {
        //判断是否开启了录音的动态权限
        if (ContextCompat.checkSelfPermission(AppActivity.appActivity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(AppActivity.appActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            // Pauses the Cocos game on its GL thread through the JavaScript bridge before asking
            // for both permissions together with request code 1.
            AppActivity.appActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.game.pause()");
                }
            });

            ActivityCompat.requestPermissions(AppActivity.appActivity,
                    new String[]{Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        }
    }

}

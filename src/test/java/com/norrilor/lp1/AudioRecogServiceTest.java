/*
 * Drives the recognition path end to end under Robolectric. A fake microphone feeds queued buffers
 * to the recorder, and RecorderUtil.startRec records until it stops by itself. The started
 * AudioRecogService intent is then checked and run, and the string the game is told is parsed back
 * into the match and text pair. The frame count and filter width of LogFBank are also checked
 * directly.
 */
package com.norrilor.lp1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.norrilor.lp1.dom.LogFBank;
import com.norrilor.lp1.dom.LogFBankRet;
import com.norrilor.lp1.util.AudioRecorder;
import com.norrilor.lp1.util.AudioStatus;
import com.norrilor.lp1.util.FileUtils;
import com.norrilor.lp1.util.Matrix;
import com.norrilor.lp1.util.Microphone;
import com.norrilor.lp1.util.RecorderUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.cocos2dx.javascript.GameHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioRecogServiceTest {
    /**
     * The script call the service evaluates, up to the opening quote of its argument.
     */
    private static final String TOLD = "cc.find(\"Canvas\").getComponent(\"InteractGame\").setAudioRecogResult('";
    /** 218.75 Hz is FFT bin 7, the peak of the third mel filter: the letter "c". */
    private static final double TONE_C = 218.75;

    private Microphone microphone;

    @Before
    public void startGame() {
        GameHost.startGame();
        microphone = Microphone.plugIn();
        RecorderUtil.initRecorder();
    }

    @After
    public void finish() {
        RecorderUtil.finish();
    }

    /**
     * Runs the service for the intent, waits for the game to be told one more string and parses
     * that one; a told setAudioRecogResult('["1","c"]') yields the list 1, c.
     */
    private static List<String> recognise(Intent intent) throws InterruptedException {
        int before = GameHost.told().size();
        Robolectric.buildIntentService(AudioRecogService.class, intent).create().startCommand(0, 1);
        GameHost.await(() -> GameHost.told().size() > before);
        String told = GameHost.told().get(before);
        assertTrue(told, told.startsWith(TOLD) && told.endsWith("')"));
        return JSON.parseArray(told.substring(TOLD.length(), told.length() - 2), String.class);
    }

    @Test
    public void silenceAfterTheWordStopsTheRecordingAndTheWordIsRecognised() throws Exception {
        byte[] tone = Microphone.tone(TONE_C, 16000);
        microphone.say(tone, tone);
        // Ten silent buffers after the two tone buffers; the WAV is expected to hold all twelve.
        for (int i = 0; i < 10; i++) {
            microphone.say(new byte[Microphone.BUFFER_SIZE]);
        }
        RecorderUtil.startRec("c");

        GameHost.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioRecogService.class.getName(), intent.getComponent().getClassName());
        assertEquals("c", intent.getStringExtra("word"));
        File wav = new File(intent.getStringExtra("wavePath"));
        assertEquals(FileUtils.getWavFileAbsolutePath("bbwanshaRecAudio"), wav.getPath());
        // 44 header bytes plus every queued buffer, so recording went on until all the silence had
        // been read.
        assertEquals(44 + 12 * Microphone.BUFFER_SIZE, wav.length());
        assertEquals(AudioStatus.STATUS_STOP, AudioRecorder.getInstance().getStatus());

        List<String> result = recognise(intent);
        assertEquals("1", result.get(0));
        assertTrue(result.get(1), result.get(1).contains("c"));

        // 'z' has to be matched before 'c', and the tone is expected never to yield it, so the
        // match fails.
        result = recognise(intent.putExtra("word", "zc"));
        assertEquals("0", result.get(0));
    }

    @Test
    public void aStopDuringTheCountdownLeavesNoneForTheNextWord() throws Exception {
        microphone.say(Microphone.tone(TONE_C, 16000), new byte[Microphone.BUFFER_SIZE]);
        RecorderUtil.startRec("c");
        File segment = new File(FileUtils.getPcmFileAbsolutePath("bbwanshaRecAudio"));
        // Stops once the tone and one silent buffer are in the segment, before the recording ends
        // by itself.
        GameHost.await(() -> segment.length() == 2 * Microphone.BUFFER_SIZE);
        RecorderUtil.stopRec();
        Thread.sleep(100);

        for (int i = 0; i < 10; i++) {
            microphone.say(new byte[Microphone.BUFFER_SIZE]);
        }
        RecorderUtil.startRec("c");
        // Ten buffers rather than twelve: the second recording's segment holds only its own audio.
        GameHost.await(() -> segment.length() == 10 * Microphone.BUFFER_SIZE);
        assertEquals(AudioStatus.STATUS_START, AudioRecorder.getInstance().getStatus());
        // Neither the stopped first recording nor the still running second one has started
        // recognition.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void anEmptyWordNeverStopsByItself() throws Exception {
        microphone.say(Microphone.tone(TONE_C, 16000));
        for (int i = 0; i < 12; i++) {
            microphone.say(new byte[Microphone.BUFFER_SIZE]);
        }
        RecorderUtil.startRec("");

        File segment = new File(FileUtils.getPcmFileAbsolutePath("bbwanshaRecAudio"));
        // All thirteen buffers, the tone and twelve silent ones, are recorded, and the recorder is
        // still running.
        GameHost.await(() -> segment.length() == 13 * Microphone.BUFFER_SIZE);
        assertEquals(AudioStatus.STATUS_START, AudioRecorder.getInstance().getStatus());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void featuresHaveAFrameEachTenMillisecondsAndTwentySixFilters() {
        ByteBuffer pcm = ByteBuffer.wrap(Microphone.tone(TONE_C, 16000)).order(ByteOrder.LITTLE_ENDIAN);
        short[] samples = new short[1000];
        pcm.asShortBuffer().get(samples);

        LogFBankRet fbank = LogFBank.logFBank(samples);

        // (1000 - 400) / 160 rounds up to 4, so 5 frames.
        assertEquals(1 + (int) Math.ceil((1000 - 400) / 160.0), fbank.frames);
        assertEquals(fbank.frames, fbank.features.length);
        assertEquals(26, fbank.features[0].length);
        // Filter index 2 scores highest for the tone, which the service reads as 'c'.
        assertEquals(2, new Matrix(fbank.features).argMax2()[0][0]);
        // Exactly 400 samples, all zero, still give one frame.
        assertEquals(1, LogFBank.logFBank(new short[400]).frames);
    }
}

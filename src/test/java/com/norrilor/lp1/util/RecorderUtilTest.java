/*
 * Tests the recording pipeline through RecorderUtil and AudioRecorder with the fake Microphone.
 * Each start writes a .pcm segment, and stopping merges the segments into one WAV whose header and
 * data are checked. Further tests cover pause and resume, a stop right after a start, a failed
 * merge, playback, discarding, finishing and the missing-permission path. Waits poll file lengths,
 * since recording and merging finish after the calls return.
 */
package com.norrilor.lp1.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.GameHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecorderUtilTest {
    private static final String NAME = "bbwanshaRecAudio";

    private Microphone microphone;

    @Before
    public void startGame() {
        GameHost.startGame();
        microphone = Microphone.plugIn();
    }

    @After
    public void finish() {
        // Runs after every test, so the recorder is released even when a test fails.
        RecorderUtil.finish();
    }

    private static void awaitSegment(String name, int length) throws InterruptedException {
        File segment = new File(FileUtils.getPcmFileAbsolutePath(name));
        // Waits until the segment holds exactly length bytes, for example 3 * BUFFER_SIZE for
        // three queued buffers.
        GameHost.await(() -> segment.length() == length);
    }

    private static byte[] awaitWav(int pcmLength) throws Exception {
        File wav = new File(FileUtils.getWavFileAbsolutePath(NAME));
        // Waits for the merged WAV to reach its 44 header bytes plus the PCM, then reads it whole.
        GameHost.await(() -> wav.length() == 44 + pcmLength);
        return Files.readAllBytes(wav.toPath());
    }

    private byte[] record(byte[]... buffers) throws Exception {
        int length = buffers.length * Microphone.BUFFER_SIZE;
        microphone.say(buffers);
        // An empty word, so the recording never stops by itself and stopRec ends it.
        RecorderUtil.startRec("");
        awaitSegment(NAME, length);
        RecorderUtil.stopRec();
        return awaitWav(length);
    }

    @Test
    public void recordingBecomesOneWavOfWhatTheMicrophoneDelivered() throws Exception {
        RecorderUtil.initRecorder();
        byte[] wav = record(Microphone.pattern(1), Microphone.pattern(2), Microphone.pattern(3));

        int pcmLength = 3 * Microphone.BUFFER_SIZE;
        ByteBuffer header = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        assertEquals(pcmLength + 36, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        // Byte rate is 16000 samples * 1 channel * 2 bytes = 32000; block align is 2 bytes.
        assertEquals(32000, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        assertEquals(pcmLength, header.getInt(40));
        // The data section is byte for byte what the microphone delivered, in order.
        assertArrayEquals(microphone.delivered(), Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test
    public void aPausedRecordingGoesOnInANewSegmentMergedInOrder() throws Exception {
        RecorderUtil.initRecorder();
        AudioRecorder recorder = AudioRecorder.getInstance();
        microphone.say(Microphone.pattern(1));
        RecorderUtil.startRec("");
        awaitSegment(NAME, Microphone.BUFFER_SIZE);
        recorder.pauseRecord();
        Thread.sleep(50);

        microphone.say(Microphone.pattern(2));
        // Restarting after a pause writes a second segment, named with 1 appended, instead of
        // reusing the first.
        recorder.startRecord("");
        awaitSegment(NAME + "1", Microphone.BUFFER_SIZE);
        RecorderUtil.stopRec();

        byte[] wav = awaitWav(2 * Microphone.BUFFER_SIZE);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(Microphone.pattern(1));
        expected.write(Microphone.pattern(2));
        // The merge puts the segments back to back in recording order.
        assertArrayEquals(expected.toByteArray(), Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test
    public void aPauseOrStopRightAfterTheStartHolds() throws Exception {
        RecorderUtil.initRecorder();
        AudioRecorder recorder = AudioRecorder.getInstance();
        RecorderUtil.startRec("");
        // Paused before any buffer arrives; the status must still be PAUSE 50 ms later.
        recorder.pauseRecord();
        Thread.sleep(50);
        assertEquals(AudioStatus.STATUS_PAUSE, recorder.getStatus());

        recorder.startRecord("");
        RecorderUtil.stopRec();
        Thread.sleep(50);
        // Likewise, a stop straight after the resume leaves STOP.
        assertEquals(AudioStatus.STATUS_STOP, recorder.getStatus());
    }

    @Test
    public void aFailedMergeDoesNotEndTheApp() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions that end any thread; the old handler is restored in finally, so
        // later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            RecorderUtil.initRecorder();
            microphone.say(Microphone.pattern(1));
            RecorderUtil.startRec("");
            awaitSegment(NAME, Microphone.BUFFER_SIZE);
            // Removing the segment before the stop makes the merge fail.
            assertTrue(new File(FileUtils.getPcmFileAbsolutePath(NAME)).delete());
            RecorderUtil.stopRec();
            Thread.sleep(200);
            assertEquals(Collections.emptyList(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void playbackStreamsTheLatestWav() throws Exception {
        RecorderUtil.initRecorder();
        byte[] wav = record(Microphone.pattern(5), Microphone.pattern(6));
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Gathers every byte played through any AudioTrack, with writes locked on played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        });

        RecorderUtil.playLatest();

        // The whole file is played, header included: the played size equals the WAV length.
        GameHost.await(() -> played.size() == wav.length);
        assertArrayEquals(wav, played.toByteArray());
    }

    @Test
    public void aDiscardedRecordingIsDeletedAndTheNextMergesOnlyItsOwnAudio() throws Exception {
        RecorderUtil.initRecorder();
        microphone.say(Microphone.pattern(1));
        RecorderUtil.startRec("");
        awaitSegment(NAME, Microphone.BUFFER_SIZE);
        // Marks the recording as discarded, so the stop that follows deletes the segment and
        // writes no WAV.
        AudioRecorder.getInstance().setReset();
        RecorderUtil.stopRec();
        Thread.sleep(100);
        assertFalse(new File(FileUtils.getPcmFileAbsolutePath(NAME)).exists());
        assertFalse(new File(FileUtils.getWavFileAbsolutePath(NAME)).exists());

        byte[] wav = record(Microphone.pattern(7));
        Thread.sleep(100);
        // One buffer only, so nothing of the discarded recording got into the merge.
        assertEquals(44 + Microphone.BUFFER_SIZE, new File(FileUtils.getWavFileAbsolutePath(NAME)).length());
        assertArrayEquals(Microphone.pattern(7), Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test
    public void finishReleasesAllUntilTheRecorderIsInitialisedAgain() throws Exception {
        RecorderUtil.initRecorder();
        record(Microphone.pattern(1), Microphone.pattern(2));
        RecorderUtil.finish();
        AudioRecorder recorder = AudioRecorder.getInstance();
        assertEquals(AudioStatus.STATUS_NO_READY, recorder.getStatus());
        // After finish the recorder is not ready, pausing throws, and startRec changes nothing
        // until initRecorder.
        assertThrows(IllegalStateException.class, recorder::pauseRecord);

        RecorderUtil.startRec("");
        Thread.sleep(50);
        assertEquals(AudioStatus.STATUS_NO_READY, recorder.getStatus());

        RecorderUtil.initRecorder();
        byte[] wav = record(Microphone.pattern(9));
        assertArrayEquals(Microphone.pattern(9), Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test
    public void withoutMicrophonePermissionTheGameIsPausedAndBothAreAsked() throws Exception {
        // Keeps the real singleton so the finally block can put it back; the test sets the field
        // to null so that getInstance builds a new one.
        Object recorder = ReflectionHelpers.getStaticField(AudioRecorder.class, "audioRecorder");
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
            ReflectionHelpers.setStaticField(AudioRecorder.class, "audioRecorder", null);
            AudioRecorder.getInstance();
            GameHost.awaitGLThread();
            // Without RECORD_AUDIO the game is paused through the script, and both permissions are
            // asked for with request code 1.
            assertTrue(GameHost.told().contains("cc.game.pause()"));
            ShadowActivity.PermissionsRequest request = shadowOf(AppActivity.appActivity).getLastRequestedPermission();
            assertEquals(1, request.requestCode);
            assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

            AppActivity granted = GameHost.startGame();
            ReflectionHelpers.setStaticField(AudioRecorder.class, "audioRecorder", null);
            AudioRecorder.getInstance();
            GameHost.awaitGLThread();
            // Still only one pause call, and the newly started game's activity has been asked for
            // no permission.
            assertEquals(1, Collections.frequency(GameHost.told(), "cc.game.pause()"));
            assertNull(shadowOf(granted).getLastRequestedPermission());
        } finally {
            ReflectionHelpers.setStaticField(AudioRecorder.class, "audioRecorder", recorder);
        }
    }
}

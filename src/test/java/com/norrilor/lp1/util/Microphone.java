/*
 * Stands in for the device microphone in Robolectric tests. plugIn makes it the source of every
 * shadowed AudioRecord, and say queues buffers from the test thread. Each read from the recording
 * thread takes the next buffer, and what was handed over is kept so tests can compare recorded
 * files with it.
 */
package com.norrilor.lp1.util;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Feeds AudioRecord.read with the buffers a test queues, one a read, and keeps what it delivered;
 * with nothing queued a read gets ERROR_INVALID_OPERATION, as from a stopped recorder.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    /**
     * Taken from the shadowed AudioRecord for 16 kHz mono 16-bit audio; every buffer the helpers
     * build has this size.
     */
    public static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(16000,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

    /**
     * A concurrent queue, since the test thread adds while the recording thread polls.
     */
    private final Queue<byte[]> queued = new ConcurrentLinkedQueue<>();
    private final ByteArrayOutputStream delivered = new ByteArrayOutputStream();

    public static Microphone plugIn() {
        final Microphone microphone = new Microphone();
        ShadowAudioRecord.setSourceProvider(audioRecord -> microphone);
        return microphone;
    }

    public void say(byte[]... buffers) {
        Collections.addAll(queued, buffers);
    }

    public synchronized byte[] delivered() {
        return delivered.toByteArray();
    }

    @Override
    public synchronized int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
        byte[] next = queued.poll();
        if (next == null) {
            try {
                // Waits a millisecond so an empty queue does not spin the reading thread; an
                // interrupt is kept set for the caller.
                wait(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return AudioRecord.ERROR_INVALID_OPERATION;
        }
        // Copies exactly size bytes, so each queued buffer must be at least that long.
        System.arraycopy(next, 0, audioData, offset, size);
        delivered.write(next, 0, size);
        return size;
    }

    /** One buffer of a steady 16-bit tone. */
    public static byte[] tone(double hz, int amplitude) {
        ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; buffer.hasRemaining(); i++) {
            // Samples at 16 kHz; with amplitude 16000 every value fits in a short.
            buffer.putShort((short) (amplitude * Math.sin(2 * Math.PI * hz * i / 16000)));
        }
        return buffer.array();
    }

    /** One buffer whose bytes count up from start, so that buffers tell apart. */
    public static byte[] pattern(int start) {
        byte[] buffer = new byte[BUFFER_SIZE];
        for (int i = 0; i < buffer.length; i++) {
            // Bytes wrap at 256: start 1 gives 1, 2, up to 255, then 0, 1 and on.
            buffer[i] = (byte) (start + i);
        }
        return buffer;
    }
}

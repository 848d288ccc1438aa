/*
 * Handles one recognition request per intent on the IntentService worker thread. It reads the
 * whole WAV file and turns its 16-bit samples into 26 log filter-bank values per frame, then
 * normalises them and runs the audio model from assets over them. The model's per-frame scores
 * over the 26 letters are reduced to each frame's best two letters, which build both the
 * recognised text and the yes/no match against the word. The answer goes back to the game script
 * on the GL thread; on a read error nothing is sent.
 */
package com.norrilor.lp1;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.norrilor.lp1.dom.LogFBank;
import com.norrilor.lp1.dom.LogFBankRet;
import com.norrilor.lp1.util.Matrix;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.testopencv.ImgRecog;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.dnn.Net;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Recognises the letters said in a recorded WAV (extra "wavePath") and tells the game whether the
 * extra "word" was said: setAudioRecogResult('["1" or "0", recognised text]').
 */
public class AudioRecogService extends IntentService {
    private static final String TAG = "AudioRecogService";
    private static final int WAV_HEADER_LENGTH = 44;
    /**
     * Both the feature width and the score width of a frame; index 0 stands for 'a' and 25 for
     * 'z'.
     */
    private static final int LETTERS = 26;

    public AudioRecogService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String word = intent.getStringExtra("word");
        try {
            File file = new File(intent.getStringExtra("wavePath"));
            byte[] wav = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            in.readFully(wav);
            in.close();
            // Skips the 44-byte header and reads the rest as little-endian shorts; an odd trailing
            // byte is dropped, so 10045 file bytes give 5000 samples.
            ShortBuffer pcm = ByteBuffer.wrap(wav, WAV_HEADER_LENGTH, wav.length - WAV_HEADER_LENGTH)
                    .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            short[] samples = new short[pcm.remaining()];
            pcm.get(samples);

            LogFBankRet fbank = LogFBank.logFBank(samples);
            float[][] features = new Matrix(fbank.features).getNormFeatures();
            // One row per frame; a put at column 0 with a 26-float array fills the whole row.
            Mat input = new Mat(fbank.frames, LETTERS, CvType.CV_32F);
            for (int i = 0; i < fbank.frames; i++) {
                input.put(i, 0, features[i]);
            }
            Net net = ImgRecog.readModel(this, "model_audio.tflite");
            net.setInput(input);
            Mat output = net.forward();
            float[][] scores = new float[fbank.frames][LETTERS];
            for (int i = 0; i < fbank.frames; i++) {
                output.get(i, 0, scores[i]);
            }
            input.release();
            output.release();

            // Each frame's best letter makes the text, repeats collapsed; the word counts as said
            // when its letters come in order, one a frame at most, among the frames' best two.
            StringBuilder text = new StringBuilder();
            // Counts how many leading letters of the word are matched so far; an empty word
            // matches at once, since 0 equals its length.
            int said = 0;
            for (int[] best : new Matrix(scores).argMax2()) {
                char letter = (char) ('a' + best[0]);
                if (text.length() == 0 || text.charAt(text.length() - 1) != letter) {
                    text.append(letter);
                }
                // Example: frames whose best two are (c,b) then (c,d) give text "c"; for word "c"
                // the first frame matches, so said is 1 and the answer is "1"; for "zc" 'z' never
                // turns up, said stays 0 and the answer is "0".
                if (said < word.length() && (word.charAt(said) == letter || word.charAt(said) == 'a' + best[1])) {
                    said++;
                }
            }
            final String result = JSON.toJSONString(new String[]{said == word.length() ? "1" : "0", text.toString()});
            Log.d(TAG, "word=" + word + ", result=" + result);
            // evalString is called on the GL thread; the JSON's double quotes sit inside the
            // single-quoted script argument, and the text holds only the letters a to z.
            AppActivity.appActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.find(\"Canvas\").getComponent(\"InteractGame\")" +
                            ".setAudioRecogResult('" + result + "')");
                }
            });
        } catch (IOException e) {
            Log.e(TAG, "cannot recognise " + intent.getStringExtra("wavePath"), e);
        }
    }
}

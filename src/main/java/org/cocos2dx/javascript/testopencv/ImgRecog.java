/*
 * Loads a TFLite model from the app assets into an OpenCV dnn Net and keeps it for repeated
 * recognition. recognize wraps the caller's float buffer in a Mat, runs it through the net and
 * keeps the labels scoring above 0.5. Results are published by EventBus rather than returned, so
 * subscribers receive them asynchronously.
 */
package org.cocos2dx.javascript.testopencv;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.dnn.Dnn;
import org.opencv.dnn.Net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the image model (a TFLite asset, through OpenCV's dnn) on one 416x416 RGB float image and
 * posts the labels whose score passes as a RecogResult on EventBus.
 */
public class ImgRecog {
    private static final String[] LABELS = {"a", "b", "c"};
    private static final int INPUT_SIZE = 416;

    private Net mNet;

    public ImgRecog(Context context, String modelAsset) {
        try {
            mNet = readModel(context, modelAsset);
        } catch (IOException e) {
            // Turns the read failure into an unchecked exception, so a failed load ends
            // construction.
            throw new IllegalStateException("cannot read model " + modelAsset, e);
        }
    }

    public static Net readModel(Context context, String modelAsset) throws IOException {
        InputStream in = context.getAssets().open(modelAsset);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies the asset in 4096-byte chunks until read returns -1, so the whole model is in
        // memory before parsing.
        for (int len = in.read(buffer); len != -1; len = in.read(buffer)) {
            out.write(buffer, 0, len);
        }
        in.close();
        return Dnn.readNetFromTFLite(new MatOfByte(out.toByteArray()));
    }

    /**
     * @param input the image as NHWC floats in native order
     * @param image the image the input was made from; released here
     */
    public synchronized void recognize(ByteBuffer input, Mat image) {
        // The buffer must hold 416 * 416 * 3 = 519168 floats; blobFromImage turns the HWC image
        // into a single-image NCHW blob.
        mNet.setInput(Dnn.blobFromImage(new Mat(INPUT_SIZE, INPUT_SIZE, CvType.CV_32FC3, input)));
        Mat scores = mNet.forward();
        List<String> result = new ArrayList<>();
        for (int i = 0; i < LABELS.length; i++) {
            // Column i of row 0 is the score for LABELS[i]; a score of exactly 0.5 is left out,
            // and an empty list is still posted.
            if (scores.get(0, i)[0] > 0.5) {
                result.add(LABELS[i]);
            }
        }
        scores.release();
        image.release();
        EventBus.getDefault().post(new RecogResult(result));
    }

    /**
     * Takes the same lock as recognize, so the net is never dropped in the middle of a forward
     * pass.
     */
    public synchronized void close() {
        mNet = null;
    }

    public static class RecogResult {
        public List<String> result;

        public RecogResult(List<String> result) {
            this.result = result;
        }
    }
}

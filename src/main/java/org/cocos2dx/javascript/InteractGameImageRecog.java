/*
 * Watches front-camera frames for a scene that changes and then holds still. Each settled frame is
 * cropped, gamma-corrected, resized and normalized into a float buffer for an image recognizer,
 * and the results are forwarded to a Cocos JavaScript component. initImgRecog registers the
 * singleton on EventBus, builds the camera bridge and recognizer, and starts the view on the UI
 * thread. onCameraFrame then compares each gray frame with the previous one and, once changes
 * settle, hands a copy to callImgRecog on a worker pool. RecogResult events are relayed to the GL
 * thread, prefixed by the shared sIsCheckingClear flag that setCheckClear and setRecog toggle.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.norrilor.lp1.util.LogUtils;

import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cocos2dx.javascript.testopencv.ImgRecog;
import org.cocos2dx.javascript.testopencv.LECameraBridge;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class InteractGameImageRecog
        implements CameraBridgeViewBase.CvCameraViewListener2 {
    public static final String TAG = "InteractGameImageRecog";
    /**
     * The single object that is registered on EventBus and set as the camera listener, so that
     * register and unregister act on the same subscriber.
     */
    private static InteractGameImageRecog instance;

    /**
     * check clear flag
     */
    private static boolean sIsCheckingClear = true;

    /**
     * temp gray mat, for compare static picture
     * if picture not change, is static state
     */
    private static Mat tempMat;

    /**
     * A value of -1 means idle. A changed frame seen while idle sets it to 3, and each unchanged
     * frame lowers it, so recognition fires on the third still frame (3→2→1→0). A change during
     * the countdown does not restart it.
     */
    private static int mConstStateCntDown = -1;

    private static ImgRecog mImgRecog;

    private static LECameraBridge mLECameraBridge;

    /**
     * Shared by callImgRecog and savePng, so at most two image tasks run at once.
     */
    private static ExecutorService mExecutorService = Executors.newFixedThreadPool(2);

    /**
     * Latest color frame, written on the camera thread and returned to the bridge for display;
     * workers only ever receive clones of it.
     */
    private static Mat mRgba;

    public static synchronized InteractGameImageRecog getInstance() {
        if (instance == null) {
            instance = new InteractGameImageRecog();
        }
        return instance;
    }

    public InteractGameImageRecog() {
    }

    /**
     * The listener is set before enableView is posted to the UI thread, so the first delivered
     * frames reach onCameraFrame.
     */
    public static void initImgRecog(String modelName) {
        LogUtils.e("初始化图像识别");
        InteractGameImageRecog.getInstance();
        EventBus.getDefault().register(InteractGameImageRecog.getInstance());

        mLECameraBridge = new LECameraBridge(AppActivity.appActivity, CameraBridgeViewBase.CAMERA_ID_FRONT);
        mLECameraBridge.setMaxFrameSize(1080, 1080);

        // Reset here so results are tagged "1" until setRecog is called.
        sIsCheckingClear = true;
        mLECameraBridge.setSurfaceSize(1080, 1080);
        mImgRecog = new ImgRecog(AppActivity.appActivity, modelName);
        Log.e(TAG, "选择的模型=" + modelName);
        mLECameraBridge.setCvCameraViewListener(getInstance());

        AppActivity.appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLECameraBridge.enableView();
            }
        });
    }

    /**
     * process bmp
     */
    public static void callImgRecog(final Mat m, final double gammaVal) {
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    long startT = System.nanoTime();


                    LogUtils.e(TAG, String.format("m size=%sx%s", m.rows(), m.cols()));

                    // Flip code 1 mirrors left to right, undoing the front-camera mirror before
                    // rotation.
                    Core.flip(m, m, 1);
                    rotateMatDependDisplayOrientation(AppActivity.appActivity, m);


                    int width = m.cols();
                    int height = m.rows();
                    Log.e(TAG, String.format("size range=%s, %s, %s, %s", height / 2 - 360, height / 2 + 360, width / 2 - 360, width / 2 + 360));
                    // Crops a 600x600 window around the center, e.g. rows and cols 240..840 of a
                    // 1080x1080 frame. The frame needs at least 600 rows and columns, or submat
                    // throws and the catch skips recognition. The submat shares memory with m, so
                    // the in-place gamma step writes into m.
                    Mat subimg = m.submat(height / 2 - 300, height / 2 + 300, width / 2 - 300, width / 2 + 300);

                    long startTGamma = System.nanoTime();
                    gammaTrans(subimg, gammaVal);
                    long costGamma = System.nanoTime() - startTGamma;
                    LogUtils.e(TAG, String.format("gamma Trans time consumed=%sms", costGamma / 1000000));


                    //缩放成416 * 416
                    Imgproc.resize(subimg, subimg, new Size(416, 416));
                    // 转化色彩空间RGBA To RGB
                    Imgproc.cvtColor(subimg, subimg, Imgproc.COLOR_RGBA2RGB);

                    //归一化操作
                    Mat normalizedImg = new Mat();
                    // With scale 1.0 and output type CV_32F, every channel becomes a float in
                    // 0..1.
                    Core.divide(subimg, new Scalar(255, 255, 255), normalizedImg, 1.0, CvType.CV_32F);

                    long startS = System.nanoTime();

                    // One image of 416*416 pixels, 3 channels and 4 bytes per float, which is
                    // 2,076,672 bytes.
                    ByteBuffer bmpData = ByteBuffer.allocateDirect(
                            1 * normalizedImg.rows() * normalizedImg.cols() * 3 * 4);
                    bmpData.order(ByteOrder.nativeOrder());

                    float[] dst = new float[normalizedImg.rows() * normalizedImg.cols() * 3];
                    // Copies the row-major, interleaved RGB floats into a flat array before they
                    // are written through the float view.
                    normalizedImg.get(0, 0, dst);// 这里是为了将二维变成一维
                    FloatBuffer floatBuffer = bmpData.asFloatBuffer();
                    floatBuffer.put(dst, 0, dst.length);

                    long costS = System.nanoTime() - startS;
                    Log.w(TAG, String.format("prepare img recoging time=%s", costS / 1000000));

                    long endT = System.nanoTime() - startT;
                    Log.e(TAG, String.format("call img recog prepare time=%s", endT / 1000000));

                    if (mImgRecog != null) {
                        // subimg is cloned because it is released right after this call; the
                        // rewind leaves the buffer readable from position 0.
                        mImgRecog.recognize((ByteBuffer) ((Buffer) bmpData).rewind(), subimg.clone());
                    } else {
                        Log.e(TAG, "mImgRecog已经被释放");
                    }

                    normalizedImg.release();
                    subimg.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                m.release();
            }
        });
    }

    /**
     * The value -1 is the sentinel for "no rotation". The camera display orientations 90, 180 and
     * 270 map to OpenCV rotate codes, and Core.rotate works in place on srcMat.
     */
    public static void rotateMatDependDisplayOrientation(Activity activity, Mat srcMat) {
        int rotation = mLECameraBridge.getCameraDisplayOrientation();

        LogUtils.e(TAG, "rotation=" + rotation);
        int degrees = -1;
        switch (rotation) {
            case 0:
                degrees = -1;
                break;
            case 90:
                degrees = Core.ROTATE_90_CLOCKWISE;
                break;
            case 180:
                degrees = Core.ROTATE_180;
                break;
            case 270:
                degrees = Core.ROTATE_90_COUNTERCLOCKWISE;
                break;
            default:
                degrees = 0;
                break;
        }

        LogUtils.e(TAG, "degrees=" + degrees);

        if (degrees != -1) {
            Core.rotate(srcMat, srcMat, degrees);
        }
    }

    /**
     * Does nothing if clear-checking is already on. Otherwise it replaces the reference with an
     * all-ones image, so the next frame almost surely differs and starts a countdown. tempMat must
     * already exist, meaning at least one frame has been processed.
     */
    public static void setCheckClear() {
        if (sIsCheckingClear) {
            return;
        }
        Log.e(TAG, "check clear");
        tempMat = Mat.ones(tempMat.size(), tempMat.type());
        sIsCheckingClear = true;
    }

    public static void setRecog() {
        Log.e(TAG, "set recog");
        // From here on, delivered results are prefixed with "0".
        sIsCheckingClear = false;
    }

    public static void releaseImgRecog() {
        Log.e(TAG, "release img recog");
        if (mLECameraBridge != null) {
            mLECameraBridge.disableView();
        }
        // Nulling mImgRecog makes an already queued callImgRecog task log and skip recognition
        // instead of using the closed recognizer.
        if (mImgRecog != null) {
            mImgRecog.close();
            mImgRecog = null;
        }
        EventBus.getDefault().unregister(getInstance());
    }

    /**
     * Runs on the main thread, then hops through the GL view onto the GL thread, where the
     * JavaScript bridge evaluates script. The flag is read when this runs, not when recognition
     * finished. For example, a result of ["cat"] with the flag off becomes
     * setRecogResult('["0","cat"]').
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final ImgRecog.RecogResult event) {
        AppActivity.appActivity.getGLSurfaceView().post(new Runnable() {
            @Override
            public void run() {
                AppActivity.appActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        if (sIsCheckingClear) {
                            event.result.add(0, "1");
                        } else {
                            event.result.add(0, "0");
                        }

                        Log.e(TAG, "识别成功" + event.result);
                        Cocos2dxJavascriptJavaBridge.evalString("cc.find(\"Canvas\").getComponent(\"InteractGame\")" +
                                ".setRecogResult('" + JSON.toJSONString(event.result.toArray(new String[0])) + "')");
                    }
                });
            }
        });
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
        Log.e(TAG, "onCameraViewStarted");
    }

    @Override
    public void onCameraViewStopped() {
    }

    /**
     * Called on the camera thread for every frame. Only the gray band at rows 20%–60% and cols
     * 20%–80% is compared, e.g. 432x648 of a 1080x1080 frame.
     */
    @Override
    public Mat onCameraFrame(final CvCameraViewFrame inputFrame) {
        Log.e(TAG, "onCameraFrame");

        mRgba = inputFrame.rgba();
        Mat gray = inputFrame.gray();
        Mat subimg = gray.submat((int) (gray.rows() * 0.2), (int) (gray.rows() * 0.6), (int) (gray.cols() * 0.2),
                (int) (gray.cols() * 0.8));

        // The first frame is compared against all ones, so it normally counts as a change.
        if (tempMat == null) {
            tempMat = Mat.ones(subimg.size(), subimg.type());
        }

        // check global static
        Mat diff = new Mat();
        // 比较两张图片的差异
        Core.absdiff(subimg, tempMat, diff);

        // 去除噪点
        Imgproc.threshold(diff, diff, 90, 255, Imgproc.THRESH_BINARY);//二值化
        // Thresholding at 90 ignores gray changes of 90 or less, and the 3x3 erosion removes
        // isolated changed pixels, so small noise does not count as motion.
        Imgproc.erode(diff, diff, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3)));

        // maxVal is 0 only if no changed pixel survived thresholding and erosion.
        Core.MinMaxLocResult minMaxLocResult = Core.minMaxLoc(diff, null);
        diff.release();

        // max is zero, not diff
        if (minMaxLocResult.maxVal == 0) {
            // same pic
            if (mConstStateCntDown > 0) {
                Log.e(TAG, String.format("max=%s, same pic abort， cntDown=%s",
                        minMaxLocResult.maxVal, mConstStateCntDown));
                mConstStateCntDown--;
            }
            if (mConstStateCntDown == 0) {
                // start recoging
                Log.e(TAG, "改动变成常态");
                mConstStateCntDown = -1;
                // This gamma maps the mean gray to mid-gray. For a mean of 64, gamma is
                // log10(0.5)/log10(64/255) ≈ 0.5, and gammaTrans then lifts 64 to about 128.
                Scalar m = Core.mean(gray);
                double lightness = m.val[0];
                double gammaValue = Math.log10(0.5) / Math.log10(lightness / 255);

                // Cloned because mRgba is returned to the bridge, while callImgRecog releases its
                // input.
                callImgRecog(mRgba.clone(), gammaValue);
            }
        } else {
            // not same pic
            Log.e(TAG, String.format("max=%s, pic not same, cntDown=%s", minMaxLocResult.maxVal, mConstStateCntDown));
            if (mConstStateCntDown < 0) {
                mConstStateCntDown = 3;
            }
        }

        // update temp
        subimg.copyTo(tempMat);

        return mRgba;
    }

    /**
     * Writes a PNG to the app files directory, named by day-hour-minute-second plus name. The Mat
     * is released in finally, so the caller hands over ownership.
     */
    private static void savePng(final Mat subimg, final String name) {
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = Bitmap.createBitmap(subimg.cols(), subimg.rows(), Bitmap.Config.ARGB_8888);
                try {
                    Utils.matToBitmap(subimg, bmp);
                    String timeStr = new SimpleDateFormat("dd-HH-mm-ss").format(new Date());
                    FileOutputStream out = new FileOutputStream(AppActivity.getContext().getFilesDir() + "/bitMap_" + timeStr + name + ".png");
                    long saveT1 = System.nanoTime();
                    boolean isSuccess = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    long saveT2 = System.nanoTime();
                    Log.e(TAG, String.format("存储bitmap成功=%s, 用时%s", isSuccess, (saveT2 - saveT1) / 1000000));
                } catch (Exception e) {
                    Log.e(TAG, "Mat type: " + subimg);
                    Log.e(TAG, "Bitmap type: " + bmp.getWidth() + "*" + bmp.getHeight());
                    Log.e(TAG, "Utils.matToBitmap() throws an exception: " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    subimg.release();
                }
            }
        });
    }

    /**
     * Reads one stored PNG twice: in color for processing and in grayscale for the mean lightness.
     * It applies the same gamma rule as onCameraFrame and saves the result.
     */
    private void recogFile() {
        try {
            String filePath = AppActivity.getContext().getFilesDir() + "/bitMap_04-11-02-35gammaed.png";
            Log.e(TAG, "filePath=" + filePath);
            Mat src = Imgcodecs.imread(filePath, Imgcodecs.IMREAD_COLOR);
            Mat grayImg = Imgcodecs.imread(filePath, Imgcodecs.IMREAD_GRAYSCALE);
            Mat matRGB = new Mat();
            // imread returns BGR channel order, so it is converted to RGB before the gamma step.
            Imgproc.cvtColor(src, matRGB, Imgproc.COLOR_BGR2RGB);
            Scalar m = Core.mean(grayImg);
            double lightness = m.val[0];
            double gammaValue = Math.log10(0.5) / Math.log10(lightness / 255);

            gammaTrans(matRGB, gammaValue);
            LogUtils.e(TAG, "after trans");
            savePng(matRGB, "after trans");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * gamma 变换，在 srcImage 上原地进行
     */
    private static void gammaTrans(Mat srcImage, double gamma) {
        //建立查表文件LUT
        Mat lookUpTable = Mat.ones(1, 256, CvType.CV_8U);

        // Kept only to log the whole table in one line.
        List<Integer> gammaArr = new ArrayList<>();
        for (int i = 0; i < 256; i++) {
            int res = (int) Math.round(Math.pow(i / 255.0, gamma) * 255.0);
            gammaArr.add(res);
            lookUpTable.put(0, i, res);
        }
        LogUtils.e(TAG, "gamma arr=" + gammaArr);

        try {
            //通过LUT进行像素的映射变换
            Core.LUT(srcImage, lookUpTable, srcImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Shows the front camera through OpenCV, draws a red frame on each picture and watches a grey
 * region of it for change. Each frame's region is compared with the stored previous region. Once a
 * change has been seen and five unchanged frames have then been counted, the colour frame is
 * mirrored, rotated and handed to a worker thread. That thread scales it to 416x416 floats and
 * passes them with the image to ImgRecog. OpenCV must load in onResume before the view is enabled,
 * and tempMat and mConstStateCntDown carry state from one frame to the next.
 */
package org.cocos2dx.javascript.testopencv;

import android.graphics.Bitmap;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.JavaCameraView;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class MainActivity extends AppCompatActivity
		implements CameraBridgeViewBase.CvCameraViewListener2
{
	private static final String TAG = "MainActivity";

	private	Mat mRgba;
	private Mat mGray;
	private Mat tempMat;
	private Bitmap mFrameBitmap;

	private static LECameraBridge mLECameraBridge;

	private int dt = 0;
	//通过线程池的方式运行线程
	private ExecutorService mCachedThreadPool = Executors.newCachedThreadPool();

	private ImgRecog mImgRecog;

	private CameraBridgeViewBase mOpenCvCameraView;
	private Scalar mBlobColorRgba;
	private Scalar mBlobColorHsv;

	/**
	 * -1 means idle, a positive value counts down unchanged frames, and reaching 0 triggers one
	 * capture before it goes back to -1.
	 */
	private int mConstStateCntDown = -1;

	public MainActivity()
	{
		Log.i(TAG, "Instantiated new " + this.getClass());
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i(TAG, "called onCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mImgRecog = new ImgRecog(this, "model_abc.tflite");
		//create a bitmap image which used to make project from mat
		mFrameBitmap = Bitmap.createBitmap(615, 384, Bitmap.Config.ARGB_8888);

		setJavaCameraView();
	}

	public void setJavaCameraView()
	{

		//返回系统服务相机
		CameraManager manager = (CameraManager) this.getSystemService(CAMERA_SERVICE);

		//打开摄像头
		int id = CameraBridgeViewBase.CAMERA_ID_FRONT; //默认后置摄像头为 0，前置摄像头为 1
		// Index 1 selects the front camera, and the same id is passed to setCameraIndex below.
		mOpenCvCameraView = new JavaCameraView(this, id);
		mOpenCvCameraView.setCameraPermissionGranted();
		setContentView(mOpenCvCameraView);
		mOpenCvCameraView.setCameraIndex(id);
		mOpenCvCameraView.enableFpsMeter();
		// Caps the preview resolution, so a 1920x1080 camera gets a frame size no larger than 1080
		// on either side.
		mOpenCvCameraView.setMaxFrameSize(1080, 1080);
		mOpenCvCameraView.setVisibility(CameraBridgeViewBase.VISIBLE);
		mOpenCvCameraView.setCvCameraViewListener(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (mOpenCvCameraView != null)
			mOpenCvCameraView.disableView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// initDebug loads the library bundled in the app; only if that fails does the asynchronous
		// manager path run, and it reports back through mLoaderCallback.
		if (!OpenCVLoader.initDebug()) {
			Log.d(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
			OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, mLoaderCallback);
		} else {
			Log.d(TAG, "OpenCV library found inside package. Using it!");
			mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mOpenCvCameraView != null) {
			mOpenCvCameraView.disableView();
		}
		if (mFrameBitmap != null) {
			mFrameBitmap.recycle();
		}
	}

	public void onCameraViewStarted(int width, int height) {
		// The buffer is replaced by inputFrame.rgba() on every frame.
		mRgba = new Mat(height, width, CvType.CV_8UC4);

		Log.e(TAG, "onCameraViewStarted");
	}

	public void onCameraViewStopped() {
		mRgba.release();
	}


		private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this)
		{
			@Override
			public void onManagerConnected(int status) {
				switch (status) {
					case LoaderCallbackInterface.SUCCESS:
					{
						Log.i(TAG, "OpenCV loaded successfully");
						// Enabling the view starts the camera, which leads to onCameraViewStarted
						// and then to onCameraFrame calls.
						mOpenCvCameraView.enableView();
					} break;
					default:
					{
						super.onManagerConnected(status);
					} break;
				}
			}
		};

	public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame)
	{

		mRgba = inputFrame.rgba();
		mGray = inputFrame.gray();

		//画出灰度的图像框框，这表示有效的输入
		Mat copyImg = mGray.submat((int)(mGray.rows()*0.2),
				(int)(mGray.rows()*0.8),
				(int)(mGray.cols()*0.3),
				(int)(mGray.cols()*0.8));

		// The top edge is capped at 50. A 480-row frame gives 48 and a 1080-row frame gives 50, so
		// this box is drawn on the colour output and is larger than the compared region.
		Imgproc.rectangle(mRgba,
				new Point(mGray.cols()*0.3, mGray.rows()*0.1 > 50 ? 50 : mGray.rows()*0.1),  //左上角起点
				new Point(mGray.cols()*0.85, mGray.rows()*0.9), new Scalar(255, 0, 0), 5);

		if (tempMat != null){
			Mat resultMat = new Mat();
			Core.absdiff(copyImg, tempMat, resultMat);
			// Pixel differences up to 80 become 0 and larger ones become 255.
			Imgproc.threshold(resultMat, resultMat, 80, 255, Imgproc.THRESH_BINARY);

			Mat thre_element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3,3));
			// A 3x3 erosion removes isolated changed pixels, so speckle noise alone does not count
			// as a change.
			Imgproc.erode(resultMat, resultMat, thre_element);

			Core.MinMaxLocResult minMaxLocResult = Core.minMaxLoc(resultMat);
			resultMat.release();
			// A zero maximum means no changed pixel survived the threshold and erosion.
			if (minMaxLocResult.maxVal == 0){
				//pic相同
				if (mConstStateCntDown > 0){
					mConstStateCntDown --;
				}

				if (mConstStateCntDown == 0){
					Log.e(TAG, "改动变成常态");
					mConstStateCntDown = -1;

					long startTranTs = System.nanoTime();
					Mat subMat = new Mat();
					// flipCode 1 mirrors left to right before the clockwise rotation. The clone
					// passed on is owned and released by the worker, which is why subMat can be
					// released here.
					Core.flip(mRgba, subMat, 1);
					Core.rotate(subMat, subMat, Core.ROTATE_90_CLOCKWISE);
					long nowTranTs = System.nanoTime();
					long duringTs = (nowTranTs - startTranTs) / 1000000;
					Log.e(TAG, "转换使用的时间" + duringTs);
					saveFile(subMat.clone());

					subMat.release();
				}
				// Returning here skips the copy into tempMat, so still frames keep being compared
				// with the last stored region.
				return mRgba;

			}else{
				if (mConstStateCntDown < 0){
					// The countdown is set only when idle, so a change during the countdown does
					// not restart it.
					mConstStateCntDown = 5; //延迟5次，可调节
				}

				Log.e(TAG, String.format("max=%s, pic not same", minMaxLocResult.maxVal));
			}

		}else{
			Log.e(TAG, "tempMat为null");
		}

		//copy
		if (tempMat == null){
			tempMat = new Mat();
		}
		// Copies the pixels out of the shared submat so the reference survives the next frame.
		copyImg.copyTo(tempMat);

		return mRgba;
	}

	private void saveFile(final Mat image) {
		mCachedThreadPool.submit(new Runnable() {
			@Override
			public void run() {

				try {

					Mat	indexMat = new Mat();
					// The frame is scaled to 416x416 whatever its aspect ratio.
					Imgproc.resize(image, indexMat, new Size(416, 416));
					Mat allMat = new Mat();
					// CV_32F with scale 1 gives float values in 0..1, e.g. 255 becomes 1.0.
					Core.divide(indexMat, new Scalar(255, 255, 255), allMat, 1, CvType.CV_32F);

					double[][][] converted = new double[indexMat.rows()][indexMat.cols()][3];
					// 416*416 pixels times 3 channels times 4 bytes per float gives 2,076,672
					// bytes in native byte order.
					ByteBuffer inputImgBuffer = ByteBuffer.allocateDirect(indexMat.rows() * indexMat.cols() * 3 * 4);
					inputImgBuffer.order(ByteOrder.nativeOrder());

					for (int y = 0; y < indexMat.rows(); y++) {
						for (int x = 0; x < indexMat.cols(); x++) {
							for (int i = 0; i < 3; i++) {
								// Only the first three channels are written per pixel, row by row,
								// and the fourth channel is skipped.
								inputImgBuffer.putFloat((float)allMat.get(y,x)[i]);
								converted[y][x][i] = allMat.get(y, x)[i];

							}
						}
					}

					// Rewinding lets the reader start at position 0 after the fill loop.
					inputImgBuffer.rewind();
					mImgRecog.recognize(inputImgBuffer, image);
					indexMat.release();
					allMat.release();
				}catch (Exception e){
					e.printStackTrace();
				}

				// The clone is released after recognition even if an exception was caught.
				image.release();
			}

		});
	}

	private void savePng(final Mat subimg){
		mCachedThreadPool.submit(new Runnable() {
			@Override
			public void run() {
				// matToBitmap needs a bitmap with the same size as the Mat, so the template is
				// scaled to the image's columns and rows.
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(mFrameBitmap, subimg.cols(), subimg.rows(), true);
				try {
					Utils.matToBitmap(subimg, scaledBitmap);

					SimpleDateFormat sDateFormat = new SimpleDateFormat("dd-HH-mm-ss");
					String    date       = sDateFormat.format(new Date());

					FileOutputStream   outStream;
					// Names use day, hour, minute and second, so two saves within the same second
					// write to the same file.
					outStream = new FileOutputStream(getFilesDir() + "/bitMap_" + date + ".png");

					long startTs = System.nanoTime();
					boolean ret = scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
					outStream.close();
					long endTs = System.nanoTime();
					Log.e(TAG, String.format("存储bitmap成功=%s, 用时%s",
							ret, (endTs - startTs) / 1000000));


				} catch (Exception e) {
					Log.e(TAG, "Mat type: " + subimg);
					Log.e(TAG, "Bitmap type: " + scaledBitmap.getWidth() + "*" + scaledBitmap.getHeight());
					Log.e(TAG, "Utils.matToBitmap() throws an exception: " + e.getMessage());
					e.printStackTrace();
				}finally {
					subimg.release();
				}
			}
		});
	}

}

/*
 * Wraps a single Camera. openDriver opens it on first use, binds it to the preview surface and
 * applies portrait settings once per instance; startPreview, takePicture, stopPreview and
 * closeDriver then drive it. The previewing flag guards preview start and stop, and it lets only
 * one capture run per preview. Preview and picture sizes are picked from the supported lists by
 * closest match to the screen, and the choices are kept for the getters.
 */
package com.dalmelio.paipaikan.page.tool.camera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * This object wraps the Camera service object and expects to be the only one
 * talking to it.
 */
public final class CameraManager {
	private static final String TAG = CameraManager.class.getSimpleName();

	private final Context context;
	private Camera.Size previewSize;
	private Camera.Size pictureSize;
	private Camera camera;
	private boolean initialized;
	private boolean previewing;

	/**
	 * Parsed from the legacy SDK string; decides whether display rotation is set.
	 */
	private int sdkVersion;
	
	public CameraManager(Context context) {
		this.context = context;
		this.sdkVersion = Integer.parseInt(Build.VERSION.SDK);
	}

	/** 为了预览打开相机 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		Camera theCamera = camera;
		if (theCamera == null) {
			theCamera = Camera.open();
			Log.e(TAG, "CameraManager: Camera.open()");
			if (theCamera == null) {
				throw new IOException();
			}
			camera = theCamera;
		}
		theCamera.setPreviewDisplay(holder);

		// Parameters are applied only on the first open of this instance.
		if (!initialized) {
			initialized = true;
			initCameraParameters(theCamera);
		}
	}

	private void initCameraParameters(Camera camera) {
		if (camera == null) {
			return;
		}
		// setDisplayOrientation exists from API level 8, so rotation is applied only above level
		// 7.
		if (sdkVersion > 7) {
			camera.setDisplayOrientation(90);
		}
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		Point screenResolution = new Point(display.getWidth(),
				display.getHeight());

		Camera.Parameters parameters = camera.getParameters();
		parameters.setJpegQuality(100);
		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		parameters.setPictureFormat(PixelFormat.JPEG);
		parameters.set("orientation", "portrait");
		// 设置预览的尺寸大小
		List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();
		previewSize = findBestSizeValue(previewSizeList, screenResolution.x,
				screenResolution.y);
		if (previewSize != null) {
			parameters.setPreviewSize(previewSize.width, previewSize.height);
		}
		// 设置拍照的尺寸大小
		List<Camera.Size> pictureSizeList = parameters.getSupportedPictureSizes();
		// Pictures aim at 1.5 times the screen size; for example, a 1080x1920 screen targets
		// 1620x2880.
		pictureSize = findBestSizeValue(pictureSizeList,
				(int) (screenResolution.x * 1.5),
				(int) (screenResolution.y * 1.5));
		if (pictureSize != null) {
			parameters.setPictureSize(pictureSize.width, pictureSize.height);
		}
		camera.setParameters(parameters);
	}

	/** 找到合适的相机尺寸大小 */
	private static Camera.Size findBestSizeValue(List<Camera.Size> pictureSizeList,
			int bestWidth, int bestHeight) {
		if (pictureSizeList.size() == 0) {
			return null;
		}
		Camera.Size bestSize = pictureSizeList.get(0);
		int diff = Integer.MAX_VALUE;
		for (Camera.Size s : pictureSizeList) {
			// Camera sizes are landscape, so each size's height is compared with the target width
			// and its width with the target height. A 720x1280 target matches a 1280x720 size
			// exactly (diff 0), which ends the search. Otherwise the smallest summed difference
			// wins, and the first one wins ties.
			int newDiff = Math.abs(s.height - bestWidth)
					+ Math.abs(s.width - bestHeight);
			if (newDiff == 0) {
				bestSize = s;
				break;
			}
			if (newDiff < diff) {
				diff = newDiff;
				bestSize = s;
			}
		}
		return bestSize;
	}

	/** 释放相机控制 */
	public void closeDriver() {
		// Releases the camera, but leaves previewing and initialized as they are.
		if (camera != null) {
			camera.release();
			Log.e(TAG, "CameraManager: Camera.release()");
			camera = null;
		}
	}

	/** 预览相机 */
	public void startPreview() {
		Camera theCamera = camera;
		if (theCamera != null && !previewing) {
			theCamera.startPreview();
			Log.e(TAG, "CameraManager: Camera.startPreview()");
			previewing = true;
		}
	}

	/** 停止预览相机 */
	public void stopPreview() {
		if (camera != null && previewing) {
			camera.stopPreview();
			previewing = false;
		}
	}

	public void takePicture(final Camera.PictureCallback pictureCallback) {
		if (previewing) {
			// Cleared before focusing so a second call while focusing is ignored; the shot is
			// taken whether focus succeeded or not.
			previewing = false;
			camera.autoFocus(new Camera.AutoFocusCallback() {

				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					camera.takePicture(null, null, pictureCallback);
				}
			});
		}
	}

	public Camera.Size getPreviewSize() {
		return previewSize;
	}

	public Camera.Size getPictureSize() {
		return pictureSize;
	}
}

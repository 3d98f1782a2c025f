// Stand-in for the zxing CaptureActivity (camera and barcode scanner): there is no camera; a photo is the file a run puts at <external storage>/yunzhuli/camera.jpg.
package com.google.zxing.client.android;

import java.io.File;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

/**
 * Started with the int extra "cameraModel" 2, it takes a photo: a run puts a picture at
 * <external storage>/yunzhuli/camera.jpg (the app's root folder) and this returns RESULT_OK with
 * that file's path in "imagePath". Without that file, and for every other start (a scan), it
 * returns RESULT_CANCELED.
 */
public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File shot = new File(Environment.getExternalStorageDirectory().getAbsoluteFile()
				+ "/yunzhuli/camera.jpg");
		if (getIntent().getIntExtra("cameraModel", 0) == 2 && shot.isFile()) {
			Intent data = new Intent();
			data.putExtra("imagePath", shot.getAbsolutePath());
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}

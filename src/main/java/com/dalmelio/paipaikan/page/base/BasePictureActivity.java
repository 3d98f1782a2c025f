/*
 * Lets the user pick a picture from the gallery or take one with the camera, crops it to 240×240,
 * keeps it as JPEG bytes in mData, and uploads it with callAddPictureTask. selectPicture empties
 * the temp folder, creates a fresh tempFile, and starts either the gallery picker (SELECT_PICTURE)
 * or the camera (TOKEN_PICTURE), both told to write into tempFile. A camera result is sent on to a
 * crop activity (CROP_PICTURE) that returns the bitmap in its intent. tempFile's path is saved in
 * the instance state so a recreated activity can still read the file. mParams must be filled
 * before the upload runs.
 */
package com.dalmelio.paipaikan.page.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.task.SearchReqTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BasePictureActivity extends BaseControlActivity {
	
	protected TextView title; 
	/**
	 * Request codes that tell onActivityResult which of the three steps is returning.
	 */
	protected static int SELECT_PICTURE = 1;
	protected static int TOKEN_PICTURE = 2;
	protected static int CROP_PICTURE = 3;
	
	protected ImageView add_picture_iv;	
	protected File tempFile;	
	/**
	 * Stays null until a picture is chosen, and is passed to the upload task together with
	 * mParams.
	 */
	protected byte[] mData = null;
	protected boolean hasSelectedPic=false;
	protected HashMap<String,Object> mParams;
	
	protected String PICTURE_SUCCESS_MSG="";
	protected String PICTURE_FAILURE_MSG="";
	
	private String imageName = "";
	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		title = (TextView) findViewById(R.id.title);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// If the activity is destroyed while the picker or camera is open, this path lets
		// onRestoreInstanceState rebuild tempFile.
		if (tempFile != null) {
			outState.putString("tempFile", tempFile.getAbsolutePath());
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String path = savedInstanceState.getString("tempFile");
		if (path != null) {
			tempFile = new File(path);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, so any earlier picture and mData stay as they
		// were.
		if (resultCode == RESULT_OK) {
			// The picker was asked to write its crop to tempFile, so the image is read from that
			// file rather than from the result intent. If the picker wrote nothing, the choice is
			// left unchanged.
			if (requestCode == SELECT_PICTURE) {
				ByteArrayOutputStream out=new ByteArrayOutputStream(); 
				Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
				if (bitmap == null) {
					return;
				}
				hasSelectedPic=true;
				// Quality 100 keeps the JPEG as close to the bitmap as the format allows.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				mData = out.toByteArray();
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (add_picture_iv != null) {
					add_picture_iv.setImageBitmap(bitmap);
				}
			} else if (requestCode == TOKEN_PICTURE) {
				// The camera wrote its photo to tempFile. That file is offered to a crop activity,
				// and because of "return-data" the cropped bitmap comes back in the result's
				// "data" extra instead of a file.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(Uri.fromFile(tempFile), "image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("outputX", 240); // 输出图片大小
				intent.putExtra("outputY", 240);
				intent.putExtra("return-data", true);
				startActivityForResult(Intent.createChooser(intent, "裁剪照片"), CROP_PICTURE);
			} else if (requestCode == CROP_PICTURE) {
				// Unlike the gallery path, the cropped image is read from the intent extras, not
				// from tempFile.
				Bitmap cameraBitmap = (Bitmap) data.getExtras().get("data");
				hasSelectedPic=true;
				ByteArrayOutputStream out=new ByteArrayOutputStream();				
				cameraBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				mData = out.toByteArray();
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (add_picture_iv != null) {
					add_picture_iv.setImageBitmap(cameraBitmap);
				}
			}
		}
	}
	
	protected void selectPicture() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("请选择照片");
		// Items come from entries_list_picturetype, with the first pre-checked. Tapping any item
		// acts at once and closes the dialog, where 0 is the gallery and 1 is the camera.
		builder.setSingleChoiceItems(R.array.entries_list_picturetype, 0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Without mounted external storage nothing is launched, and a toast asks
						// for an SD card.
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							File dir = new File(globalApplication.rootPath
									+ "/temp");
							if (!dir.exists()) {
								dir.mkdirs();
							}
							// Every earlier file in the temp folder is deleted first, so old picks
							// do not pile up.
							File[] files = dir.listFiles();
							if (files != null && files.length > 0) {
								for (File file : files) {
									file.delete();
								}
							}
							// A random UUID gives each pick a fresh file name.
							imageName = "temp" + UUID.randomUUID().toString() + ".jpg";
							tempFile = new File(dir, imageName);
							switch (which) {
							case 0: {// 本地相冊
								Intent intent = new Intent(
										Intent.ACTION_GET_CONTENT);
								intent.setType("image/*");
								intent.putExtra("crop", "true");
								intent.putExtra("outputX", 240);
								intent.putExtra("outputY", 240);
								// Asks the gallery picker to write its cropped result straight
								// into tempFile.
								intent.putExtra("output",
										Uri.fromFile(tempFile));
								intent.putExtra("outputFormat", "JPEG");
								startActivityForResult(
										Intent.createChooser(intent, "选择图片"),
										SELECT_PICTURE);
								break;
							}
							case 1: {// 摄像頭拍照
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra("output", Uri.fromFile(tempFile));
								startActivityForResult(intent, TOKEN_PICTURE);
								break;
							}
							default:
								break;
							}
						} else {
							Toast.makeText(context, "请先安装SD卡",
									Toast.LENGTH_LONG).show();
						}
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	

	protected void callAddPictureTask(String url) {
		// Sends mData with mParams to the given url.
		SearchReqTask searchReqTask = new SearchReqTask(context, url, mParams, mData);
		searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
			@Override
			public void loadComplete(String jsonResult) {
				
				try {
					JSONObject resObj = new JSONObject(jsonResult);
					// A reply with "success" false shows the failure toast and keeps the screen
					// open. True shows the success toast and closes the activity. A reply that
					// fails to parse or lacks "success" also shows the failure toast.
					if (resObj.getBoolean("success") == false) {
						Toast.makeText(context, "上传图片失败！", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context, "上传图片成功！", Toast.LENGTH_LONG).show();
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(context, "上传图片失败！", Toast.LENGTH_LONG).show();
				}
			}
		});
		searchReqTask.execute();
	}
	
}

/*
 * Runs a portrait camera screen that shows a live preview through CameraManager and crops each
 * shot to the centred selection rectangle. When the user confirms, it saves the crop as a PNG and
 * passes the file path to the application for upload. onResume builds a fresh CameraManager and
 * opens it once the preview surface exists, which hasSurface tracks; onPause stops and releases
 * that manager on a background thread. A ViewFlipper switches between the live preview (child 0)
 * and the cropped result (child 1). The bitmap field carries the crop from the picture callback to
 * the confirm or cancel handler.
 */
package com.dalmelio.paipaikan.page.tool.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.zxing.client.android.CaptureActivity;
import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.view.RectView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class CameraActivity extends Activity implements SurfaceHolder.Callback {
	/** 总的布局文件 */
	private RelativeLayout camera_layout;
	/** 拍照按钮 */
	private ImageButton take_picture_iv;
	/** 选择区域按钮、拍照结果图片 */
	private ImageView select_region_iv, token_picture;
	/** 关闭按钮 */
	private Button close_iv;
	/** 选择扫描还是拍照 */
	private Button type_tv;
	/** 选择扫描还是拍照 */
	private RelativeLayout type_list;
	/** 选择扫描还是拍照 */
	private Gallery type_gallery;
	/** 照相确定取消按钮 */
	private Button camera_cancel_iv, camera_confirm_iv;
	/** 切换预览和识别图像页面 */
	private ViewFlipper camera_flipper;

	/**
	 * Overlay built in code with the arguments 50 and 140 and added on top of camera_layout; its
	 * mWidth and mHeight set both the crop size and the size of the result image view.
	 */
	private RectView rectView;
	/** 相机管理类 */
	private CameraManager cameraManager;

	/**
	 * True between surfaceCreated and surfaceDestroyed; decides whether onResume can open the
	 * camera at once or must wait for the surface callback.
	 */
	private boolean hasSurface;

	protected GlobalApplication globalApplication;

	private Camera.PictureCallback pictureCallback;
	
	/**
	 * Cropped shot waiting for confirm or cancel; cancel recycles it and sets it to null.
	 */
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 保持屏幕常亮
		getWindow().addFlags(
				android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.util_tool_camera);
		globalApplication = (GlobalApplication) this.getApplication();
		getViewFromPage();
		initPage();
		setEvent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume starts on the live preview page, even if a result was showing before the
		// pause.
		camera_flipper.setDisplayedChild(0);
		// A new manager is made on each resume, so its one-time parameter setup runs again after
		// every pause.
		cameraManager = new CameraManager(getApplication());

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			// The surface is not ready yet; surfaceCreated will call initCamera once it is.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	@Override
	protected void onPause() {
		if (!hasSurface) {
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
		// Kept in a local so the background thread closes this manager even if onResume replaces
		// the field first.
		final CameraManager pausedManager = cameraManager;
		new Thread(new Runnable() {
			@Override
			public void run() {
				pausedManager.stopPreview();
				try {
					// Waits 400 ms between stopping the preview and releasing the camera; this
					// runs off the main thread so onPause returns at once.
					Thread.sleep(400);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				pausedManager.closeDriver();
			}
		}).start();
		super.onPause();
	}

	/** 初始化相关的数据 */
	private void initPage() {
		rectView.setVisibility(View.VISIBLE);
		pictureCallback = new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				Bitmap _bitmap = BitmapFactory.decodeByteArray(data, 0,
						data.length);
				// The full decoded image is recycled inside getSelectedAreaBitmap, so only the
				// crop is kept.
				bitmap = getSelectedAreaBitmap(_bitmap, rectView);

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) token_picture
						.getLayoutParams();
				// The result view takes the rectangle's on-screen size, so the crop is shown at
				// the size it was framed.
				lp.width = rectView.getmWidth();
				lp.height = rectView.getmHeight();
				token_picture.setLayoutParams(lp);
				token_picture.setImageBitmap(bitmap);
				camera_flipper.setDisplayedChild(1);
			}
		};
	}

	/** 为小按钮注册事件 */
	private void setEvent() {
		take_picture_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The manager ignores this unless preview is running, so extra taps during a
				// capture do nothing.
				cameraManager.takePicture(pictureCallback);
			}
		});

		select_region_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				type_list.setVisibility(View.GONE);
				if (rectView.isShown()) {
					rectView.setVisibility(View.GONE);
				} else {
					rectView.setVisibility(View.VISIBLE);
				}
			}
		});

		camera_cancel_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Frees the discarded shot before returning to preview; the null check covers
				// cancel pressed on the preview page.
				if(bitmap != null && !bitmap.isRecycled()){
					bitmap.recycle();
					bitmap = null;
				}
				// Preview stops after a capture, and the manager cleared its previewing flag when
				// the picture was requested, so this call restarts it.
				cameraManager.startPreview();
				type_list.setVisibility(View.GONE);
				// On the result page, cancel goes back to the preview; on the preview page, it
				// ends the activity as cancelled.
				if (camera_flipper.getDisplayedChild() == 1) {
					camera_flipper.setDisplayedChild(0);
				} else {
					CameraActivity.this.setResult(Activity.RESULT_CANCELED);
					CameraActivity.this.finish();
				}
			}
		});

		camera_confirm_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hidden straight away to block a second tap while the file is written; it is
				// shown again only when storage is not mounted.
				camera_confirm_iv.setVisibility(View.GONE);
				type_list.setVisibility(View.GONE);
				FileOutputStream stream = null;
				try {
					String sDStateString = Environment
							.getExternalStorageState();
					if (!sDStateString.equals(Environment.MEDIA_MOUNTED)) {
						Toast.makeText(CameraActivity.this, "请插入SDcard!",
								Toast.LENGTH_SHORT).show();
						camera_confirm_iv.setVisibility(View.VISIBLE);
						return;
					}
					File file_temp = new File(globalApplication.rootPath
							+ "/upload");
					if (!file_temp.exists()) {
						file_temp.mkdirs();
					}
					// Millisecond timestamp names keep successive shots from overwriting each
					// other in rootPath/upload.
					String filename = System.currentTimeMillis() + ".png";
					File file = new File(file_temp, filename);
					file.createNewFile();
					stream = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
					stream.flush();
					// Default identifier; if the type_tv label contains one of the two keywords,
					// the first match in order replaces it.
					String appNum = "gwxdspstoregoods";
					String appStr = type_tv.getText().toString();
					if(appStr.contains("名片")){
						appNum = "swblmpInfo";
					}else if(appStr.contains("文字")){
						appNum = "ppkpubweb";
					}
					globalApplication.startThread(globalApplication.rootPath
							+ "/upload/" + filename, "", "image", appNum, "", "", null);
					CameraActivity.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(CameraActivity.this, "生成文件失败!",
							Toast.LENGTH_SHORT).show();
				} finally {
					// Runs on every path, including the early return for missing storage, where
					// stream is still null.
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

		close_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CameraActivity.this.finish();
			}
		});

		type_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(type_list.getVisibility() == View.VISIBLE){
					type_list.setVisibility(View.GONE);
				}else{
					type_list.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Returns false so the touch still reaches the rectangle after the type list is hidden.
		rectView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				type_list.setVisibility(View.GONE);
				return false;
			}
		});
	}

	/** 得到页面各控件 */
	private void getViewFromPage() {
		camera_flipper = ((ViewFlipper) findViewById(R.id.camera_flipper));

		camera_layout = ((RelativeLayout) findViewById(R.id.camera_layout));
		rectView = new RectView(CameraActivity.this, 50, 140);
		rectView.setVisibility(View.GONE);
		camera_layout.addView(rectView);

		// The operation controls come from a second layout inflated without a parent and added
		// last, so they sit above the preview and the rectangle.
		View view = LayoutInflater.from(CameraActivity.this).inflate(
				R.layout.util_tool_camera_operate, null);
		take_picture_iv = (ImageButton) view
				.findViewById(R.id.take_picture_iv);
		select_region_iv = ((ImageView) view
				.findViewById(R.id.select_region_iv));
		close_iv = ((Button) view.findViewById(R.id.close_iv));
		type_tv = ((Button) view.findViewById(R.id.type_tv));
		type_list = (RelativeLayout)view.findViewById(R.id.type_list);
		type_gallery = (Gallery)view.findViewById(R.id.type_gallery);
		camera_layout.addView(view);

		camera_cancel_iv = ((Button) findViewById(R.id.camera_cancel_iv));
		camera_confirm_iv = ((Button) findViewById(R.id.camera_confirm_iv));
		token_picture = ((ImageView) findViewById(R.id.token_picture));
	}
	
	/**
	 * 创建一个用于Gallery列表项的ImageView
	 * 
	 * @return 宽高自适应的ImageView
	 */
	private ImageView createImageView() {
		ImageView imageView = new ImageView(this);
		Gallery.LayoutParams lp = new Gallery.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(lp);
		return imageView;
	}

	/** 启动条码扫描 */
	private void startTiaoMa() {
		Intent intent = new Intent(CameraActivity.this, CaptureActivity.class);
		intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
		// Request code 0 is the one onActivityResult checks before it reads SCAN_RESULT.
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Stores the scan text and a flag on the application for later reading; the activity
			// finishes afterwards whatever the result code.
			if (requestCode == 0) {
				String result = data.getStringExtra("SCAN_RESULT");
				globalApplication.put("startTiaoMa", true);
				globalApplication.put("contents", result);
			}
		}
		finish();
	}

	/**
	 * Opens the camera on the given surface, then starts preview; if opening fails, a message is
	 * shown and preview is skipped.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			cameraManager.openDriver(surfaceHolder);
		} catch (Exception ioe) {
			Toast.makeText(this, "相机初始化失败", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			cameraManager.startPreview();
		} catch (Exception e) {
			Toast.makeText(this, "相机预览失败,请重新再试", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/** 取得选区的bitmap */
	private Bitmap getSelectedAreaBitmap(Bitmap source, RectView rectView) {
		double srcWidth = source.getWidth();
		double srcHeight = source.getHeight();
		// The screen-to-picture scale compares the view height with the source width. The
		// rectangle's height is used as the crop width and its width as the crop height, matching
		// the 90-degree rotation below.
		int viewHeight = rectView.getHeight();
		int selectedWidth = rectView.getmHeight();
		int selectedHeight = rectView.getmWidth();

		// Example: a 1920x1080 source and a view 960 pixels high give 2.0; a rectangle with
		// mHeight 400 and mWidth 300 then crops 800x600 at x = (1920-800)/2 = 560, y =
		// (1080-600)/2 = 240.
		double dpi = srcWidth / viewHeight;
		
		double w = selectedWidth * dpi;
		double h = selectedHeight * dpi;
		
		// 选区居中，超出原图时从边缘开始
		double x = w >= srcWidth ? 0 : (srcWidth - w) / 2;
		double y = h >= srcHeight ? 0 : (srcHeight - h) / 2;

		Matrix matrix = new Matrix();
		matrix.setScale(1f, 1f);
		// setRotate replaces the scale set just before, so the matrix only rotates by 90 degrees;
		// the crop is cut in source coordinates and then turned.
		matrix.setRotate(90);
		Bitmap _bitmap = Bitmap.createBitmap(source, (int) x, (int) y,
				(int) w, (int) h, matrix, true);
		source.recycle();
		return _bitmap;
	}
	
	/**
	 * 生成图片列表中的Adapter
	 * 
	 */
	private class Adapter extends BaseAdapter {
		private ImageView imageView;
		private Context context;
		/**
		 * Index drawn enlarged and animated; it starts at 0, and setSelect redraws only when the
		 * index changes.
		 */
		private int selected;
		private JSONArray data;

		public Adapter(Context context, JSONArray data) {
			this.context = context;
			this.data = data;
		}

		public void setSelect(int position) {
			if (selected != position) {
				selected = position;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each view carries its ImageView as its tag; a new one is built when no view is
			// passed in.
			imageView = null;
			if (convertView == null) {
				imageView = createImageView();
				convertView = imageView;
				convertView.setTag(imageView);
			} else {
				imageView = (ImageView) convertView.getTag();
			}
			try {
				imageView.setBackgroundResource(data.getJSONObject(position)
						.getInt("resId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The selected item gets a fixed 50 dp size and the large_anim animation; other items
			// keep the layout params the view already has.
			if (selected == position) {
				Animation anim = AnimationUtils.loadAnimation(context,
						R.anim.large_anim);
				imageView
						.setLayoutParams(new Gallery.LayoutParams(ComUtil
								.convertDip2Px(context, 50), ComUtil
								.convertDip2Px(context, 50)));
				imageView.startAnimation(anim);
			}
			return convertView;
		}

	}
}

/*
 * Plays a fixed 44-frame JPEG sequence on a SurfaceView from a background thread, and shows a
 * still bitmap while paused. The surface callbacks start and stop a single DrawImageThread.
 * start(), touchMe() and pause() only flip the shared pause flag that the thread polls.
 * getInputStream opens each frame either from app assets or from hashed files under the
 * application's root path, depending on the global game key. When a pass through the frames ends,
 * the thread posts message 0 so the registered listener runs on the handler's thread.
 */
package com.dalmelio.cusview;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.util.ComUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class GamePlayView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Called through the handler each time the frame index reaches nowJpgCount.
	 */
	public interface RoleActionComplateListener {
		public void onRoleActionComplate();
	}

	private GlobalApplication globalApplication;
	private Context context = null;
	private SurfaceHolder surfaceHolder;
	private DrawImageThread drawImageThread = null;
	private Bitmap showBitmap;
	private int width = 0;
	private int height = 0;
	/**
	 * Starts true, so the thread draws showBitmap every 200 ms until start() or touchMe() clears
	 * the flag.
	 */
	private boolean pause = true;
	/**
	 * Frames played per pass; indexes run from 0 to 43.
	 */
	private int nowJpgCount = 44;
	private AssetManager assetManager = null;
	private RoleActionComplateListener actionComplateListener;

	public GamePlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GamePlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		globalApplication = (GlobalApplication) context
				.getApplicationContext();
		assetManager = context.getAssets();

		surfaceHolder = this.getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		// Sizes come from the application, not from the surface. They are read before the thread
		// is built because its constructor copies them into its draw rectangle.
		width = globalApplication.screenWPx;
		height = globalApplication.screenHPx;

		// The still image is decoded once, and only for the two known game keys; for any other key
		// showBitmap stays null and the paused branch draws nothing.
		if (showBitmap == null) {

			if ("gameSai".equals(globalApplication.gameKey)) {
				showBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.icon);
			} else if ("kidTom".equals(globalApplication.gameKey)) {
				showBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.tom);
			}

		}

		// The guard stops a repeated create from starting a second thread; surfaceDestroyed nulls
		// the field so the next create starts a fresh one.
		if (drawImageThread == null) {
			drawImageThread = new DrawImageThread();
			drawImageThread.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		if (drawImageThread != null) {
			// Quit only clears the running flag; the thread finishes its current step and exits at
			// the next loop check.
			drawImageThread.Quit();
			drawImageThread = null;
		}
	}

	private class DrawImageThread extends Thread {

		private Rect rect = null;
		private RectF rectF = null;
		private Paint paint = null;
		private boolean isRunning = false;
		private Integer currentPlayIndex = 0;
		private String lastKey = "";

		public DrawImageThread() {
			rect = new Rect(0, 0, width, height);
			rectF = new RectF(rect);

			paint = new Paint();
		}

		/**
		 * Sets the flag before super.start() so run() sees isRunning true on its first check.
		 */
		public synchronized void start() {
			isRunning = true;
			super.start();
		}

		public void Quit() {
			this.isRunning = false;
		}

		@Override
		public void run() {

			// 性能优化
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// RGB_565 uses two bytes per pixel instead of four; inPurgeable and inInputShareable
			// let older Android releases reclaim decoded pixels under memory pressure.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inSampleSize = 1;
			opt.inPurgeable = true;
			opt.inInputShareable = true;

			Bitmap cacheImg = null;

			while (isRunning) {
				long t = System.currentTimeMillis();
				if (pause) {

					if (showBitmap != null && !showBitmap.isRecycled()) {
						Canvas c = surfaceHolder.lockCanvas(rect);

						if (c != null) {
							// Checked again after locking because pauseAndShowImg can swap
							// showBitmap from another thread in the meantime.
							if (showBitmap != null && !showBitmap.isRecycled()) {
								c.drawBitmap(showBitmap, null, rectF, paint);
							}
							surfaceHolder.unlockCanvasAndPost(c);
						}
					}

					try {
						Thread.sleep(200);
					} catch (Exception e) {
						e.printStackTrace();
					}

					continue;
				}

				// lastKey starts empty, so this resets the index once on the first unpaused frame
				// and never again.
				if (!lastKey.equals("gameSai")) {
					currentPlayIndex = 0;

					lastKey = "gameSai";
				}

				// After the last frame, gameSai returns to the still image and any other key loops
				// from frame 0; in both cases the listener is notified.
				if (currentPlayIndex >= nowJpgCount) {
					if ("gameSai".equals(globalApplication.gameKey)) {
						pause = true;
					}

					currentPlayIndex = 0;

					handler.sendEmptyMessage(0);

					continue;
				}

				boolean isLocalRole = false;
				if ("gameSai".equals(globalApplication.gameKey)
						|| "kidTom".equals(globalApplication.gameKey)) {
					isLocalRole = true;
				}

				BufferedInputStream in = getInputStream(currentPlayIndex, "001",
						globalApplication.gameKey, isLocalRole);
				if (in != null) {
					cacheImg = BitmapFactory.decodeStream(in, null, opt);

					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// Re-checked after the slow decode so that a Quit issued during loading skips the
				// draw.
				if (!isRunning) {
					break;
				}

				Canvas c = surfaceHolder.lockCanvas(rect);

				// If the stream could not be opened, cacheImg still holds the previous frame, and
				// that frame is drawn again.
				if (c != null) {
					if (cacheImg != null && !cacheImg.isRecycled()) {
						c.drawBitmap(cacheImg, null, rectF, paint);
					}
					surfaceHolder.unlockCanvasAndPost(c);
				}

				currentPlayIndex++;

				// Pads each frame to 50 ms. A frame that took 30 ms sleeps 20 ms and one that took
				// 70 ms sleeps 0, giving at most about 20 frames per second.
				t = 50 - (System.currentTimeMillis() - t);
				if (t < 0) {
					t = 0;
				}

				try {
					Thread.sleep(t);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	}

	public void pauseAndShowImg(Bitmap bitmap) {
		showBitmap = bitmap;
		pause = true;
	}

	private BufferedInputStream getInputStream(int jpgIndex, String roleNum,
			String nowActionKey, boolean isLocal) {
		String fileNowJpgCount = "";
		// Pads the index to five digits: 7 gives 00007, 45 gives 00045 and 123 gives 00123; an
		// index of 1000 or more leaves the number part empty.
		if (jpgIndex < 10) {
			fileNowJpgCount = "0000" + jpgIndex;
		} else if (jpgIndex >= 10 && jpgIndex < 100) {
			fileNowJpgCount = "000" + jpgIndex;
		} else if (jpgIndex >= 100 && jpgIndex < 1000) {
			fileNowJpgCount = "00" + jpgIndex;
		}

		BufferedInputStream in = null;

		if (isLocal) {
			StringBuffer sbImgName = new StringBuffer();
			sbImgName.append(roleNum).append("_");
			sbImgName.append(nowActionKey).append("_");
			sbImgName.append(fileNowJpgCount);
			sbImgName.append(".jpg");

			// The asset path is role/001/001_<key>/<name>, e.g.
			// role/001/001_gameSai/001_gameSai_00007.jpg; if opening fails, in stays null.
			try {
				in = new BufferedInputStream(assetManager.open("role/001/"
						+ "001_" + nowActionKey + "/" + sbImgName.toString()));

			} catch (Exception e) {
			}

		} else {
			// Disk frames live under rootPath/role/<role>/<role>_<key>/, and each file is named by
			// the MD5 of its plain file name.
			StringBuffer sbImgPath = new StringBuffer(globalApplication.rootPath);
			sbImgPath.append("/role/");
			sbImgPath.append(roleNum).append("/");
			sbImgPath.append(roleNum).append("_").append(nowActionKey)
					.append("/");

			StringBuffer sbImgName = new StringBuffer();
			sbImgName.append(roleNum).append("_");
			sbImgName.append(nowActionKey).append("_");
			sbImgName.append(fileNowJpgCount).append(".jpg");
			String md5 = ComUtil.getMD5(sbImgName.toString());
			sbImgPath.append(md5);

			try {
				in = new BufferedInputStream(new FileInputStream(
						sbImgPath.toString()));
			} catch (Exception e) {
			}
		}

		return in;
	}

	public void touchMe(int x, int y) {
		pause = false;
	}

	public void pause() {
		pause = true;
	}

	public void start() {
		pause = false;
	}

	public void quit() {
		drawImageThread.Quit();
	}

	public boolean isRun() {
		return !pause;
	}

	public void setActionComplateListener(
			RoleActionComplateListener actionComplateListener) {
		this.actionComplateListener = actionComplateListener;
	}

	/**
	 * Built along with the view, so it posts to the looper of the thread that constructed the
	 * view; listener calls therefore run off the draw thread.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				if (actionComplateListener != null) {
					actionComplateListener.onRoleActionComplate();
				}
			} else if (msg.what == 1) {
				Toast.makeText(context, "获取动作出错", Toast.LENGTH_SHORT).show();
			}

			return false;
		}
	});
}

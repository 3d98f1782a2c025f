/*
 * Animates a character as a chain of JPEG frame sequences on a SurfaceView, driven by the shared
 * globalApplication.nowActionKey. A background DrawImageThread notices key changes and loads the
 * matching action object. It draws that action's frames at up to about 20 per second. At the end
 * of each sequence it follows nextActionKey, and after repeated normal loops it swaps in a random
 * boring action. Touches, the opening greeting and the surface callbacks choose which key plays;
 * start() and pause() toggle drawing and fill or empty the shared readylisten bitmap cache, whose
 * users lock on that cache object.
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
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.DateUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImagePlayView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Notified through the handler after every completed sequence, whatever the action.
	 */
	public interface RoleActionComplateListener {
		public void onRoleActionComplate();
	}

	private GlobalApplication globalApplication;
	private Context context = null;
	private AssetManager assetManager = null;
	private SurfaceHolder surfaceHolder;

	/**
	 * The action now playing; the draw thread reloads it whenever nowActionKey differs from its
	 * lastKey.
	 */
	private JSONObject nowActionObj;
	/**
	 * Counts consecutive completions that led back to normal; once it is above five, the next
	 * completion switches to a boring action.
	 */
	private int playNormalCount = 0;
	private int nowJpgCount = 0;
	/**
	 * Keys of every roleActions entry whose actionEvent is boring, filled once in init.
	 */
	private ArrayList<String> boringObjs = new ArrayList<String>();

	private DrawImageThread drawImageThread = null;
	private int width;
	private int height;
	private boolean pause = false;
	/**
	 * Written by the draw thread on each key change and read by getInputStream, so the preload
	 * thread opens files according to whichever action was chosen last.
	 */
	private boolean isLocalRole = false;
	private RoleActionComplateListener actionComplateListener;
	/**
	 * Frame count of the readylisten action. It stays 0 if that action or its jpgCount is missing,
	 * and then initReady loads nothing.
	 */
	private int readyListenJpgCount = 0;

	public ImagePlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ImagePlayView(Context context, AttributeSet attrs, int defStyle) {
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

		try {
			// A malformed entry ends the scan at that point, and the keys found before it are
			// kept.
			for (int i = 0; i < globalApplication.roleActions.length(); i++) {
				JSONObject obj = globalApplication.roleActions.getJSONObject(i);
				if ("boring".equals(obj.getString("actionEvent"))) {
					boringObjs.add(obj.getString("actionKey"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			JSONObject readyListenObj = globalApplication
					.getNowActionObj("readylisten");
			readyListenJpgCount = readyListenObj.getInt("jpgCount");
		} catch (Exception e) {
		}
	}

	public String getHellos() {
		String nickName = "";
		try {
			// The name comes from callMe in the settings object, or from the stored nickName when
			// that is empty.
			if (globalApplication.setObj.has("callMe")) {
				nickName = globalApplication.setObj.getString("callMe");
			} else {
				nickName = "";
			}
		} catch (Exception e) {
		}

		if (TextUtils.isEmpty(nickName)) {
			nickName = globalApplication.getByStore("nickName");
		}

		String hellos = "";
		// A fixed hello text wins; otherwise a random tip is picked from the hellos whose time
		// window contains the current time.
		if (!TextUtils.isEmpty(globalApplication.hello)) {
			hellos = nickName + globalApplication.hello;
		} else {
			String tempHellos = "你好";

			String nowDateTime = DateUtil.dateToHHmm(new Date());
			JSONArray currentAppoints = new JSONArray();

			try {
				for (int i = 0; i < globalApplication.hellos.length(); i++) {
					JSONObject helloObj = globalApplication.hellos
							.getJSONObject(i);
					String sTime = helloObj.getString("startTime");
					String fTime = helloObj.getString("endTime");
					// Times compare as strings, so ordering is lexicographic: with zero-padded
					// bounds 08:00 and 11:00, 09:30 falls inside and 12:15 does not. Both ends are
					// inclusive.
					if (sTime.compareTo(nowDateTime) <= 0
							&& fTime.compareTo(nowDateTime) >= 0) {
						currentAppoints.put(helloObj);
					}
				}

				// With no matching window the greeting falls back to 你好 after the name.
				if (currentAppoints.length() > 0) {
					Random rnd = new Random();
					int result = rnd.nextInt(currentAppoints.length());
					if (result < 0) {
						result = 0;
					}

					JSONObject helloTeamObj = currentAppoints
							.getJSONObject(result);
					tempHellos = helloTeamObj.getString("helloTips");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			hellos = nickName + tempHellos;
		}

		return hellos;
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		width = globalApplication.screenWPx;
		height = globalApplication.screenHPx;

		// Chooses the opening action. First use plays welcome and stores the bfirstUse flag; the
		// first show of a later run plays welcome and speaks the greeting once; otherwise the
		// standby action normal plays.
		if (globalApplication.useTimes == 1) {
			globalApplication.nowActionKey = "welcome";

			globalApplication.saveByStore("bfirstUse", false);
		} else if (globalApplication.bfirstShow) {
			globalApplication.nowActionKey = "welcome";

			globalApplication.bfirstShow = false;

			String speekTxt = getHellos();

			globalApplication.playText(speekTxt);
		} else {
			// 待机
			globalApplication.nowActionKey = "normal";
		}

		if (drawImageThread == null) {
			drawImageThread = new DrawImageThread();
			drawImageThread.start();
		}
	}

	private void initReady() {
		// Returns early when frames are already cached, so repeated start() calls do not reload
		// them; pause() empties the cache, which lets the next start() preload again.
		if (globalApplication.cacheImgs != null
				&& globalApplication.cacheImgs.size() > 0) {
			return;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				BufferedInputStream in;
				Bitmap cacheImgNormal;

				BitmapFactory.Options opt = null;
				if (readyListenJpgCount > 0) {
					opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					opt.inSampleSize = 1;
					opt.inPurgeable = true;
					opt.inInputShareable = true;
				}

				for (Integer i = 0; i < readyListenJpgCount; i++) {
					// Skips indexes the draw thread has already loaded itself.
					if (!globalApplication.cacheImgs.containsKey(i)) {
						in = getInputStream(i, globalApplication.roleNum, "readylisten");

						if (in != null) {
							cacheImgNormal = BitmapFactory.decodeStream(in,
									null, opt);
							// Puts happen under the cache lock so they cannot interleave with
							// pause() recycling and clearing the cache, or with a draw.
							synchronized (globalApplication.cacheImgs) {
								globalApplication.cacheImgs.put(i,
										cacheImgNormal);
							}

							try {
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}).start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		if (drawImageThread != null) {
			drawImageThread.Quit();
			drawImageThread = null;
		}
	}

	/**
	 * 注意打开文件流
	 */
	private BufferedInputStream getInputStream(int jpgIndex, String roleNum, String actionKey) {
		String fileNowJpgCount = "";
		// Same five-digit padding: 7 gives 00007 and 123 gives 00123; an index of 1000 or more
		// leaves the number part empty.
		if (jpgIndex < 10) {
			fileNowJpgCount = "0000" + jpgIndex;
		} else if (jpgIndex >= 10 && jpgIndex < 100) {
			fileNowJpgCount = "000" + jpgIndex;
		} else if (jpgIndex >= 100 && jpgIndex < 1000) {
			fileNowJpgCount = "00" + jpgIndex;
		}

		BufferedInputStream in = null;

		// Local frames always come from the role/001 asset folder, whatever roleNum is. All other
		// frames come from hashed files under rootPath, named by the MD5 of
		// <role>_<key>_<index>.jpg.
		if (isLocalRole) {
			StringBuffer sbImgName = new StringBuffer();
			sbImgName.append(roleNum).append("_");
			sbImgName.append(actionKey).append("_");
			sbImgName.append(fileNowJpgCount);
			sbImgName.append(".jpg");

			try {
				in = new BufferedInputStream(assetManager.open("role/001/"
						+ "001_" + actionKey + "/" + sbImgName.toString()));
			} catch (Exception e) {
			}

		} else {
			StringBuffer sbImgPath = new StringBuffer(
					globalApplication.rootPath);
			sbImgPath.append("/role/");
			sbImgPath.append(roleNum).append("/");
			sbImgPath.append(roleNum).append("_")
					.append(actionKey).append("/");

			StringBuffer sbImgName = new StringBuffer();
			sbImgName.append(roleNum).append("_");
			sbImgName.append(actionKey).append("_");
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
		// Any JSON error, such as an entry without coordinates, silently aborts the whole touch.
		try {
			JSONArray currentAppoints = new JSONArray();

			for (int i = 0; i < globalApplication.roleActions.length(); i++) {
				JSONObject actionObj = globalApplication.roleActions
						.getJSONObject(i);
				// The hit test has an inclusive start and an exclusive finish: a box from
				// (100,200) to (300,400) takes (100,200) but not (300,250). Entries with state -1
				// are ignored.
				if ("click".equals(actionObj.getString("actionEvent"))
						&& actionObj.getInt("state") != -1
						&& actionObj.getInt("start_x") <= x
						&& actionObj.getInt("start_y") <= y
						&& actionObj.getInt("finish_x") > x
						&& actionObj.getInt("finish_y") > y) {
					currentAppoints.put(actionObj);
				}
			}

			if (currentAppoints.length() > 0) {
				Random rnd = new Random();
				int result = rnd.nextInt(currentAppoints.length());
				if (result < 0) {
					result = 0;
				}

				// The chosen key takes effect as soon as the draw thread next compares it with
				// lastKey, which restarts playback at frame 0 of the new action.
				JSONObject helloDyObj = currentAppoints.getJSONObject(result);
				globalApplication.nowActionKey = helloDyObj
						.getString("actionKey");

				String url = "";
				if (helloDyObj.has("remark")) {
					url = helloDyObj.getString("remark");
				}

				if (url.startsWith("http://")) {
					globalApplication.downloadAndPlay(url);
				} else {
					globalApplication.playText(url);
				}
			}
		} catch (Exception e) {

		}
	}

	public void pause() {
		pause = true;

		// Recycles under the cache lock. The draw thread draws inside the same lock after checking
		// isRecycled, so it never draws a bitmap during a recycle. Keys 0 to size-1 are visited.
		synchronized (globalApplication.cacheImgs) {
			for (int i = 0; i < globalApplication.cacheImgs.size(); i++) {
				Bitmap bitmap = globalApplication.cacheImgs.get(i);
				if (bitmap != null) {
					bitmap.recycle();
				}
			}

			globalApplication.cacheImgs.clear();
		}
	}

	public void start() {
		pause = false;

		// The preload runs on its own thread, so start() returns at once.
		initReady();
	}

	public boolean isRun() {
		return !pause;
	}

	public void setActionComplateListener(
			RoleActionComplateListener actionComplateListener) {
		this.actionComplateListener = actionComplateListener;
	}

	private class DrawImageThread extends Thread {

		private Rect rect = null;
		private RectF rectF = null;
		private Paint paint = null;
		private boolean isRunning = true;
		private Integer currentPlayIndex = 0;
		private String lastKey = "";

		public DrawImageThread() {
			isRunning = true;

			// Fits a 384x640 portrait frame to the full width and pins it to the bottom: width 720
			// and height 1280 give a frame height of 1200, h = 80 and rect (0,80,720,1280). If the
			// frame is taller than the screen, h becomes 0 and the frame extends below it.
			int h = height - width * 640 / 384;
			if (h < 0) {
				h = 0;
			}

			rect = new Rect(0, h, width, h + width * 640 / 384);
			rectF = new RectF(rect);

			paint = new Paint();
		}

		public void Quit() {
			this.isRunning = false;
		}

		@Override
		public void run() {

			// 性能优化
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inSampleSize = 1;
			opt.inPurgeable = true;
			opt.inInputShareable = true;

			Bitmap cacheImg = null;

			while (isRunning) {
				long t = System.currentTimeMillis();
				if (pause) {
					try {
						Thread.sleep(200);
					} catch (Exception e) {
						e.printStackTrace();
					}

					continue;
				}

				// On a new key the index restarts, and the action's frame count and local flag are
				// reloaded; an unknown key falls back to normal. If that lookup also fails,
				// nowJpgCount keeps its old value.
				if (!lastKey.equals(globalApplication.nowActionKey)) {
					currentPlayIndex = 0;

					nowActionObj = globalApplication
							.getNowActionObj(globalApplication.nowActionKey);
					if (nowActionObj == null) {
						globalApplication.nowActionKey = "normal";
						nowActionObj = globalApplication
								.getNowActionObj(globalApplication.nowActionKey);
					}

					try {
						nowJpgCount = nowActionObj.getInt("jpgCount");

						// Only longclick actions of role 001 are read from bundled assets.
						if ("001".equals(globalApplication.roleNum)
								&& "longclick".equals(nowActionObj
										.getString("actionEvent"))) {
							isLocalRole = true;
						} else {
							isLocalRole = false;
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					lastKey = globalApplication.nowActionKey;
				}

				// Uses > rather than >=, so indexes 0 through jpgCount are requested: a jpgCount
				// of 30 means 31 frame loads.
				if (currentPlayIndex > nowJpgCount) {
					currentPlayIndex = 0;

					// The lookup below then follows speek's own nextActionKey, not welcome's.
					if (globalApplication.useTimes == 1
							&& globalApplication.nowActionKey
									.equals("welcome")
							&& globalApplication.mediaPlayerSound != null
							&& globalApplication.mediaPlayerSound.isPlaying()) {
						globalApplication.nowActionKey = "speek";
					}

					handler.sendEmptyMessage(0);

					// Tracing a normal action whose next key is normal: completions one to six
					// raise the count to 6, and the seventh takes this branch. It picks a random
					// boring key, applies it only if the key is still normal, and skips the
					// nextActionKey step.
					if (playNormalCount > 5) {
						playNormalCount = 0;

						String boringKey = "normal";
						if (boringObjs.size() > 0) {
							int result = new Random().nextInt(boringObjs.size());
							boringKey = boringObjs.get(result);
						}

						if (globalApplication.nowActionKey.equals("normal")) {
							globalApplication.nowActionKey = boringKey;
						}

						continue;
					}

					// A missing action or a missing nextActionKey falls back to normal.
					JSONObject actionObj = globalApplication
							.getNowActionObj(globalApplication.nowActionKey);
					if (actionObj != null) {
						try {
							globalApplication.nowActionKey = actionObj
									.getString("nextActionKey");
						} catch (Exception e) {
							globalApplication.nowActionKey = "normal";
							e.printStackTrace();
						}
					} else {
						globalApplication.nowActionKey = "normal";
					}

					if ("normal".equals(globalApplication.nowActionKey)) {
						playNormalCount++;
					} else {
						playNormalCount = 0;
					}

					continue;
				}

				// readylisten frames are served from the shared cache and added to it when
				// missing, so each is decoded once; on this path they use default decode options,
				// unlike other actions.
				if (globalApplication.nowActionKey.equals("readylisten")) {
					cacheImg = globalApplication.cacheImgs.get(currentPlayIndex);
					if (cacheImg == null) {
						BufferedInputStream in = getInputStream(
								currentPlayIndex, globalApplication.roleNum,
								globalApplication.nowActionKey);
						if (in != null) {
							cacheImg = BitmapFactory.decodeStream(in);
							synchronized (globalApplication.cacheImgs) {
								globalApplication.cacheImgs.put(
										currentPlayIndex, cacheImg);
							}

							try {
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					BufferedInputStream in = getInputStream(currentPlayIndex,
							globalApplication.roleNum,
							globalApplication.nowActionKey);
					if (in != null) {
						// When a file cannot be opened, cacheImg keeps the previous frame, so that
						// frame is shown again.
						cacheImg = BitmapFactory.decodeStream(in, null, opt);

						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				if (!isRunning) {
					break;
				}

				Canvas c = surfaceHolder.lockCanvas(rect);

				if (c != null) {
					// Holding the lock keeps the recycle check and the draw together against
					// pause().
					synchronized (globalApplication.cacheImgs) {
						if (cacheImg != null && !cacheImg.isRecycled()) {
							c.drawBitmap(cacheImg, null, rectF, paint);
						}
					}

					surfaceHolder.unlockCanvasAndPost(c);
				}

				currentPlayIndex++;

				// Same 50 ms pacing as each frame: work taking 35 ms leaves a 15 ms sleep.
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

	/**
	 * Posts to the looper of the thread that constructed the view; every message calls the
	 * listener, whatever its what value.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(actionComplateListener != null){
				actionComplateListener.onRoleActionComplate();
			}
			return false;
		}
	});

}

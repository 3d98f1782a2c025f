/*
 * Static helpers that wrap Android system services and intents: vibration, Wi-Fi state and IP
 * lookup, the SIM serial, SMS, phone calls, sharing, and building image URLs against a server
 * endpoint. The class holds no state, so each method stands alone and needs only the Context or
 * Activity passed in. The one multi-step flow is the update check. checkVersion compares the
 * installed version code with a required one and shows a dialog. If the user agrees, it downloads
 * the package and hands it to the system installer only after isSignedAsInstalled confirms that
 * the package name and signatures match the running app.
 */
package com.dalmelio.paipaikan.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.dalmelio.paipaikan.dialog.DailogInterface;
import com.dalmelio.paipaikan.dialog.DownLoadDailog2;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.task.DownLoadFileTask;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Enumeration;

//功能辅助类
public class FunctionUtil {
	/**
	 * 手机震动
	 * 
	 * @param context
	 * @param milliseconds
	 */
	public static void vibrate(Context context, long milliseconds) {
		Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(milliseconds);
	}

	/**
	 * 得到图片路径
	 * 
	 * @param serverUrl
	 * @param picturePath
	 * @return
	 */
	public static final String getImageUrl(Context context, String serverUrl, String picturePath, int width, int height) {
		// A null or empty path gives an empty string instead of a URL. Otherwise serverUrl is
		// prefixed verbatim (a null serverUrl becomes the text "null"), and the path, width and
		// height are appended as query parameters after the shared Constant.apikey.
		return TextUtils.isEmpty(picturePath) ? "" : (new StringBuilder(String.valueOf(serverUrl)).append("common/getImage.action?apikey=").append(Constant.apikey).append("&imagePath=")
				.append(picturePath).append("&width=").append(width).append("&height=").append(height).toString());
	}

	/**
	 * 得到图片路径
	 * 
	 * @param serverUrl
	 * @param picturePath
	 * @return
	 */
	public static final String getImageUrl(Context context, String serverUrl, String picturePath) {

		if (picturePath != null && picturePath.startsWith("http://")) {
			return picturePath;
		}
		return TextUtils.isEmpty(picturePath) ? "" : (new StringBuilder(String.valueOf(serverUrl)).append("common/getImage.action?apikey=").append(Constant.apikey).append("&imagePath=")
				.append(picturePath).toString());
	}

	/**
	 * 得到图片路径
	 * 
	 * @param serverUrl
	 * @param picturePath
	 * @return
	 */
	public static final String getImageUrlForResFolder(Context context, String serverUrl, String picturePath) {
		// No endpoint or API key is added here: the path is appended directly to serverUrl, so the
		// result is the path relative to whatever serverUrl points at.
		return TextUtils.isEmpty(picturePath) ? "" : (new StringBuilder(String.valueOf(serverUrl)).append(picturePath).toString());
	}

	/**
	 * 判断当前是否是WIFI
	 * 
	 * @return
	 */
	public static final boolean isWifiNetWork(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the CONNECTED state counts, so CONNECTING or any other state returns false.
		NetworkInfo.State wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (NetworkInfo.State.CONNECTED == wifi) {
			return true;
		}
		return false;
	}

	/**
	 * 得到当前Ip
	 * 
	 * @param context
	 * @return
	 */
	public static final String getIp(Context context) {
		String searchIP = "";
		try {
			// This guards against a null interface enumeration, which would make the loop below
			// throw.
			if (NetworkInterface.getNetworkInterfaces() == null) {
				return searchIP;
			}
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// The method returns the first non-loopback address in enumeration order,
					// which may be IPv4 or IPv6 depending on how the interfaces list them. If none
					// is found, or any exception occurs, it falls through to an empty string.
					if (!inetAddress.isLoopbackAddress()) {
						searchIP = inetAddress.getHostAddress().toString();
						if (searchIP != null) {
							return searchIP;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 得到sim卡信息
	 * 
	 * @param context
	 * @return
	 */
	public static final String getSim(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String sim = telephonyManager.getSimSerialNumber();
		return sim;
	}

	/**
	 * 检测版本是否更新
	 * 
	 * @param serverUrl
	 * @param currentVersionCode
	 * @param updateTips
	 * @return true跳转
	 */
	public static boolean checkVersion(final Activity activity, final String serverUrl, final int currentVersionCode, String updateTips, final DailogInterface dailogInterface) {
		try {
			// The method returns false without showing any UI when the installed versionCode is
			// already at least currentVersionCode. For example, installed 12 and required 12 means
			// no prompt.
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			if (info.versionCode >= currentVersionCode) {
				return false;
			}
			// The dialog is shown asynchronously, so the true returned below only means that a
			// prompt was raised (or that the package lookup failed), never that the user agreed.
			// The user's actual choice reaches the caller through the DailogInterface callbacks.
			new AlertDialog.Builder(activity).setTitle("温馨提示").setMessage("发现有新版本，是否现在安装？" + (TextUtils.isEmpty(updateTips) ? "" : "\n(" + updateTips + ")")).setIcon(R.drawable.icon)
					.setPositiveButton("是", new DialogInterface.OnClickListener() {
						// 客户选择了确定
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The download needs mounted external storage; without it the user
							// gets a toast and nothing is downloaded.
							if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
								Toast.makeText(activity, "没有检测到内存卡", Toast.LENGTH_SHORT).show();
							} else {
								final String tmpServerUrl = serverUrl;
								DownLoadDailog2 downLoadDailog = new DownLoadDailog2(activity, "云助理升级");
								// The target file name embeds the required version code, so
								// currentVersionCode 13 gives update/yide_13.apk.
								final DownLoadFileTask downLoadFileTask = new DownLoadFileTask(activity, tmpServerUrl+"a/a.apk", null, "update/yide_" + currentVersionCode + ".apk", false);
								downLoadDailog.setDownloadCompleteListener(new DownLoadDailog2.DownloadCompleteListener() {
									@Override
									public void onDownloadComplete() {
										File f = new File(downLoadFileTask.getDownLoadFilePath());
										// Installation proceeds only if the file exists and has
										// the same package name and signatures as the running app;
										// otherwise the user is told to retry.
										if (!f.exists() || !isSignedAsInstalled(activity, f.getAbsolutePath())) {
											Toast.makeText(activity, "下载出错, 请重试一下", Toast.LENGTH_SHORT).show();
										} else {
											// The yes callback fires only after a verified
											// download, just before the installer intent starts.
											if (dailogInterface != null) {
												dailogInterface.selectedYesExcute();
											}
											Intent i = new Intent(Intent.ACTION_VIEW);
											i.setDataAndType(Uri.parse("file://" + downLoadFileTask.getDownLoadFilePath()), "application/vnd.android.package-archive");
											// Request code 10 lets the calling activity recognise
											// the installer's result in onActivityResult.
											activity.startActivityForResult(i, 10);
										}
									}
								});
								downLoadDailog.addTask(downLoadFileTask);
								downLoadDailog.quit();
							}
						}
					}).setNegativeButton("否", new DialogInterface.OnClickListener() {
						// 客户选择了取消
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (dailogInterface != null) {
								dailogInterface.selectedNoExcute();
							}
						}
					}).setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Back cancels the dialog and notifies backExcute. Returning false
							// also leaves the key event to default handling.
							if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
								dialog.cancel();
								if (dailogInterface != null) {
									dailogInterface.backExcute();
								}
							}
							return false;
						}
					}).create().show();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * 检查安装包与当前应用的包名和签名是否一致
	 * 
	 * @param activity
	 * @param apkPath
	 * @return
	 */
	private static boolean isSignedAsInstalled(Activity activity, String apkPath) {
		PackageManager pm = activity.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		// This rejects an unreadable archive, a different package name, or an archive with no
		// signatures before any comparison is made.
		if (archive == null || !activity.getPackageName().equals(archive.packageName) || archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature arrays element by element and in order, so both
			// the signatures and their sequence must match.
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 发送短信
	 * 
	 * @param context
	 * @param phoneNums
	 * @param message
	 */
	public static void sendMessage(Context context, String phoneNums, String message) {
		// A null number becomes an empty recipient so the URI still parses; the message text
		// travels in the sms_body extra.
		Uri uri = Uri.parse("smsto:" + (phoneNums == null ? "" : phoneNums));
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra("sms_body", message);
		context.startActivity(intent);
	}

	/**
	 * 拨打电话
	 * 
	 * @param context
	 * @param phoneNum
	 */
	public static void callPhone(Context context, String phoneNum) {
		Uri uri = Uri.parse("tel:" + (phoneNum == null ? "" : phoneNum));
		// ACTION_CALL places the call directly instead of opening the dialer, which requires the
		// CALL_PHONE permission.
		Intent intent = new Intent(Intent.ACTION_CALL, uri);
		context.startActivity(intent);
	}

	public static void share(Context context, String subject, String content) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		// Wrapping the intent in a chooser makes the system list the apps that accept plain text
		// under the share title, instead of using a default app.
		Intent intent2 = Intent.createChooser(intent, "分享到：");
		context.startActivity(intent2);
	}
}

/*
 * Deletes files under the application's root path while a progress dialog is shown. clearCache can
 * ask for confirmation first. showClearDialog then checks that external storage is mounted, builds
 * the progress dialog and starts a background task. The task collects paths with readFile, deletes
 * them from the end of the list back to the start, and reports counts and progress to the dialog
 * through a handler.
 */
package com.dalmelio.paipaikan.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 清除缓存对话框
 * 
 */
public class ClearDialog {
	/**
	 * With isPrompt true, deletion only starts after the positive button is tapped; the negative
	 * button adds nothing beyond the dialog's own dismissal.
	 */
	public void clearCache(final Context context, boolean isPrompt) {
		final GlobalApplication globalApplication = (GlobalApplication) context
				.getApplicationContext();
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);

		if (isPrompt) {
			dialog.setTitle("温馨提示")
					.setMessage("确定清空所有历史记录吗？")
					.setIcon(R.drawable.icon)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									showClearDialog(context, globalApplication);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create();
			dialog.show();
		} else {
			showClearDialog(context, globalApplication);
		}

	}

	/**
	 * 显示删除进度对话框
	 * 
	 * @param context
	 * @param globalApplication
	 */
	private void showClearDialog(final Context context,
			final GlobalApplication globalApplication) {
		// 判断是否有sd卡

		if (!Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) { // 如果sd卡不存在或无法使用
			// When storage is not mounted, nothing is deleted and only this toast is shown.
			Toast.makeText(context, "当前sd卡不可用", Toast.LENGTH_LONG).show();
		} else {
			View downLoadView = LayoutInflater.from(context).inflate(
					R.layout.download, null);
			final TextView downloadSize_tv = (TextView) downLoadView
					.findViewById(R.id.downloadSize_tv);
			final TextView fileSize_tv = (TextView) downLoadView
					.findViewById(R.id.fileSize_tv);
			final SeekBar seekBar = (SeekBar) downLoadView
					.findViewById(R.id.download_sb);

			AlertDialog.Builder build = new AlertDialog.Builder(context)
					.setTitle("删除").setIcon(R.drawable.icon)
					.setView(downLoadView);

			AlertDialog delDialog = build.show();

			// The views reach the handler through the constructor, but doInBackground reads
			// globalApplication and seekBar from the enclosing method.
			class DeleteTask extends AsyncTask<Void, Void, String> {

				Handler handler;

				private int delProgress = 0;

				private boolean isDelComplate = false;

				DeleteTask(final GlobalApplication application, final SeekBar bar,
						final TextView view, final TextView view1,
						final AlertDialog dialog) {

					// The handler is built on the thread that constructs the task, so that
					// thread's Looper processes its messages. what 0 sets the bar and the count
					// text to arg1, what 1 shows the total file count, and what 2 dismisses the
					// dialog.
					handler = new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							switch (msg.what) {
							case 0:
								bar.setProgress(msg.arg1);
								view.setText(msg.arg1 + "");
								break;
							case 1:
								view1.setText(msg.arg1 + "");
								break;
							case 2:
								dialog.dismiss();
								break;
							default:
								break;
							}
							return false;
						}
					});

				}

				@Override
				protected String doInBackground(Void... params) {

					List<File> listFiles = new ArrayList<File>();
					readFile(new File(globalApplication.rootPath), listFiles);
					// The file count becomes the SeekBar maximum, so progress counts deleted
					// entries, not bytes.
					int listFilesSize = listFiles.size();

					seekBar.setMax(listFilesSize);

					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = listFilesSize;
					handler.sendMessage(msg);

					// A second thread keeps posting the current delProgress while the loop below
					// deletes, so the bar moves during deletion; it stops once isDelComplate is
					// set.
					new Thread(new Runnable() {

						@Override
						public void run() {
							while (!isDelComplate) {
								Message msg = new Message();
								msg.what = 0;
								msg.arg1 = delProgress;
								handler.sendMessage(msg);
							}
						}
					}).start();

					// 删除文件
					for (int i = listFilesSize - 1; i >= 0; i--) {
						final File file = listFiles.get(i);
						file.delete();
						delProgress = listFilesSize - i;
					}

					isDelComplate = true;

					// A final message with the full count puts the bar at its maximum, and message
					// 2 is queued after it on the same handler to close the dialog.
					Message msg2 = new Message();
					msg2.what = 0;
					msg2.arg1 = listFilesSize;
					handler.sendMessage(msg2);

					handler.sendEmptyMessage(2);

					return null;
				}

			}
			new DeleteTask(globalApplication, seekBar, downloadSize_tv,
					fileSize_tv, delDialog).execute();
		}

	}

	/**
	 * 读取所有文件路径
	 * 
	 * @param file
	 * @param listFiles
	 */
	private void readFile(File file, List<File> listFiles) {

		// Any path containing "role" or "functionInfo" is left off the list and so is not deleted.
		// An excluded directory is still walked, but every path below it contains the same text
		// and is excluded too. The root is listed first, so it is deleted last.
		if (!file.getAbsolutePath().contains("role")
				&& !file.getAbsolutePath().contains("functionInfo")) {
			listFiles.add(file);
		}
		if (file.isDirectory()) {
			File[] childs = file.listFiles();
			for (int i = 0; i < childs.length; i++) {
				readFile(childs[i], listFiles);
			}
			return;
		}

	}

}

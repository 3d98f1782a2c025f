/*
 * Runs queued download tasks one at a time behind a progress dialog the user cannot dismiss.
 * addTask wraps each task's progress listener so it updates the labels and bar, then appends the
 * task to a queue shared with a worker thread started by the constructor. Whenever no task is
 * running, the worker takes the next one, chains its completion listener so that finishing clears
 * the running flag, and executes it. Once quit has been called and the queue is empty, the worker
 * dismisses the dialog and signals the completion listener through the handler.
 */
package com.dalmelio.paipaikan.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.task.DownLoadFileTask;

import java.text.DecimalFormat;
import java.util.LinkedList;

public class DownLoadDailog2 {
	private final DecimalFormat decimalFormat = new DecimalFormat("#.#");

	// ///////////////////////////////////////////////
	// 下载提示
	// ///////////////////////////////////////////////
	private AlertDialog dialog;// 下载对话框
	private TextView downloadSize_tv;// 文件下载进度textView
	private TextView fileSize_tv;// 文件总大小和文件总个数进度textView
	private SeekBar seekBar;// 用于显示文件下载进度的seekbar
	/**
	 * Read once from the inflated SeekBar; progress is scaled to this value, not to bytes.
	 */
	private int seekBarMax;// seekbar的最大值

	// ///////////////////////////////////////////////
	// 下载任务
	// ///////////////////////////////////////////////

	private int totleCount;// 文件总个数
	/**
	 * 1-based number of the task now running, shown as currentIndex/totleCount, e.g. "2/5".
	 */
	private int currentIndex = 0;// 当前下载项

	/**
	 * True from execute until the task's completion callback runs; only one task runs while it is
	 * set.
	 */
	private volatile boolean running = false; // 现在是否正在运行
	private volatile boolean isQuit = false; // 是否退出下载对话框
	private LinkedList<DownLoadFileTask> tasks;
	private DownloadCompleteListener completeListener;

	/**
	 * Built with the constructing thread's Looper, so onDownloadComplete runs on that thread
	 * rather than on the worker; any message triggers the callback.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (completeListener != null) {
				completeListener.onDownloadComplete();
			}
			return false;
		}
	});

	public DownLoadDailog2(Context context, String title) {
		/*
		 * 弹出提示下载窗口
		 */
		View downLoadView = LayoutInflater.from(context).inflate(
				R.layout.download, null);
		downloadSize_tv = (TextView) downLoadView
				.findViewById(R.id.downloadSize_tv);
		fileSize_tv = (TextView) downLoadView.findViewById(R.id.fileSize_tv);
		seekBar = (SeekBar) downLoadView.findViewById(R.id.download_sb);
		seekBarMax = seekBar.getMax();

		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(title).setIcon(R.drawable.icon).setView(downLoadView);
		dialog = builder.show();
		dialog.setCanceledOnTouchOutside(false);
		// Consuming every key event, back included, together with
		// setCanceledOnTouchOutside(false), keeps the user from closing the dialog; only the
		// worker dismisses it.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return true;
			}
		});

		tasks = new LinkedList<DownLoadFileTask>();

		new Thread(new Run()).start();
	}

	public void addTask(DownLoadFileTask downLoadFileTask) {
		if (downLoadFileTask != null) {
			downLoadFileTask
					.setIDownLoadProgressListener(new DownLoadFileTask.IDownLoadProgressListener() {

						@Override
						public void loadProgress(int downLoadSize, int fileSize) {
							// Bytes are shown as megabytes with one decimal, e.g. 1572864 bytes
							// gives 1.5MB. Progress is the downloaded fraction times seekBarMax,
							// so 1.5 MB of 3 MB with a max of 100 sets 50.
							float downLoadSizeMB = downLoadSize / 1024f / 1024f;
							float fileSizeMB = fileSize / 1024f / 1024f;
							downloadSize_tv.setText(decimalFormat
									.format(downLoadSizeMB) + "MB");
							fileSize_tv.setText(decimalFormat
									.format(fileSizeMB)
									+ "MB\n"
									+ currentIndex
									+ "/"
									+ totleCount);
							seekBar.setProgress((int) (((float) downLoadSize / fileSize) * seekBarMax));
						}
					});

			synchronized (tasks) { tasks.add(downLoadFileTask); }
			// totleCount only grows, so it counts every task added over the dialog's life, not
			// only those still queued.
			totleCount++;
		}

	}

	private class Run implements Runnable {

		@Override
		public void run() {
			// While a task runs, the loop sleeps 20 ms between checks; otherwise it checks the
			// queue again at once. It ends only when quit is set and the queue is empty.
			while (true) {
				if (!running) {
					// isQuit is read before the queue, so tasks added before quit() are seen.
					boolean quit = isQuit;
					int c;
					synchronized (tasks) { c = tasks.size(); }

					if (c == 0 && quit) {
						dialog.dismiss();
						handler.sendEmptyMessage(0);
						return;
					}
					final int len;
					synchronized (tasks) { len = tasks.size(); }
					if (len > 0) {
						currentIndex++;
						final DownLoadFileTask downLoadFileTask;
						synchronized (tasks) { downLoadFileTask = tasks.remove(0); }
						// The task's own completion listener is kept and called first, so the
						// caller still gets the result before running is cleared and the next task
						// can start.
						final DownLoadFileTask.IDownLoadFileListener iLoadDataListener = downLoadFileTask
								.getLoadLisneter();
						downLoadFileTask
								.setLoadDataComplete(new DownLoadFileTask.IDownLoadFileListener() {

									@Override
									public void loadComplete(String jsonResult) {
										if (iLoadDataListener != null) {
											iLoadDataListener
													.loadComplete(jsonResult);
										}
										running = false;
									}

								});
						// running is set before execute so the loop cannot start a second task
						// before this one reports completion.
						running = true;
						downLoadFileTask.execute();
					}
				} else {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	public void setDownloadCompleteListener(
			DownloadCompleteListener completeListener) {
		this.completeListener = completeListener;
	}

	/**
	 * Does not stop the current or queued tasks; the dialog closes after the queue has drained.
	 */
	public void quit() {
		isQuit = true;
	}

	public void show() {
		dialog.show();
	}

	public interface DownloadCompleteListener {
		/**
		 * 下载完成，回调函数
		 */
		void onDownloadComplete();
	}

}

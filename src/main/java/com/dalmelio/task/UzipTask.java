/*
 * Unpacks zip files on a single background thread, so extractions queued on one instance run one
 * at a time in the order submitted.
 */
package com.dalmelio.task;

import android.content.Context;

import com.dalmelio.paipaikan.util.FileUtils;
import com.dalmelio.paipaikan.util.ZipUtil;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipException;

/**
 * Uzip压缩包
 */
public class UzipTask {
	private ExecutorService pool;
	private Context context;

	public UzipTask(Context context) {
		pool = Executors.newSingleThreadExecutor();
		this.context = context;
	}

	/**
	 * A path that does not exist is skipped silently. Zip and IO failures are only printed, and
	 * the caller is never told.
	 */
	public void excuteUzip(final String zipFilePath) {
		if (FileUtils.isFileExsit(zipFilePath)) {
			pool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						ZipUtil.upZipFile(context, zipFilePath, true, true);
					} catch (ZipException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}

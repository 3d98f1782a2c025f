/*
 * Path helpers for checking, deleting and creating files, plus a recursive byte count of the
 * application's root folder that getCacheSizes turns into KB.
 */
package com.dalmelio.paipaikan.util;

import android.content.Context;
import android.text.TextUtils;

import com.dalmelio.paipaikan.page.GlobalApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	/**
	 * True when the path is not empty and names an existing file or directory.
	 */
	public static boolean isFileExsit(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		return new File(path).exists();
	}

	/**
	 * Deletes one file. An empty path or a missing file is ignored.
	 */
	public static void deleteFile(String path) {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		// delete gives false for a missing file or a non-empty directory, and the result is not
		// used.
		new File(path).delete();
	}

	/**
	 * Creates the missing parent directories and leaves an empty file at path.
	 */
	public static void CreatEmpityFile(String path) {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try {
			// Opening the stream creates the file, or cuts an existing one to zero length, and
			// closing it at once leaves it empty.
			new FileOutputStream(file).close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Size in KB of what ClearDialog deletes under the application's root folder: role and
	 * functionInfo are kept, so they are not counted.
	 */
	public static long getCacheSizes(Context context) {
		GlobalApplication globalApplication = (GlobalApplication) context.getApplicationContext();
		// Bytes divided by 1024 and rounded down, so 1500 bytes give 1.
		return getFileSize(new File(globalApplication.rootPath)) / 1024;
	}

	private static long getFileSize(File file) {
		// A substring test on the full path, so everything below a folder whose path contains
		// either word counts 0.
		if (file.getAbsolutePath().contains("role") || file.getAbsolutePath().contains("functionInfo")) {
			return 0;
		}
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] childs = file.listFiles();
		// listFiles gives null for a folder that cannot be read, which then counts 0.
		if (childs != null) {
			for (int i = 0; i < childs.length; i++) {
				size += getFileSize(childs[i]);
			}
		}
		return size;
	}
}

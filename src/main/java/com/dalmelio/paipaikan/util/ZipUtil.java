/*
 * Extracts every entry of a zip archive into a target folder. It can optionally rename each
 * extracted file to the MD5 form of its name and delete the archive afterwards. The three
 * convenience overloads only work out a target folder and then delegate to the File-plus-folder
 * version, which walks the entries, creates directories and copies file contents. Entry names are
 * reinterpreted from ISO-8859-1 bytes as GB2312 text, and each resolved path is checked with
 * isInsideFolder; a path outside the target stops extraction with a ZipException.
 */
package com.dalmelio.paipaikan.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipUtil {

	public static int upZipFile(Context context, String zipFilePath, String folderPath, boolean isDeleteSource, boolean isMd5) throws ZipException, IOException {
		File zipFile = new File(zipFilePath);
		return upZipFile(context, zipFile, folderPath, isDeleteSource, isMd5);
	}

	public static int upZipFile(Context context, String zipFilePath, boolean isDeleteSource, boolean isMd5) throws ZipException, IOException {
		File zipFile = new File(zipFilePath);
		// The target folder is the path up to and including the last slash, so /a/b/c.zip gives
		// /a/b/; a path with no slash gives lastIndexOf -1, which makes the folder an empty
		// string.
		return upZipFile(context, zipFile, zipFilePath.substring(0, zipFilePath.lastIndexOf("/") + 1), isDeleteSource, isMd5);
	}

	public static int upZipFile(Context context, File zipFile, boolean isDeleteSource, boolean isMd5) throws ZipException, IOException {
		return upZipFile(context, zipFile, zipFile.getParentFile().getAbsolutePath(), isDeleteSource, isMd5);
	}

	@SuppressWarnings("unchecked")
	public static int upZipFile(Context context, File zipFile, String folderPath, boolean isDeleteSource, boolean isMd5) throws ZipException, IOException {
		// The trailing slash is needed because directory paths below are built by plain string
		// concatenation with the entry name.
		if (!folderPath.endsWith("/")) {
			folderPath += "/";
		}
		ZipFile zfile = new ZipFile(zipFile);
		Enumeration zList = zfile.entries();
		ZipEntry ze = null;
		byte[] buf = new byte[1024];
		while (zList.hasMoreElements()) {
			ze = (ZipEntry) zList.nextElement();
			if (ze.isDirectory()) {
				String dirstr = folderPath + ze.getName();
				// Encoding the name as ISO-8859-1 recovers its raw bytes, which are then decoded
				// as GB2312.
				dirstr = new String(dirstr.getBytes("8859_1"), "GB2312");
				File f = new File(dirstr);
				if (!isInsideFolder(folderPath, f)) {
					zfile.close();
					throw new ZipException("Entry is outside of the target folder: " + ze.getName());
				}
				f.mkdir();
				continue;
			}

			// This check uses the plain name, but the file actually written comes from
			// getRealFileName, which may replace the last segment with its MD5 form, so both paths
			// are checked.
			File entryFile = new File(folderPath, new String(ze.getName().getBytes("8859_1"), "GB2312"));
			if (!isInsideFolder(folderPath, entryFile)) {
				zfile.close();
				throw new ZipException("Entry is outside of the target folder: " + ze.getName());
			}
			File outFile = getRealFileName(folderPath, ze.getName(), isMd5);
			if (!isInsideFolder(folderPath, outFile)) {
				zfile.close();
				throw new ZipException("Entry is outside of the target folder: " + ze.getName());
			}
			OutputStream os = new BufferedOutputStream(new FileOutputStream(outFile));
			InputStream is = new BufferedInputStream(zfile.getInputStream(ze));
			int readLen = 0;
			// Each pass reads at most 512 bytes into the 1024-byte buffer and waits 2 ms before
			// writing, so a 10 KB entry takes 20 passes and at least 40 ms.
			while ((readLen = is.read(buf, 0, 512)) != -1) {
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				os.write(buf, 0, readLen);
			}
			is.close();
			os.close();
		}
		zfile.close();
		// 解压后删除原文件
		if (isDeleteSource) {
			zipFile.delete();
		}
		// Returns 0 whenever extraction completes; failures show up only as exceptions.
		return 0;
	}

	private static boolean isInsideFolder(String folderPath, File file) throws IOException {
		String base = new File(folderPath).getCanonicalPath();
		String path = file.getCanonicalPath();
		// Adding the separator stops a sibling such as /data/out2 from matching the base /data/out
		// by prefix; getCanonicalPath has already resolved .. segments and symbolic links.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	// 给定根目录，返回一个相对路径所对应的实际文件名.
	// arg1 存放文件和目录的根路径
	// arg2 表示该文件或目录相对于根路径的路径, 例如 : abc/a.txt
	// arg3 设置返回的文件名是否采用MD5转码
	// 该方法返回 根路径和相对路径 组合的 实际路径, 父目录不存在则会在硬盘上创建.
	public static File getRealFileName(String baseDir, String absFileName, boolean isMd5) {
		// For abc/d/e.txt the loop builds baseDir/abc/d and creates it if it is missing, then
		// appends e.txt, or the MD5 form of e.txt when isMd5 is set.
		String[] dirs = absFileName.split("/");
		File ret = new File(baseDir);
		String substr = null;
		if (dirs.length > 1) {
			for (int i = 0; i < dirs.length - 1; i++) {
				substr = dirs[i];
				try {
					substr = new String(substr.getBytes("8859_1"), "GB2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ret = new File(ret, substr);

			}
			if (!ret.exists())
				ret.mkdirs();
		}
		if (dirs.length > 0) {
			substr = dirs[dirs.length - 1];
			try {
				substr = new String(substr.getBytes("8859_1"), "GB2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if(isMd5){
				substr = ComUtil.getMD5(substr);
			}
				
			ret = new File(ret, substr);
			return ret;
		}
		return ret;
	}
}

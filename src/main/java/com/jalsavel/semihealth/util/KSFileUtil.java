/*
 * Builds paths under an app folder on external storage and manages the files there. Each path
 * getter creates its directory on demand before returning, so callers can write to the result
 * straight away. The delete helpers clear plain files from the scan and upload folders but keep
 * the folders. It also copies files and reports the image loader's disk cache size.
 */
package com.jalsavel.semihealth.util;

import android.os.Environment;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 外部存储上的应用文件：缓存、分享图片、拍照、扫描和上传文件
 */
public class KSFileUtil {

	/** 应用在外部存储上的根目录 */
	public static final String ROOTPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/semiHealth/";
	/** 缓存目录（以 / 结尾，后接文件名） */
	public static final String CACHEPATH = ROOTPATH + "cache/";
	/** 分享用截图文件 */
	public static final String SHAREPATH = ROOTPATH + "share.jpg";

	private static final String CAMERAPATH = ROOTPATH + "camera/";
	private static final String SCANPATH = ROOTPATH + "scan/";
	/**
	 * Unlike the other directory constants this one has no trailing slash, so getUploadFilePath
	 * adds it.
	 */
	private static final String UPLOADPATH = ROOTPATH + "upload";

	private static String mkdirs(String dir) {
		File f = new File(dir);
		if (!f.exists()) {
			f.mkdirs();
		}
		return dir;
	}

	public static String getCachePath() {
		return mkdirs(CACHEPATH);
	}

	/** 拍照保存的新文件路径 */
	public static String getCameraPath() {
		// A millisecond timestamp name gives each call a new file, unlike the fixed scan and
		// upload names, which are overwritten.
		return mkdirs(CAMERAPATH) + System.currentTimeMillis() + ".jpg";
	}

	/** 舌象扫描图片 */
	public static String getScanPath() {
		return mkdirs(SCANPATH) + "scan.jpg";
	}

	/** 舌象扫描的临时图片 */
	public static String getScanPathTemp() {
		return mkdirs(SCANPATH) + "scan_temp.jpg";
	}

	public static void deleteScanFile() {
		deleteDirFiles(new File(SCANPATH));
	}

	/** 上传目录（不以 / 结尾） */
	public static String getUploadPath() {
		return mkdirs(UPLOADPATH);
	}

	/** 上传图片文件 */
	public static String getUploadFilePath() {
		return getUploadPath() + "/upload.jpg";
	}

	public static void deleteUploadFile() {
		deleteDirFiles(new File(UPLOADPATH));
	}

	private static void deleteDirFiles(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Only files are deleted; subfolders and their contents stay.
				if (f.isFile()) {
					f.delete();
				}
			}
		}
	}

	public static void deleteFile(File file) {
		if (file != null && file.exists()) {
			file.delete();
		}
	}

	/** 建好上级目录并新建文件 */
	public static File createFile(String path) throws Exception {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		if (!file.exists()) {
			file.createNewFile();
		}
		return file;
	}

	/** 复制文件，失败时只记日志 */
	public static void copyFile(String fromPath, String toPath) {
		InputStream in = null;
		OutputStream out = null;
		try {
			// Creating the target first also builds its parent folders.
			File to = createFile(toPath);
			in = new FileInputStream(fromPath);
			out = new FileOutputStream(to);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (Exception e) {
			// Any failure while opening or copying is passed to KSLog.printException and is not
			// rethrown, so callers get no signal.
			KSLog.printException("复制文件 " + fromPath + " -> " + toPath, e);
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e) {
				KSLog.printException("复制文件", e);
			}
		}
	}

	/** 图片磁盘缓存的大小，如 "1.25M" */
	public static String getCacheSize() {
		long size = 0;
		try {
			size = dirSize(ImageLoader.getInstance().getDiskCache().getDirectory());
		} catch (Exception e) {
			KSLog.printException("缓存大小", e);
		}
		// Bytes are shown in megabytes with two decimals: 1,310,720 bytes gives 1.25M; on error
		// the size stays 0 and gives 0.00M.
		return String.format("%.2fM", size / 1024f / 1024f);
	}

	private static long dirSize(File dir) {
		long size = 0;
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Recurses into subfolders so nested cache files are counted.
				size += f.isDirectory() ? dirSize(f) : f.length();
			}
		}
		return size;
	}
}

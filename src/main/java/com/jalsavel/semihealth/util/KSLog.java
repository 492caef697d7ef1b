/*
 * Appends timestamped lines to a log file named by date under a fixed directory, and echoes them
 * to Android's log when KSStringUtil.ISDEVMODE is set. The static initializer takes the file name
 * from the date at class load, creates the directory and file, and opens an appending writer. Both
 * print methods and printException feed the synchronized writeLog. A process that runs past
 * midnight keeps writing to the earlier day's file.
 */
package com.jalsavel.semihealth.util;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint({ "SimpleDateFormat", "SdCardPath" })
public class KSLog {
	
	// sdf is used only during static setup. myLogSdf is used only inside the synchronized
	// writeLog, which keeps its non-thread-safe SimpleDateFormat to one thread at a time.
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat myLogSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public static String LOG_PATH;
	private static String LOG_SERVICE_LOG_PATH;
	private static OutputStreamWriter writer;
	
	static 
	 {
		try {
			 LOG_PATH = "/sdcard/semiHealth";
			 LOG_SERVICE_LOG_PATH = LOG_PATH + "/"+ sdf.format(new Date()) + ".log";
			 createLogDir();
			 writer = new OutputStreamWriter(new FileOutputStream(
					 LOG_SERVICE_LOG_PATH, true));
		} catch (Exception e) {
			// If setup fails, writer stays null and writeLog drops every line. Output then reaches
			// only logcat, and only in dev mode.
			printException("初始化日志流", e);
		}
		
	 }

	private static void createLogDir() {
		File f = new File(LOG_PATH);
		if (!f.exists())
			f.mkdirs();

		File file = new File(LOG_SERVICE_LOG_PATH);
		if (!file.exists()) {
			try {
				boolean rst = file.createNewFile();
				if (!rst)
					file.createNewFile();
			} catch (Exception e) {
				printException("创建日志文件"+LOG_SERVICE_LOG_PATH, e);
			}
		}
	}
	
	// Each line is flushed at once, so the file already holds it if the process dies right after.
	private static synchronized void writeLog(String context) {
		if (writer != null) {
			try {
				Date dd = new Date();
				writer.write(myLogSdf.format(dd)+" : "+context);
				writer.write("\n");
				writer.flush();
			} catch (Exception e) {
				printException("写日志", e);
			}
		}
	}

	public static void print(String s) {
		if (KSStringUtil.ISDEVMODE) {
			Log.v("ksinfo", s);
			writeLog("ksinfo" + "===" + s);
		}
	}

	public static void print(String tag, String s) {
		if (KSStringUtil.ISDEVMODE) {
			Log.v(tag, s);
			writeLog(tag + "===" + s);
		}
	}

	// Walks the cause chain: an exception with one cause gives two blocks, each prefixed by desc.
	// The file gets the trace even outside dev mode.
	public static void printException(String desc, Throwable t) {
		if (t != null) {
			StringBuilder traceString = new StringBuilder();
			traceString.append("====================" + KSStringUtil.getString(new Date())
					+ "====================================\n");
			Throwable tmpTrace = t;
			while (tmpTrace != null) {
				traceString.append(desc + ":").append(tmpTrace.getClass())
						.append(" " + KSStringUtil.getString(tmpTrace.getMessage())).append("\n");
				StackTraceElement[] elements = tmpTrace.getStackTrace();
				for (int i = 0; i < elements.length; i++) {
					traceString.append("\tat ").append(elements[i]).append("\n");
				}
				tmpTrace = tmpTrace.getCause();
			}
			traceString.append("#########################################################################################\n");
			if (KSStringUtil.ISDEVMODE){
				Log.e("kserror", traceString.toString());
			}
			writeLog("error - " + traceString.toString());
		}
	}

}

/*
 * Downloads one file on a background thread, naming it after the URL's last path segment and
 * skipping the download if that file already exists.
 */
package com.jalsavel.semihealth.task;

import android.content.Context;
import android.os.AsyncTask;

import com.jalsavel.semihealth.util.KSFileUtil;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSLog;

import java.io.File;

/**
 * 下载文件任务
 * 
 */
public class DownLoadFileTask extends AsyncTask<String, Integer, String> {

	private String url;// 图片网址
	private String localPath;

	public DownLoadFileTask(Context context, String url, String localPath) {
		this.url = url;
		this.localPath = localPath;
	}

	@Override
	protected String doInBackground(String... params) {
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		localPath = localPath + fileName;
		File file = new File(localPath);
		try {
			// 本地文件已存在则不再下载
			if (!file.exists()) {
				// 后台线程里同步下载（async-http 1.4.5 不接受在无 Looper 的线程里建的回调）
				KSHttp.downloadUpdateFile(url, file);
			}
		} catch (Throwable t) {
			KSLog.printException("微信图片下载出错", t);
			// A partial file would pass the exists check and block later retries, so it is
			// removed.
			KSFileUtil.deleteFile(file);
		}
		return "";
	}

}

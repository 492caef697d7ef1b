/*
 * Wraps one shared async HTTP client for GET and POST calls against a configurable host, with
 * helpers that attach image files to request parameters and two download paths. get, post and
 * downLoadFile return at once and finish in handler callbacks. downloadUpdateFile blocks the
 * calling thread while it streams to disk, so it must run off the main thread.
 */
package com.jalsavel.semihealth.util;

import android.graphics.Bitmap;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.params.HttpProtocolParams;

public class KSHttp {
	/**
	 * One client serves every request, so the 30-second timeout set below applies to all of them.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

    static {
        client.setTimeout(30 * 1000);
        // Turns off "Expect: 100-continue", so request bodies go out at once instead of waiting
        // for an interim reply.
        HttpProtocolParams.setUseExpectContinue(client.getHttpClient().getParams(), false);
    }


    public static void addFile(RequestParams params, String imagePath) {
    	 try {
             File uploadFile = new File(imagePath);
             // The image goes under the single key "imageFile"; if put throws, the error is only
             // logged.
             params.put("imageFile", uploadFile);
         } catch (Exception e) {
        	KSLog.printException("上传图片 ", e);
         }
	}
    
    public static void addFiles(RequestParams params, List<String> imagePaths){
    	int index=0;
    	for(String imagePath : imagePaths ) {
    		try {
                File uploadFile = new File(imagePath);
                // index grows only after a successful put, so keys stay gapless: if the second of
                // three paths fails, the keys are imageFile0 and imageFile1.
                params.put("imageFile"+index, uploadFile);
                index++;
            } catch (Exception e) {
            	KSLog.printException("上传图片 ", e);
            }
    	}
	}
    
    public static void addFilesResize(RequestParams params, List<String> imagePaths){
    	int index=0;
    	for(String imagePath : imagePaths ) {
    		try {
                //调整上传图片分辨率至中等分辨率，防止上传失败
    			String fileName = imagePath.substring(imagePath.lastIndexOf("/"),imagePath.length());
    			String uploadPath = KSFileUtil.getUploadPath();
    			File uploadFile = new File(uploadPath+fileName);
                Bitmap bMap = KSUIUtil.revitionImageSize(imagePath);
                KSUIUtil.saveJpeg(bMap, uploadFile.getAbsolutePath());//对文件进行裁减一下
                // The re-saved copy in the upload folder is sent, not the file at imagePath.
                params.put("imageFile"+index, uploadFile);
                index++;
            } catch (Exception e) {
            	KSLog.printException("上传图片 ", e);
            }
    	}
	}
    
    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    	if( responseHandler == null ) {
    		// A null handler becomes a default JSON handler, so callers that ignore the response
    		// may pass null.
    		responseHandler = new JsonHttpResponseHandler();
    	}
    	String aburl = getAbsoluteUrl(url);
    	KSLog.print("HTTP GET===url:"+aburl+"  params:"+params);
        client.get(aburl, params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    	if( responseHandler == null ) {
    		responseHandler = new JsonHttpResponseHandler();
    	}
    	url = getAbsoluteUrl(url);
    	KSLog.print("HTTP POST===url:"+url+"  params:"+params);
        client.post(url, params, responseHandler);
    }
    
    /**
     * 下载图片
     */
    public static void downLoadFile(String url, final String savePath) {
    	// Only PNG and JPEG responses are accepted; other content types go to onFailure.
    	String [] allowedTypes = new String[] { "image/png", "image/jpeg" };
    	KSLog.print("HTTP DOWNLOAD===url:"+url);
    	client.get(url,new BinaryHttpResponseHandler(allowedTypes) {
    	    @Override
    	    public void onSuccess(int status, Header[] headers, byte[] binaryData) {
    	    	try{
    	    		// A failure creating or writing the file is logged and swallowed, so the
    	    		// caller is never told.
    	    		File file =  KSFileUtil.createFile(savePath);
    	    		FileOutputStream fos = new FileOutputStream(file);
    	    		try {
    	    			fos.write(binaryData);
    	    		} finally {
    	    			fos.close();
    	    		}
    	    	}catch(Exception e) {
    	    		KSLog.printException("下载图片出错", e);
    	    	}
    	    }
    	    @Override
    	    public void onFailure(int status, Header[] headers, byte[] binaryData,  Throwable error) {
    	    	KSLog.printException("HTTP onFailure出错,status:"+status, error);
    	    }
    	});
    }

	/**
	 * Overwrites saveFile and returns the number of bytes written; a 404 throws, and other errors
	 * are printed and rethrown.
	 */
	public static long downloadUpdateFile(String url, File saveFile) throws Exception {
		int downloadCount = 0;
		int currentSize = 0;
		long totalSize = 0;
		int updateTotalSize = 0;
		KSLog.print("HTTP===下载文件:"+url );
		
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		FileOutputStream fos = null;

		try {
			URL url_ = new URL(url);
			httpConnection = (java.net.HttpURLConnection) url_.openConnection();
			httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
			if (currentSize > 0) {
				httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize + "-");
			}
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			updateTotalSize = httpConnection.getContentLength();
			int code = httpConnection.getResponseCode();
			if (code == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new Exception("fail!");
			}
			is = httpConnection.getInputStream();
			fos = new FileOutputStream(saveFile, false);
			byte buffer[] = new byte[4096];
			int readsize = 0;

			while ((readsize = is.read(buffer)) > 0) {
				fos.write(buffer, 0, readsize);
				totalSize += readsize;
				// 每增加3%输出一次进度
				if (downloadCount == 0 || (int) (totalSize * 100 / updateTotalSize) - 3 > downloadCount) {
					downloadCount += 3;
					KSLog.print("HTTP===下载文件：正在下载，已完成" + (int) (totalSize * 100 / updateTotalSize) + "%");
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			throw e1;
		} finally {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if (is != null) {
				is.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
		return totalSize;
	}


    
    public static String getAbsoluteUrl(String relativeUrl) {
    	if( !relativeUrl.startsWith("http://") && !relativeUrl.startsWith("https://") ) return getAvailableHost() + relativeUrl;
    	return relativeUrl;
    }
    
    public static String getAvailableHost() {
    	// The host comes from the "semihealth.host" system property, falling back to the built-in
    	// default.
    	return System.getProperty("semihealth.host", "https://server.example:84");
    }
}

/*
 * Keeps bitmaps in memory, keyed by image URL, through one shared static instance. Values are held
 * by soft references, so the garbage collector may clear them under memory pressure. When that
 * happens get returns null, as it does for a missing or empty URL, so callers must treat null as a
 * miss. The backing HashMap has no locking.
 */
package com.jalsavel.semihealth.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 图片本地缓存实现类
 *
 */
public class KSPhotoCache {
	//静态单例
	private static KSPhotoCache instance = new KSPhotoCache();
    //缓存图片map
    private HashMap<String, SoftReference<Bitmap>> imageCache;
    
    /**
     * 私有构造函数
     */
    private KSPhotoCache(){
        imageCache = new HashMap<String, SoftReference<Bitmap>>();
    }
    
    /**
     * 获取唯一的实例
     * @return
     */
    public static KSPhotoCache getInstance(){
    	return instance;
    }
    
    /**
     * 加入到内存
     * @param imgUrl    寻址url
     * @param imgBmap 图像
     */
    public void put(String imgUrl, Bitmap imgBmap){
    	// An empty URL or a null bitmap is ignored silently; putting the same URL again replaces
    	// the entry.
    	if( !TextUtils.isEmpty(imgUrl) && imgBmap != null ){
    		final SoftReference<Bitmap> softReference = new SoftReference<Bitmap>(imgBmap);
    		imageCache.put(imgUrl, softReference);
    	}
    }

    /**
     * 根据URL从cache里取出图像
     * @param imgUrl     需要显示的图片的url
     * @return 图片
     */
    public Bitmap get(String imgUrl){
    	Bitmap bitmap = null;
    	if( !TextUtils.isEmpty(imgUrl) && imageCache.containsKey(imgUrl) ){
	    	SoftReference<Bitmap> softReference = imageCache.get(imgUrl);
	        // The entry may still exist after its reference was cleared. It then yields null and
	        // stays in the map.
	        bitmap = softReference.get();
        }
        return bitmap;
    }

}

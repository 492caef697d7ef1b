/*
 * A photo entry for the custom gallery: a file path plus a selected flag.
 */
package com.jalsavel.semihealth.customui.gallery;

/**
 * 扩展图库用图片实体类
 *
 */
public class KSGallery {
    /**图库路径 */
    public String sdcardPath;

    public boolean isSeleted = false;
}

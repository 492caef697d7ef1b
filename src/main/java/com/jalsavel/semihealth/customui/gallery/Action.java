package com.jalsavel.semihealth.customui.gallery;

/***
 * 图库选择参数
 */

public class Action {
    /** 扩展图片可以选择多图片 */
    public final static String ACTION_MULTIPLE_PICK = "com.jalsavel.semihealth.ACTION_MULTIPLE_PICK";
    /** 图片只能选择单图片 */
    public final static String ACTION_PICK = "com.jalsavel.semihealth.ACTION_PICK";
}

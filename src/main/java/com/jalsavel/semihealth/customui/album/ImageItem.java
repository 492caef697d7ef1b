/*
 * One image from MediaStore: its _ID, its file path and whether it is selected.
 */
package com.jalsavel.semihealth.customui.album;

import java.io.Serializable;

/**
 * 相册中的一张图片：MediaStore 的 _ID 与文件路径（DATA），以及是否已选
 */
public class ImageItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String imageId;
	public String imagePath;
	public boolean isSelected = false;
}

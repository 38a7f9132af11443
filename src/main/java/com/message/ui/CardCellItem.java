/*
 * Holds the data for one list cell: cover image url, position, title, description, resource path
 * and resource version. loadImage uses UIHelper to turn the image url into a png file name, then
 * decodes that file. It returns null when either step yields nothing.
 */
package com.message.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

public class CardCellItem {

	/** 封面的url */
	private String mImageUrl;

	/**
	 * CardCellItem在列表中的位置
	 */
	private int mPosition;

	/**
	 * 标题
	 */
	public String mTitle;

	/**
	 * 描述
	 */
	public String mDes;

	/**
	 * 资源路径
	 */
	public String mUrl;

	/**
	 * 资源(xml)版本
	 */
	public String mVersion;

	public String getImageUrl() {
		return mImageUrl;
	}

	/**
	 * @param mImageUrl
	 *            the imageUrl to set
	 */
	public void setImageUrl(String mImageUrl) {
		this.mImageUrl = mImageUrl;
	}

	/**
	 * @param mPosition
	 *            the mPosition to set
	 */
	public void setPosition(int mPosition) {
		this.mPosition = mPosition;
	}

	/**
	 * Returns null here; no view is built for the item.
	 */
	public View getView(Context context) {
		return null;
	}

	/**
	 * Returns null when UIHelper gives no file name or no bitmap can be read from the file.
	 */
	public Bitmap loadImage(Context context) {
		String img = UIHelper.buildFileName(context, getImageUrl(), "png");
		if (img != null) {
			Bitmap btp = UIHelper.getBitmapFromFile(context, img);
			if (btp != null) {
				return btp;
			}
		}
		return null;
	}

}

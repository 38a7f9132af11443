package com.message.util.tools;

/**
 * A width and height in pixels (image and video thumbnails, smiley icons).
 */
public class CGSize {
	public int width;
	public int height;

	public CGSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}

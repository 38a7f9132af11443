/*
 * Callback told when an image load settles, with null if none.
 */
package com.message.ui.utils;

import android.graphics.drawable.Drawable;

public interface LoaderImageListener {
	public void LoaderImageFinish(Drawable drawable);
}

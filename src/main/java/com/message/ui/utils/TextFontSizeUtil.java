/*
 * Keeps one app-wide text size in shared preferences under the key TextFontSize and applies it to
 * text widgets. getInstance must run first, because it sets the static preferences that the getter
 * and setter read. The getter caches the stored value in memory, and the setter writes it to both
 * places. setButtonLayoutParams sets one button's width to the measured width of another button's
 * text.
 */
package com.message.ui.utils;

import android.content.SharedPreferences;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelnodor.BaseApplication;

public class TextFontSizeUtil {

	public static final float MaxTextFontSize = 22.0F;
	/**
	 * DefaultTextFontSize is the fallback when no size has been saved, and it equals
	 * MiddleTextFontSize.
	 */
	public static final float DefaultTextFontSize = 18.0F;
	public static final float MiddleTextFontSize = 18.0F;
	public static final float MiniTextFontSize = 14.0F;
	public static final float SuperTextFontSize = 26.0F;
	
	private static TextFontSizeUtil instance = null;
	private static SharedPreferences appSharedPreferences; 
	
	private float currentTextFontSize = 0;
	
	public static synchronized TextFontSizeUtil getInstance() {
		if (instance == null) {
			instance = new TextFontSizeUtil();
			appSharedPreferences = BaseApplication.getInstance().getSharedPreferences();
		}
		
		return instance;
	}
	
	/**
	 * TextView.setTextSize(float) takes scaled-pixel units, so a size of 18 means 18sp.
	 */
	private void loadFontSize(View view, float size) {
		if (view instanceof Button) {
			Button button = (Button) view;
			button.setTextSize(size);
		} else if (view instanceof TextView) {
			((TextView) view).setTextSize(size);
		}
	}

	public void loadCustomFontSize(View view){
	
		// Button is a TextView subclass, so both branches make the same call, and any other kind
		// of view is left unchanged.
		if (view instanceof Button) {
			loadFontSize(view, getCurrentTextFontSize());
		} else if (view instanceof TextView) {
			loadFontSize(view, getCurrentTextFontSize());
		}
	}

	public float getCurrentTextFontSize() {
		// Zero marks the value as not yet loaded: the first call reads the preferences with 18 as
		// the default, and later calls return the cached value, while a stored 0 is read again on
		// every call.
		if (this.currentTextFontSize == 0) {
			float textfontsize = appSharedPreferences.getFloat("TextFontSize", DefaultTextFontSize);
			this.currentTextFontSize = textfontsize;
		}
		
		return currentTextFontSize;
	}
	
	public void setCurrentTextFontSize(float CurrentTextFontSize) {
		// commit writes synchronously, and the cache is then replaced so that
		// getCurrentTextFontSize returns the new size without reading the preferences again.
		appSharedPreferences.edit().putFloat("TextFontSize", CurrentTextFontSize).commit();
		this.currentTextFontSize = CurrentTextFontSize;
	}
	
	/**
	 * 设置文本字体控件变化之后，重新设置参数
	 */
	
	public void setButtonLayoutParams(Button source, Button target) {
		
		if(source != null && target != null) {
			
			if(!TextUtils.isEmpty(source.getText().toString())) {
				Paint textPaint = new Paint();
				// Measures the text in pixels at the source's current size; for example, a width
				// of 96.7 sets the target to 96, because the int cast truncates, and empty text
				// leaves the target untouched.
				textPaint.setTextSize(source.getTextSize());
				
				float titleWidth = textPaint.measureText(source.getText().toString());
				
				ViewGroup.LayoutParams params = target.getLayoutParams();
				params.width = (int) titleWidth;
				target.setLayoutParams(params);
			}
		}
	}
}

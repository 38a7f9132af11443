/*
 * Gives subclasses both view constructors, so pages can be built in code or inflated from XML, and
 * leaves data loading to loadData.
 */
package com.dorbelor.pm.views.home;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 
 * 我的志愿页的基类，各个子页继承该类，实现各自不同的内容。
 *
 */
public abstract class MyActivityPageBase extends RelativeLayout{

	public MyActivityPageBase(Context context) {
		super(context);
	}
	
	public MyActivityPageBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * 由子类实现，加载该子页的页面数据。
	 */
	public abstract void loadData();
}

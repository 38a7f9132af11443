package com.dorbelor.pm.views.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The home pages' shared title bar. Pages get it through OnRefreshListener.setTitle; no caller
 * uses more than the type.
 */
public class TitleComponent extends RelativeLayout {

	public TitleComponent(Context context) {
		super(context);
	}

	public TitleComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

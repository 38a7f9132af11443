package com.message.ui.view.time;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The wheel picker that WheelAdapter, OnWheelChangedListener and OnWheelScrollListener belong to.
 * No screen places one yet.
 */
public class WheelView extends View {

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

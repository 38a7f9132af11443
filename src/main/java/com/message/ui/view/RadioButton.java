/*
 * Radio button that carries a float value, which code can read and change. When inflated from XML
 * the value comes from the first attribute of R.styleable.RadioButton, defaulting to 20. Built in
 * code, it starts at 0 until setValue is called.
 */
package com.message.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.dorbelor.pm.R;

/**
 * 单选按钮
 */
public class RadioButton extends android.widget.RadioButton
{
    private static final float DefaultTextFontSize = 20F;
    // 值

    private float mValue;

    public RadioButton(Context context)
    {
        super(context);

    }

    public RadioButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public float getValue()
    {
        return mValue;
    }

    public void setValue(float value)
    {
        mValue = value;
    }

    public RadioButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        try
        {
            TypedArray buttonArray = context.obtainStyledAttributes(attrs, R.styleable.RadioButton);
            // Index 0 is the first attribute declared in the styleable; when the XML omits it, 20
            // is used, e.g. no attribute gives getValue() == 20.0.
            mValue = buttonArray.getFloat(0, DefaultTextFontSize);
            buttonArray.recycle();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}

/*
 * Builds toasts with an icon and text on a custom background, centered on screen. The core
 * makeText wraps a system toast and, when a background id above zero is given, swaps its view for
 * a horizontal layout of an image and a text. Every other overload passes R.drawable.toast_bg, so
 * it always gets the custom look. The makeTextShow variants show the toast at once, with a success
 * icon by default and a failure icon in the Fail variants.
 */
package com.message.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbelor.pm.R;

/**
 * 自定义封装ToastHelper
 */
@SuppressLint("ShowToast")
public class ToastHelper
{
    /**
     * Holds the most recent toast only; each makeText call replaces it.
     */
    private static Toast toast_msg;

    /**
     * These match the platform Toast.LENGTH_SHORT and Toast.LENGTH_LONG values, so they can be
     * passed straight to Toast.
     */
    public static final int LENGTH_SHORT = 0;
    public static final int LENGTH_LONG = 1;
    /**
     * Points at the text view of the latest custom toast; plain toasts leave the previous value in
     * place.
     */
    private static TextView textView;

    public static final int MESSAGE_TYPE_SUCCEED = 0;
    public static final int MESSAGE_TYPE_FAILURE = 1;

    /**
     * With background 0 or less the plain system toast is returned unchanged, keeping its default
     * position and look.
     */
    public static Toast makeText(Context context, int icon_id, int background, CharSequence text, int duration)
    {
        toast_msg = Toast.makeText(context, text, duration);
        toast_msg.setDuration(duration);

        toast_msg.setText(text);
        if (background > 0)
        {
            // if background is set
            // The LinearLayout
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setPadding(20, 20, 20, 20);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setBackgroundResource(background);
            linearLayout.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(params);

            // The ImageView
            ImageView imageView = new ImageView(context);

            // An icon_id of 0 or less leaves the image view empty, but it is still added to the
            // layout.
            if (icon_id > 0)
            {
                imageView.setImageResource(icon_id);
            }
            linearLayout.addView(imageView, params);

            // The TextView
            textView = new TextView(context);

            textView.setText(text);

            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            params2.setMargins(20, 0, 0, 0);
            // The text uses the platform medium text appearance, placed 20 pixels to the right of
            // the icon.
            textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            linearLayout.addView(textView, params2);

            toast_msg.setView(linearLayout);

            // screen size
            DisplayMetrics dm = context.getResources().getDisplayMetrics();

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);

            // Centering happens only in the custom branch, so plain toasts keep the system
            // position.
            toast_msg.setGravity(Gravity.CENTER, 0, 0);
        }
        return toast_msg;
    }

    /**
     * Uses the shared toast background, so the result is always the custom icon-and-text layout.
     */
    public static Toast makeText(Context context, int icon_id, String message, int duration) throws Resources.NotFoundException
    {
        return makeText(context, icon_id, R.drawable.toast_bg,message, duration);
    }

    /**
     * The message id is resolved with getString, which throws Resources.NotFoundException for an
     * unknown id.
     */
    public static Toast makeText(Context context, int icon_id, int messageId, int duration) throws Resources.NotFoundException
    {
        return makeText(context, icon_id, R.drawable.toast_bg, context.getResources().getString(messageId), duration);
    }

    /**
     * With no icon given, the success icon toast_icon_right is used.
     */
    public static Toast makeText(Context context, int strSource, int duration) throws Resources.NotFoundException
    {
        return makeText(context, R.drawable.toast_icon_right, R.drawable.toast_bg,context.getResources().getString(strSource), duration);
    }

    public static Toast makeText(Context context, String message, int duration) throws Resources.NotFoundException
    {
        return makeText(context, R.drawable.toast_icon_right, R.drawable.toast_bg, message, duration);
    }

    /**
     * Builds the toast and shows it at once, returning nothing, so the caller cannot cancel it
     * except through whatever later replaces toast_msg.
     */
    public static void makeTextShow(Context context, int icon_id, String message, int duration) throws Resources.NotFoundException
    {
    	ToastHelper.makeText(context, icon_id, R.drawable.toast_bg,message, duration).show();
    }

    public static void makeTextShow(Context context, int icon_id, int messageId, int duration) throws Resources.NotFoundException
    {
    	ToastHelper.makeText(context, icon_id, R.drawable.toast_bg,context.getResources().getString(messageId), duration).show();
    }
    
    public static void makeTextShow(Context context, int strSource, int duration) throws Resources.NotFoundException
    {
        makeText(context, R.drawable.toast_icon_right, R.drawable.toast_bg,context.getResources().getString(strSource), duration).show();
    }

    public static void makeTextShow(Context context, String message, int duration) throws Resources.NotFoundException
    {
    	ToastHelper.makeText(context, R.drawable.toast_icon_right, R.drawable.toast_bg, message, duration).show();
    }
    
    
    /**
     * Same as makeTextShow but with the failure icon toast_icon_fail.
     */
    public static void makeTextShowFail(Context context, String message, int duration) throws Resources.NotFoundException
    {
    	ToastHelper.makeText(context, R.drawable.toast_icon_fail, R.drawable.toast_bg, message, duration).show();
    }
    
    /**
     * The string id is resolved before the toast is built, so an unknown id throws before anything
     * is shown.
     */
    public static void makeTextShowFail(Context context, int strSource, int duration) throws Resources.NotFoundException
    {
    	ToastHelper.makeText(context, R.drawable.toast_icon_fail, R.drawable.toast_bg,context.getResources().getString(strSource), duration).show();
    }
    
    
}

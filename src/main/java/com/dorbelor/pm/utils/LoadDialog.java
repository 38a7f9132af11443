/*
 * Keeps a single loading dialog in static fields, so any caller can later change its text or
 * dismiss it without holding a reference.
 */
package com.dorbelor.pm.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbelor.pm.R;

public class LoadDialog {
	private static TextView tv_note;
	private static Dialog dialog;

	/**
	 * 显示对话框
	 * 
	 * @param mContext
	 *            : 上下文
	 * @param msg
	 *            : 显示信息
	 */
	public static void showDialg(Context mContext, String msg) {
		try {
			// A second call while the dialog is showing keeps the first dialog and drops the new
			// message.
			if (dialog != null && dialog.isShowing()) {
				return;
			}
			dialog = (new AlertDialog.Builder(mContext)).create();
			// The dialog is shown before its content is replaced, because AlertDialog installs its
			// own layout on first show and would overwrite content set earlier.
			dialog.show();
			Window window = dialog.getWindow();
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View dView = inflater.inflate(R.layout.my_pro_dialog, null, false);
			window.setContentView(dView);
			window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			final ImageView image;
			image = (ImageView) window.findViewById(R.id.loading);
			AnimationDrawable mAnim = (AnimationDrawable) image.getBackground();
			mAnim.start();
			tv_note = (TextView) window.findViewById(R.id.text);
			// A null message falls back to the default loading text.
			if (msg == null) {
				tv_note.setText("努力加载中...");
			} else {
				tv_note.setText(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新对话框内容
	 * 
	 * @param str
	 */
	public static void UpdateDialgText(String str) {
		try {
			if (dialog != null && dialog.isShowing()) {
				if (tv_note != null)
					tv_note.setText(str);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭对话框
	 */
	public static void dismissDialog() {
		// Dismisses whichever dialog was created last. The reference is kept, so later calls rely
		// on the isShowing check.
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}

package com.dorbelor.pm.activity;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's Toast shadow, taking a toast made without text as Android does: ToastHelper makes
 * its toasts with Toast.makeText(context, null, duration) and sets the text afterwards, where
 * Robolectric's makeText would throw.
 */
@Implements(Toast.class)
public class ShadowToastWithoutText extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		return ShadowToast.makeText(context, text == null ? "" : text, duration);
	}
}

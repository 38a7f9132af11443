/*
 * Replaces pattern matches in text with resources found by name through reflection on the
 * generated R classes. The span variant lays 25dp image spans from R.drawable over each match. The
 * pure variant swaps each match for the text of the R.string resource with the same name. The
 * public wrappers compile the pattern case-insensitively, swallow errors and return the input
 * unchanged when nothing applies.
 */
package com.message.ui.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.dorbelor.pm.R;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionUtil {

	public static void dealExpression(final Context context, Matcher localMatcher, SpannableString spannableString, Pattern mPatten) throws Exception {
		int start = 0;
		// A match whose text names no field throws inside the try; the error is printed and the
		// loop moves on to the next match.
		while (localMatcher.find()) {
			try {
				String emotion = localMatcher.group();
				// start holds the end of the last span, so a match beginning before it is skipped.
				if (localMatcher.start() < start) {
					continue;
				}
				// the matched text is the name of a drawable resource
				Field localField = R.drawable.class.getDeclaredField(emotion);
				int resId = Integer.parseInt(localField.get(null).toString());
				if (resId == 0) {
					continue;
				}
				Drawable dr = context.getResources().getDrawable(resId);
				int imageLen= PixelConversion.dip2px(context, 25.0F);
				// Bounds are fixed from the 25dp size converted to pixels, whatever the drawable's
				// own size.
				dr.setBounds(10, 10, imageLen, imageLen);
				ImageSpan localImageSpan = new ImageSpan(dr,ImageSpan.ALIGN_BASELINE );
				int end = localMatcher.start() + emotion.length();
				start = end;
				spannableString.setSpan(localImageSpan, localMatcher.start(), start,Spannable.SPAN_INCLUSIVE_EXCLUSIVE );
				// Example: a match at 3 of length 5 gives end 8; if the text is 8 characters long,
				// nothing is left and the method returns.
				if (end < spannableString.length()) {
					continue;
				}
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	
	
	public static String dealPureExpression(final Context context, Matcher localMatcher, String spannableString, Pattern mPatten) throws Exception {
		int start = 0;
		// Match positions refer to the original text while spannableString is being rewritten, so
		// end is compared with the matcher's region end, not the new length.
		while (localMatcher.find()) {
			try {
				String emotion = localMatcher.group();
				if (localMatcher.start() < start) {
					continue;
				}
				// the matched text is the name of a string resource
				Field localField = R.string.class.getDeclaredField(emotion);
				int resId = Integer.parseInt(localField.get(null).toString());
				if (resId == 0) {
					continue;
				}
				String stringSpanString = context.getString(resId);
				int end = localMatcher.start() + emotion.length();
				start = end;
				// Only the first occurrence of the matched text is replaced on each pass.
				spannableString=spannableString.replaceFirst(emotion, stringSpanString);
				if (end < localMatcher.regionEnd()) {
					continue;
				}
				return spannableString;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return spannableString;

	}

	public static SpannableString getExpressionString(Context context, String str, String zhengze) {
		SpannableString spannableString = new SpannableString(str);
		Pattern sinaPatten = Pattern.compile(zhengze, Pattern.CASE_INSENSITIVE);
		Matcher matcher = sinaPatten.matcher(spannableString);
		try {
			dealExpression(context, matcher, spannableString, sinaPatten);
		} catch (Exception e) {
		}
		return spannableString;
	}
	
	public static String getExpressionPureString(Context context, String str, String zhengze) {
		Pattern sinaPatten = Pattern.compile(zhengze, Pattern.CASE_INSENSITIVE);
		Matcher matcher = sinaPatten.matcher(str);
		try {
			str = dealPureExpression(context, matcher, str, sinaPatten);
		} catch (Exception e) {
		}
		return str;
	}
}

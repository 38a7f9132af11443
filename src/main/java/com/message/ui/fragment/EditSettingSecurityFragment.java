/*
 * Shows two encryption switches whose state lives only in the application's shared preferences.
 * Each flag is read once when the activity is ready, and the matching image is set from it. Each
 * click flips the in-memory flag, swaps the image and commits the new value at once, so the next
 * time the screen opens it reads the saved state.
 */
package com.message.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnodor.BaseApplication;
import com.dorbelor.pm.R;

public class EditSettingSecurityFragment extends Fragment {
	private boolean isEncryptionNormal;
	private boolean isEncryptionAdvanced;
	private SharedPreferences appSharedPreferences;
	private LinearLayout encryptionNormalLayout;
	private LinearLayout encryptionAdvancedLayout;
	private ImageView encryptionNormal;
	private ImageView encryptionAdvanced;
	private SharedPreferences.Editor editor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_edit_settingsecurity_layout,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//安全版块
		encryptionNormalLayout = (LinearLayout) getView()
				.findViewById(R.id.setting_encryption_normal_layout);
		encryptionAdvancedLayout = (LinearLayout) getView()
				.findViewById(R.id.setting_encryption_advanced_layout);

		encryptionNormal = (ImageView) getView().findViewById(R.id.encryption_normal);
		encryptionAdvanced = (ImageView) getView().findViewById(R.id.encryption_advanced);
		appSharedPreferences = BaseApplication.getInstance()
				.getSharedPreferences();
		editor = appSharedPreferences.edit();
		// When a key is missing both reads default to true, so on first use both switches show
		// open.
		isEncryptionNormal = appSharedPreferences.getBoolean(
				"isEncryptionNormal", true);
		isEncryptionAdvanced = appSharedPreferences.getBoolean(
				"isEncryptionAdvanced", true);
		if (isEncryptionNormal) {
			encryptionNormal.setImageResource(R.drawable.btn_open);
		} else {
			encryptionNormal.setImageResource(R.drawable.btn_close);
		}
		if (isEncryptionAdvanced) {
			encryptionAdvanced.setImageResource(R.drawable.btn_open);
		} else {
			encryptionAdvanced.setImageResource(R.drawable.btn_close);
		}
		encryptionNormal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The boolean field, not the image, holds the current state, so repeated clicks
				// keep alternating as long as the fragment lives.
				if (isEncryptionNormal) {
					encryptionNormal.setImageResource(R.drawable.btn_close);
					isEncryptionNormal = false;
				} else {
					encryptionNormal.setImageResource(R.drawable.btn_open);
					isEncryptionNormal = true;
				}
				// commit() writes synchronously under the same key that onActivityCreated reads,
				// so the saved value is in place before the handler returns.
				editor.putBoolean("isEncryptionNormal", isEncryptionNormal)
						.commit();
			}
		});
		encryptionAdvanced.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEncryptionAdvanced) {
					encryptionAdvanced
							.setImageResource(R.drawable.btn_close);
					isEncryptionAdvanced = false;
				} else {
					encryptionAdvanced
							.setImageResource(R.drawable.btn_open);
					isEncryptionAdvanced = true;
				}
				// Saved under its own key, separate from the normal switch, so the two settings
				// change independently.
				editor.putBoolean("isEncryptionAdvanced", isEncryptionAdvanced)
						.commit();

			}
		});

	}
}

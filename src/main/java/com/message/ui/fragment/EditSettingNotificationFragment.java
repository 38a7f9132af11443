/*
 * Shows three notification switches, for sound, vibration and auto-delete, each backed by a
 * boolean key in the application's shared preferences. The flags are read once when the activity
 * is created. Each tap flips the in-memory flag and the switch image, writes the flag with commit,
 * and then calls setNotifySetting on BaseApplication.
 */
package com.message.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnodor.BaseApplication;
import com.dorbelor.pm.R;

/**
 * 消息提醒
 */
public class EditSettingNotificationFragment extends Fragment {

	private ImageView voice;
	private ImageView vibrate;
	private ImageView autodetele;
	private boolean isVoice;
	private boolean isVibrate;
	private boolean isAutodetele;
	private SharedPreferences appSharedPreferences;
	/**
	 * A single editor is created once and reused by all three click handlers.
	 */
	private SharedPreferences.Editor editor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_edit_settingnotification_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		voice = (ImageView) getView().findViewById(R.id.voice);
		vibrate = (ImageView) getView().findViewById(R.id.vibrate);
		autodetele = (ImageView) getView().findViewById(R.id.autodetele);

		appSharedPreferences = BaseApplication.getInstance().getSharedPreferences();
		editor = appSharedPreferences.edit();
		// Missing keys default to sound on, vibration on and auto-delete off, so on first use the
		// first two switches show open.
		isVoice = appSharedPreferences.getBoolean("isVoice", true);
		isVibrate = appSharedPreferences.getBoolean("isVibrate", true);
		isAutodetele = appSharedPreferences.getBoolean("isAutodetele", false);

		if (isVoice) {
			voice.setImageResource(R.drawable.btn_open);
		} else {
			voice.setImageResource(R.drawable.btn_close);
		}
		if (isVibrate) {
			vibrate.setImageResource(R.drawable.btn_open);
		} else {
			vibrate.setImageResource(R.drawable.btn_close);
		}
		if (isAutodetele) {
			autodetele.setImageResource(R.drawable.btn_open);
		} else {
			autodetele.setImageResource(R.drawable.btn_close);
		}

		voice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isVoice) {
					voice.setImageResource(R.drawable.btn_close);
					isVoice = false;
				} else {
					voice.setImageResource(R.drawable.btn_open);
					isVoice = true;
				}
				// commit writes synchronously, so the new value is already stored when
				// setNotifySetting runs.
				editor.putBoolean("isVoice", isVoice).commit();
				BaseApplication.getInstance().setNotifySetting();
			}
		});

		vibrate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isVibrate) {
					vibrate.setImageResource(R.drawable.btn_close);
					isVibrate = false;
				} else {
					vibrate.setImageResource(R.drawable.btn_open);
					isVibrate = true;
				}

				// Same order as the sound switch: flip the flag, store it, then call
				// setNotifySetting.
				editor.putBoolean("isVibrate", isVibrate).commit();
				BaseApplication.getInstance().setNotifySetting();
			}
		});

		autodetele.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isAutodetele) {
					autodetele.setImageResource(R.drawable.btn_close);
					isAutodetele = false;
				} else {
					autodetele.setImageResource(R.drawable.btn_open);
					isAutodetele = true;
				}

				// Same order again for auto-delete, under the key isAutodetele.
				editor.putBoolean("isAutodetele", isAutodetele).commit();
				BaseApplication.getInstance().setNotifySetting();
			}
		});

	}

}

package com.message.ui;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dorbelor.pm.R;
import com.message.ui.activity.BaseActivity;

/**
 * Plays the video file of the extra "path" (a chat's video message, sent or downloaded) with the
 * usual controls, and closes when it has played to the end.
 */
public class PlayVideoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_video_layout);
		VideoView video = (VideoView) findViewById(R.id.play_video);
		video.setMediaController(new MediaController(this));
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		video.setVideoPath(getIntent().getStringExtra("path"));
		video.requestFocus();
		video.start();
	}
}

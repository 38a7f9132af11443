/*
 * Lets the user rate an activity with stars and write a comment of up to 140 characters, then send
 * both with the save button. A live counter shows how many characters are left. isSending blocks
 * repeat taps while a request is waiting for its response, and isComment blocks further sends
 * after a JSON reply. Leaving the screen (by button or back key) opens the screen named in the
 * intent's "sourceActivity" extra and passes it whether a comment was made and the score that was
 * sent.
 */
package com.dorbelor.pm.views;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.message.ui.activity.BaseActivity;
import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.SignOutActivity;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.utils.GlobalValue;
import com.dorbelor.pm.views.component.score.ScoreLayout;
import com.dorbelor.pm.views.home.ActDetailActivity;

import org.json.JSONObject;

public class CommentSendActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	private TextView topbar_title;
	private Button leftButton;
	private Button rightButton;

	private TextView textCountTextView;
	private ScoreLayout mScoreLayout;

	private EditText mInputEdit;
	private int mActId;
	private int maxTextCount = 140;

	/**
	 * isComment turns true after a JSON reply and blocks any further send; isSending is true only
	 * while a request is waiting for its reply.
	 */
	private boolean isComment = false;
	private boolean isSending = false;
	/**
	 * The score from the last send attempt, returned to the calling screen together with
	 * isComment.
	 */
	private int myScore = 0;
	private String sourceActivity = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_send_layout);
		topbar_title = (TextView) findViewById(R.id.topbar_title);
		leftButton = (Button) findViewById(R.id.leftButton);
		rightButton = (Button) findViewById(R.id.rightButton);

		topbar_title.setText("发表评价");
		rightButton.setBackgroundDrawable(null);
		leftButton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText("保存");
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);

		Intent intent = getIntent();
		mActId = intent.getIntExtra("actid", 0);
		sourceActivity = intent.getStringExtra("sourceActivity");

		mScoreLayout = (ScoreLayout) findViewById(R.id.score_layout);
		// Five stars, starting at index 0.
		mScoreLayout.setInfo(R.drawable.star_uncheck, R.drawable.star_check, 5);
		mScoreLayout.setCurrIndex(0);

		mInputEdit = (EditText) findViewById(R.id.comment_edit);
		textCountTextView = (TextView) findViewById(R.id.textCount);

		mInputEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text over the limit is cut back to 140 characters with the cursor at the end.
				// That setText runs this watcher again on the shorter text. For example, 145
				// characters are trimmed and the counter shows 0, while 100 characters show 40.
				int length = mInputEdit.getText().toString().length();
				if (length > maxTextCount) {
					mInputEdit.setText(mInputEdit.getText().toString()
							.subSequence(0, maxTextCount));
					mInputEdit.setSelection(maxTextCount);
				}
				textCountTextView
						.setText(length > maxTextCount ? "0" : (maxTextCount
								- length + ""));
			}

		});
	}

	@Override
	public void onClick(View v) {
		if (v == leftButton) {
			OnBack();
		} else {
			if (v == rightButton) {

				// isComment becomes true only when a JSON response arrives. While a request is
				// still waiting for its response, further taps are ignored.
				if (!isComment) {
					if (isSending) {
						return;
					}

					// Empty text is refused with a toast before any request is made, so no flag is
					// changed.
					if (mInputEdit.getText().toString().equals("")) {
						Toast.makeText(this, "写一下评分嘛！", Toast.LENGTH_SHORT)
								.show();
						return;
					}

					HttpAdapter httpAdapter = new HttpAdapter(this,
							new IConnectListener() {

								public void onStart(THttpRequest arg0) {
								}

								public void onFinish(THttpRequest arg0,
										IResponse response) {
									// Cleared on both the finish and exception paths, so a failed
									// or non-JSON reply lets the user try again.
									isSending = false;
									// response type 2: JSON
									if (response != null
											&& response.getResponseType() == 2) {

										JSONObject obj = (JSONObject) response
												.getResponse();
										isComment = true;
										Toast.makeText(CommentSendActivity.this, "评论成功啦！", Toast.LENGTH_SHORT).show();
									}
								}

								public void onException(THttpRequest tHttpRequest,
										int reqErrorType) {
									isSending = false;

									// Error type -2 shows no network toast.
									if (reqErrorType != -2) {
										Toast.makeText(CommentSendActivity.this, "网络不给力哦，重新试试看！", Toast.LENGTH_SHORT).show();
									}
								}
							});

					// Set just before the request goes out, so a second tap before the callback
					// returns at the isSending check.
					isSending = true;
					myScore = mScoreLayout.getCurrIndex();
					httpAdapter.sendComments(GlobalValue.sRegistVtinfo.vnum, mActId,
							mScoreLayout.getCurrIndex(), mInputEdit.getText()
									.toString());
				}else {
					Toast.makeText(this, "已经评论过了!", Toast.LENGTH_SHORT).show();
				}

			}
		}

	}

	@Override
	public void onBackPressed() {
		OnBack();
	}

	/**
	 * Starts the screen named in sourceActivity with the isComment and myScore extras, so that
	 * screen can show the new rating, and then finishes this one. Both the left button and the
	 * back key lead here.
	 */
	private void OnBack() {
		if (sourceActivity != null) {

			Intent intent = new Intent();
			if (sourceActivity.equals("ActDetailActivity")) {
				intent.setClass(this, ActDetailActivity.class);
			} else if (sourceActivity.equals("SignOutActivity")) {
				intent.setClass(this, SignOutActivity.class);
			}

			intent.putExtra("isComment", isComment);
			intent.putExtra("myScore", myScore);
			startActivity(intent);
			finish();
		}
	}
}

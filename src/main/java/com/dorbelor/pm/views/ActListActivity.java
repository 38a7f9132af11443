/*
 * Hosts a searchable activity list under a top bar with a back button and a hidden right button.
 * Tapping the search button shows the search field and cancel button, focuses the field and opens
 * the keyboard after a short delay. Each edit sends the lowercased text to
 * mActInformPage.filterData, so the list narrows as the user types. Focus on the field hides the
 * top bar, and losing it restores the bar. cancelSearch reverses every step, and the list is
 * refreshed once on the first resume after creation.
 */
package com.dorbelor.pm.views;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.activity.BaseActivity;
import com.message.ui.view.ClearEditText;
import com.dorbelor.pm.R;
import com.dorbelor.pm.views.home.ActInformPage;

import java.util.Timer;
import java.util.TimerTask;

public class ActListActivity extends BaseActivity implements View.OnClickListener {

	PullToRefreshListView listview;
	Button rightButton;
	Button leftButton;
	private TextView mTitleView;
	private Button cancelButton;
	private Button searchButton;
	private ClearEditText searchEditText;
	private View topbar;
	private LinearLayout searchLayout;
	/**
	 * The list view that does the loading and filtering; this screen only forwards search text to
	 * it and asks it to refresh.
	 */
	private ActInformPage mActInformPage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_act_list);
		mTitleView = (TextView) this.findViewById(R.id.topbar_title);
		leftButton = (Button) findViewById(R.id.leftButton);
		rightButton = (Button) findViewById(R.id.rightButton);

		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rightButton.setVisibility(View.INVISIBLE);

		topbar=(View)findViewById(R.id.topbar);
		searchLayout=(LinearLayout)findViewById(R.id.contacts_search_layout);
		searchButton = (Button) findViewById(R.id.contacts_search_btn);
		searchEditText = (ClearEditText) findViewById(R.id.contacts_search_edittext);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		mActInformPage = (ActInformPage) findViewById(R.id.act_list_page);

		mTitleView.setText("活动资讯");

		searchButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		// Key events typed into the search field are handled here before the activity sees them.
		searchEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;

				// Back is consumed on both its down and up events, so it never reaches the
				// activity and never finishes it while the field has focus. Only the up event
				// cancels the search, so a single press runs cancelSearch once.
				if(keyCode==KeyEvent.KEYCODE_BACK){
					if(event.getAction()==KeyEvent.ACTION_UP){
						LogUtils.e("searchEditText KeyEvent.KEYCODE_BACK");
						cancelSearch();
					}
					handled = true;
				}else if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}

				}
				return handled;
			}
		});

		// The top bar and the search background switch together with focus, so cancelSearch can
		// restore the bar just by clearing focus.
		searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if(hasFocus==true){
					topbar.setVisibility(View.GONE);
					searchLayout.setBackgroundResource(R.color.tab_text_selected);
				}else{
					topbar.setVisibility(View.VISIBLE);
					searchLayout.setBackgroundResource(R.color.item_check);
				}
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) { // 监听文本变化
				LogUtils.i(s.toString());
				// Lowercasing here means filterData always gets lowercase text, for example "AbC"
				// is passed as "abc".
				mActInformPage.filterData(s.toString().toLowerCase());

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { // 监听改变前的文字，start表示起始位置，count表示选中的字数
				LogUtils.i(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) { // 监听改变后的文字
				LogUtils.i(s.toString());
			}
		});    

		// Set at the end of onCreate so that the onResume that follows creation triggers exactly
		// one refresh.
		isFirst = true;
		isNetworkConnectedShow = true;

	}

	/**
	 * Cleared on the first resume, so later resumes (returning from another screen) do not reload
	 * the list.
	 */
	private boolean isFirst = false;
	@Override
	protected void onResume() {
		super.onResume();

		if(mActInformPage!=null&&isFirst){
			isFirst = false;
			mActInformPage.refreshData();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contacts_search_btn:{

			searchButton.setVisibility(View.GONE);
			searchEditText.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			// Focus is requested first so the focus listener hides the top bar before the keyboard
			// appears.
			searchEditText.requestFocus();

			// The keyboard toggle waits 500 ms, giving the field time to take focus, and the
			// one-shot timer cancels itself after running once.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.RESULT_UNCHANGED_SHOWN,
							InputMethodManager.HIDE_NOT_ALWAYS);
					timer.cancel();
				}
			}, 500);
		}
		break;
		case R.id.cancelButton:
			cancelSearch();
			break;
		}
	}

	/**
	 * Undoes the search mode set up in onClick, and is reached from both the cancel button and the
	 * back key.
	 */
	private void cancelSearch(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus()
				.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		// Clearing the text fires the text watcher with an empty string, so the list filter is
		// reset too.
		searchEditText.setText("");
		// Losing focus makes the focus listener show the top bar again and restore the search
		// background.
		searchEditText.clearFocus();
		searchButton.setVisibility(View.VISIBLE);
		searchEditText.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
	}
}

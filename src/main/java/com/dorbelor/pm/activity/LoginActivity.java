/*
 * Acts as the login screen, which routes away in two cases. On the first launch it clears the
 * first-open flag and forwards to PreviewActivity. When the message connection already reports
 * state 5, it goes straight to MainActivity. Otherwise it builds the login form, fills in the last
 * account and offers saved accounts in a drop-down. Whenever the account changes, it reloads that
 * account's avatar and, if remembered, its decrypted password. Login checks both fields and the
 * network, saves or clears the remembered password for the account, then hands the credentials to
 * LoginLogic. The other buttons open visitor mode, registration or password recovery.
 */
package com.dorbelor.pm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelnodor.BaseApplication;
import com.lidroid.xutils.util.LogUtils;
import com.message.kmsg.ConnectKMsgObject;
import com.message.ui.activity.MainActivity;
import com.message.ui.utils.EncryptUtil;
import com.message.ui.utils.NetworkUtils;
import com.message.ui.utils.PreferencesUtils;
import com.message.ui.utils.TextUtil;
import com.message.ui.view.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.GlobalValue;
import com.dorbelor.pm.utils.LoginLogic;
import com.dorbelor.pm.views.PreviewActivity;

import java.util.Set;

/**
 * 登录
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	private AutoCompleteTextView accountEditText;
	private EditText passwordEditText;
	private Button loginButton, visitorButton, registerButton, forgotpassword;
	private CheckBox remberPassWord;
	private LoginLogic mLoginLogic = new LoginLogic();
	private CircleImageView loginIcon;
	private DisplayImageOptions options;
	/**
	 * Tracks the account text through the watcher and the drop-down. It also builds the
	 * per-account preference keys such as account + "_icon" and account + "_isRemberPassWord".
	 */
	private String account = "";
	private String password = "";
	private SharedPreferences sharedPreferences;
	private ImageView welcome;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sharedPreferences = BaseApplication.getInstance()
				.getSharedPreferences();
		// The default is true, so a missing key counts as the first launch. The flag is written
		// false before leaving, so the preview is shown only once.
		boolean isFirstOpen = sharedPreferences.getBoolean(
				"client_first_open", true);
		if (isFirstOpen) {
			sharedPreferences.edit().putBoolean("client_first_open", false)
					.commit();
			Intent intent = new Intent(this, PreviewActivity.class);
			startActivity(intent);
			// The activity ends here without setting a layout or looking up any views.
			finish();
		}else {
			ConnectKMsgObject kmsgObject = BaseApplication.getInstance().getConnectKMsgObject();
			// 5: already logged in to the message service
			if (kmsgObject.GetKMsgCurrentState() == 5) {
				Intent intent = new Intent(this,MainActivity.class);
				startActivity(intent);
				finish();
			} else {
				setContentView(R.layout.activity_login_layout);
				welcome = (ImageView) findViewById(R.id.welcome);
				boolean isOnceLogin = BaseApplication.getInstance().isOnceLogin();
				if (!isOnceLogin) {
					// The welcome image stays for 2000 ms only while isOnceLogin is still false.
					// Once setOnceLogin(true) has run just below, later displays hide it at once.
					new Handler().postDelayed(new Runnable() {
			 	          	public void run() {
			 	           		welcome.setVisibility(View.GONE);
			 	          	}
			        	}, 2000);
				}else {
					welcome.setVisibility(View.GONE);
				}
				BaseApplication.getInstance().setOnceLogin(true);
				loginIcon = (CircleImageView) findViewById(R.id.login_icon);
				accountEditText = (AutoCompleteTextView) findViewById(R.id.login_account_edittext);
				passwordEditText = (EditText) findViewById(R.id.login_password_edittext);
				remberPassWord = (CheckBox) findViewById(R.id.login_remberpassword);
				loginButton = (Button) findViewById(R.id.btn_login);
				visitorButton = (Button) findViewById(R.id.btn_visitor);
				registerButton = (Button) findViewById(R.id.btn_register);
				registerButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				
				forgotpassword = (Button) findViewById(R.id.btn_forgotpassword);
				forgotpassword.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				
				
				loginButton.setOnClickListener(this);
				registerButton.setOnClickListener(this);
				visitorButton.setOnClickListener(this);
				forgotpassword.setOnClickListener(this);
				BaseApplication.closeDataBase();

				account = BaseApplication.getInstance().getUserInfoAccount();
				accountEditText.setText(account);
				// Puts the cursor after the restored account. The text is set before the watcher
				// is added, so this does not clear the password.
				accountEditText.setSelection(account.length());
				accountEditText.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Any edit clears the password, so a password loaded for one account never
						// stays beside another account. The avatar is then reloaded for the new
						// text.
						passwordEditText.setText("");
						account = s.toString();
						loadingIcon();
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
				accountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						AutoCompleteTextView view = (AutoCompleteTextView) v;
						if (hasFocus) {
							// Opens the saved-account list as soon as the field gains focus,
							// without any typing.
							view.showDropDown();
						}
					}
				});
				accountEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ArrayAdapter<String> accountAdapter = (ArrayAdapter<String>) parent
								.getAdapter();
						// Selecting an item sets the account from the adapter. updateUserInfo then
						// reapplies the remember checkbox and, if it is on, the stored password.
						account = accountAdapter.getItem(position);
						updateUserInfo();
					}
				});
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs each time the screen returns to the front, so the avatar and remembered password
		// match the current account.
		updateUserInfo();
		// Saved accounts come from a string set, and the list follows that set's iteration order.
		// With no set stored, no adapter is attached and the drop-down stays empty.
		Set<String> accountSet = PreferencesUtils.getStringSet(BaseApplication
				.getInstance().getSharedPreferences(),
				"userinfo_accountSet", null);
		if (accountSet != null) {
			String[] accounts = accountSet.toArray(new String[accountSet
					.size()]);
			ArrayAdapter<String> accountAdapter = new ArrayAdapter<String>(
					this, R.layout.simple_dropdown_item, accounts);
			accountEditText.setAdapter(accountAdapter);
		}
	}

	/**
	 * Builds one options object on first use, with memory and disk caching and EXIF orientation,
	 * and reuses it for every avatar load.
	 */
	public DisplayImageOptions getDisplayImageOptions() {
		if (options == null) {
			options = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true).build();
		}
		return options;
	}

	private void updateUserInfo() {
		loadingIcon();
		// The remember flag is read under "<account>_isRemberPassWord", for example
		// "user1_isRemberPassWord". When it is true, the password is decrypted from EncryptUtil
		// storage under the same account name.
		if (!TextUtils.isEmpty(account)) {
			boolean isRemberPassWord = sharedPreferences.getBoolean(account
					+ "_isRemberPassWord", false);
			remberPassWord.setChecked(isRemberPassWord);
			if (isRemberPassWord) {
				password = EncryptUtil.decryptCrypto(getApplicationContext(),
						account);
				passwordEditText.setText(password);
			} else {
				remberPassWord.setChecked(false);
			}
		} else {
			remberPassWord.setChecked(false);
		}
	}

	private void loadingIcon() {
		if (!TextUtils.isEmpty(account)) {
			LogUtils.e("account = "+account);
			// An empty stored icon path falls through to the default drawable.
			String icon = sharedPreferences.getString(account + "_icon", "");
			if (!TextUtils.isEmpty(icon)) {
				String imgURL = icon;
				// A path without an http prefix gets the API base prepended, for example
				// "/img/a.png" becomes base + "/img/a.png". GlobalValue.sHeadPicUrl keeps the
				// unprefixed value.
				if (!TextUtil.StartWithHttp(imgURL))
					imgURL = BaseApplication.getInstance().getHttpPostAPI()
							+ imgURL;
				GlobalValue.sHeadPicUrl = icon;
				ImageLoader.getInstance().displayImage(imgURL, loginIcon,
						getDisplayImageOptions(),
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								// While loading, the image is cleared and the default login
								// drawable shows as the background. On completion that background
								// is removed, so only the loaded bitmap shows.
								loginIcon.setImageResource(R.color.transparent);
								loginIcon
										.setBackgroundResource(R.drawable.ic_login);
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								super.onLoadingComplete(imageUri, view,
										loadedImage);
								loginIcon
										.setBackgroundResource(R.color.transparent);
							}
						});
			} else {
				loginIcon.setImageResource(R.color.transparent);
				loginIcon.setBackgroundResource(R.drawable.ic_login);
				GlobalValue.sHeadPicUrl = null;
			}
		} else {
			// With no account, the password is cleared and the default icon is shown.
			passwordEditText.setText("");
			loginIcon.setImageResource(R.color.transparent);
			loginIcon.setBackgroundResource(R.drawable.ic_login);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		passwordEditText = null;
		accountEditText = null;
		loginButton = null;
		registerButton = null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back finishes this activity directly and consumes the key.
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			account = accountEditText.getText().toString();
			password = passwordEditText.getText().toString();
			if (TextUtils.isEmpty(account)) {
				accountEditText.setError("账号要填上哦！");
				accountEditText.requestFocus();
				return;
			}
			if (TextUtils.isEmpty(password)) {
				passwordEditText.setError("密码要填上哦！");
				passwordEditText.requestFocus();
				return;
			}
			// Preferences and the stored password change only when a network is connected.
			// Offline, a toast is shown and nothing is saved.
			boolean isNetwork = NetworkUtils.isNetworkConnected(this);
			if (isNetwork) {
				BaseApplication.getInstance().setUserInfoAccount(account);
				SharedPreferences.Editor editor = BaseApplication.getInstance().getSharedPreferences().edit();
				// Checked stores the encrypted password under the account and sets its flag.
				// Unchecked removes the stored password and clears the flag. Both are committed
				// together below.
				if (remberPassWord.isChecked()) {
					EncryptUtil.encyptCrypto(getApplicationContext(),account, password);
					editor.putBoolean(account + "_isRemberPassWord", true);
				} else {
					EncryptUtil.removeCrypto(getApplicationContext(), account);
					editor.putBoolean(account + "_isRemberPassWord", false);
				}
				editor.commit();
				mLoginLogic.LoginInfact(account, password, this, true);
			} else {
				Toast.makeText(this, R.string.network_failed, Toast.LENGTH_SHORT)
				.show();
			}
			break;
		case R.id.btn_visitor:
			// Visitor mode sets the global flags and vnum "0" before MainActivity opens. This
			// activity is not finished here, only passed to pushInActivity.
			GlobalValue.sIsVisitor = true;
			GlobalValue.sIsBlacklist = false;
			GlobalValue.sRegistVtinfo.vnum = "0";
			Intent visitorIntent = new Intent(this, MainActivity.class);
			startActivity(visitorIntent);
			BaseApplication.getInstance().pushInActivity(this);
			break;
		case R.id.btn_register:
			Intent registerIntent = new Intent(this,
					RegisterFillDetailActivity.class);
			startActivity(registerIntent);
			BaseApplication.getInstance().pushInActivity(this);
			break;
		case R.id.btn_forgotpassword:
			Intent forgotpasswordIntent = new Intent(this,
					ForgotPasswordActivity.class);
			startActivity(forgotpasswordIntent);
			BaseApplication.getInstance().pushInActivity(this);
			break;
		}

	}
}

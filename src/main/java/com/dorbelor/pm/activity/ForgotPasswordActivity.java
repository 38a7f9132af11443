/*
 * Runs a three-step forgot-password flow in one activity: phone number, then verification code,
 * then new password. Each step is a fragment in the same container, and setTabSelection hides
 * every existing step, adds or shows the requested one, updates the title bar and records it as
 * currentFragment. The Next button hands control to that fragment's submit with the current step
 * index. The back button moves back one step, or closes the activity from the first step. The
 * phone number and code are held on the activity, so they outlive switching between steps.
 */
package com.dorbelor.pm.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelnodor.BaseApplication;
import com.message.ui.activity.BaseActivity;
import com.dorbelor.pm.R;
import com.dorbelor.pm.fragment.ForgotPasswordFragment;

/**
 * 忘记密码 (填写手机号) (输入验证码) (设置新密码)
 */
public class ForgotPasswordActivity extends BaseActivity implements
		View.OnClickListener {

	private Button leftButton;
	private TextView topbarTitle;
	private Button rightButton;
	private String mPhone;
	private String mCode;
	private String mPassword;
	private String mConfirmPassword;
	
	private FragmentManager fragmentManager;
	private ForgotPasswordFragment mPhoneNumberFragment,mCodeFragment,mNewPasswordFragment;
	private ForgotPasswordFragment currentFragment;
	
	/**
	 * Step index 0 to 2, shared by setTabSelection and onClick. Back decrements it, and Next
	 * passes it to submit.
	 */
	private int currentIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgotpassword_layout);
		
		leftButton = (Button) findViewById(R.id.leftButton);
		topbarTitle = (TextView) findViewById(R.id.topbar_title);
		rightButton = (Button) findViewById(R.id.rightButton);
		rightButton.setText("下一步");
		rightButton.setBackgroundResource(android.R.color.transparent);
		
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		
		fragmentManager = getSupportFragmentManager();
		// After a configuration change the FragmentManager brings back the fragments it had added,
		// so they are found again by the tags used in setTabSelection. Without this, the null
		// fields would make setTabSelection add fresh copies on top of the restored ones.
		if (savedInstanceState != null) {
			mPhoneNumberFragment = (ForgotPasswordFragment) fragmentManager.findFragmentByTag("phonenumber");
			mCodeFragment = (ForgotPasswordFragment) fragmentManager.findFragmentByTag("code");
			mNewPasswordFragment = (ForgotPasswordFragment) fragmentManager.findFragmentByTag("newpassword");
		}
		setTabSelection(0);
	}

	/**
	 * currentIndex takes any value, but only 0, 1 and 2 show a fragment. Another index hides every
	 * step and leaves currentFragment unchanged.
	 */
	public void setTabSelection(int index) {
		currentIndex = index;
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Hiding all steps first leaves only the selected one visible after commit. For example,
		// going from 1 to 0 hides the code fragment and shows the phone fragment.
		hideFragments(transaction);
		switch (index) {
		case 0:
			topbarTitle.setText("忘记密码");
			rightButton.setVisibility(View.VISIBLE);
			
			if (mPhoneNumberFragment == null) {
				mPhoneNumberFragment = ForgotPasswordFragment.newInstance(0);
				transaction.add(R.id.content, mPhoneNumberFragment, "phonenumber");
			} else {
				transaction.show(mPhoneNumberFragment);
			}
			currentFragment = mPhoneNumberFragment;
			break;

		case 1:
			topbarTitle.setText("获取验证码");
			rightButton.setVisibility(View.VISIBLE);
			if (mCodeFragment == null) {
				mCodeFragment = ForgotPasswordFragment.newInstance(1);
				transaction.add(R.id.content, mCodeFragment, "code");
			} else {
				transaction.show(mCodeFragment);
			}
			currentFragment = mCodeFragment;
			break;
		case 2:
			topbarTitle.setText("设置新密码");
			// The last step hides Next, so onClick never calls submit with index 2 from the top
			// bar.
			rightButton.setVisibility(View.GONE);
			if (mNewPasswordFragment == null) {
				mNewPasswordFragment = ForgotPasswordFragment.newInstance(2);
				transaction.add(R.id.content, mNewPasswordFragment, "newpassword");
			} else {
				transaction.show(mNewPasswordFragment);
			}
			currentFragment = mNewPasswordFragment;
			break;
		}
		transaction.commit();
	}

	private void hideFragments(FragmentTransaction transaction) {
		if (mPhoneNumberFragment != null) {
			transaction.hide(mPhoneNumberFragment);
		}
		if (mCodeFragment != null) {
			transaction.hide(mCodeFragment);
		}
		if (mNewPasswordFragment != null) {
			transaction.hide(mNewPasswordFragment);
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back from index 2 goes to 1, and from 1 it goes to 0. At 0 it finishes the activity.
		case R.id.leftButton:
			if (currentIndex > 0) {
				currentIndex--;
				setTabSelection(currentIndex);
			} else {
				finish();
				BaseApplication.getInstance().pushOutActivity(this);
			}
			break;
		case R.id.rightButton:
			// currentFragment is always the fragment that setTabSelection last showed for a valid
			// index.
			currentFragment.submit(currentIndex);
			break;
		}

	}

	/**
	 * These public accessors keep the phone number and code on the activity, where any code
	 * holding this activity can read them across step changes.
	 */
	public void setPhoneNumber(String phone) {
		mPhone = phone;
	}

	public String getPhoneNumber() {
		return mPhone;
	}

	public void setCode(String code) {
		mCode = code;
	}

	public String getCode() {
		return mCode;
	}
}

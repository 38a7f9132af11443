/*
 * Account registration screen that collects account, email, password and confirmation. Validation
 * runs field by field and stops at the first problem, putting an error on that field and focusing
 * it. Only when all checks pass is the account sent with reqRegistAccount. A JSON reply supplies
 * uid and uname, which are stored in GlobalValue.sRegistVtinfo; RegisterDetailActivity is then
 * opened with the uid and email.
 */
package com.dorbelor.pm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.pelnodor.BaseApplication;
import com.message.ui.activity.BaseActivity;
import com.message.ui.utils.RegexpUtils;
import com.message.ui.view.ClearEditText;
import com.dorbelor.pm.R;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.utils.GlobalValue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册输入账号界面，填写完账号上传到服务器进行账号注册
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private ClearEditText mAccountEditText; // 账号
    private ClearEditText mEmailEditText; // 邮箱
    private ClearEditText mPasswordEditText; // 密码
    private ClearEditText mConfirmPasswordEditText; // 确认密码
    private Button mRegisterBtn; // 注册

    private String mAccount = ""; // 账号
    private String mPassword = ""; // 密码
    private String mConfirmPassword = ""; // 确认密码
    private String mEmail = ""; // 邮箱

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_layout);

        mAccountEditText = (ClearEditText) findViewById(R.id.register_account_edittext);
        mEmailEditText = (ClearEditText) findViewById(R.id.register_email_edittext);
        mPasswordEditText = (ClearEditText) findViewById(R.id.register_password_edittext);
        mConfirmPasswordEditText = (ClearEditText) findViewById(R.id.register_confirmpassword_edittext);

        mRegisterBtn = (Button) findViewById(R.id.btn_register);
        mRegisterBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Fields are read fresh on each tap, and the chain reports only one problem at a time, in
        // the order account, email, email format, password, confirmation, match.
        if (v == mRegisterBtn) {
            mAccount = mAccountEditText.getText().toString();
            mEmail = mEmailEditText.getText().toString();
            mPassword = mPasswordEditText.getText().toString();
            mConfirmPassword = mConfirmPasswordEditText.getText().toString();

            if (TextUtils.isEmpty(mAccount)) {
                mAccountEditText.setError("账号要填上哦！");
                mAccountEditText.requestFocus();
            } else if (TextUtils.isEmpty(mEmail)) {
                mEmailEditText.setError("邮箱要填上哦！");
                mEmailEditText.requestFocus();
            } else if (!RegexpUtils.isRegexpValidate(mEmail, "^[a-z0-9A-Z_+]+([-.][a-z0-9A-Z_+]+)*@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}")) {
                mEmailEditText.setError("请填写正确的邮箱地址！");
                mEmailEditText.requestFocus();
            } else if (TextUtils.isEmpty(mPassword)) {
                mPasswordEditText.setError("密码要填上哦！");
                mPasswordEditText.requestFocus();
            } else if (TextUtils.isEmpty(mConfirmPassword)) {
                mConfirmPasswordEditText.setError("确认密码要填上哦！");
                mConfirmPasswordEditText.requestFocus();
            } else if (!mConfirmPassword.equals(mPassword)) {
                mConfirmPasswordEditText.setError("两次输入密码不一致！");
                mConfirmPasswordEditText.requestFocus();
            } else {
                HttpAdapter httpAdapter = new HttpAdapter(this, new IConnectListener() {

                    @Override
                    public void onStart(THttpRequest arg0) {

                    }

                    @Override
                    public void onFinish(THttpRequest arg0, IResponse response) {
                        // response type 2 carries a JSON object
                        if (response != null && response.getResponseType() == 2) {
                            JSONObject json = (JSONObject) response.getResponse();
                            try {
                                // A missing "uid" or "uname" throws JSONException, so no fields
                                // are stored, nothing is opened and the user stays on this screen.
                                String uid = json.getString("uid");
                                String uname = json.getString("uname");
                                // sRegistVtinfo is the shared registration record that
                                // QRCodeActivity also reads from.
                                GlobalValue.sRegistVtinfo.uid = uid;
                                GlobalValue.sRegistVtinfo.uname = uname;
                                Log.e("RegistActivity", "uid:" + uid + " uname:" + uname);
                                Intent intent = new Intent(RegisterActivity.this, RegisterDetailActivity.class);
                                intent.putExtra("uid", uid);
                                intent.putExtra("email", mEmail);
                                // This screen is not finished, so going back from the detail
                                // screen returns to the filled form.
                                startActivity(intent);
                                BaseApplication.getInstance().pushInActivity(RegisterActivity.this);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onException(THttpRequest arg0, int arg1) {
                        // Failures are only logged; the form keeps its input and the user can tap
                        // register again.
                        Log.e("Reg", "Young地带注册失败！");
                    }
                });
                // The confirmation value is used only for the local check; only account, password
                // and email are sent.
                httpAdapter.reqRegistAccount(mAccount, mPassword, mEmail);
            }
        }
    }
}

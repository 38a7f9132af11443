/*
 * Routes a scanned QR code string, passed in the "result" extra, to one of four outcomes chosen by
 * its prefix. Text starting with "http" is loaded into an in-app WebView whose progress bar and
 * top-bar title follow the page. "KMSG+" carries Base64-encoded JSON and "nhva#" carries plain
 * JSON; both name a target by id or account. Anything else is shown as plain text. JSON targets
 * either open another screen and finish this one at once, or first query the server through
 * RequestHelper and continue in a callback posted back through the shared handler.
 */
package com.message.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.util.LogUtils;
import com.message.net.AgentRequestListener;
import com.message.ui.models.JsonUserSimpleInfo;
import com.message.ui.models.UserSimpleInfo;
import com.message.ui.utils.EncryptUtil;
import com.message.ui.utils.RequestHelper;
import com.message.ui.view.CustomAlertDialog;
import com.message.ui.view.ToastHelper;
import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.AddGroupActivity;
import com.dorbelor.pm.activity.LoginActivity;
import com.dorbelor.pm.utils.LoadDialog;
import com.dorbelor.pm.views.home.ActDetailActivity;

import java.util.ArrayList;

public class QRCodeResultActivity extends BaseActivity {

    /**
     * QRCodeResult shows the raw text for unrecognized codes. qrcodeTopbarTitle is rewritten with
     * the web page title in the http branch.
     */
    private TextView QRCodeResult, qrcodeTopbarTitle;
    private Button qrcodeButton;
    private ProgressBar qrcodeProgress;
    /**
     * The Handler is created along with the activity, so it is bound to the looper of the thread
     * that built it. Request callbacks post through it before touching views, and onDestroy uses
     * it to defer WebView destruction.
     */
    private Handler handler = new Handler();
    /**
     * This is assigned only in the http branch and stays null otherwise, which onDestroy checks
     * before tearing anything down.
     */
    private WebView chromeView;
    /**
     * The listener is built on the first account lookup and reused for every later one.
     */
    private AgentRequestListener mAccoutAgentRequestListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcoderesult_layout);

        QRCodeResult = (TextView) findViewById(R.id.QR_code_result);
        qrcodeTopbarTitle = (TextView) findViewById(R.id.qrcode_topbar_title);
        qrcodeButton = (Button) findViewById(R.id.qrcode_leftButton);
        qrcodeProgress = (ProgressBar) findViewById(R.id.qrcode_progress);

        // Without extras there is nothing to route, so the screen closes before any listener is
        // set.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }
        String scanResult = bundle.getString("result");

        Log.e("scanResult", scanResult);

        qrcodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                // The screen leaves with the right-slide animation pair instead of the default
                // transition.
                overridePendingTransition(R.anim.push_right_in,
                        R.anim.push_right_out);
            }
        });

        if (scanResult.startsWith("http")) {

            QRCodeResult.setVisibility(View.GONE);
            chromeView = (WebView) findViewById(R.id.QR_code_webview);
            // JavaScript and DOM storage are turned on so script-driven pages work. SINGLE_COLUMN
            // layout fits content to the screen width.
            chromeView.getSettings().setJavaScriptEnabled(true);
            chromeView.getSettings().setSupportZoom(true);
            chromeView.getSettings().setBuiltInZoomControls(true);
            chromeView.getSettings().setDomStorageEnabled(true);
            chromeView.getSettings().setLayoutAlgorithm(
                    WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            chromeView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every navigation is loaded in this same view, and returning true keeps link
                    // clicks inside the activity instead of handing them to another app.
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url,
                                          Bitmap favicon) {
                    Log.e("chromeView", "onPageStarted : " + url);
                    super.onPageStarted(view, url, favicon);
                    // The bar is shown at each page start and hidden again in onPageFinished.
                    // onProgressChanged only logs, so the bar never reflects a percentage.
                    qrcodeProgress.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.e("chromeView", "onPageFinished : " + url + ", view.getTitle :" + view.getTitle());
                    super.onPageFinished(view, url);
                    qrcodeProgress.setVisibility(View.INVISIBLE);
                    // The title is set both here and in onReceivedTitle, so whichever of the two
                    // callbacks runs later decides the shown text.
                    qrcodeTopbarTitle.setText(view.getTitle());
                }

            });

            chromeView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    Log.e("chromeView", "onReceivedTitle : " + title);
                    qrcodeTopbarTitle.setText(title);
                }

                @Override
                public void onReceivedIcon(WebView view, Bitmap icon) {
                    super.onReceivedIcon(view, icon);
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    Log.e("chromeView", "newProgress : " + newProgress);
                    super.onProgressChanged(view, newProgress);
                }

            });

            chromeView.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back walks the WebView history first. Once there is no history, returning
                    // false lets the activity handle back normally and close.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_BACK
                                && chromeView.canGoBack()) {
                            chromeView.goBack();
                            return true;
                        }
                    }
                    return false;
                }
            });

            // The scanned string is loaded unchanged as the URL.
            chromeView.loadUrl(scanResult);

        } else if (scanResult.startsWith("KMSG+")) {

            // The five-character prefix is dropped, leaving the Base64 payload; for example,
            // "KMSG+abc" becomes "abc".
            String scanSec = scanResult.substring(5, scanResult.length());

            String dencode = EncryptUtil.decryptBASE64(scanSec);

            JSONObject jsonObject;
            try {
                // Any parse failure leaves jsonObject null. That includes a payload that parses to
                // something other than a JSON object and so fails the cast.
                jsonObject = (JSONObject) JSON.parse(dencode);
            } catch (Exception e) {
                jsonObject = null;
            }

            long id = 0;

            // An id is required. Without it the not-found dialog is built and nothing else
            // happens.
            if (jsonObject != null && jsonObject.containsKey("id")) {
                id = jsonObject.getLong("id");
            } else {
                showAlertDialog();
                return;
            }

            // A payload that has an id but no type is ignored without any message.
            if (jsonObject == null || !jsonObject.containsKey("type")) {
                return;
            }

            int type = jsonObject.getInteger("type");

            // Type 1 looks a user up on the server, while 2 and 3 jump straight to the group or
            // activity screen by id. Any other type does nothing, and the screen stays open.
            if (type == 1) {
                getUserInfo(id);
            } else if (type == 2) {
                getGroupInfo(id);
            } else if (type == 3) {
                getActivityInfo(id);
            }


        } else if (scanResult.startsWith("nhva#")) {

            // The string is cut after the first '#', which sits at index 4 for this prefix, so
            // "nhva#{...}" leaves "{...}".
            scanResult = scanResult.substring(scanResult.indexOf("#") + 1);

            JSONObject jsonObject;
            try {
                jsonObject = (JSONObject) JSON.parse(scanResult);
            } catch (Exception e) {
                jsonObject = null;
            }
            // Only "t" is required here. "v" may be absent, in which case fastjson's getString
            // returns null.
            if (jsonObject == null || jsonObject.get("t") == null) {
                showAlertDialog();
                return;
            }

            LogUtils.e(jsonObject.toJSONString());

            // "t=1&v=账号"  进入添加好友界面
            // "t=2&v=活动id"  进入活动详情界面
            // "t=3&v="  不做处理
            // "t=4&v=群id"  添加群

            long t = jsonObject.getLong("t");
            String v = jsonObject.getString("v");

            LogUtils.e("t = " + t + " ;v = " + v);

            // t selects the target as in the note above. For 2 and 4, v must be a decimal number,
            // because it is parsed with Long.valueOf.
            if (t == 1) {
                getUserInfoAccount(v);
            } else if (t == 2) {
                getActivityInfo(Long.valueOf(v));
            } else if (t == 3) {

            } else if (t == 4) {
                getGroupInfo(Long.valueOf(v));
            }

        } else {
            // Unrecognized content is shown verbatim in the text view, and the WebView is left
            // unloaded.
            QRCodeResult.setVisibility(View.VISIBLE);
            QRCodeResult.setText(scanResult);
        }

    }

    /**
     * Builds a single-button not-found dialog whose button only dismisses it. The dialog is
     * produced by create(), and its return value is not kept.
     */
    private void showAlertDialog() {
        CustomAlertDialog.Builder notUserBuilder = new CustomAlertDialog.Builder(
                QRCodeResultActivity.this);
        notUserBuilder
                .setTitle(R.string.dialog_tips)
                .setMessage(R.string.dialog_notfinduser_message)
                .setPositiveButton(R.string.dialog_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
        notUserBuilder.create();
    }

    /**
     * Builds a dialog that offers to log in. Confirm opens LoginActivity and finishes this screen;
     * cancel only dismisses and leaves this screen open.
     */
    private void showMessageDialog() {
        CustomAlertDialog.Builder notUserBuilder = new CustomAlertDialog.Builder(
                QRCodeResultActivity.this);
        notUserBuilder
                .setTitle(R.string.dialog_tips)
                .setMessage(R.string.dialog_login_finduser_message)
                .setPositiveButton(R.string.dialog_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(QRCodeResultActivity.this, LoginActivity.class);
                                startActivity(intent);
                                finish();
                                BaseApplication.getInstance().pushOutActivity(QRCodeResultActivity.this);
                            }
                        })
                .setNegativeButton(R.string.dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        notUserBuilder.create();
    }


    // 请求个人信息
    private void getUserInfo(long userId) {

        // The loading dialog stays up until the posted callback dismisses it, which happens on
        // success and failure alike.
        LoadDialog.showDialg(this, "正在为你查询...");

        // Sends the caller's id and session key along with the id being looked up. The answer
        // arrives in AgentRequestResultCome, and all UI work there is posted to handler rather
        // than run in the callback itself.
        RequestHelper.getInstance().getUserIdInfo(BaseApplication.getUserId_2(), BaseApplication.getInstance().getSessionKey(),
                userId, new AgentRequestListener() {
                    @Override
                    public boolean AgentRequestResultCome(int appid, String kid, final int state, final String resultString) {
                        LogUtils.e(resultString);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                LoadDialog.dismissDialog();

                                // State 0 with a non-empty body is treated as a reply. Anything
                                // else only shows a failure toast, and this screen stays open.
                                if (state == 0 && !TextUtils.isEmpty(resultString)) {
                                    JsonUserSimpleInfo jsonUserSimpleInfo = JSON.parseObject(resultString, JsonUserSimpleInfo.class);
                                    // A status of "0" together with a non-null user counts as
                                    // found. Any other status, or a null user, gets the not-found
                                    // dialog.
                                    if (jsonUserSimpleInfo != null && jsonUserSimpleInfo.getStatus().equals("0")) {
                                        UserSimpleInfo userSimpleInfo = jsonUserSimpleInfo.getUsersimpleinfo();
                                        if (userSimpleInfo != null) {
                                            ArrayList<UserSimpleInfo> mUserSimpleInfoList = new ArrayList<>();
                                            mUserSimpleInfoList.add(userSimpleInfo);
                                            Intent intent = new Intent(QRCodeResultActivity.this, ContactsNewFriendsActivity.class);
                                            Bundle bundle = new Bundle();
                                            // friendinfo_list holds a raw list whose only element
                                            // is the one-user list, and friendinfo_index is set to
                                            // 1.
                                            ArrayList list = new ArrayList<>();
                                            list.add(mUserSimpleInfoList);
                                            bundle.putParcelableArrayList("friendinfo_list", list);
                                            bundle.putSerializable("friendinfo_index", 1);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                            finish();
                                            // pushInActivity follows finish() here, in the same
                                            // order as in getGroupInfo and getActivityInfo.
                                            BaseApplication.getInstance().pushInActivity(QRCodeResultActivity.this);
                                        } else {
                                            showAlertDialog();
                                        }
                                    } else {
                                        showAlertDialog();
                                    }
                                } else {
                                    ToastHelper.makeTextShow(QRCodeResultActivity.this, "查找好友失败...", Toast.LENGTH_SHORT);
                                }
                            }
                        });
                        return false;
                    }
                });
    }


    // 根据账号查询个人信息
    private void getUserInfoAccount(String account) {
        // A value of -1 from getUserId_2() is taken as not logged in. In that case no request is
        // sent, and the user is offered the login screen instead.
        if (BaseApplication.getUserId_2() == -1) {
            showMessageDialog();
        } else {
            // The listener is created only once; later calls send the same instance with the new
            // account.
            if (mAccoutAgentRequestListener == null) {
                mAccoutAgentRequestListener = new AgentRequestListener() {
                    @Override
                    public boolean AgentRequestResultCome(int appid, String kid, final int state, final String resultString) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                LoadDialog.dismissDialog();
                                if (state == 0 && !TextUtils.isEmpty(resultString)) {
                                    LogUtils.i(resultString);
                                    JsonUserSimpleInfo jsonUserSimpleInfo = JSON.parseObject(resultString, JsonUserSimpleInfo.class);
                                    if (jsonUserSimpleInfo != null && jsonUserSimpleInfo.getStatus().equals("0")) {
                                        UserSimpleInfo userSimpleInfo = jsonUserSimpleInfo.getUsersimpleinfo();
                                        // Scanning one's own code is detected by comparing ids.
                                        // That case gets a dialog whose confirm goes to
                                        // MainActivity rather than to a friend page.
                                        if (userSimpleInfo != null && userSimpleInfo.getId() == BaseApplication.getUserId_2()) {
                                            CustomAlertDialog.Builder notUserBuilder = new CustomAlertDialog.Builder(QRCodeResultActivity.this);
                                            notUserBuilder
                                                    .setTitle(R.string.dialog_tips)
                                                    .setMessage(R.string.dialog_findyourself_message)
                                                    .setPositiveButton(R.string.dialog_confirm,
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog,
                                                                                    int which) {
                                                                    dialog.dismiss();
                                                                    Intent intent = new Intent(QRCodeResultActivity.this, MainActivity.class);
                                                                    startActivity(intent);
                                                                    finish();
                                                                    BaseApplication.getInstance().pushOutActivity(QRCodeResultActivity.this);
                                                                }
                                                            });
                                            notUserBuilder.create();
                                        } else {
                                            // Any other reply with status "0" opens
                                            // FriendInfoActivity, with the returned user under
                                            // friendinfo_key.
                                            Intent intent = new Intent(QRCodeResultActivity.this, FriendInfoActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable("friendinfo_index", 1);
                                            bundle.putSerializable("friendinfo_key", userSimpleInfo);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                            finish();
                                            BaseApplication.getInstance().pushInActivity(QRCodeResultActivity.this);
                                        }


                                    } else {
                                        CustomAlertDialog.Builder notUserBuilder = new CustomAlertDialog.Builder(QRCodeResultActivity.this);
                                        notUserBuilder
                                                .setTitle(R.string.dialog_tips)
                                                .setMessage(R.string.dialog_notfinduser_message)
                                                .setPositiveButton(R.string.dialog_confirm,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog,
                                                                                int which) {
                                                                dialog.dismiss();
                                                            }
                                                        });
                                        // The message set above is replaced. It becomes the
                                        // server's message when the reply parsed, or the same
                                        // not-found text otherwise.
                                        if (jsonUserSimpleInfo != null) {
                                            notUserBuilder.setMessage(jsonUserSimpleInfo.getMessage());
                                        } else {
                                            notUserBuilder.setMessage(R.string.dialog_notfinduser_message);
                                        }
                                        notUserBuilder.create();
                                    }
                                } else {
                                    // On a non-zero state or an empty body, only a failure toast
                                    // is shown, and the screen stays open.
                                    ToastHelper.makeTextShowFail(QRCodeResultActivity.this, "查找好友失败...", Toast.LENGTH_SHORT);
                                }
                            }
                        });
                        return false;
                    }
                };
            }
            RequestHelper.getInstance().getUserInfoAccount(BaseApplication.getUserId_2(),
                    BaseApplication.getInstance().getSessionKey(), account, mAccoutAgentRequestListener);
        }
    }

    // 进入添加群页面
    private void getGroupInfo(long groupId) {
        // No server lookup happens here. The group id goes straight to AddGroupActivity as the
        // long extra "groupId", and this screen closes.
        Intent intent = new Intent(this, AddGroupActivity.class);
        intent.putExtra("groupId", groupId);
        startActivity(intent);
        finish();
        BaseApplication.getInstance().pushInActivity(QRCodeResultActivity.this);
    }

    // 活动详情页
    private void getActivityInfo(long actId) {

        Intent intent = new Intent(this, ActDetailActivity.class);
        // The activity id is narrowed to int for the "actid" extra.
        intent.putExtra("actid", (int) actId);
        startActivity(intent);
        finish();
        BaseApplication.getInstance().pushInActivity(QRCodeResultActivity.this);

    }

    @Override
    protected void onDestroy() {
        // Only the http branch creates the WebView, so every other branch skips this teardown.
        if (chromeView != null) {
            chromeView.getSettings().setBuiltInZoomControls(true);
            chromeView.setVisibility(View.GONE);
            // Destruction is deferred by the platform zoom-controls timeout after the view is
            // hidden, rather than done at once. The posted Runnable still holds the WebView after
            // super.onDestroy returns.
            long ctrl = ViewConfiguration.getZoomControlsTimeout();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    chromeView.destroy();
                }
            }, ctrl);
        }
        super.onDestroy();
    }
}

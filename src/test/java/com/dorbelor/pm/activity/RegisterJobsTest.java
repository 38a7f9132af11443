package com.dorbelor.pm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.GlobalValue;

import java.time.Duration;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Main;
import server.Store;

/**
 * Registration and completing an incomplete profile, from the login screen, against the
 * replacement server (stubs/server) started in-process.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowToastWithoutText.class)
public class RegisterJobsTest {
    static Main server;

    @BeforeClass
    public static void startServer() throws Exception {
        // the host binds the app's own services, as AppHost does (the login goes on to the messaging service)
        System.setProperty("robolectric.bindRealServices", "true");
        server = startReplacement();
    }

    /** The replacement server on port 80, waiting while another test run on this machine holds the port. */
    static Main startReplacement() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return Main.start(Paths.get("stubs/server/seed.json"), 80, 0);
            } catch (java.net.BindException e) {
                if (attempt == 60) throw e;
                Thread.sleep(2000);
            }
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** Runs the main looper until the condition holds (replies come from worker threads). */
    static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /** The activity that from started last, created and shown as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Past the first launch (whose guide is PreviewActivity's job), so the login screen shows its form. */
    @Before
    public void notFirstLaunch() {
        pastFirstLaunch();
    }

    static void pastFirstLaunch() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putBoolean("client_first_open", false).commit();
    }

    static LoginActivity loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static CharSequence error(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getError();
    }

    /** Picks one entry of an area spinner, then lets its listener refill the next level. */
    static void choose(Activity a, int spinnerId, String item) throws InterruptedException {
        Spinner spinner = (Spinner) a.findViewById(spinnerId);
        int position = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(item);
        assertTrue(item + " not offered", position >= 0);
        spinner.setSelection(position);
        waitUntil(item + " selected", () -> item.equals(spinner.getSelectedItem()));
    }

    /** Waits for the team list (funid 19), then picks 大沥 - 盐步 - 河东社区 (team 4). */
    static void chooseTeam4(Activity a) throws InterruptedException {
        chooseTeam4(a, R.id.fillarea_spinner, R.id.fillarea_spinner1, R.id.fillarea_spinner2);
    }

    static void chooseTeam4(Activity a, int area, int area1, int area2) throws InterruptedException {
        Spinner level1 = (Spinner) a.findViewById(area);
        waitUntil("team list", () -> level1.getAdapter() != null && level1.getAdapter().getCount() == 2);
        choose(a, area, "大沥");
        choose(a, area1, "盐步");
        choose(a, area2, "河东社区");
    }

    static void fillRegistration(Activity a, String account) {
        type(a, R.id.fillname_edit, "陈小明");
        type(a, R.id.fillidentity_edit, "11010519491231002X");
        type(a, R.id.register_fillaccount_edit, account);
        type(a, R.id.register_fillpassword_edit, "abc123");
        type(a, R.id.register_fillconfirmpassword_edit, "abc123");
    }

    @Test
    public void registerANewAccountThenLogInWithIt() throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.btn_register).performClick();
        RegisterFillDetailActivity register = next(login, RegisterFillDetailActivity.class);
        assertEquals(View.VISIBLE, register.findViewById(R.id.linear_account_layout).getVisibility());
        chooseTeam4(register);
        fillRegistration(register, "chenxm");
        register.findViewById(R.id.rightButton).performClick();
        waitUntil("registration", () -> "注册成功！".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        Store.Account account = server.store.accountByName("chenxm");
        assertEquals("abc123", account.password);
        assertEquals("陈小明", account.vol.profile.get("vname"));
        assertEquals("11010519491231002X", account.vol.profile.get("idnum"));
        assertEquals(4, account.vol.orgid);
        assertEquals(1, account.vstatus); // waits for approval

        // log in with it: not yet approved, so the app lets the user in as a visitor
        LoginActivity back = next(register, LoginActivity.class);
        type(back, R.id.login_account_edittext, "chenxm");
        type(back, R.id.login_password_edittext, "abc123");
        back.findViewById(R.id.btn_login).performClick();
        waitUntil("login", () -> "您的账号未通过审核,暂以游客身份登录.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("com.message.ui.activity.MainActivity",
                shadowOf(back).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registrationStopsAtTheFirstBadField() throws Exception {
        RegisterFillDetailActivity register = Robolectric.buildActivity(RegisterFillDetailActivity.class).setup().get();
        chooseTeam4(register);
        View done = register.findViewById(R.id.rightButton);

        fillRegistration(register, "badinput");
        type(register, R.id.fillidentity_edit, "110105194912310021");
        done.performClick();
        assertEquals("身份证号码有误！", String.valueOf(error(register, R.id.fillidentity_edit)));

        fillRegistration(register, "badinput");
        type(register, R.id.fillname_edit, "Tom");
        done.performClick();
        assertEquals("姓名为2-5个中文！", String.valueOf(error(register, R.id.fillname_edit)));

        fillRegistration(register, "badinput");
        type(register, R.id.register_fillpassword_edit, "abc");
        type(register, R.id.register_fillconfirmpassword_edit, "abc");
        done.performClick();
        assertEquals("密码为6-12位数字、字母组合！", String.valueOf(error(register, R.id.register_fillpassword_edit)));

        fillRegistration(register, "badinput");
        type(register, R.id.register_fillconfirmpassword_edit, "abc124");
        done.performClick();
        assertEquals("两次输入密码不一致！", String.valueOf(error(register, R.id.register_fillconfirmpassword_edit)));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(server.store.accountByName("badinput"));
    }

    @Test
    public void completeAnIncompleteProfileAfterLogin() throws Exception {
        Store.Account account;
        synchronized (server.store) {
            account = server.store.addAccount("lackinfo", "abc123", "");
            account.vstatus = -1;
        }
        LoginActivity login = loginScreen();
        type(login, R.id.login_account_edittext, "lackinfo");
        type(login, R.id.login_password_edittext, "abc123");
        login.findViewById(R.id.btn_login).performClick();
        waitUntil("the incomplete-profile dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("请先完善个人信息！", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.positiveButton).performClick();

        RegisterFillDetailActivity fill = next(login, RegisterFillDetailActivity.class);
        assertEquals("lackinfo", fill.getIntent().getStringExtra("account"));
        assertEquals(View.GONE, fill.findViewById(R.id.linear_account_layout).getVisibility());
        chooseTeam4(fill);
        type(fill, R.id.fillname_edit, "林小红");
        type(fill, R.id.fillidentity_edit, "110105491231002");
        fill.findViewById(R.id.rightButton).performClick();
        waitUntil("the profile saved", () -> account.vol != null);

        assertEquals("林小红", account.vol.profile.get("vname"));
        assertEquals(4, account.vol.orgid);
        assertEquals(1, account.vstatus);
        waitUntil("back to login", () -> fill.isFinishing());
        next(fill, LoginActivity.class);
    }

    /** The SMS code the server sent to the phone last (its stand-in for the SMS service logs it). */
    static String smsCode(String phone) {
        synchronized (server.store) {
            for (int i = server.store.smsSent.size() - 1; i >= 0; i--) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("^" + phone + ": .*验证码是 (\\d+)")
                        .matcher(server.store.smsSent.get(i));
                if (m.find()) return m.group(1);
            }
        }
        return null;
    }

    @Test
    public void resetAForgottenPasswordWithTheSmsCodeThenLogIn() throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.btn_forgotpassword).performClick();
        ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        type(forgot, R.id.viewstub_phonenumber_edittext, "13800000002");
        forgot.findViewById(R.id.rightButton).performClick();
        waitUntil("the code step", () -> forgot.findViewById(R.id.viewstub_code_edittext) != null);

        forgot.findViewById(R.id.rightButton).performClick();
        assertEquals("验证码要填上哦！", String.valueOf(error(forgot, R.id.viewstub_code_edittext)));

        String code = smsCode("13800000002");
        assertNotNull("no SMS code logged", code);
        type(forgot, R.id.viewstub_code_edittext, code);
        forgot.findViewById(R.id.rightButton).performClick();
        waitUntil("the new-password step", () -> forgot.findViewById(R.id.viewstub_newpassword_edittext) != null);
        type(forgot, R.id.viewstub_newpassword_edittext, "xyz789");
        type(forgot, R.id.viewstub_confirmpassword_edittext, "xyz789");
        forgot.findViewById(R.id.viewstub_password_btn).performClick();
        waitUntil("back to login", () -> shadowOf(forgot).peekNextStartedActivity() != null);
        assertEquals("xyz789", server.store.accountByName("lisi").password);

        // the volunteer login takes the new password
        LoginActivity back = next(forgot, LoginActivity.class);
        type(back, R.id.login_account_edittext, "lisi");
        type(back, R.id.login_password_edittext, "xyz789");
        back.findViewById(R.id.btn_login).performClick();
        waitUntil("login", () -> "lisi".equals(GlobalValue.sRegistVtinfo.uname));
        assertEquals(2, GlobalValue.sRegistVtinfo.vstatus);
    }
}

/*
 * Exercises the account screens reached from the login screen: a new registration, the field
 * checks that stop it, the area spinners, completing a profile the server flags as incomplete, and
 * the SMS password reset. Each test starts the app past the guide through the host, drives the
 * real screens, and then asserts on the server store (accounts, passwords, profile fields,
 * vstatus) and on GlobalValue or the messaging state. Changes to the store from the test thread
 * are made under its lock, since the server reads it on its own threads.
 */
package com.dorbelor.pm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorbelor.pm.AppHost;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.GlobalValue;
import com.message.ui.activity.MainActivity;
import com.pelnodor.BaseApplication;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.Store;

/**
 * Registering, completing an incomplete profile and resetting a forgotten password, from the login
 * screen, through the real classes with stubs/server and the app's services (AppHost).
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest extends AccountJobs {
    @Test
    public void registerANewAccountThenLogInWithIt() throws Exception {
        host.launchPastTheGuide().findViewById(R.id.btn_register).performClick();
        host.settle();
        Activity register = host.top();
        assertTrue(register instanceof RegisterFillDetailActivity);
        // A new registration shows the account fields. Completing a profile hides them, as the
        // later test checks.
        assertEquals(View.VISIBLE, register.findViewById(R.id.linear_account_layout).getVisibility());
        chooseTeam4(register);
        Adapter level3 = ((Spinner) register.findViewById(R.id.fillarea_spinner2)).getAdapter();
        fillRegistration(register, "chenxm");
        register.findViewById(R.id.rightButton).performClick();
        // Both conditions are needed: the toast appears before the screen returns to the login.
        host.waitFor("the registration", 10000, () -> "注册成功！".equals(toast()) && host.top() instanceof LoginActivity);

        Store.Account account = store().accountByName("chenxm");
        assertEquals("abc123", account.password);
        assertEquals("陈小明", account.vol.profile.get("vname"));
        assertEquals("11010519491231002X", account.vol.profile.get("idnum"));
        assertEquals(4, account.vol.orgid);
        assertEquals(1, account.vstatus); // waits for approval

        // not yet approved: the app lets the new account in as a visitor
        AppHost.logIn(host.top(), "chenxm", "abc123");
        host.waitFor("the home screen", 30000, () -> host.top() instanceof MainActivity);
        // An account still awaiting approval is let in as a visitor with this toast, and
        // GlobalValue records the visitor state.
        assertEquals("您的账号未通过审核,暂以游客身份登录.", toast());
        assertTrue(GlobalValue.sIsVisitor);
    }

    @Test
    public void registrationStopsAtTheFirstBadField() throws Exception {
        host.launchPastTheGuide().findViewById(R.id.btn_register).performClick();
        host.settle();
        Activity register = host.top();
        chooseTeam4(register);
        Adapter level3 = ((Spinner) register.findViewById(R.id.fillarea_spinner2)).getAdapter();
        View done = register.findViewById(R.id.rightButton);

        // Each block refills every field, then breaks one. Only that field's error can then be
        // set, and the error is read straight after the click.
        fillRegistration(register, "badinput");
        // This number differs from the accepted one only in its last character, so only the check
        // character is wrong.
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

        // The pause gives any request time to arrive. The screen must stay open and no account may
        // exist.
        host.pass(500);
        assertTrue(host.top() instanceof RegisterFillDetailActivity);
        assertNull(store().accountByName("badinput"));
    }

    @Test
    public void areaListsFollowTheLevel1AreaAndChoicesNamingNoTeamAreRefused() throws Exception {
        // 千灯湖 is also under 桂城, so under 大沥 it lists 桂城's 灯湖社区 too
        Map<String, Object> team = new LinkedHashMap<>();
        team.put("orgid", 5);
        team.put("orgname", "大沥-千灯湖-黄岐社区");
        // The server reads the team list on its own threads, so it is changed under the store's
        // lock.
        synchronized (store()) {
            store().teams.add(team);
        }
        host.launchPastTheGuide().findViewById(R.id.btn_register).performClick();
        host.settle();
        Activity register = host.top();

        chooseTeam4(register);
        Adapter level3 = ((Spinner) register.findViewById(R.id.fillarea_spinner2)).getAdapter();
        choose(register, R.id.fillarea_spinner, "桂城");
        host.settle();
        // Under this level-1 area the level-3 list runs from the first name to the second, read
        // from the same adapter object.
        assertEquals("夏西社区", level3.getItem(0));
        assertEquals("平东社区", level3.getItem(level3.getCount() - 1));
        // level 2 stays at its first item, now 盐步
        choose(register, R.id.fillarea_spinner, "大沥");
        host.settle();
        assertEquals("河东社区", level3.getItem(0));
        // Switching the level-1 area refills the lists in place. Level 2 keeps its first item,
        // whose list has this single community.
        assertEquals(1, level3.getCount());

        choose(register, R.id.fillarea_spinner1, "千灯湖");
        choose(register, R.id.fillarea_spinner2, "灯湖社区");
        fillRegistration(register, "noteam");
        register.findViewById(R.id.rightButton).performClick();
        host.pass(500);
        // The chosen three names match no team, so the screen refuses before any account is
        // created.
        assertEquals("所选地区没有联队,请重新选择！", toast());
        assertTrue(host.top() instanceof RegisterFillDetailActivity);
        assertNull(store().accountByName("noteam"));
    }

    @Test
    public void completeAnIncompleteProfileAfterLogin() throws Exception {
        Store.Account account;
        synchronized (store()) {
            account = store().addAccount("lackinfo", "abc123", "");
            // A vstatus of -1 is what makes the app ask for a complete profile after login.
            account.vstatus = -1;
        }
        AppHost.logIn(host.launchPastTheGuide(), "lackinfo", "abc123");
        // The wait requires the positive button, so a dialog without one is not taken for the
        // prompt.
        host.waitFor("the incomplete-profile dialog", 10000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("请先完善个人信息！", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.positiveButton).performClick();
        host.settle();

        Activity fill = host.top();
        assertTrue(fill instanceof RegisterFillDetailActivity);
        // The completion screen gets the account name in its intent and hides the account fields.
        assertEquals("lackinfo", fill.getIntent().getStringExtra("account"));
        assertEquals(View.GONE, fill.findViewById(R.id.linear_account_layout).getVisibility());
        chooseTeam4(fill);
        type(fill, R.id.fillname_edit, "林小红");
        // A 15-digit identity number is accepted here.
        type(fill, R.id.fillidentity_edit, "110105491231002");
        fill.findViewById(R.id.rightButton).performClick();
        host.waitFor("back at the login", 10000, () -> host.top() instanceof LoginActivity);

        assertEquals("林小红", account.vol.profile.get("vname"));
        assertEquals(4, account.vol.orgid);
        // After completion the account moves from -1 to 1, awaiting approval.
        assertEquals(1, account.vstatus);
    }

    @Test
    public void resetAForgottenPasswordWithTheSmsCodeThenLogIn() throws Exception {
        host.launchPastTheGuide().findViewById(R.id.btn_forgotpassword).performClick();
        host.settle();
        Activity forgot = host.top();
        assertTrue(forgot instanceof ForgotPasswordActivity);
        type(forgot, R.id.viewstub_phonenumber_edittext, "13800000002");
        forgot.findViewById(R.id.rightButton).performClick();
        // The code field exists only once its step is shown, so findViewById returns null until
        // the server answers.
        host.waitFor("the code step", 10000, () -> forgot.findViewById(R.id.viewstub_code_edittext) != null);

        forgot.findViewById(R.id.rightButton).performClick();
        // An empty code is refused on the field before any request.
        assertEquals("验证码要填上哦！", String.valueOf(error(forgot, R.id.viewstub_code_edittext)));

        // The code is read back from what the server logged for that phone number, so the test
        // does not know it beforehand.
        String code = smsCode("13800000002");
        assertNotNull("no SMS code logged", code);
        type(forgot, R.id.viewstub_code_edittext, code);
        forgot.findViewById(R.id.rightButton).performClick();
        host.waitFor("the new-password step", 10000, () -> forgot.findViewById(R.id.viewstub_newpassword_edittext) != null);
        type(forgot, R.id.viewstub_newpassword_edittext, "xyz789");
        type(forgot, R.id.viewstub_confirmpassword_edittext, "xyz789");
        forgot.findViewById(R.id.viewstub_password_btn).performClick();
        host.waitFor("the login", 10000, () -> host.top() instanceof LoginActivity && host.top() != forgot);
        // The reset phone number belongs to this account, whose password is now the new one.
        assertEquals("xyz789", store().accountByName("lisi").password);

        AppHost.logIn(host.top(), "lisi", "xyz789");
        host.waitFor("the home screen", 30000, () -> host.top() instanceof MainActivity);
        assertEquals("lisi", GlobalValue.sRegistVtinfo.uname);
        // 5: logged in to the messaging server too
        assertEquals(5, BaseApplication.getInstance().getConnectKMsgObject().GetKMsgCurrentState());
    }
}

package com.dorbelor.pm.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorbelor.pm.HostJobs;
import com.dorbelor.pm.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowToast;

import server.Store;

/**
 * What the account jobs share: filling in the login and registration screens of the app on
 * AppHost (HostJobs).
 */
abstract class AccountJobs extends HostJobs {
    Store store() {
        return host.server().store;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static CharSequence error(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getError();
    }

    static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Picks one entry of an area spinner, then lets its listener refill the next level. */
    @SuppressWarnings("unchecked")
    void choose(Activity a, int spinnerId, String item) throws InterruptedException {
        Spinner spinner = (Spinner) a.findViewById(spinnerId);
        int position = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(item);
        assertTrue(item + " not offered", position >= 0);
        spinner.setSelection(position);
        host.waitFor(item + " selected", 5000, () -> item.equals(spinner.getSelectedItem()));
    }

    /** Waits for the team list (funid 19), then picks 大沥 - 盐步 - 河东社区 (team 4). */
    void chooseTeam4(Activity a, int area, int area1, int area2) throws InterruptedException {
        Spinner level1 = (Spinner) a.findViewById(area);
        host.waitFor("the team list", 10000, () -> level1.getAdapter() != null && level1.getAdapter().getCount() == 2);
        choose(a, area, "大沥");
        choose(a, area1, "盐步");
        choose(a, area2, "河东社区");
    }

    void chooseTeam4(Activity a) throws InterruptedException {
        chooseTeam4(a, R.id.fillarea_spinner, R.id.fillarea_spinner1, R.id.fillarea_spinner2);
    }

    static void fillRegistration(Activity a, String account) {
        type(a, R.id.fillname_edit, "陈小明");
        type(a, R.id.fillidentity_edit, "11010519491231002X");
        type(a, R.id.register_fillaccount_edit, account);
        type(a, R.id.register_fillpassword_edit, "abc123");
        type(a, R.id.register_fillconfirmpassword_edit, "abc123");
    }

    /** The SMS code the server sent to the phone last (its stand-in for the SMS service logs it). */
    String smsCode(String phone) {
        synchronized (store()) {
            for (int i = store().smsSent.size() - 1; i >= 0; i--) {
                Matcher m = Pattern.compile("^" + phone + ": .*验证码是 (\\d+)").matcher(store().smsSent.get(i));
                if (m.find()) return m.group(1);
            }
        }
        return null;
    }
}

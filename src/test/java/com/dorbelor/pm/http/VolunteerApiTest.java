package com.dorbelor.pm.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dorbelor.pm.http.reqbean.RqActDetailInfo;
import com.dorbelor.pm.http.reqbean.RqActList;
import com.dorbelor.pm.http.reqbean.RqRegistVtinfo;
import com.dorbelor.pm.model.ActInfo;
import com.dorbelor.pm.model.VlounteerTeam;
import com.dorbelor.pm.model.VolunteerInfo;
import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.Main;

/**
 * The volunteer API jobs through HttpAdapter and HttpDataPaser, as the screens call them, against
 * the replacement server (stubs/server) started in-process with its seed data.
 */
@RunWith(RobolectricTestRunner.class)
public class VolunteerApiTest {
    private static Main server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Main.start(Paths.get("stubs/server/seed.json"), 80, 0);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** What a screen's IConnectListener gets. */
    static final class Reply implements IConnectListener {
        volatile JSONObject json;
        volatile Integer error;

        @Override public void onStart(THttpRequest request) {}

        @Override public void onFinish(THttpRequest request, IResponse response) {
            if (response != null && response.getResponseType() == 2) json = (JSONObject) response.getResponse();
            else error = -100;
        }

        @Override public void onException(THttpRequest request, int code) { error = code; }
    }

    /** Makes one call as a screen does and waits for its callback (on the main looper or gau's thread). */
    private static Reply call(Consumer<HttpAdapter> request) throws InterruptedException {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        Reply reply = new Reply();
        request.accept(new HttpAdapter(screen, reply));
        long end = System.currentTimeMillis() + 10000;
        while (reply.json == null && reply.error == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return reply;
    }

    private static JSONObject ok(Reply reply) {
        assertNull("refused: " + ShadowToast.getTextOfLatestToast(), reply.error);
        assertNotNull("no answer", reply.json);
        return reply.json;
    }

    /** A refusal: HttpAdapter shows the server's msg and reports -2. */
    private static void refused(Reply reply, String msg) {
        assertNull(reply.json);
        assertEquals(Integer.valueOf(-2), reply.error);
        assertEquals(msg, ShadowToast.getTextOfLatestToast());
    }

    private static RqRegistVtinfo login(String name, String password) throws InterruptedException {
        return HttpDataPaser.paserLoginVtinfo(ok(call(a -> a.reqLogin(name, password, false))));
    }

    @Test
    public void loginChecksThePasswordAndHandsOutTheMessagingPassword() throws Exception {
        RqRegistVtinfo info = login("zhangsan", "123456");
        assertEquals(2, info.vstatus);
        assertEquals("10001", info.vnum);
        assertEquals("张三", info.vname);
        assertEquals(120, info.jf, 0);
        assertEquals(server.store.accountByName("zhangsan").authCode, info.authCode);
        assertFalse(info.authCode.isEmpty());
        assertTrue(info.ticket_url_3.contains("vnum=10001"));

        refused(call(a -> a.reqLogin("zhangsan", "654321", false)), "用户名或密码错误");
        refused(call(a -> a.reqLogin("nobody", "123456", false)), "用户名或密码错误");
    }

    @Test
    public void loginTellsEachAccountStateTheAppActsOn() throws Exception {
        RqRegistVtinfo pending = login("wangwu", "123456");
        assertEquals(1, pending.vstatus);
        assertEquals("", pending.authCode); // LoginLogic then goes on as a visitor
        assertEquals(-2, login("zhaoliu", "123456").vstatus);
        RqRegistVtinfo bare = login("newuser", "123456");
        assertEquals(0, bare.vstatus);
        assertEquals("0", bare.vnum);
    }

    @Test
    public void registerAnAccountThenItsVolunteerDataThenApproval() throws Exception {
        JSONObject account = ok(call(a -> a.reqRegistAccount("xiaoming", "abc123", "xm@mail.example")));
        String uid = account.getString("uid");
        assertEquals("xiaoming", account.getString("uname"));
        refused(call(a -> a.reqRegistAccount("xiaoming", "other1", "")), "用户名已存在");

        // the area spinners' teams come over the GET path
        ArrayList<VlounteerTeam> teams = HttpDataPaser.paserVlounteerTeamList(ok(call(HttpAdapter::reqVolunteerTeamInfo)));
        assertEquals(4, teams.size());
        assertEquals(3, teams.get(0).orgname.split("\\s*-\\s*").length);

        VolunteerInfo v = new VolunteerInfo();
        v.vname = "小明";
        v.idnum = "440602199606061234";
        v.sex = 1;
        v.organizes = new ArrayList<>(Collections.singletonList(teams.get(1)));
        RqRegistVtinfo reg = HttpDataPaser.paserRegistVtinfo(ok(call(a -> a.reqRegistVolunteer(v, uid, "xiaoming"))));
        assertEquals(1, reg.vstatus);
        assertFalse(reg.vnum.isEmpty() || reg.vnum.equals("0"));
        assertEquals("", login("xiaoming", "abc123").authCode);

        // the back office's approval (README)
        HttpURLConnection admin = (HttpURLConnection) new URL("http://127.0.0.1/admin/approve?uname=xiaoming").openConnection();
        assertEquals(200, admin.getResponseCode());
        RqRegistVtinfo approved = login("xiaoming", "abc123");
        assertEquals(2, approved.vstatus);
        assertFalse(approved.authCode.isEmpty());
    }

    @Test
    public void registerInOneStepRefusesATakenName() throws Exception {
        VolunteerInfo v = new VolunteerInfo();
        v.uname = "xiaohong";
        v.vname = "小红";
        v.idnum = "440602199707071234";
        v.sex = 2;
        VlounteerTeam team = new VlounteerTeam();
        team.orgid = 3;
        team.orgname = "桂城-千灯湖-灯湖社区";
        v.organizes = new ArrayList<>(Collections.singletonList(team));
        RqRegistVtinfo reg = HttpDataPaser.paserRegistVtinfo(ok(call(a -> a.reqRegistAccount(v, "abc123"))));
        assertEquals(1, reg.vstatus);
        assertEquals("xiaohong", reg.uname);
        assertEquals("桂城-千灯湖-灯湖社区", server.store.accountByName("xiaohong").vol.orgname);

        v.uname = "lisi";
        refused(call(a -> a.reqRegistAccount(v, "abc123")), "用户名已存在");
    }

    @Test
    public void activityListPagesThroughApprovedActivitiesNewestFirst() throws Exception {
        RqActList first = HttpDataPaser.paserActList(ok(call(a -> a.reqActLists("visitor", 1, false))));
        assertEquals(2, first.pages);
        assertEquals(1, first.pageid);
        assertEquals(5, first.acts.size());
        assertEquals(9, first.acts.get(0).actid);
        RqActList second = HttpDataPaser.paserActList(ok(call(a -> a.reqActLists("visitor", 2, false))));
        assertEquals(2, second.pageid);
        assertEquals(3, second.acts.size());
        assertEquals(1, second.acts.get(2).actid);
        for (ActInfo act : second.acts) assertTrue(act.actid != 8); // still waiting for its audit

        // the viewer's own state: lisi liked activity 1 and was approved for it
        ActInfo seen = HttpDataPaser.paserActList(ok(call(a -> a.reqActLists("10002", 2, false)))).acts.get(2);
        assertEquals(1, seen.flag);
        assertEquals(2, seen.reg_check_status);
        assertEquals(0, second.acts.get(2).flag);
    }

    @Test
    public void signUpMakesAPendingApplicationOnce() throws Exception {
        ok(call(a -> a.reqSignUp("10005", 7)));
        RqActDetailInfo detail = HttpDataPaser.paserRqActDetailInfo(ok(call(a -> a.reqActDetail("10005", 7, false))));
        assertEquals(1, detail.hasjoin);
        assertEquals(1, detail.actDetailInfo.enter);
        assertEquals(1, detail.actDetailInfo.reg_check_status);
        assertEquals(1, detail.actDetailInfo.currentregnum);
        assertEquals(1, detail.actDetailInfo.pending);

        refused(call(a -> a.reqSignUp("10005", 7)), "您已报名该活动");
    }

    @Test
    public void signUpRefusals() throws Exception {
        refused(call(a -> a.reqSignUp("0", 1)), "游客不能报名，请先登录");
        refused(call(a -> a.reqSignUp("10003", 1)), "您的账号未通过审核，不能报名");
        refused(call(a -> a.reqSignUp("10001", 1)), "不能报名自己发起的活动");
        refused(call(a -> a.reqSignUp("10005", 2)), "报名人数已满");
        refused(call(a -> a.reqSignUp("10005", 3)), "报名未开始");
        refused(call(a -> a.reqSignUp("10005", 4)), "报名已截止");
        refused(call(a -> a.reqSignUp("10005", 9)), "该活动仅限女性报名");
        refused(call(a -> a.reqSignUp("10005", 8)), "活动不存在");
    }
}

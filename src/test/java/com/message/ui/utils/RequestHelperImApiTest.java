package com.message.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.message.ui.models.JsonStatus;
import com.message.ui.models.JsonUserSimpleInfoList;
import com.message.ui.models.UserSimpleInfo;
import com.pelnodor.BaseApplication;

import java.nio.file.Paths;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.Json;
import server.Main;
import server.Store;

/**
 * The IM HTTP API through RequestHelper as the screens call it (Http_Server_API from the app's
 * setting), against the replacement server started in-process with its seed data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class RequestHelperImApiTest {
    private static Main server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Main.start(Paths.get("stubs/server/seed.json"), 80, 0);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** Sends one request as a screen does and waits for its callback on the main thread; returns the body. */
    private static String call(Consumer<RequestCallBack<String>> request) {
        final String[] body = new String[1];
        request.accept(new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) { body[0] = responseInfo.result; }

            @Override
            public void onFailure(HttpException error, String msg) { body[0] = "failure " + msg; }
        });
        long end = System.currentTimeMillis() + 20000;
        while (body[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertNotNull("no reply", body[0]);
        return body[0];
    }

    @Test
    public void forgottenPasswordIsResetWithTheCodeSentByPhone() {
        // ForgotPasswordFragment's three steps: code by SMS (the server's log), check it, set the password
        String phone = "13800000002";
        JsonStatus sent = JSON.parseObject(call(cb -> RequestHelper.getInstance().sendCode(phone, cb)), JsonStatus.class);
        assertEquals("0", sent.getStatus());
        String sms;
        synchronized (server.store) { sms = server.store.smsSent.get(server.store.smsSent.size() - 1); }
        assertTrue(sms, sms.startsWith(phone + ": "));
        Matcher digits = Pattern.compile("\\d{6}").matcher(sms.substring(phone.length() + 2));
        assertTrue(sms, digits.find());
        String code = digits.group();
        String wrong = code.equals("000000") ? "111111" : "000000";

        assertEquals("1", JSON.parseObject(call(cb -> RequestHelper.getInstance().veriFy(phone, wrong, cb)), JsonStatus.class).getStatus());
        assertEquals("0", JSON.parseObject(call(cb -> RequestHelper.getInstance().veriFy(phone, code, cb)), JsonStatus.class).getStatus());
        assertEquals("0", JSON.parseObject(call(cb -> RequestHelper.getInstance().repassPhone(phone, "abc789", code, cb)), JsonStatus.class).getStatus());

        // the volunteer login (funid 3) now takes the new password; the code was used up
        Map<String, Object> login = server.api.handle(3, Json.obj("username", "lisi", "password", "abc789"));
        assertEquals(1, ((Number) Store.map(login.get("result")).get("status")).intValue());
        assertEquals("1", JSON.parseObject(call(cb -> RequestHelper.getInstance().repassPhone(phone, "again1", code, cb)), JsonStatus.class).getStatus());
    }

    @Test
    public void friendListNeedsTheMessagingSession() {
        // a messaging login gives the IM user id and sessionKey the app sends (BaseApplication's userId, sessionKey)
        Store.Account me;
        synchronized (server.store) {
            me = server.store.accountByName("zhangsan");
            server.store.messagingLogin(me.uname, me.authCode);
        }
        JsonUserSimpleInfoList friends = JSON.parseObject(
                call(cb -> RequestHelper.getInstance().getMyFriends(me.imId, me.sessionKey, cb)), JsonUserSimpleInfoList.class);
        assertEquals("0", friends.getStatus());
        assertEquals(1, friends.getUserlist().size());
        UserSimpleInfo lisi = friends.getUserlist().get(0);
        assertEquals("李四", lisi.getName());
        assertEquals(0, lisi.getIsFriend());
        assertTrue(friends.getTimeStamp() > 0);

        JsonStatus refused = JSON.parseObject(
                call(cb -> RequestHelper.getInstance().getMyFriends(me.imId, "not-the-session", cb)), JsonStatus.class);
        assertEquals("1", refused.getStatus());
    }
}

/*
 * Runs the messaging service under Robolectric against an in-process messaging server loaded from
 * a seed file, driving it through the binder interfaces the app uses. setUp starts the server on a
 * free port, points the service at it through the kmsg.server system property, binds the service,
 * registers an app connection and waits for its first connect event. Events turns the callbacks of
 * interest into text lines on a queue, and await reads that queue in order, so tests match
 * callbacks by prefix. tearDown destroys the service before stopping the server.
 */
package cn.zenlatra.kmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import cn.zenlatra.kmsg.data.KID;
import cn.zenlatra.kmsg.service.GroupMsgList;
import cn.zenlatra.kmsg.service.KMessage;
import cn.zenlatra.kmsg.service.RegServiceObject;
import cn.zenlatra.kmsg.service.aidl.IAppConnectFacade;
import cn.zenlatra.kmsg.service.aidl.IKMsgConnection;
import cn.zenlatra.kmsg.service.aidl.IKMsgConnectionListener;
import cn.zenlatra.kmsg.utils.ZLog;

import com.message.service.IntArray;

import server.MessagingServer;
import server.Store;

/**
 * The messaging service as the app's client layer (KMsgConnection) uses it: bound, an app connection
 * created with the app's registration, users logged in with the volunteer login's authCode, messages
 * sent and received through libkmsg and the messaging server.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseServiceTest {
    /** company 10002, app 1: BaseApplication's KMsgSetting */
    static final int APP = 10002 << 10 | 1;
    /**
     * Used as the app key both when registering the app connection and in the raw APPVERIFY line
     * of the second-device test.
     */
    static final String KEY = "YOUR_KMSG_APP_KEY";
    /** approved seed accounts: their authCode (from the volunteer login) is the messaging password */
    static final String ALICE_NAME = "zhangsan", BOB_NAME = "lisi";
    /**
     * Read from the seed store in setUp, so the tests follow whatever ids and codes the seed file
     * holds; each code is that user's password.
     */
    long aliceId, bobId;
    String aliceCode, bobCode;

    Store store;
    MessagingServer server;
    int port;
    ServiceController<BaseService> controller;
    IKMsgConnection conn;
    /**
     * One listener for the whole test; every callback that is recorded ends up as a line in its
     * queue.
     */
    final Events events = new Events();

    /** What the service tells the app, one line per call. */
    static class Events extends IKMsgConnectionListener.Stub {
        /**
         * A thread-safe queue, so callbacks can add lines while the test thread is polling.
         */
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

        void add(String s) {
            queue.add(s);
        }

        /** Waits for an event starting with the prefix, dropping the others before it. */
        String await(String prefix) throws InterruptedException {
            // One 20-second deadline for the whole wait, not for each event; each poll waits only
            // for the time left, and lines with another prefix are consumed, so a later await
            // cannot see them.
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                String e = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (e != null && e.startsWith(prefix)) return e;
            }
            // Reached when the deadline passes with no match, failing the test with the prefix
            // sought.
            throw new AssertionError("no event " + prefix);
        }

        /**
         * Callbacks with empty bodies add no line, so awaiting them would always time out.
         */
        public void setMsgId(int uiId, long msgId, long time) { }
        public void NewMessageCome(int state) { }
        /**
         * Recorded as "login type user kid auth"; loginType and ruid are left out.
         */
        public void LoginEnd(int type, String user, String kid, String auth, String loginType, long ruid) {
            add("login " + type + " " + user + " " + kid + " " + auth);
        }
        public void MsgStateChange(long msgId, int uiId, int state) { }
        public void AttachUpLoad(int uiId, int ver, String url, String verify) { }
        public void NewMessage(KMessage msg, boolean push) { }
        public void GroupLeaveMsgIn(GroupMsgList list) { }
        public void GroupLeaveMsgCountIn(IntArray ids, IntArray counts) { }
        public void DataCollectionResultCome(String kid, int result, String text) { }
        public void DataCollectionClassificationCome(String kid, int result, String text) { }
        public void DataCollectionDataCome(String kid, int result, String text) { }
        /**
         * Recorded as "forced appId uid", which the second-device test matches in full.
         */
        public void ForcedOfflineCome(int appId4, int uid) { add("forced " + appId4 + " " + uid); }
        public void LogOutResultCome(int appId4, String kid, int result) { }
        public void DelGroupMemberCome(int appId4, int groupId, long creator, long removed) { }
        public void AgentRequestResultCome(int appId4, String kid, int state, String text) { }
        public void CreateGroupResultCome(int appId4, String kid, int state, String text) { }
        public void DeleteGroupResultCome(int appId4, String kid, int state, String text) { }
        public void UpdateGroupResultCome(int appId4, String kid, int state, String text) { }
        public void AddGroupMemberResultCome(int appId4, String kid, int state, String text) { }
        public void DeleteGroupMemberResultCome(int appId4, String kid, int state, String text) { }
        public void GetGroupMemberCome(int appId4, String kid, int state, String text) { }
        public void ExitGroupMemberResultCome(int appId4, String kid, int state, String text) { }
        /**
         * Recorded as "connect state reason text"; setUp and the tests await these by state and
         * reason.
         */
        public void ConnectStateChange(int state, int reason, String text) { add("connect " + state + " " + reason + " " + text); }
        public void KMsgUpgrade(int type, String url, String notes) { }
    }

    @Before
    public void setUp() throws Exception {
        // The same store object is later handed to the restarted server, so it serves the same
        // accounts.
        store = Store.load(Paths.get("stubs/server/seed.json"));
        aliceId = store.accountByName(ALICE_NAME).imId;
        aliceCode = store.accountByName(ALICE_NAME).authCode;
        bobId = store.accountByName(BOB_NAME).imId;
        bobCode = store.accountByName(BOB_NAME).authCode;
        server = new MessagingServer(store);
        // start(0) takes a free port; the port it returns is kept so the restart can reuse it and
        // the raw socket can reach the server.
        port = server.start(0);
        // Set before the service is built below, so anything it reads while being created already
        // sees this address.
        System.setProperty("kmsg.server", "127.0.0.1:" + port);

        // BaseApplication opens the service's log before anything binds it
        ZLog.getDefaultLog(RuntimeEnvironment.getApplication());
        // create() runs onCreate only; the binder is taken straight from onBind rather than
        // through a bind call.
        controller = Robolectric.buildService(BaseService.class).create();
        IAppConnectFacade facade = IAppConnectFacade.Stub.asInterface(controller.get().onBind(new Intent()));
        // as KMsgConnection registers the app: user-checked messages, no push
        RegServiceObject reg = new RegServiceObject(KEY, "com.dorbelor.pm", 1386313557, System.currentTimeMillis(),
                10002, 1, "", true, false);
        reg.setNotifySetting(16, 7, android.R.drawable.alert_light_frame, "有新消息到达", "content://settings/system/notification_sound");
        // The listener passed here receives every later callback of this connection.
        conn = facade.createConnection(reg, events);
        // Blocks until this connect event arrives, so no test calls the connection before it.
        events.await("connect 4 1");
    }

    @After
    public void tearDown() throws Exception {
        // Destroys the service before stopping the server; the next setUp builds both anew.
        controller.destroy();
        server.stop();
    }

    /**
     * The test's KID for a user of APP with the third field zero; kid(0) carries user id 0.
     */
    static String kid(long uid) {
        return new KID(APP, uid, (short) 0).toString();
    }

    /** Logs in as LoginUtil does: no stored KID, the data-channel KID, session login type. */
    String login(String account, String authCode) throws Exception {
        // The call's return code is checked for 0 at once; the login outcome arrives separately as
        // a LoginEnd callback, which is awaited next and returned as its text line.
        assertEquals(APP + " app verified", 0, conn.Authenticate(null, account, authCode, kid(0), 1));
        return events.await("login ");
    }

    @Test
    public void wrongPasswordFailsLogin() throws Exception {
        // Alice's account with bob's code, expected to end in a LoginEnd with type 4 for alice's
        // name.
        String end = login(ALICE_NAME, bobCode);
        assertTrue(end, end.startsWith("login 4 " + ALICE_NAME));
        // not logged in: nothing can be sent
        assertEquals(-2, conn.sendMsg(new KMessage(1, 8, kid(aliceId), kid(bobId), "hi", "", "", 0, 0, 0, 0)));

        // the server goes and comes back: the refusal is not told again, the next login is answered
        server.stop();
        // Waits for the connect event with state 20 that follows the server stopping.
        events.await("connect 20");
        server = new MessagingServer(store);
        // Restarted on the same port, so the address set in setUp still reaches it.
        server.start(port);
        // After this reconnect event the next await takes the first "login " line, so a repeated
        // refusal arriving first would start with "login 4" and fail the check below.
        events.await("connect 18 1");
        String next = login(ALICE_NAME, aliceCode);
        assertTrue(next, next.startsWith("login 3 " + ALICE_NAME));
    }

    @Test
    public void secondLoginElsewhereForcesTheFirstOff() throws Exception {
        // After a successful login the connection reports a connect event carrying alice's KID;
        // waiting for it means the forced event below can only come from the second login.
        login(ALICE_NAME, aliceCode);
        events.await("connect 5 0 " + kid(aliceId));

        // another device logs in as alice, in the server's own protocol
        try (Socket other = new Socket("127.0.0.1", port)) {
            OutputStream out = other.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(other.getInputStream(), StandardCharsets.UTF_8));
            // Three newline-ended lines in one write: a greeting, app verification with the same
            // app and key, then an SMSG with cmd 112 to kid(0) carrying account and code, the same
            // values login passes to Authenticate.
            out.write((MessagingServer.line("HELLO") + "\n"
                    + MessagingServer.line("APPVERIFY", "seq", 1, "app", APP, "p1", KEY) + "\n"
                    + MessagingServer.line("SMSG", "seq", 2, "cmd", 112, "des", kid(0), "body", ALICE_NAME,
                            "ext", aliceCode, "action", 1) + "\n").getBytes(StandardCharsets.UTF_8));
            String line;
            Map<String, String> reply = null;
            // Reads replies until the first LOGIN line, the empty key holding the line's kind; if
            // the socket closes first, reply is the last line parsed, or null when none was.
            while ((line = in.readLine()) != null) {
                reply = MessagingServer.parse(line);
                if (reply.get("").equals("LOGIN")) break;
            }
            assertNotNull(reply);
            // The second device is answered as alice's user id.
            assertEquals(String.valueOf(aliceId), reply.get("uid"));

            // The first connection must be told it was forced off, with APP and alice's user id.
            events.await("forced " + APP + " " + aliceId);
        }
    }
}

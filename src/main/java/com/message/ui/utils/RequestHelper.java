/*
 * Builds and sends server requests for a messaging client over two transports. Most calls either
 * wrap a "cmd" plus session fields in JSON and push it through the message connection's
 * agent-request channel, or POST a JSON payload as the JsonPara query parameter to HttpPostAPI
 * plus a command name. Each HTTP request gets a status key stored as the callback's user tag, and
 * carries the timestamp last saved for that key in the local JsonStatus table. updateStatus, given
 * that same callback, listener or key string, writes status, message and timestamp back under that
 * key. Agent and group-chat calls first clear every listener of their kind on the shared
 * connection, so only the latest caller is notified.
 */
package com.message.ui.utils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.message.kmsg.ConnectKMsgObject;
import com.message.net.AgentRequestListener;
import com.message.net.GroupManagerListener;
import com.message.ui.models.JsonStatus;
import com.message.ui.models.UserInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * Stateless request builder apart from the static URL prefix; every public method creates a fresh
 * JSONObject, so concurrent callers never share a payload.
 */
public class RequestHelper {
    /**
     * Lazily created singleton, only assigned inside getInstance.
     */
    private static RequestHelper instance = null;
    /**
     * Base URL prefix for every HTTP call; command names are appended with no separator, e.g.
     * "getIcon" is sent to HttpPostAPI + "getIcon".
     */
    public static String HttpPostAPI = "";

    /**
     * Returns the shared instance and makes sure HttpPostAPI has been loaded from the application
     * before any HTTP method builds a URL from it.
     */
    public static RequestHelper getInstance() {
        if (instance == null) {
            instance = new RequestHelper();
        }
        // Checked on every call, not only on creation, so if the application supplied an empty URL
        // earlier it is fetched again on the next call instead of staying empty for good.
        if (TextUtils.isEmpty(HttpPostAPI)) {
            HttpPostAPI = BaseApplication.getInstance().getHttpPostAPI();

        }
        return instance;
    }

    /**
     * Sends one JSON command over the agent-request channel. The listener is tagged with the
     * command name so updateStatus can later resolve the status key from the listener alone. The
     * payload is serialized only here, after the caller has put every field.
     */
    private void requestDataChannel(JSONObject jsonObject,
                                    AgentRequestListener Listener) {
        LogUtils.e(jsonObject.get("cmd") + " 数据通道代理请求");
        // updateStatus casts this tag to String, so the "cmd" value must be a string; every caller
        // in this class puts a string literal.
        Listener.setUserTag(jsonObject.get("cmd"));
        ConnectKMsgObject kmsgObject = BaseApplication.getInstance()
                .getConnectKMsgObject();
        // Removal happens before adding, so after this call the new listener is the only agent
        // listener and responses to any earlier still-pending request reach no earlier listener.
        // Swapping the two lines would remove the new listener as well.
        kmsgObject.removeAllAgentRequestListener();
        kmsgObject.addAgentRequestListener(Listener);
        // The destination is the application's data-channel id converted to text, and the body is
        // the whole JSON including cmd, id and sessionKey.
        kmsgObject.SendAgentRequest(BaseApplication.getInstance()
                .getRequestDataChannelKid().toString(), false, 0,
                jsonObject.toJSONString());
    }

    /**
     * Common path for most HTTP calls. It derives a status key from the command name, tags the
     * callback with it, adds the last saved timestamp for that key to the payload, and POSTs to
     * HttpPostAPI + url with a 30 second socket timeout. The returned handler comes straight from
     * HttpUtils.send.
     */
    private <T> HttpHandler<T> requetHttpPost(String url, JSONObject jsonObject,
                                              RequestCallBack<T> requestCallBack) {
        // The status key carries the distinguishing parameter; the request URL does not
        String cmd = url;
        // Example: getGroupUserList with groupId 42 gives the key "getGroupUserList_42", while the
        // URL stays HttpPostAPI + "getGroupUserList". If the field is absent, get returns null and
        // the key ends in "_null".
        if (cmd.equals("getGroupUserList") || cmd.equals("getGroupingUserList")) {
            cmd += "_"+jsonObject.get("groupId");
        }else if (cmd.equals("getDepList")){
            cmd += "_"+jsonObject.get("dep");
        }else if (cmd.equals("groupList")){
            cmd += "_"+jsonObject.get("type");
        }else if (cmd.equals("getStruct")){
            cmd += "_"+jsonObject.get("id");
        }
        // This tag is the only link between a finished request and its status row;
        // updateStatus(requestCallBack, ...) reads it back.
        requestCallBack.setUserTag(cmd);
        // Added after the key is computed, so the key never depends on it. getTimeStamp yields 0
        // when no row exists, so the first request for a key sends timeStamp 0.
        jsonObject.put("timeStamp", getTimeStamp(cmd));
        // Explicit UTF-8 charset so non-ASCII names and messages in the JSON survive query-string
        // encoding.
        RequestParams params = new RequestParams("UTF-8");
        // In either branch the whole JSON, timestamp included, goes as the single JsonPara query
        // parameter; nothing is placed in the POST body.
        if (cmd.equals("getDetPer")){
            params.addQueryStringParameter("JsonPara", jsonObject.toJSONString());
        }else {
            params.addQueryStringParameter("JsonPara", jsonObject.toJSONString());
        }
        LogUtils.e(HttpPostAPI + url);
        // A new HttpUtils per request, so the 30 * 1000 ms socket timeout applies only to this
        // call and no client state carries over between requests.
        HttpUtils http = new HttpUtils();
        http.configSoTimeout(30*1000);
        return http.send(HttpRequest.HttpMethod.POST, HttpPostAPI
                + url, params, requestCallBack);
    }

    /**
     * Records the outcome of a request under its status key. The key is taken from an
     * AgentRequestListener's tag, a RequestCallBack's tag, or a String used directly. Any other
     * object, including null, leaves the key empty. The first matching row is updated, or a new
     * one is created. Every exception, database errors and a non-String tag alike, is printed and
     * swallowed, so callers never see a failure.
     */
    public void updateStatus(Object obj, String status, String message,
                             long timeStamp) {
        try {
            String cmd = "";
            if (obj instanceof AgentRequestListener) {
                AgentRequestListener Listener = (AgentRequestListener) obj;
                cmd = (String) Listener.getUserTag();
            } else if (obj instanceof RequestCallBack) {
                // The type argument is not checked at runtime; only getUserTag is used, so any
                // RequestCallBack works here.
                RequestCallBack<String> requestCallBack = (RequestCallBack<String>) obj;
                cmd = (String) requestCallBack.getUserTag();
            } else if (obj instanceof String) {
                cmd = (String) obj;
            }
            LogUtils.e("updateStatus ： " + cmd);
            // Looks up by the same "cmd" column that getTimeStamp reads, so the timestamp written
            // below is the one the next request for this key will send.
            JsonStatus mDBJsonStatus = (JsonStatus) BaseApplication
                    .getDataBaseUtils().findFirst(
                            Selector.from(JsonStatus.class).where("cmd", "=",
                                    cmd));
            // The first status ever recorded for a key creates its row; later calls overwrite
            // status, message and timestamp in place.
            if (mDBJsonStatus == null) {
                mDBJsonStatus = new JsonStatus();
                mDBJsonStatus.setCmd(cmd);
            }
            mDBJsonStatus.setStatus(status);
            mDBJsonStatus.setTimeStamp(timeStamp);
            mDBJsonStatus.setMessage(message);
            // saveOrUpdate inserts a new row or updates the found one, so there is one row per key
            // as long as rows are created only through this method.
            BaseApplication.getDataBaseUtils().saveOrUpdate(mDBJsonStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the saved timestamp for a status key. It returns 0 when no row exists or the query
     * throws DbException; other runtime exceptions are not caught here and reach requetHttpPost's
     * caller.
     */
    private long getTimeStamp(String cmd) {
        try {
            JsonStatus mDBJsonStatus = BaseApplication.getDataBaseUtils()
                    .findFirst(
                            Selector.from(JsonStatus.class).where("cmd", "=",
                                    cmd));
            if (mDBJsonStatus != null) {
                return mDBJsonStatus.getTimeStamp();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return 0;
    }

    // 数据通道
    public void getMyInfo(long id, String sessionKey,
                          AgentRequestListener Listener) {
        // Data-channel request with only the session fields; the listener receives the reply and
        // is tagged "getmyinfo".
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "getmyinfo");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        requestDataChannel(jsonObject, Listener);
    }

    /**
     * The UserInfo is stored as an object and turned into nested JSON by fastjson's bean
     * serialization when requestDataChannel calls toJSONString.
     */
    public void updateUserInfo(long id, String sessionKey, UserInfo userinfo,
                               AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "updateuserinfo");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("userinfo", userinfo);
        requestDataChannel(jsonObject, Listener);
    }

    /**
     * HTTP call with no id or sessionKey, keyed "forgotpwd"; type and data are passed through
     * unchanged for the server to interpret.
     */
    public <T> HttpHandler<T> forgotpwd(String username, int type,
                                        String data, RequestCallBack<T> requestCallBack) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("username", username);
        jsonObject.put("type", type);
        jsonObject.put("data", data);
        return requetHttpPost("forgotpwd", jsonObject, requestCallBack);
    }

    /**
     * Data-channel password change for a logged-in session. Its tag "repass" matches the status
     * key of the HTTP repassPhone call, so both share one JsonStatus row when passed to
     * updateStatus.
     */
    public void repass(long id, String sessionKey, String oldPass,
                       String newPass, AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "repass");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("oldPass", oldPass);
        jsonObject.put("newPass", newPass);
        requestDataChannel(jsonObject, Listener);
    }

    /**
     * setup is passed through as an int with no range check; the same holds for the two setters
     * below.
     */
    public void setcanbefound(long id, String sessionKey, int setup,
                              AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "setcanbefound");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("setup", setup);
        requestDataChannel(jsonObject, Listener);
    }

    public void setcanbeadded(long id, String sessionKey, int setup,
                              AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "setcanbeadded");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("setup", setup);
        requestDataChannel(jsonObject, Listener);
    }

    public void setcanbgetuserinfo(long id, String sessionKey,
                                   int setup, AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "setcanbgetuserinfo");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("setup", setup);
        requestDataChannel(jsonObject, Listener);
    }

    public void setcangetdynamicmsg(long id, String sessionKey,
                                    int setup, AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "setcanbgetuserinfo");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("setup", setup);
        requestDataChannel(jsonObject, Listener);
    }

    /**
     * Looks up a user by txid; the caller's own id and sessionKey still go along for authorization
     * on the server.
     */
    public void getTxidUserInfo(long id, String sessionKey, long txid,
                                AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "getTxidUserInfo");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("txid", txid);
        requestDataChannel(jsonObject, Listener);
    }

    public void getUserIdInfo(long id, String sessionKey, long userId,
                              AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "getuserIdinfo");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("userId", userId);
        requestDataChannel(jsonObject, Listener);
    }

    public void sharepos(long id, String sessionKey, String pos,
                         AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "sharepos");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("pos", pos);
        requestDataChannel(jsonObject, Listener);
    }

    /**
     * Only sends the command for a code to the given number; the code is checked later through
     * verifyMobile with the same mobilePhone.
     */
    public void sendVerifyCodeMobile(long id, String sessionKey,
                                     String mobilePhone, AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "sendverifycode_mobile");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("mobilePhone", mobilePhone);
        requestDataChannel(jsonObject, Listener);
    }

    /**
     * HTTP call without a session, keyed "sendCode"; paired with veriFy and repassPhone, which
     * send the same phone field.
     */
    public <T> HttpHandler<T> sendCode(String phone, RequestCallBack<T> requestCallBack) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("phone", phone);
        return requetHttpPost("sendCode", jsonObject, requestCallBack);
    }

    public <T> HttpHandler<T> veriFy(String phone, String code, RequestCallBack<T> requestCallBack) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("phone", phone);
        jsonObject.put("code", code);
        return requetHttpPost("veriFy", jsonObject, requestCallBack);
    }

    /**
     * Posts to the "repass" path over HTTP with the phone code instead of the session and old
     * password used by the data-channel repass.
     */
    public <T> HttpHandler<T> repassPhone(String phone, String pass, String code, RequestCallBack<T> requestCallBack) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("phone", phone);
        jsonObject.put("pass", pass);
        jsonObject.put("code", code);
        return requetHttpPost("repass", jsonObject, requestCallBack);
    }

    /**
     * Sends the code received for mobilePhone together with that number; both strings are passed
     * as given.
     */
    public void verifyMobile(long id, String sessionKey,
                             String verifycode, String mobilePhone, AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "verify_mobile");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("verifycode", verifycode);
        jsonObject.put("mobilePhone", mobilePhone);
        requestDataChannel(jsonObject, Listener);
    }

    public void verifyEmail(long id, String sessionKey, String email,
                            AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "verify_email");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("email", email);
        requestDataChannel(jsonObject, Listener);
    }

    public void unbindEmail(long id, String sessionKey, String email,
                            AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "unbind_email");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("email", email);
        requestDataChannel(jsonObject, Listener);
    }

    public void unbindMobile(long id, String sessionKey, String mobilePhone,
                             AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "unbind_mobile");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("mobilePhone", mobilePhone);
        requestDataChannel(jsonObject, Listener);
    }

    public void updateSignature(long id, String sessionKey,
                                String signature, AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "update_signature");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("signature", signature);
        requestDataChannel(jsonObject, Listener);
    }

    public void updateNick(long id, String sessionKey, String nickName,
                           AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "update_nick");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("nickName", nickName);
        requestDataChannel(jsonObject, Listener);
    }

    public void updateAddress(long id, String sessionKey, String address,
                              AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "update_address");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("address", address);
        requestDataChannel(jsonObject, Listener);
    }

    public void updateExplain(long id, String sessionKey, String explain,
                              AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "update_explain");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("explain", explain);
        requestDataChannel(jsonObject, Listener);
    }

    public void addcollection(long id, String sessionKey, long userId,
                              AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "addcollection");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("userId", userId);
        requestDataChannel(jsonObject, Listener);
    }

    /**
     * The Long array is serialized by fastjson as a JSON array under the singular key "userId".
     */
    public void delCollections(long id, String sessionKey, Long[] userId,
                               AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "delcollections");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("userId", userId);
        requestDataChannel(jsonObject, Listener);
    }

    /**
     * Paging values are passed through unchanged; nothing here checks that pageNumber or pageSize
     * are positive.
     */
    public void getUserInfoName(long id, String sessionKey, String name,
                                int pageNumber, int pageSize, AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "getuserinfo_name");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("name", name);
        jsonObject.put("pageNumber", pageNumber);
        jsonObject.put("pageSize", pageSize);
        requestDataChannel(jsonObject, Listener);
    }

    public void addUserName(long id, String sessionKey, String authInfo,
                            long userId, AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "adduser_name");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("authInfo", authInfo);
        jsonObject.put("userId", userId);
        requestDataChannel(jsonObject, Listener);
    }

    public void getActivite(long id, String sessionKey,
                            String activite, AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "getactivite");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("activite", activite);
        requestDataChannel(jsonObject, Listener);
    }

    /**
     * pos is an opaque string, the same field name sharepos uses, and range an int passed as
     * given.
     */
    public void getDegree(long id, String sessionKey, String pos, int range,
                          AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "getdegree");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("pos", pos);
        jsonObject.put("range", range);
        requestDataChannel(jsonObject, Listener);
    }

    public void getUserInfoAccount(long id, String sessionKey,
                                   String account, AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "getuserinfo_account");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("account", account);
        requestDataChannel(jsonObject, Listener);
    }

    /**
     * userId is an int here, while the other user commands take a long.
     */
    public void addRemark(long id, String sessionKey, int userId,
                          String remark, AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "addremark");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("userId", userId);
        jsonObject.put("remark", remark);
        requestDataChannel(jsonObject, Listener);
    }

    public void delUser(long id, String sessionKey, long userId,
                        AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "deluser");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("userId", userId);
        requestDataChannel(jsonObject, Listener);
    }

    public void addBlack(long id, String sessionKey, long userId,
                         AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "addBlack");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("userId", userId);
        requestDataChannel(jsonObject, Listener);
    }

    public void delBlack(long id, String sessionKey, long userId,
                         AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "delBlack");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("userId", userId);
        requestDataChannel(jsonObject, Listener);
    }

    public void createGrouping(long id, String sessionKey,
                               String groupingName, AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "creategrouping");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("groupingName", groupingName);
        requestDataChannel(jsonObject, Listener);
    }

    public void delGrouping(long id, String sessionKey, int groupingId,
                            AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "delgrouping");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("groupingId", groupingId);
        requestDataChannel(jsonObject, Listener);
    }

    public void getGroupingList(long id, String sessionKey,
                                AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "getgroupinglist");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        requestDataChannel(jsonObject, Listener);
    }

    /**
     * The list becomes a JSON array under "userId", so one call adds several users to the
     * grouping.
     */
    public void addUserGrouping(long id, String sessionKey,
                                int groupingId, ArrayList<Long> userId, AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "addusergrouping");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("groupingId", groupingId);
        jsonObject.put("userId", userId);
        requestDataChannel(jsonObject, Listener);
    }

    public void renameGrouping(long id, String sessionKey,
                               int groupingId, String groupingName, AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "renamegrouping");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("groupingId", groupingId);
        jsonObject.put("groupingName", groupingName);
        requestDataChannel(jsonObject, Listener);
    }

    public void addNameLable(long id, String sessionKey,
                             String label, AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "addname_lable");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("label", label);
        requestDataChannel(jsonObject, Listener);
    }

    public void delNameLable(long id, String sessionKey,
                             String label, AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "delname_lable");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("label", label);
        requestDataChannel(jsonObject, Listener);
    }

    /**
     * Sends message to the label named by label; delivery depends on the server, since only the
     * request is built here.
     */
    public void sendlablemessage(long id, String sessionKey,
                                 String message, String label, AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "sendlablemessage");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("message", message);
        jsonObject.put("label", label);
        requestDataChannel(jsonObject, Listener);
    }

    /**
     * Same shape as sendlablemessage but targets a department id instead of a label.
     */
    public void senddepIdmessage(long id, String sessionKey,
                                 String message, int depId, AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "senddepIdmessage");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("message", message);
        jsonObject.put("depId", depId);
        requestDataChannel(jsonObject, Listener);
    }

    /**
     * Only the request is sent; no local state such as HttpPostAPI or stored status rows is
     * cleared here.
     */
    public void logout(long id, String sessionKey,
                       AgentRequestListener Listener) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "logout");
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        requestDataChannel(jsonObject, Listener);
    }

    // HttpPost请求
    public <T> HttpHandler<T> updateApp(int version, int appid, int type,
                                        RequestCallBack<T> requestCallBack) {
        // Keyed "updateapp", the same string as the path; version, appid and type are sent as
        // ints.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("version", version);
        jsonObject.put("appid", appid);
        jsonObject.put("type", type);
        return requetHttpPost("updateapp", jsonObject, requestCallBack);
    }

    /**
     * HTTP call with only session fields, keyed "getIcon", so one timestamp row is shared by all
     * icon fetches.
     */
    public <T> HttpHandler<T> getIcon(long id, String sessionKey, RequestCallBack<T> requestCallBack) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        return requetHttpPost("getIcon", jsonObject, requestCallBack);
    }

    /**
     * Bypasses requetHttpPost: the callback gets no status tag, no timeStamp is added, no socket
     * timeout is configured, and id and sessionKey go as separate query parameters instead of
     * JsonPara. The File is added as a body parameter, which xUtils sends as a multipart upload.
     */
    public <T> HttpHandler<T> updateIcon(long id, String sessionKey, File icon,
                                         RequestCallBack<T> requestCallBack) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("id", String.valueOf(id));
        params.addQueryStringParameter("sessionKey", sessionKey);
        params.addBodyParameter("icon", icon);
        HttpUtils http = new HttpUtils();
        return http.send(HttpRequest.HttpMethod.POST, HttpPostAPI
                + "updateIcon", params, requestCallBack);
    }

    public <T> HttpHandler<T> getStruct(long id, String sessionKey,
                                        RequestCallBack<T> requestCallBack) {

        // The "id" put here is what requetHttpPost appends to the key, giving "getStruct_<id>".
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        return requetHttpPost("getStruct", jsonObject, requestCallBack);
    }

    public void getGroupInfo(long id, String sessionKey,
                             long groupId, AgentRequestListener Listener) {
        // Data-channel call, unlike the other group queries below, which go over HTTP.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmd", "getGroupInfo");
        jsonObject.put("id", id);
        jsonObject.put("groupId", groupId);
        jsonObject.put("sessionKey", sessionKey);
        requestDataChannel(jsonObject, Listener);
    }

    /**
     * Keyed only by "getNoStruct"; communityid is not part of the status key, so different
     * communities share one timestamp row.
     */
    public <T> HttpHandler<T> getNoStruct(long id, String sessionKey,
                                          String communityid, RequestCallBack<T> requestCallBack) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("communityid", communityid);
        return requetHttpPost("getNoStruct", jsonObject, requestCallBack);
    }

    /**
     * dep becomes part of the key, e.g. dep "12" gives "getDepList_12".
     */
    public <T> HttpHandler<T> getDepList(long id, String sessionKey,
                                         String dep, RequestCallBack<T> requestCallBack) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("dep", dep);
        return requetHttpPost("getDepList", jsonObject, requestCallBack);
    }

    public <T> HttpHandler<T> getPowerStruct(long id, String sessionKey,
                                             RequestCallBack<T> requestCallBack) {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        return requetHttpPost("getPowerStruct", jsonObject, requestCallBack);
    }

    /**
     * Keyed "GetDeptTxid"; txid is not part of the key, so lookups for different txids share one
     * timestamp.
     */
    public <T> HttpHandler<T> GetDeptTxid(long id, String sessionKey,
                                          long txid, RequestCallBack<T> requestCallBack) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("txid", txid);
        return requetHttpPost("GetDeptTxid", jsonObject, requestCallBack);
    }

    /**
     * type becomes part of the key, so each list type keeps its own timestamp.
     */
    public <T> HttpHandler<T> groupList(long id, String sessionKey,
                                        int type, RequestCallBack<T> requestCallBack) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("type", type);
        return requetHttpPost("groupList", jsonObject, requestCallBack);
    }

    public <T> HttpHandler<T> getGroupUserList(long id, String sessionKey,
                                               long groupId, RequestCallBack<T> requestCallBack) {

        // Keyed "getGroupUserList_<groupId>", so each group's member list carries its own
        // timestamp.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("groupId", groupId);
        return requetHttpPost("getGroupUserList", jsonObject, requestCallBack);
    }

    public <T> HttpHandler<T> getGroupingUserList(long id, String sessionKey,
                                                  long groupId, RequestCallBack<T> requestCallBack) {
        // Keyed "getGroupingUserList_<groupId>", separate from the group keys above even for an
        // equal id.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("groupId", groupId);
        return requetHttpPost("getGroupingUserList", jsonObject,
                requestCallBack);
    }

    public <T> HttpHandler<T> getCollections(long id, String sessionKey,
                                             RequestCallBack<T> requestCallBack) {
        // Keyed "getCollections"; one timestamp row serves this user's collection list.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        return requetHttpPost("getCollections", jsonObject, requestCallBack);
    }

    public <T> HttpHandler<T> getMyFriends(long id, String sessionKey,
                                           RequestCallBack<T> requestCallBack) {
        // Keyed "getMyFriends" with only session fields.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        return requetHttpPost("getMyFriends", jsonObject, requestCallBack);
    }

    public <T> HttpHandler<T> sendFeedBack(long id, String sessionKey, String content,
                                           RequestCallBack<T> requestCallBack) {
        // Keyed "sendFeedBack"; it still receives a timeStamp like every call through
        // requetHttpPost.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("content", content);
        return requetHttpPost("sendFeedBack", jsonObject, requestCallBack);
    }

    public <T> HttpHandler<T> getDetPer(long id, String sessionKey, String name, long dep,
                                        RequestCallBack<T> requestCallBack) {
        // Neither dep nor name is appended to the key, so every getDetPer search shares the single
        // "getDetPer" row.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("sessionKey", sessionKey);
        jsonObject.put("dep", dep);
        jsonObject.put("name", name);
        return requetHttpPost("getDetPer", jsonObject, requestCallBack);
    }

    /**
     * Group-chat operations use their own listener list on the shared connection. Clearing it
     * first means only this listener hears the result, and any other pending group operation loses
     * its listener.
     */
    public void createGroupChat(String group_name, GroupManagerListener Listener) {
        ConnectKMsgObject kmsgObject = BaseApplication.getInstance().getConnectKMsgObject();
        kmsgObject.removeAllGroupManagerListener();//移除所有群聊监听
        kmsgObject.addGroupManagerListener(Listener);
        kmsgObject.CreateGroup(group_name);
    }

    /**
     * Same single-listener rule as createGroupChat; the group is identified by its int id only.
     */
    public void deleteGroup(int group_id, GroupManagerListener Listener) {
        ConnectKMsgObject kmsgObject = BaseApplication.getInstance().getConnectKMsgObject();
        kmsgObject.removeAllGroupManagerListener();//移除所有群聊监听
        kmsgObject.addGroupManagerListener(Listener);
        kmsgObject.DeleteGroup(group_id);

    }

    /**
     * All three text fields are passed to UpdateGroup together, so the caller must supply current
     * values for the fields it is not changing.
     */
    public void updateGroupChat(int group_id, String group_name, String group_svcno, String group_brief, GroupManagerListener Listener) {
        ConnectKMsgObject kmsgObject = BaseApplication.getInstance().getConnectKMsgObject();
        kmsgObject.removeAllGroupManagerListener();//移除所有群聊监听
        kmsgObject.addGroupManagerListener(Listener);
        kmsgObject.UpdateGroup(group_id, group_name, group_svcno, group_brief);
    }

    /**
     * group_addstzNo and the list string are passed through untouched; any format for the list is
     * set by ConnectKMsgObject.
     */
    public void addGroupChatMember(int group_id, long group_addstzNo, String group_stzNolist, GroupManagerListener Listener) {
        ConnectKMsgObject kmsgObject = BaseApplication.getInstance().getConnectKMsgObject();
        kmsgObject.removeAllGroupManagerListener();//移除所有群聊监听
        kmsgObject.addGroupManagerListener(Listener);
        kmsgObject.AddGroupMember(group_id, group_addstzNo, group_stzNolist);
    }

    /**
     * The member list is a single string, as in addGroupChatMember.
     */
    public void deleteGroupMember(int group_id, String group_stzNolist, GroupManagerListener Listener) {
        ConnectKMsgObject kmsgObject = BaseApplication.getInstance().getConnectKMsgObject();
        kmsgObject.removeAllGroupManagerListener();//移除所有群聊监听
        kmsgObject.addGroupManagerListener(Listener);
        kmsgObject.DeleteGroupMember(group_id, group_stzNolist);
    }

    /**
     * group_stzNo is an int here, while addGroupChatMember takes a long for its single number.
     */
    public void exitGroup(int group_id, int group_stzNo, GroupManagerListener Listener) {
        ConnectKMsgObject kmsgObject = BaseApplication.getInstance().getConnectKMsgObject();
        kmsgObject.removeAllGroupManagerListener();//移除所有群聊监听
        kmsgObject.addGroupManagerListener(Listener);
        kmsgObject.ExitGroup(group_id, group_stzNo);
    }
}

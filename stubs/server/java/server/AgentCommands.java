// Part of the replacement server (see Main): the data channel's commands (agent requests, cmd 129),
// answered from the Store for the account logged in on the messaging connection.
package server;

import static server.Json.obj;
import static server.Store.list;
import static server.Store.map;
import static server.Store.num;
import static server.Store.str;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.Store.Account;
import server.Store.Code;
import server.Store.Group;

/**
 * Sent by RequestHelper.requestDataChannel. The request is JSON
 * {cmd, id, sessionKey, ...}; the reply is JSON with status "0" (done) or "1" and a message. The
 * messaging server calls answer(uid, body) for each agent request, and answered(...) when it relays
 * the answer (type 15) to an operation message (type 14), which is how a friend request is accepted.
 */
public final class AgentCommands {
    private static final long MINUTE = 60_000L;
    private final Store st;

    public AgentCommands(Store store) { this.st = store; }

    /** The reply (JSON text) to one agent request of the user with this IM id. */
    public String answer(long imId, String body) {
        synchronized (st) {
            Map<String, Object> reply;
            try {
                reply = handle(st.accountByImId(imId), Json.parseObject(body));
            } catch (RuntimeException e) {
                reply = ImApi.fail("服务器错误: " + e);
            }
            return Json.write(reply);
        }
    }

    /**
     * An operation message (type 14, requestBody, sent by requesterImId) got its answer (type 15,
     * answerBody) from answererImId. An accepted friend request ({msgBody: {cmd: "adduser_name"},
     * sendId, receiveId}, answered "1" by receiveId) makes the two users friends. Returns whether
     * something was done.
     */
    public boolean answered(long requesterImId, String requestBody, long answererImId, String answerBody) {
        synchronized (st) {
            try {
                Map<String, Object> req = Json.parseObject(requestBody), ans = Json.parseObject(answerBody);
                Map<String, Object> op = req.get("msgBody") instanceof String ? Json.parseObject(str(req.get("msgBody"))) : map(req.get("msgBody"));
                Account from = st.accountByImId((long) num(req.get("sendId"))), to = st.accountByImId((long) num(req.get("receiveId")));
                if (!"adduser_name".equals(str(op.get("cmd"))) || !"1".equals(str(ans.get("msgReturnResult")))
                        || from == null || to == null || from.imId != requesterImId || to.imId != answererImId) {
                    return false;
                }
                st.befriend(from, to);
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }
    }

    /** The reply to one request; me is the account logged in on the connection. */
    Map<String, Object> handle(Account me, Map<String, Object> r) {
        if (me == null || me.imId != (long) num(r.get("id")) || me.sessionKey == null || !me.sessionKey.equals(str(r.get("sessionKey")))) {
            return ImApi.fail("登录已失效，请重新登录");
        }
        String cmd = str(r.get("cmd"));
        Account other = st.accountByImId((long) num(r.get("userId")));
        switch (cmd) {
            case "getmyinfo": {
                Map<String, Object> u = ImApi.user(st, me, me);
                u.putAll(obj("bindPhone", me.mobile, "isFind", me.isFind, "isVerify", me.isVerify, "isView", me.isView));
                return ImApi.ok("userinfo", u);
            }
            case "repass": {
                if (!me.password.equals(str(r.get("oldPass")))) return ImApi.fail("原密码错误");
                if (str(r.get("newPass")).isEmpty()) return ImApi.fail("新密码不能为空");
                me.password = str(r.get("newPass"));
                return ImApi.ok();
            }
            case "setcanbefound": me.isFind = (int) num(r.get("setup")); return ImApi.ok();
            case "setcanbeadded": me.isVerify = (int) num(r.get("setup")); return ImApi.ok();
            case "setcanbgetuserinfo": me.isView = (int) num(r.get("setup")); return ImApi.ok();
            case "getTxidUserInfo": return userReply(st.accountByImId((long) num(r.get("txid"))), me);
            case "getuserIdinfo": return userReply(other, me);
            case "getuserinfo_account": {
                String account = str(r.get("account"));
                for (Account a : st.accounts) {
                    boolean same = a.uname.equals(account) || a.mobile.equals(account) || a.vol != null && a.vol.vnum.equals(account);
                    if (same && (a == me || a.isFind == 0)) return userReply(a, me);
                }
                return ImApi.fail("没有找到该用户");
            }
            case "getuserinfo_name": {
                String name = str(r.get("name"));
                int size = Math.max(1, (int) num(r.get("pageSize"))), page = Math.max(1, (int) num(r.get("pageNumber")));
                List<Object> found = new ArrayList<>();
                for (Account a : st.accounts) {
                    if (a == me || a.isFind != 0 || name.isEmpty()) continue;
                    if (ImApi.name(a).contains(name) || a.nickName.contains(name) || a.uname.contains(name)) found.add(ImApi.user(st, a, me));
                }
                int from = Math.min(found.size(), (page - 1) * size);
                return ImApi.ok("userlist", found.subList(from, Math.min(found.size(), from + size)), "delUserList", new ArrayList<>());
            }
            case "sendverifycode_mobile": {
                String phone = str(r.get("mobilePhone"));
                if (phone.isEmpty()) return ImApi.fail("请填写手机号码");
                Account owner = st.accountByMobile(phone);
                if (owner != null && owner != me) return ImApi.fail("该手机号码已绑定其他账号");
                me.bindCode = new Code(phone, Store.digits(), System.currentTimeMillis() + 10 * MINUTE);
                st.sms(phone, "您的验证码是 " + me.bindCode.code + "，10分钟内有效。");
                return ImApi.ok("message", "验证码已发送");
            }
            case "verify_mobile": {
                String phone = str(r.get("mobilePhone"));
                if (me.bindCode == null || !me.bindCode.matches(phone, str(r.get("verifycode")))) return ImApi.fail("验证码错误或已过期");
                Account owner = st.accountByMobile(phone);
                if (owner != null && owner != me) return ImApi.fail("该手机号码已绑定其他账号");
                me.mobile = phone;
                me.bindCode = null;
                return ImApi.ok("message", "手机绑定成功");
            }
            case "unbind_mobile": {
                if (me.mobile.isEmpty() || !me.mobile.equals(str(r.get("mobilePhone")))) return ImApi.fail("该手机号码未绑定此账号");
                me.mobile = "";
                return ImApi.ok();
            }
            case "update_signature": me.signature = str(r.get("signature")); return ImApi.ok();
            case "update_nick": me.nickName = str(r.get("nickName")); return ImApi.ok();
            case "addcollection": {
                if (other == null) return ImApi.fail("用户不存在");
                me.collections.add(other.imId);
                return ImApi.ok();
            }
            case "delcollections": {
                for (Object id : list(r.get("userId"))) me.collections.remove((long) num(id));
                return ImApi.ok();
            }
            case "deluser": {
                if (other == null || !me.friends.has(other.imId)) return ImApi.fail("对方不是您的好友");
                st.unfriend(me, other);
                return ImApi.ok();
            }
            case "addBlack": {
                if (other == null) return ImApi.fail("用户不存在");
                me.blacklist.add(other.imId);
                return ImApi.ok();
            }
            case "delBlack": me.blacklist.remove((long) num(r.get("userId"))); return ImApi.ok();
            case "getGroupInfo": {
                Group g = st.groups.get((int) num(r.get("groupId")));
                if (g == null) return ImApi.fail("群不存在");
                return ImApi.ok("groupInfo", ImApi.group(g));
            }
            default:
                return ImApi.fail("不支持的命令 " + cmd);
        }
    }

    private Map<String, Object> userReply(Account a, Account me) {
        return a == null ? ImApi.fail("用户不存在") : ImApi.ok("usersimpleinfo", ImApi.user(st, a, me));
    }
}

// Part of the replacement server (see Main): the IM HTTP API, POST Http_Server_API + name with the
// request's JSON in the query parameter JsonPara, computed from the Store.
package server;

import static server.Json.obj;
import static server.Store.num;
import static server.Store.str;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.Store.Account;
import server.Store.Code;
import server.Store.Department;
import server.Store.Group;
import server.Store.Links;

/**
 * Replies carry status as a string, "0" done, "1" refused (message says why). Lists come with a
 * timeStamp; given it back, a reply also names what was removed since (delUserList, delGroupItem).
 * Calls other than the password and upgrade ones need the IM user id and sessionKey of a messaging login.
 */
public final class ImApi {
    private static final long MINUTE = 60_000L;
    private final Store st;

    public ImApi(Store store) { this.st = store; }

    /** Answers one call; req holds the JsonPara object. */
    public Map<String, Object> handle(String name, Map<String, Object> req) {
        synchronized (st) {
            try {
                return call(name, req);
            } catch (RuntimeException e) {
                return fail("服务器错误: " + e);
            }
        }
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("status", "0", "message", "成功");
        m.putAll(obj(kv));
        return m;
    }

    static Map<String, Object> fail(String msg) {
        return obj("status", "1", "message", msg);
    }

    private Map<String, Object> call(String name, Map<String, Object> r) {
        String phone = str(r.get("phone"));
        switch (name) {
            case "forgotpwd": {
                Account a = st.accountByName(str(r.get("username")));
                if (a == null) return fail("用户不存在");
                if (a.mobile.isEmpty() || !a.mobile.equals(str(r.get("data")))) return fail("该手机号码不是此账号绑定的号码");
                a.tempPassword = Store.digits();
                a.tempUntil = System.currentTimeMillis() + 30 * MINUTE;
                st.sms(a.mobile, "您的临时密码是 " + a.tempPassword + "，30分钟内有效。");
                return ok("message", "临时密码已发送到您的手机");
            }
            case "sendCode": {
                if (st.accountByMobile(phone) == null) return fail("该手机号码未绑定账号");
                Code c = new Code(phone, Store.digits(), System.currentTimeMillis() + 10 * MINUTE);
                st.phoneCodes.put(phone, c);
                st.sms(phone, "您的验证码是 " + c.code + "，10分钟内有效。");
                return ok("message", "验证码已发送");
            }
            case "veriFy": {
                Code c = st.phoneCodes.get(phone);
                if (c == null || !c.matches(phone, str(r.get("code")))) return fail("验证码错误或已过期");
                return ok("message", "验证成功");
            }
            case "repass": {
                Code c = st.phoneCodes.get(phone);
                if (c == null || !c.matches(phone, str(r.get("code")))) return fail("验证码错误或已过期");
                if (str(r.get("pass")).isEmpty()) return fail("密码不能为空");
                Account a = st.accountByMobile(phone);
                if (a == null) return fail("该手机号码未绑定账号");
                a.password = str(r.get("pass"));
                st.phoneCodes.remove(phone);
                return ok("message", "密码已重置，请用新密码登录");
            }
            case "updateapp": {
                int newest = (int) num(st.app.get("versioncode"));
                String url = str(st.app.get("downloadurl"));
                if (newest <= (int) num(r.get("version")) || url.isEmpty()) return obj("status", 0, "url", "", "version", 0, "message", "已经是最新版本");
                return obj("status", Boolean.TRUE.equals(st.app.get("forced")) ? 2 : 1, "url", url, "version", newest,
                        "message", str(st.app.get("updatelog")));
            }
            default:
                break;
        }
        Account me = st.accountBySession((long) num(r.get("id")), str(r.get("sessionKey")));
        if (me == null) return fail("登录已失效，请重新登录");
        long since = (long) num(r.get("timeStamp")), now = Store.tick();
        switch (name) {
            case "getMyFriends": return users(me, me.friends, since, now);
            case "getCollections": return users(me, me.collections, since, now);
            case "groupList": {
                int type = (int) num(r.get("type"));
                List<Object> items = new ArrayList<>(), gone = new ArrayList<>();
                for (long gid : me.groups.present.keySet()) {
                    Group g = st.groups.get((int) gid);
                    if (g != null && g.type == type) items.add(group(g));
                }
                for (long gid : me.groups.removedSince(since)) gone.add(obj("groupId", gid, "type", type));
                return ok("timeStamp", now, "groupitem", items, "delGroupItem", gone);
            }
            case "getGroupUserList": {
                Group g = st.groups.get((int) num(r.get("groupId")));
                if (g == null || !g.members.has(me.imId)) return fail("您不是该群的成员");
                List<Object> members = new ArrayList<>(), gone = new ArrayList<>();
                for (long id : g.members.present.keySet()) {
                    Map<String, Object> u = user(st, st.accountByImId(id), me);
                    u.putAll(obj("myGroupRemark", "", "groupId", g.groupId));
                    members.add(u);
                }
                for (long id : g.members.removedSince(since)) gone.add(obj("id", id, "txid", id, "groupId", g.groupId));
                return ok("timeStamp", now, "userlist", members, "delUserList", gone);
            }
            case "getPowerStruct": {
                List<Object> deps = new ArrayList<>();
                for (Department d : st.departments) deps.add(department(d));
                return ok("timeStamp", now, "depName", deps, "delDepName", new ArrayList<>());
            }
            case "GetDeptTxid": {
                for (Department d : st.departments) if (d.txId == (long) num(r.get("txid"))) return ok("dep", department(d));
                return fail("部门不存在");
            }
            case "getDetPer": {
                Department top = st.departmentByDid((long) num(r.get("dep")));
                if (top == null) return fail("部门不存在");
                String q = str(r.get("name"));
                List<Object> found = new ArrayList<>();
                for (Account a : st.accounts) {
                    Department d = st.department(a);
                    if (d != null && st.within(d, top) && (name(a).contains(q) || a.nickName.contains(q) || a.uname.contains(q))) {
                        found.add(user(st, a, me));
                    }
                }
                return ok("timeStamp", now, "userlist", found, "delUserList", new ArrayList<>());
            }
            case "sendFeedBack": {
                String content = str(r.get("content"));
                if (content.trim().isEmpty()) return fail("反馈内容不能为空");
                st.feedback.add(obj("id", me.imId, "content", content, "time", Store.now()));
                return ok("message", "感谢您的反馈");
            }
            default:
                return fail("未知的接口 " + name);
        }
    }

    /** updateIcon: the picture comes as the multipart part icon, the user in the query (id, sessionKey). */
    public Map<String, Object> updateIcon(long id, String sessionKey, byte[] picture) {
        synchronized (st) {
            Account me = st.accountBySession(id, sessionKey);
            if (me == null) return fail("登录已失效，请重新登录");
            if (picture == null || picture.length == 0) return fail("没有收到头像图片");
            String path = "icon/" + me.imId + "-" + Store.tick() + ".jpg";
            st.files.put(path, picture);
            me.icon = path;
            return ok("icon", path);
        }
    }

    private Map<String, Object> users(Account me, Links list, long since, long now) {
        List<Object> present = new ArrayList<>(), gone = new ArrayList<>();
        for (long id : list.present.keySet()) present.add(user(st, st.accountByImId(id), me));
        for (long id : list.removedSince(since)) gone.add(obj("id", id, "txid", id));
        return ok("timeStamp", now, "userlist", present, "delUserList", gone);
    }

    // ---------------------------------------------------------------- views shared with AgentCommands

    static String name(Account a) {
        String vname = a.vol == null ? "" : str(a.vol.profile.get("vname"));
        return vname.isEmpty() ? a.uname : vname;
    }

    /**
     * A user as viewer sees it (UserSimpleInfo): id and txid are the IM id, stid the account name,
     * icon a path under the IM API. isFriend and isCollection are 0 for yes. Birth, address and
     * contacts are left out when the user closed the profile (isView 1) to all but friends.
     */
    static Map<String, Object> user(Store st, Account a, Account viewer) {
        boolean open = a == viewer || a.isView == 0 || a.friends.has(viewer.imId);
        Map<String, Object> p = a.vol == null ? obj() : a.vol.profile;
        Department d = st.department(a);
        String icon = !a.icon.isEmpty() ? a.icon : str(p.get("pic"));
        Map<String, Object> m = obj("id", a.imId, "txid", a.imId, "stid", a.uname, "icon", icon, "name", name(a),
                "nickName", a.nickName, "sex", (int) num(p.get("sex")), "signature", a.signature,
                "dep", d == null ? 0 : d.did, "depName", d == null ? "" : d.depName, "title", "", "city", "", "type", 0,
                "cangotuserinfo", open ? 0 : 1, "isFriend", viewer.friends.has(a.imId) ? 0 : 1,
                "isCollection", viewer.collections.has(a.imId) ? 0 : 1);
        m.put("birth", open ? str(p.get("birth")) : "");
        m.put("address", open ? str(p.get("address")) : "");
        m.put("mobile", open && !a.mobile.isEmpty() ? List.of(a.mobile) : List.of());
        m.put("email", open && !a.email.isEmpty() ? List.of(a.email) : List.of());
        m.put("telephone", open && !str(p.get("telephone")).isEmpty() ? List.of(str(p.get("telephone"))) : List.of());
        return m;
    }

    /** A group (GroupItem): txid and userId are the creator's IM id, memberTxIdList the members' ("|" between, as the app splits it). */
    static Map<String, Object> group(Group g) {
        StringBuilder ids = new StringBuilder();
        for (long id : g.members.present.keySet()) ids.append(ids.length() > 0 ? "|" : "").append(id);
        return obj("groupId", g.groupId, "groupName", g.name, "img", g.img, "count", g.members.present.size(),
                "txid", g.creator, "userId", g.creator, "type", g.type, "twoCode", g.twoCode, "memberTxIdList", ids.toString());
    }

    /** A department (OrganizationStruct): account counts the users in it and below it. */
    private Map<String, Object> department(Department d) {
        int count = 0;
        for (Account a : st.accounts) {
            Department x = st.department(a);
            if (x != null && st.within(x, d)) count++;
        }
        return obj("dep", String.valueOf(d.did), "depName", d.depName, "did", d.did, "pid", d.pid, "txId", d.txId, "account", count);
    }
}

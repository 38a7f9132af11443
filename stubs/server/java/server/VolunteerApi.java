// Part of the replacement server (see Main): the volunteer API,
// http://api.example/volunteer/dynamic/common?funid=N, computed from the Store.
package server;

import static server.Json.obj;
import static server.Store.list;
import static server.Store.map;
import static server.Store.num;
import static server.Store.str;

import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import server.Store.Account;
import server.Store.Activity;
import server.Store.Apply;
import server.Store.Comment;
import server.Store.Volunteer;

/**
 * Replies carry result {status, msg} beside the data: 1 done, -2 refused (the app shows msg), -1 a
 * bad request.
 */
public final class VolunteerApi {
    private final Store st;

    public VolunteerApi(Store store) { this.st = store; }

    /** Answers one call; req holds the request's JSON (POST) or query parameters (GET). */
    public Map<String, Object> handle(int funid, Map<String, Object> req) {
        synchronized (st) {
            try {
                return call(funid, req);
            } catch (RuntimeException e) {
                return fail(-1, "服务器错误: " + e);
            }
        }
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("result", obj("status", 1, "msg", "成功"));
        m.putAll(obj(kv));
        return m;
    }

    static Map<String, Object> fail(int status, String msg) {
        return obj("result", obj("status", status, "msg", msg));
    }

    static Map<String, Object> refuse(String msg) { return fail(-2, msg); }

    private Map<String, Object> call(int funid, Map<String, Object> r) {
        String vnum = str(r.get("vnum"));
        Volunteer me = st.volunteer(vnum);
        Activity act = st.activities.get((int) num(r.get("actid")));
        switch (funid) {
            case 1: return registerAccount(r);
            case 3: return login(r);
            case 4:
                if (me == null) return refuse("未登记的义工");
                return ok("volunteerdata", obj("vnum", me.vnum, "shours", round1(st.hours(me)), "jf", st.points(me), "vstars", st.stars(me)));
            case 5: {
                List<Object> acts = new ArrayList<>();
                List<Activity> all = new ArrayList<>(st.activities.values());
                all.sort(Comparator.comparingInt((Activity a) -> a.actid).reversed());
                for (Activity a : all) if (a.vstatus == 2) acts.add(actInfo(a, me));
                return page(acts, r, "acts");
            }
            case 6: {
                List<Object> run = new ArrayList<>(), done = new ArrayList<>(), not = new ArrayList<>();
                if (me != null) {
                    for (Activity a : st.activities.values()) {
                        if (!a.applies.containsKey(me.vnum)) continue;
                        (a.actstatus == 1 ? run : a.actstatus == 2 ? done : not).add(actInfo(a, me));
                    }
                }
                return ok("newacts", run, "oldacts", done, "notacts", not);
            }
            case 7: {
                if (act == null || (act.vstatus != 2 && !isCreator(act, me))) return refuse("活动不存在");
                Apply ap = me == null ? null : act.applies.get(me.vnum);
                return ok("hasjoin", ap != null ? 1 : 0, "actinfo", actDetail(act, me), "vactdata", vactData(act, me));
            }
            case 8: return signUp(act, me);
            case 9: {
                if (me == null) return refuse("请先登录");
                if (act == null) return refuse("活动不存在");
                for (Comment c : act.comments) if (c.vnum.equals(me.vnum)) return refuse("您已评价过该活动");
                st.comment(act, me.vnum, (int) num(r.get("score")), str(r.get("comment")));
                return ok();
            }
            case 10: {
                if (act == null) return refuse("活动不存在");
                List<Object> cs = new ArrayList<>();
                for (int k = act.comments.size() - 1; k >= 0; k--) {
                    Comment c = act.comments.get(k);
                    Volunteer v = st.volunteer(c.vnum);
                    cs.add(obj("score", c.score, "comment", c.comment, "ctime", c.ctime,
                            "vname", v == null ? "" : str(v.profile.get("vname")), "pic", v == null ? "" : str(v.profile.get("pic"))));
                }
                return page(cs, r, "comments");
            }
            case 12: {
                Map<String, Object> no = creatorOnly(act, me);
                if (no != null) return no;
                if (act.vstatus != 2) return refuse("活动未通过审核");
                if (act.actstatus != 0) return refuse("活动已启动");
                act.actstatus = 1;
                act.starttime = Store.now();
                return ok();
            }
            case 13: case 14: case 16: return scan(funid, act, me, str(r.get("dimencodestr")));
            case 15: {
                if (act == null || me == null || !act.applies.containsKey(me.vnum)) return refuse("您未报名该活动");
                return ok("signoutdimencode", volunteerCode(me.vnum));
            }
            case 17: {
                Map<String, Object> no = creatorOnly(act, me);
                if (no != null) return no;
                if (act.actstatus != 1) return refuse("活动未在进行中");
                act.actstatus = 2;
                act.endtime = Store.now();
                return ok();
            }
            case 18: {
                int have = (int) num(r.get("versioncode")), newest = (int) num(st.app.get("versioncode"));
                if (newest <= have) return ok("hasnew", 0);
                return ok("hasnew", 1, "versionname", str(st.app.get("versionname")), "versioncode", newest,
                        "updatetime", str(st.app.get("updatetime")), "updatelog", str(st.app.get("updatelog")),
                        "utype", (int) num(st.app.get("utype")), "downloadurl", str(st.app.get("downloadurl")));
            }
            case 19: return ok("organizes", st.teams);
            case 21: case 22: case 43: return shops(funid, r);
            case 23: return ok("pearltypes", st.pearlTypes);
            case 24: {
                List<Object> ps = new ArrayList<>();
                for (Map<String, Object> p : st.pearls) {
                    if (num(p.get("typeid")) != num(r.get("typeid"))) continue;
                    List<Object> praises = list(p.get("praises"));
                    ps.add(obj("pearlid", p.get("pearlid"), "name", p.get("name"), "image", p.get("image"),
                            "details", p.get("details"), "contenthtml", p.get("contenthtml"), "praisenum", praises.size(),
                            "flag", me != null && praises.contains(me.vnum)));
                }
                return page(ps, r, "pearls");
            }
            case 26: return refuse("请以 multipart 上传图片 (image, type)");
            case 28: {
                Account a = st.accountByUid(str(r.get("uid")));
                if (a == null) return refuse("用户不存在");
                Map<String, Object> m = ok();
                if (a.vol != null) m.putAll(volunteerInfo(a.vol));
                return m;
            }
            case 29: {
                Account a = st.accountByUid(str(r.get("uid")));
                if (a == null || a.vol == null) return refuse("用户不存在");
                st.setVolunteer(a, r, null);
                return ok();
            }
            case 30: case 50: return saveActivity(funid, act, me, r);
            case 31: {
                if (me == null) return refuse("请先登录");
                for (Map<String, Object> p : st.pearls) {
                    if (num(p.get("pearlid")) != num(r.get("pearlid"))) continue;
                    List<Object> praises = list(p.get("praises"));
                    p.put("praises", praises);
                    praises.remove(me.vnum);
                    if (num(r.get("nice")) == 1) praises.add(me.vnum);
                    return ok("praisenum", praises.size());
                }
                return refuse("内容不存在");
            }
            case 32: {
                List<Object> acts = new ArrayList<>();
                if (me != null) for (Activity a : st.activities.values()) if (a.belong.equals(me.vnum)) acts.add(actInfo(a, me));
                return ok("myacts", acts);
            }
            case 33: {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> i : st.informations) {
                    if (num(i.get("type")) != num(r.get("type"))) continue;
                    if (!str(r.get("resource_type")).isEmpty() && !str(r.get("resource_type")).equals(str(i.get("resource_type")))) continue;
                    if (!str(r.get("service_area")).isEmpty() && !str(r.get("service_area")).equals(str(i.get("service_area")))) continue;
                    out.add(i);
                }
                return ok("informations", out);
            }
            case 34: return page(new ArrayList<Object>(st.tickets), r, "tickets");
            case 35: return exchange(me, r);
            case 36: {
                if (me == null) return refuse("请先登录");
                if (act == null) return refuse("活动不存在");
                if (num(r.get("nice")) == 1) act.likes.add(me.vnum); else act.likes.remove(me.vnum);
                return ok("nice", act.likes.size());
            }
            case 39: {
                if (act == null || me == null) return refuse("活动不存在");
                Apply ap = act.applies.get(me.vnum);
                if (act.flag != 0) return refuse("该活动未开启位置签退");
                if (ap == null || ap.vactstatus != 1) return refuse("您还未签到");
                String[] c = str(r.get("coordinates")).split("#");
                if (act.latitude != null && c.length == 2
                        && distanceKm(num(c[1]), num(c[0]), act.latitude, act.longitude) * 1000 > num(st.settings.getOrDefault("signOutMeters", 200L))) {
                    return refuse("不在签退范围内");
                }
                signOut(ap);
                return ok();
            }
            case 40: {
                Map<String, Object> no = creatorOnly(act, me);
                if (no != null) return no;
                if (act.vstatus != 2 || act.actstatus != 0) return refuse("只能修改已通过审核且未开始的活动");
                Map<String, Object> f = obj("actplace", r.get("actplace"), "actstarttime", r.get("actstarttime"), "actendtime", r.get("actendtime"),
                        "regstime", r.get("regstime"), "regetime", r.get("regetime"), "neednum", str(r.get("neednum")));
                String bad = timeOrder(f);
                if (bad != null) return refuse(bad);
                st.setForm(act, f);
                if (r.containsKey("flag")) act.flag = (int) num(r.get("flag"));
                return ok();
            }
            case 41: {
                if (act == null) return refuse("活动不存在");
                int status = (int) num(r.get("status"));
                List<Object> out = new ArrayList<>();
                for (Apply ap : act.applies.values()) {
                    if (status == 2 && ap.check != 2 || status == 3 && ap.check != 1) continue;
                    Volunteer v = st.volunteer(ap.vnum);
                    Map<String, Object> m = v == null ? obj("vnum", ap.vnum) : volunteerInfo(v);
                    m.putAll(obj("reg_check_status", ap.check, "black", ap.black, "role", ap.role, "vactstatus", ap.vactstatus, "regtime", ap.regtime));
                    out.add(m);
                }
                Map<String, Object> m = page(out, r, "vainfo");
                m.putAll(obj("qd", signedIn(act), "qt", signedOut(act), "pass", act.count(2), "pending", act.count(1)));
                return m;
            }
            case 42: {
                Map<String, Object> no = creatorOnly(act, me);
                if (no != null) return no;
                int check = (int) num(r.get("check"));
                List<Apply> aps = listed(act, str(r.get("shevnum")));
                if (aps == null) return refuse("所选义工未报名该活动");
                if (check == 2) {
                    int adding = 0;
                    for (Apply ap : aps) if (ap.check != 2) adding++;
                    if (act.count(2) + adding > act.neednum()) return refuse("通过人数超过活动需要人数");
                }
                for (Apply ap : aps) {
                    if (check == 1) ap.black = 1;
                    else if (check == 2 || check == -1) ap.check = check;
                    else return fail(-1, "check 只能是 2、-1 或 1");
                }
                return ok();
            }
            case 44: {
                for (Map<String, Object> s : st.shops) {
                    if (num(s.get("id")) != num(r.get("id"))) continue;
                    List<Object> ratings = list(s.get("ratings"));
                    s.put("ratings", ratings);
                    ratings.add((long) num(r.get("score")));
                    return ok("score", score(s));
                }
                return refuse("商家不存在");
            }
            case 49: {
                Map<String, Object> no = creatorOnly(act, me);
                if (no != null) return no;
                List<Apply> aps = listed(act, str(r.get("shevnum")));
                if (aps == null) return refuse("所选义工未报名该活动");
                for (Apply ap : aps) if (ap.check != 2) return refuse("只能设置已通过审核的义工为副队长");
                for (Apply ap : aps) ap.role = 2;
                return ok();
            }
            case 52: {
                if (act == null || !(isCreator(act, me) || isVice(act, me))) return refuse("只有队长或副队长可以上传位置");
                act.latitude = num(r.get("latitude"));
                act.longitude = num(r.get("longitude"));
                return ok();
            }
            case 53: {
                if (act == null) return refuse("活动不存在");
                return act.latitude == null ? ok() : ok("latitude", act.latitude, "longitude", act.longitude);
            }
            case 55: {
                Map<String, Object> no = creatorOnly(act, me);
                if (no != null) return no;
                act.flag = (int) num(r.get("flag"));
                return ok();
            }
            case 57: {
                if (me == null) return refuse("请先登录");
                me.account.dynamic = (int) num(r.get("dynamic"));
                return ok();
            }
            case 101: return registerVolunteer(r);
            case 102: {
                Account a = st.accountByUid(str(r.get("uid")));
                if (a == null) a = st.accountByName(str(r.get("uname")));
                if (a == null) return refuse("用户不存在");
                st.setVolunteer(a, map(r.get("volunteerinfo")), null);
                if (a.vstatus == 0 || a.vstatus == -1) st.setStatus(a, newAccountStatus());
                return loginInfo(a);
            }
            default: return fail(-1, "未知的 funid " + funid);
        }
    }

    // ---------------------------------------------------------------- accounts

    private Map<String, Object> registerAccount(Map<String, Object> r) {
        String uname = str(r.get("uname"));
        if (uname.isEmpty() || str(r.get("password")).isEmpty()) return refuse("用户名和密码不能为空");
        if (st.accountByName(uname) != null) return refuse("用户名已存在");
        Account a = st.addAccount(uname, str(r.get("password")), str(r.get("email")));
        return ok("uid", a.uid, "uname", a.uname);
    }

    private Map<String, Object> login(Map<String, Object> r) {
        Account a = st.accountByName(str(r.get("username")));
        if (a == null || !a.passwordMatches(str(r.get("password")))) return refuse("用户名或密码错误");
        return loginInfo(a);
    }

    private Map<String, Object> registerVolunteer(Map<String, Object> r) {
        String uname = str(r.get("uname")), password = str(r.get("password"));
        Account a = st.accountByUid(str(r.get("uid")));
        if (a == null) {
            Account same = st.accountByName(uname);
            if (same != null && (same.vol != null || !same.password.equals(password))) return refuse("用户名已存在");
            a = same != null ? same : st.addAccount(uname, password, "");
        } else if (a.vol != null) {
            return refuse("该账号已登记义工信息");
        }
        st.setVolunteer(a, r, null);
        st.setStatus(a, newAccountStatus());
        return loginInfo(a);
    }

    private int newAccountStatus() {
        return Boolean.TRUE.equals(st.settings.get("autoApproveAccounts")) ? 2 : 1;
    }

    private Map<String, Object> loginInfo(Account a) {
        Volunteer v = a.vol;
        Map<String, Object> m = ok("vstatus", a.vstatus, "uid", a.uid, "uname", a.uname,
                "authCode", a.approved() ? a.authCode : "", "mobile", a.mobile, "dynamic", a.dynamic);
        if (v != null) {
            m.putAll(obj("vnum", v.vnum, "vdimencode", v.vdimencode, "vname", str(v.profile.get("vname")),
                    "pic", str(v.profile.get("pic")), "idnum", str(v.profile.get("idnum")), "jf", st.points(v)));
        }
        for (int k = 1; k <= 3; k++) {
            m.put("ticket_url_" + k, v == null ? "" : "http://api.example/volunteer/tickets?vnum=" + v.vnum + "&state=" + k);
        }
        return m;
    }

    private Map<String, Object> volunteerInfo(Volunteer v) {
        Map<String, Object> m = obj("vnum", v.vnum);
        m.putAll(v.profile);
        m.putAll(obj("myorganizes", List.of(obj("orgid", v.orgid, "orgname", v.orgname)), "regtime", v.regtime,
                "role", 0, "jf", st.points(v), "vstars", st.stars(v), "shours", round1(st.hours(v)),
                "vactstatus", 0, "reg_check_status", 0, "black", 0));
        return m;
    }

    private Map<String, Object> exchange(Volunteer me, Map<String, Object> r) {
        if (me == null || !me.account.approved()) return refuse("您还未登录，请先登录！");
        for (Map<String, Object> t : st.tickets) {
            if (num(t.get("id")) != num(r.get("id"))) continue;
            int price = (int) num(t.get("expend"));
            if (num(t.get("number")) - num(t.get("usednum")) <= 0) return refuse("该券已兑换完");
            if (st.points(me) < price) return refuse("积分不足");
            me.spentPoints += price;
            t.put("usednum", (long) num(t.get("usednum")) + 1);
            st.ownedTickets.add(obj("vnum", me.vnum, "id", t.get("id"), "state", 1, "time", Store.now()));
            return ok("jf", st.points(me));
        }
        return refuse("券不存在");
    }

    // ---------------------------------------------------------------- activities

    private static boolean isCreator(Activity act, Volunteer me) {
        return act != null && me != null && act.belong.equals(me.vnum);
    }

    private static boolean isVice(Activity act, Volunteer me) {
        Apply ap = me == null ? null : act.applies.get(me.vnum);
        return ap != null && ap.check == 2 && ap.role == 2;
    }

    private static Map<String, Object> creatorOnly(Activity act, Volunteer me) {
        if (act == null) return refuse("活动不存在");
        if (!isCreator(act, me)) return refuse("只有活动发起人可以操作");
        return null;
    }

    /** The applications named in a "v1,v2," list, or null if one of them is not an applicant. */
    private static List<Apply> listed(Activity act, String shevnum) {
        List<Apply> aps = new ArrayList<>();
        for (String v : shevnum.split(",")) {
            if (v.trim().isEmpty()) continue;
            Apply ap = act.applies.get(v.trim());
            if (ap == null) return null;
            aps.add(ap);
        }
        return aps;
    }

    /** 0 registration not open yet, 1 open, 2 closed. */
    private static int regstatus(Activity act) {
        LocalDateTime now = LocalDateTime.now(), from = Store.time(act.text("regstime")), to = Store.time(act.text("regetime"));
        if (from != null && now.isBefore(from)) return 0;
        if (to != null && now.isAfter(to)) return 2;
        return 1;
    }

    private static int signedIn(Activity act) {
        int n = 0;
        for (Apply ap : act.applies.values()) if (ap.vactstatus >= 1) n++;
        return n;
    }

    private static int signedOut(Activity act) {
        int n = 0;
        for (Apply ap : act.applies.values()) if (ap.vactstatus == 2) n++;
        return n;
    }

    private static boolean commented(Activity act, Volunteer me) {
        if (me != null) for (Comment c : act.comments) if (c.vnum.equals(me.vnum)) return true;
        return false;
    }

    private static int totalScore(Activity act) {
        int t = 0;
        for (Comment c : act.comments) t += c.score;
        return t;
    }

    private Map<String, Object> actInfo(Activity a, Volunteer me) {
        Apply ap = me == null ? null : a.applies.get(me.vnum);
        return obj("actid", a.actid, "actname", a.text("actname"), "acttime", a.text("actstarttime"),
                "actstarttime", a.text("actstarttime"), "actpic", a.text("actpic"), "actdetails", a.text("actdetails"),
                "nice", a.likes.size(), "flag", me != null && a.likes.contains(me.vnum) ? 1 : 0, "vstatus", a.vstatus,
                "reg_check_status", ap == null ? 0 : ap.check, "alreadycomment", commented(a, me) ? 1 : 0,
                "regtime", ap == null ? "" : ap.regtime, "actstatus", a.actstatus, "pass", a.count(2),
                "starttime", a.starttime, "scoreusernum", a.comments.size(), "enter", ap == null ? 0 : 1,
                "regstatus", regstatus(a), "belong", a.belong);
    }

    private Map<String, Object> actDetail(Activity a, Volunteer me) {
        Apply ap = me == null ? null : a.applies.get(me.vnum);
        Volunteer captain = st.volunteer(a.belong);
        Map<String, Object> m = obj("actid", a.actid);
        m.putAll(a.form);
        m.putAll(obj("belong", a.belong, "vstatus", a.vstatus, "actstatus", a.actstatus, "enter", ap == null ? 0 : 1,
                "reg_check_status", ap == null ? 0 : ap.check, "regstatus", regstatus(a), "currentregnum", a.applies.size(),
                "pass", a.count(2), "pending", a.count(1), "qd", signedIn(a), "qt", signedOut(a), "flag", a.flag,
                "comm", commented(a, me) ? 1 : 0, "totalscore", totalScore(a), "scoreusernum", a.comments.size(),
                "captainname", captain == null ? "" : str(captain.profile.get("vname")),
                "captainphone", captain == null ? "" : str(captain.profile.get("telephone")),
                "starttime", a.starttime, "endtime", a.endtime, "registration", a.count(2) >= a.neednum() ? 1 : 0,
                "needpos", 0, "actcity", "", "weburl", "", "actdimencode", "nhva#{\"t\":2,\"v\":\"" + a.actid + "\"}",
                "nice", a.likes.size(), "flagnice", me != null && a.likes.contains(me.vnum) ? 1 : 0));
        if (a.latitude != null) m.putAll(obj("latitude", a.latitude, "longitude", a.longitude));
        return m;
    }

    private Map<String, Object> vactData(Activity a, Volunteer me) {
        Apply ap = me == null ? null : a.applies.get(me.vnum);
        Comment mine = null;
        if (me != null) for (Comment c : a.comments) if (c.vnum.equals(me.vnum)) mine = c;
        boolean creator = isCreator(a, me);
        long ctime = mine == null ? 0 : Store.time(mine.ctime).atZone(java.time.ZoneId.systemDefault()).toEpochSecond();
        return obj("role", ap == null ? 0 : ap.role, "vactstatus", ap == null ? 0 : ap.vactstatus,
                "vactions", obj("startact", creator && a.actstatus > 0 ? 1 : 0, "signin", ap != null && ap.vactstatus >= 1 ? 1 : 0,
                        "empower", ap != null && ap.role == 2 ? 1 : 0, "viewsignoutdimencode", ap != null && ap.vactstatus == 1 ? 1 : 0,
                        "signout", ap != null && ap.vactstatus == 2 ? 1 : 0, "endact", creator && a.actstatus == 2 ? 1 : 0,
                        "score", mine == null ? 0 : mine.score, "comment", mine == null ? "" : mine.comment, "ctime", ctime,
                        "vname", me == null ? "" : str(me.profile.get("vname"))));
    }

    private Map<String, Object> signUp(Activity act, Volunteer me) {
        if (me == null) return refuse("游客不能报名，请先登录");
        if (!me.account.approved()) return refuse("您的账号未通过审核，不能报名");
        if (act == null || act.vstatus != 2) return refuse("活动不存在");
        if (isCreator(act, me)) return refuse("不能报名自己发起的活动");
        Apply had = act.applies.get(me.vnum);
        if (had != null) return refuse(had.black == 1 ? "您已被该活动列入黑名单" : "您已报名该活动");
        if (act.actstatus != 0) return refuse("活动已开始，不能报名");
        int reg = regstatus(act);
        if (reg == 0) return refuse("报名未开始");
        if (reg == 2) return refuse("报名已截止");
        if (act.count(2) >= act.neednum()) return refuse("报名人数已满");
        String sex = act.text("sexlimit"), mine = (int) num(me.profile.get("sex")) == 1 ? "男" : (int) num(me.profile.get("sex")) == 2 ? "女" : "";
        if ((sex.equals("男") || sex.equals("女")) && !sex.equals(mine)) return refuse("该活动仅限" + sex + "性报名");
        st.apply(act, me.vnum);
        return ok();
    }

    /** 13 sign in, 14 make vice captain, 16 sign out: by scanning the member's QR code. */
    private Map<String, Object> scan(int funid, Activity act, Volunteer me, String code) {
        if (act == null) return refuse("活动不存在");
        if (!(isCreator(act, me) || funid != 14 && isVice(act, me))) return refuse("只有队长或副队长可以扫码");
        String vnum = scannedVnum(code);
        Apply ap = vnum == null ? null : act.applies.get(vnum);
        if (vnum == null) return refuse("无效的二维码");
        if (ap == null || ap.check != 2 || ap.black == 1) return refuse("该义工未通过本活动的审核");
        if (funid == 14) {
            ap.role = 2;
            return ok();
        }
        if (act.actstatus != 1) return refuse("活动未在进行中");
        if (funid == 13) {
            if (ap.vactstatus != 0) return refuse("该义工已签到");
            ap.vactstatus = 1;
            ap.signin = Store.now();
            return ok("vnum", vnum);
        }
        if (ap.vactstatus != 1) return refuse(ap.vactstatus == 0 ? "该义工还未签到" : "该义工已签退");
        signOut(ap);
        return ok("vnum", vnum);
    }

    private void signOut(Apply ap) {
        ap.vactstatus = 2;
        ap.signout = Store.now();
        ap.hours = Duration.between(Store.time(ap.signin), Store.time(ap.signout)).toMinutes() / 60.0;
        ap.points = (int) Math.round(ap.hours * num(st.settings.getOrDefault("pointsPerHour", 10L)));
    }

    static String volunteerCode(String vnum) { return "nhva#{\"t\":1,\"v\":\"" + vnum + "\"}"; }

    /** The vnum in a scanned volunteer code nhva#{"t":1,"v":"<vnum>"}, or null. */
    static String scannedVnum(String code) {
        int hash = code.indexOf('#');
        if (!code.startsWith("nhva#")) return null;
        try {
            Map<String, Object> m = Json.parseObject(code.substring(hash + 1));
            return num(m.get("t")) == 1 ? str(m.get("v")) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** 30 creates an activity; 50 rewrites one that is still waiting for (or failed) its audit. */
    private Map<String, Object> saveActivity(int funid, Activity act, Volunteer me, Map<String, Object> r) {
        if (me == null || !me.account.approved()) return refuse("您的账号未通过审核，不能发起活动");
        if (str(r.get("actname")).isEmpty()) return refuse("活动名称不能为空");
        String bad = timeOrder(r);
        if (bad != null) return refuse(bad);
        int audit = Boolean.TRUE.equals(st.settings.get("autoApproveActivities")) ? 2 : 1;
        if (funid == 30) {
            Activity a = st.addActivity(me.vnum, r);
            a.vstatus = audit;
            return ok("actid", a.actid);
        }
        Map<String, Object> no = creatorOnly(act, me);
        if (no != null) return no;
        if (act.vstatus == 2) return refuse("活动已通过审核，不能再修改全部信息");
        st.setForm(act, r);
        act.vstatus = audit;
        return ok("actid", act.actid);
    }

    /** The order the app checks: start <= end, registration start <= its end <= activity start. */
    private static String timeOrder(Map<String, Object> f) {
        LocalDateTime s = Store.time(str(f.get("actstarttime"))), e = Store.time(str(f.get("actendtime"))),
                rs = Store.time(str(f.get("regstime"))), re = Store.time(str(f.get("regetime")));
        if (s == null || e == null || rs == null || re == null) return "时间格式不对";
        if (e.isBefore(s)) return "活动结束时间不能早于活动开始时间";
        if (re.isBefore(rs)) return "报名截止时间不能早于报名开始时间";
        if (s.isBefore(re)) return "活动开始时间不能早于报名截止时间";
        return null;
    }

    // ---------------------------------------------------------------- shops

    private Map<String, Object> shops(int funid, Map<String, Object> r) {
        List<Map<String, Object>> found = new ArrayList<>();
        double lng = num(r.get("longitude")), lat = num(r.get("latitude"));
        for (Map<String, Object> s : st.shops) {
            if (funid == 43 && !str(s.get("name")).contains(str(r.get("name")))) continue;
            if (funid != 43 && num(r.get("typeid")) != 0 && num(s.get("typeid")) != num(r.get("typeid"))) continue;
            Map<String, Object> m = obj("id", s.get("id"), "name", s.get("name"), "pic", s.get("pic"), "address", s.get("address"),
                    "phonenum", s.get("phonenum"), "sellinginfo", s.get("sellinginfo"), "details", s.get("details"),
                    "longitude", num(s.get("longitude")), "latitude", num(s.get("latitude")), "score", score(s), "typeid", s.get("typeid"));
            if (funid == 22) m.put("distance", Math.round(distanceKm(lat, lng, num(s.get("latitude")), num(s.get("longitude"))) * 100) / 100.0);
            found.add(m);
        }
        if (funid != 22) return page(new ArrayList<Object>(found), r, "dealers");
        found.sort(Comparator.comparingDouble(m -> num(m.get("distance"))));
        return ok("dealers", found.subList(0, Math.min(found.size(), (int) num(st.settings.getOrDefault("nearShops", 20L)))));
    }

    private static int score(Map<String, Object> shop) {
        List<Object> ratings = list(shop.get("ratings"));
        double t = 0;
        for (Object o : ratings) t += num(o);
        return ratings.isEmpty() ? 0 : (int) Math.round(t / ratings.size());
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    // ---------------------------------------------------------------- paging, uploads

    /** One page of items (pageid 1-based) with pages and pageid; a page past the end is empty. */
    private Map<String, Object> page(List<Object> items, Map<String, Object> r, String key) {
        int size = (int) num(st.settings.getOrDefault("pageSize", 10L));
        int pages = Math.max(1, (items.size() + size - 1) / size), pageid = Math.max(1, (int) num(r.get("pageid")));
        int from = Math.min(items.size(), (pageid - 1) * size);
        return ok("pages", pages, "pageid", pageid, key, new ArrayList<>(items.subList(from, Math.min(items.size(), from + size))));
    }

    /** funid 26 as multipart (image, type 1 activity picture / 2 head picture): stores it, answers picurl. */
    public Map<String, Object> upload(byte[] image, String fileName, int type) {
        if (image == null || image.length == 0) return refuse("没有收到图片");
        String ext = fileName != null && fileName.lastIndexOf('.') > 0 ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase() : ".jpg";
        String path = (type == 2 ? "head/" : "act/") + md5(image) + ext;
        synchronized (st) { st.files.put(path, image); }
        return ok("picurl", path);
    }

    static String md5(byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static double round1(double d) { return Math.round(d * 10) / 10.0; }
}

// Part of the replacement server (see Main): the one in-memory store every service of the server
// answers from, seeded from a data file (seed.json beside the server).
package server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lock the store (synchronized (store) {...}) while reading or changing it.
 *
 * Accounts are shared with the messaging side: the volunteer login (funid 3) hands out authCode,
 * which the app then uses as the messaging password; the IM user id is the account's imId and a
 * messaging login gives it a sessionKey. The IM side (profile,
 * privacy, friends, collections, blacklist, groups, departments) is kept here too, for the IM HTTP
 * API (ImApi) and the data channel (AgentCommands).
 */
public final class Store {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An account: a login, and the volunteer record once the user has filled it in. */
    public static final class Account {
        public String uid, uname, password, email = "", mobile = "";
        /** 0 no volunteer data, 1 waiting for audit, 2 approved, -1 incomplete, -2 blacklisted, -3 as 2. */
        public int vstatus;
        /** Messaging password, issued on approval ("" before). */
        public String authCode = "";
        public int dynamic = 1;
        /** The IM user id; sessionKey is set by a messaging login. */
        public long imId;
        public String sessionKey;
        public Volunteer vol;
        /** The IM profile (data channel update_nick, update_signature; updateIcon: a path under the IM API). */
        public String nickName = "", signature = "", icon = "";
        /** Privacy switches as the app keeps them: isFind and isView 0 open, isVerify 1 open. */
        public int isFind, isVerify = 1, isView;
        /** Friends and collected users (IM ids), the groups joined (group ids); removals are kept. */
        public final Links friends = new Links(), collections = new Links(), groups = new Links();
        public final Set<Long> blacklist = new LinkedHashSet<>();
        /** A temporary password (forgotpwd), valid until tempUntil (ms). */
        public String tempPassword = "";
        public long tempUntil;
        /** The code sent to a mobile number being bound (sendverifycode_mobile). */
        public Code bindCode;
        /** What the user added through data collection (messaging cmd 121), in the order added. */
        public final List<String> dataCollection = new ArrayList<>();

        public boolean approved() { return vstatus == 2 || vstatus == -3; }

        /** What the volunteer login (funid 3) accepts: the password, or a temporary one still valid. */
        public boolean passwordMatches(String p) {
            return password.equals(p) || !tempPassword.isEmpty() && tempPassword.equals(p) && System.currentTimeMillis() < tempUntil;
        }
    }

    /**
     * A list kept for the IM HTTP API's incremental replies: the present ids with the time each
     * was added, and the removed ones with the time of removal (tombstones).
     */
    public static final class Links {
        public final Map<Long, Long> present = new LinkedHashMap<>(), removed = new LinkedHashMap<>();

        public void add(long id) {
            present.put(id, tick());
            removed.remove(id);
        }

        public boolean remove(long id) {
            if (present.remove(id) == null) return false;
            removed.put(id, tick());
            return true;
        }

        public boolean has(long id) { return present.containsKey(id); }

        /** The ids removed after time t (none for t = 0: a first request gets the full list). */
        public List<Long> removedSince(long t) {
            List<Long> out = new ArrayList<>();
            if (t > 0) for (Map.Entry<Long, Long> e : removed.entrySet()) if (e.getValue() > t) out.add(e.getKey());
            return out;
        }
    }

    /** A code sent by SMS, for a phone, valid until a time (ms). */
    public static final class Code {
        public final String phone, code;
        public final long until;

        Code(String phone, String code, long until) {
            this.phone = phone;
            this.code = code;
            this.until = until;
        }

        public boolean matches(String phone, String code) {
            return this.phone.equals(phone) && this.code.equals(code) && System.currentTimeMillis() < until;
        }
    }

    /** A department of the organisation (getPowerStruct): a tree by did/pid; orgid ties it to a volunteer team. */
    public static final class Department {
        public int did, pid, orgid;
        public String depName;
        /** The id its announcements come from (above 20000000). */
        public long txId;
    }

    /** An IM group: type 1 group chat, 2 work group; members by IM id, removals kept. */
    public static final class Group {
        public int groupId, type = 1;
        public String name = "", img = "", note = "", url = "", twoCode = "";
        public long creator;
        public final Links members = new Links();
    }

    /** A volunteer record: profile fields as the app sends them, plus what the server keeps. */
    public static final class Volunteer {
        public String vnum, regtime, vdimencode;
        public final Map<String, Object> profile = new LinkedHashMap<>();
        public int orgid;
        public String orgname = "";
        /** Hours and points brought in by the seed; what is earned or spent here is added to them. */
        public double seedHours;
        public int seedPoints, spentPoints;
        public Account account;
    }

    /** One volunteer's application to an activity. */
    public static final class Apply {
        public String vnum, regtime, signin = "", signout = "";
        /** 1 pending, 2 approved, -1 rejected. */
        public int check = 1;
        public int black, role = 1;
        /** 0 registered, 1 signed in, 2 signed in and out. */
        public int vactstatus;
        public double hours;
        public int points;
    }

    public static final class Comment {
        public String vnum, comment, ctime;
        public int score;
    }

    public static final class Activity {
        public int actid;
        public String belong, created;
        /** The form fields the creator sends (funids 30, 40, 50). */
        public final Map<String, Object> form = new LinkedHashMap<>();
        /** Audit: 1 pending, 2 approved, -1 rejected. */
        public int vstatus = 1;
        /** 0 not started, 1 running, 2 ended. */
        public int actstatus;
        public String starttime = "", endtime = "";
        /** Location sign-out: 0 on, 1 off. */
        public int flag = 1;
        public Double latitude, longitude;
        public final Set<String> likes = new LinkedHashSet<>();
        public final List<Comment> comments = new ArrayList<>();
        public final Map<String, Apply> applies = new LinkedHashMap<>();

        public String text(String key) {
            Object v = form.get(key);
            return v == null ? "" : v.toString();
        }

        public int neednum() {
            try { return Integer.parseInt(text("neednum").trim()); } catch (NumberFormatException e) { return 0; }
        }

        public int count(int check) {
            int n = 0;
            for (Apply a : applies.values()) if (a.check == check) n++;
            return n;
        }
    }

    public final Map<String, Object> settings = new LinkedHashMap<>();
    public final List<Account> accounts = new ArrayList<>();
    public final List<Map<String, Object>> teams = new ArrayList<>();
    public final Map<Integer, Activity> activities = new LinkedHashMap<>();
    public final List<Map<String, Object>> shops = new ArrayList<>();
    public final List<Map<String, Object>> pearlTypes = new ArrayList<>();
    public final List<Map<String, Object>> pearls = new ArrayList<>();
    public final List<Map<String, Object>> informations = new ArrayList<>();
    public final List<Map<String, Object>> tickets = new ArrayList<>();
    /** Tickets bought with points: vnum, ticket id, state (1 available, 2 used, 3 invalid), time. */
    public final List<Map<String, Object>> ownedTickets = new ArrayList<>();
    public Map<String, Object> app = new LinkedHashMap<>();
    /** Served files by path under the upload directory, e.g. "act/1.png". */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    public final List<Department> departments = new ArrayList<>();
    public final Map<Integer, Group> groups = new LinkedHashMap<>();
    /** Feedback sent from the app (sendFeedBack): IM id, content, time. */
    public final List<Map<String, Object>> feedback = new ArrayList<>();
    /** Codes sent for the forgotten-password steps (sendCode, veriFy, repass), by phone. */
    public final Map<String, Code> phoneCodes = new LinkedHashMap<>();
    /** Every SMS "sent" (stand-in for the SMS service): "phone: text"; each is also written to the log. */
    public final List<String> smsSent = new ArrayList<>();

    private long nextUid = 1000, nextVnum = 10001;
    private int nextActid = 1, nextGroupId = 1;
    private static long lastTick;

    // ---------------------------------------------------------------- seed

    @SuppressWarnings("unchecked")
    public static Store load(Path seed) throws Exception {
        Store st = new Store();
        Map<String, Object> s = Json.parseObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
        st.settings.putAll(map(s.get("settings")));
        for (Object o : list(s.get("teams"))) st.teams.add(map(o));
        for (Object o : list(s.get("accounts"))) {
            Map<String, Object> a = map(o);
            Account acc = st.addAccount(str(a.get("uname")), str(a.get("password")), str(a.get("email")));
            acc.mobile = str(a.get("mobile"));
            if (a.get("volunteer") != null) {
                Map<String, Object> v = map(a.get("volunteer"));
                Volunteer vol = st.setVolunteer(acc, v, str(v.get("vnum")));
                vol.seedHours = num(v.get("shours"));
                vol.seedPoints = (int) num(v.get("jf"));
            }
            st.setStatus(acc, (int) num(a.get("vstatus")));
        }
        for (Object o : list(s.get("activities"))) {
            Map<String, Object> a = map(o);
            Activity act = st.addActivity(str(a.get("belong")), st.times(a));
            act.vstatus = (int) num(a.getOrDefault("vstatus", 2L));
            act.actstatus = (int) num(a.get("actstatus"));
            act.flag = (int) num(a.getOrDefault("flag", 1L));
            if (act.actstatus > 0) act.starttime = act.text("actstarttime");
            if (act.actstatus > 1) act.endtime = act.text("actendtime");
            if (a.get("latitude") != null) {
                act.latitude = num(a.get("latitude"));
                act.longitude = num(a.get("longitude"));
            }
            for (Object l : list(a.get("likes"))) act.likes.add(str(l));
            for (Object p : list(a.get("applicants"))) {
                Map<String, Object> m = map(p);
                Apply ap = st.apply(act, str(m.get("vnum")));
                ap.check = (int) num(m.getOrDefault("check", 1L));
                ap.role = (int) num(m.getOrDefault("role", 1L));
            }
            for (Object c : list(a.get("comments"))) {
                Map<String, Object> m = map(c);
                st.comment(act, str(m.get("vnum")), (int) num(m.get("score")), str(m.get("comment")));
            }
        }
        for (Object o : list(s.get("shops"))) st.shops.add(map(o));
        for (Object o : list(s.get("pearltypes"))) st.pearlTypes.add(map(o));
        for (Object o : list(s.get("pearls"))) st.pearls.add(map(o));
        for (Object o : list(s.get("informations"))) st.informations.add(map(o));
        for (Object o : list(s.get("tickets"))) st.tickets.add(map(o));
        if (s.get("app") != null) st.app = map(s.get("app"));
        for (Object o : list(s.get("departments"))) {
            Map<String, Object> m = map(o);
            Department d = new Department();
            d.did = (int) num(m.get("did"));
            d.pid = (int) num(m.get("pid"));
            d.orgid = (int) num(m.get("orgid"));
            d.depName = str(m.get("depName"));
            d.txId = DEPARTMENT_TXID + d.did;
            st.departments.add(d);
        }
        for (Object o : list(s.get("friends"))) {
            List<Object> pair = list(o);
            st.befriend(st.accountByName(str(pair.get(0))), st.accountByName(str(pair.get(1))));
        }
        for (Object o : list(s.get("groups"))) {
            Map<String, Object> m = map(o);
            Group g = st.addGroup(str(m.get("name")), st.accountByName(str(m.get("creator"))).imId, (int) num(m.getOrDefault("type", 1L)));
            g.twoCode = str(m.get("twoCode"));
            for (Object u : list(m.get("members"))) st.join(g, st.accountByName(str(u)));
        }
        for (Map.Entry<String, Object> e : map(s.get("images")).entrySet()) {
            st.files.put(e.getKey(), Images.solidPng(48, 48, Integer.parseInt(str(e.getValue()), 16)));
        }
        return st;
    }

    /** The form fields of a seeded activity; times may be "+N HH:mm" (N days from today). */
    private Map<String, Object> times(Map<String, Object> a) {
        Map<String, Object> f = new LinkedHashMap<>(a);
        for (String k : new String[] {"regstime", "regetime", "actstarttime", "actendtime"}) {
            String v = str(f.get(k));
            if (v.startsWith("+") || v.startsWith("-")) {
                String[] p = v.substring(v.startsWith("+") ? 1 : 0).split(" ");
                f.put(k, LocalDate.now().plusDays(Long.parseLong(p[0])).atTime(LocalTime.parse(p[1])).format(TIME));
            }
        }
        return f;
    }

    // ---------------------------------------------------------------- accounts

    public Account addAccount(String uname, String password, String email) {
        Account a = new Account();
        a.uid = String.valueOf(nextUid++);
        a.imId = Long.parseLong(a.uid);
        a.uname = uname;
        a.password = password;
        a.email = email == null ? "" : email;
        accounts.add(a);
        return a;
    }

    public Account accountByName(String uname) {
        for (Account a : accounts) if (a.uname.equals(uname)) return a;
        return null;
    }

    public Account accountByUid(String uid) {
        for (Account a : accounts) if (a.uid.equals(uid)) return a;
        return null;
    }

    public Account accountByImId(long imId) {
        for (Account a : accounts) if (a.imId == imId) return a;
        return null;
    }

    /** The account of an IM HTTP request (id + sessionKey), or null. */
    public Account accountBySession(long imId, String sessionKey) {
        Account a = accountByImId(imId);
        return a != null && a.sessionKey != null && a.sessionKey.equals(sessionKey) ? a : null;
    }

    /** A messaging login: the password is the authCode of an approved account. Gives a new sessionKey. */
    public Account messagingLogin(String uname, String authCode) {
        Account a = accountByName(uname);
        if (a == null || !a.approved() || a.authCode.isEmpty() || !a.authCode.equals(authCode)) return null;
        a.sessionKey = token();
        return a;
    }

    public Account accountByMobile(String mobile) {
        for (Account a : accounts) if (!mobile.isEmpty() && a.mobile.equals(mobile)) return a;
        return null;
    }

    /** The volunteer with this vnum, or null: "0", "visitor" and unknown numbers are anonymous. */
    public Volunteer volunteer(String vnum) {
        if (vnum == null) return null;
        for (Account a : accounts) if (a.vol != null && a.vol.vnum.equals(vnum)) return a.vol;
        return null;
    }

    /** Sets an account's status; approval issues the messaging password (authCode). */
    public void setStatus(Account a, int vstatus) {
        a.vstatus = vstatus;
        if (a.approved() && a.authCode.isEmpty()) a.authCode = token();
    }

    /** Creates or updates the volunteer record of an account from the app's fields. */
    public Volunteer setVolunteer(Account a, Map<String, Object> fields, String vnum) {
        Volunteer v = a.vol;
        if (v == null) {
            v = new Volunteer();
            v.account = a;
            if (vnum == null || vnum.isEmpty()) vnum = String.valueOf(nextVnum);
            nextVnum = Math.max(nextVnum, parseLong(vnum) + 1);
            v.vnum = vnum;
            v.regtime = now();
            v.vdimencode = "qr/" + vnum + ".png";
            files.put(v.vdimencode, Images.qrPng("nhva#{\"t\":1,\"v\":\"" + vnum + "\"}"));
            a.vol = v;
        }
        for (String k : new String[] {"vname", "idnum", "address", "telephone", "email", "pic", "sex", "birth", "edu",
                "servicetype", "service", "workname", "urgent_contact", "urgent_contact_phone", "sk"}) {
            if (fields.containsKey(k)) v.profile.put(k, fields.get(k));
        }
        List<Object> orgs = list(fields.get("organizes"));
        if (!orgs.isEmpty()) {
            Map<String, Object> o = map(orgs.get(0));
            v.orgid = (int) num(o.get("orgid"));
            v.orgname = str(o.get("orgname"));
        } else if (fields.get("orgid") != null) {
            v.orgid = (int) num(fields.get("orgid"));
            for (Map<String, Object> t : teams) if (num(t.get("orgid")) == v.orgid) v.orgname = str(t.get("orgname"));
        }
        return v;
    }

    /** Hours served: the seed's plus each signed-out application's. */
    public double hours(Volunteer v) {
        double h = v.seedHours;
        for (Activity act : activities.values()) {
            Apply ap = act.applies.get(v.vnum);
            if (ap != null) h += ap.hours;
        }
        return h;
    }

    /** Points balance: the seed's, plus earned, less spent on tickets. */
    public int points(Volunteer v) {
        int p = v.seedPoints - v.spentPoints;
        for (Activity act : activities.values()) {
            Apply ap = act.applies.get(v.vnum);
            if (ap != null) p += ap.points;
        }
        return p;
    }

    /** Star level 0-5 from hours served (setting hoursPerStar). */
    public int stars(Volunteer v) {
        return (int) Math.min(5, hours(v) / num(settings.getOrDefault("hoursPerStar", 20L)));
    }

    // ---------------------------------------------------------------- activities

    public Activity addActivity(String belong, Map<String, Object> fields) {
        Activity act = new Activity();
        act.actid = nextActid++;
        act.belong = belong;
        act.created = now();
        setForm(act, fields);
        activities.put(act.actid, act);
        return act;
    }

    public void setForm(Activity act, Map<String, Object> fields) {
        for (String k : new String[] {"acttype", "actname", "actarea", "actplace", "regstime", "regetime",
                "actstarttime", "actendtime", "actpic", "online", "sexlimit", "neednum", "cost", "limitjoin", "actdetails"}) {
            if (!fields.containsKey(k)) continue;
            Object v = fields.get(k);
            if (k.endsWith("time") && v != null) v = fullTime(v.toString());
            act.form.put(k, v);
        }
    }

    public Apply apply(Activity act, String vnum) {
        Apply ap = new Apply();
        ap.vnum = vnum;
        ap.regtime = now();
        act.applies.put(vnum, ap);
        return ap;
    }

    public Comment comment(Activity act, String vnum, int score, String text) {
        Comment c = new Comment();
        c.vnum = vnum;
        c.score = score;
        c.comment = text;
        c.ctime = now();
        act.comments.add(c);
        return c;
    }

    // ---------------------------------------------------------------- IM: friends, groups, departments

    /** Departments' announcement ids are this plus did. */
    public static final long DEPARTMENT_TXID = 21000000L;

    public void befriend(Account a, Account b) {
        a.friends.add(b.imId);
        b.friends.add(a.imId);
    }

    public void unfriend(Account a, Account b) {
        a.friends.remove(b.imId);
        b.friends.remove(a.imId);
    }

    public Group addGroup(String name, long creator, int type) {
        Group g = new Group();
        g.groupId = nextGroupId++;
        g.name = name;
        g.creator = creator;
        g.type = type;
        groups.put(g.groupId, g);
        join(g, accountByImId(creator));
        return g;
    }

    public void join(Group g, Account a) {
        if (a == null) return;
        g.members.add(a.imId);
        a.groups.add(g.groupId);
    }

    public void leave(Group g, Account a) {
        if (a == null) return;
        g.members.remove(a.imId);
        a.groups.remove(g.groupId);
    }

    public void deleteGroup(Group g) {
        for (Long m : new ArrayList<>(g.members.present.keySet())) leave(g, accountByImId(m));
        groups.remove(g.groupId);
    }

    /** The department an account belongs to: the one tied to its volunteer team, or null. */
    public Department department(Account a) {
        if (a.vol == null) return null;
        for (Department d : departments) if (d.orgid != 0 && d.orgid == a.vol.orgid) return d;
        return null;
    }

    public Department departmentByDid(long did) {
        for (Department d : departments) if (d.did == did) return d;
        return null;
    }

    /** Whether department d is top or lies below it. */
    public boolean within(Department d, Department top) {
        for (Department x = d; x != null; x = x.pid == x.did ? null : departmentByDid(x.pid)) {
            if (x == top) return true;
        }
        return false;
    }

    /** Stand-in for the SMS service: the text goes to the server's log (and smsSent). */
    public void sms(String phone, String text) {
        smsSent.add(phone + ": " + text);
        System.out.println("SMS to " + phone + ": " + text);
    }

    /** A random code of six digits. */
    public static String digits() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    /** The server clock for incremental lists, in ms; each call is later than the one before. */
    public static synchronized long tick() {
        lastTick = Math.max(System.currentTimeMillis(), lastTick + 1);
        return lastTick;
    }

    // ---------------------------------------------------------------- helpers

    public static String now() { return LocalDateTime.now().format(TIME); }

    /** "yyyy-MM-dd HH:mm" (as the app sends) becomes "yyyy-MM-dd HH:mm:ss". */
    public static String fullTime(String t) {
        t = t.trim().replace('/', '-');
        return t.length() == 16 ? t + ":00" : t;
    }

    public static LocalDateTime time(String t) {
        try { return LocalDateTime.parse(fullTime(t), TIME); } catch (RuntimeException e) { return null; }
    }

    public static String token() {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < 16; k++) b.append(Integer.toHexString(RANDOM.nextInt(16)));
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    public static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    public static String str(Object o) { return o == null ? "" : o.toString(); }

    public static double num(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try { return Double.parseDouble(str(o).trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static long parseLong(String s) {
        try { return Long.parseLong(s); } catch (NumberFormatException e) { return 0; }
    }
}

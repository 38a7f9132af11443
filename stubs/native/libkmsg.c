/*
 * Stand-in for the maker's native client library libkmsg, which can't be had here. Written from its
 * Java callers (cn.zenlatra.kmsg.netcall.NetAdapter, NDKWriter and NativeMsgNotify): it carries each
 * command of the Java side to the messaging server (stubs/server, server.MessagingServer) over TCP and
 * calls NativeMsgNotify back with the codes and arguments the Java side handles.
 *
 * Wire format (shared with MessagingServer): one line per command, "VERB key=value key=value\n", each
 * value UTF-8, percent-encoded. The server's address is "host:port" from the system property
 * kmsg.server, else the environment variable KMSG_SERVER, else NetConfig.getServerAddress().
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <poll.h>
#include <time.h>
#include <unistd.h>
#include <netdb.h>
#include <sys/socket.h>
#include <netinet/in.h>
#include <netinet/tcp.h>

/* ---------------------------------------------------------------- strings */

typedef struct { char *p; size_t n, cap; } sbuf;

static void sb_add(sbuf *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (b->n + n + 1 > cap) cap *= 2;
        b->p = realloc(b->p, cap);
        b->cap = cap;
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
}
static void sb_str(sbuf *b, const char *s) { sb_add(b, s, strlen(s)); }

/* appends " key=value" with the value percent-encoded; a NULL value is left out */
static void sb_kv(sbuf *b, const char *key, const char *val) {
    static const char hex[] = "0123456789ABCDEF";
    if (!val) return;
    sb_str(b, " ");
    sb_str(b, key);
    sb_str(b, "=");
    for (const unsigned char *s = (const unsigned char *)val; *s; s++) {
        char c = (char)*s;
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
            c == '-' || c == '_' || c == '.' || c == '~') {
            sb_add(b, &c, 1);
        } else {
            char e[3] = {'%', hex[*s >> 4], hex[*s & 15]};
            sb_add(b, e, 3);
        }
    }
}
static void sb_kvl(sbuf *b, const char *key, long long v) {
    char t[32];
    snprintf(t, sizeof t, "%lld", v);
    sb_kv(b, key, t);
}

static int unhex(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* one received line split into its verb and key/value pairs (values decoded, in place) */
#define MAXKV 24
typedef struct { char *verb; int n; char *k[MAXKV]; char *v[MAXKV]; } msgline;

static void parse_line(char *s, msgline *m) {
    m->n = 0;
    m->verb = strsep(&s, " ");
    char *tok;
    while (s && (tok = strsep(&s, " ")) != NULL) {
        char *eq = strchr(tok, '=');
        if (!eq || m->n == MAXKV) continue;
        *eq = 0;
        char *v = eq + 1, *o = v;
        for (char *i = v; *i; i++) {
            if (*i == '%' && unhex(i[1]) >= 0 && unhex(i[2]) >= 0) {
                *o++ = (char)(unhex(i[1]) * 16 + unhex(i[2]));
                i += 2;
            } else {
                *o++ = *i;
            }
        }
        *o = 0;
        m->k[m->n] = tok;
        m->v[m->n++] = v;
    }
}
static const char *get(const msgline *m, const char *key) {
    for (int i = 0; i < m->n; i++)
        if (strcmp(m->k[i], key) == 0) return m->v[i];
    return NULL;
}
static long long getl(const msgline *m, const char *key) {
    const char *v = get(m, key);
    return v ? strtoll(v, NULL, 10) : 0;
}

/* Java strings travel as real UTF-8 (JNI's own UTF is modified UTF-8, wrong for characters beyond
 * the BMP), so convert from and to UTF-16 here. */
static char *jstr_utf8(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *c = (*env)->GetStringChars(env, s, NULL);
    char *out = malloc((size_t)n * 3 + 1), *o = out;
    for (jsize i = 0; i < n; i++) {
        uint32_t cp = c[i];
        if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000) {
            cp = 0x10000 + ((cp - 0xD800) << 10) + (c[i + 1] - 0xDC00);
            i++;
        }
        if (cp < 0x80) *o++ = (char)cp;
        else if (cp < 0x800) { *o++ = (char)(0xC0 | cp >> 6); *o++ = (char)(0x80 | (cp & 63)); }
        else if (cp < 0x10000) {
            *o++ = (char)(0xE0 | cp >> 12); *o++ = (char)(0x80 | ((cp >> 6) & 63)); *o++ = (char)(0x80 | (cp & 63));
        } else {
            *o++ = (char)(0xF0 | cp >> 18); *o++ = (char)(0x80 | ((cp >> 12) & 63));
            *o++ = (char)(0x80 | ((cp >> 6) & 63)); *o++ = (char)(0x80 | (cp & 63));
        }
    }
    *o = 0;
    (*env)->ReleaseStringChars(env, s, c);
    return out;
}
static jstring utf8_jstr(JNIEnv *env, const char *s) {
    if (!s) return NULL;
    size_t len = strlen(s);
    jchar *u = malloc((len + 1) * sizeof(jchar));
    jsize n = 0;
    const unsigned char *p = (const unsigned char *)s;
    while (*p) {
        uint32_t cp;
        int extra;
        if (*p < 0x80) { cp = *p; extra = 0; }
        else if ((*p & 0xE0) == 0xC0) { cp = *p & 0x1F; extra = 1; }
        else if ((*p & 0xF0) == 0xE0) { cp = *p & 0x0F; extra = 2; }
        else { cp = *p & 0x07; extra = 3; }
        p++;
        while (extra-- > 0 && (*p & 0xC0) == 0x80) cp = cp << 6 | (*p++ & 0x3F);
        if (cp >= 0x10000) {
            cp -= 0x10000;
            u[n++] = (jchar)(0xD800 + (cp >> 10));
            u[n++] = (jchar)(0xDC00 + (cp & 0x3FF));
        } else {
            u[n++] = (jchar)cp;
        }
    }
    jstring r = (*env)->NewString(env, u, n);
    free(u);
    return r;
}

/* ---------------------------------------------------------------- Java classes and methods */

static JavaVM *g_vm;
static jclass c_KMessage, c_Vector, c_String;
static jmethodID m_NotifyCome, m_StateChange, m_HeartBeat;
static jmethodID m_km_init, m_km_setGroupId, m_vec_init, m_vec_add;
static jmethodID g_type, g_ui, g_src, g_des, g_body, g_url, g_ext, g_action, g_enc, g_msgid, g_time,
    g_group, g_tokids, g_status, g_bzip, g_attach, g_size;
static jmethodID g_cmd, g_pkg, g_garg, ga_ids, ga_times;
static jmethodID cp_cmd, cp_pkg, cp_p1, cp_p2, cp_v1, cp_v2;
static jmethodID nc_addr, nc_hw, nc_keep, nc_reqto;

static int cache_classes(JNIEnv *env, jobject config, jobject notify) {
    if (c_KMessage) return 0;
    jclass k = (*env)->FindClass(env, "cn/zenlatra/kmsg/service/KMessage");
    jclass sm = (*env)->FindClass(env, "cn/zenlatra/kmsg/service/ServerMessage");
    jclass ga = (*env)->FindClass(env, "cn/zenlatra/kmsg/service/GroupArg");
    jclass cp = (*env)->FindClass(env, "cn/zenlatra/kmsg/netcall/ControlPackage");
    jclass v = (*env)->FindClass(env, "java/util/Vector");
    jclass s = (*env)->FindClass(env, "java/lang/String");
    jclass nm = (*env)->GetObjectClass(env, notify);
    jclass nc = (*env)->GetObjectClass(env, config);
    if (!k || !sm || !ga || !cp || !v || !s) return -1;
    m_NotifyCome = (*env)->GetMethodID(env, nm, "NotifyCome", "(IIJLjava/lang/String;Ljava/lang/String;)V");
    m_StateChange = (*env)->GetMethodID(env, nm, "MessageStateChange", "(JIII)V");
    m_HeartBeat = (*env)->GetMethodID(env, nm, "HeartBeatCome", "(IZ)V");
    m_km_init = (*env)->GetMethodID(env, k, "<init>",
        "(IILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIJJ)V");
    m_km_setGroupId = (*env)->GetMethodID(env, k, "setGroupId", "(I)V");
    m_vec_init = (*env)->GetMethodID(env, v, "<init>", "()V");
    m_vec_add = (*env)->GetMethodID(env, v, "add", "(Ljava/lang/Object;)Z");
    g_type = (*env)->GetMethodID(env, k, "getMsgType", "()I");
    g_ui = (*env)->GetMethodID(env, k, "getUIMsgId", "()I");
    g_src = (*env)->GetMethodID(env, k, "getSrcKid", "()Ljava/lang/String;");
    g_des = (*env)->GetMethodID(env, k, "getDesKid", "()Ljava/lang/String;");
    g_body = (*env)->GetMethodID(env, k, "getMsgBody", "()Ljava/lang/String;");
    g_url = (*env)->GetMethodID(env, k, "getUrl", "()Ljava/lang/String;");
    g_ext = (*env)->GetMethodID(env, k, "getExtendMsg", "()Ljava/lang/String;");
    g_action = (*env)->GetMethodID(env, k, "getActionType", "()I");
    g_enc = (*env)->GetMethodID(env, k, "getEnryptType", "()I");
    g_msgid = (*env)->GetMethodID(env, k, "getMsgId", "()J");
    g_time = (*env)->GetMethodID(env, k, "getMsgTime", "()J");
    g_group = (*env)->GetMethodID(env, k, "getGroupId", "()I");
    g_tokids = (*env)->GetMethodID(env, k, "getToKids", "()[Ljava/lang/String;");
    g_status = (*env)->GetMethodID(env, k, "getStatus", "()I");
    g_bzip = (*env)->GetMethodID(env, k, "getBzip", "()Z");
    g_attach = (*env)->GetMethodID(env, k, "getAttachPath", "()Ljava/lang/String;");
    g_size = (*env)->GetMethodID(env, k, "getFileSize", "()I");
    g_cmd = (*env)->GetMethodID(env, sm, "getCmd", "()I");
    g_pkg = (*env)->GetMethodID(env, sm, "getPackageId", "()I");
    g_garg = (*env)->GetMethodID(env, sm, "getGroupArg", "()Lcn/zenlatra/kmsg/service/GroupArg;");
    ga_ids = (*env)->GetMethodID(env, ga, "getIdArray", "()[I");
    ga_times = (*env)->GetMethodID(env, ga, "getTimeArray", "()[J");
    cp_cmd = (*env)->GetMethodID(env, cp, "getCmd", "()I");
    cp_pkg = (*env)->GetMethodID(env, cp, "getPackageId", "()I");
    cp_p1 = (*env)->GetMethodID(env, cp, "getCmdParam1", "()Ljava/lang/String;");
    cp_p2 = (*env)->GetMethodID(env, cp, "getCmdParam2", "()Ljava/lang/String;");
    cp_v1 = (*env)->GetMethodID(env, cp, "getCmdParamValue1", "()I");
    cp_v2 = (*env)->GetMethodID(env, cp, "getCmdParamValue2", "()I");
    nc_addr = (*env)->GetMethodID(env, nc, "getServerAddress", "()Ljava/lang/String;");
    nc_hw = (*env)->GetMethodID(env, nc, "getHardwareMD5", "()Ljava/lang/String;");
    nc_keep = (*env)->GetMethodID(env, nc, "getKeepAliveTime", "()I");
    nc_reqto = (*env)->GetMethodID(env, nc, "getRequestTimeOut", "()I");
    if ((*env)->ExceptionCheck(env)) return -1;
    c_KMessage = (*env)->NewGlobalRef(env, k);
    c_Vector = (*env)->NewGlobalRef(env, v);
    c_String = (*env)->NewGlobalRef(env, s);
    return 0;
}

/* ---------------------------------------------------------------- client state */

/* a message announced with NOTIFY 6 (or listed for a group), kept until deleteMsg */
typedef struct stored {
    struct stored *next;
    long long id, kmid, time, seq;
    int type, group, action, enc;
    char *src, *des, *body, *url, *ext;
} stored;

/* answers kept for getGroupLeaveMsgCount / getGroupLeaveMsg, keyed by the request's package id */
typedef struct gcount { struct gcount *next; int seq, n; int *ids, *counts; } gcount;

/* a request written to the server that waits for its answer */
typedef struct pending { struct pending *next; int kind, seq, cmd; long long deadline; } pending;
enum { P_APP = 1, P_SMSG, P_SEND };

typedef struct line { struct line *next; char *text; } line;

#define MAXAPPS 8
typedef struct {
    jobject adapter, notify, writer;   /* global refs */
    char host[256];
    int port;
    char *dev;
    int keepalive_ms, request_ms;
    int fd;                            /* -1 while not connected */
    int stop, net_on, ever_connected;
    pthread_t thread;
    line *outq, *outq_tail;            /* written while not connected */
    int app_id[MAXAPPS];
    char *app_verify[MAXAPPS], *app_login[MAXAPPS];   /* replayed after a reconnect */
    stored *msgs, *gmsgs;
    gcount *counts;
    pending *pend;
    int next_ref;
    long long regdid;
} client;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;   /* guards g_cli and the socket writes */
static client *g_cli;

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (long long)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

static void free_stored(stored *s) {
    while (s) {
        stored *n = s->next;
        free(s->src); free(s->des); free(s->body); free(s->url); free(s->ext);
        free(s);
        s = n;
    }
}

/* writes one line (with its newline) now, or queues it while not connected; call with g_lock held */
static int send_line_locked(client *c, const char *text) {
    if (c->fd >= 0) {
        size_t len = strlen(text), off = 0;
        while (off < len) {
            ssize_t w = send(c->fd, text + off, len - off, MSG_NOSIGNAL);
            if (w <= 0) {
                if (w < 0 && errno == EINTR) continue;
                shutdown(c->fd, SHUT_RDWR);   /* the network thread sees it and reconnects */
                break;
            }
            off += (size_t)w;
        }
        return 0;
    }
    line *l = calloc(1, sizeof *l);
    l->text = strdup(text);
    if (c->outq_tail) c->outq_tail->next = l; else c->outq = l;
    c->outq_tail = l;
    return 0;
}

static void add_pending_locked(client *c, int kind, int seq, int cmd) {
    pending *p = calloc(1, sizeof *p);
    p->kind = kind; p->seq = seq; p->cmd = cmd;
    p->deadline = now_ms() + c->request_ms;
    p->next = c->pend;
    c->pend = p;
}
/* drops the waiting request of this kind and id; returns whether there was one */
static int take_pending(client *c, int kind, int seq) {
    int found = 0;
    pthread_mutex_lock(&g_lock);
    for (pending **pp = &c->pend; *pp; pp = &(*pp)->next) {
        if ((*pp)->kind == kind && (*pp)->seq == seq) {
            pending *p = *pp;
            *pp = p->next;
            free(p);
            found = 1;
            break;
        }
    }
    pthread_mutex_unlock(&g_lock);
    return found;
}

static int app_slot_locked(client *c, int app) {
    for (int i = 0; i < MAXAPPS; i++) if (c->app_id[i] == app) return i;
    for (int i = 0; i < MAXAPPS; i++) if (c->app_id[i] == 0) { c->app_id[i] = app; return i; }
    return 0;
}

/* ---------------------------------------------------------------- callbacks into Java */

static void notify(JNIEnv *env, client *c, int cmd, int pkg, long long param, const char *str, const char *str2) {
    jstring s1 = utf8_jstr(env, str), s2 = utf8_jstr(env, str2);
    (*env)->CallVoidMethod(env, c->notify, m_NotifyCome, (jint)cmd, (jint)pkg, (jlong)param, s1, s2);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
    if (s1) (*env)->DeleteLocalRef(env, s1);
    if (s2) (*env)->DeleteLocalRef(env, s2);
}

/* The send-end notify looks up what the writer thread records right after sendMsg returns; holding
 * the writer's monitor (the writer holds it from before sendMsg until that record is made) keeps a
 * fast answer from arriving first. */
static void notify_send_end(JNIEnv *env, client *c, int ref, long long msgid, const char *time) {
    jobject w = c->writer;
    if (w) (*env)->MonitorEnter(env, w);
    notify(env, c, 11, ref, msgid, NULL, time);
    if (w) (*env)->MonitorExit(env, w);
}

/* ---------------------------------------------------------------- answers from the server */

static stored *stored_from(const msgline *m) {
    stored *s = calloc(1, sizeof *s);
    s->id = getl(m, "id");
    s->kmid = get(m, "kmid") ? getl(m, "kmid") : s->id;
    s->seq = getl(m, "seq");
    s->time = getl(m, "time");
    s->type = (int)getl(m, "type");
    s->group = (int)getl(m, "group");
    s->action = (int)getl(m, "action");
    s->enc = (int)getl(m, "enc");
    const char *v;
    s->src = (v = get(m, "src")) ? strdup(v) : NULL;
    s->des = (v = get(m, "des")) ? strdup(v) : NULL;
    s->body = (v = get(m, "body")) ? strdup(v) : NULL;
    s->url = (v = get(m, "url")) ? strdup(v) : NULL;
    s->ext = (v = get(m, "ext")) ? strdup(v) : NULL;
    return s;
}

static int *parse_ints(const char *csv, int *n) {
    int cap = 8, k = 0;
    int *a = malloc(cap * sizeof(int));
    const char *p = csv ? csv : "";
    while (*p) {
        if (k == cap) a = realloc(a, (cap *= 2) * sizeof(int));
        a[k++] = (int)strtol(p, (char **)&p, 10);
        if (*p == ',') p++; else break;
    }
    *n = k;
    return a;
}

static void handle_line(JNIEnv *env, client *c, char *text) {
    msgline m;
    parse_line(text, &m);
    const char *v = m.verb;
    if (!v) return;
    if (!strcmp(v, "WELCOME")) {
        notify(env, c, 3, 0, 1, "", NULL);
    } else if (!strcmp(v, "APPVERIFY")) {
        int seq = (int)getl(&m, "seq");
        take_pending(c, P_APP, seq);
        notify(env, c, 8, seq, getl(&m, "verify"), get(&m, "pkg"), NULL);
    } else if (!strcmp(v, "PKG")) {
        notify(env, c, 7, (int)getl(&m, "ver"), getl(&m, "app"), get(&m, "pkg"), NULL);
    } else if (!strcmp(v, "REGKID")) {
        notify(env, c, 10, (int)getl(&m, "seq"), getl(&m, "ok"), get(&m, "kid"), NULL);
    } else if (!strcmp(v, "LOGIN")) {
        int seq = (int)getl(&m, "seq");
        take_pending(c, P_SMSG, seq);
        char t[64];
        snprintf(t, sizeof t, "%lld,%s", getl(&m, "ruid"), get(&m, "type") ? get(&m, "type") : "1");
        notify(env, c, 14, seq, getl(&m, "uid"), get(&m, "json"), t);
    } else if (!strcmp(v, "ACK")) {
        int ref = (int)getl(&m, "ref");
        take_pending(c, P_SEND, ref);
        notify_send_end(env, c, ref, getl(&m, "msgid"), get(&m, "time"));
    } else if (!strcmp(v, "DELIVER")) {
        stored *s = stored_from(&m);
        pthread_mutex_lock(&g_lock);
        s->next = c->msgs;
        c->msgs = s;
        pthread_mutex_unlock(&g_lock);
        notify(env, c, 6, 0, s->id, get(&m, "des"), NULL);
    } else if (!strcmp(v, "STATE")) {
        (*env)->CallVoidMethod(env, c->notify, m_StateChange, (jlong)getl(&m, "msgid"),
                               (jint)getl(&m, "state"), (jint)getl(&m, "app"), (jint)getl(&m, "ui"));
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
    } else if (!strcmp(v, "LEAVEEND")) {
        notify(env, c, 13, 0, getl(&m, "count"), NULL, NULL);
    } else if (!strcmp(v, "RESULT")) {
        int seq = (int)getl(&m, "seq");
        take_pending(c, P_SMSG, seq);
        notify(env, c, (int)getl(&m, "code"), seq, getl(&m, "ok"), get(&m, "text"), NULL);
    } else if (!strcmp(v, "UPLOAD")) {
        int seq = (int)getl(&m, "seq");
        take_pending(c, P_SMSG, seq);
        notify(env, c, 12, seq, getl(&m, "ver"), get(&m, "url"), get(&m, "verify"));
    } else if (!strcmp(v, "GCOUNT")) {
        int seq = (int)getl(&m, "seq"), n1, n2;
        take_pending(c, P_SMSG, seq);
        gcount *g = calloc(1, sizeof *g);
        g->seq = seq;
        g->ids = parse_ints(get(&m, "gids"), &n1);
        g->counts = parse_ints(get(&m, "counts"), &n2);
        g->n = n1 < n2 ? n1 : n2;
        pthread_mutex_lock(&g_lock);
        g->next = c->counts;
        c->counts = g;
        pthread_mutex_unlock(&g_lock);
        notify(env, c, 16, seq, g->n, NULL, NULL);
    } else if (!strcmp(v, "GMSG")) {
        stored *s = stored_from(&m);
        pthread_mutex_lock(&g_lock);
        s->next = c->gmsgs;
        c->gmsgs = s;
        pthread_mutex_unlock(&g_lock);
    } else if (!strcmp(v, "GMSGEND")) {
        int seq = (int)getl(&m, "seq");
        take_pending(c, P_SMSG, seq);
        notify(env, c, 17, seq, getl(&m, "group"), NULL, NULL);
    } else if (!strcmp(v, "FORCED")) {
        int app = (int)getl(&m, "app");
        pthread_mutex_lock(&g_lock);
        int i = app_slot_locked(c, app);
        free(c->app_login[i]);
        c->app_login[i] = NULL;   /* logged in elsewhere: no silent login after a reconnect */
        pthread_mutex_unlock(&g_lock);
        notify(env, c, 20, 0, getl(&m, "uid"), get(&m, "app"), NULL);
    } else if (!strcmp(v, "DELMEMBER")) {
        notify(env, c, 31, (int)getl(&m, "app"), getl(&m, "creator"), get(&m, "group"), get(&m, "removed"));
    } else if (!strcmp(v, "PONG")) {
        (*env)->CallVoidMethod(env, c->notify, m_HeartBeat, (jint)getl(&m, "seq"), JNI_TRUE);
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
    }
}

/* requests that got no answer in time fail the way the Java side fails them itself */
static void expire_pending(JNIEnv *env, client *c) {
    long long now = now_ms();
    for (;;) {
        pending *p = NULL;
        pthread_mutex_lock(&g_lock);
        for (pending **pp = &c->pend; *pp; pp = &(*pp)->next) {
            if ((*pp)->deadline <= now) { p = *pp; *pp = p->next; break; }
        }
        pthread_mutex_unlock(&g_lock);
        if (!p) return;
        if (p->kind == P_APP) notify(env, c, 8, p->seq, -1, NULL, NULL);
        else if (p->kind == P_SEND) notify_send_end(env, c, p->seq, -1, NULL);
        else switch (p->cmd) {
            case 112: notify(env, c, 14, p->seq, -1, NULL, NULL); break;
            case 114: notify(env, c, 12, p->seq, 0, NULL, NULL); break;
            case 121: notify(env, c, 30, p->seq, 0, "-1", NULL); break;
            case 128: notify(env, c, 29, p->seq, 0, "-1", NULL); break;
            case 129: notify(env, c, 21, p->seq, 0, "-1", NULL); break;
            case 130: notify(env, c, 22, p->seq, 0, "0", NULL); break;
            case 131: case 132: case 133: case 134: case 135: case 136:
                notify(env, c, p->cmd - 108, p->seq, 0, "-1", NULL); break;
            case 137: notify(env, c, 32, p->seq, 0, NULL, NULL); break;
        }
        free(p);
    }
}

/* ---------------------------------------------------------------- the network thread */

static int dial(client *c) {
    char port[16];
    snprintf(port, sizeof port, "%d", c->port);
    struct addrinfo hints = {0}, *res, *ai;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(c->host, port, &hints, &res) != 0) return -1;
    int fd = -1;
    for (ai = res; ai; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) continue;
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) break;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    if (fd >= 0) {
        int one = 1;
        setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    }
    return fd;
}

static void *net_main(void *arg) {
    client *c = arg;
    JNIEnv *env;
    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL);
    int told_down = 0;
    char *buf = malloc(65536);
    size_t cap = 65536, len = 0;
    while (!c->stop) {
        expire_pending(env, c);
        if (!c->net_on) { usleep(200000); continue; }
        int fd = dial(c);
        if (fd < 0) {
            if (!told_down) { notify(env, c, 15, 0, -1, "connect failed", NULL); told_down = 1; }
            for (int i = 0; i < 20 && !c->stop; i++) usleep(100000);
            continue;
        }
        /* hello, the replays of a reconnect, then what was written while not connected */
        pthread_mutex_lock(&g_lock);
        c->fd = fd;
        sbuf b = {0};
        sb_str(&b, "HELLO");
        sb_kv(&b, "dev", c->dev);
        sb_str(&b, "\n");
        send_line_locked(c, b.p);
        free(b.p);
        if (c->ever_connected) {
            for (int i = 0; i < MAXAPPS; i++) {
                if (c->app_verify[i]) send_line_locked(c, c->app_verify[i]);
                if (c->app_login[i]) send_line_locked(c, c->app_login[i]);
            }
        }
        c->ever_connected = 1;
        while (c->outq) {
            line *l = c->outq;
            c->outq = l->next;
            send_line_locked(c, l->text);
            free(l->text);
            free(l);
        }
        c->outq_tail = NULL;
        pthread_mutex_unlock(&g_lock);
        told_down = 0;
        len = 0;
        while (!c->stop && c->net_on) {
            struct pollfd pf = {fd, POLLIN, 0};
            int r = poll(&pf, 1, 1000);
            expire_pending(env, c);
            if (r == 0) continue;
            if (r < 0) { if (errno == EINTR) continue; break; }
            if (len + 4096 > cap) buf = realloc(buf, cap *= 2);
            ssize_t n = recv(fd, buf + len, cap - len - 1, 0);
            if (n <= 0) break;
            len += (size_t)n;
            char *start = buf, *nl;
            while ((nl = memchr(start, '\n', (size_t)(buf + len - start))) != NULL) {
                *nl = 0;
                if (nl > start && nl[-1] == '\r') nl[-1] = 0;
                handle_line(env, c, start);
                start = nl + 1;
            }
            len = (size_t)(buf + len - start);
            memmove(buf, start, len);
        }
        pthread_mutex_lock(&g_lock);
        c->fd = -1;
        pthread_mutex_unlock(&g_lock);
        close(fd);
        if (!c->stop) { notify(env, c, 15, 0, -2, "connection lost", NULL); told_down = 1; }
    }
    free(buf);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static void stop_client(JNIEnv *env, client *c) {
    pthread_mutex_lock(&g_lock);
    c->stop = 1;
    if (c->fd >= 0) shutdown(c->fd, SHUT_RDWR);
    pthread_mutex_unlock(&g_lock);
    pthread_join(c->thread, NULL);
    free_stored(c->msgs);
    free_stored(c->gmsgs);
    while (c->counts) { gcount *g = c->counts; c->counts = g->next; free(g->ids); free(g->counts); free(g); }
    while (c->pend) { pending *p = c->pend; c->pend = p->next; free(p); }
    while (c->outq) { line *l = c->outq; c->outq = l->next; free(l->text); free(l); }
    for (int i = 0; i < MAXAPPS; i++) { free(c->app_verify[i]); free(c->app_login[i]); }
    (*env)->DeleteGlobalRef(env, c->adapter);
    (*env)->DeleteGlobalRef(env, c->notify);
    if (c->writer) (*env)->DeleteGlobalRef(env, c->writer);
    free(c->dev);
    free(c);
}

/* ---------------------------------------------------------------- NetAdapter natives */

static char *system_property(JNIEnv *env, const char *name) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, name);
    jstring val = (jstring)(*env)->CallStaticObjectMethod(env, sys, gp, key);
    char *r = jstr_utf8(env, val);
    (*env)->DeleteLocalRef(env, key);
    if (val) (*env)->DeleteLocalRef(env, val);
    return r;
}

JNIEXPORT void JNICALL Java_cn_zenlatra_kmsg_netcall_NetAdapter_initConnect(JNIEnv *env, jobject thiz, jobject config,
                                                                          jobject notifyObj) {
    if (!g_vm) (*env)->GetJavaVM(env, &g_vm);
    if (cache_classes(env, config, notifyObj) != 0) return;
    pthread_mutex_lock(&g_lock);
    client *old = g_cli;
    g_cli = NULL;
    pthread_mutex_unlock(&g_lock);
    if (old) stop_client(env, old);   /* a new adapter replaces one that was never stopped */

    client *c = calloc(1, sizeof *c);
    c->adapter = (*env)->NewGlobalRef(env, thiz);
    c->notify = (*env)->NewGlobalRef(env, notifyObj);
    c->fd = -1;
    c->net_on = 1;
    c->next_ref = 1;
    c->keepalive_ms = (*env)->CallIntMethod(env, config, nc_keep);
    c->request_ms = (*env)->CallIntMethod(env, config, nc_reqto);
    if (c->request_ms <= 0) c->request_ms = 10000;
    jstring hw = (jstring)(*env)->CallObjectMethod(env, config, nc_hw);
    c->dev = jstr_utf8(env, hw);
    if (!c->dev) c->dev = strdup("");
    for (const char *p = c->dev; *p; p++) c->regdid = c->regdid * 31 + (unsigned char)*p;
    c->regdid &= 0x7fffffffffffLL;
    if (c->regdid == 0) c->regdid = 1;

    char *addr = system_property(env, "kmsg.server");
    if (!addr && getenv("KMSG_SERVER")) addr = strdup(getenv("KMSG_SERVER"));
    if (!addr) addr = jstr_utf8(env, (jstring)(*env)->CallObjectMethod(env, config, nc_addr));
    if (!addr) addr = strdup("im.example:8001");
    char *colon = strrchr(addr, ':');
    c->port = colon ? atoi(colon + 1) : 8001;
    if (colon) *colon = 0;
    snprintf(c->host, sizeof c->host, "%s", addr);
    free(addr);

    pthread_mutex_lock(&g_lock);
    g_cli = c;
    pthread_mutex_unlock(&g_lock);
    pthread_create(&c->thread, NULL, net_main, c);
}

JNIEXPORT jboolean JNICALL Java_cn_zenlatra_kmsg_netcall_NetAdapter_stopService(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    client *c = g_cli;
    if (c && (*env)->IsSameObject(env, c->adapter, thiz)) g_cli = NULL; else c = NULL;
    pthread_mutex_unlock(&g_lock);
    if (c) stop_client(env, c);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_cn_zenlatra_kmsg_netcall_NetAdapter_notifyNetState(JNIEnv *env, jobject thiz, jboolean on) {
    pthread_mutex_lock(&g_lock);
    client *c = g_cli;
    if (c) {
        c->net_on = on ? 1 : 0;
        if (!on && c->fd >= 0) shutdown(c->fd, SHUT_RDWR);
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_cn_zenlatra_kmsg_netcall_NetAdapter_sendHeartbeat(JNIEnv *env, jobject thiz, jint seq) {
    int sent = 0;
    jobject cb = NULL;
    pthread_mutex_lock(&g_lock);
    client *c = g_cli;
    if (c) cb = (*env)->NewLocalRef(env, c->notify);
    if (c && c->fd >= 0) {
        sbuf b = {0};
        sb_str(&b, "PING");
        sb_kvl(&b, "seq", seq);
        sb_str(&b, "\n");
        send_line_locked(c, b.p);
        free(b.p);
        sent = 1;
    }
    pthread_mutex_unlock(&g_lock);
    if (!sent && cb) (*env)->CallVoidMethod(env, cb, m_HeartBeat, seq, JNI_FALSE);
}

static jobject make_kmessage(JNIEnv *env, const stored *s) {
    jstring src = utf8_jstr(env, s->src), des = utf8_jstr(env, s->des), body = utf8_jstr(env, s->body),
            url = utf8_jstr(env, s->url), ext = utf8_jstr(env, s->ext);
    jobject k = (*env)->NewObject(env, c_KMessage, m_km_init, (jint)s->type, (jint)0, src, des, body, url, ext,
                                  (jint)s->action, (jint)s->enc, (jlong)s->kmid, (jlong)s->time);
    if (k && s->group > 0) (*env)->CallVoidMethod(env, k, m_km_setGroupId, (jint)s->group);
    jstring all[] = {src, des, body, url, ext};
    for (int i = 0; i < 5; i++) if (all[i]) (*env)->DeleteLocalRef(env, all[i]);
    return k;
}

JNIEXPORT jobject JNICALL Java_cn_zenlatra_kmsg_netcall_NetAdapter_recvMsg(JNIEnv *env, jobject thiz, jlong id) {
    stored copy = {0};
    int found = 0;
    pthread_mutex_lock(&g_lock);
    client *c = g_cli;
    for (stored *s = c ? c->msgs : NULL; s; s = s->next) {
        if (s->id == id) {
            copy = *s;
            copy.src = s->src ? strdup(s->src) : NULL;
            copy.des = s->des ? strdup(s->des) : NULL;
            copy.body = s->body ? strdup(s->body) : NULL;
            copy.url = s->url ? strdup(s->url) : NULL;
            copy.ext = s->ext ? strdup(s->ext) : NULL;
            copy.next = NULL;
            found = 1;
            break;
        }
    }
    pthread_mutex_unlock(&g_lock);
    if (!found) return NULL;
    jobject k = make_kmessage(env, &copy);
    free(copy.src); free(copy.des); free(copy.body); free(copy.url); free(copy.ext);
    return k;
}

JNIEXPORT void JNICALL Java_cn_zenlatra_kmsg_netcall_NetAdapter_deleteMsg(JNIEnv *env, jobject thiz, jlong id) {
    pthread_mutex_lock(&g_lock);
    client *c = g_cli;
    for (stored **pp = c ? &c->msgs : NULL; pp && *pp; pp = &(*pp)->next) {
        if ((*pp)->id == id) {
            stored *s = *pp;
            *pp = s->next;
            s->next = NULL;
            free_stored(s);
            break;
        }
    }
    pthread_mutex_unlock(&g_lock);
}

/* (package id of the 117 request, group count, ids out, counts out): the parameter names of the Java
 * declaration do not match how BaseService calls it */
JNIEXPORT jint JNICALL Java_cn_zenlatra_kmsg_netcall_NetAdapter_getGroupLeaveMsgCount__II_3I_3I(
    JNIEnv *env, jobject thiz, jint seq, jint n, jintArray ids, jintArray counts) {
    int filled = 0;
    pthread_mutex_lock(&g_lock);
    client *c = g_cli;
    for (gcount **pp = c ? &c->counts : NULL; pp && *pp; pp = &(*pp)->next) {
        gcount *g = *pp;
        if (g->seq != seq) continue;
        filled = g->n < n ? g->n : n;
        if (ids && (*env)->GetArrayLength(env, ids) < filled) filled = (*env)->GetArrayLength(env, ids);
        if (counts && (*env)->GetArrayLength(env, counts) < filled) filled = (*env)->GetArrayLength(env, counts);
        if (ids) (*env)->SetIntArrayRegion(env, ids, 0, filled, (const jint *)g->ids);
        if (counts) (*env)->SetIntArrayRegion(env, counts, 0, filled, (const jint *)g->counts);
        *pp = g->next;
        free(g->ids); free(g->counts); free(g);
        break;
    }
    pthread_mutex_unlock(&g_lock);
    return filled;
}

/* (package id of the 119 request, group id): the messages the server listed for that request */
JNIEXPORT jobject JNICALL Java_cn_zenlatra_kmsg_netcall_NetAdapter_getGroupLeaveMsg(JNIEnv *env, jobject thiz,
                                                                                  jint seq, jint group) {
    jobject vec = (*env)->NewObject(env, c_Vector, m_vec_init);
    stored *mine = NULL;
    pthread_mutex_lock(&g_lock);
    client *c = g_cli;
    for (stored **pp = c ? &c->gmsgs : NULL; pp && *pp;) {
        stored *s = *pp;
        if (s->seq == seq) { *pp = s->next; s->next = mine; mine = s; }
        else pp = &s->next;
    }
    pthread_mutex_unlock(&g_lock);
    /* the list was built newest first; add them back in the server's order */
    stored *rev = NULL;
    while (mine) { stored *n = mine->next; mine->next = rev; rev = mine; mine = n; }
    for (stored *s = rev; s; s = s->next) {
        jobject k = make_kmessage(env, s);
        if (k) { (*env)->CallBooleanMethod(env, vec, m_vec_add, k); (*env)->DeleteLocalRef(env, k); }
    }
    free_stored(rev);
    return vec;
}

JNIEXPORT jboolean JNICALL Java_cn_zenlatra_kmsg_netcall_NetAdapter_logout(JNIEnv *env, jobject thiz, jstring kid) {
    char *k = jstr_utf8(env, kid);
    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&g_lock);
    client *c = g_cli;
    if (c) {
        sbuf b = {0};
        sb_str(&b, "UNBIND");
        sb_kv(&b, "kid", k);
        sb_str(&b, "\n");
        send_line_locked(c, b.p);
        free(b.p);
        for (int i = 0; i < MAXAPPS; i++) { free(c->app_login[i]); c->app_login[i] = NULL; }
        ok = JNI_TRUE;
    }
    pthread_mutex_unlock(&g_lock);
    free(k);
    return ok;
}

JNIEXPORT jlong JNICALL Java_cn_zenlatra_kmsg_netcall_NetAdapter_getRegDid(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    jlong did = g_cli ? g_cli->regdid : 0;
    pthread_mutex_unlock(&g_lock);
    return did;
}

/* ---------------------------------------------------------------- NDKWriter natives */

static void kv_jstr(JNIEnv *env, sbuf *b, const char *key, jobject obj, jmethodID getter) {
    jstring s = (jstring)(*env)->CallObjectMethod(env, obj, getter);
    char *u = jstr_utf8(env, s);
    sb_kv(b, key, u);
    free(u);
    if (s) (*env)->DeleteLocalRef(env, s);
}

/* the fields of a KMessage common to messages and server messages */
static void kv_kmessage(JNIEnv *env, sbuf *b, jobject msg) {
    kv_jstr(env, b, "src", msg, g_src);
    kv_jstr(env, b, "des", msg, g_des);
    kv_jstr(env, b, "body", msg, g_body);
    kv_jstr(env, b, "url", msg, g_url);
    kv_jstr(env, b, "ext", msg, g_ext);
    sb_kvl(b, "type", (*env)->CallIntMethod(env, msg, g_type));
    sb_kvl(b, "action", (*env)->CallIntMethod(env, msg, g_action));
    sb_kvl(b, "enc", (*env)->CallIntMethod(env, msg, g_enc));
    sb_kvl(b, "group", (*env)->CallIntMethod(env, msg, g_group));
    sb_kvl(b, "msgid", (*env)->CallLongMethod(env, msg, g_msgid));
    sb_kvl(b, "time", (*env)->CallLongMethod(env, msg, g_time));
    sb_kvl(b, "status", (*env)->CallIntMethod(env, msg, g_status));
    sb_kvl(b, "bzip", (*env)->CallBooleanMethod(env, msg, g_bzip) ? 1 : 0);
}

static int app_of_kid(JNIEnv *env, jstring kid) {
    /* KID: standard Base64 of int32 appId4 (little-endian) | int64 uid | int16 extend */
    char *k = jstr_utf8(env, kid);
    int app = 0;
    if (k && strlen(k) >= 8) {
        static const char al[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        unsigned char out[6];
        for (int q = 0; q < 2; q++) {
            uint32_t v = 0;
            for (int i = 0; i < 4; i++) {
                const char *p = strchr(al, k[q * 4 + i]);
                v = v << 6 | (uint32_t)(p && *p ? p - al : 0);
            }
            out[q * 3] = (unsigned char)(v >> 16); out[q * 3 + 1] = (unsigned char)(v >> 8); out[q * 3 + 2] = (unsigned char)v;
        }
        app = (int)((uint32_t)out[0] | (uint32_t)out[1] << 8 | (uint32_t)out[2] << 16 | (uint32_t)out[3] << 24);
    }
    free(k);
    return app;
}

JNIEXPORT jint JNICALL Java_cn_zenlatra_kmsg_netcall_NDKWriter_sendCmd(JNIEnv *env, jobject thiz, jobject pkg,
                                                                     jobject notifyObj) {
    if (!pkg) return -1;
    /* the writer natives hold g_lock throughout, so stopService cannot free the client under them */
    pthread_mutex_lock(&g_lock);
    client *c = g_cli;
    if (!c) { pthread_mutex_unlock(&g_lock); return -1; }
    int cmd = (*env)->CallIntMethod(env, pkg, cp_cmd);
    int seq = (*env)->CallIntMethod(env, pkg, cp_pkg);
    int v1 = (*env)->CallIntMethod(env, pkg, cp_v1), v2 = (*env)->CallIntMethod(env, pkg, cp_v2);
    sbuf b = {0};
    switch (cmd) {
        case 2: sb_str(&b, "APPVERIFY"); break;
        case 3: sb_str(&b, "REGKID"); break;
        case 4: sb_str(&b, "FINDPKG"); break;
        default: pthread_mutex_unlock(&g_lock); return -1;
    }
    sb_kvl(&b, "seq", seq);
    kv_jstr(env, &b, "p1", pkg, cp_p1);
    kv_jstr(env, &b, "p2", pkg, cp_p2);
    sb_kvl(&b, "app", v1);
    sb_kvl(&b, "v2", v2);
    sb_str(&b, "\n");
    if (cmd == 2) {
        int i = app_slot_locked(c, v1);
        free(c->app_verify[i]);
        /* replayed after a reconnect with package id 0, whose answer the Java side ignores */
        sbuf r = {0};
        sb_str(&r, "APPVERIFY seq=0");
        sb_str(&r, strstr(b.p, " p1=") ? strstr(b.p, " p1=") : "\n");
        c->app_verify[i] = r.p;
        add_pending_locked(c, P_APP, seq, cmd);
    }
    send_line_locked(c, b.p);
    pthread_mutex_unlock(&g_lock);
    free(b.p);
    return seq;
}

JNIEXPORT jint JNICALL Java_cn_zenlatra_kmsg_netcall_NDKWriter_sendMsg(JNIEnv *env, jobject thiz, jobject msg,
                                                                     jobject notifyObj) {
    if (!msg) return -1;
    pthread_mutex_lock(&g_lock);
    client *c = g_cli;
    if (!c) { pthread_mutex_unlock(&g_lock); return -1; }
    sbuf b = {0};
    sb_str(&b, "SEND");
    if (!c->writer) c->writer = (*env)->NewGlobalRef(env, thiz);
    int ref = c->next_ref++;
    sb_kvl(&b, "ref", ref);
    sb_kvl(&b, "ui", (*env)->CallIntMethod(env, msg, g_ui));
    jstring src = (jstring)(*env)->CallObjectMethod(env, msg, g_src);
    sb_kvl(&b, "app", app_of_kid(env, src));
    if (src) (*env)->DeleteLocalRef(env, src);
    kv_kmessage(env, &b, msg);
    jobjectArray to = (jobjectArray)(*env)->CallObjectMethod(env, msg, g_tokids);
    if (to) {
        sbuf t = {0};
        jsize n = (*env)->GetArrayLength(env, to);
        for (jsize i = 0; i < n; i++) {
            jstring s = (jstring)(*env)->GetObjectArrayElement(env, to, i);
            char *u = jstr_utf8(env, s);
            if (u && *u) { if (t.n) sb_str(&t, ","); sb_str(&t, u); }
            free(u);
            if (s) (*env)->DeleteLocalRef(env, s);
        }
        sb_kv(&b, "tokids", t.p ? t.p : "");
        free(t.p);
        (*env)->DeleteLocalRef(env, to);
    }
    sb_str(&b, "\n");
    add_pending_locked(c, P_SEND, ref, 0);
    send_line_locked(c, b.p);
    pthread_mutex_unlock(&g_lock);
    free(b.p);
    return ref;
}

JNIEXPORT jint JNICALL Java_cn_zenlatra_kmsg_netcall_NDKWriter_sendServerMsg(JNIEnv *env, jobject thiz, jobject msg,
                                                                           jobject notifyObj) {
    if (!msg) return -1;
    pthread_mutex_lock(&g_lock);
    client *c = g_cli;
    if (!c) { pthread_mutex_unlock(&g_lock); return -1; }
    int cmd = (*env)->CallIntMethod(env, msg, g_cmd);
    int seq = (*env)->CallIntMethod(env, msg, g_pkg);
    sbuf b = {0};
    sb_str(&b, "SMSG");
    sb_kvl(&b, "seq", seq);
    sb_kvl(&b, "cmd", cmd);
    sb_kvl(&b, "ui", (*env)->CallIntMethod(env, msg, g_ui));
    kv_kmessage(env, &b, msg);
    kv_jstr(env, &b, "attach", msg, g_attach);
    sb_kvl(&b, "size", (*env)->CallIntMethod(env, msg, g_size));
    jobject arg = (*env)->CallObjectMethod(env, msg, g_garg);
    if (arg) {
        jintArray ids = (jintArray)(*env)->CallObjectMethod(env, arg, ga_ids);
        jlongArray times = (jlongArray)(*env)->CallObjectMethod(env, arg, ga_times);
        sbuf g = {0}, t = {0};
        jsize n = ids ? (*env)->GetArrayLength(env, ids) : 0;
        jsize nt = times ? (*env)->GetArrayLength(env, times) : 0;
        for (jsize i = 0; i < n; i++) {
            jint id;
            jlong tm = 0;
            char x[32];
            (*env)->GetIntArrayRegion(env, ids, i, 1, &id);
            if (i < nt) (*env)->GetLongArrayRegion(env, times, i, 1, &tm);
            snprintf(x, sizeof x, "%s%d", i ? "," : "", (int)id);
            sb_str(&g, x);
            snprintf(x, sizeof x, "%s%lld", i ? "," : "", (long long)tm);
            sb_str(&t, x);
        }
        sb_kv(&b, "gids", g.p ? g.p : "");
        sb_kv(&b, "times", t.p ? t.p : "");
        free(g.p);
        free(t.p);
    }
    sb_str(&b, "\n");
    if (cmd == 112 || cmd == 137) {
        /* the login is replayed after a reconnect, until a logout, with its own package id: the Java
         * side keeps the login's package, so the answer (and its new sessionKey) is a login answer */
        jstring des = (jstring)(*env)->CallObjectMethod(env, msg, g_des);
        jstring src = (jstring)(*env)->CallObjectMethod(env, msg, g_src);
        int i = app_slot_locked(c, app_of_kid(env, cmd == 112 ? des : src));
        free(c->app_login[i]);
        c->app_login[i] = cmd == 112 ? strdup(b.p) : NULL;
        if (des) (*env)->DeleteLocalRef(env, des);
        if (src) (*env)->DeleteLocalRef(env, src);
    }
    if (cmd != 116) add_pending_locked(c, P_SMSG, seq, cmd);   /* 116 (message state) has no answer */
    send_line_locked(c, b.p);
    pthread_mutex_unlock(&g_lock);
    free(b.p);
    return seq;
}

/* JNI side of io.vallazo.huorn.nativelib.NativeTerminal: the registry of sessions, the shell or
 * docker process in a pseudo-terminal, config/huorn.json, the typed-line blocklist and the audit
 * log. Every call on a session holds its mutex, and a handle is an id that is never reused, so a
 * call racing with destroy (which close() runs on another thread) finds nothing instead of freed
 * memory. */
#define _GNU_SOURCE
#include <jni.h>
#include "huorn.h"
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pty.h>
#include <signal.h>
#include <spawn.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <unistd.h>

#define TERM_NAME "xterm-256color"
#define CONFIG_PATH "config/huorn.json"
#define FN(name) Java_io_vallazo_huorn_nativelib_NativeTerminal_##name

extern char **environ;

/* ---- small helpers ---- */

static void throw_rt(JNIEnv *env, const char *msg) {
    jclass c = (*env)->FindClass(env, "java/lang/RuntimeException");
    if (c) (*env)->ThrowNew(env, c, msg);
}

/* A Java string as real UTF-8 (JNI's own UTF is modified UTF-8); *len gets the byte count. */
static char *utf8(JNIEnv *env, jstring s, size_t *len) {
    if (!s) return NULL;
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *u = (*env)->GetStringChars(env, s, NULL);
    char *o = malloc((size_t)n * 3 + 1);
    size_t k = 0;
    if (!u || !o) { free(o); if (u) (*env)->ReleaseStringChars(env, s, u); return NULL; }
    for (jsize i = 0; i < n; i++) {
        uint32_t c = u[i];
        if (c >= 0xd800 && c <= 0xdbff && i + 1 < n && u[i + 1] >= 0xdc00 && u[i + 1] <= 0xdfff)
            c = 0x10000 + ((c - 0xd800) << 10) + (u[++i] - 0xdc00);
        else if (c >= 0xd800 && c <= 0xdfff) c = 0xfffd;
        if (c < 0x80) o[k++] = c;
        else if (c < 0x800) { o[k++] = 0xc0 | c >> 6; o[k++] = 0x80 | (c & 0x3f); }
        else if (c < 0x10000) { o[k++] = 0xe0 | c >> 12; o[k++] = 0x80 | (c >> 6 & 0x3f); o[k++] = 0x80 | (c & 0x3f); }
        else {
            o[k++] = 0xf0 | c >> 18; o[k++] = 0x80 | (c >> 12 & 0x3f);
            o[k++] = 0x80 | (c >> 6 & 0x3f); o[k++] = 0x80 | (c & 0x3f);
        }
    }
    o[k] = 0;
    (*env)->ReleaseStringChars(env, s, u);
    if (len) *len = k;
    return o;
}

/* s as the inside of a JSON string */
static char *json_escape(const char *s) {
    char *o = malloc(strlen(s) * 6 + 1), *p = o;
    if (!o) return NULL;
    for (; *s; s++) {
        unsigned char c = *s;
        if (c == '"' || c == '\\') { *p++ = '\\'; *p++ = c; }
        else if (c < 0x20) p += sprintf(p, "\\u%04x", c);
        else *p++ = c;
    }
    *p = 0;
    return o;
}

/* ---- config/huorn.json: just enough JSON to read the keys the library uses ---- */

static const char *ws(const char *p) { while (p && (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r')) p++; return p; }

static const char *skip_value(const char *p) {
    p = ws(p);
    if (*p == '"') {
        for (p++; *p && *p != '"'; p++) if (*p == '\\' && p[1]) p++;
        return *p ? p + 1 : NULL;
    }
    if (*p == '{' || *p == '[') {
        int depth = 0;
        for (; *p; p++) {
            if (*p == '"') { p = skip_value(p); if (!p) return NULL; p--; }
            else if (*p == '{' || *p == '[') depth++;
            else if ((*p == '}' || *p == ']') && --depth == 0) return p + 1;
        }
        return NULL;
    }
    while (*p && !strchr(",}] \t\r\n", *p)) p++;
    return p;
}

/* the value at a dotted path such as "backends.docker.image", or NULL */
static const char *json_find(const char *p, const char *path) {
    while (*path) {
        const char *dot = strchr(path, '.');
        size_t klen = dot ? (size_t)(dot - path) : strlen(path);
        p = ws(p);
        if (!p || *p != '{') return NULL;
        p = ws(p + 1);
        for (;;) {
            if (*p != '"') return NULL;
            const char *k = p + 1, *v = ws(skip_value(p));
            if (!v || *v != ':') return NULL;
            v = ws(v + 1);
            if ((size_t)(v - k) >= klen + 1 && !strncmp(k, path, klen) && k[klen] == '"') { p = v; break; }
            p = ws(skip_value(v));
            if (!p || *p != ',') return NULL;
            p = ws(p + 1);
        }
        path += klen + (dot ? 1 : 0);
    }
    return p;
}

static char *json_str(const char *p) {
    if (!p || *p != '"') return NULL;
    char *o = malloc(strlen(p) + 1), *q = o;
    if (!o) return NULL;
    for (p++; *p && *p != '"'; p++) {
        if (*p != '\\') { *q++ = *p; continue; }
        switch (*++p) {
        case 'n': *q++ = '\n'; break;
        case 't': *q++ = '\t'; break;
        case 'r': *q++ = '\r'; break;
        case 'b': *q++ = '\b'; break;
        case 'f': *q++ = '\f'; break;
        case 'u': {
            unsigned c = 0;
            if (sscanf(p + 1, "%4x", &c) == 1) p += 4;
            if (c < 0x80) *q++ = c;
            else if (c < 0x800) { *q++ = 0xc0 | c >> 6; *q++ = 0x80 | (c & 0x3f); }
            else { *q++ = 0xe0 | c >> 12; *q++ = 0x80 | (c >> 6 & 0x3f); *q++ = 0x80 | (c & 0x3f); }
            break;
        }
        case 0: p--; break;
        default: *q++ = *p;
        }
    }
    *q = 0;
    return o;
}

/* a string array: replaces *list (freeing the old one) when the value is an array */
static void json_strs(const char *p, char ***list, int *n) {
    if (!p || *p != '[') return;
    for (int i = 0; i < *n; i++) free((*list)[i]);
    free(*list);
    *list = NULL; *n = 0;
    for (p = ws(p + 1); p && *p == '"'; p = ws(p)) {
        char **l = realloc(*list, sizeof(char *) * (*n + 1));
        if (!l) break;
        *list = l;
        l[(*n)++] = json_str(p);
        p = ws(skip_value(p));
        if (p && *p == ',') p++;
    }
}

typedef struct {
    char **shells, **mounts, **block, *image, *memory;
    int nshells, nmounts, nblock, network, log_commands, idle_minutes;
    double cpus;
} Config;

static char **strs(int n, ...) {
    va_list ap;
    char **l = malloc(sizeof(char *) * (n ? n : 1));
    va_start(ap, n);
    for (int i = 0; i < n; i++) l[i] = strdup(va_arg(ap, const char *));
    va_end(ap);
    return l;
}

static void free_strs(char **l, int n) {
    for (int i = 0; i < n; i++) free(l[i]);
    free(l);
}

/* HuornConfig's defaults, then whatever config/huorn.json says */
static void load_config(Config *c) {
    *c = (Config){strs(2, "/bin/bash", "/bin/zsh"), strs(0), strs(2, "rm -rf /", ":(){ :|:& };:"),
                  strdup("ubuntu:24.04"), strdup("256m"), 2, 0, 2, 0, 1, 30, 0.5};
    FILE *f = fopen(CONFIG_PATH, "r");
    if (!f) return;
    char *js = NULL;
    size_t cap = 0, len = 0, r;
    do {
        if (len + 4096 + 1 > cap) {
            char *n = realloc(js, cap = cap * 2 + 8192);
            if (!n) break;
            js = n;
        }
        len += r = fread(js + len, 1, cap - len - 1, f);
    } while (r > 0);
    fclose(f);
    if (!js) return;
    js[len] = 0;
    const char *v;
    char *s;
    json_strs(json_find(js, "backends.plain.allowedShells"), &c->shells, &c->nshells);
    json_strs(json_find(js, "backends.docker.mountPaths"), &c->mounts, &c->nmounts);
    json_strs(json_find(js, "security.commandBlocklist"), &c->block, &c->nblock);
    if ((s = json_str(json_find(js, "backends.docker.image")))) { free(c->image); c->image = s; }
    if ((s = json_str(json_find(js, "backends.docker.memoryLimit")))) { free(c->memory); c->memory = s; }
    if ((v = json_find(js, "backends.docker.cpuLimit")) && strchr("-0123456789", *v)) c->cpus = atof(v);
    if ((v = json_find(js, "backends.docker.networkEnabled"))) c->network = !strncmp(v, "true", 4);
    if ((v = json_find(js, "security.auditLog.logCommands"))) c->log_commands = strncmp(v, "false", 5) != 0;
    if ((v = json_find(js, "server.idleTimeoutMinutes")) && strchr("-0123456789", *v)) c->idle_minutes = atoi(v);
    free(js);
}

static void free_config(Config *c) {
    free_strs(c->shells, c->nshells);
    free_strs(c->mounts, c->nmounts);
    free_strs(c->block, c->nblock);
    free(c->image);
    free(c->memory);
}

/* ---- audit log: one JSON object a line, flushed, thread-safe ---- */

static pthread_mutex_t audit_mu = PTHREAD_MUTEX_INITIALIZER;
static FILE *audit_fp;

static void mkdirs_for(const char *file) {
    char *d = strdup(file);
    if (!d) return;
    for (char *p = d + 1; *p; p++)
        if (*p == '/') { *p = 0; mkdir(d, 0755); *p = '/'; }
    free(d);
}

/* members: JSON members to append after ts, event (and handle), e.g. "\"command\":\"ls\"" */
static void audit(const char *event, int with_handle, long handle, const char *members) {
    char ts[32];
    time_t now = time(NULL);
    struct tm tm;
    strftime(ts, sizeof ts, "%Y-%m-%dT%H:%M:%SZ", gmtime_r(&now, &tm));
    char *ev = json_escape(event ? event : "");
    pthread_mutex_lock(&audit_mu);
    if (audit_fp && ev) {
        fprintf(audit_fp, "{\"ts\":\"%s\",\"event\":\"%s\"", ts, ev);
        if (with_handle) fprintf(audit_fp, ",\"handle\":%ld", handle);
        if (members && *members) fprintf(audit_fp, ",%s", members);
        fputs("}\n", audit_fp);
        fflush(audit_fp);
    }
    pthread_mutex_unlock(&audit_mu);
    free(ev);
}

static void audit_text(const char *event, int with_handle, long handle, const char *key, const char *text) {
    char *e = json_escape(text), *m = e ? malloc(strlen(e) + strlen(key) + 8) : NULL;
    if (m) { sprintf(m, "\"%s\":\"%s\"", key, e); audit(event, with_handle, handle, m); }
    free(e);
    free(m);
}

/* the members of a details object from Java; anything that is not an object is kept as a string */
static void audit_details(const char *event, int with_handle, long handle, const char *details) {
    if (!details) { audit(event, with_handle, handle, NULL); return; }
    const char *p = ws(details), *end = p + strlen(p);
    while (end > p && strchr(" \t\r\n", end[-1])) end--;
    if (*p == '{' && end > p + 1 && end[-1] == '}') {
        char *m = strndup(p + 1, end - p - 2);
        audit(event, with_handle, handle, m ? ws(m) : NULL);
        free(m);
    } else {
        audit_text(event, with_handle, handle, "details", details);
    }
}

/* ---- the session registry ---- */

static pthread_mutex_t reg_mu = PTHREAD_MUTEX_INITIALIZER;
static Term **reg;
static int nreg, capreg;
static long next_id = 1;

static long reg_add(Term *t) {
    pthread_mutex_lock(&reg_mu);
    if (nreg == capreg) {
        Term **r = realloc(reg, sizeof(Term *) * (capreg = capreg * 2 + 8));
        if (!r) { pthread_mutex_unlock(&reg_mu); return 0; }
        reg = r;
    }
    t->id = next_id++;
    reg[nreg++] = t;
    pthread_mutex_unlock(&reg_mu);
    return t->id;
}

/* the locked session of a handle, or NULL; with remove, it also leaves the registry */
static Term *acquire(jlong h, int remove) {
    Term *t = NULL;
    pthread_mutex_lock(&reg_mu);
    for (int i = 0; i < nreg; i++)
        if (reg[i]->id == h) {
            t = reg[i];
            if (remove) reg[i] = reg[--nreg];
            pthread_mutex_lock(&t->mu);
            break;
        }
    pthread_mutex_unlock(&reg_mu);
    return t;
}

static void release(Term *t) { pthread_mutex_unlock(&t->mu); }

/* ---- the process ---- */

static int find_on_path(const char *name, char *out, size_t n) {
    const char *path = getenv("PATH");
    while (path && *path) {
        const char *e = strchr(path, ':');
        int len = e ? (int)(e - path) : (int)strlen(path);
        snprintf(out, n, "%.*s/%s", len ? len : 1, len ? path : ".", name);
        if (access(out, X_OK) == 0) return 1;
        path = e ? e + 1 : NULL;
    }
    return 0;
}

/* runs argv with no input or output; its exit status, or -1 when it can't run or takes too long */
static int run_quiet(char *const argv[], int timeout_ms) {
    posix_spawn_file_actions_t fa;
    posix_spawn_file_actions_init(&fa);
    for (int fd = 0; fd < 3; fd++) posix_spawn_file_actions_addopen(&fa, fd, "/dev/null", O_RDWR, 0);
    pid_t pid;
    int st = -1, rc = posix_spawn(&pid, argv[0], &fa, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&fa);
    if (rc != 0) return -1;
    for (int waited = 0;; waited += 20) {
        pid_t r = waitpid(pid, &st, WNOHANG);
        if (r == pid) return WIFEXITED(st) ? WEXITSTATUS(st) : -1;
        if (r < 0 && errno != EINTR) return -1;
        if (waited >= timeout_ms) { kill(pid, SIGKILL); waitpid(pid, NULL, 0); return -1; }
        usleep(20000);
    }
}

static int spawn(Term *t, char *const argv[], const char *dir) {
    struct winsize ws = {t->rows, t->cols, t->cols * t->cw, t->rows * t->chh};
    int fd;
    pid_t pid = forkpty(&fd, NULL, NULL, &ws);
    if (pid < 0) return -1;
    if (pid == 0) {
        sigset_t none;
        sigemptyset(&none);
        sigprocmask(SIG_SETMASK, &none, NULL);
        for (int s = 1; s < NSIG; s++) signal(s, SIG_DFL);
        close_range(3, ~0U, 0);
        if (dir && *dir && chdir(dir) != 0) {
            fprintf(stderr, "huorn: cannot enter %s: %s\r\n", dir, strerror(errno));
            _exit(127);
        }
        setenv("TERM", TERM_NAME, 1);
        setenv("COLORTERM", "truecolor", 1);
        unsetenv("COLUMNS");
        unsetenv("LINES");
        execv(argv[0], argv);
        fprintf(stderr, "huorn: cannot run %s: %s\r\n", argv[0], strerror(errno));
        _exit(127);
    }
    fcntl(fd, F_SETFD, FD_CLOEXEC);
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
    t->fd = fd;
    t->pid = pid;
    return 0;
}

/* hang-up to the shell's process group, then kill if it lingers; reaps the shell. What is left of
 * its group gets the rest of the grace time to finish (e.g. to remove its lock files). */
static void end_process(Term *t, int grace_ms) {
    if (t->pid <= 0 || t->reaped) return;
    kill(-t->pid, SIGHUP);
    kill(-t->pid, SIGCONT);
    int waited = 0;
    for (;; waited += 10) {
        pid_t r = waitpid(t->pid, NULL, WNOHANG);
        if (r == t->pid || (r < 0 && errno != EINTR)) break;
        if (waited >= grace_ms) { kill(-t->pid, SIGKILL); waitpid(t->pid, NULL, 0); break; }
        usleep(10000);
    }
    t->reaped = 1;
    for (; kill(-t->pid, 0) == 0; waited += 10) {
        if (waited >= grace_ms) { kill(-t->pid, SIGKILL); break; }
        usleep(10000);
    }
}

/* reads what the program wrote, without blocking, into the emulator; returns the byte count */
static size_t drain(Term *t) {
    unsigned char buf[16384];
    size_t total = 0;
    while (t->fd >= 0 && total < (1u << 20)) {
        ssize_t n = read(t->fd, buf, sizeof buf);
        if (n > 0) { term_feed(t, buf, n); total += n; t->started = 1; }
        else if (n < 0 && errno == EINTR) continue;
        else break;  /* nothing more for now (EAGAIN), or the other side is gone (EIO) */
    }
    return total;
}

static void write_all(Term *t, const char *s, size_t n) {
    for (int waited = 0; n > 0 && t->fd >= 0 && waited < 2000;) {
        ssize_t w = write(t->fd, s, n);
        if (w > 0) { s += w; n -= w; }
        else if (w < 0 && errno == EINTR) continue;
        else if (w < 0 && errno == EAGAIN) {  /* the program isn't reading: keep its output moving */
            drain(t);
            struct pollfd p = {t->fd, POLLOUT, 0};
            poll(&p, 1, 20);
            waited += 20;
        } else break;
    }
}

void term_reply(Term *t, const char *s) {
    if (t->fd >= 0 && write(t->fd, s, strlen(s)) < 0) { /* the program went away: nothing to answer */ }
}

static void free_term(Term *t) {
    term_free(t);
    free(t->glyphs);
    free_strs(t->blocklist, t->nblock);
    if (t->fd >= 0) close(t->fd);
    free(t);
}

/* ---- the natives ---- */

JNIEXPORT jlong JNICALL FN(nativeCreate)(JNIEnv *env, jclass cls, jint cols, jint rows, jfloat font_size,
                                         jstring jshell, jstring jdir, jstring jbackend) {
    char *shell = utf8(env, jshell, NULL), *dir = utf8(env, jdir, NULL), *backend = utf8(env, jbackend, NULL);
    char err[1024] = "", path[4096], cpus[32];
    struct stat st;
    Config c;
    load_config(&c);
    Term *t = calloc(1, sizeof *t);
    if (t) t->fd = -1;
    char **argv = calloc(c.nmounts * 2 + 24, sizeof(char *));
    int a = 0;
    if (!t || !argv || term_init(t, cols, rows) || render_init(t, font_size)) {
        snprintf(err, sizeof err, "Out of memory creating the terminal");
    } else if (!backend || !*backend || !strcmp(backend, "plain")) {
        const char *sh = NULL;
        if (shell && *shell) {
            for (int i = 0; i < c.nshells && !sh; i++) if (c.shells[i] && !strcmp(c.shells[i], shell)) sh = shell;
            if (!sh) snprintf(err, sizeof err, "Shell %s is not in backends.plain.allowedShells", shell);
            else if (access(sh, X_OK) != 0) snprintf(err, sizeof err, "Shell %s not found", shell);
        } else {
            for (int i = 0; i < c.nshells && !sh; i++) if (c.shells[i] && access(c.shells[i], X_OK) == 0) sh = c.shells[i];
            if (!sh) snprintf(err, sizeof err, "None of the shells in backends.plain.allowedShells exists here");
        }
        if (!*err && dir && *dir && (stat(dir, &st) != 0 || !S_ISDIR(st.st_mode)))
            snprintf(err, sizeof err, "Working directory %s does not exist", dir);
        if (!*err) {
            argv[0] = (char *)sh;
            if (spawn(t, argv, dir)) snprintf(err, sizeof err, "Cannot start %s: %s", sh, strerror(errno));
        }
    } else if (!strcmp(backend, "docker")) {
        char *info[] = {path, "info", NULL};
        if (!find_on_path("docker", path, sizeof path))
            snprintf(err, sizeof err, "Docker is not available: no docker command on PATH");
        else if (run_quiet(info, 15000) != 0)
            snprintf(err, sizeof err, "Docker engine is not reachable (docker info failed)");
        else if (!c.image || !*c.image || c.image[0] == '-' || !c.memory)
            snprintf(err, sizeof err, "Docker image '%s' in backends.docker.image is not valid", c.image ? c.image : "");
        else {
            snprintf(cpus, sizeof cpus, "%g", c.cpus);
            char *fixed[] = {path, "run", "--rm", "-it", "--memory", c.memory, "--cpus", cpus, "-e", "TERM=" TERM_NAME};
            for (size_t i = 0; i < sizeof fixed / sizeof *fixed; i++) argv[a++] = fixed[i];
            if (!c.network) { argv[a++] = "--network"; argv[a++] = "none"; }
            for (int i = 0; i < c.nmounts; i++) {
                if (!c.mounts[i] || !*c.mounts[i]) continue;
                char *m = malloc(strlen(c.mounts[i]) * 2 + 2);
                if (!m) continue;
                if (strchr(c.mounts[i], ':')) strcpy(m, c.mounts[i]);
                else sprintf(m, "%s:%s", c.mounts[i], c.mounts[i]);
                free(c.mounts[i]);
                c.mounts[i] = m;
                argv[a++] = "-v";
                argv[a++] = m;
            }
            if (dir && *dir) { argv[a++] = "-w"; argv[a++] = dir; }
            argv[a++] = c.image;
            argv[a++] = shell && *shell ? shell : "/bin/bash";
            if (spawn(t, argv, NULL)) snprintf(err, sizeof err, "Cannot start docker: %s", strerror(errno));
        }
    } else {
        snprintf(err, sizeof err, "Unknown terminal backend '%s' (expected plain or docker)", backend);
    }
    long id = 0;
    if (!*err) {
        t->blocklist = c.block; t->nblock = c.nblock;
        c.block = NULL; c.nblock = 0;
        t->log_commands = c.log_commands;
        t->idle_minutes = c.idle_minutes;
        t->last_input = time(NULL);
        pthread_mutex_init(&t->mu, NULL);
        if (!(id = reg_add(t))) snprintf(err, sizeof err, "Out of memory registering the terminal");
    }
    if (*err && t) {
        if (t->pid > 0) end_process(t, 100);
        free_term(t);
    }
    free_config(&c);
    free(argv); free(shell); free(dir); free(backend);
    if (*err) throw_rt(env, err);
    return *err ? 0 : id;
}

JNIEXPORT void JNICALL FN(nativeDestroy)(JNIEnv *env, jclass cls, jlong h) {
    Term *t = acquire(h, 1);
    if (!t) return;
    /* A shell hung up while its startup files run can leave their lock files behind (pyenv's
     * rehash lock, say): first let it reach its prompt (some output, then 100 ms of quiet). */
    for (int quiet = 0, waited = 0; !t->reaped && waited < 2000 && quiet < 100; waited += 10) {
        quiet = drain(t) || !t->started ? 0 : quiet + 10;
        if (waitpid(t->pid, NULL, WNOHANG) != 0) { t->reaped = 1; break; }
        usleep(10000);
    }
    close(t->fd);  /* the shell's terminal hangs up */
    t->fd = -1;
    end_process(t, 500);
    release(t);
    pthread_mutex_destroy(&t->mu);
    free_term(t);
}

/* Input goes to the shell as UTF-8. The line being typed is followed so that, at Enter, a line
 * holding an entry of security.commandBlocklist is discarded (Ctrl-E Ctrl-U instead of Enter) and
 * audited as BLOCKED; any other line is audited as COMMAND. */
JNIEXPORT void JNICALL FN(nativeSendText)(JNIEnv *env, jclass cls, jlong h, jstring text) {
    size_t n;
    char *s = utf8(env, text, &n), *out = s ? malloc(n * 2 + 1) : NULL;
    Term *t = out ? acquire(h, 0) : NULL;
    if (!t) { free(s); free(out); return; }
    size_t o = 0;
    t->last_input = time(NULL);
    if (t->view) { t->view = 0; t->dirty = 1; }
    for (size_t i = 0; i < n; i++) {
        unsigned char b = s[i];
        if (b == 0x1b && t->app_cursor && i + 2 < n && s[i + 1] == '[' && strchr("ABCDHF", s[i + 2])) {
            out[o++] = 0x1b; out[o++] = 'O'; out[o++] = s[i + 2];  /* cursor keys in application mode */
            i += 2;
            continue;
        }
        if (t->in_esc) {  /* escape sequences are not part of the line */
            if (t->in_esc == 1) t->in_esc = b == '[' || b == 'O' ? 2 : 0;
            else if (b >= 0x40 && b <= 0x7e) t->in_esc = 0;
        } else if (b == 0x1b) {
            t->in_esc = 1;
        } else if (b == '\r' || b == '\n') {
            int blocked = 0;
            t->line[t->linelen] = 0;
            for (int k = 0; k < t->nblock && !blocked; k++)
                blocked = t->blocklist[k] && *t->blocklist[k] && strstr(t->line, t->blocklist[k]);
            t->linelen = 0;
            if (blocked) {
                out[o++] = 5;  /* Ctrl-E Ctrl-U: end of line, then discard it */
                out[o++] = 0x15;
                audit_text("BLOCKED", 1, t->id, "command", t->line);
                continue;
            }
            if (t->log_commands && t->line[strspn(t->line, " \t")]) audit_text("COMMAND", 1, t->id, "command", t->line);
        } else if (b == 0x7f || b == 8) {
            while (t->linelen > 0 && (t->line[--t->linelen] & 0xc0) == 0x80) {}
        } else if (b == 3 || b == 0x15) {
            t->linelen = 0;
        } else if (b >= 0x20 && t->linelen < (int)sizeof t->line - 1) {
            t->line[t->linelen++] = b;
        }
        out[o++] = b;
    }
    write_all(t, out, o);
    release(t);
    free(s);
    free(out);
}

JNIEXPORT jboolean JNICALL FN(nativeGetPixelData)(JNIEnv *env, jclass cls, jlong h, jobject buf) {
    uint8_t *addr = (*env)->GetDirectBufferAddress(env, buf);
    jlong cap = (*env)->GetDirectBufferCapacity(env, buf);
    Term *t = addr ? acquire(h, 0) : NULL;
    if (!t) return JNI_FALSE;
    int changed = 0;
    if ((jlong)t->cols * t->cw * t->rows * t->chh * 4 <= cap && (t->dirty || addr != t->lastbuf)) {
        render(t, addr);
        t->dirty = 0;
        t->lastbuf = addr;
        changed = 1;
    }
    release(t);
    return changed;
}

JNIEXPORT jintArray JNICALL FN(nativeGetDimensions)(JNIEnv *env, jclass cls, jlong h) {
    Term *t = acquire(h, 0);
    if (!t) return NULL;
    jint d[4] = {t->cols * t->cw, t->rows * t->chh, t->cols, t->rows};
    release(t);
    jintArray a = (*env)->NewIntArray(env, 4);
    if (a) (*env)->SetIntArrayRegion(env, a, 0, 4, d);
    return a;
}

JNIEXPORT void JNICALL FN(nativeResize)(JNIEnv *env, jclass cls, jlong h, jint cols, jint rows) {
    Term *t = acquire(h, 0);
    if (!t) return;
    term_resize(t, cols, rows);
    struct winsize ws = {t->rows, t->cols, t->cols * t->cw, t->rows * t->chh};
    if (t->fd >= 0) ioctl(t->fd, TIOCSWINSZ, &ws);  /* the shell gets SIGWINCH */
    release(t);
}

/* true only when new output was read and processed */
JNIEXPORT jboolean JNICALL FN(nativePollPty)(JNIEnv *env, jclass cls, jlong h) {
    Term *t = acquire(h, 0);
    if (!t) return JNI_FALSE;
    size_t n = drain(t);
    if (t->idle_minutes > 0 && !t->reaped && time(NULL) - t->last_input >= (time_t)t->idle_minutes * 60) {
        char m[48];
        snprintf(m, sizeof m, "\"idleMinutes\":%d", t->idle_minutes);
        audit("IDLE_TIMEOUT", 1, t->id, m);
        end_process(t, 200);
    }
    release(t);
    return n > 0;
}

JNIEXPORT jboolean JNICALL FN(nativeIsAlive)(JNIEnv *env, jclass cls, jlong h) {
    Term *t = acquire(h, 0);
    if (!t) return JNI_FALSE;
    if (!t->reaped) {
        pid_t r = waitpid(t->pid, NULL, WNOHANG);
        if (r == t->pid || (r < 0 && errno == ECHILD)) t->reaped = 1;
    }
    int alive = !t->reaped;
    release(t);
    return alive;
}

JNIEXPORT void JNICALL FN(nativeScroll)(JNIEnv *env, jclass cls, jlong h, jint delta) {
    Term *t = acquire(h, 0);
    if (!t) return;
    term_scroll(t, delta);
    release(t);
}

JNIEXPORT void JNICALL FN(nativeInitAudit)(JNIEnv *env, jclass cls, jstring jpath) {
    char *path = utf8(env, jpath, NULL);
    if (!path || !*path) { free(path); return; }
    mkdirs_for(path);
    FILE *f = fopen(path, "ae");
    if (!f) fprintf(stderr, "[Huorn] Cannot open the audit log %s: %s\n", path, strerror(errno));
    pthread_mutex_lock(&audit_mu);
    if (f) {
        if (audit_fp) fclose(audit_fp);
        audit_fp = f;
    }
    pthread_mutex_unlock(&audit_mu);
    free(path);
}

JNIEXPORT void JNICALL FN(nativeAuditEvent)(JNIEnv *env, jclass cls, jlong h, jstring type, jstring details) {
    char *e = utf8(env, type, NULL), *d = utf8(env, details, NULL);
    audit_details(e, 1, (long)h, d);
    free(e);
    free(d);
}

JNIEXPORT void JNICALL FN(nativeAuditEventGlobal)(JNIEnv *env, jclass cls, jstring type, jstring details) {
    char *e = utf8(env, type, NULL), *d = utf8(env, details, NULL);
    audit_details(e, 0, 0, d);
    free(e);
    free(d);
}

/*
 * Stand-in for the VNC SDK native library (libvncsdk), which can't be had. It implements the JNI
 * natives of com.lantarex.vncsdk that the program calls. In place of the cloud, a CloudListener
 * listens on 127.0.0.1:<system property vncsdk.port, default 5900> and speaks enough RFB 3.8 for a
 * viewer: VeNCrypt/Plain security (user name and password go to the program's SecurityCallback),
 * ServerInit, blank raw frames of the VirtualDisplay's size (nothing fills it on this host), and
 * key and pointer events handed to the InputEventsCallback. Callbacks run on the stand-in's own
 * threads (one per connection, one per listener), not on the looper thread of Library.init.
 * Built by pom.xml into target/native/libvncsdk.so.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAXC 8
#define PKG "com/lantarex/vncsdk/"
#define SRV "L" PKG "Server;"
#define CONN "L" PKG "Connection;"
#define LIS "L" PKG "CloudListener;"
#define J(type, cls, name) JNIEXPORT type JNICALL Java_com_lantarex_vncsdk_##cls##_##name

typedef struct Server Server;
typedef struct Listener { Server *s; int fd; jobject self, cb; pthread_t th; } Listener;
typedef struct Conn { Server *s; int fd, used, bpp; jobject jc; char peer[INET_ADDRSTRLEN]; } Conn;
struct Server {
  char name[256]; int w, h, n, dead; /* dead: 1 = destroy waits for the connections, 2 = the last one frees */
  jobject self, sec, con, in; Listener *lis;
  pthread_mutex_t mu; pthread_cond_t cv; Conn c[MAXC];
  char annotations, handler; /* their addresses are the sub-object handles */
};

static JavaVM *vm;
static jclass connCls, statusCls;
static __thread const char *lastError;
static __thread Server *current; /* the server whose connection this thread serves */

static Server *S(jlong p) { return (Server *)(intptr_t)p; }
static JNIEnv *attach(void) { JNIEnv *e; (*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&e, NULL); return e; }
static void unref(JNIEnv *e, jobject o) { if (o) (*e)->DeleteGlobalRef(e, o); }
static jboolean setRef(JNIEnv *e, jobject *slot, jobject o) { unref(e, *slot); *slot = o ? (*e)->NewGlobalRef(e, o) : NULL; return JNI_TRUE; }
static uint32_t be32(const unsigned char *p) { return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static int rd(int fd, void *b, size_t n) {
  for (size_t g = 0; g < n;) { ssize_t r = recv(fd, (char *)b + g, n - g, 0); if (r <= 0) return -1; g += r; }
  return 0;
}
static int wr(int fd, const void *b, size_t n) {
  for (size_t g = 0; g < n;) { ssize_t r = send(fd, (const char *)b + g, n - g, MSG_NOSIGNAL); if (r <= 0) return -1; g += r; }
  return 0;
}

/* Calls method m of callback o (none: no call); true for a true or non-null result. */
static jboolean call(JNIEnv *e, jobject o, const char *m, const char *sig, ...) {
  jboolean r = JNI_FALSE; va_list a;
  if (!o || (*e)->PushLocalFrame(e, 8)) return r;
  jmethodID id = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), m, sig);
  char t = strchr(sig, ')')[1];
  va_start(a, sig);
  if (!id) ;
  else if (t == 'Z') r = (*e)->CallBooleanMethodV(e, o, id, a);
  else if (t == 'V') (*e)->CallVoidMethodV(e, o, id, a);
  else r = (*e)->CallObjectMethodV(e, o, id, a) != NULL;
  va_end(a);
  if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionDescribe(e); (*e)->ExceptionClear(e); r = JNI_FALSE; }
  (*e)->PopLocalFrame(e, NULL);
  return r;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *v, void *reserved) {
  JNIEnv *e; vm = v;
  if ((*v)->GetEnv(v, (void **)&e, JNI_VERSION_1_6)) return JNI_ERR;
  /* Found here, through Library's class loader: FindClass on our own threads would not see it. */
  connCls = (*e)->FindClass(e, PKG "Connection");
  statusCls = connCls ? (*e)->FindClass(e, PKG "CloudListener$Status") : NULL;
  if (!statusCls) return JNI_ERR;
  connCls = (*e)->NewGlobalRef(e, connCls); statusCls = (*e)->NewGlobalRef(e, statusCls);
  return JNI_VERSION_1_6;
}

/* ---- Library, Logger, DataStore ---- */
J(jint, Library, nativeGetMajorVersion)(JNIEnv *e, jclass c) { return 1; }
J(jint, Library, nativeGetMinorVersion)(JNIEnv *e, jclass c) { return 15; }
J(jint, Library, nativeGetPatchVersion)(JNIEnv *e, jclass c) { return 1; }
J(jint, Library, nativeGetBuildNumber)(JNIEnv *e, jclass c) { return 34; }
J(jboolean, Library, nativeInitInternal)(JNIEnv *e, jclass c, jint a, jint b, jint p, jint n, jobject t, jboolean l) { return JNI_TRUE; }
J(jboolean, Library, nativeEnableAddOn)(JNIEnv *e, jclass c, jstring name) { return JNI_TRUE; }
J(jstring, Library, nativeGetLastError)(JNIEnv *e, jclass c) { return lastError ? (*e)->NewStringUTF(e, lastError) : NULL; }
J(void, Logger, nativeCreateAndroidLogger)(JNIEnv *e, jclass c) {}
J(jboolean, DataStore, nativeCreateFileStore)(JNIEnv *e, jclass c, jstring file) { return JNI_TRUE; }

/* ---- Server ---- */
static jint intCall(JNIEnv *e, jobject o, const char *m) {
  return (*e)->CallIntMethod(e, o, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), m, "()I"));
}
J(jlong, Server, nativeCreateAndroid)(JNIEnv *e, jobject self, jobject ctx, jobject projection, jobject vd) {
  jobject d = vd ? (*e)->CallObjectMethod(e, vd, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, vd),
      "getDisplay", "()Landroid/view/Display;")) : NULL;
  if (!d) { (*e)->ExceptionClear(e); lastError = "NotSupported"; return 0; }
  Server *s = calloc(1, sizeof *s);
  s->w = intCall(e, d, "getWidth"); s->h = intCall(e, d, "getHeight");
  pthread_mutex_init(&s->mu, NULL); pthread_cond_init(&s->cv, NULL);
  setRef(e, &s->self, self);
  return (jlong)(intptr_t)s;
}
J(void, Server, nativeSetFriendlyName)(JNIEnv *e, jobject o, jlong p, jstring name) {
  const char *c = (*e)->GetStringUTFChars(e, name, NULL);
  strncpy(S(p)->name, c, sizeof S(p)->name - 1);
  (*e)->ReleaseStringUTFChars(e, name, c);
}
J(jboolean, Server, nativeSetSecurityCallback)(JNIEnv *e, jobject o, jlong p, jobject cb) { return setRef(e, &S(p)->sec, cb); }
J(jboolean, Server, nativeSetConnectionCallback)(JNIEnv *e, jobject o, jlong p, jobject cb) { return setRef(e, &S(p)->con, cb); }
J(jboolean, Server, nativeSetInputEventsCallback)(JNIEnv *e, jobject o, jlong p, jobject cb) { return setRef(e, &S(p)->in, cb); }
J(jlong, Server, nativeGetAnnotationManager)(JNIEnv *e, jobject o, jlong p) { return (jlong)(intptr_t)&S(p)->annotations; }
J(jlong, Server, nativeGetConnectionHandler)(JNIEnv *e, jobject o, jlong p) { return (jlong)(intptr_t)&S(p)->handler; }
J(jboolean, AnnotationManager, nativeSetCallback)(JNIEnv *e, jobject o, jlong p, jobject cb) { return JNI_TRUE; } /* no annotations */
J(jstring, Server, nativeGetPeerAddress)(JNIEnv *e, jobject o, jlong p, jlong c) { return (*e)->NewStringUTF(e, ((Conn *)(intptr_t)c)->peer); }
J(void, Server, nativeDisconnectAll)(JNIEnv *e, jobject o, jlong p, jstring message, jobject flags) {
  Server *s = S(p);
  pthread_mutex_lock(&s->mu);
  for (int i = 0; i < MAXC; i++) if (s->c[i].used) shutdown(s->c[i].fd, SHUT_RDWR);
  pthread_mutex_unlock(&s->mu);
}
static void freeServer(JNIEnv *e, Server *s) {
  unref(e, s->self); unref(e, s->sec); unref(e, s->con); unref(e, s->in);
  pthread_mutex_destroy(&s->mu); pthread_cond_destroy(&s->cv); free(s);
}
static void stopListener(Listener *l) {
  if (l->fd < 0) return;
  shutdown(l->fd, SHUT_RDWR); pthread_join(l->th, NULL); close(l->fd); l->fd = -1;
}
J(void, Server, nativeDestroy)(JNIEnv *e, jobject o, jlong p) {
  Server *s = S(p);
  if (s->lis) { stopListener(s->lis); s->lis->s = NULL; }
  Java_com_lantarex_vncsdk_Server_nativeDisconnectAll(e, o, p, NULL, NULL);
  pthread_mutex_lock(&s->mu);
  s->dead = current == s ? 2 : 1; /* from one of its own callbacks, the last connection frees it */
  while (s->dead == 1 && s->n) pthread_cond_wait(&s->cv, &s->mu);
  pthread_mutex_unlock(&s->mu);
  if (s->dead == 1) freeServer(e, s);
}

/* ---- one RFB 3.8 connection ---- */
static int release(Conn *c) { /* 1 when the caller must free the server */
  Server *s = c->s;
  pthread_mutex_lock(&s->mu);
  close(c->fd); c->used = 0;
  int last = !--s->n && s->dead == 2;
  pthread_cond_broadcast(&s->cv); pthread_mutex_unlock(&s->mu);
  return last;
}
/* VeNCrypt (19), subtype Plain (256): the viewer sends user name and password in clear. */
static jboolean plainAuth(JNIEnv *e, Conn *c) {
  static const unsigned char subtypes[] = {0, 1, 0, 0, 1, 0}; /* version accepted; 1 subtype: Plain */
  unsigned char b[8]; char u[256] = "", p[256] = "";
  if (wr(c->fd, "\0\2", 2) || rd(c->fd, b, 2) || b[0] || b[1] != 2 || wr(c->fd, subtypes, 6)
      || rd(c->fd, b, 4) || be32(b) != 256 || rd(c->fd, b, 8) || be32(b) > 255 || be32(b + 4) > 255
      || rd(c->fd, u, be32(b)) || rd(c->fd, p, be32(b + 4))) return JNI_FALSE;
  return call(e, c->s->sec, "authenticateUser", "(" SRV CONN "Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Iterable;",
      c->s->self, c->jc, (*e)->NewStringUTF(e, u), (*e)->NewStringUTF(e, p));
}
static int blankFrame(Conn *c) {
  Server *s = c->s; size_t row = (size_t)s->w * c->bpp / 8; char *zero = calloc(1, row);
  unsigned char h[16] = {0, 0, 0, 1, 0, 0, 0, 0, s->w >> 8, s->w, s->h >> 8, s->h}; /* 1 raw rect */
  int r = wr(c->fd, h, 16);
  for (int y = 0; y < s->h && !r; y++) r = wr(c->fd, zero, row);
  free(zero);
  return r;
}
static void *session(void *arg) {
  Conn *c = arg; Server *s = c->s; JNIEnv *e = attach(); current = s;
  unsigned char b[20]; int ok = 0, started = 0;
  c->jc = (*e)->NewGlobalRef(e, (*e)->NewObject(e, connCls, (*e)->GetMethodID(e, connCls, "<init>", "(J)V"), (jlong)(intptr_t)c));
  if (wr(c->fd, "RFB 003.008\n", 12) || rd(c->fd, b, 12) || memcmp(b, "RFB 003.008\n", 12)) goto out;
  int pw = call(e, s->sec, "isPasswordRequired", "(" SRV CONN ")Z", s->self, c->jc);
  unsigned char types[] = {1, pw ? 19 : 1};
  if (wr(c->fd, types, 2) || rd(c->fd, b, 1) || b[0] != types[1]) goto out;
  ok = !pw || plainAuth(e, c);
  if (!ok) { wr(c->fd, "\0\0\0\1\0\0\0\25Authentication failed", 29); goto out; }
  size_t nl = strlen(s->name);
  unsigned char init[24] = {s->w >> 8, s->w, s->h >> 8, s->h, 32, 24, 0, 1, 0, 255, 0, 255, 0, 255, 16, 8, 0,
      0, 0, 0, nl >> 24, nl >> 16, nl >> 8, nl}; /* 32 bpp little-endian true colour, red shift 16 */
  if (wr(c->fd, "\0\0\0\0", 4) || rd(c->fd, b, 1) || wr(c->fd, init, 24) || wr(c->fd, s->name, nl)) goto out;
  started = 1;
  call(e, s->con, "connectionStarted", "(" SRV CONN ")V", s->self, c->jc);
  for (;;) {
    if (rd(c->fd, b, 1)) break;
    if (b[0] == 0) { if (rd(c->fd, b, 19)) break; c->bpp = b[3]; } /* SetPixelFormat: frames stay blank */
    else if (b[0] == 2) { /* SetEncodings: raw is always allowed */
      if (rd(c->fd, b, 3)) break;
      int n = b[1] << 8 | b[2];
      while (n-- > 0 && !rd(c->fd, b, 4)) ;
      if (n >= 0) break;
    } else if (b[0] == 3) { /* FramebufferUpdateRequest: the frame never changes, so only full ones */
      if (rd(c->fd, b, 9) || (!b[0] && blankFrame(c))) break;
    } else if (b[0] == 4) { /* KeyEvent */
      if (rd(c->fd, b, 7)) break;
      call(e, s->in, "keyEventCallback", "(" SRV "IZ)Z", s->self, (jint)be32(b + 3), (jboolean)(b[0] != 0));
    } else if (b[0] == 5) { /* PointerEvent */
      if (rd(c->fd, b, 5)) break;
      call(e, s->in, "pointerEventCallback", "(" SRV "IIIZ)Z", s->self, b[1] << 8 | b[2], b[3] << 8 | b[4], (jint)b[0], JNI_FALSE);
    } else if (b[0] == 6) { /* ClientCutText: skipped */
      if (rd(c->fd, b, 7)) break;
      uint32_t n = be32(b + 3);
      while (n && !rd(c->fd, b, 1)) n--;
      if (n) break;
    } else break;
  }
out:
  if (started) call(e, s->con, "connectionEnded", "(" SRV CONN ")V", s->self, c->jc);
  unref(e, c->jc);
  if (release(c)) freeServer(e, s);
  (*vm)->DetachCurrentThread(vm);
  return NULL;
}

/* ---- CloudListener: a loopback TCP listener in place of the cloud ---- */
static void *acceptLoop(void *arg) {
  Listener *l = arg; JNIEnv *e = attach();
  jobject online = (*e)->GetStaticObjectField(e, statusCls,
      (*e)->GetStaticFieldID(e, statusCls, "STATUS_ONLINE", "L" PKG "CloudListener$Status;"));
  call(e, l->cb, "listeningStatusChanged", "(" LIS "L" PKG "CloudListener$Status;)V", l->self, online);
  for (;;) {
    struct sockaddr_in a; socklen_t al = sizeof a; pthread_t t; Conn *c = NULL;
    int fd = accept(l->fd, (struct sockaddr *)&a, &al);
    if (fd < 0) { if (errno == EINTR || errno == ECONNABORTED) continue; break; }
    char peer[INET_ADDRSTRLEN];
    inet_ntop(AF_INET, &a.sin_addr, peer, sizeof peer);
    jstring jp = (*e)->NewStringUTF(e, peer);
    int allow = !l->cb || call(e, l->cb, "filterConnection", "(" LIS "Ljava/lang/String;)Z", l->self, jp);
    (*e)->DeleteLocalRef(e, jp);
    Server *s = l->s;
    pthread_mutex_lock(&s->mu);
    for (int i = 0; allow && !c && i < MAXC; i++) if (!s->c[i].used) c = &s->c[i];
    if (c) { c->s = s; c->fd = fd; c->used = 1; c->bpp = 32; memcpy(c->peer, peer, sizeof peer); s->n++; }
    pthread_mutex_unlock(&s->mu);
    if (!c) close(fd);
    else if (pthread_create(&t, NULL, session, c)) release(c);
    else pthread_detach(t);
  }
  (*vm)->DetachCurrentThread(vm);
  return NULL;
}
static int portSetting(JNIEnv *e) {
  jclass sys = (*e)->FindClass(e, "java/lang/System");
  jstring v = (*e)->CallStaticObjectMethod(e, sys, (*e)->GetStaticMethodID(e, sys, "getProperty",
      "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;"), (*e)->NewStringUTF(e, "vncsdk.port"), (*e)->NewStringUTF(e, "5900"));
  const char *c = (*e)->GetStringUTFChars(e, v, NULL);
  int port = atoi(c);
  (*e)->ReleaseStringUTFChars(e, v, c);
  return port;
}
J(jlong, CloudListener, nativeCreate)(JNIEnv *e, jobject self, jstring address, jstring key, jlong handler, jobject cb) {
  Listener *l = calloc(1, sizeof *l); int one = 1;
  struct sockaddr_in a = {.sin_family = AF_INET, .sin_port = htons(portSetting(e)), .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
  l->fd = socket(AF_INET, SOCK_STREAM, 0);
  setsockopt(l->fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
  if (bind(l->fd, (struct sockaddr *)&a, sizeof a) || listen(l->fd, 4)) { close(l->fd); free(l); lastError = "Failed"; return 0; }
  l->s = (Server *)((char *)(intptr_t)handler - offsetof(Server, handler));
  setRef(e, &l->self, self); setRef(e, &l->cb, cb);
  if (!pthread_create(&l->th, NULL, acceptLoop, l)) return (jlong)(intptr_t)(l->s->lis = l);
  close(l->fd); unref(e, l->self); unref(e, l->cb); free(l); lastError = "Failed";
  return 0;
}
J(void, CloudListener, nativeDestroy)(JNIEnv *e, jobject o, jlong p) {
  Listener *l = (Listener *)(intptr_t)p;
  stopListener(l);
  if (l->s && l->s->lis == l) l->s->lis = NULL;
  unref(e, l->self); unref(e, l->cb); free(l);
}

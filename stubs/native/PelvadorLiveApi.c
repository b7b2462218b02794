/*
 * Stand-in for the native streaming engine PelvadorLiveApi (com.pelvador.jni.PelvadorLiveApi),
 * which cannot be had. It connects to no server and decodes nothing: one native object per
 * instance (kept in JniObject.mNativeObject) with its role, its observer and its last parameters.
 * StartRecv/StartPublish report to the observer (a PelvadorLiveObs) what a connection would: a URL
 * with a scheme connects (OK_WatchConnect, StartBuffering then StopBuffering, or OK_PublishConnect),
 * any other URL fails (ERROR_WatchConnect or ERROR_PublishConnect, and -1). The Push* calls accept
 * their data.
 * The pixel-format functions do the real conversions.
 *
 * Byte orders follow the libyuv names: ARGB8888 is B,G,R,A in memory, ABGR8888 is R,G,B,A (what
 * Android calls RGBA_8888), RGBA8888 is A,B,G,R. YUV420SP is NV21 (Y plane, then V,U pairs);
 * YV12 is planar Y, V, U; YuvPlanar is I420 (Y, U, V); SemiPlanar as a target of the NV21 swap is
 * NV12 (Y, then U,V pairs).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

enum { OK_PublishConnect = 0, ERROR_PublishConnect = 1, OK_WatchConnect = 2, ERROR_WatchConnect = 3,
       StartBuffering = 4, StopBuffering = 5 };

typedef struct {
    int role;          /* 0 publish, 1 play */
    jobject observer;  /* global ref */
    jint buffer_time;
} LiveApi;

static jfieldID handle_field(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    return (*env)->GetFieldID(env, cls, "mNativeObject", "J");
}

static LiveApi *get(JNIEnv *env, jobject self) {
    return (LiveApi *) (intptr_t) (*env)->GetLongField(env, self, handle_field(env, self));
}

static void notify(JNIEnv *env, LiveApi *api, int event, const char *text) {
    if (api->observer == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, api->observer);
    jmethodID m = (*env)->GetMethodID(env, cls, "onEvent", "(ILjava/lang/String;)V");
    jstring s = (*env)->NewStringUTF(env, text);
    (*env)->CallVoidMethod(env, api->observer, m, event, s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
}

static int has_scheme(JNIEnv *env, jstring url) {
    if (url == NULL) return 0;
    const char *c = (*env)->GetStringUTFChars(env, url, NULL);
    const char *sep = strstr(c, "://");
    int ok = sep != NULL && sep > c;
    for (const char *p = c; ok && p < sep; p++) {
        char ch = *p;
        ok = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (p > c && ((ch >= '0' && ch <= '9') || ch == '+' || ch == '-' || ch == '.'));
    }
    (*env)->ReleaseStringUTFChars(env, url, c);
    return ok;
}

static int open_stream(JNIEnv *env, jobject self, jstring url, int ok_event, int error_event) {
    LiveApi *api = get(env, self);
    if (api == NULL) return -1;
    if (!has_scheme(env, url)) {
        notify(env, api, error_event, "unsupported url");
        return -1;
    }
    notify(env, api, ok_event, "");
    if (ok_event == OK_WatchConnect) {
        notify(env, api, StartBuffering, "");
        notify(env, api, StopBuffering, "");
    }
    return 0;
}

#define API(ret, name) JNIEXPORT ret JNICALL Java_com_pelvador_jni_PelvadorLiveApi_##name

API(void, CreateVinnyLive)(JNIEnv *env, jobject self, jint type) {
    LiveApi *api = calloc(1, sizeof(LiveApi));
    api->role = type;
    (*env)->SetLongField(env, self, handle_field(env, self), (jlong) (intptr_t) api);
}

API(void, DestoryVinnyLive)(JNIEnv *env, jobject self) {
    LiveApi *api = get(env, self);
    if (api == NULL) return;
    if (api->observer != NULL) (*env)->DeleteGlobalRef(env, api->observer);
    free(api);
    (*env)->SetLongField(env, self, handle_field(env, self), 0);
}

static jint add_observer(JNIEnv *env, jobject self, jobject obs) {
    LiveApi *api = get(env, self);
    if (api == NULL || obs == NULL) return -1;
    if (api->observer != NULL) (*env)->DeleteGlobalRef(env, api->observer);
    api->observer = (*env)->NewGlobalRef(env, obs);
    return 0;
}

API(jint, AddPushObs)(JNIEnv *env, jobject self, jobject obs) { return add_observer(env, self, obs); }
API(jint, AddPlayerObs)(JNIEnv *env, jobject self, jobject obs) { return add_observer(env, self, obs); }

API(jint, SetParam)(JNIEnv *env, jobject self, jstring param, jint type) {
    LiveApi *api = get(env, self);
    if (api == NULL || param == NULL) return -1;
    jclass json = (*env)->FindClass(env, "org/json/JSONObject");
    jmethodID ctor = (*env)->GetMethodID(env, json, "<init>", "(Ljava/lang/String;)V");
    jobject obj = (*env)->NewObject(env, json, ctor, param);
    if (obj == NULL || (*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    jmethodID opt_int = (*env)->GetMethodID(env, json, "optInt", "(Ljava/lang/String;)I");
    jstring key = (*env)->NewStringUTF(env, "buffer_time");
    api->buffer_time = (*env)->CallIntMethod(env, obj, opt_int, key);
    return 0;
}

API(jint, SetMonitorLogParam)(JNIEnv *env, jobject self, jstring param) { return 0; }
API(jint, OpenNoiseCancelling)(JNIEnv *env, jobject self, jboolean enable) { return 0; }
API(jint, SetVolumeAmplificateSize)(JNIEnv *env, jobject self, jfloat size) { return 0; }

API(jint, StartPublish)(JNIEnv *env, jobject self, jstring url) {
    return open_stream(env, self, url, OK_PublishConnect, ERROR_PublishConnect);
}
API(jint, StopPublish)(JNIEnv *env, jobject self) { return 0; }
API(jint, StartRecv)(JNIEnv *env, jobject self, jstring url) {
    return open_stream(env, self, url, OK_WatchConnect, ERROR_WatchConnect);
}
API(jint, StopRecv)(JNIEnv *env, jobject self) { return 0; }

API(jint, PushVideoData)(JNIEnv *env, jobject self, jbyteArray data, jint len) { return 0; }
API(jint, PushAudioData)(JNIEnv *env, jobject self, jbyteArray data, jint len) { return 0; }
API(jint, PushVideoDataMs)(JNIEnv *env, jobject self, jbyteArray data, jint len, jlong ts) { return 0; }
API(jint, PushAudioDataMs)(JNIEnv *env, jobject self, jbyteArray data, jint len, jlong ts) { return 0; }
API(jint, PushH264Data)(JNIEnv *env, jobject self, jbyteArray data, jint len, jint type, jlong ts) { return len; }
API(jint, PushAACData)(JNIEnv *env, jobject self, jbyteArray data, jint len, jlong ts) { return len; }
API(jint, PushH264DataTs)(JNIEnv *env, jobject self, jbyteArray data, jint len, jint type, jlong ts) { return len; }
API(jint, PushAACDataTs)(JNIEnv *env, jobject self, jbyteArray data, jint len, jint type, jlong ts) { return len; }

API(jint, GetRealityBufferTime)(JNIEnv *env, jobject self) {
    LiveApi *api = get(env, self);
    return api == NULL ? 0 : api->buffer_time;
}

API(jstring, TokenTransition)(JNIEnv *env, jclass cls, jstring token) { return token; }
API(jstring, GetMCSDKVersion)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, "stand-in"); }
API(void, EnableDebug)(JNIEnv *env, jclass cls, jboolean mode) {}
API(void, GLReadPixels)(JNIEnv *env, jclass cls, jint x, jint y, jint w, jint h, jint format, jint type) {}

/* ------------------------------------------------------------------ pixel formats */

typedef struct {
    jbyteArray src_array, dst_array;
    uint8_t *src, *dst;
} Buffers;

static int lock(JNIEnv *env, Buffers *b, jbyteArray src, jbyteArray dst) {
    b->src_array = src;
    b->dst_array = dst;
    if (src == NULL || dst == NULL) return 0;
    b->src = (uint8_t *) (*env)->GetByteArrayElements(env, src, NULL);
    b->dst = (uint8_t *) (*env)->GetByteArrayElements(env, dst, NULL);
    return 1;
}

static void unlock(JNIEnv *env, Buffers *b) {
    (*env)->ReleaseByteArrayElements(env, b->src_array, (jbyte *) b->src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, b->dst_array, (jbyte *) b->dst, 0);
}

static uint8_t clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : (uint8_t) v; }

/* BT.601 limited range */
static uint8_t rgb_y(int r, int g, int b) { return clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16); }
static uint8_t rgb_u(int r, int g, int b) { return clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128); }
static uint8_t rgb_v(int r, int g, int b) { return clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128); }

/* four bytes per pixel, the red, green and blue bytes at offsets ri, gi, bi; to NV21 */
static void rgb_to_nv21(const uint8_t *src, uint8_t *dst, int w, int h, int ri, int gi, int bi) {
    uint8_t *vu = dst + w * h;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            const uint8_t *p = src + (y * w + x) * 4;
            dst[y * w + x] = rgb_y(p[ri], p[gi], p[bi]);
            if ((y & 1) == 0 && (x & 1) == 0) {
                uint8_t *c = vu + (y / 2) * w + x;
                c[0] = rgb_v(p[ri], p[gi], p[bi]);
                c[1] = rgb_u(p[ri], p[gi], p[bi]);
            }
        }
    }
}

#define CONVERT(name, ri, gi, bi)                                                                  \
    API(void, name)(JNIEnv *env, jclass cls, jbyteArray src, jbyteArray dst, jint w, jint h) {     \
        Buffers b;                                                                                 \
        if (!lock(env, &b, src, dst)) return;                                                      \
        rgb_to_nv21(b.src, b.dst, w, h, ri, gi, bi);                                               \
        unlock(env, &b);                                                                           \
    }

CONVERT(ConvertARGB8888ToYUV420SP, 2, 1, 0)
CONVERT(ConvertABGR8888ToYUV420SP, 0, 1, 2)
CONVERT(ConvertRGBA8888ToYUV420SP, 3, 2, 1)

/* YV12 (Y, V, U) to NV21 (Y, then V,U pairs) */
API(void, SwapYV122SemiPlanar)(JNIEnv *env, jclass cls, jbyteArray src, jbyteArray dst, jint w, jint h) {
    Buffers b;
    if (!lock(env, &b, src, dst)) return;
    int ys = w * h, cs = ys / 4;
    memcpy(b.dst, b.src, ys);
    for (int i = 0; i < cs; i++) {
        b.dst[ys + 2 * i] = b.src[ys + i];
        b.dst[ys + 2 * i + 1] = b.src[ys + cs + i];
    }
    unlock(env, &b);
}

/* YV12 (Y, V, U) to I420 (Y, U, V) */
API(void, SwapYV122YuvPlanar)(JNIEnv *env, jclass cls, jbyteArray src, jbyteArray dst, jint w, jint h) {
    Buffers b;
    if (!lock(env, &b, src, dst)) return;
    int ys = w * h, cs = ys / 4;
    memcpy(b.dst, b.src, ys);
    memcpy(b.dst + ys, b.src + ys + cs, cs);
    memcpy(b.dst + ys + cs, b.src + ys, cs);
    unlock(env, &b);
}

/* NV21 (Y, then V,U pairs) to I420 (Y, U, V) */
API(void, SwapNV212YuvPlanar)(JNIEnv *env, jclass cls, jbyteArray src, jbyteArray dst, jint w, jint h) {
    Buffers b;
    if (!lock(env, &b, src, dst)) return;
    int ys = w * h, cs = ys / 4;
    memcpy(b.dst, b.src, ys);
    for (int i = 0; i < cs; i++) {
        b.dst[ys + i] = b.src[ys + 2 * i + 1];
        b.dst[ys + cs + i] = b.src[ys + 2 * i];
    }
    unlock(env, &b);
}

/* NV21 (V,U pairs) to NV12 (U,V pairs) */
API(void, SwapNV212SemiPlanar)(JNIEnv *env, jclass cls, jbyteArray src, jbyteArray dst, jint w, jint h) {
    Buffers b;
    if (!lock(env, &b, src, dst)) return;
    int ys = w * h, cs = ys / 4;
    memcpy(b.dst, b.src, ys);
    for (int i = 0; i < cs; i++) {
        b.dst[ys + 2 * i] = b.src[ys + 2 * i + 1];
        b.dst[ys + 2 * i + 1] = b.src[ys + 2 * i];
    }
    unlock(env, &b);
}

/* where the pixel (x, y) of a w x h picture lands when the picture turns clockwise by rotation */
static void rotate_point(int x, int y, int w, int h, int rotation, int *ox, int *oy, int *ow) {
    switch (rotation) {
    case 90: *ox = h - 1 - y; *oy = x; *ow = h; break;
    case 180: *ox = w - 1 - x; *oy = h - 1 - y; *ow = w; break;
    case 270: *ox = y; *oy = w - 1 - x; *ow = h; break;
    default: *ox = x; *oy = y; *ow = w; break;
    }
}

API(void, RGBARotate)(JNIEnv *env, jclass cls, jbyteArray src, jbyteArray dst, jint w, jint h, jint rotation) {
    Buffers b;
    if (!lock(env, &b, src, dst)) return;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int ox, oy, ow;
            rotate_point(x, y, w, h, rotation, &ox, &oy, &ow);
            memcpy(b.dst + (oy * ow + ox) * 4, b.src + (y * w + x) * 4, 4);
        }
    }
    unlock(env, &b);
}

/* NV21 turned clockwise by rotation: the Y plane pixel by pixel, the V,U plane pair by pair */
API(void, YUV420spRotate90)(JNIEnv *env, jclass cls, jbyteArray src, jbyteArray dst, jint w, jint h, jint rotation) {
    Buffers b;
    if (!lock(env, &b, src, dst)) return;
    int ys = w * h, ox, oy, ow;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            rotate_point(x, y, w, h, rotation, &ox, &oy, &ow);
            b.dst[oy * ow + ox] = b.src[y * w + x];
        }
    }
    for (int y = 0; y < h / 2; y++) {
        for (int x = 0; x < w / 2; x++) {
            rotate_point(x, y, w / 2, h / 2, rotation, &ox, &oy, &ow);
            memcpy(b.dst + ys + (oy * ow + ox) * 2, b.src + ys + (y * (w / 2) + x) * 2, 2);
        }
    }
    unlock(env, &b);
}

/* NV21 to R,G,B,A bytes */
API(void, YUV420spToRBGA)(JNIEnv *env, jclass cls, jbyteArray src, jbyteArray dst, jint w, jint h) {
    Buffers b;
    if (!lock(env, &b, src, dst)) return;
    const uint8_t *vu = b.src + w * h;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int c = 298 * (b.src[y * w + x] - 16);
            const uint8_t *p = vu + (y / 2) * w + (x & ~1);
            int v = p[0] - 128, u = p[1] - 128;
            uint8_t *o = b.dst + (y * w + x) * 4;
            o[0] = clamp((c + 409 * v + 128) >> 8);
            o[1] = clamp((c - 100 * u - 208 * v + 128) >> 8);
            o[2] = clamp((c + 516 * u + 128) >> 8);
            o[3] = 255;
        }
    }
    unlock(env, &b);
}

/*
 * Copies the rows of a padded image plane into a packed buffer: each row holds width pixels of
 * pixelStride bytes (the rotation argument) followed by rowPadding bytes (the align argument).
 */
API(void, ConvertABGRPlaneToData)(JNIEnv *env, jclass cls, jbyteArray src, jbyteArray dst, jint w, jint h, jint rotation,
                                  jint align) {
    Buffers b;
    if (!lock(env, &b, src, dst)) return;
    int row = w * rotation;
    for (int y = 0; y < h; y++) memcpy(b.dst + y * row, b.src + y * (row + align), row);
    unlock(env, &b);
}

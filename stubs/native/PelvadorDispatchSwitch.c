/*
 * Stand-in for the native library PelvadorDispatchSwitch (the dispatch engine of
 * com.pelvador.dispatchswitch.DispatchSwitch), which cannot be had. One native object per
 * DispatchSwitch, kept in JniObject.mNativeObject, with the delegate it reports to.
 *
 * Start(definition, streamType) runs on its own thread: it asks the delegate for
 * GetDispatchUrl() and hands it to OnDispatchWithUrl(url); the delegate fetches it and gives the
 * body back through SetDispatchData. That data is a JSON object (parsed with org.json through
 * JNI) whose keys are stream types (rtmp_url, httpflv_url, hls_domainname, mp4_domainname), each
 * mapping definitions (same, 360p, 480p, 720p, a, 916crop) to URLs. The definitions found for the
 * current stream type go to OnSupportResolutions (comma-separated), then OnStartWithUrl(url,
 * definition) plays the requested definition, or the first one found when it is missing. Data it
 * cannot use goes to OnPlayEvent(3, message).
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_RESOLUTIONS 64  /* the DEFINITIONS names, comma-joined */
#define ERROR_DISPATCH 3

static const char *DEFINITIONS[] = {"same", "360p", "480p", "720p", "a", "916crop"};
#define DEFINITION_COUNT (sizeof(DEFINITIONS) / sizeof(DEFINITIONS[0]))

typedef struct {
    JavaVM *vm;
    jobject delegate;        /* global ref */
    jclass json_class;       /* org.json.JSONObject, global ref */
    pthread_mutex_t lock;
    int model;
    int running;             /* between Start and Stop */
    int threads;             /* dispatch threads under way */
    int deleted;             /* freed when the last thread ends */
    char *definition;        /* malloc'ed, as are all texts taken from Java */
    char *stream_type;
    char resolutions[MAX_RESOLUTIONS];
} DispatchSwitch;

static jfieldID handle_field(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    return (*env)->GetFieldID(env, cls, "mNativeObject", "J");
}

static DispatchSwitch *get(JNIEnv *env, jobject self) {
    return (DispatchSwitch *) (intptr_t) (*env)->GetLongField(env, self, handle_field(env, self));
}

/* A malloc'ed copy of s, "" for null; the caller frees it. */
static char *dup_jstring(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *out = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return out;
}

/* Calls a void method of the delegate taking (String) or (String, String). */
static void call_strings(JNIEnv *env, DispatchSwitch *ds, const char *name, const char *a, const char *b) {
    if (ds->delegate == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, ds->delegate);
    jstring ja = (*env)->NewStringUTF(env, a);
    if (b == NULL) {
        jmethodID m = (*env)->GetMethodID(env, cls, name, "(Ljava/lang/String;)V");
        (*env)->CallVoidMethod(env, ds->delegate, m, ja);
    } else {
        jstring jb = (*env)->NewStringUTF(env, b);
        jmethodID m = (*env)->GetMethodID(env, cls, name, "(Ljava/lang/String;Ljava/lang/String;)V");
        (*env)->CallVoidMethod(env, ds->delegate, m, ja, jb);
        (*env)->DeleteLocalRef(env, jb);
    }
    (*env)->DeleteLocalRef(env, ja);
    (*env)->DeleteLocalRef(env, cls);
}

static void play_event(JNIEnv *env, DispatchSwitch *ds, jint event, jstring info) {
    if (ds->delegate == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, ds->delegate);
    jmethodID m = (*env)->GetMethodID(env, cls, "OnPlayEvent", "(ILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, ds->delegate, m, event, info);
    (*env)->DeleteLocalRef(env, cls);
}

/* Reports format, its %s (if any) filled with arg. */
static void play_error(JNIEnv *env, DispatchSwitch *ds, const char *format, const char *arg) {
    char *message = malloc(strlen(format) + strlen(arg) + 1);
    sprintf(message, format, arg);
    jstring s = (*env)->NewStringUTF(env, message);
    free(message);
    play_event(env, ds, ERROR_DISPATCH, s);
    (*env)->DeleteLocalRef(env, s);
}

static void free_switch(JNIEnv *env, DispatchSwitch *ds) {
    if (ds->delegate != NULL) (*env)->DeleteGlobalRef(env, ds->delegate);
    (*env)->DeleteGlobalRef(env, ds->json_class);
    pthread_mutex_destroy(&ds->lock);
    free(ds->definition);
    free(ds->stream_type);
    free(ds);
}

static void *dispatch_thread(void *arg) {
    DispatchSwitch *ds = arg;
    JNIEnv *env;
    if ((*ds->vm)->AttachCurrentThread(ds->vm, (void **) &env, NULL) != JNI_OK) return NULL;
    if (ds->delegate != NULL) {
        jclass cls = (*env)->GetObjectClass(env, ds->delegate);
        jmethodID m = (*env)->GetMethodID(env, cls, "GetDispatchUrl", "()Ljava/lang/String;");
        jstring url = (*env)->CallObjectMethod(env, ds->delegate, m);
        char *text = dup_jstring(env, url);
        call_strings(env, ds, "OnDispatchWithUrl", text, NULL);
        free(text);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    }
    pthread_mutex_lock(&ds->lock);
    int last = --ds->threads == 0 && ds->deleted;
    pthread_mutex_unlock(&ds->lock);
    JavaVM *vm = ds->vm;
    if (last) free_switch(env, ds);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_pelvador_dispatchswitch_DispatchSwitch_NewDispatchSwitch(JNIEnv *env, jobject self) {
    DispatchSwitch *ds = calloc(1, sizeof(DispatchSwitch));
    (*env)->GetJavaVM(env, &ds->vm);
    pthread_mutex_init(&ds->lock, NULL);
    jclass json = (*env)->FindClass(env, "org/json/JSONObject");
    ds->json_class = (*env)->NewGlobalRef(env, json);
    ds->definition = strdup("same");
    ds->stream_type = strdup("rtmp_url");
    (*env)->SetLongField(env, self, handle_field(env, self), (jlong) (intptr_t) ds);
}

JNIEXPORT void JNICALL Java_com_pelvador_dispatchswitch_DispatchSwitch_DeleteDispatchSwitch(JNIEnv *env, jobject self) {
    DispatchSwitch *ds = get(env, self);
    if (ds == NULL) return;
    (*env)->SetLongField(env, self, handle_field(env, self), 0);
    pthread_mutex_lock(&ds->lock);
    ds->deleted = 1;
    int idle = ds->threads == 0;
    pthread_mutex_unlock(&ds->lock);
    /* a dispatch thread under way frees it when it ends */
    if (idle) free_switch(env, ds);
}

JNIEXPORT void JNICALL Java_com_pelvador_dispatchswitch_DispatchSwitch_SetDelegate(JNIEnv *env, jobject self, jobject delegate) {
    DispatchSwitch *ds = get(env, self);
    if (ds == NULL) return;
    if (ds->delegate != NULL) (*env)->DeleteGlobalRef(env, ds->delegate);
    ds->delegate = delegate == NULL ? NULL : (*env)->NewGlobalRef(env, delegate);
}

JNIEXPORT void JNICALL Java_com_pelvador_dispatchswitch_DispatchSwitch_Init(JNIEnv *env, jobject self, jint model) {
    DispatchSwitch *ds = get(env, self);
    if (ds != NULL) ds->model = model;
}

JNIEXPORT jint JNICALL Java_com_pelvador_dispatchswitch_DispatchSwitch_Start(JNIEnv *env, jobject self, jstring definition, jstring streamType) {
    DispatchSwitch *ds = get(env, self);
    if (ds == NULL) return -1;
    pthread_mutex_lock(&ds->lock);
    free(ds->definition);
    free(ds->stream_type);
    ds->definition = dup_jstring(env, definition);
    ds->stream_type = dup_jstring(env, streamType);
    ds->running = 1;
    ds->threads++;
    pthread_mutex_unlock(&ds->lock);
    pthread_t thread;
    if (pthread_create(&thread, NULL, dispatch_thread, ds) != 0) {
        pthread_mutex_lock(&ds->lock);
        ds->threads--;
        pthread_mutex_unlock(&ds->lock);
        return -1;
    }
    pthread_detach(thread);
    return 0;
}

JNIEXPORT void JNICALL Java_com_pelvador_dispatchswitch_DispatchSwitch_Stop(JNIEnv *env, jobject self) {
    DispatchSwitch *ds = get(env, self);
    if (ds != NULL) ds->running = 0;
}

JNIEXPORT void JNICALL Java_com_pelvador_dispatchswitch_DispatchSwitch_Reset(JNIEnv *env, jobject self) {
    DispatchSwitch *ds = get(env, self);
    if (ds == NULL) return;
    pthread_mutex_lock(&ds->lock);
    ds->resolutions[0] = 0;
    pthread_mutex_unlock(&ds->lock);
}

JNIEXPORT void JNICALL Java_com_pelvador_dispatchswitch_DispatchSwitch_PushMsgInfo(JNIEnv *env, jobject self) {
    DispatchSwitch *ds = get(env, self);
    if (ds == NULL) return;
    char resolutions[MAX_RESOLUTIONS];
    pthread_mutex_lock(&ds->lock);
    strcpy(resolutions, ds->resolutions);
    pthread_mutex_unlock(&ds->lock);
    if (resolutions[0]) call_strings(env, ds, "OnSupportResolutions", resolutions, NULL);
}

JNIEXPORT void JNICALL Java_com_pelvador_dispatchswitch_DispatchSwitch_SetPlayEvent(JNIEnv *env, jobject self, jint event, jstring info) {
    DispatchSwitch *ds = get(env, self);
    if (ds != NULL) play_event(env, ds, event, info);
}

JNIEXPORT jint JNICALL Java_com_pelvador_dispatchswitch_DispatchSwitch_SetDispatchData(JNIEnv *env, jobject self, jstring data) {
    DispatchSwitch *ds = get(env, self);
    if (ds == NULL) return -1;
    jmethodID ctor = (*env)->GetMethodID(env, ds->json_class, "<init>", "(Ljava/lang/String;)V");
    jobject json = data == NULL ? NULL : (*env)->NewObject(env, ds->json_class, ctor, data);
    if (json == NULL || (*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        play_error(env, ds, "dispatch data is not a JSON object", "");
        return -1;
    }
    pthread_mutex_lock(&ds->lock);
    char *definition = strdup(ds->definition), *stream_type = strdup(ds->stream_type);
    pthread_mutex_unlock(&ds->lock);
    int result = -1;

    jmethodID opt_object = (*env)->GetMethodID(env, ds->json_class, "optJSONObject", "(Ljava/lang/String;)Lorg/json/JSONObject;");
    jmethodID opt_string = (*env)->GetMethodID(env, ds->json_class, "optString", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, stream_type);
    jobject urls = (*env)->CallObjectMethod(env, json, opt_object, key);
    if (urls == NULL) {
        play_error(env, ds, "no %s in dispatch data", stream_type);
        goto done;
    }
    char resolutions[MAX_RESOLUTIONS] = "";
    const char *chosen = NULL, *first = NULL;
    char *chosen_url = NULL, *first_url = NULL;
    for (size_t i = 0; i < DEFINITION_COUNT; i++) {
        jstring name = (*env)->NewStringUTF(env, DEFINITIONS[i]);
        jstring url = (*env)->CallObjectMethod(env, urls, opt_string, name);
        const char *c = (*env)->GetStringUTFChars(env, url, NULL);
        if (c[0]) {
            if (resolutions[0]) strcat(resolutions, ",");
            strcat(resolutions, DEFINITIONS[i]);
            if (first == NULL) {
                first = DEFINITIONS[i];
                first_url = strdup(c);
            }
            if (strcmp(DEFINITIONS[i], definition) == 0) {
                chosen = DEFINITIONS[i];
                chosen_url = strdup(c);
            }
        }
        (*env)->ReleaseStringUTFChars(env, url, c);
        (*env)->DeleteLocalRef(env, url);
        (*env)->DeleteLocalRef(env, name);
    }
    if (first == NULL) {
        play_error(env, ds, "no play URL for %s in dispatch data", stream_type);
        goto done;
    }
    pthread_mutex_lock(&ds->lock);
    strcpy(ds->resolutions, resolutions);
    int running = ds->running;
    pthread_mutex_unlock(&ds->lock);
    call_strings(env, ds, "OnSupportResolutions", resolutions, NULL);
    if (running) {
        if (chosen != NULL) call_strings(env, ds, "OnStartWithUrl", chosen_url, chosen);
        else call_strings(env, ds, "OnStartWithUrl", first_url, first);
    }
    free(chosen_url);
    free(first_url);
    result = 0;
done:
    free(definition);
    free(stream_type);
    return result;
}

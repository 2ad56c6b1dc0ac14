/* Stand-in for libjp, the native library of the browser's plug-in: the pipes the browser hands
   the plug-in VM, its environment, the browser's event window and the bitmap of a printed applet.
   Linux, JNI. Built by the Maven build into target/native/liblibjp.so. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

static pid_t parent;
static int pluginVersion;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *r) {
    parent = getppid();
    return JNI_VERSION_1_8;
}

JNIEXPORT jobject JNICALL Java_sun_plugin_navig_os2_Plugin_getPipe(JNIEnv *e, jclass c, jint fd) {
    jclass k = (*e)->FindClass(e, "java/io/FileDescriptor");
    if (!k) return NULL;
    jobject o = (*e)->NewObject(e, k, (*e)->GetMethodID(e, k, "<init>", "()V"));
    if (o) (*e)->SetIntField(e, o, (*e)->GetFieldID(e, k, "fd", "I"), fd);
    return o;
}

JNIEXPORT jboolean JNICALL Java_sun_plugin_navig_os2_Plugin_parentAlive(JNIEnv *e, jclass c) {
    return getppid() == parent; /* an orphan is adopted by another process */
}

JNIEXPORT jstring JNICALL Java_sun_plugin_navig_os2_Plugin_getenv(JNIEnv *e, jclass c, jstring n) {
    if (!n) return NULL;
    const char *s = (*e)->GetStringUTFChars(e, n, NULL);
    if (!s) return NULL;
    char *v = getenv(s);
    (*e)->ReleaseStringUTFChars(e, n, s);
    return v ? (*e)->NewStringUTF(e, v) : NULL;
}

JNIEXPORT void JNICALL Java_sun_plugin_navig_os2_Plugin_closeNativePipes(JNIEnv *e, jclass c) {
    close(11); close(12); close(13);
}

/* The browser waited on a semaphore for these; here it sees the pipes close and the VM end. */
JNIEXPORT void JNICALL Java_sun_plugin_navig_os2_Plugin_signalExitComplete(JNIEnv *e, jclass c) {}

/* The browser's native side calls in on threads of its own; here every caller is a Java thread. */
JNIEXPORT void JNICALL Java_sun_plugin_navig_os2_Plugin_attachThread(JNIEnv *e, jclass c) {}

JNIEXPORT void JNICALL Java_sun_plugin_navig_os2_Plugin_setPluginVersion(JNIEnv *e, jclass c, jint v) {
    pluginVersion = v;
}

/* The browser posts an event to its window; the stand-in reads fd 12 all the time. */
JNIEXPORT jboolean JNICALL Java_sun_plugin_navig_os2_Worker_sendRequest(JNIEnv *e, jclass c,
        jint win, jstring evt, jstring count) {
    return win != 0;
}

/* The printed bitmap (0xAARRGGBB, row after row) as a binary PPM: print-<type>.ppm. */
JNIEXPORT void JNICALL Java_sun_plugin_navig_os2_Os2AppletViewer_savePixels(JNIEnv *e, jobject o,
        jintArray px, jint type, jint w, jint h, jint index) {
    char name[40];
    if (!px || w <= 0 || h <= 0 || (*e)->GetArrayLength(e, px) < (jsize)w * h) return;
    snprintf(name, sizeof name, "print-%d.ppm", (int)type);
    FILE *f = fopen(name, "wb");
    if (!f) return;
    jint *p = (*e)->GetIntArrayElements(e, px, NULL);
    if (p) {
        fprintf(f, "P6\n%d %d\n255\n", (int)w, (int)h);
        for (long i = 0; i < (long)w * h; i++) {
            unsigned v = (unsigned)p[i];
            putc(v >> 16 & 255, f); putc(v >> 8 & 255, f); putc(v & 255, f);
        }
        (*e)->ReleaseIntArrayElements(e, px, p, JNI_ABORT);
    }
    fclose(f);
}

/* The JavaScript bridge: the browser's side calls back into Plugin.evalString. */
JNIEXPORT jstring JNICALL Java_sun_plugin_javascript_navig_Window_evalString(JNIEnv *e, jclass c,
        jint id, jstring script) {
    jclass k = (*e)->FindClass(e, "sun/plugin/navig/os2/Plugin");
    if (!k) return NULL;
    jmethodID m = (*e)->GetStaticMethodID(e, k, "evalString", "(ILjava/lang/String;)Ljava/lang/String;");
    return m ? (jstring)(*e)->CallStaticObjectMethod(e, k, m, id, script) : NULL;
}

/*
 * Stand-in for the app's native engine (libmain, SDL-based), which is not part of this
 * repository. It implements only the native methods that SDLActivity declares, so that the Java
 * side runs:
 *  - nativeHandleRecharge: payment belongs to a billing service that is not here, so every
 *    recharge is answered as not paid: WebViewBridge.sendPaymentResult(PAY_STATUS_NOT_PAID = 0,
 *    PAY_CODE_NO_BILLING = -1).
 *  - nativeOpenBrowserUrl, nativeAppReLogin: opening a browser and signing in again are the
 *    engine's work; this stand-in only logs what it got (android.util.Log, tag "ENGINE").
 * Built by Maven with gcc into target/native/libmain.so.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PAY_STATUS_NOT_PAID 0
#define PAY_CODE_NO_BILLING (-1)

static void engine_log(JNIEnv *env, const char *what, jstring arg) {
    const char *text = arg ? (*env)->GetStringUTFChars(env, arg, NULL) : NULL;
    size_t size = strlen(what) + (text ? strlen(text) : 4) + 3;
    char *line = malloc(size);
    snprintf(line, size, "%s: %s", what, text ? text : "null");
    if (text) (*env)->ReleaseStringUTFChars(env, arg, text);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "ENGINE"), (*env)->NewStringUTF(env, line));
    free(line);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeHandleRecharge(JNIEnv *env, jclass cls, jstring transactionId, jint payType) {
    char what[48];
    snprintf(what, sizeof what, "handleRecharge payType=%d", (int) payType);
    engine_log(env, what, transactionId);
    jclass bridge = (*env)->FindClass(env, "org/libsdl/app/Manager/WebViewBridge");
    jmethodID send = (*env)->GetStaticMethodID(env, bridge, "sendPaymentResult", "(II)V");
    (*env)->CallStaticVoidMethod(env, bridge, send, PAY_STATUS_NOT_PAID, PAY_CODE_NO_BILLING);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeOpenBrowserUrl(JNIEnv *env, jclass cls, jstring param) {
    engine_log(env, "openBrowserUrl", param);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeAppReLogin(JNIEnv *env, jclass cls, jstring url) {
    engine_log(env, "appReLogin", url);
}

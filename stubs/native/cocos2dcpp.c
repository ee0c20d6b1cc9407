/*
 * Stand-in for the game's native layer (libcocos2dcpp), which is not part of this project. It
 * implements every native method of Bridge and GameClient: it keeps what setAuthData gives and
 * answers the getters from it, gives the server address that the setting clh.server names, calls
 * GameClient.connect() on cppConnect as the game does, and prints each call it receives, with its
 * arguments, through Java's System.out as "native: name(args)".
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char *accessToken;
static char *openID;
static pthread_mutex_t authLock = PTHREAD_MUTEX_INITIALIZER;

static void say(JNIEnv *env, const char *format, ...) {
    char line[4096];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, text);
}

/* A copy of a Java string, to be freed by the caller. */
static char *copy(JNIEnv *env, jstring s) {
    if (s == NULL)
        return strdup("null");
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *result = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return result;
}

static void sayString(JNIEnv *env, const char *name, jstring s) {
    char *text = copy(env, s);
    say(env, "native: %s(%s)", name, text);
    free(text);
}

JNIEXPORT void JNICALL Java_com_velvoza_clh_Bridge_showAppLoading(JNIEnv *env, jclass c) {
    say(env, "native: showAppLoading()");
}

JNIEXPORT void JNICALL Java_com_velvoza_clh_Bridge_goLogin(JNIEnv *env, jclass c) {
    say(env, "native: goLogin()");
}

JNIEXPORT void JNICALL Java_com_velvoza_clh_Bridge_setCoordinate(JNIEnv *env, jclass c, jdouble lat, jdouble lon) {
    say(env, "native: setCoordinate(%f, %f)", lat, lon);
}

JNIEXPORT void JNICALL Java_com_velvoza_clh_Bridge_setAuthData(JNIEnv *env, jclass c, jstring token, jstring id) {
    char *newToken = copy(env, token);
    char *newID = copy(env, id);
    say(env, "native: setAuthData(%s, %s)", newToken, newID);
    pthread_mutex_lock(&authLock);
    free(accessToken);
    free(openID);
    accessToken = newToken;
    openID = newID;
    pthread_mutex_unlock(&authLock);
}

/* The kept string as a Java string; "" before setAuthData. */
static jstring authString(JNIEnv *env, char **kept) {
    pthread_mutex_lock(&authLock);
    jstring result = (*env)->NewStringUTF(env, *kept ? *kept : "");
    pthread_mutex_unlock(&authLock);
    return result;
}

JNIEXPORT void JNICALL Java_com_velvoza_clh_Bridge_cppConnect(JNIEnv *env, jclass c) {
    say(env, "native: cppConnect()");
    jclass gameClient = (*env)->FindClass(env, "com/velvoza/clh/GameClient");
    jmethodID connect = (*env)->GetStaticMethodID(env, gameClient, "connect", "()V");
    (*env)->CallStaticVoidMethod(env, gameClient, connect);
}

JNIEXPORT void JNICALL Java_com_velvoza_clh_Bridge_online(JNIEnv *env, jclass c) {
    say(env, "native: online()");
}

JNIEXPORT void JNICALL Java_com_velvoza_clh_Bridge_offline(JNIEnv *env, jclass c) {
    say(env, "native: offline()");
}

JNIEXPORT void JNICALL Java_com_velvoza_clh_Bridge_playerSoundStart(JNIEnv *env, jclass c, jstring playerId) {
    sayString(env, "playerSoundStart", playerId);
}

JNIEXPORT void JNICALL Java_com_velvoza_clh_Bridge_playerSoundStop(JNIEnv *env, jclass c, jstring playerId) {
    sayString(env, "playerSoundStop", playerId);
}

JNIEXPORT void JNICALL Java_com_velvoza_clh_Bridge_loginFail(JNIEnv *env, jclass c) {
    say(env, "native: loginFail()");
}

JNIEXPORT void JNICALL Java_com_velvoza_clh_Bridge_sendVoice(JNIEnv *env, jclass c, jstring path) {
    sayString(env, "sendVoice", path);
}

JNIEXPORT void JNICALL Java_com_velvoza_clh_GameClient_onConnected(JNIEnv *env, jclass c) {
    say(env, "native: onConnected()");
}

JNIEXPORT void JNICALL Java_com_velvoza_clh_GameClient_onConnecting(JNIEnv *env, jclass c) {
    say(env, "native: onConnecting()");
}

JNIEXPORT void JNICALL Java_com_velvoza_clh_GameClient_onEvent(JNIEnv *env, jclass c, jstring name, jstring data) {
    char *n = copy(env, name);
    char *d = copy(env, data);
    say(env, "native: onEvent(%s, %s)", n, d);
    free(n);
    free(d);
}

JNIEXPORT void JNICALL Java_com_velvoza_clh_GameClient_onUnauthorized(JNIEnv *env, jclass c) {
    say(env, "native: onUnauthorized()");
}

JNIEXPORT jstring JNICALL Java_com_velvoza_clh_GameClient_getAccessToken(JNIEnv *env, jclass c) {
    say(env, "native: getAccessToken()");
    return authString(env, &accessToken);
}

JNIEXPORT jstring JNICALL Java_com_velvoza_clh_GameClient_getOpenID(JNIEnv *env, jclass c) {
    say(env, "native: getOpenID()");
    return authString(env, &openID);
}

JNIEXPORT jstring JNICALL Java_com_velvoza_clh_GameClient_getCurrentUserId(JNIEnv *env, jclass c) {
    say(env, "native: getCurrentUserId()");
    return authString(env, &accessToken);
}

JNIEXPORT jstring JNICALL Java_com_velvoza_clh_GameClient_getServer(JNIEnv *env, jclass c) {
    say(env, "native: getServer()");
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "clh.server"), (*env)->NewStringUTF(env, ""));
}

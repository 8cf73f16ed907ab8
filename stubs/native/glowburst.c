/*
 * Stand-in for the native game libglowburst.so (cocos2d-x, C++): implements the natives that
 * com.zenvira.library.CoreActivity declares. getDefines answers the system property
 * glowburst.defines ("" when unset); every call into the game appends one line
 * "name argument" to the system property glowburst.events, so a run can see what reached it.
 */
#include <jni.h>
#include <string.h>

static jstring property(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, name);
    jstring empty = (*env)->NewStringUTF(env, "");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get, key, empty);
}

static void record(JNIEnv *env, const char *name, jstring argument) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID set = (*env)->GetStaticMethodID(env, system, "setProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->MonitorEnter(env, system);
    jstring events = property(env, "glowburst.events");
    const char *old = (*env)->GetStringUTFChars(env, events, NULL);
    const char *arg = argument ? (*env)->GetStringUTFChars(env, argument, NULL) : "";
    size_t size = strlen(old) + strlen(name) + strlen(arg) + 3;
    char line[size];
    strcpy(line, old);
    strcat(line, name);
    strcat(line, " ");
    strcat(line, arg);
    strcat(line, "\n");
    if (argument) (*env)->ReleaseStringUTFChars(env, argument, arg);
    (*env)->ReleaseStringUTFChars(env, events, old);
    (*env)->CallStaticObjectMethod(env, system, set, (*env)->NewStringUTF(env, "glowburst.events"),
            (*env)->NewStringUTF(env, line));
    (*env)->MonitorExit(env, system);
}

#define EVENT(method) \
    JNIEXPORT void JNICALL Java_com_zenvira_library_CoreActivity_##method(JNIEnv *env, jclass cls) { \
        record(env, #method, NULL); \
    }

JNIEXPORT jstring JNICALL Java_com_zenvira_library_CoreActivity_getDefines(JNIEnv *env, jclass cls) {
    return property(env, "glowburst.defines");
}

JNIEXPORT void JNICALL Java_com_zenvira_library_CoreActivity_dispatchCustomEvent(JNIEnv *env,
        jclass cls, jstring event) {
    record(env, "dispatchCustomEvent", event);
}

JNIEXPORT void JNICALL Java_com_zenvira_library_CoreActivity_dispatchPushNotification(JNIEnv *env,
        jclass cls, jstring event) {
    record(env, "dispatchPushNotification", event);
}

EVENT(handleRemoteToggleEvent)
EVENT(handleRemotePlayEvent)
EVENT(handleRemotePauseEvent)
EVENT(handleRemoteNextEvent)
EVENT(handleRemotePrevEvent)
EVENT(handleRemoteStopEvent)

/*
 * Stand-in for the native AR engine libAREngine, which is not rebuilt here. It holds the native
 * methods of InsightARManager and AuthenticTool, and does nothing but log each call with its
 * arguments to logcat under the tag "AREngine" (through android.util.Log; on Robolectric, ShadowLog).
 * A frame is logged by its length and timestamp, not its bytes.
 */
#include <jni.h>
#include <stdio.h>

static void engine_log(JNIEnv *env, const char *text)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "AREngine"),
                                (*env)->NewStringUTF(env, text));
}

static void log_camera(JNIEnv *env, const char *name, jfloat focalLength, jint w, jint h, jint format, jint frameRate)
{
    char text[128];
    snprintf(text, sizeof text, "%s(%.3f, %d, %d, %d, %d)", name, focalLength, w, h, format, frameRate);
    engine_log(env, text);
}

static void log_int(JNIEnv *env, const char *name, jint value)
{
    char text[64];
    snprintf(text, sizeof text, "%s(%d)", name, value);
    engine_log(env, text);
}

JNIEXPORT void JNICALL Java_com_netease_insightar_ar_InsightARManager_onCameraOpenedNative(
    JNIEnv *env, jobject self, jfloat focalLength, jint w, jint h, jint format, jint frameRate)
{
    log_camera(env, "onCameraOpenedNative", focalLength, w, h, format, frameRate);
}

JNIEXPORT void JNICALL Java_com_netease_insightar_ar_InsightARManager_onCameraChangedNative(
    JNIEnv *env, jobject self, jfloat focalLength, jint w, jint h, jint format, jint frameRate)
{
    log_camera(env, "onCameraChangedNative", focalLength, w, h, format, frameRate);
}

JNIEXPORT void JNICALL Java_com_netease_insightar_ar_InsightARManager_onCameraErrorNative(
    JNIEnv *env, jobject self, jint errorCode)
{
    log_int(env, "onCameraErrorNative", errorCode);
}

JNIEXPORT void JNICALL Java_com_netease_insightar_ar_InsightARManager_onSensorErrorNative(
    JNIEnv *env, jobject self, jint errorCode)
{
    log_int(env, "onSensorErrorNative", errorCode);
}

JNIEXPORT void JNICALL Java_com_netease_insightar_ar_InsightARManager_onIMUDataNative(
    JNIEnv *env, jobject self, jint sampleType, jdoubleArray data, jdouble ts)
{
    char text[512];
    int len = snprintf(text, sizeof text, "onIMUDataNative(%d, [", sampleType);
    jsize n = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    jdouble *values = n > 0 ? (*env)->GetDoubleArrayElements(env, data, NULL) : NULL;
    for (jsize i = 0; i < n && len < (int) sizeof text - 64; i++) {
        len += snprintf(text + len, sizeof text - len, i == 0 ? "%.6f" : ", %.6f", values[i]);
    }
    if (values != NULL) {
        (*env)->ReleaseDoubleArrayElements(env, data, values, JNI_ABORT);
    }
    snprintf(text + len, sizeof text - len, "], %.6f)", ts);
    engine_log(env, text);
}

JNIEXPORT void JNICALL Java_com_netease_insightar_ar_InsightARManager_onFrameDataNative(
    JNIEnv *env, jobject self, jbyteArray data, jdouble ts)
{
    char text[128];
    snprintf(text, sizeof text, "onFrameDataNative(%d bytes, %.6f)",
             data == NULL ? 0 : (int) (*env)->GetArrayLength(env, data), ts);
    engine_log(env, text);
}

JNIEXPORT void JNICALL Java_com_netease_insightar_ar_InsightARManager_onCameraDisconnectedNative(
    JNIEnv *env, jobject self)
{
    engine_log(env, "onCameraDisconnectedNative()");
}

JNIEXPORT void JNICALL Java_com_netease_insightar_ar_InsightARManager_onSensorStartedNative(
    JNIEnv *env, jobject self)
{
    engine_log(env, "onSensorStartedNative()");
}

JNIEXPORT void JNICALL Java_com_netease_ai_authentictool_AuthenticTool_onAuthenSuccess(
    JNIEnv *env, jobject self)
{
    engine_log(env, "onAuthenSuccess()");
}

JNIEXPORT void JNICALL Java_com_netease_ai_authentictool_AuthenticTool_onAuthenFailed(
    JNIEnv *env, jobject self, jint errorCode)
{
    log_int(env, "onAuthenFailed", errorCode);
}

/*
 * Stand-in for the ECG maker's native analysis library "lib-ecg", which no registry serves and
 * whose real work would outgrow its callers: it takes every call of LibECG and answers as a
 * library that has found nothing yet (no beat, no heart rate, no respiration, no report).
 */
#include <jni.h>

#define CHANNELS 4
#define NONE (-1)

#define LIBECG(name) Java_com_melnovio_libecg_LibECG_##name

JNIEXPORT jint JNICALL LIBECG(getMaxEcgChannel)(JNIEnv *env, jclass type) { return CHANNELS; }

JNIEXPORT jint JNICALL LIBECG(initLib)(JNIEnv *env, jclass type, jint channel, jint rate) {
    return channel >= 0 && channel < CHANNELS && rate > 0 ? 0 : NONE;
}

JNIEXPORT jint JNICALL LIBECG(setGlobalParam)(JNIEnv *env, jclass type, jint channel, jintArray param) {
    return channel >= 0 && channel < CHANNELS ? 0 : NONE;
}

/* No result yet: type 0 and no samples (values[0] and values[18] stay 0). */
JNIEXPORT jint JNICALL LIBECG(analysisECG)(JNIEnv *env, jclass type, jint channel, jint ecg1, jint ecg2,
        jint lastSteady, jint steady, jintArray values) {
    return 0;
}

JNIEXPORT jint JNICALL LIBECG(appGetSmoothedData)(JNIEnv *env, jclass type, jint channel, jintArray data) { return NONE; }

JNIEXPORT jint JNICALL LIBECG(appGetHeartRate)(JNIEnv *env, jclass type, jint channel, jintArray hr) { return NONE; }

JNIEXPORT jboolean JNICALL LIBECG(getSteadyState)(JNIEnv *env, jclass type, jint channel) { return JNI_FALSE; }

JNIEXPORT jint JNICALL LIBECG(getProductID)(JNIEnv *env, jclass type) { return 1; }

JNIEXPORT jint JNICALL LIBECG(getEdrFreqs)(JNIEnv *env, jclass type) { return 4; }

JNIEXPORT jint JNICALL LIBECG(getRRIEdrData)(JNIEnv *env, jclass type, jint channel, jintArray edr) { return -206; }

JNIEXPORT jint JNICALL LIBECG(getQRSaEdrData)(JNIEnv *env, jclass type, jint channel, jintArray edr) { return -206; }

JNIEXPORT jint JNICALL LIBECG(getQRSaRespiratoryInfo)(JNIEnv *env, jclass type, jint channel, jintArray info) { return -209; }

JNIEXPORT jint JNICALL LIBECG(getCPCInfo)(JNIEnv *env, jclass type, jint channel, jintArray info) { return -212; }

JNIEXPORT jint JNICALL LIBECG(accGetUserState)(JNIEnv *env, jclass type, jint channel) { return 0; }

JNIEXPORT jboolean JNICALL LIBECG(CalibrationACC)(JNIEnv *env, jclass type, jint channel, jint useEcg, jint status,
        jint x, jint y, jint z, jintArray result) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL LIBECG(getReportACC)(JNIEnv *env, jclass type, jint channel, jintArray report) { return NONE; }

JNIEXPORT jshort JNICALL LIBECG(analysisACC)(JNIEnv *env, jclass type, jint channel, jint x, jint y, jint z) { return 0; }

/* Resampling: the value stays as it is. */
JNIEXPORT jint JNICALL LIBECG(reSample)(JNIEnv *env, jclass type, jint channel, jfloat in, jfloatArray out) {
    (*env)->SetFloatArrayRegion(env, out, 0, 1, &in);
    return 0;
}

/*
 * Stand-in for the native library "nrgplayer" (the licence core that utils.AppContext loads for
 * utils.NativeBridge and utils.NativeController). The real library can't be had; this one answers
 * "not licensed" to every question: no install time or size (0), not ready, not active, not
 * enabled, not valid, no status, never running. It holds no key and accepts no payload.
 * Built by the pom (exec-maven-plugin, gcc) into target/native/libnrgplayer.so.
 */
#include <jni.h>

#define BRIDGE(name) Java_com_galrovex_nrg_player_utils_NativeBridge_##name
#define CONTROLLER(name) Java_com_galrovex_nrg_player_utils_NativeController_##name

JNIEXPORT jlong JNICALL BRIDGE(a)(JNIEnv *env, jobject self, jobject bridge) { return 0; }
JNIEXPORT jboolean JNICALL BRIDGE(b)(JNIEnv *env, jobject self, jobject bridge) { return JNI_FALSE; }
JNIEXPORT void JNICALL BRIDGE(c)(JNIEnv *env, jobject self, jobject bridge) { }
JNIEXPORT void JNICALL BRIDGE(e)(JNIEnv *env, jobject self, jint value) { }
JNIEXPORT jboolean JNICALL BRIDGE(f)(JNIEnv *env, jobject self, jobject bridge) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL BRIDGE(g)(JNIEnv *env, jobject self, jobject bridge) { return JNI_FALSE; }
JNIEXPORT jstring JNICALL BRIDGE(h)(JNIEnv *env, jobject self, jobject bridge) { return NULL; }
JNIEXPORT jboolean JNICALL BRIDGE(i)(JNIEnv *env, jobject self, jobject bridge) { return JNI_FALSE; }

JNIEXPORT jboolean JNICALL CONTROLLER(acp)(JNIEnv *env, jobject self, jobject controller) { return JNI_FALSE; }
JNIEXPORT void JNICALL CONTROLLER(adp)(JNIEnv *env, jobject self, jobject controller) { }
JNIEXPORT void JNICALL CONTROLLER(asp)(JNIEnv *env, jobject self, jobject controller) { }

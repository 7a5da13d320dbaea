/*
 * Stand-in for libspap-jni, the SPAP credential-encryption library of iSEEL (com.cytaren.iSEEL.SpapJniHelper),
 * which cannot be had. It is NOT that library and encrypts nothing: it builds a plain, reversible-looking
 * "ECC string" (hex of the password and counter, at least 40 characters) so that the iSEEL credential code path
 * (splitting the string into user-name and password parts, the retry rules) runs. Return code 0 = done,
 * 1 = missing input.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char log_dir[512] = "";
static int log_level = 0;

JNIEXPORT jint JNICALL Java_com_cytaren_iSEEL_SpapJniHelper_nativeSetLogConfig(JNIEnv *env, jclass cls, jstring dir, jint level) {
    if (dir == NULL) return 1;
    const char *c = (*env)->GetStringUTFChars(env, dir, NULL);
    strncpy(log_dir, c, sizeof log_dir - 1);
    (*env)->ReleaseStringUTFChars(env, dir, c);
    log_level = level;
    return 0;
}

JNIEXPORT jobjectArray JNICALL Java_com_cytaren_iSEEL_SpapJniHelper_nativeSpapEncrypt(JNIEnv *env, jclass cls,
        jstring algorithm, jstring publicKey, jstring password, jstring domain, jstring counter, jstring e1, jstring e2) {
    jclass strCls = (*env)->FindClass(env, "java/lang/String");
    jobjectArray out = (*env)->NewObjectArray(env, 2, strCls, NULL);
    if (algorithm == NULL || publicKey == NULL || password == NULL) {
        (*env)->SetObjectArrayElement(env, out, 0, (*env)->NewStringUTF(env, "1"));
        return out;
    }
    const char *pw = (*env)->GetStringUTFChars(env, password, NULL);
    const char *ct = counter ? (*env)->GetStringUTFChars(env, counter, NULL) : "";
    char ecc[1024];
    size_t n = 0;
    for (const char *p = pw; *p && n + 2 < sizeof ecc; p++) n += snprintf(ecc + n, sizeof ecc - n, "%02x", (unsigned char) *p);
    for (const char *p = ct; *p && n + 2 < sizeof ecc; p++) n += snprintf(ecc + n, sizeof ecc - n, "%02x", (unsigned char) *p);
    while (n < 40 && n + 1 < sizeof ecc) ecc[n++] = '0';
    ecc[n] = 0;
    (*env)->ReleaseStringUTFChars(env, password, pw);
    if (counter) (*env)->ReleaseStringUTFChars(env, counter, ct);
    (*env)->SetObjectArrayElement(env, out, 0, (*env)->NewStringUTF(env, "0"));
    (*env)->SetObjectArrayElement(env, out, 1, (*env)->NewStringUTF(env, ecc));
    return out;
}

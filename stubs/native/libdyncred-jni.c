/*
 * Stand-in for the maker's native library "dyncred-jni" (com.cytaren.aca.AcaDynamicPasswordJni), which cannot be
 * had. It is NOT the maker's algorithm: it derives a plain, deterministic value from its inputs so that the login
 * path (ConnectionManager.getAuthCreds -> AuthRecord.getAuthCreds) can run on a development machine and in tests.
 *
 *   generateDynamicPassword(challenge, secret, platform, mmid, pin) -> 16 lower-case hex digits:
 *       FNV-1a 64 of "challenge|secret|platform|mmid|pin"
 *   generateOTP(counter, secret, platform, mmid, pin) -> 6 decimal digits:
 *       FNV-1a 64 of "counter|secret|platform|mmid|pin" modulo 1000000, zero-padded
 *
 * A null argument counts as the empty string. A login stand-in that wants to check such a password computes the
 * same function.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

static uint64_t fnv_add(uint64_t h, const char *s)
{
    for (; s != NULL && *s != '\0'; s++) {
        h ^= (unsigned char) *s;
        h *= 1099511628211ULL;
    }
    return h;
}

static uint64_t fnv_str(JNIEnv *env, uint64_t h, jstring js)
{
    if (js != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, js, NULL);
        if (s != NULL) {
            h = fnv_add(h, s);
            (*env)->ReleaseStringUTFChars(env, js, s);
        }
    }
    return h;
}

static uint64_t fnv_inputs(JNIEnv *env, jstring first, jstring secret, jint platform, jstring mmid, jstring pin)
{
    char num[16];
    uint64_t h = 14695981039346656037ULL;
    h = fnv_str(env, h, first);
    h = fnv_add(h, "|");
    h = fnv_str(env, h, secret);
    h = fnv_add(h, "|");
    snprintf(num, sizeof num, "%d", (int) platform);
    h = fnv_add(h, num);
    h = fnv_add(h, "|");
    h = fnv_str(env, h, mmid);
    h = fnv_add(h, "|");
    h = fnv_str(env, h, pin);
    return h;
}

JNIEXPORT jstring JNICALL Java_com_cytaren_aca_AcaDynamicPasswordJni_generateDynamicPassword(
        JNIEnv *env, jclass cls, jstring challenge, jstring secret, jint platform, jstring mmid, jstring pin)
{
    char out[17];
    (void) cls;
    snprintf(out, sizeof out, "%016llx",
             (unsigned long long) fnv_inputs(env, challenge, secret, platform, mmid, pin));
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_com_cytaren_aca_AcaDynamicPasswordJni_generateOTP(
        JNIEnv *env, jclass cls, jstring counter, jstring secret, jint platform, jstring mmid, jstring pin)
{
    char out[8];
    (void) cls;
    snprintf(out, sizeof out, "%06llu",
             (unsigned long long) (fnv_inputs(env, counter, secret, platform, mmid, pin) % 1000000ULL));
    return (*env)->NewStringUTF(env, out);
}

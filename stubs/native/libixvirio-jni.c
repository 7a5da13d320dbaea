/*
 * Stand-in for libixvirio-jni, the DS hotspot library of the hotspot-login SDK (com.ixvirio.hotspot.core.Hotspot),
 * which cannot be had. It is NOT that library: it only keeps the state the Java side hands it (device id,
 * registration state, stored hotspot credentials, accepted terms) so that the DS login, logoff, T&C and
 * registration-data code paths run. A "login" succeeds when credentials are stored (DS_CONNECT_OK), asks for them
 * otherwise (DS_CONNECT_NO_CREDENTIALS); there is no gateway script engine, QoS test or map here.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DS_CONNECT_OK 0x32
#define DS_CONNECT_NO_CREDENTIALS 0x66
#define DS_CONNECT_NEED_TC_ACCEPT 0x6A
#define DS_CONNECT_ERROR 0xFF
#define MAX_CREDS 32

typedef struct {
    char device_id[128];
    char api[256];
    int registration_state;
    long sequence;
    int logged_in;
    int tc_accepted;
    int passive;
    int max_grey;
    int cred_ids[MAX_CREDS];
    int cred_count;
} ds_state;

static char log_file[512] = "";

static ds_state *S(jlong handle) { return (ds_state *) (intptr_t) handle; }

static void copy_jstring(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return;
    strncpy(out, c, size - 1);
    out[size - 1] = 0;
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

JNIEXPORT jlong JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotInit(JNIEnv *env, jobject self,
        jstring license, jstring storage, jstring deviceId, jint registrationState, jobjectArray keys,
        jobjectArray values, jobject context, jstring locale, jstring libraryState, jint maxGreyShade,
        jstring apiVersion, jboolean loadConfigs) {
    ds_state *s = calloc(1, sizeof(ds_state));
    if (s == NULL) return 0;
    copy_jstring(env, deviceId, s->device_id, sizeof s->device_id);
    copy_jstring(env, apiVersion, s->api, sizeof s->api);
    s->registration_state = registrationState;
    s->max_grey = maxGreyShade;
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotDeinit(JNIEnv *env, jobject self, jlong h) {
    free(S(h));
}

JNIEXPORT void JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotLog(JNIEnv *env, jclass cls, jstring msg) {
    if (log_file[0] == 0 || msg == NULL) return;
    FILE *f = fopen(log_file, "a");
    if (f == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, msg, NULL);
    fprintf(f, "%s\n", c);
    (*env)->ReleaseStringUTFChars(env, msg, c);
    fclose(f);
}

JNIEXPORT void JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotSetLogFileName(JNIEnv *env, jclass cls, jstring name) {
    copy_jstring(env, name, log_file, sizeof log_file);
}

JNIEXPORT void JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotLogClear(JNIEnv *env, jobject self, jlong h) {
    if (log_file[0] != 0) { FILE *f = fopen(log_file, "w"); if (f) fclose(f); }
}

JNIEXPORT jint JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotLogUpload(JNIEnv *env, jobject self, jlong h) {
    return -1; /* no log server here */
}

JNIEXPORT jstring JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotVersion(JNIEnv *env, jclass cls) {
    return str(env, "stand-in-1.0");
}

JNIEXPORT jint JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotLogin(JNIEnv *env, jobject self, jlong h,
        jbyteArray ssid, jstring bssid) {
    ds_state *s = S(h);
    if (s == NULL) return DS_CONNECT_ERROR;
    s->sequence++;
    if (s->cred_count == 0) return DS_CONNECT_NO_CREDENTIALS;
    s->logged_in = 1;
    return DS_CONNECT_OK;
}

JNIEXPORT jint JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotLogout(JNIEnv *env, jobject self, jlong h) {
    ds_state *s = S(h);
    if (s == NULL) return DS_CONNECT_ERROR;
    int was = s->logged_in;
    s->logged_in = 0;
    return was ? DS_CONNECT_OK : DS_CONNECT_ERROR;
}

JNIEXPORT jboolean JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotCanLogout(JNIEnv *env, jobject self, jlong h) {
    return S(h) != NULL && S(h)->logged_in;
}

JNIEXPORT void JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotDisconnect(JNIEnv *env, jobject self, jlong h, jboolean down) {
    if (S(h)) S(h)->logged_in = 0;
}

JNIEXPORT jlong JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotGetSequence(JNIEnv *env, jobject self, jlong h) {
    return S(h) ? S(h)->sequence : 0;
}

static int find_cred(ds_state *s, int id) {
    for (int i = 0; i < s->cred_count; i++) if (s->cred_ids[i] == id) return i;
    return -1;
}

JNIEXPORT jboolean JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotCredentialAdd(JNIEnv *env, jobject self, jlong h,
        jint id, jstring user, jstring password) {
    ds_state *s = S(h);
    if (s == NULL || user == NULL || password == NULL) return JNI_FALSE;
    if (find_cred(s, id) >= 0) return JNI_TRUE;
    if (s->cred_count >= MAX_CREDS) return JNI_FALSE;
    s->cred_ids[s->cred_count++] = id;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotCredentialEdit(JNIEnv *env, jobject self, jlong h,
        jint id, jstring user, jstring password) {
    return S(h) != NULL && find_cred(S(h), id) >= 0;
}

JNIEXPORT jboolean JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotCredentialDelete(JNIEnv *env, jobject self, jlong h, jint id) {
    ds_state *s = S(h);
    int i = s ? find_cred(s, id) : -1;
    if (i < 0) return JNI_FALSE;
    s->cred_ids[i] = s->cred_ids[--s->cred_count];
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotGetTC(JNIEnv *env, jobject self, jlong h, jbyteArray ssid, jstring tcVer) {
    return (S(h) && !S(h)->tc_accepted) ? str(env, "Terms of use of this hotspot: be nice.") : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotAcceptTC(JNIEnv *env, jobject self, jlong h, jbyteArray ssid, jstring tcVer) {
    if (S(h) == NULL) return JNI_FALSE;
    S(h)->tc_accepted = 1;
    return JNI_TRUE;
}

/* registration data: derived from the device id so they stay the same for a device */
static void hex_of(const char *in, const char *salt, char *out, size_t size) {
    unsigned long hash = 5381;
    for (const char *p = salt; *p; p++) hash = hash * 33 + (unsigned char) *p;
    for (const char *p = in; *p; p++) hash = hash * 33 + (unsigned char) *p;
    snprintf(out, size, "%016lx", hash);
}

JNIEXPORT jstring JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotUuid(JNIEnv *env, jobject self, jlong h) {
    char buf[64];
    if (S(h) == NULL) return NULL;
    hex_of(S(h)->device_id, "uuid", buf, sizeof buf);
    return str(env, buf);
}

JNIEXPORT jstring JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotGetSig(JNIEnv *env, jobject self, jlong h) {
    char buf[64];
    if (S(h) == NULL) return NULL;
    hex_of(S(h)->device_id, "sig", buf, sizeof buf);
    return str(env, buf);
}

JNIEXPORT jstring JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotKeyStr(JNIEnv *env, jobject self, jlong h) {
    /* base64 of a device-bound 12-byte value, as the Java side base64-decodes it */
    static const char *b64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    char hex[64], out[32];
    unsigned char raw[12];
    if (S(h) == NULL) return NULL;
    hex_of(S(h)->device_id, "key", hex, sizeof hex);
    for (int i = 0; i < 12; i++) raw[i] = (unsigned char) hex[i % 16];
    int o = 0;
    for (int i = 0; i < 12; i += 3) {
        unsigned v = (raw[i] << 16) | (raw[i + 1] << 8) | raw[i + 2];
        out[o++] = b64[(v >> 18) & 63]; out[o++] = b64[(v >> 12) & 63];
        out[o++] = b64[(v >> 6) & 63]; out[o++] = b64[v & 63];
    }
    out[o] = 0;
    return str(env, out);
}

JNIEXPORT jstring JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotRegUrl(JNIEnv *env, jobject self, jlong h) {
    return str(env, "http://127.0.0.1:18080/portal/ds/register");
}

JNIEXPORT jint JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotRegisterDevice(JNIEnv *env, jobject self, jlong h, jboolean reget) {
    if (S(h) == NULL) return 0x98;          /* DS_CONNECT_REG_ERROR */
    return S(h)->registration_state == 0x96 ? 0x96 : 0x97; /* complete, else pending */
}

JNIEXPORT void JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotSetRegistration(JNIEnv *env, jobject self, jlong h, jint state) {
    if (S(h)) S(h)->registration_state = state;
}

JNIEXPORT jint JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotNotifications(JNIEnv *env, jobject self, jlong h) {
    return 0; /* nothing pending */
}

JNIEXPORT jstring JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotGetLibraryState(JNIEnv *env, jobject self, jlong h) {
    char buf[64];
    if (S(h) == NULL) return NULL;
    snprintf(buf, sizeof buf, "reg=%d;seq=%ld", S(h)->registration_state, S(h)->sequence);
    return str(env, buf);
}

JNIEXPORT jboolean JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotConnectivityExists(JNIEnv *env, jobject self, jlong h, jstring site) {
    return S(h) != NULL && S(h)->logged_in;
}

JNIEXPORT void JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeSetPassiveMode(JNIEnv *env, jobject self, jlong h, jboolean on) {
    if (S(h)) S(h)->passive = on;
}

JNIEXPORT void JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeSetMaxGreyShade(JNIEnv *env, jobject self, jlong h, jint grey) {
    if (S(h)) S(h)->max_grey = grey;
}

JNIEXPORT jint JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotConfigUpdate(JNIEnv *env, jobject self, jlong h) {
    return -1; /* no config server here */
}

JNIEXPORT jstring JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotGetPostLoginMessage(JNIEnv *env, jobject self, jlong h, jbyteArray ssid, jstring bssid) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotGetPostLoginMessageAlways(JNIEnv *env, jobject self, jlong h, jbyteArray ssid, jstring bssid) {
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotTestNetwork(JNIEnv *env, jobject self, jlong h, jbyteArray ssid, jstring bssid) {
    return (S(h) && S(h)->cred_count > 0) ? DS_CONNECT_OK : DS_CONNECT_NO_CREDENTIALS;
}

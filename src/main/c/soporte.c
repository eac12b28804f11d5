/*
 * Native library soporte: the log, the debug settings and the support challenge behind
 * es.dorsatia.android_ayuda.manda_printfJNI, and the QR login decoding behind qrdecodeJNI.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

static char debug_file[4096];
static int debug_limit;
static char mac[64];

static void write_log(JNIEnv *env, const char *tag, jstring message) {
    if (message == NULL) return;
    const char *text = (*env)->GetStringUTFChars(env, message, NULL);
    if (text == NULL) return;
    fprintf(stderr, "%s: %s\n", tag, text);
    if (debug_file[0] != '\0') {
        FILE *file = fopen(debug_file, "a");
        if (file != NULL) {
            fprintf(file, "%s\n", text);
            fclose(file);
        }
    }
    (*env)->ReleaseStringUTFChars(env, message, text);
}

JNIEXPORT void JNICALL Java_es_dorsatia_android_1ayuda_manda_1printfJNI_manda_1printf(JNIEnv *env, jclass cls,
                                                                                      jstring message) {
    write_log(env, "soporte", message);
}

JNIEXPORT void JNICALL Java_es_dorsatia_android_1ayuda_manda_1printfJNI_manda_1info(JNIEnv *env, jclass cls,
                                                                                    jstring info) {
    write_log(env, "soporte info", info);
}

JNIEXPORT void JNICALL Java_es_dorsatia_android_1ayuda_manda_1printfJNI_fich_1log_1debug_1set(JNIEnv *env,
                                                                                              jclass cls,
                                                                                              jstring path) {
    debug_file[0] = '\0';
    if (path == NULL) return;
    const char *text = (*env)->GetStringUTFChars(env, path, NULL);
    if (text == NULL) return;
    snprintf(debug_file, sizeof debug_file, "%s", text);
    (*env)->ReleaseStringUTFChars(env, path, text);
}

JNIEXPORT void JNICALL Java_es_dorsatia_android_1ayuda_manda_1printfJNI_escribe_1limite_1debug(JNIEnv *env,
                                                                                               jclass cls,
                                                                                               jint limit) {
    debug_limit = limit;
}

JNIEXPORT jint JNICALL Java_es_dorsatia_android_1ayuda_manda_1printfJNI_lee_1limite_1debug(JNIEnv *env,
                                                                                           jclass cls) {
    return debug_limit;
}

JNIEXPORT void JNICALL Java_es_dorsatia_android_1ayuda_manda_1printfJNI_registra_1mac(JNIEnv *env, jclass cls,
                                                                                      jstring value) {
    mac[0] = '\0';
    if (value == NULL) return;
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    if (text == NULL) return;
    snprintf(mac, sizeof mac, "%s", text);
    (*env)->ReleaseStringUTFChars(env, value, text);
}

JNIEXPORT jstring JNICALL Java_es_dorsatia_android_1ayuda_manda_1printfJNI_dame_1nonce(JNIEnv *env, jclass cls) {
    unsigned char bytes[8];
    FILE *random = fopen("/dev/urandom", "rb");
    if (random == NULL || fread(bytes, 1, sizeof bytes, random) != sizeof bytes) {
        unsigned long seed = (unsigned long) time(NULL) ^ (unsigned long) clock();
        for (size_t i = 0; i < sizeof bytes; i++) {
            seed = seed * 6364136223846793005UL + 1442695040888963407UL;
            bytes[i] = (unsigned char) (seed >> 56);
        }
    }
    if (random != NULL) fclose(random);
    char nonce[2 * sizeof bytes + 1];
    for (size_t i = 0; i < sizeof bytes; i++) sprintf(nonce + 2 * i, "%02X", bytes[i]);
    return (*env)->NewStringUTF(env, nonce);
}

/* The support unlock: its scheme is not known here, so no response is accepted. */
JNIEXPORT jint JNICALL Java_es_dorsatia_android_1ayuda_manda_1printfJNI_comprueba_1respuesta(JNIEnv *env,
                                                                                             jclass cls,
                                                                                             jstring nonce,
                                                                                             jstring response) {
    return 0;
}

/* The QR login format is not known here: the code is returned as it came. */
JNIEXPORT jstring JNICALL Java_es_dorsatia_android_1ayuda_qrdecodeJNI_decodifica_1login(JNIEnv *env, jclass cls,
                                                                                        jstring code) {
    return code;
}

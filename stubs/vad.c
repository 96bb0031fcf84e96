/* Stand-in for the vendor's native libraries cvad and duilite, which can't be had: a 10 ms frame of
 * 16-bit little-endian PCM is speech when its mean absolute sample reaches the model's first number. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define LE32(p) ((p)[0] | (p)[1] << 8 | (p)[2] << 16 | (unsigned) (p)[3] << 24)
#define DDS(name, ...) JNIEXPORT jint JNICALL Java_com_quavador_kernel_Vad_dds_1vad_1##name(JNIEnv *env, jclass c, jlong h, ##__VA_ARGS__)
#define V ((vad *) h)

typedef struct {
    double threshold;
    int pause, size, have, in, quiet;
    long ms, start, end;
    short frame[960];
    JNIEnv *env;
    jobject callback;
    char *out;
} vad;

static vad *vad_new(const char *model) {
    vad *v = calloc(1, sizeof(vad));
    FILE *f = fopen(model, "r");
    int ok = f && fscanf(f, "%lf", &v->threshold) == 1;
    if (f) fclose(f);
    if (ok) v->pause = 300, v->size = 320;
    else free(v), v = NULL;
    return v;
}

static void emit(vad *v, int event) {
    JNIEnv *env = v->env;
    if (v->callback) {
        jbyteArray data = (*env)->NewByteArray(env, v->have);
        (*env)->SetByteArrayRegion(env, data, 0, v->have, (jbyte *) v->frame);
        (*env)->CallIntMethod(env, v->callback, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, v->callback), "run", "(I[BI)I"), event, data, v->have);
    } else if (event == 2) {
        sprintf(v->out + strlen(v->out), "%s[%ld,%ld]", strchr(v->out, ']') ? "," : "", v->start, v->end);
    }
}

static void end(vad *v) {
    if (v->in) v->in = 0, emit(v, 2);
}

static void feed(vad *v, const char *data, long len) {
    for (long n; len > 0; data += n, len -= n) {
        n = v->size - v->have < len ? v->size - v->have : len;
        memcpy((char *) v->frame + v->have, data, n);
        if ((v->have += n) < v->size) break;
        double sum = 0;
        for (int i = 0; i < v->size / 2; i++) sum += abs(v->frame[i]);
        if (sum / (v->size / 2) >= v->threshold) {
            if (!v->in) v->in = 1, v->start = v->ms, emit(v, 1);
            v->end = v->ms + 10, v->quiet = 0;
        } else if (v->in && (v->quiet += 10) >= v->pause) {
            end(v);
        }
        v->ms += 10, v->have = 0;
    }
}

JNIEXPORT jstring JNICALL Java_com_quavador_vad_CVad_cvad_1vad_1wav(JNIEnv *env, jclass c, jstring model, jstring wav) {
    const char *model_path = (*env)->GetStringUTFChars(env, model, NULL), *path = (*env)->GetStringUTFChars(env, wav, NULL);
    unsigned char *file = NULL, *fmt = NULL, *data = NULL;
    long size = 0, at = 12;
    vad *v = vad_new(model_path);
    FILE *f = fopen(path, "rb");
    if (f && !fseek(f, 0, SEEK_END) && (size = ftell(f)) > 12 && !fseek(f, 0, SEEK_SET))
        size = fread(file = malloc(size), 1, size, f);
    if (f) fclose(f);
    for (; file && !memcmp(file, "RIFF", 4) && !memcmp(file + 8, "WAVE", 4) && at + 8 <= size; at += 8 + ((LE32(file + at + 4) + 1) & ~1u))
        if (!memcmp(file + at, "fmt ", 4) && at + 24 <= size) fmt = file + at;
        else if (!memcmp(file + at, "data", 4)) data = file + at;
    /* format 1 (PCM) and 1 channel at 8, a rate of 100 to 96000 at 12, 16 bits a sample at 22 */
    if (v && fmt && data && LE32(fmt + 8) == 0x10001 && LE32(fmt + 20) >> 16 == 16 && LE32(fmt + 12) - 100 <= 95900) {
        v->size = LE32(fmt + 12) / 100 * 2;
        v->out = strcpy(malloc(size + 64), "{\"segments\":[");
        feed(v, (char *) data + 8, LE32(data + 4) < file + size - data - 8 ? LE32(data + 4) : file + size - data - 8);
        end(v);
        strcat(v->out, "]}");
    }
    jstring answer = (*env)->NewStringUTF(env, v && v->out ? v->out : v ? "not a 16-bit mono PCM WAV" : "cannot read the model");
    if (v) free(v->out);
    free(v);
    free(file);
    (*env)->ReleaseStringUTFChars(env, model, model_path);
    (*env)->ReleaseStringUTFChars(env, wav, path);
    return answer;
}

static void get(JNIEnv *env, jstring json, const char *key, const char *format, void *value) {
    const char *text = (*env)->GetStringUTFChars(env, json, NULL), *p = strstr(text, key);
    if (p) sscanf(p + strlen(key), format, value);
    (*env)->ReleaseStringUTFChars(env, json, text);
}

JNIEXPORT jlong JNICALL Java_com_quavador_kernel_Vad_dds_1vad_1new(JNIEnv *env, jclass c, jstring config, jobject callback) {
    char path[1024] = "";
    get(env, config, "\"resBinPath\"", " : \"%1023[^\"]", path);
    vad *v = vad_new(path);
    if (v) v->callback = (*env)->NewGlobalRef(env, callback);
    return (jlong) v;
}

DDS(start, jstring config) {
    get(env, config, "\"pauseTime\"", " : %d", &V->pause);
    return V->in = V->quiet = V->have = V->ms = 0;
}

DDS(feed, jbyteArray data, jint len) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    V->env = env, feed(V, (char *) bytes, len);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return 0;
}

DDS(stop) {
    V->env = env, end(V);
    return 0;
}

DDS(cancel) {
    return V->in = V->quiet = V->have = V->ms = 0;
}

DDS(delete) {
    if (V) (*env)->DeleteGlobalRef(env, V->callback);
    free(V);
    return 0;
}

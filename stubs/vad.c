/* Stand-in for the vendor's native libraries cvad and duilite, which can't be had. Hosts are little-endian. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DDS(name, ...) jint Java_com_quavador_kernel_Vad_dds_1vad_1##name(JNIEnv *env, jclass c, jlong h, ##__VA_ARGS__)
#define V ((vad *) h)

typedef struct {
	double threshold;
	int pause, size, have, in, quiet;
	long ms, start;
	short frame[960];
	JNIEnv *env;
	jobject callback;
	char *out;
} vad;

static vad *vad_new(const char *model) {
	vad v = {.pause = 300, .size = 320};
	FILE *f = fopen(model, "r");
	int ok = f && fscanf(f, "%lf", &v.threshold) == 1;
	if (f) fclose(f);
	return ok ? memcpy(malloc(sizeof v), &v, sizeof v) : NULL;
}

static void emit(vad *v, int event) {
	JNIEnv *env = v->env;
	if (v->callback) {
		jbyteArray frame = (*env)->NewByteArray(env, v->have);
		(*env)->SetByteArrayRegion(env, frame, 0, v->have, (jbyte *) v->frame);
		jmethodID run = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, v->callback), "run", "(I[BI)I");
		(*env)->CallIntMethod(env, v->callback, run, event, frame, v->have);
	} else if (event == 2) {
		v->out = realloc(v->out, strlen(v->out) + 48);
		sprintf(v->out + strlen(v->out), "%s[%ld,%ld]", strchr(v->out, ']') ? "," : "", v->start, v->ms - v->quiet);
	}
}

static int end(vad *v) {
	if (v->in) v->in = 0, emit(v, 2);
	return 0;
}

static void feed(vad *v, const char *data, long len) {
	for (long n; len > 0; data += n, len -= n) {
		n = v->size - v->have < len ? v->size - v->have : len;
		memcpy((char *) v->frame + v->have, data, n);
		if ((v->have += n) < v->size) break;
		double sum = 0;
		for (int i = 0; i < v->size / 2; i++) sum += abs(v->frame[i]);
		v->ms += 10;
		/* speech: the mean absolute sample reaches the model's threshold */
		if (sum / (v->size / 2) >= v->threshold) {
			if (!v->in) v->in = 1, v->start = v->ms - 10, emit(v, 1);
			v->quiet = 0;
		} else if (v->in && (v->quiet += 10) >= v->pause) {
			end(v);
		}
		v->have = 0;
	}
}

jstring Java_com_quavador_vad_CVad_cvad_1vad_1wav(JNIEnv *env, jclass c, jstring model, jstring wav) {
	const char *model_path = (*env)->GetStringUTFChars(env, model, NULL), *path = (*env)->GetStringUTFChars(env, wav, NULL);
	struct { char id[4]; unsigned size; short format, channels; unsigned rate, bytes; short align, bits; } chunk = {""};
	char data[4096], *answer = "no model, or not a 16-bit mono PCM WAV";
	vad *v = vad_new(model_path);
	FILE *f = fopen(path, "rb");
	if (v && f && fread(data, 12, 1, f) && !memcmp(data, "RIFF", 4) && !memcmp(data + 8, "WAVE", 4))
		for (long skip; fread(&chunk, 8, 1, f) && memcmp(chunk.id, "data", 4); fseek(f, skip, SEEK_CUR))
			skip = chunk.size + chunk.size % 2 - (memcmp(chunk.id, "fmt ", 4) ? 0 : fread(&chunk.format, 1, 16, f));
	if (v && !memcmp(chunk.id, "data", 4) && chunk.format == 1 && chunk.channels == 1 && chunk.bits == 16 && chunk.rate - 100 <= 95900) {
		v->size = chunk.rate / 100 * 2;
		v->out = strdup("{\"segments\":[");
		for (long n; (n = fread(data, 1, chunk.size < sizeof data ? chunk.size : sizeof data, f)) > 0; chunk.size -= n)
			feed(v, data, n);
		end(v);
		answer = strcat(v->out = realloc(v->out, strlen(v->out) + 3), "]}");
	}
	jstring result = (*env)->NewStringUTF(env, answer);
	if (f) fclose(f);
	if (v) free(v->out);
	free(v);
	(*env)->ReleaseStringUTFChars(env, model, model_path);
	(*env)->ReleaseStringUTFChars(env, wav, path);
	return result;
}

static void get(JNIEnv *env, jstring json, const char *format, void *value) {
	const char *text = (*env)->GetStringUTFChars(env, json, NULL);
	sscanf(text, format, value);
	(*env)->ReleaseStringUTFChars(env, json, text);
}

jlong Java_com_quavador_kernel_Vad_dds_1vad_1new(JNIEnv *env, jclass c, jstring config, jobject callback) {
	char path[1024] = "";
	get(env, config, " { \"resBinPath\" : \"%1023[^\"]", path);
	vad *v = vad_new(path);
	if (v) v->callback = (*env)->NewGlobalRef(env, callback);
	return (jlong) v;
}

DDS(start, jstring config) {
	get(env, config, " { \"pauseTime\" : %d", &V->pause);
	return V->in = V->quiet = V->have = V->ms = 0;
}

DDS(feed, jbyteArray data, jint len) {
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	V->env = env, feed(V, (char *) bytes, len);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return 0;
}

DDS(stop) {
	return V->env = env, end(V);
}

DDS(cancel) {
	return V->in = V->quiet = V->have = V->ms = 0;
}

DDS(delete) {
	if (V) (*env)->DeleteGlobalRef(env, V->callback);
	free(V);
	return 0;
}

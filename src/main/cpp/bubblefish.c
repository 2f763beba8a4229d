// The JNI library bubblefish: WhisperNative.transcribe(model, audio, language) runs whisper.cpp on
// the 16 kHz samples with the model file and language given, and returns the segments' text.
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#include "whisper.h"

static jstring fail(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
    return NULL;
}

JNIEXPORT jstring JNICALL Java_art_dinkel_bubblefish_WhisperNative_transcribe(
        JNIEnv *env, jobject self, jstring model, jfloatArray audio, jstring language) {
    (void) self;
    const char *path = (*env)->GetStringUTFChars(env, model, NULL);
    struct whisper_context *ctx = whisper_init_from_file_with_params(path, whisper_context_default_params());
    (*env)->ReleaseStringUTFChars(env, model, path);
    if (ctx == NULL) return fail(env, "whisper.cpp could not load the model");

    struct whisper_full_params params = whisper_full_default_params(WHISPER_SAMPLING_GREEDY);
    const char *code = (*env)->GetStringUTFChars(env, language, NULL);
    params.language = code;
    jsize count = (*env)->GetArrayLength(env, audio);
    jfloat *samples = (*env)->GetFloatArrayElements(env, audio, NULL);
    int status = whisper_full(ctx, params, samples, count);
    (*env)->ReleaseFloatArrayElements(env, audio, samples, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, language, code);
    if (status != 0) {
        whisper_free(ctx);
        return fail(env, "whisper.cpp recognition failed");
    }

    size_t length = 1;
    int segments = whisper_full_n_segments(ctx);
    for (int i = 0; i < segments; i++) length += strlen(whisper_full_get_segment_text(ctx, i));
    char *text = calloc(length, 1);
    for (int i = 0; i < segments; i++) strcat(text, whisper_full_get_segment_text(ctx, i));
    whisper_free(ctx);
    jstring result = (*env)->NewStringUTF(env, text);
    free(text);
    return result;
}

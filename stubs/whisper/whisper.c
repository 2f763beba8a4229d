// Stand-in for whisper.cpp (see whisper.h): loading fails on a missing, unreadable or empty model
// file; recognition returns one segment that tells the length of the samples in seconds at 16 kHz
// and the language, e.g. " 2.0 s Sprache (de)".
#include "whisper.h"

#include <stdio.h>
#include <stdlib.h>

struct whisper_context {
    char text[128];
};

struct whisper_context_params whisper_context_default_params(void) {
    struct whisper_context_params params = { false };
    return params;
}

struct whisper_context *whisper_init_from_file_with_params(const char *path, struct whisper_context_params params) {
    (void) params;
    FILE *file = fopen(path, "rb");
    if (file == NULL) return NULL;
    int first = fgetc(file);
    fclose(file);
    return first == EOF ? NULL : calloc(1, sizeof(struct whisper_context));
}

struct whisper_full_params whisper_full_default_params(enum whisper_sampling_strategy strategy) {
    struct whisper_full_params params = { strategy, "en" };
    return params;
}

int whisper_full(struct whisper_context *ctx, struct whisper_full_params params, const float *samples, int n_samples) {
    (void) samples;
    snprintf(ctx->text, sizeof ctx->text, " %.1f s Sprache (%s)", n_samples / 16000.0, params.language);
    return 0;
}

int whisper_full_n_segments(struct whisper_context *ctx) {
    return ctx->text[0] ? 1 : 0;
}

const char *whisper_full_get_segment_text(struct whisper_context *ctx, int i_segment) {
    (void) i_segment;
    return ctx->text;
}

void whisper_free(struct whisper_context *ctx) {
    free(ctx);
}

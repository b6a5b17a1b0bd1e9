/*
 * Stand-in for the app's native library libncnn_benchmark.so (ncnn behind NcnnBenchmarkBridge's four
 * natives), which can't be had here: ncnn is in neither Debian, Maven Central nor npm. A small
 * interpreter of ncnn's param/bin format, only for the layers the stand-in model assets use
 * (stubs/make_ball_ncnn.py): create reads both assets through the Java AssetManager and refuses what it
 * can't read or doesn't know, run feeds the NCHW input to blob "images" and copies blob "output0" out.
 * It runs on one thread; the thread count is only reported. The pom compiles it with gcc into the
 * build dir, which surefire puts on java.library.path: Robolectric does not instrument the app's own
 * classes, so the bridge's System.loadLibrary is the JVM's own.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

enum { INPUT, MEMORYDATA, SPLIT, POOLING, BINARYOP, UNARYOP, REDUCTION, ELTWISE, BALLSIZE, BALLCELLS, CONCAT, NTYPES };
static const char *TYPES[NTYPES] = {"Input", "MemoryData", "Split", "Pooling", "BinaryOp", "UnaryOp",
                                    "Reduction", "Eltwise", "BallSize", "BallCells", "Concat"};
#define MAXIO 8
#define MAXP 32

typedef struct { int type, nb, nt, bottom[MAXIO], top[MAXIO], set[MAXP], narr[MAXP]; float p[MAXP], arr[MAXP][4]; } Layer;
typedef struct { int c, h, w, root, last, owned; float *d; char name[48]; } Blob;
typedef struct { int nlayers, nblobs, threads, in, out; Layer *layers; Blob *blobs; float *weights; } Net;

static float P(const Layer *l, int id, float def) { return l->set[id] ? l->p[id] : def; }

static double now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1e3 + t.tv_nsec / 1e6;
}

/* Whole asset through AssetManager.open(path), NUL-terminated; NULL when it can't be read. */
static char *read_asset(JNIEnv *env, jobject am, jstring path, long *len) {
    jmethodID open = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, am), "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = (*env)->CallObjectMethod(env, am, open, path);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }
    jclass cls = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, cls, "read", "([B)I");
    jbyteArray chunk = (*env)->NewByteArray(env, 65536);
    char *data = malloc(1);
    long n = 0;
    for (jint got; (got = (*env)->CallIntMethod(env, in, read, chunk)) > 0; n += got) {
        data = realloc(data, n + got + 1);
        (*env)->GetByteArrayRegion(env, chunk, 0, got, (jbyte *) data + n);
    }
    (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, cls, "close", "()V"));
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); free(data); return NULL; }
    data[n] = 0;
    *len = n;
    return data;
}

static int blob_index(Net *n, const char *name, int create) {
    for (int i = 0; i < n->nblobs; i++) if (!strcmp(n->blobs[i].name, name)) return create ? -1 : i;
    if (!create || strlen(name) >= sizeof n->blobs[0].name) return -1;
    snprintf(n->blobs[n->nblobs].name, sizeof n->blobs[0].name, "%s", name);
    return n->nblobs++;
}

static void free_net(Net *n) {
    if (!n) return;
    free(n->layers); free(n->blobs); free(n->weights); free(n);
}

/* Parses "#" comment lines, the magic 7767517, the counts, then one layer a line; NULL if anything is off. */
static Net *parse(char *param, const char *bin, long binlen) {
    char *save, *line = strtok_r(param, "\n", &save);
    while (line && line[0] == '#') line = strtok_r(NULL, "\n", &save);
    int layers, blobs;
    if (!line || strcmp(line, "7767517") || !(line = strtok_r(NULL, "\n", &save))
        || sscanf(line, "%d %d", &layers, &blobs) != 2 || layers <= 0 || blobs <= 0) return NULL;
    Net *n = calloc(1, sizeof *n);
    n->layers = calloc(layers, sizeof *n->layers);
    n->blobs = calloc(blobs, sizeof *n->blobs);
    if (binlen > 0 && bin[0] == '#') { const char *e = memchr(bin, '\n', binlen); binlen -= e ? e + 1 - bin : binlen; bin = e ? e + 1 : bin; }
    n->weights = malloc(binlen + 4);
    memcpy(n->weights, bin, binlen);
    long wused = 0;
    for (; n->nlayers < layers; n->nlayers++) {
        Layer *l = &n->layers[n->nlayers];
        char *ts, *tok[64];
        int nt = 0;
        if (!(line = strtok_r(NULL, "\n", &save))) goto bad;
        for (char *t = strtok_r(line, " \t\r", &ts); t && nt < 64; t = strtok_r(NULL, " \t\r", &ts)) tok[nt++] = t;
        if (nt < 4) goto bad;
        for (l->type = 0; l->type < NTYPES && strcmp(tok[0], TYPES[l->type]); l->type++) {}
        l->nb = atoi(tok[2]), l->nt = atoi(tok[3]);
        if (l->type == NTYPES || (l->type > MEMORYDATA) != (l->nb > 0) || l->nt < 1 || l->nb > MAXIO || l->nt > MAXIO || 4 + l->nb + l->nt > nt) goto bad;
        for (int i = 0; i < l->nb; i++) if ((l->bottom[i] = blob_index(n, tok[4 + i], 0)) < 0) goto bad;
        for (int i = 0; i < l->nt; i++) if (n->nblobs >= blobs || (l->top[i] = blob_index(n, tok[4 + l->nb + i], 1)) < 0) goto bad;
        for (int i = 4 + l->nb + l->nt; i < nt; i++) {
            int id = atoi(tok[i]);
            char *v = strchr(tok[i], '=');
            if (!v) goto bad;
            if (id <= -23300) {              /* array: -23300-id=count,v1,... */
                id = -id - 23300;
                if (id >= MAXP) goto bad;
                char *vs, *c = strtok_r(v + 1, ",", &vs);
                for (c = strtok_r(NULL, ",", &vs); c && l->narr[id] < 4; c = strtok_r(NULL, ",", &vs)) l->arr[id][l->narr[id]++] = strtof(c, NULL);
            } else if (id >= 0 && id < MAXP) {
                l->p[id] = strtof(v + 1, NULL), l->set[id] = 1;
            } else goto bad;
        }
        Blob *t = &n->blobs[l->top[0]];
        if (l->type == MEMORYDATA) {         /* weights: w x h x c floats from the bin, in layer order */
            t->w = (int) P(l, 0, 1), t->h = (int) P(l, 1, 1), t->c = (int) P(l, 2, 1);
            long count = (long) t->w * t->h * t->c;
            if ((wused + count) * 4 > binlen) goto bad;
            t->d = n->weights + wused, wused += count;
        }
    }
    n->in = blob_index(n, "images", 0), n->out = blob_index(n, "output0", 0);
    if (n->in < 0 || n->out < 0) goto bad;
    /* A buffer is freed after the last layer that reads it or one of its Split aliases. */
    for (int b = 0; b < n->nblobs; b++) n->blobs[b].root = b, n->blobs[b].last = -1;
    for (int i = 0; i < n->nlayers; i++) {
        Layer *l = &n->layers[i];
        for (int j = 0; j < l->nb; j++) {
            Blob *r = &n->blobs[n->blobs[l->bottom[j]].root];
            if (r->last < i) r->last = i;
        }
        if (l->type == SPLIT) for (int j = 0; j < l->nt; j++) n->blobs[l->top[j]].root = n->blobs[l->bottom[0]].root;
    }
    return n;
bad:
    free_net(n);
    return NULL;
}

static float *alloc_blob(Blob *t, int c, int h, int w) {
    t->c = c, t->h = h, t->w = w, t->owned = 1;
    return t->d = malloc(sizeof(float) * c * h * w);
}

/* One pooling pass along an axis of length len (element step sstep) into outlen values (step dstep),
 * for `lanes` neighbouring elements at once. */
static void pool_axis(const float *src, int len, int sstep, float *dst, int outlen, int dstep, int lanes, int k, int s, int pad, int avg, int inclpad) {
    for (int o = 0; o < outlen; o++) {
        float *d = dst + (long) o * dstep;
        int cnt = 0;
        for (int i = 0; i < lanes; i++) d[i] = avg ? 0.f : -INFINITY;
        for (int j = 0, x = o * s - pad; j < k; j++, x++) {
            if (x < 0 || x >= len) continue;
            const float *v = src + (long) x * sstep;
            if (avg) for (int i = 0; i < lanes; i++) d[i] += v[i];
            else for (int i = 0; i < lanes; i++) d[i] = fmaxf(d[i], v[i]);
            cnt++;
        }
        for (int i = 0; avg && i < lanes; i++) d[i] /= inclpad ? k : cnt;
    }
}

/* Runs every layer in file order; non-zero for a layer or shape it doesn't do. */
static int forward(Net *n, const float *input) {
    for (int i = 0; i < n->nlayers; i++) {
        Layer *l = &n->layers[i];
        Blob *b = l->nb ? &n->blobs[l->bottom[0]] : NULL, *t = &n->blobs[l->top[0]];
        long size = b ? (long) b->c * b->h * b->w : 0;
        int op = (int) P(l, 0, 0);
        switch (l->type) {
        case INPUT:
            alloc_blob(t, (int) P(l, 2, 1), (int) P(l, 1, 1), (int) P(l, 0, 1));
            memcpy(t->d, input, sizeof(float) * t->c * t->h * t->w);
            break;
        case MEMORYDATA:
            break;
        case SPLIT:
            for (int j = 0; j < l->nt; j++) { Blob *a = &n->blobs[l->top[j]]; a->c = b->c, a->h = b->h, a->w = b->w, a->d = b->d; }
            break;
        case POOLING: {                      /* done as a row pass, then a column pass */
            int kw = (int) P(l, 1, 0), kh = (int) P(l, 11, kw), sw = (int) P(l, 2, 1), sh = (int) P(l, 12, sw);
            int pl = (int) P(l, 3, 0), pt = (int) P(l, 13, pl), pr = (int) P(l, 14, pl), pb = (int) P(l, 15, pt);
            int ow = (b->w + pl + pr - kw) / sw + 1, oh = (b->h + pt + pb - kh) / sh + 1, avg = op == 1, incl = (int) P(l, 6, 0);
            float *tmp = malloc(sizeof(float) * b->c * b->h * ow), *o = alloc_blob(t, b->c, oh, ow);
            for (int r = 0; r < b->c * b->h; r++) pool_axis(b->d + (long) r * b->w, b->w, 1, tmp + (long) r * ow, ow, 1, 1, kw, sw, pl, avg, incl);
            for (int c = 0; c < b->c; c++) pool_axis(tmp + (long) c * b->h * ow, b->h, ow, o + (long) c * oh * ow, oh, ow, ow, kh, sh, pt, avg, incl);
            free(tmp);
            break;
        }
        case BINARYOP: {                     /* add, sub, mul, div; with a scalar or a same-shape blob */
            Blob *c = l->nb > 1 ? &n->blobs[l->bottom[1]] : NULL;
            float s = P(l, 2, 0);
            if (op > 3 || (P(l, 1, 0) == 0) != (c != NULL) || (c && (c->c != b->c || c->h != b->h || c->w != b->w))) return -2;
            float *o = alloc_blob(t, b->c, b->h, b->w);
            for (long j = 0; j < size; j++) {
                float x = b->d[j], y = c ? c->d[j] : s;
                o[j] = op == 0 ? x + y : op == 1 ? x - y : op == 2 ? x * y : x / y;
            }
            break;
        }
        case UNARYOP:                        /* square */
            if (op != 4) return -2;
            alloc_blob(t, b->c, b->h, b->w);
            for (long j = 0; j < size; j++) t->d[j] = b->d[j] * b->d[j];
            break;
        case REDUCTION: {                    /* sum over channels, kept as one channel */
            if (op != 0 || P(l, 1, 0) != 0 || l->narr[3] != 1 || l->arr[3][0] != 0 || P(l, 4, 0) != 1) return -2;
            long plane = (long) b->h * b->w;
            float *o = alloc_blob(t, 1, b->h, b->w);
            for (long j = 0; j < plane; j++) {
                float acc = 0.f;
                for (int c = 0; c < b->c; c++) acc += b->d[c * plane + j];
                o[j] = acc;
            }
            break;
        }
        case ELTWISE:                        /* max */
            if (op != 2) return -2;
            memcpy(alloc_blob(t, b->c, b->h, b->w), b->d, sizeof(float) * size);
            for (int k = 1; k < l->nb; k++) for (long j = 0; j < size; j++) t->d[j] = fmaxf(t->d[j], n->blobs[l->bottom[k]].d[j]);
            break;
        case BALLSIZE: {                     /* bottoms: sizes, best, contrast 0..n-1 */
            Blob *best = &n->blobs[l->bottom[1]];
            long plane = (long) best->h * best->w;
            if (size != l->nb - 2) return -2;
            float *o = alloc_blob(t, 1, best->h, best->w);
            for (long j = 0; j < plane; j++) {
                o[j] = b->d[0];
                for (int k = 1; k < l->nb - 2; k++) if (n->blobs[l->bottom[2 + k]].d[j] == best->d[j]) o[j] = b->d[k];
            }
            break;
        }
        case BALLCELLS: {                    /* bottoms: best, size; top: 5 rows of cx, cy, w, h, score */
            int s = (int) P(l, 0, 8), W = b->w, cw = b->w / s, ch = b->h / s, cells = cw * ch;
            float thr = P(l, 1, 0), gain = P(l, 2, 1), *sz = n->blobs[l->bottom[1]].d, *m = malloc(sizeof(float) * cells);
            int *at = malloc(sizeof(int) * cells);
            float *o = alloc_blob(t, 1, 5, cells);
            for (int c = 0; c < cells; c++) {  /* the first strongest pixel of the cell */
                m[c] = -INFINITY, at[c] = 0;
                for (int y = c / cw * s; y < (c / cw + 1) * s; y++)
                    for (int x = c % cw * s; x < (c % cw + 1) * s; x++)
                        if (b->d[y * W + x] > m[c]) m[c] = b->d[y * W + x], at[c] = y * W + x;
            }
            for (int c = 0; c < cells; c++) {
                int keep = 1;
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++) {
                        int y = c / cw + dy, x = c % cw + dx;
                        if (y >= 0 && y < ch && x >= 0 && x < cw && m[y * cw + x] > m[c]) keep = 0;
                    }
                o[c] = at[c] % W + 0.5f, o[cells + c] = at[c] / W + 0.5f;
                o[2 * cells + c] = o[3 * cells + c] = sz[at[c]];
                o[4 * cells + c] = keep ? 1.f / (1.f + expf(-((m[c] - thr) * gain))) : 0.f;
            }
            free(m), free(at);
            break;
        }
        case CONCAT: {                       /* along w */
            int w = 0;
            for (int k = 0; k < l->nb; k++) {
                Blob *a = &n->blobs[l->bottom[k]];
                if (a->c != b->c || a->h != b->h) return -2;
                w += a->w;
            }
            if ((int) P(l, 0, 0) != (b->c == 1 ? 1 : 2)) return -2;
            float *o = alloc_blob(t, b->c, b->h, w);
            for (int r = 0, off = 0; r < b->c * b->h; r++, off = 0)
                for (int k = 0; k < l->nb; k++) {
                    Blob *a = &n->blobs[l->bottom[k]];
                    memcpy(o + (long) r * w + off, a->d + (long) r * a->w, sizeof(float) * a->w), off += a->w;
                }
            break;
        }
        }
        for (int j = 0; j < n->nblobs; j++) {   /* free what no later layer reads */
            Blob *r = &n->blobs[j];
            if (r->owned && r->last == i) free(r->d), r->owned = 0;
        }
    }
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_ralriria_balltrajectoryoverlay_ml_NcnnBenchmarkBridge_create(
        JNIEnv *env, jobject thiz, jobject am, jstring paramAsset, jstring binAsset, jint threads) {
    long plen, blen;
    char *param = read_asset(env, am, paramAsset, &plen), *bin = param ? read_asset(env, am, binAsset, &blen) : NULL;
    Net *n = bin ? parse(param, bin, blen) : NULL;
    free(param), free(bin);
    if (n) n->threads = threads;
    return (jlong) (intptr_t) n;
}

JNIEXPORT jstring JNICALL Java_com_ralriria_balltrajectoryoverlay_ml_NcnnBenchmarkBridge_describe(JNIEnv *env, jobject thiz, jlong handle) {
    Net *n = (Net *) (intptr_t) handle;
    char text[160];
    snprintf(text, sizeof text, "ncnn stand-in (stubs/ncnn_benchmark.c) layers=%d blobs=%d threads=%d (runs on 1) images->output0",
             n->nlayers, n->nblobs, n->threads);
    return (*env)->NewStringUTF(env, text);
}

/* scalars: [0] inference ms, [1] output copy ms, [2] floats written */
JNIEXPORT jint JNICALL Java_com_ralriria_balltrajectoryoverlay_ml_NcnnBenchmarkBridge_run(
        JNIEnv *env, jobject thiz, jlong handle, jobject inputNchw, jobject outGrid, jobject outScalars) {
    Net *n = (Net *) (intptr_t) handle;
    float *in = (*env)->GetDirectBufferAddress(env, inputNchw), *out = (*env)->GetDirectBufferAddress(env, outGrid);
    double *scalars = (*env)->GetDirectBufferAddress(env, outScalars), start = now_ms();
    if (!in || !out || !scalars || (*env)->GetDirectBufferCapacity(env, outScalars) < 3 * (jlong) sizeof(double)) return -1;
    int rc = forward(n, in);
    Blob *o = &n->blobs[n->out];
    long count = (long) o->c * o->h * o->w;
    if (rc == 0 && count * (jlong) sizeof(float) > (*env)->GetDirectBufferCapacity(env, outGrid)) rc = -3;
    double copied = now_ms();
    if (rc == 0) memcpy(out, o->d, sizeof(float) * count);
    scalars[0] = copied - start, scalars[1] = now_ms() - copied, scalars[2] = rc == 0 ? count : 0;
    for (int j = 0; j < n->nblobs; j++)
        if (n->blobs[j].owned) free(n->blobs[j].d), n->blobs[j].owned = 0;
    return rc;
}

JNIEXPORT void JNICALL Java_com_ralriria_balltrajectoryoverlay_ml_NcnnBenchmarkBridge_close(JNIEnv *env, jobject thiz, jlong handle) {
    free_net((Net *) (intptr_t) handle);
}

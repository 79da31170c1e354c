/*
 * The PNG encoder that NativeUIPng loads as native_ui_png. encode() takes a direct buffer with an
 * ARGB_8888 bitmap as copyPixelsToBuffer leaves it (R, G, B, A bytes, premultiplied alpha, rows
 * `stride` bytes apart) and returns the whole PNG file with straight alpha, or null on any failure.
 * Built with NATIVE_UI_PNG_BGRA, it reads B, G, R, A bytes instead, the order of a desktop Skia such
 * as Robolectric's native graphics.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>

#ifdef NATIVE_UI_PNG_BGRA
static const int order[3] = {2, 1, 0};
#else
static const int order[3] = {0, 1, 2};
#endif

static void put32(uint8_t *out, uint32_t value) {
    out[0] = (uint8_t) (value >> 24);
    out[1] = (uint8_t) (value >> 16);
    out[2] = (uint8_t) (value >> 8);
    out[3] = (uint8_t) value;
}

/* Writes a chunk of `length` data bytes at out and returns the bytes written. */
static size_t chunk(uint8_t *out, const char *type, const uint8_t *data, size_t length) {
    put32(out, (uint32_t) length);
    memcpy(out + 4, type, 4);
    if (length > 0) memmove(out + 8, data, length);
    put32(out + 8 + length, (uint32_t) crc32(0, out + 4, (uInt) (length + 4)));
    return length + 12;
}

JNIEXPORT jbyteArray JNICALL Java_io_github_miretia_engine_NativeUIPng_encode(
    JNIEnv *env, jobject self, jobject buffer, jint width, jint height, jint stride) {
    (void) self;
    const uint8_t *pixels = (*env)->GetDirectBufferAddress(env, buffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    if (pixels == NULL || width <= 0 || height <= 0 || stride < (jlong) width * 4 ||
        capacity < (jlong) stride * (height - 1) + (jlong) width * 4) return NULL;

    /* Each row is a filter byte (0, none) and the row's pixels with straight alpha. */
    size_t row = (size_t) width * 4 + 1;
    size_t raw_size = row * (size_t) height;
    uLongf packed_size = compressBound((uLong) raw_size);
    uint8_t *raw = malloc(raw_size);
    uint8_t *png = malloc(8 + 25 + 12 + packed_size + 12);
    jbyteArray result = NULL;
    if (raw == NULL || png == NULL) goto done;
    for (jint y = 0; y < height; y++) {
        const uint8_t *source = pixels + (size_t) y * (size_t) stride;
        uint8_t *target = raw + (size_t) y * row;
        *target++ = 0;
        for (jint x = 0; x < width; x++, source += 4, target += 4) {
            unsigned alpha = source[3];
            for (int channel = 0; channel < 3; channel++) {
                unsigned value = alpha == 0 ? 0 : (source[order[channel]] * 255u + alpha / 2) / alpha;
                target[channel] = (uint8_t) (value > 255 ? 255 : value);
            }
            target[3] = (uint8_t) alpha;
        }
    }

    static const uint8_t signature[8] = {0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    uint8_t header[13];
    put32(header, (uint32_t) width);
    put32(header + 4, (uint32_t) height);
    header[8] = 8;  /* bits per channel */
    header[9] = 6;  /* RGBA */
    header[10] = header[11] = header[12] = 0;
    memcpy(png, signature, 8);
    size_t size = 8 + chunk(png + 8, "IHDR", header, sizeof header);
    /* The IDAT data is compressed in place, after its length and type. */
    if (compress2(png + size + 8, &packed_size, raw, (uLong) raw_size, Z_DEFAULT_COMPRESSION) != Z_OK) goto done;
    size += chunk(png + size, "IDAT", png + size + 8, packed_size);
    size += chunk(png + size, "IEND", NULL, 0);

    result = (*env)->NewByteArray(env, (jsize) size);
    if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, (jsize) size, (const jbyte *) png);
done:
    free(raw);
    free(png);
    return result;
}

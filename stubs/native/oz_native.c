/*
 * Stand-in for the capture SDK's native library oz_native (NativeLibWrapper's external functions),
 * built by the pom with gcc. The plane copy and NV12 sampling do their real work, and the journal's
 * encrypt/decrypt pair is a real reversible transform. It holds no licence key: isLicenseValid
 * always answers false, getJWTToken gives no key that any token verifies against, and the maker's
 * encrypted model assets are neither here nor decoded, so decryptAsset/encryptAsset throw.
 */
#include <jni.h>
#include <stdint.h>

#define NATIVE(name) JNICALL Java_com_calnevia_live_core_NativeLibWrapper_##name

static uint8_t *buffer_of(JNIEnv *env, jobject buffer, jlong *capacity) {
    *capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    return (uint8_t *) (*env)->GetDirectBufferAddress(env, buffer);
}

JNIEXPORT jboolean NATIVE(copyPlane)(JNIEnv *env, jobject self, jbyteArray from, jint fromOffset,
        jint fromRowStride, jint fromPixelStride, jobject to, jint toRowStride, jint toPixelStride,
        jint width, jint height) {
    jlong capacity;
    uint8_t *target = buffer_of(env, to, &capacity);
    jsize size = (*env)->GetArrayLength(env, from);
    if (target == NULL || width <= 0 || height <= 0) return JNI_FALSE;
    if ((jlong) (height - 1) * toRowStride + (jlong) (width - 1) * toPixelStride >= capacity) return JNI_FALSE;
    if (fromOffset + (jlong) (height - 1) * fromRowStride + (jlong) (width - 1) * fromPixelStride >= size) return JNI_FALSE;
    jbyte *source = (*env)->GetPrimitiveArrayCritical(env, from, NULL);
    for (jint y = 0; y < height; y++)
        for (jint x = 0; x < width; x++)
            target[y * toRowStride + x * toPixelStride] =
                    (uint8_t) source[fromOffset + y * fromRowStride + x * fromPixelStride];
    (*env)->ReleasePrimitiveArrayCritical(env, from, source, JNI_ABORT);
    return JNI_TRUE;
}

/* Copies the crop of a plane subsampled by 2^toShift (chroma planes are half size). */
JNIEXPORT jboolean NATIVE(extractPlaneCropped)(JNIEnv *env, jobject self, jobject from,
        jint fromRowStride, jint fromPixelStride, jint fromLeft, jint fromTop, jint fromRight,
        jint fromBottom, jbyteArray to, jint toOffset, jint toPixelStride, jint toShift) {
    jlong capacity;
    uint8_t *source = buffer_of(env, from, &capacity);
    jint width = (fromRight - fromLeft) >> toShift, height = (fromBottom - fromTop) >> toShift;
    jint left = fromLeft >> toShift, top = fromTop >> toShift;
    jsize size = (*env)->GetArrayLength(env, to);
    if (source == NULL || width <= 0 || height <= 0) return JNI_FALSE;
    if ((jlong) (top + height - 1) * fromRowStride + (jlong) (left + width - 1) * fromPixelStride >= capacity) return JNI_FALSE;
    if (toOffset + ((jlong) width * height - 1) * toPixelStride >= size) return JNI_FALSE;
    jbyte *target = (*env)->GetPrimitiveArrayCritical(env, to, NULL);
    for (jint y = 0; y < height; y++)
        for (jint x = 0; x < width; x++)
            target[toOffset + (y * width + x) * toPixelStride] =
                    (jbyte) source[(top + y) * fromRowStride + (left + x) * fromPixelStride];
    (*env)->ReleasePrimitiveArrayCritical(env, to, target, 0);
    return JNI_TRUE;
}

JNIEXPORT jboolean NATIVE(putPairsSwapped)(JNIEnv *env, jobject self, jobject to, jint position,
        jbyteArray from, jint offset, jint count) {
    jlong capacity;
    uint8_t *target = buffer_of(env, to, &capacity);
    if (target == NULL || position + (jlong) count * 2 > capacity) return JNI_FALSE;
    if (offset + (jlong) count * 2 > (*env)->GetArrayLength(env, from)) return JNI_FALSE;
    jbyte *source = (*env)->GetPrimitiveArrayCritical(env, from, NULL);
    for (jint i = 0; i < count; i++) {
        target[position + 2 * i] = (uint8_t) source[offset + 2 * i + 1];
        target[position + 2 * i + 1] = (uint8_t) source[offset + 2 * i];
    }
    (*env)->ReleasePrimitiveArrayCritical(env, from, source, JNI_ABORT);
    return JNI_TRUE;
}

/* Nearest-neighbour downsampling of an NV12 frame by 2^sample in each direction. */
JNIEXPORT jboolean NATIVE(sampleNV12)(JNIEnv *env, jobject self, jbyteArray to, jbyteArray from,
        jint width, jint height, jint sample) {
    jint outWidth = width >> sample, outHeight = height >> sample;
    if ((jlong) width * height * 3 / 2 > (*env)->GetArrayLength(env, from)) return JNI_FALSE;
    if ((jlong) outWidth * outHeight * 3 / 2 > (*env)->GetArrayLength(env, to)) return JNI_FALSE;
    jbyte *source = (*env)->GetPrimitiveArrayCritical(env, from, NULL);
    jbyte *target = (*env)->GetPrimitiveArrayCritical(env, to, NULL);
    for (jint y = 0; y < outHeight; y++)
        for (jint x = 0; x < outWidth; x++)
            target[y * outWidth + x] = source[(y << sample) * width + (x << sample)];
    jbyte *sourceUV = source + width * height, *targetUV = target + outWidth * outHeight;
    for (jint y = 0; y < outHeight / 2; y++)
        for (jint x = 0; x < outWidth / 2; x++) {
            jint at = (y << sample) * width + ((x << sample) * 2);
            targetUV[y * outWidth + 2 * x] = sourceUV[at];
            targetUV[y * outWidth + 2 * x + 1] = sourceUV[at + 1];
        }
    (*env)->ReleasePrimitiveArrayCritical(env, to, target, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, from, source, JNI_ABORT);
    return JNI_TRUE;
}

JNIEXPORT jboolean NATIVE(isLicenseValid)(JNIEnv *env, jobject self, jbyteArray key,
        jbyteArray message, jbyteArray sign) {
    return JNI_FALSE;
}

JNIEXPORT jstring NATIVE(getJWTToken)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "");
}

/* XOR with an xorshift32 key stream: applying it twice gives the data back. */
static jbyteArray xor_stream(JNIEnv *env, jbyteArray data) {
    jsize size = (*env)->GetArrayLength(env, data);
    jbyteArray result = (*env)->NewByteArray(env, size);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    uint32_t state = 0x9E3779B9u;
    for (jsize i = 0; i < size; i++) {
        state ^= state << 13;
        state ^= state >> 17;
        state ^= state << 5;
        bytes[i] ^= (jbyte) state;
    }
    (*env)->SetByteArrayRegion(env, result, 0, size, bytes);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return result;
}

JNIEXPORT jbyteArray NATIVE(encryptByteArray)(JNIEnv *env, jobject self, jbyteArray data) {
    return xor_stream(env, data);
}

JNIEXPORT jbyteArray NATIVE(decryptByteArray)(JNIEnv *env, jobject self, jbyteArray data) {
    return xor_stream(env, data);
}

static jobject no_asset(JNIEnv *env, jstring filename) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"),
            "The encrypted model assets are not available in this build");
    return NULL;
}

JNIEXPORT jobject NATIVE(encryptAsset)(JNIEnv *env, jobject self, jobject assets, jstring filename) {
    return no_asset(env, filename);
}

JNIEXPORT jobject NATIVE(decryptAsset)(JNIEnv *env, jobject self, jobject assets, jstring filename) {
    return no_asset(env, filename);
}

/* Native helpers of io.dranedex.viewer.android.engine.MeshGL. Buffers are direct, native order. */
#include <jni.h>
#include <stdint.h>
#include <string.h>

/*
 * dst as int32[i] = src as uint16[i] + add, for srcByteLength / 2 indexes. V2 passes one buffer
 * as both, so this runs backwards and copies through memcpy, which the compiler must not reorder
 * across the overlapping writes.
 */
JNIEXPORT void JNICALL Java_io_dranedex_viewer_android_engine_MeshGL_shiftIndexes(
        JNIEnv *env, jclass cls, jobject src, jlong srcByteLength, jobject dst, jlong add)
{
    const char *s = (*env)->GetDirectBufferAddress(env, src);
    char *d = (*env)->GetDirectBufferAddress(env, dst);
    for (jlong i = srcByteLength / 2; i-- > 0;) {
        uint16_t index;
        memcpy(&index, s + i * 2, 2);
        int32_t shifted = (int32_t) (index + add);
        memcpy(d + i * 4, &shifted, 4);
    }
}

/*
 * Lightmap coordinates: count bytes of float (u, v) pairs become
 * (u * scaleU + deltaU, v * scaleV + deltaV), in place.
 */
JNIEXPORT void JNICALL Java_io_dranedex_viewer_android_engine_MeshGL_blendLighmapCoordinates(
        JNIEnv *env, jclass cls, jobject buffer, jlong count,
        jdouble scaleU, jdouble deltaU, jdouble scaleV, jdouble deltaV)
{
    float *uv = (*env)->GetDirectBufferAddress(env, buffer);
    for (jlong i = 0; i + 1 < count / 4; i += 2) {
        uv[i] = uv[i] * (float) scaleU + (float) deltaU;
        uv[i + 1] = uv[i + 1] * (float) scaleV + (float) deltaV;
    }
}

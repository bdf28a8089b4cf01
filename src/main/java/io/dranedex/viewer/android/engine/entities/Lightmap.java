/*
 * Reads one lightmap reference from a binary stream in either of two encodings and holds the
 * lightmap index together with its UV scale and offset. A negative index marks an object with no
 * lightmap. In that case no scale or offset values are read from the stream, and those fields stay
 * at zero.
 */
package io.dranedex.viewer.android.engine.entities;

import io.dranedex.viewer.android.engine.utils.Utils;

import java.io.InputStream;

public class Lightmap {
    public int index;
    public float scaleX, scaleY;
    public float offsetX, offsetY;

    public static Lightmap readLightmapV0(InputStream stream) throws Exception {
        int index = Utils.readInt32(stream);
        // Only a non-negative index is followed by four floats, read in the order scaleX, scaleY,
        // offsetX, offsetY.
        if (index >= 0) {
            float scaleX = Utils.readFloat32(stream);
            float scaleY = Utils.readFloat32(stream);
            float offsetX = Utils.readFloat32(stream);
            float offsetY = Utils.readFloat32(stream);
            return new Lightmap(index, scaleX, scaleY, offsetX, offsetY);
        } else
            return new Lightmap(index);
    }

    public static Lightmap readLightmapV2(InputStream stream) throws Exception {
        // The stored value is one higher than the index, so a stored 0 gives -1 (no lightmap) and
        // a stored 3 gives index 2. V0 instead stores the index directly as a signed 32-bit
        // integer.
        int index = Utils.readUintLEB128(stream) - 1;
        if (index >= 0) {
            float scaleX = Utils.readFloat32(stream);
            float scaleY = Utils.readFloat32(stream);
            float offsetX = Utils.readFloat32(stream);
            float offsetY = Utils.readFloat32(stream);
            return new Lightmap(index, scaleX, scaleY, offsetX, offsetY);
        } else
            return new Lightmap(index);
    }

    private Lightmap(int index) {
        this.index = index;
    }

    private Lightmap(int index, float scaleX, float scaleY, float offsetX, float offsetY) {
        this.index = index;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}

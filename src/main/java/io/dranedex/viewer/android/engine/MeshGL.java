/*
 * Declares two native routines that work on byte buffers; the static block loads the meshgl
 * library when the class initializes, before either routine can be called.
 */
package io.dranedex.viewer.android.engine;

import java.nio.ByteBuffer;

public class MeshGL {
    public static native void shiftIndexes(ByteBuffer buffer, long shift, ByteBuffer indexes, long count);

    public static native void blendLighmapCoordinates(ByteBuffer buffer, long count, double scaleU, double deltaU, double scaleV, double deltaV);

    static
    {
        System.loadLibrary("meshgl");
    }
}

/*
 * Reads one reflection probe record from a stream in either of two encodings and holds its texture
 * index, box-projection flag and three points: position, center and size. The probe index is
 * passed in by the caller, not read from the stream.
 */
package io.dranedex.viewer.android.engine.entities;

import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.utils.ConvenientStreamReader;

import java.io.IOException;

public class ReflectionProbe {
    public int index;
    public int texture;
    public boolean boxProjection;
    public Point3D position, center, size;

    public static ReflectionProbe readReflectionProbeV0(ConvenientStreamReader reader, int i) throws IOException {
        // Java evaluates arguments left to right, which fixes the read order: texture, flag, then
        // the three points. The stored texture value is decremented, so a stored 0 yields -1, and
        // any positive integer turns box projection on.
        return new ReflectionProbe(i, reader.readInt32() - 1, reader.readInt32() > 0,
                new Point3D(reader.getStream()),
                new Point3D(reader.getStream()),
                new Point3D(reader.getStream()));
    }

    public static ReflectionProbe readReflectionProbeV2(ConvenientStreamReader reader, int i) throws IOException {
        // V2 reads the texture as an unsigned LEB128 value and the flag as a bool instead of two
        // 32-bit integers. The same minus-one shift applies.
        return new ReflectionProbe(i, reader.readUintLEB128() - 1, reader.readBool(),
                new Point3D(reader.getStream()),
                new Point3D(reader.getStream()),
                new Point3D(reader.getStream()));
    }

    private ReflectionProbe(int index, int texture, boolean boxProjection, Point3D position, Point3D center, Point3D size) throws IOException {
        this.index = index;
        this.texture = texture;
        this.boxProjection = boxProjection;
        this.position = position;
        this.center = center;
        this.size = size;
    }
}

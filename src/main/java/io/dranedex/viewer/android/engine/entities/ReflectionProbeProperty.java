/*
 * Reads a probe index as a 32-bit integer, followed by its weight as a 32-bit float.
 */
package io.dranedex.viewer.android.engine.entities;

import io.dranedex.viewer.android.engine.utils.ConvenientStreamReader;

import java.io.IOException;

public class ReflectionProbeProperty {
    public int Index;
    public float Weight;

    public ReflectionProbeProperty(ConvenientStreamReader reader) throws IOException {
        Index = reader.readInt32();
        Weight = reader.readFloat32();
    }
}

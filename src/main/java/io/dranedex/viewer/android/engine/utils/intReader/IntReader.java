/*
 * Chooses how integers are decoded from scene data. getReader returns the LEB128 reader for
 * SceneVersion.V2 and the fixed 32-bit reader for every other version. Both readers accept either
 * a ConvenientStreamReader or a raw InputStream.
 */
package io.dranedex.viewer.android.engine.utils.intReader;

import io.dranedex.viewer.android.engine.sceneReading.SceneVersion;
import io.dranedex.viewer.android.engine.utils.ConvenientStreamReader;

import java.io.IOException;
import java.io.InputStream;

public abstract class IntReader {
    public abstract int readInt(ConvenientStreamReader reader) throws IOException;

    public abstract int readInt(InputStream reader) throws IOException;

    public static IntReader getReader(SceneVersion version) {
        switch(version){
            case V2:
                return new V2IntReader();
            default:
                return new V1IntReader();
        }
    }
}

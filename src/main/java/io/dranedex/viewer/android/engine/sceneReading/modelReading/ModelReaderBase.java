/*
 * Shared base for model readers. It holds the scene version and the loading statistics, and makes
 * a mipmap decision from GL capabilities as each reader is built.
 */
package io.dranedex.viewer.android.engine.sceneReading.modelReading;

import io.dranedex.viewer.android.engine.entities.ReflectionProbe;
import io.dranedex.viewer.android.engine.sceneReading.SceneReader;
import io.dranedex.viewer.android.engine.sceneReading.SceneVersion;
import io.dranedex.viewer.android.engine.utils.Utils;

import java.io.InputStream;
import java.util.HashSet;

public abstract class ModelReaderBase
{
    public interface TextureDataProvider
    {
        InputStream provideTexturesStream() throws Exception;
    }

    protected class ReflectionTuple
    {
        ReflectionProbe[] reflectionProbes;
        HashSet<Integer> separateMipmapIndexes;
    }

    protected SceneVersion version;
    protected SceneReader.LoadingStats stats;
    /**
     * True only when the GL 3.0 version check fails and GL_EXT_shader_texture_lod is not reported;
     * V0ModelReader uses it to decide which probe textures are collected for separate mipmaps.
     */
    protected boolean useSeparateMipmaps =
            !Utils.CheckGLVersion(3, 0) &&
            !Utils.glExtensionSupport("GL_EXT_shader_texture_lod");

    public ModelReaderBase(SceneVersion version, SceneReader.LoadingStats stats) throws Exception
    {
        this.version = version;
        this.stats = stats;
    }
}

/*
 * Contract that turns a model stream, together with a texture stream provider and a flip flag,
 * into ModelProperties.
 */
package io.dranedex.viewer.android.engine.sceneReading.modelReading;

import io.dranedex.viewer.android.engine.sceneReading.ModelProperties;

import java.io.InputStream;

public interface ModelReader
{
    ModelProperties readModelProperties(
            InputStream stream,
            ModelReaderBase.TextureDataProvider textureDataProvider,
            boolean flipModel) throws Exception;
}

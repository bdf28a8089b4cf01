/*
 * Texture exception for an invalid target, carrying the offending Texture.Type in the inherited
 * public type field.
 */
package io.dranedex.viewer.android.engine.utils.exceptions;

import io.dranedex.viewer.android.engine.entities.optimization.textures.Texture;

public class InvalidTextureTargetException extends TextureException {
    public InvalidTextureTargetException(Texture.Type type) {
        super(type);
    }
}

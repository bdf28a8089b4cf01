/*
 * Package-private base exception storing a Texture.Type, so subclasses in this package can report
 * which texture type failed.
 */
package io.dranedex.viewer.android.engine.utils.exceptions;

import io.dranedex.viewer.android.engine.entities.optimization.textures.Texture;

class TextureException extends Exception {
    public Texture.Type type;

    public TextureException(Texture.Type type) {
        this.type = type;
    }
}

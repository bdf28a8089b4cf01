/*
 * Wraps an array of GL texture names that serve as quality levels of one texture, with index 0 as
 * the highest resolution. generate allocates the names and bind picks one by quality and binds it
 * to a unit. trimMipmaps drops trailing levels, and recycle deletes them all.
 */
package io.dranedex.viewer.android.engine.entities.optimization.textures;

import android.opengl.GLES20;

import io.dranedex.viewer.android.engine.utils.exceptions.TextureHasNoMipmapsGenerated;

import java.util.Arrays;

public class GLTexture implements Texture {
    public float scale;
    public int targetBound;
    public int[] textures = null;

    public GLTexture(int targetBound) {
        this.targetBound = targetBound;
    }

    public int textureCount() {
        return textures.length;
    }

    @Override
    public void bind(int glStartTexUnit, Type texGroup) throws Exception {
        bind(glStartTexUnit, 0, texGroup);
    }

    @Override
    public void bind(int glStartTexUnit, double qualityIndicator, Type texGroup) throws Exception {
        if (textures == null) {
            throw new TextureHasNoMipmapsGenerated();
        }
        if (glStartTexUnit < 0) {
            return;
        }
        // Quality 0 keeps index 0, and other values are rounded and clamped to the array. With 4
        // entries, 2.6 gives 3, 9 gives 3 and -1 gives 0.
        int textureIndex = 0; //Default to highest res
        if (qualityIndicator != 0) {
            textureIndex = textures.length - 1;
            textureIndex = Math.max(0, Math.min(textureIndex, (int) Math.round(qualityIndicator)));
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + glStartTexUnit);
        GLES20.glBindTexture(targetBound, textures[textureIndex]);
    }

    @Override
    public float getScale() {
        return scale;
    }

    public void generate(int numMipmaps) {
        // A zero or negative count leaves any existing array untouched.
        if (numMipmaps > 0) {
            textures = new int[numMipmaps];
            GLES20.glGenTextures(textures.length, textures, 0);
        }
    }

    @Override
    public void recycle() {
        if (textures != null) {
            if (textures.length > 0) {
                GLES20.glDeleteTextures(textures.length, textures, 0);
            }
            textures = null;
        }
    }

    public void trimMipmaps(int maxMipmaps) {
        // Keeps the first maxMipmaps names and deletes the rest, e.g. trimming 5 names to 3
        // deletes two. A value of zero or below, or one above the count, does nothing.
        if (maxMipmaps > 0 && !(maxMipmaps > textureCount())) {
            int[] textures = this.textures;
            int amount = textures.length - maxMipmaps;
            if (amount == 0)
                return;
            this.textures = Arrays.copyOf(textures, maxMipmaps);
            GLES20.glDeleteTextures(amount, Arrays.copyOfRange(textures, maxMipmaps, textures.length), 0);
        }
    }
}

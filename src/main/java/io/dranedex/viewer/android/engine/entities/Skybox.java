package io.dranedex.viewer.android.engine.entities;

import android.opengl.GLES20;

import io.dranedex.viewer.android.engine.entities.optimization.textures.Texture;
import io.dranedex.viewer.android.engine.geometry.Matrix4x4;
import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.shaders.AbstractShader;
import io.dranedex.viewer.android.engine.shaders.Skybox6SidesShader;
import io.dranedex.viewer.android.engine.shaders.SkyboxCubemapShader;
import io.dranedex.viewer.android.engine.utils.Utils;
import io.dranedex.viewer.android.engine.utils.exceptions.InvalidSkyboxTypeException;
import io.dranedex.viewer.android.engine.utils.intReader.IntReader;
import io.dranedex.viewer.android.engine.utils.intReader.V1IntReader;
import io.dranedex.viewer.android.engine.utils.intReader.V2IntReader;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A sky of six 2D textures (+X, -X, +Y, -Y, +Z, -Z) or of one cube map, tinted by an ARGB
 * colour. The textures belong to the model; the skybox only keeps their indexes.
 */
public class Skybox {
    private static final int SIX_SIDES = 0, CUBEMAP = 1;

    /**
     * A unit cube around the origin, four fan corners per face in the order above, each x, y, z,
     * s, t. The 2D coordinates follow the GL cube map face layout, so six sides look like a cube
     * map built from the same images.
     */
    private static final FloatBuffer CUBE;

    static {
        int[] sAxis = {2, 2, 0, 0, 0, 0}, tAxis = {1, 1, 2, 2, 1, 1};
        int[] sSign = {-1, 1, 1, 1, 1, -1}, tSign = {-1, -1, 1, -1, -1, -1};
        float[] v = new float[6 * 4 * 5];
        for (int f = 0, i = 0; f < 6; f++)
            for (int c = 0; c < 4; c++, i += 5) {
                v[i + f / 2] = 1 - f % 2 * 2;
                v[i + (f / 2 + 1) % 3] = c < 2 ? -1 : 1;
                v[i + (f / 2 + 2) % 3] = c == 1 || c == 2 ? 1 : -1;
                v[i + 3] = (sSign[f] * v[i + sAxis[f]] + 1) / 2;
                v[i + 4] = (tSign[f] * v[i + tAxis[f]] + 1) / 2;
            }
        CUBE = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        CUBE.put(v);
    }

    /**
     * Six indexes for six sides, one for a cube map; -1 means none.
     */
    private int[] textureIndexes;
    private int color;

    private Skybox(int[] textureIndexes, int color) {
        this.textureIndexes = textureIndexes;
        this.color = color;
    }

    /**
     * int32 type (0 six sides, 1 cube map), int32 texture indexes stored one higher, int32 ARGB.
     */
    public static Skybox readSkyboxV0(InputStream stream) throws Exception {
        return read(stream, new V1IntReader());
    }

    /**
     * As V0, but the type and the indexes are unsigned LEB128; the colour stays int32.
     */
    public static Skybox readSkyboxV2(InputStream stream) throws Exception {
        return read(stream, new V2IntReader());
    }

    private static Skybox read(InputStream stream, IntReader intReader) throws Exception {
        int type = intReader.readInt(stream);
        if (type != SIX_SIDES && type != CUBEMAP)
            throw new InvalidSkyboxTypeException();
        int[] textureIndexes = new int[type == SIX_SIDES ? 6 : 1];
        for (int i = 0; i < textureIndexes.length; i++)
            textureIndexes[i] = intReader.readInt(stream) - 1;
        return new Skybox(textureIndexes, Utils.readInt32(stream));
    }

    /**
     * Draws the cube centred on the eye of mvp. The shaders put it on the far plane, which the
     * model's GL_LEQUAL depth test lets through. Culling is off for the draw and on again after,
     * as Model leaves it. Nothing is drawn without a shader or for a projection without an eye.
     */
    public void Draw(Matrix4x4 mvp, Texture[] textures) throws Exception {
        Point3D eye = mvp.ProjectionCenter();
        if (eye == null)
            return;
        boolean sixSides = textureIndexes.length == 6;
        AbstractShader shader;
        int pos, tex = -1, col, mat;
        if (sixSides) {
            Skybox6SidesShader s = Skybox6SidesShader.GetInstance();
            if (s == null)
                return;
            shader = s;
            pos = s.mPosHandle;
            tex = s.mTexHandle;
            col = s.mColor;
            mat = s.mMVPMatrixHandle;
        } else {
            SkyboxCubemapShader s = SkyboxCubemapShader.GetInstance();
            if (s == null)
                return;
            shader = s;
            pos = s.mPosHandle;
            col = s.mColor;
            mat = s.mMVPMatrixHandle;
        }
        shader.Use();
        AbstractShader.SetMatrix(mat, Matrix4x4.GetTranslate(eye), mvp);
        GLES20.glUniform4f(col, (color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f, (color & 255) / 255f,
                (color >> 24 & 255) / 255f);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        CUBE.position(0);
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glVertexAttribPointer(pos, 3, GLES20.GL_FLOAT, false, 5 * 4, CUBE);
        if (tex >= 0) {
            CUBE.position(3);
            GLES20.glEnableVertexAttribArray(tex);
            GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 5 * 4, CUBE);
        }
        for (int f = 0; f < 6; f++) {
            int index = textureIndexes[sixSides ? f : 0];
            if (index < 0 || index >= textures.length)
                continue;
            textures[index].bind(0, Texture.Type.Albedo);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, f * 4, 4);
        }
        GLES20.glDisableVertexAttribArray(pos);
        if (tex >= 0)
            GLES20.glDisableVertexAttribArray(tex);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
    }

    /**
     * Holds no GL objects of its own; the textures are the model's and are recycled there.
     */
    public void recycle() {
    }
}

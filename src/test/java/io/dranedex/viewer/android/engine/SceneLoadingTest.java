package io.dranedex.viewer.android.engine;

import static io.dranedex.viewer.android.engine.SceneWriter.CUBEMAP;
import static io.dranedex.viewer.android.engine.SceneWriter.NONE;
import static io.dranedex.viewer.android.engine.SceneWriter.SIX_SIDES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.opengl.GLES20;
import android.opengl.Matrix;

import io.dranedex.viewer.android.engine.entities.optimization.textures.CompTexture;
import io.dranedex.viewer.android.engine.entities.optimization.textures.GLTexture;
import io.dranedex.viewer.android.engine.entities.optimization.textures.Texture;
import io.dranedex.viewer.android.engine.geometry.Matrix4x4;
import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.movement.renderInfo.RenderInfo;
import io.dranedex.viewer.android.engine.movement.renderInfo.RenderInfoProvider;
import io.dranedex.viewer.android.engine.sceneReading.SceneReader;
import io.dranedex.viewer.android.engine.shaders.AbstractShader;
import io.dranedex.viewer.android.engine.shaders.AbstractTexShader;
import io.dranedex.viewer.android.engine.shaders.ExtTexShader;
import io.dranedex.viewer.android.engine.shaders.KTexShader;
import io.dranedex.viewer.android.engine.utils.exceptions.InvalidGeometryHeaderException;
import io.dranedex.viewer.android.engine.utils.exceptions.InvalidSkyboxTypeException;
import io.dranedex.viewer.android.engine.utils.exceptions.TextureDataLoadException;
import io.dranedex.viewer.android.engine.utils.exceptions.UnsupportedGeometryFormatVersion;
import io.dranedex.viewer.android.stubs.gl.GLES20StandIn;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Scenes load as Renderer.onSurfaceCreated loads them and draw a frame as Renderer.onDrawFrame does. */
@RunWith(RobolectricTestRunner.class)
public class SceneLoadingTest {
    @Before
    public void freshContext() {
        // The reset makes generated GL ids start again from 1, which the texture ids 1 to 3 and
        // the Set.of(1, 2) checked below depend on.
        GLES20StandIn.reset();
        AbstractShader.ClearAllShaders();
    }

    @After
    public void defaultDevice() {
        // Limits put by a test, such as GL_MAX_TEXTURE_SIZE, are restored so later tests see the
        // default device.
        GLES20StandIn.resetSettings();
    }

    static SceneReader.SceneTuple load(byte[] scene, byte[] textures) throws Exception {
        // The supplier opens a new stream over the texture bytes each time it is called, so every
        // read starts at the first byte.
        return new SceneReader(new ByteArrayInputStream(scene), () -> new ByteArrayInputStream(textures))
                .readModelAndModes(false);
    }

    /**
     * Loads; asks each mode for its view (name and meshes seen); draws one frame from the start
     * (last) mode. Returns those views, then the draws made.
     */
    static List<String> loadAndDraw(int version, int skybox) throws Exception {
        SceneReader.SceneTuple scene = load(SceneWriter.scene(version, skybox), SceneWriter.textures(version, skybox));
        List<String> result = new ArrayList<>();
        // info keeps the last provider's answer, the start mode's; the camera built below needs at
        // least one provider.
        RenderInfo info = null;
        for (RenderInfoProvider provider : scene.providers) {
            info = provider.getRenderInfo(new Point3D(0, -1, 0), false, 0.02);
            result.add(provider.getName() + " " + info.renderSet);
        }
        // The camera is the start mode's position matrix wrapped between a +90 and a -90 degree
        // turn about X.
        Matrix4x4 camera = Matrix4x4.SMul(Matrix4x4.GetRotate(Math.PI / 2, 1, 0, 0), info.positionMatrix,
                Matrix4x4.GetRotate(-Math.PI / 2, 1, 0, 0));
        Matrix4x4 projection = new Matrix4x4();
        Matrix.perspectiveM(projection.m, 0, 70, 1.5f, 0.1f, 100);
        scene.model.draw(info.renderSet, camera, projection);
        // Each recorded draw adds its GL call and count, so MESH is the room's 60 indices and
        // SKY_FACE one four-vertex face.
        for (GLES20StandIn.Draw draw : GLES20StandIn.draws) result.add(draw.call + " " + draw.count);
        return result;
    }

    static final String MESH = "glDrawRangeElements " + SceneWriter.INDICES, SKY_FACE = "glDrawArrays 4",
            FLIGHT = "Free flight [0]", ORBIT = "Orbit [0]", PLAN = "Floor plan [0]", WALK = "Walk [0]";

    @Test
    public void v0SceneWithSixSidedSkyboxDrawsRoomAndSky() throws Exception {
        // V0 offers only plain movement; its frame draws the room once and then six sky faces.
        assertEquals(List.of("Plain movement [0]", MESH, SKY_FACE, SKY_FACE, SKY_FACE, SKY_FACE, SKY_FACE, SKY_FACE),
                loadAndDraw(0, SIX_SIDES));
    }

    @Test
    public void v1SceneWithCubemapSkyboxOffersAllModesAndDraws() throws Exception {
        // Even a cube map sky is drawn as six four-vertex faces.
        assertEquals(List.of(FLIGHT, ORBIT, PLAN, WALK, MESH,
                SKY_FACE, SKY_FACE, SKY_FACE, SKY_FACE, SKY_FACE, SKY_FACE), loadAndDraw(1, CUBEMAP));
    }

    @Test
    public void v2SceneWithSixSidedSkyboxOffersAllModesAndDraws() throws Exception {
        assertEquals(List.of(FLIGHT, ORBIT, PLAN, WALK, MESH,
                SKY_FACE, SKY_FACE, SKY_FACE, SKY_FACE, SKY_FACE, SKY_FACE), loadAndDraw(2, SIX_SIDES));
    }

    @Test
    public void headerWithWrongSignatureByteIsRejected() {
        byte[] scene = SceneWriter.scene(2, NONE);
        // Byte 4 is the single byte SceneWriter writes after the four-byte signature; 117 replaces
        // its 116.
        scene[4] = 117;
        assertThrows(InvalidGeometryHeaderException.class, () -> load(scene, SceneWriter.textures(2, NONE)));
    }

    @Test
    public void unknownFormatVersionIsRejected() {
        byte[] scene = SceneWriter.scene(2, NONE);
        // Bytes 5 and 6 hold the LEB128 values 0 and the version, so byte 6 now reads as version
        // 3.
        scene[6] = 3;
        assertThrows(UnsupportedGeometryFormatVersion.class, () -> load(scene, SceneWriter.textures(2, NONE)));
    }

    @Test
    public void unknownSkyboxTypeIsRejected() {
        // Type 2 is neither SIX_SIDES (0) nor CUBEMAP (1).
        assertThrows(InvalidSkyboxTypeException.class, () -> load(SceneWriter.scene(0, 2), SceneWriter.textures(0, 2)));
    }

    @Test
    public void v2TextureOverTheGpuSizeWithoutSmallerMipmapsFailsToLoad() {
        // Without split, a V2 room texture is written at 4 x 4 with no mipmaps, so no level fits
        // the 2 pixel limit.
        GLES20StandIn.limits.put(GLES20.GL_MAX_TEXTURE_SIZE, 2);
        assertThrows(TextureDataLoadException.class, () -> load(SceneWriter.scene(2, NONE), SceneWriter.textures(2, NONE)));
    }

    @Test
    public void v2TextureOfTwoComponentsOverTheGpuSizeLoadsEachFromItsSmallerMipmap() throws Exception {
        GLES20StandIn.limits.put(GLES20.GL_MAX_TEXTURE_SIZE, 2);
        // The split room texture has two components, each written with 4, 2 and 1 pixel levels.
        load(SceneWriter.scene(2, CUBEMAP), SceneWriter.textures(2, CUBEMAP, true));
        List<String> sizes = new ArrayList<>();   // textures 1 and 2: the room's components; 3: the sky's cube map
        for (int texture = 1; texture <= 3; texture++) sizes.add(Arrays.toString(GLES20StandIn.textureSize(texture)));
        // Both components are expected from their 2 x 2 level; only GL_MAX_TEXTURE_SIZE is
        // lowered, and the cube map is expected at its full 4 x 4.
        assertEquals(List.of("[2, 2]", "[2, 2]", "[4, 4]"), sizes);
    }

    @Test
    public void compositeTextureBindsEachComponentToItsOwnUnit() throws Exception {
        CompTexture texture = new CompTexture(GLES20.GL_TEXTURE_2D, null);
        texture.componentTextures = new GLTexture[]{new GLTexture(GLES20.GL_TEXTURE_2D), new GLTexture(GLES20.GL_TEXTURE_2D)};
        for (GLTexture component : texture.componentTextures) component.generate(1);
        texture.bind(0, Texture.Type.Albedo);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3);
        // A draw made after binding the composite must see both component textures bound.
        assertEquals(Set.of(1, 2), GLES20StandIn.draws.get(0).textures);
    }

    @Test
    public void textureShadersDeclareTheAttributesAndMatrixTheirBaseLooksUp() {
        // GL location lookups return -1 for a name the program lacks, so every field must have
        // been found.
        for (AbstractTexShader shader : List.of(KTexShader.GetInstance(), ExtTexShader.GetInstance()))
            assertFalse(List.of(shader.aPos, shader.aTex, shader.uMat).contains(-1));
    }

    @Test
    public void sceneCutOffInDataItSkipsIsAnError() throws Exception {
        byte[] scene = SceneWriter.scene(1, NONE);
        // after the header, mesh count, lightmap, probes, the four vertex arrays and the uv1 count
        int uv2Count = 7 + 4 + 8 + 4 * 4 + SceneWriter.VERTICES * (12 + 12 + 16 + 8) + 4;
        scene[uv2Count] = 1; // one uv2 pair (skipped), cut off with the rest of the file
        // The copy ends right after that count, so the uv2 pair it announces is missing.
        FutureTask<Object> loading = new FutureTask<>(() -> load(Arrays.copyOf(scene, uv2Count + 4), SceneWriter.textures(1, NONE)));
        Thread thread = new Thread(loading);
        thread.setDaemon(true); // a reading that never ends must not keep the tests running
        thread.start();
        // If loading hangs, get throws TimeoutException instead of ExecutionException and the
        // assertion fails.
        ExecutionException error = assertThrows(ExecutionException.class, () -> loading.get(20, TimeUnit.SECONDS));
        // The cause must be exactly IOException, not a subclass.
        assertEquals(IOException.class, error.getCause().getClass());
    }
}

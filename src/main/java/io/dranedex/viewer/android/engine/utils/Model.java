/*
 * Draws a scene whose meshes are grouped into unions that share a material, shader and buffer, and
 * returns timing and count statistics for each frame. draw first sets GL blend, cull and depth
 * state, then runs each requested mesh through determineMeshParticipation. That method tests the
 * mesh against the view frustum, schedules its union, queues its render range and widens the
 * far-distance estimate held in currentFarDistance. draw then walks the scheduled unions in
 * ascending index order, rebinding shader, material and buffer only when they change, and
 * unschedules each union as it goes. recycle frees textures, unions, the skybox and the shaders,
 * and nulls the arrays.
 */
package io.dranedex.viewer.android.engine.utils;

import android.app.ActivityManager;
import android.opengl.GLES20;
import android.util.Log;

import io.dranedex.viewer.android.engine.entities.Mesh;
import io.dranedex.viewer.android.engine.entities.Skybox;
import io.dranedex.viewer.android.engine.entities.optimization.MeshUnion;
import io.dranedex.viewer.android.engine.entities.optimization.RenderDataBuffer;
import io.dranedex.viewer.android.engine.entities.optimization.textures.Texture;
import io.dranedex.viewer.android.engine.geometry.Matrix4x4;
import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.sceneReading.materials.Material;
import io.dranedex.viewer.android.engine.sceneReading.shaders.UnityShader;
import io.dranedex.viewer.android.engine.sceneReading.shaders.UnityShaderProvider;
import io.dranedex.viewer.android.engine.utils.exceptions.DrawException;

import java.util.SortedSet;
import java.util.TreeSet;

public class Model {

    /**
     * Lets a caller rebuild the projection from the far distance found during culling. When set,
     * its matrix replaces the projection passed to draw for rendering, while culling still uses
     * the passed one.
     */
    public interface ProjectionMatrixProvider
    {
        Matrix4x4 getProjectionMatrix(float farDistance);
    }

    private Mesh[] meshes;
    private MeshUnion[] unions;
    /**
     * Maps a mesh index to an index into unions; a null entry means that mesh is always skipped.
     */
    private Integer[] unionAccessList;
    private Skybox skybox;
    private Matrix4x4 modelMatrix;
    private Texture[] textures;
    /**
     * When true, front faces are culled instead of back faces.
     */
    private boolean isFlipped;
    private UnityShaderProvider shaderProvider;

    /**
     * Optional; when it is null, draw renders with the frame matrix built from the projection it
     * was given.
     */
    public ProjectionMatrixProvider matrixProvider;

    public Model(Mesh[] meshes, MeshUnion[] unions, Integer[] unionAccessList,
                 Skybox skybox,
                 Matrix4x4 modelMatrix,
                 Texture[] textures,
                 boolean isFlipped,
                 UnityShaderProvider provider)
    {
        this.meshes = meshes;
        this.unions = unions;
        this.unionAccessList = unionAccessList;
        this.skybox = skybox;
        this.modelMatrix = modelMatrix;
        this.textures = textures;
        this.isFlipped = isFlipped;
        this.shaderProvider = provider;
    }

    /**
     * A null meshIndexes means every mesh. A failure inside one union is logged and the loop moves
     * on, so a single bad union does not abort the frame. The returned timings are in nanoseconds.
     */
    public DrawStats draw(SortedSet<Integer> meshIndexes, Matrix4x4 cameraMatrix, Matrix4x4 projectionMatrix) throws Exception {

        // Reset each frame because determineMeshParticipation only ever raises it through max.
        currentFarDistance = 0;
        long startTime = System.nanoTime();

        GLES20.glEnable(GLES20.GL_BLEND);
        // Color blends as src + dst*(1 - srcAlpha), which expects premultiplied color; the (ZERO,
        // ONE) alpha factors leave destination alpha unchanged.
        GLES20.glBlendFuncSeparate(
                GLES20.GL_ONE,  GLES20.GL_ONE_MINUS_SRC_ALPHA, //blending for color
                GLES20.GL_ZERO, GLES20.GL_ONE                  //blending for alpha
        );

        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(isFlipped ? GLES20.GL_FRONT : GLES20.GL_BACK);

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // LEQUAL lets equal-depth fragments pass, so anything exactly at the cleared depth of 1.0
        // still draws.
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glDepthMask(true);
        GLES20.glClearDepthf(1.0f);
        GLES20.glClear( GLES20.GL_DEPTH_BUFFER_BIT);

        // temp applies the model matrix, the fixed rotation from GetRotate(Math.PI, 0, 1, 1) and
        // the camera. Appending the projection gives frameMatrix, which drives both frustum
        // culling and the observer position.
        Matrix4x4 temp = Matrix4x4.SMul(modelMatrix, Matrix4x4.GetRotate(Math.PI, 0, 1, 1), cameraMatrix);
        Matrix4x4 frameMatrix = Matrix4x4.SMul(temp, projectionMatrix);
        Point3D cameraPosition = frameMatrix.ProjectionCenter();

        long triangles = 0, vertices = 0;
        int meshCount = 0;

        TreeSet<Integer> participatingUnionIndexes = new TreeSet<>();

        if (meshIndexes != null)
        {
            for (Integer index : meshIndexes) {
                if (determineMeshParticipation(index, frameMatrix, participatingUnionIndexes, cameraPosition)) {
                    meshCount++;
                    // Vertices are counted as the element span of the range and triangles as index
                    // count / 3; for example, 300 indices give 100 triangles.
                    vertices += (meshes[index].getRenderRange().getEndElement() - meshes[index].getRenderRange().getStartElement());
                    triangles += (meshes[index].getRenderRange().getIndexLength() / 3);
                }
            }
        }
        else
        {
            for (int i = 0; i < meshes.length; i++) {

                if (determineMeshParticipation(i, frameMatrix, participatingUnionIndexes, cameraPosition)) {
                    meshCount++;
                    vertices += (meshes[i].getRenderRange().getEndElement() - meshes[i].getRenderRange().getStartElement());
                    triangles += (meshes[i].getRenderRange().getIndexLength() / 3);
                }
            }
        }

        // The accumulated value is a squared distance, so it is square-rooted and then clamped to
        // at least MIN_FAR_DRAW_DISTANCE. A largest squared span of 64 gives 8, raised to 10; one
        // of 400 gives 20.
        currentFarDistance = Math.max(Math.sqrt(currentFarDistance), MIN_FAR_DRAW_DISTANCE);

        Matrix4x4 drawMatrix = frameMatrix;

        if (matrixProvider != null) {
            drawMatrix = Matrix4x4.SMul(temp, matrixProvider.getProjectionMatrix((float) currentFarDistance));
        }

        // Covers the state setup and culling only; drawTime is measured from this point.
        long pyramidTime = System.nanoTime() - startTime;

        /////// Render

        UnityShader prevShader = null;
        Material prevMaterial = null;
        RenderDataBuffer prevRenderDataBuffer = null;
        int draws = 0;

        boolean isSkyboxDrawn = false;

        // The TreeSet yields ascending union indexes, so the draw order, and where the skybox
        // lands, follows union index order.
        for (Integer unionIndex : participatingUnionIndexes) {

            MeshUnion currentUnion = unions[unionIndex];

            // Adds the number of queued ranges, which is what DrawStats reports as drawCalls.
            draws += currentUnion.getRangesCount();

            try {

                // the skybox goes in before the first transparent union, which is then drawn as usual
                if (skybox != null && currentUnion.getMaterial().getIsTransparent() && !isSkyboxDrawn) {
                    skybox.Draw(drawMatrix, textures);
                    isSkyboxDrawn = true;
                    // Clearing the cached bindings after the skybox forces the next union to
                    // rebind its own shader, material and buffer.
                    prevShader = null;
                    prevMaterial = null;
                    prevRenderDataBuffer = null;
                }

                // Transparent unions are depth-tested but do not write depth, so surfaces behind
                // them still draw.
                GLES20.glDepthMask(!currentUnion.getMaterial().getIsTransparent());

                boolean needsShaderBind = false;

                if (currentUnion.shader == null) {
                    // The shader is resolved lazily once per union and cached on it.
                    currentUnion.shader = shaderProvider.provideShader(currentUnion.getMaterial());
                }
                if (prevShader != currentUnion.shader) {
                    currentUnion.shader.Use();
                    // The matrix uniform is set only when the program changes; because drawMatrix
                    // is fixed for the frame, one upload per program switch is enough.
                    drawMatrix.bindToUniform(currentUnion.shader.a_Mat);

                    prevShader = currentUnion.shader;
                    needsShaderBind = true;
                }

                // The material is reloaded after a shader switch even when unchanged, since its
                // uniforms belong to the newly used program.
                if (prevMaterial != currentUnion.getMaterial() || needsShaderBind) {
                    prevShader.loadMaterial(currentUnion, cameraPosition, textures);
                    prevMaterial = currentUnion.getMaterial();
                }

                boolean needsBufferBind = prevRenderDataBuffer != currentUnion.getRenderDataBuffer();
                GLUtils.glCheckError(DrawException.class);

                // The buffer is bound only when it differs from the last one, and draw returns the
                // buffer left bound for the next comparison.
                prevRenderDataBuffer = currentUnion.draw(needsBufferBind);

                GLUtils.glCheckError(DrawException.class);
            }
            catch(Exception e)
            {
                Log.d("ERR", "DRAW ERROR in union "+unionIndex);
            }
            finally {
                // Runs even on failure. A union left scheduled would fail the getScheduledForDraw
                // check next frame, would never re-enter participatingUnionIndexes and would stop
                // being drawn.
                currentUnion.removeFromDrawSchedule();
            }
        }

        // When no union is transparent, the skybox is drawn after all of them.
        if (!isSkyboxDrawn && skybox != null)
            skybox.Draw(drawMatrix, textures);

        // Restores culling off, straight-alpha color blending and depth writes for whatever
        // renders next.
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glBlendFuncSeparate(
                GLES20.GL_SRC_ALPHA,  GLES20.GL_ONE_MINUS_SRC_ALPHA, //blending for color
                GLES20.GL_ZERO, GLES20.GL_ONE                  //blending for alpha
        );
        GLES20.glDepthMask(true);

        long drawTime = System.nanoTime() - startTime - pyramidTime;

        return new DrawStats(pyramidTime, drawTime, draws, meshCount, vertices, triangles);
    }

    /**
     * Returns true only when the mesh has a union and its bounding sphere is visible. It then
     * schedules the union, queues the mesh's range and raises currentFarDistance.
     */
    private boolean determineMeshParticipation(int index, Matrix4x4 frameMatrix, TreeSet<Integer> participatingUnionIndexes, Point3D observerPosition)
    {

        Integer unionIndex = unionAccessList[index];

        if (unionIndex == null)
            return false;

        Mesh mesh = meshes[index];

        if (!frameMatrix.SphereVisible(mesh.getBoundingSphereCenter(), mesh.getBoundingSphereRadius())) {
            return false;
        }

        MeshUnion currentUnion = unions[unionIndex];

        // Only the first visible mesh of a union adds the union to the set; later meshes of that
        // union just add their ranges.
        if (!currentUnion.getScheduledForDraw()) {
            participatingUnionIndexes.add(unionIndex);
            currentUnion.scheduleForDraw();
        }

        currentUnion.addRangeToDraw(mesh.getRenderRange());

        // Per axis this takes the larger squared distance to either box face, so the sum is the
        // squared distance to the farthest corner. For example, with min X 0, max X 10 and
        // observer X 3, this gives max(9, 49) = 49.
        double xDist_2 = Math.max((mesh.getReflectionBoxMin().X - observerPosition.X) * (mesh.getReflectionBoxMin().X - observerPosition.X), (mesh.getReflectionBoxMax().X - observerPosition.X) * (mesh.getReflectionBoxMax().X - observerPosition.X));
        double yDist_2 = Math.max((mesh.getReflectionBoxMin().Y - observerPosition.Y) * (mesh.getReflectionBoxMin().Y - observerPosition.Y), (mesh.getReflectionBoxMax().Y - observerPosition.Y) * (mesh.getReflectionBoxMax().Y - observerPosition.Y));
        double zDist_2 = Math.max((mesh.getReflectionBoxMin().Z - observerPosition.Z) * (mesh.getReflectionBoxMin().Z - observerPosition.Z), (mesh.getReflectionBoxMax().Z - observerPosition.Z) * (mesh.getReflectionBoxMax().Z - observerPosition.Z));

        double reflectionBoxSpan2 = xDist_2 + yDist_2 + zDist_2;

        currentFarDistance = Math.max(currentFarDistance, reflectionBoxSpan2);

        return true;
    }

    /**
     * Afterwards meshes, unions and textures are null, so draw must not be called again on this
     * model.
     */
    public void recycle()
    {
        if (textures != null)
            for (Texture texture : textures)
            {
                if (texture != null)
                    texture.recycle();
            }
        textures = null;

        for (MeshUnion union : unions) {
            union.recycle();
        }

        meshes = null;
        unions = null;

        if (skybox != null)
            skybox.recycle();

        shaderProvider.recycleShaders();

        // Only requests a collection of the now unreferenced data.
        System.gc();
    }

    /**
     * Per-frame results: pyramidTime covers setup and culling, drawTime covers rendering, both in
     * nanoseconds.
     */
    public class DrawStats
    {
        public long drawTime;
        public long pyramidTime;
        public int drawCalls;
        public int meshCount;

        public long vertexCount;
        public long triangleCount;

        public DrawStats(long pyramidTimeNS, long drawTimeNS, int drawCalls, int meshCount, long vertices, long triangles)
        {
            this.pyramidTime = pyramidTimeNS;
            this.drawTime = drawTimeNS;
            this.drawCalls = drawCalls;
            this.meshCount = meshCount;
            this.vertexCount = vertices;
            this.triangleCount = triangles;
        }
    }


    public static android.app.ActivityManager am;
    private static android.app.ActivityManager.MemoryInfo mInfo = new android.app.ActivityManager.MemoryInfo();

    private static long prevMem = 0;

    /**
     * Lower bound, in distance units, for the far distance handed to matrixProvider.
     */
    private float MIN_FAR_DRAW_DISTANCE = 10.0f;
    /**
     * During culling this holds the largest squared observer-to-corner distance; after culling it
     * holds the clamped distance itself.
     */
    private double currentFarDistance = 0;
}

/*
 * Drives the GL view. onSurfaceCreated reads the scene from geometryFilePath and textureFilePath
 * and selects the last of its rendering modes. Each onDrawFrame then runs createFrame, which asks
 * the current RenderInfoProvider for this frame's render info, followed by onDrawEye, which builds
 * the projection and draws the model. A load failure sets loadingState to FAIL, and both frame
 * steps then return at once. The RendererDelegate is told of load results and provider changes and
 * supplies the VR flag. When logFPS is on, draw stats fill 30-slot ring buffers whose averages are
 * reported through a Handler.
 */
package io.dranedex.viewer.android.regular.View3D;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.Log;

import io.dranedex.viewer.android.engine.geometry.Matrix4x4;
import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.movement.MovementIntention;
import io.dranedex.viewer.android.engine.movement.renderInfo.RenderInfo;
import io.dranedex.viewer.android.engine.movement.renderInfo.RenderInfoProvider;
import io.dranedex.viewer.android.engine.movement.renderInfo.RenderInfoProviderDelegate;
import io.dranedex.viewer.android.engine.movement.renderInfo.TransitionInfo;
import io.dranedex.viewer.android.engine.sceneReading.SceneReader;
import io.dranedex.viewer.android.engine.sceneReading.modelReading.ModelReaderBase;
import io.dranedex.viewer.android.engine.shaders.AbstractShader;
import io.dranedex.viewer.android.engine.utils.Model;
import io.dranedex.viewer.android.engine.utils.Utils;
import io.dranedex.viewer.android.engine.utils.exceptions.NoRenderDelegateException;
import io.dranedex.viewer.android.engine.utils.exceptions.NoRenderProviderException;
import io.dranedex.viewer.android.engine.utils.exceptions.NoRenderingModesException;

import java.io.InputStream;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Renderer implements GLSurfaceView.Renderer, RenderInfoProviderDelegate {

    private Matrix4x4 currentRenderMatrix;
    private Matrix4x4 transformedPositionMatrix;
    private RenderInfoProvider[] renderingModes;
    private RenderInfoProvider currentRenderProvider;
    /**
     * Read by providers through getSpeedMultiplier, since setCurrentInfoProvider makes this
     * renderer their delegate.
     */
    private float speedMultiplier = 1f;

    @Override
    public float getSpeedMultiplier() {
        return speedMultiplier;
    }

    private SceneReader.LoadingStats sceneLoadingStats;

    private enum LoadingState {OK, FAIL}

    private LoadingState loadingState;
    private RenderInfo renderInfo;


    /**
     * Seconds since the previous frame; 0.03 until the first measurement.
     */
    private double deltaTime = 0.03;

    /**
     * Width over height from onSurfaceChanged; 1 until the surface size is known.
     */
    private float aspectRatio = 1;
    private Model model;
    /**
     * Nanosecond time of the last frame; null until the first createFrame.
     */
    private Long timestamp = null;
    /**
     * Bound to the looper of the thread that constructs the renderer, so stat averaging runs there
     * rather than on the GL thread.
     */
    private Handler h = new Handler();

    private static final int SAMPLES = 30;

    private double[] fpsIntervals = new double[SAMPLES];
    private long[] pyramidTimes = new long[SAMPLES];
    private long[] drawTimes = new long[SAMPLES];
    private int[] renderCalls = new int[SAMPLES];
    private int[] meshCounts = new int[SAMPLES];
    private long[] verticesDrawn = new long[SAMPLES];
    private long[] trianglesDrawn = new long[SAMPLES];
    /**
     * Slot the next log call writes; it wraps to 0 after SAMPLES entries.
     */
    private int logElementIndex = 0;

    /**
     * Must be assigned before the surface is created. Loading picks a provider through
     * setCurrentInfoProvider, which calls it, and createFrame gets no render info without it.
     */
    public RendererDelegate delegate;

    private boolean logFPS;
    private String geometryFilePath;
    private String textureFilePath;
    private boolean flipModel;

    public Renderer(String geometryFilePath, String textureFilePath, boolean flipModel, boolean logFPS) {
        this.geometryFilePath = geometryFilePath;
        this.textureFilePath = textureFilePath;
        this.flipModel = flipModel;
        this.logFPS = logFPS;
        this.loadingState = LoadingState.OK;
    }

    public void setSpeedMultiplicationFactor(float speed) {
        speedMultiplier = speed;
    }

    public float getSpeedMultiplicationFactor() {
        return speedMultiplier;
    }

    public void createFrame() {
        if (loadingState == LoadingState.FAIL)
            return;

        // Runs before the provider checks, so even a frame whose render info fails still moves the
        // timestamp forward.
        deltaTime = calculateTimeValues();

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        // Only the color buffer is cleared here.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        try {
            if (null == currentRenderProvider)
                throw new NoRenderProviderException();

            if (null == delegate)
                throw new NoRenderDelegateException();

            // The fixed direction is remapped as (x, y, z) to (-z, -x, y), so {1, 0, 0} gives (-0,
            // -1, 0).
            float[] viewingDirection = new float[]{1f, 0f, 0f};
            Point3D renderDirection = new Point3D(-viewingDirection[2], -viewingDirection[0], viewingDirection[1]);
            renderInfo = currentRenderProvider.getRenderInfo(renderDirection, delegate.getVrModeEnabled(), deltaTime);

            // swap the Y and Z axes around the position matrix
            transformedPositionMatrix = Matrix4x4.SMul(Matrix4x4.GetRotate(Math.PI / 2, 1, 0, 0), renderInfo.positionMatrix, Matrix4x4.GetRotate(-Math.PI / 2, 1, 0, 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Matrix4x4 createPerspective(float nearClipDistance, float farClipDistance) {
        Matrix4x4 ret = new Matrix4x4();

        // vertical fov derived from a 70 degree angle and the aspect ratio
        float fov = (float) (Math.atan(Math.tan(70 * 0.017453292519943295) * (1 / this.aspectRatio)) / Math.PI * 180);

        // perspectiveM takes the vertical angle in degrees. At aspect 1 the angle above is 70; at
        // aspect 2 it is atan(tan 70° / 2) ≈ 54, so wider views get a smaller vertical angle.
        Matrix.perspectiveM(ret.m, 0, fov, this.aspectRatio, nearClipDistance, farClipDistance);

        return ret;
    }

    public void onDrawEye() {

        // Nothing to draw until a frame's render info has been computed.
        if (loadingState == LoadingState.FAIL || renderInfo == null)
            return;

        // Providers may leave the near plane null, in which case 0.1 is used; the far plane of the
        // main projection is fixed at 100.
        float near_clip_distance = renderInfo.nearClipDistance == null ? 0.1f : renderInfo.nearClipDistance;
        final Matrix4x4 projectionMatrix = createPerspective(near_clip_distance, 100.0f);

        // With overrideHeadMatrix set, a quarter turn about Y is multiplied on the right.
        // Otherwise the transformed position matrix is used as is.
        Matrix4x4 modelViewMatrix = !renderInfo.overrideHeadMatrix ? transformedPositionMatrix : Matrix4x4.SMul(transformedPositionMatrix, Matrix4x4.GetRotate(1.5707963267948966, 0.0, 1.0, 0.0));
        // Kept so getHeadMatrix can derive the head pose from the last drawn frame.
        currentRenderMatrix = modelViewMatrix;

        final float nearClipDistance = near_clip_distance;
        // Replaced every frame, so the model can build projections with its own far plane but this
        // frame's near plane.
        model.matrixProvider = new Model.ProjectionMatrixProvider() {
            @Override
            public Matrix4x4 getProjectionMatrix(float farClipDistance) {
                return createPerspective(nearClipDistance, farClipDistance);
            }
        };

        try {
            Model.DrawStats drawStats = model.draw(renderInfo.renderSet, modelViewMatrix, projectionMatrix);
            // Stats are recorded only when logFPS is set.
            logTimeValues(drawStats);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onRendererShutdown() {
        Log.d("TAG", "RENDER SHUTDOWN");
        // Releases the model and clears shader state; nulling model makes a second call skip the
        // recycle.
        if (model != null) {
            model.recycle();
            model = null;
        }
        AbstractShader.ClearAllShaders();
    }

    @Override
    public void onSurfaceCreated(final GL10 gl, EGLConfig config) {
        InputStream modelInputStream = null;
        Log.d("WTF", "Surface created");

        Exception failure = null;
        try {
            modelInputStream = Utils.streamForFile(this.geometryFilePath);

            SceneReader sceneReader = new SceneReader(modelInputStream, new ModelReaderBase.TextureDataProvider() {
                @Override
                public InputStream provideTexturesStream() throws Exception {
                    return Utils.streamForFile(textureFilePath);
                }
            });

            SceneReader.SceneTuple tuple = sceneReader.readModelAndModes(this.flipModel);
            this.sceneLoadingStats = tuple.stats;
            this.model = tuple.model;

            this.renderingModes = tuple.providers;

            if (renderingModes.length > 0) {
                // The last provider in the list becomes the starting mode, which also notifies the
                // delegate through setCurrentInfoProvider.
                setCurrentInfoProvider(renderingModes[renderingModes.length - 1]);
            } else {
                // An empty mode list counts as a load failure.
                throw new NoRenderingModesException();
            }
        } catch (Exception e) {
            failure = e;
        } finally {
            // Closing runs on success and on failure; a close error replaces any earlier exception
            // as the one reported.
            try {
                if (modelInputStream != null)
                    modelInputStream.close();
            } catch (Exception exc) {
                failure = exc;
            }
        }

        // After a failure the frame methods stop drawing, and the delegate, if present, receives
        // the exception.
        if (failure != null) {
            loadingState = LoadingState.FAIL;
            failure.printStackTrace();

            if (delegate != null) {
                delegate.handleFailure(failure);
            }
        }

        // The logo fade and loading stats are reported only after a load without failure.
        if (delegate != null && loadingState != LoadingState.FAIL) {
            delegate.fadeLogo();
            delegate.reportSceneLoadingStats(sceneLoadingStats);
        }

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.aspectRatio = (float) width / height;

        // The viewport covers the full surface; the new aspect ratio takes effect at the next
        // createPerspective.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Order matters: onDrawEye uses the renderInfo and transformedPositionMatrix that
        // createFrame has just set.
        createFrame();
        onDrawEye();
    }

    public ArrayList<RenderInfoProvider> getAvailableRenderModes() {
        // Returns a new list, so changing it does not touch renderingModes.
        ArrayList<RenderInfoProvider> ret = new ArrayList<>();
        for (RenderInfoProvider provider : renderingModes) {
            ret.add(provider);
        }

        return ret;
    }

    public void setCurrentInfoProvider(RenderInfoProvider infoProvider) {
        // Transition info must be read from the outgoing provider before the field is overwritten,
        // then passed to the incoming one.
        TransitionInfo transitionInfo = currentRenderProvider != null ? currentRenderProvider.getTransitionInfo() : null;
        this.currentRenderProvider = infoProvider;

        if (this.currentRenderProvider != null) {
            // Makes this renderer the provider's delegate, giving it access to getSpeedMultiplier.
            this.currentRenderProvider.setDelegate(this);

            if (transitionInfo != null) {
                this.currentRenderProvider.transitWith(transitionInfo);
            }
        }

        delegate.renderProviderChanged(currentRenderProvider.getInteractionInfo());
    }

    public RenderInfoProvider getCurrentInfoProvider() {
        return currentRenderProvider;
    }

    public boolean currentProviderCanSwitchToVR() {
        return currentRenderProvider.getInteractionInfo().allowsVRMode;
    }

    public void updateMovementIntention(MovementIntention intention) {
        if (currentRenderProvider != null) {
            currentRenderProvider.updateMovementIntention(intention);
        }
    }

    public void updatePanning(PointF rotation) {
        if (currentRenderProvider != null) {
            currentRenderProvider.updatePanning(rotation);
        }
    }

    public void updateScale(float scale) {
        if (currentRenderProvider != null) {
            currentRenderProvider.updatePinch(scale);
        }
    }

    public Point3D getCurrentPosition() {
        return renderInfo != null ? renderInfo.viewPosition : null;
    }

    public Matrix4x4 getHeadMatrix() {
        // Derives the head matrix from the last model-view by applying a quarter turn about Y and
        // a Z flip on its left; null before the first drawn frame.
        return currentRenderMatrix == null ? null : Matrix4x4.SMul(Matrix4x4.GetRotate(Math.PI / 2, 0, 1, 0), Matrix4x4.GetScale(1, 1, -1), currentRenderMatrix);
    }

    // PRIVATE

    private double calculateTimeValues() {
        double retVal;
        long time = System.nanoTime();
        // The first frame has no predecessor, so 0.03 s is assumed. Later frames divide by 1e9,
        // e.g. 16,666,667 ns gives ≈ 0.0167 s.
        if (timestamp == null) {
            timestamp = time;
            retVal = 0.03;
        } else {
            retVal = (time - timestamp) / 1000000000.0;
            timestamp = time;
        }
        return retVal;
    }

    private void logTimeValues(Model.DrawStats drawStats) {
        if (logFPS) {
            log(drawStats);
        }
    }

    private void log(Model.DrawStats drawStats) {
        // All seven arrays share logElementIndex, so the same slot in each describes the same
        // frame.
        fpsIntervals[logElementIndex] = deltaTime;
        pyramidTimes[logElementIndex] = drawStats.pyramidTime;
        drawTimes[logElementIndex] = drawStats.drawTime;
        renderCalls[logElementIndex] = drawStats.drawCalls;
        meshCounts[logElementIndex] = drawStats.meshCount;
        verticesDrawn[logElementIndex] = drawStats.vertexCount;
        trianglesDrawn[logElementIndex] = drawStats.triangleCount;

        // Copied because logElementIndex advances before the posted runnable runs.
        final int elementIndex = logElementIndex;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    double fpsSum = 0;
                    long pyrSum = 0;
                    long drawSum = 0;
                    int renderCallsSum = 0;
                    int meshCountSum = 0;
                    long vertexSum = 0;
                    long triangleSum = 0;
                    int j = 0;

                    // Walks newest to oldest until about one second of frame time is summed or all
                    // slots are used. Example: intervals of 0.25 s stop after 4, and the reported
                    // rate is 4 / 1.0 = 4.
                    while (fpsSum < 1 && j < SAMPLES) {
                        // Steps backwards through the ring with wraparound: with elementIndex 2, j
                        // = 3 reads slot 29.
                        int i = (elementIndex + SAMPLES - j) % SAMPLES;
                        fpsSum += fpsIntervals[i];

                        pyrSum += pyramidTimes[i];
                        drawSum += drawTimes[i];
                        renderCallsSum += renderCalls[i];
                        meshCountSum += meshCounts[i];
                        vertexSum += verticesDrawn[i];
                        triangleSum += trianglesDrawn[i];
                        ++j;
                    }

                    // divisor is the number of summed samples
                    int count = j;

                    // count is always at least 1 because the loop runs once before any check can
                    // fail. The rate is samples per summed second, and the other values are
                    // per-frame means using integer division of the sums.
                    delegate.logStats(count / fpsSum, pyrSum / count, drawSum / count, renderCallsSum / count, meshCountSum / count, vertexSum / count, triangleSum / count);
                }
            }
        };
        // Runs the averaging on the handler's thread.
        h.post(r);

        ++logElementIndex;

        // Wrapping here keeps the buffers holding the most recent SAMPLES frames.
        if (logElementIndex >= fpsIntervals.length) {
            logElementIndex = 0;
        }
    }
}

// Stand-in for a device's GLSurfaceView machinery (android.opengl.GLSurfaceView with its GLThread
// and the SurfaceView's surface): the "GL thread" is the main looper; while the view is attached,
// a tick every FRAME_MS creates/resizes/destroys the surface like a device and drives the renderer.
package io.dranedex.viewer.android.stubs.gl;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(GLSurfaceView.class)
public class GLSurfaceViewStandIn extends ShadowSurfaceView {

    public static final long FRAME_MS = 16;
    /** Surface size used while the view has no size yet. */
    public static int defaultWidth = 1280, defaultHeight = 720;
    /** The view whose setRenderer ran last. */
    public static GLSurfaceViewStandIn latest;

    @RealObject GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private GLSurfaceView.EGLConfigChooser chooser;
    private EGLConfig config;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean attached, paused, dirty, hasSurface, sizeChanged, hasEglSurface, hasContext;
    private int width, height, contexts;
    private long frames;
    private final List<Runnable> events = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() { @Override public void run() { tick(); } };
    private final Runnable drain = new Runnable() { @Override public void run() { runEvents(); } };

    public static GLSurfaceViewStandIn of(GLSurfaceView view) { return Shadow.extract(view); }

    public GLSurfaceView getView() { return view; }
    public GLSurfaceView.EGLConfigChooser getConfigChooser() { return chooser; }
    /** The config the chooser returned for the current context (an EGL10StandIn.Config), or null. */
    public EGLConfig getChosenConfig() { return config; }
    public boolean hasSurface() { return hasSurface; }
    public boolean hasContext() { return hasContext; }
    /** onSurfaceCreated calls so far (one per new context). */
    public int getContextCount() { return contexts; }
    public long getFrameCount() { return frames; }

    @ForType(GLSurfaceView.class)
    interface Real {
        @Direct void onDetachedFromWindow();
        @Direct void setEGLContextClientVersion(int version);
    }

    private void checkNoRenderer() {
        if (renderer != null) throw new IllegalStateException("setRenderer has already been called for this instance.");
    }

    @Implementation
    protected void setEGLContextClientVersion(int version) {
        checkNoRenderer();
        reflector(Real.class, view).setEGLContextClientVersion(version); // so GLSurfaceView's own choosers see it
    }

    @Implementation
    protected void setEGLConfigChooser(GLSurfaceView.EGLConfigChooser configChooser) {
        checkNoRenderer();
        chooser = configChooser;
    }

    /** Stores the renderer; no thread starts. Without a chooser, GLSurfaceView's default one is set, as on a device. */
    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer r) {
        checkNoRenderer();
        if (chooser == null) view.setEGLConfigChooser(true);
        renderer = r;
        latest = this;
        schedule(0);
    }

    @Implementation protected void setRenderMode(int mode) { renderMode = mode; }
    @Implementation protected int getRenderMode() { return renderMode; }
    @Implementation protected void requestRender() { dirty = true; }

    @Implementation
    protected void queueEvent(Runnable r) {
        if (r == null) throw new IllegalArgumentException("r must not be null");
        events.add(r);
        handler.post(drain);
    }

    /** The GL thread pauses: its EGL surface goes, and the context too unless preserved. */
    @Implementation
    protected void onPause() {
        paused = true;
        hasEglSurface = false;
        if (!view.getPreserveEGLContextOnPause()) hasContext = false;
    }

    @Implementation
    protected void onResume() {
        paused = false;
        schedule(0);
    }

    /** Replaces GLSurfaceView's (thread bookkeeping only); super is Robolectric's SurfaceView one. */
    @Implementation
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        schedule(0);
    }

    /** The surface goes first, then the GL thread: it runs the events queued before (such as what an activity's
     *  onDestroy queues) with its context, then ends. */
    @Implementation
    protected void onDetachedFromWindow() {
        if (hasSurface) emit(2);
        attached = false;
        handler.removeCallbacks(tick);
        runEvents();
        hasEglSurface = hasContext = false;
        reflector(Real.class, view).onDetachedFromWindow();
    }

    // SurfaceHolder.Callback, as GLSurfaceView gets it from its SurfaceView.
    @Implementation protected void surfaceCreated(SurfaceHolder holder) { hasSurface = true; }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        width = w;
        height = h;
        sizeChanged = true;
    }

    /** The GL thread runs its queued events, then lets the EGL surface go; the context stays. */
    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
        runEvents();
        hasSurface = false;
        hasEglSurface = false;
    }

    private void schedule(long delay) {
        handler.removeCallbacks(tick);
        if (attached && renderer != null) handler.postDelayed(tick, delay);
    }

    private int viewWidth() { return view.getWidth() > 0 ? view.getWidth() : defaultWidth; }
    private int viewHeight() { return view.getHeight() > 0 ? view.getHeight() : defaultHeight; }

    private void runEvents() {
        while (renderer != null && !events.isEmpty()) events.remove(0).run();
    }

    /** Calls every callback on the holder (GLSurfaceView registers itself there): 0 created, 1 changed, 2 destroyed. */
    private void emit(int what) {
        ShadowSurfaceView.FakeSurfaceHolder holder = getFakeSurfaceHolder();
        int w = viewWidth(), h = viewHeight();
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
            if (what == 0) c.surfaceCreated(holder);
            else if (what == 1) c.surfaceChanged(holder, PixelFormat.RGB_565, w, h);
            else c.surfaceDestroyed(holder);
        }
    }

    private void tick() {
        schedule(FRAME_MS);
        runEvents();
        boolean shown = view.isShown(); // Robolectric keeps getWindowVisibility() GONE, so an activity's stop isn't seen
        if (shown && !hasSurface) { emit(0); emit(1); }
        else if (shown && (viewWidth() != width || viewHeight() != height)) emit(1);
        else if (!shown && hasSurface) emit(2);
        if (!hasSurface || paused) return;
        boolean created = false;
        if (!hasContext) {
            config = chooser.chooseConfig(EGL10StandIn.egl(), EGL10StandIn.DISPLAY);
            GLES20StandIn.newContext();
            hasContext = created = true;
            contexts++;
        }
        if (!hasEglSurface) hasEglSurface = sizeChanged = true;
        if (created) renderer.onSurfaceCreated(null, config);
        if (sizeChanged) {
            sizeChanged = false;
            renderer.onSurfaceChanged(null, width, height);
            dirty = true;
        }
        if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || dirty) {
            dirty = false;
            frames++;
            renderer.onDrawFrame(null);
        }
    }
}

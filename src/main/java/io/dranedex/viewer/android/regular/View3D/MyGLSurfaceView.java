/*
 * Sets up the 3D view's GL surface: it applies system UI flags by SDK level, requests an ES 3
 * context when the device reports support and ES 2 otherwise, installs an EGL config chooser, and
 * attaches the Renderer in continuous mode. The default chooser is an inline class that ranks
 * configs against per-channel minimums and targets. A positive multisamplingSamples replaces it
 * with a MultisampleConfigChooser kept in mConfigChooser. Pinch gestures feed inverted scale
 * factors to the renderer. Every setup call runs before setRenderer, which GLSurfaceView requires
 * for the context version and config chooser.
 */
package io.dranedex.viewer.android.regular.View3D;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.ScaleGestureDetector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class MyGLSurfaceView extends GLSurfaceView {

    public ModelViewActivity Activity;
    public final io.dranedex.viewer.android.regular.View3D.Renderer mRenderer;

    public boolean UseGyroSensor;
    public boolean UseAccelerationSensor;

    private ScaleGestureDetector scaleDetector;
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Inverts the gesture factor: spreading fingers to a factor of 2 sends 0.5, and
            // pinching to 0.5 sends 2.
            MyGLSurfaceView.this.mRenderer.updateScale(1/detector.getScaleFactor());
            MyGLSurfaceView.this.invalidate();
            return true;
        }
    }

    /**
     * Null unless multisampling was requested. When set, it is the chooser the surface uses, and
     * after surface creation it can report CoverageAaBit.
     */
    public MultisampleConfigChooser mConfigChooser= null;

    public MyGLSurfaceView(ModelViewActivity activity, io.dranedex.viewer.android.regular.View3D.Renderer renderer,
                           Context context, int multisamplingSamples) {
        super(activity);

        Activity = activity;
        // One of two flag sets is applied as given, picked by whether the device runs KitKat or
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            setSystemUiVisibility(0x00001B06);
        else
            setSystemUiVisibility(0x00000104);

        // Check if the system supports OpenGL ES 3.0.
        final ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion packs the major version in the upper 16 bits and the minor version in the
        // lower bits, so 3.0 is 0x00030000 and any later version also passes.
        final boolean supportsEs3 = configurationInfo.reqGlEsVersion >= 0x00030000;

        // Create an OpenGL ES 3.0 context if supported, else 2.0.
        setEGLContextClientVersion(supportsEs3 ? 3 : 2);

        // Built and configured in one expression: init fills the spec and targets and returns the
        // same instance, which chooseConfig needs because it reads mConfigSpec and mValue.
        setEGLConfigChooser(new EGLConfigChooser() {

            protected int[] mConfigSpec;

            private int[] mValue;
            protected int mRmin;
            protected int mRbest;
            protected int mGmin;
            protected int mGbest;
            protected int mBmin;
            protected int mBbest;
            protected int mAmin;
            protected int mAbest;
            protected int mDmin;
            protected int mDbest;
            protected int mSmin;
            protected int mSbest;

            // Arguments come in (minimum, target) pairs for red, green, blue, alpha, depth and
            // stencil. Only the minimums enter the EGL query; the targets serve only for ranking.
            public EGLConfigChooser init(int r, int rb, int g, int gb, int b, int bb,
                                         int a, int ab, int d, int db,
                                         int s, int sb) {

                mValue = new int[1];
                mRmin = r;
                mRbest = rb;
                mGmin = g;
                mGbest = gb;
                mBmin = b;
                mBbest = bb;
                mAmin = a;
                mAbest = ab;
                mDmin = d;
                mDbest = db;
                mSmin = s;
                mSbest = sb;

                mConfigSpec = new int[]{
                        EGL10.EGL_RED_SIZE, r,
                        EGL10.EGL_GREEN_SIZE, g,
                        EGL10.EGL_BLUE_SIZE, b,
                        EGL10.EGL_ALPHA_SIZE, a,
                        EGL10.EGL_DEPTH_SIZE, d,
                        EGL10.EGL_STENCIL_SIZE, s,
                        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL10.EGL_NONE
                };

                return this;
            }

            @Override
            public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

                // Get the number of minimally matching EGL configurations
                int[] num_config = new int[1];
                if (!egl.eglChooseConfig(display, mConfigSpec, null, 0, num_config)) {
                    throw new IllegalArgumentException("eglChooseConfig failed");
                }

                int numConfigs = num_config[0];

                if (numConfigs <= 0) {
                    throw new IllegalArgumentException(
                            "No configs match configSpec");
                }

                // Allocate then read the array of minimally matching EGL configs
                EGLConfig[] configs = new EGLConfig[numConfigs];
                // This second pass fills an array sized by the count from the first pass.
                if (!egl.eglChooseConfig(display, mConfigSpec, configs, numConfigs,
                        num_config)) {
                    throw new IllegalArgumentException("eglChooseConfig#2 failed");
                }

                // Now return the "best" one
                EGLConfig bestConfig = null;
                // The start values do not matter, since the first qualifying config is always
                // taken through bestConfig == null.
                int bestDist = 0;
                int bestDistance = 0;
                for (EGLConfig config : configs) {

                    int r = findConfigAttrib(egl, display, config,
                            egl.EGL_RED_SIZE, 0);
                    int g = findConfigAttrib(egl, display, config,
                            egl.EGL_GREEN_SIZE, 0);
                    int b = findConfigAttrib(egl, display, config,
                            egl.EGL_BLUE_SIZE, 0);
                    int a = findConfigAttrib(egl, display, config,
                            egl.EGL_ALPHA_SIZE, 0);
                    int d = findConfigAttrib(egl, display, config,
                            egl.EGL_DEPTH_SIZE, 0);
                    int s = findConfigAttrib(egl, display, config,
                            egl.EGL_STENCIL_SIZE, 0);

                    // Configs below any minimum are skipped; unreadable attributes count as 0 and
                    // so fail every minimum above 0.
                    if ((r >= mRmin) && (g >= mGmin) && (b >= mBmin)
                            && (a >= mAmin) && (d >= mDmin) && (s >= mSmin)) {
                        // Calculate a crude distance metric
                        int distRmin = Math.max(0, mRbest - r);
                        int distGmin = Math.max(0, mGbest - g);
                        int distBmin = Math.max(0, mBbest - b);
                        int distAmin = Math.max(0, mAbest - a);
                        int distDmin = Math.max(0, mDbest - d);
                        int distSmin = Math.max(0, mSbest - s);

                        int dist = distRmin + distGmin + distBmin + distAmin
                                + distDmin + distSmin;

                        // distance also penalises surplus and breaks ties in dist. RGB888 with
                        // depth 24 and no alpha or stencil scores 8; the same config with 8 alpha
                        // and 8 stencil bits scores 24, so the leaner one wins.
                        int distR = Math.abs(r - mRbest);
                        int distG = Math.abs(g - mGbest);
                        int distB = Math.abs(b - mBbest);
                        int distA = Math.abs(a - mAbest);
                        int distD = Math.abs(d - mDbest);
                        int distS = Math.abs(s - mSbest);

                        int distance = distR + distG + distB + distA + distD + distS;

                        // Strict comparisons keep the earliest config when both metrics tie.
                        if ((bestConfig == null) || (dist < bestDist)
                                || ((dist == bestDist) && (distance < bestDistance))) {

                            bestConfig = config;
                            bestDist = dist;
                            bestDistance = distance;
                        }
                    }
                }
                // Happens when no config met every minimum.
                if (bestConfig == null) {
                    throw new IllegalArgumentException("No config chosen");
                }
                return bestConfig;
            }

            private int findConfigAttrib(EGL10 egl, EGLDisplay display,
                                         EGLConfig config, int attribute, int defaultValue) {

                if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
                    return mValue[0];
                }
                return defaultValue;
            }
        }.init(5, 8, 6, 8, 5, 8, 0,
                0, 16, 32, 0, 0));

        // With MSAA (Normal, High) the config is chosen with that sample count instead.
        if (multisamplingSamples > 0) {
            // This second setEGLConfigChooser call replaces the first, so the inline chooser is
            // then not used.
            mConfigChooser = new MultisampleConfigChooser(multisamplingSamples);
            setEGLConfigChooser(mConfigChooser);
        }

        // setRenderer starts the render thread, so the context version and config chooser set
        // above must come before it.
        mRenderer = renderer;

        // Set the Renderer for drawing on the GLSurfaceView
        setRenderer(mRenderer);

        // Render continuously
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        // The detector routes scale gestures to ScaleListener, which forwards them to mRenderer.
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

}

/*
 * Chooses an EGL configuration in three fallback tiers, all RGB565 with a 16-bit depth buffer and
 * ES2 rendering. The tiers are standard multisample buffers with the requested sample count, then
 * the EGL_COVERAGE_BUFFERS_NV and EGL_COVERAGE_SAMPLES_NV attributes, then no antialiasing.
 * chooseConfig counts the matches for each tier, fetches the configs of the first tier that
 * matches, and returns one with the largest EGL_SAMPLES value. The shared mValue buffer holds both
 * match counts and attribute reads. CoverageAaBit later reports whether the coverage tier was
 * used.
 */
package io.dranedex.viewer.android.regular.View3D;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser {

    /**
     * Requested sample count, sent unchanged as EGL_SAMPLES in the first tier and as the coverage
     * sample count in the second.
     */
    private int samples = 0;
    /**
     * One-element output buffer reused by every eglChooseConfig count and every findConfigAttrib
     * read. It is allocated at the start of chooseConfig, so findConfigAttrib needs chooseConfig
     * to have begun.
     */
    private int[] mValue;
    /**
     * Set only when the second tier matched; it stays false if the first or third tier wins or
     * chooseConfig never runs.
     */
    private boolean mUsesCoverageAa;

    public MultisampleConfigChooser(int samples) {
        super();
        this.samples = samples;
    }

    private static final String kTag = "GDC11";

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

        // start with classic
        mValue = new int[1];
        int[] configSpec = new int[]{
                EGL10.EGL_RED_SIZE, 5,
                EGL10.EGL_GREEN_SIZE, 6,
                EGL10.EGL_BLUE_SIZE, 5,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SAMPLE_BUFFERS, 1, /* true */
                EGL10.EGL_SAMPLES, samples,
                EGL10.EGL_NONE
        };

        // Get the number of minimally matching EGL configurations
        if (!egl.eglChooseConfig(display, configSpec, null, 0, mValue)) {
            throw new IllegalArgumentException("eglChooseConfig failed");
        }
        // The count must be copied out now because every later EGL call overwrites mValue.
        int numConfigs = mValue[0];

        if (numConfigs <= 0) {
            // no AA, try Tegra
            int EGL_COVERAGE_BUFFERS_NV = 0x30E0;
            int EGL_COVERAGE_SAMPLES_NV = 0x30E1;
            configSpec = new int[]{
                    EGL10.EGL_RED_SIZE, 5,
                    EGL10.EGL_GREEN_SIZE, 6,
                    EGL10.EGL_BLUE_SIZE, 5,
                    EGL10.EGL_DEPTH_SIZE, 16,
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,

                    EGL_COVERAGE_BUFFERS_NV, 1,
                    EGL_COVERAGE_SAMPLES_NV, samples,

                    EGL10.EGL_NONE
            };
            if (!egl.eglChooseConfig(display, configSpec, null, 0, mValue)) {
                throw new IllegalArgumentException("2nd eglChooseConfig failed");
            }
            numConfigs = mValue[0];
            if (numConfigs <= 0) {
                Log.d("MULTISAMPLING", "NO");
                // no AA, try without
                configSpec = new int[]{
                        EGL10.EGL_RED_SIZE, 5,
                        EGL10.EGL_GREEN_SIZE, 6,
                        EGL10.EGL_BLUE_SIZE, 5,
                        EGL10.EGL_DEPTH_SIZE, 16,
                        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,

                        EGL10.EGL_NONE
                };
                if (!egl.eglChooseConfig(display, configSpec, null, 0, mValue)) {
                    throw new IllegalArgumentException("3rd eglChooseConfig failed");
                }
                numConfigs = mValue[0];

                // Only this last tier treats zero matches as fatal; the earlier tiers fall through
                // to the next one.
                if (numConfigs <= 0) {
                    throw new IllegalArgumentException("No configs match configSpec");
                }
            } else {
                // would be having AA but not classic. We assume Tegra.
                mUsesCoverageAa = true;
                Log.d("MULTISAMPLING", "Tegra2");
            }
        } else {
            Log.d("MULTISAMPLING", "CLASSIC");
        }

        // Get all matching configurations
        EGLConfig[] configs = new EGLConfig[numConfigs];
        // Uses whichever configSpec last matched, so the configs come from that tier, sized by its
        // earlier count.
        if (!egl.eglChooseConfig(display, configSpec, configs, numConfigs, mValue)) {
            throw new IllegalArgumentException("data eglChooseConfig failed");
        }

        // Pick the first config with the highest sample count
        int Max_Samples = 1;
        // Max_Samples starts at 1 and unreadable attributes default to 1, so it is never below 1.
        // Example: sample counts 2, 4, 4 give 4, and the next loop stops at index 1.
        for (int i = 0; i < configs.length; i++) {
            Max_Samples = Math.max(Max_Samples,
                    findConfigAttrib(egl, display, configs[i], EGL10.EGL_SAMPLES, 1));
        }
        int i = 0;
        for (; i < configs.length; i++) {
            int thisSamples = findConfigAttrib(egl, display, configs[i], EGL10.EGL_SAMPLES,
                    1);
            if (thisSamples == Max_Samples)
                break;
        }

        // Reached when no config reports exactly Max_Samples. Example: all configs report 0
        // samples, so the maximum stays 1, none equals it, and index 0 is taken.
        if (i >= configs.length) {
            Log.w(kTag, "Did not find sane config, using first");
            i = 0;
        }

        EGLConfig config = configs.length > 0 ? configs[i] : null;

        if (config == null) {
            throw new IllegalArgumentException("No config chosen");
        }

        return config;
    }

    private int findConfigAttrib(EGL10 egl, EGLDisplay display,
                                 EGLConfig config, int attribute, int defaultValue) {

        // On a failed query mValue is left alone and defaultValue is returned.
        if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
            return mValue[0];
        }
        return defaultValue;
    }

    /**
     * Returns 0x00008000 only after chooseConfig took the coverage tier, otherwise 0.
     */
    public int CoverageAaBit() {
        return mUsesCoverageAa ? 0x00008000 : 0;
    }
}

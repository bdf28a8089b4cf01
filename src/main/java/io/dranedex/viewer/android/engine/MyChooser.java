/*
 * Picks an EGL configuration for OpenGL ES 2 rendering from minimum and preferred bit depths. The
 * constructor turns the minimums into an attribute list. chooseConfig asks EGL twice, first for
 * the count and then for the configs, and scores each returned config against the preferred sizes.
 * The lowest shortfall wins, and the lowest total distance breaks ties.
 */
package io.dranedex.viewer.android.engine;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class MyChooser {
	/**
	 * For each channel, min is a hard floor a config must meet, and best is the preferred size
	 * used only for scoring.
	 */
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
   protected int[] mConfigSpec;
   
   /**
    * One-element output buffer that findConfigAttrib reuses for every attribute query.
    */
   private int[] mValue;
   
   
    /**
     * Lowercase parameters are minimums and uppercase ones preferred sizes, in the order red,
     * green, blue, alpha, depth, stencil.
     */
    public MyChooser(
    		int rbits, int Rbits, int gbits, int Gbits,
    		int bbits, int Bbits, int abits, int Abits,
    		int dbits, int Dbits, int sbits, int Sbits) 
    {
        // Key-value pairs closed by EGL_NONE; EGL treats these sizes as at-least values, so
        // matching configs may be larger.
        mConfigSpec = new int[] {
        		EGL10.EGL_RED_SIZE, rbits,
        		EGL10.EGL_GREEN_SIZE, gbits,
        		EGL10.EGL_BLUE_SIZE, bbits,
        		EGL10.EGL_ALPHA_SIZE, abits,
        		EGL10.EGL_DEPTH_SIZE, dbits,
        		EGL10.EGL_STENCIL_SIZE, sbits,
        		EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        		EGL10.EGL_NONE 
        };
        mValue = new int[1];
        
        mRmin = rbits;
	mRbest = Rbits;
	mGmin = gbits;
	mGbest = Gbits;
	mBmin = bbits;
	mBbest = Bbits;
	mAmin = abits;
	mAbest = Abits;
	mDmin = dbits;
	mDbest = Dbits;
	mSmin = sbits;
	mSbest = Sbits;
    }

    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // Get the number of minimally matching EGL configurations
        int[] num_config = new int[1];
        // With a null config array EGL only reports how many configs match, which sizes the array
        // for the second call.
        if( !egl.eglChooseConfig(display, mConfigSpec, null, 0, num_config) )
        {
        	throw new IllegalArgumentException("eglChooseConfig failed");
        }

        int numConfigs = num_config[0];

        if (numConfigs <= 0) {
            throw new IllegalArgumentException(
                    "No configs match configSpec");
        }

        // Allocate then read the array of minimally matching EGL configs
        EGLConfig[] configs = new EGLConfig[numConfigs];
        if(!egl.eglChooseConfig(display, mConfigSpec, configs, numConfigs, num_config))
        {
        	throw new IllegalArgumentException("eglChooseConfig#2 failed");
        }

        // Now pick the "best" one
        EGLConfig bestConfig = null;
	int bestRBS = 0;
	int bestRDD = 0;
        // The minimums are checked again because a failed attribute read returns 0, which excludes
        // that config unless its minimum is 0.
        for (EGLConfig config : configs) {
            int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
            int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
            int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
            int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
            int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
            int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
            if ((r >= mRmin) && 
                (g >= mGmin) &&
                (b >= mBmin) &&
                (a >= mAmin) &&
                (d >= mDmin) &&
                (s >= mSmin)) {
		
                // BS counts only bits missing from the preferred sizes, and surplus costs nothing:
                // preferred 8/8/8/8/24/8 against a config of 8/8/8/0/24/8 gives BS 8.
                int BS = Math.max(0, mRbest - r) + 
			Math.max(0, mGbest - g) +
			Math.max(0, mBbest - b) +
			Math.max(0, mAbest - a) +
			Math.max(0, mDbest - d) +
			Math.max(0, mSbest - s);
		
		// DD also counts surplus, so among equal shortfalls the closest config wins: 8/8/8/8/24/8
		// against preferred 8/8/8/8/16/0 gives DD 16.
		int DD = Math.abs(r - mRbest) +
			Math.abs(g - mGbest) +
			Math.abs(b - mBbest) +
			Math.abs(a - mAbest) +
			Math.abs(d - mDbest) +
			Math.abs(s - mSbest);
		
                // Strict comparisons keep the earliest config on a full tie.
                if ((bestConfig == null) || 
			(BS < bestRBS) ||
			((BS == bestRBS) && (DD < bestRDD))) {
                    bestConfig = config;
		    bestRBS = BS;
		    bestRDD = DD;
                }
            }
        }
        if (bestConfig != null) {
            return bestConfig;
        } else {
            // Reached when no returned config passes the minimum recheck.
            throw new IllegalArgumentException("No config chosen");
        }
    }

    private int findConfigAttrib(EGL10 egl, EGLDisplay display,
            EGLConfig config, int attribute, int defaultValue) {

        // Falls back to defaultValue when EGL cannot report the attribute.
        if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
            return mValue[0];
        }
        return defaultValue;
    }

}

// Stand-in for the device's EGL 1.0 (javax.microedition.khronos.egl.EGL10) as a GLSurfaceView's
// EGLConfigChooser sees it: eglChooseConfig matches and sorts the config list below,
// eglGetConfigAttrib reads it. Not a shadow: GLSurfaceViewStandIn hands egl() to the chooser.
package io.dranedex.viewer.android.stubs.gl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public final class EGL10StandIn implements EGL10 {

    static final int R = EGL10.EGL_RED_SIZE, G = EGL10.EGL_GREEN_SIZE, B = EGL10.EGL_BLUE_SIZE, A = EGL10.EGL_ALPHA_SIZE,
            D = EGL10.EGL_DEPTH_SIZE, S = EGL10.EGL_STENCIL_SIZE, SB = EGL10.EGL_SAMPLE_BUFFERS, N = EGL10.EGL_SAMPLES,
            TYPE = EGL10.EGL_RENDERABLE_TYPE, SURFACE = EGL10.EGL_SURFACE_TYPE;
    /** EGL_OPENGL_ES_BIT | EGL_OPENGL_ES2_BIT | EGL_OPENGL_ES3_BIT_KHR; window and pbuffer surfaces. */
    static final int ES = 0x45, WINDOW_PBUFFER = 0x5;

    /** The device's configs as (attribute, value) pairs; missing attributes read 0. Settable by tests. */
    public static final List<int[]> configs = new ArrayList<>();

    static { resetConfigs(); }

    /** A phone-like list: 8888/24/8, the same with 4x MSAA, 888/24/8, 565/16. */
    public static synchronized void resetConfigs() {
        configs.clear();
        configs.add(new int[]{R, 8, G, 8, B, 8, A, 8, D, 24, S, 8, TYPE, ES, SURFACE, WINDOW_PBUFFER});
        configs.add(new int[]{R, 8, G, 8, B, 8, A, 8, D, 24, S, 8, SB, 1, N, 4, TYPE, ES, SURFACE, WINDOW_PBUFFER});
        configs.add(new int[]{R, 8, G, 8, B, 8, A, 0, D, 24, S, 8, TYPE, ES, SURFACE, WINDOW_PBUFFER});
        configs.add(new int[]{R, 5, G, 6, B, 5, A, 0, D, 16, S, 0, TYPE, ES, SURFACE, WINDOW_PBUFFER});
    }

    public static final class Config extends EGLConfig {
        public final int id;
        final int[] attributes;
        Config(int id, int[] attributes) { this.id = id; this.attributes = attributes; }
        public int get(int attribute) {
            if (attribute == EGL10.EGL_CONFIG_ID) return id;
            for (int i = 0; i + 1 < attributes.length; i += 2) if (attributes[i] == attribute) return attributes[i + 1];
            return 0;
        }
        boolean has(int attribute) {
            if (attribute >= 0x3020 && attribute <= 0x3042) return true; // the attributes EGL 1.4 defines
            for (int i = 0; i < attributes.length; i += 2) if (attributes[i] == attribute) return true;
            return false;
        }
        @Override public String toString() { return "EGLConfig#" + id; }
    }

    public static final EGLDisplay DISPLAY = new EGLDisplay() {};

    /** Matching configs in EGL's sort order (simplified: color bits asked for, more first; then fewer
     *  buffer bits, sample buffers, samples, depth, stencil; then config id). */
    static synchronized List<Config> choose(final int[] spec) {
        List<Config> out = new ArrayList<>();
        for (int c = 0; c < configs.size(); c++) {
            Config config = new Config(c + 1, configs.get(c));
            boolean ok = true;
            for (int i = 0; spec != null && i + 1 < spec.length && spec[i] != EGL10.EGL_NONE; i += 2) {
                int attribute = spec[i], want = spec[i + 1], have = config.get(attribute);
                if (want == EGL10.EGL_DONT_CARE) continue;
                // Every attribute other than the type masks, the config id and the level passes
                // when it has at least the value asked for, unlike EGL, which matches some, such
                // as EGL_COLOR_BUFFER_TYPE, exactly.
                if (attribute == TYPE || attribute == SURFACE) ok &= (have & want) == want;
                else if (attribute == EGL10.EGL_CONFIG_ID || attribute == EGL10.EGL_LEVEL) ok &= have == want;
                else ok &= have >= want;
            }
            if (ok) out.add(config);
        }
        Collections.sort(out, new Comparator<Config>() {
            @Override public int compare(Config a, Config b) {
                int d = colorBits(b, spec) - colorBits(a, spec);
                if (d == 0) d = (a.get(R) + a.get(G) + a.get(B) + a.get(A)) - (b.get(R) + b.get(G) + b.get(B) + b.get(A));
                for (int attribute : new int[]{SB, N, D, S}) if (d == 0) d = a.get(attribute) - b.get(attribute);
                return d != 0 ? d : a.id - b.id;
            }
        });
        return out;
    }

    static int colorBits(Config c, int[] spec) {
        int bits = 0;
        for (int i = 0; spec != null && i + 1 < spec.length && spec[i] != EGL10.EGL_NONE; i += 2) {
            boolean color = spec[i] == R || spec[i] == G || spec[i] == B || spec[i] == A;
            if (color && spec[i + 1] > 0) bits += c.get(spec[i]);
        }
        return bits;
    }

    /** Answers eglChooseConfig and eglGetConfigAttrib; the other calls succeed doing nothing. (A class, not a
     *  java.lang.reflect.Proxy: a proxy would initialize EGL10, whose statics reach the native EGLImpl.) */
    public static EGL10 egl() { return new EGL10StandIn(); }

    @Override public boolean eglChooseConfig(EGLDisplay d, int[] spec, EGLConfig[] out, int size, int[] count) {
        List<Config> found = choose(spec);
        int n = out == null ? found.size() : Math.min(found.size(), Math.min(size, out.length));
        for (int i = 0; out != null && i < n; i++) out[i] = found.get(i);
        if (count != null) count[0] = n;
        return true;
    }

    @Override public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
        if (!(config instanceof Config) || !((Config) config).has(attribute)) return false;
        value[0] = ((Config) config).get(attribute);
        return true;
    }

    /**
     * Always EGL_SUCCESS in this stub, unlike Android's EGL10, which returns the calling thread's
     * last error.
     */
    @Override public int eglGetError() { return EGL10.EGL_SUCCESS; }
    @Override public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object o) { return true; }
    /**
     * Null in this stub, where Android's EGL10 gives a context object, or EGL_NO_CONTEXT on
     * failure, so a check against EGL_NO_CONTEXT sees no failure.
     */
    @Override public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
    @Override public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
    @Override public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object o, int[] a) { return null; }
    @Override public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object o, int[] a) { return null; }
    @Override public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return true; }
    @Override public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return true; }
    @Override public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] out, int size, int[] count) { return eglChooseConfig(d, null, out, size, count); }
    @Override public EGLContext eglGetCurrentContext() { return null; }
    @Override public EGLDisplay eglGetCurrentDisplay() { return DISPLAY; }
    @Override public EGLSurface eglGetCurrentSurface(int which) { return null; }
    @Override public EGLDisplay eglGetDisplay(Object o) { return DISPLAY; }
    /**
     * Reports version 1.4 for any display, where the real call reports the driver's version.
     */
    @Override public boolean eglInitialize(EGLDisplay d, int[] version) { if (version != null) { version[0] = 1; version[1] = 4; } return true; }
    @Override public boolean eglMakeCurrent(EGLDisplay d, EGLSurface a, EGLSurface b, EGLContext c) { return true; }
    @Override public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return true; }
    /**
     * Empty for every name, unlike EGL, which answers EGL_VENDOR, EGL_VERSION and EGL_EXTENSIONS
     * with text.
     */
    @Override public String eglQueryString(EGLDisplay d, int name) { return ""; }
    @Override public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return true; }
    @Override public boolean eglReleaseThread() { return true; }
    @Override public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return true; }
    @Override public boolean eglTerminate(EGLDisplay d) { return true; }
    @Override public boolean eglWaitGL() { return true; }
    @Override public boolean eglWaitNative(int engine, Object o) { return true; }
}

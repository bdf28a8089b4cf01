// Stand-in for the GPU's OpenGL ES 2.0/3.0 driver (android.opengl.GLES20) under Robolectric:
// keeps object names, shader sources and bindings of one context, answers queries, records draws,
// and counts texture memory against the setting gl.textureMemory.
// GLES20 calls not listed here stay Robolectric's no-ops.
package io.dranedex.viewer.android.stubs.gl;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class GLES20StandIn {
    // Settings: kept by reset(), restored by resetSettings(). version "3.0", "3.1", "2.0"...
    public static String version, extensions, renderer, vendor;
    /** glGetIntegerv answers by pname. */
    public static final Map<Integer, Integer> limits = new HashMap<>();

    /** A draw call: "glDrawElements", "glDrawRangeElements" or "glDrawArrays", with the textures bound then. */
    public static final class Draw {
        public final String call;
        public final int mode, count, program;
        public final TreeSet<Integer> textures = new TreeSet<>();
        Draw(String call, int mode, int count) {
            this.call = call; this.mode = mode; this.count = count; program = currentProgram;
            for (int i = 0; i < UNITS; i++) {
                if (bound2D[i] != 0) textures.add(bound2D[i]);
                if (boundCube[i] != 0) textures.add(boundCube[i]);
            }
        }
        @Override public String toString() { return call + "(mode " + mode + ", count " + count + ", program " + program + ", textures " + textures + ")"; }
    }
    /** Recorded draws; cleared by resetDraws() and reset(). */
    public static final List<Draw> draws = new ArrayList<>();

    // One context's objects.
    static final class Shader {
        int type; String source = "", log = ""; boolean compiled;
        final Map<String, Integer> uniforms = new LinkedHashMap<>(), attributes = new LinkedHashMap<>(); // name -> array size
    }
    static final class Program {
        final List<Shader> shaders = new ArrayList<>(); boolean linked; String log = "";
        final Map<String, Integer> uniforms = new HashMap<>(), attributes = new HashMap<>(); // name -> location
    }
    static final int UNITS = 32;
    static int[] next = new int[5]; // last names: 0 shaders+programs, 1 buffers, 2 textures, 3 framebuffers, 4 renderbuffers
    static final Map<Integer, Shader> shaders = new HashMap<>();
    static final Map<Integer, Program> programs = new HashMap<>();
    static final Map<Integer, Integer> buffers = new HashMap<>(); // name -> size in bytes
    static final Map<Integer, int[]> textures = new HashMap<>(); // name -> level 0 {width, height} or null
    static final Map<Integer, Map<Integer, Long>> images = new HashMap<>(); // name -> (target, level) -> bytes
    static long textureBytes; // of all images
    static int arrayBuffer, elementBuffer, currentProgram, activeUnit, error;
    static int[] bound2D = new int[UNITS], boundCube = new int[UNITS];

    static { resetSettings(); }

    public static synchronized void resetSettings() {
        version = "3.0";
        extensions = "GL_EXT_texture_compression_s3tc GL_OES_compressed_ETC1_RGB8_texture GL_KHR_texture_compression_astc_ldr "
                + "GL_EXT_shader_texture_lod GL_OES_element_index_uint GL_OES_texture_half_float GL_EXT_texture_filter_anisotropic";
        renderer = "Robolectric GL stand-in";
        vendor = "io.dranedex stubs";
        limits.clear();
        limits.put(GLES20.GL_MAX_TEXTURE_SIZE, 4096);
        limits.put(GLES20.GL_MAX_CUBE_MAP_TEXTURE_SIZE, 4096);
        limits.put(GLES30.GL_MAX_ELEMENTS_INDICES, 1 << 20); // answered in ES 2 contexts too
        limits.put(GLES30.GL_MAX_ELEMENTS_VERTICES, 1 << 20);
        limits.put(0x84FF, 16); // GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT, only while the extension is listed
        limits.put(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, 16);
        limits.put(GLES20.GL_MAX_VERTEX_ATTRIBS, 16);
    }

    /** A fresh context: no names, objects, bindings or pending error. */
    public static synchronized void newContext() {
        next = new int[5];
        shaders.clear(); programs.clear(); buffers.clear(); textures.clear(); images.clear();
        textureBytes = 0;
        arrayBuffer = elementBuffer = currentProgram = activeUnit = error = 0;
        bound2D = new int[UNITS]; boundCube = new int[UNITS];
    }
    public static synchronized void resetDraws() { draws.clear(); }
    /** newContext() and resetDraws(); the settings stay. */
    public static synchronized void reset() { newContext(); resetDraws(); }
    public static synchronized int drawCount() { return draws.size(); }
    /** Indices (vertices for glDrawArrays) of all recorded draws. */
    public static synchronized long drawnCount() { long n = 0; for (Draw d : draws) n += d.count; return n; }
    /** Level 0's {width, height} last uploaded to a texture, or null. */
    public static synchronized int[] textureSize(int texture) { return textures.get(texture); }
    public static boolean hasExtension(String name) { return (" " + extensions + " ").contains(" " + name + " "); }
    static int major() { return Character.getNumericValue(version.charAt(0)); }
    /**
     * Keeps only the first error until glGetError reads it, where a driver may hold one flag per
     * kind of error and report each in turn.
     */
    static void setError(int e) { if (error == 0) error = e; }

    // ---- queries ----
    @Implementation protected static synchronized int glGetError() { int e = error; error = 0; return e; }

    @Implementation
    protected static synchronized String glGetString(int name) {
        switch (name) {
            case GLES20.GL_VERSION: return "OpenGL ES " + version + " (Robolectric GL stand-in)";
            case GLES20.GL_SHADING_LANGUAGE_VERSION: return "OpenGL ES GLSL ES " + (major() >= 3 ? version.substring(0, 3) + "0" : "1.00");
            case GLES20.GL_EXTENSIONS: return extensions;
            case GLES20.GL_RENDERER: return renderer;
            case GLES20.GL_VENDOR: return vendor;
            default: setError(GLES20.GL_INVALID_ENUM); return null;
        }
    }

    @Implementation
    protected static synchronized void glGetIntegerv(int pname, int[] params, int offset) {
        Integer v;
        switch (pname) {
            case GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING: v = elementBuffer; break;
            case GLES20.GL_ARRAY_BUFFER_BINDING: v = arrayBuffer; break;
            case GLES20.GL_CURRENT_PROGRAM: v = currentProgram; break;
            case GLES20.GL_ACTIVE_TEXTURE: v = GLES20.GL_TEXTURE0 + activeUnit; break;
            case GLES20.GL_TEXTURE_BINDING_2D: v = bound2D[activeUnit]; break;
            case 0x84FF: if (!hasExtension("GL_EXT_texture_filter_anisotropic")) { setError(GLES20.GL_INVALID_ENUM); return; }
            default: v = limits.get(pname);
        }
        // A pname with no answer leaves params unchanged and sets no error. A driver answers every
        // pname it defines, such as GL_TEXTURE_BINDING_CUBE_MAP, and sets GL_INVALID_ENUM for
        // others.
        if (v != null) params[offset] = v;
        else System.err.println("GL stand-in: glGetIntegerv(0x" + Integer.toHexString(pname) + ") has no answer");
    }

    /**
     * Always complete in this stub, whatever is attached, where a driver checks the attachments
     * and can return other statuses.
     */
    @Implementation protected static int glCheckFramebufferStatus(int target) { return GLES20.GL_FRAMEBUFFER_COMPLETE; }

    // ---- names ----
    static void gen(int kind, int n, int[] ids, int offset) {
        if (n < 0) { setError(GLES20.GL_INVALID_VALUE); return; }
        for (int i = 0; i < n; i++) {
            ids[offset + i] = ++next[kind];
            if (kind == 1) buffers.put(next[kind], 0);
            if (kind == 2) textures.put(next[kind], null);
        }
    }
    @Implementation protected static synchronized void glGenBuffers(int n, int[] ids, int offset) { gen(1, n, ids, offset); }
    @Implementation protected static synchronized void glGenTextures(int n, int[] ids, int offset) { gen(2, n, ids, offset); }
    @Implementation protected static synchronized void glGenFramebuffers(int n, int[] ids, int offset) { gen(3, n, ids, offset); }
    @Implementation protected static synchronized void glGenRenderbuffers(int n, int[] ids, int offset) { gen(4, n, ids, offset); }

    @Implementation
    protected static synchronized void glDeleteBuffers(int n, int[] ids, int offset) {
        for (int i = offset; i < offset + n; i++) {
            buffers.remove(ids[i]);
            if (arrayBuffer == ids[i]) arrayBuffer = 0;
            if (elementBuffer == ids[i]) elementBuffer = 0;
        }
    }

    @Implementation
    protected static synchronized void glDeleteTextures(int n, int[] ids, int offset) {
        for (int i = offset; i < offset + n; i++) {
            textures.remove(ids[i]);
            Map<Integer, Long> freed = images.remove(ids[i]);
            if (freed != null) for (long bytes : freed.values()) textureBytes -= bytes;
            for (int u = 0; u < UNITS; u++) {
                if (bound2D[u] == ids[i]) bound2D[u] = 0;
                if (boundCube[u] == ids[i]) boundCube[u] = 0;
            }
        }
    }

    // ---- buffers ----
    @Implementation
    protected static synchronized void glBindBuffer(int target, int buffer) {
        if (target == GLES20.GL_ARRAY_BUFFER) arrayBuffer = buffer;
        else if (target == GLES20.GL_ELEMENT_ARRAY_BUFFER) elementBuffer = buffer;
        else { setError(GLES20.GL_INVALID_ENUM); return; }
        if (buffer != 0 && !buffers.containsKey(buffer)) buffers.put(buffer, 0);
    }

    /** The buffer bound to target: 0 none, -1 a bad target; sets the error for both. */
    static int bound(int target) {
        int b = target == GLES20.GL_ARRAY_BUFFER ? arrayBuffer : target == GLES20.GL_ELEMENT_ARRAY_BUFFER ? elementBuffer : -1;
        if (b <= 0) setError(b < 0 ? GLES20.GL_INVALID_ENUM : GLES20.GL_INVALID_OPERATION);
        return b;
    }

    /** Android's GLES JNI refuses a java.nio buffer with fewer bytes left than the size given. */
    static void checkRemaining(Buffer b, int size) {
        int shift = b instanceof ByteBuffer ? 0 : b instanceof ShortBuffer || b instanceof CharBuffer ? 1
                : b instanceof LongBuffer || b instanceof DoubleBuffer ? 3 : 2;
        if (((long) b.remaining() << shift) < size) throw new IllegalArgumentException("remaining() < size < needed");
    }

    @Implementation
    protected static synchronized void glBufferData(int target, int size, Buffer data, int usage) {
        // usage is not checked here, unlike a driver, which sets GL_INVALID_ENUM for an unknown
        // one.
        if (data != null) checkRemaining(data, size);
        int b = bound(target);
        if (b > 0 && size < 0) setError(GLES20.GL_INVALID_VALUE);
        else if (b > 0) buffers.put(b, size);
    }

    @Implementation
    protected static synchronized void glBufferSubData(int target, int offset, int size, Buffer data) {
        checkRemaining(data, size);
        int b = bound(target);
        if (b > 0 && (offset < 0 || size < 0 || (long) offset + size > buffers.get(b))) setError(GLES20.GL_INVALID_VALUE);
    }

    // ---- textures ----
    @Implementation
    protected static synchronized void glActiveTexture(int unit) {
        if (unit < GLES20.GL_TEXTURE0 || unit >= GLES20.GL_TEXTURE0 + UNITS) setError(GLES20.GL_INVALID_ENUM);
        else activeUnit = unit - GLES20.GL_TEXTURE0;
    }

    @Implementation
    protected static synchronized void glBindTexture(int target, int texture) {
        // Only 2D and cube targets are taken, though ES 3 drivers also take GL_TEXTURE_3D and
        // GL_TEXTURE_2D_ARRAY. A driver also sets GL_INVALID_OPERATION when a texture is bound to
        // a target other than its first, which this stub does not check.
        if (target == GLES20.GL_TEXTURE_2D) bound2D[activeUnit] = texture;
        else if (target == GLES20.GL_TEXTURE_CUBE_MAP) boundCube[activeUnit] = texture;
        else { setError(GLES20.GL_INVALID_ENUM); return; }
        if (texture != 0 && !textures.containsKey(texture)) textures.put(texture, null);
    }

    /** An upload's size against the limits and, with the setting gl.textureMemory (bytes; unset: no limit), its
     *  bytes against the texture memory left: past it nothing is stored and GL_OUT_OF_MEMORY is set, as a GPU
     *  does. The image replaces the texture's one at that target and level; level 0 is remembered per texture. */
    static void upload(int target, int level, int width, int height, long bytes) {
        boolean cube = target >= GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X && target <= GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z;
        if (!cube && target != GLES20.GL_TEXTURE_2D) { setError(GLES20.GL_INVALID_ENUM); return; }
        int max = level < 0 ? -1 : limits.get(cube ? GLES20.GL_MAX_CUBE_MAP_TEXTURE_SIZE : GLES20.GL_MAX_TEXTURE_SIZE) >> level;
        if (width < 0 || height < 0 || width > max || height > max || (cube && width != height)) { setError(GLES20.GL_INVALID_VALUE); return; }
        int texture = cube ? boundCube[activeUnit] : bound2D[activeUnit];
        if (!images.containsKey(texture)) images.put(texture, new HashMap<Integer, Long>());
        Long replaced = images.get(texture).get(target * 32 + level);
        long total = textureBytes - (replaced == null ? 0 : replaced) + bytes;
        if (total > Long.getLong("gl.textureMemory", Long.MAX_VALUE)) { setError(GLES20.GL_OUT_OF_MEMORY); return; }
        images.get(texture).put(target * 32 + level, bytes);
        textureBytes = total;
        if (level == 0 && texture != 0) textures.put(texture, new int[]{width, height});
    }

    /** Bytes of a pixel given as format and type (ES 2's unsized formats). */
    static int pixelBytes(int format, int type) {
        if (type == GLES20.GL_UNSIGNED_SHORT_5_6_5 || type == GLES20.GL_UNSIGNED_SHORT_4_4_4_4 || type == GLES20.GL_UNSIGNED_SHORT_5_5_5_1) return 2;
        int channels = format == GLES20.GL_RGBA ? 4 : format == GLES20.GL_RGB ? 3 : format == GLES20.GL_LUMINANCE_ALPHA ? 2 : 1;
        return channels * (type == GLES20.GL_FLOAT ? 4 : type == GLES30.GL_HALF_FLOAT ? 2 : 1);
    }

    @Implementation
    protected static synchronized void glTexImage2D(int target, int level, int internalformat, int width, int height,
                                                    int border, int format, int type, Buffer pixels) {
        // internalformat and border are ignored, where an ES 2 driver sets GL_INVALID_VALUE for a
        // border other than 0 and GL_INVALID_OPERATION when internalformat differs from format.
        upload(target, level, width, height, (long) width * height * pixelBytes(format, type));
    }

    /** Compressed formats: S3TC, ETC1, ASTC, PVRTC while their extensions are listed; ETC2/EAC with ES 3. */
    static boolean compressedFormatSupported(int f) {
        if (f >= 0x83F0 && f <= 0x83F3) return hasExtension("GL_EXT_texture_compression_s3tc");
        if (f == 0x8D64) return hasExtension("GL_OES_compressed_ETC1_RGB8_texture");
        if (f >= 0x9270 && f <= 0x9279) return major() >= 3;
        if (f >= 0x93B0 && f <= 0x93DD) return hasExtension("GL_KHR_texture_compression_astc_ldr");
        return f >= 0x8C00 && f <= 0x8C03 && hasExtension("GL_IMG_texture_compression_pvrtc");
    }

    @Implementation
    protected static synchronized void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height,
                                                              int border, int imageSize, Buffer data) {
        // imageSize is not compared with what the format and dimensions need, where a driver sets
        // GL_INVALID_VALUE when they disagree.
        if (!compressedFormatSupported(internalformat)) setError(GLES20.GL_INVALID_ENUM);
        else if (imageSize < 0) setError(GLES20.GL_INVALID_VALUE);
        else upload(target, level, width, height, imageSize);
    }

    // ---- shaders and programs ----
    @Implementation
    protected static synchronized int glCreateShader(int type) {
        if (type != GLES20.GL_VERTEX_SHADER && type != GLES20.GL_FRAGMENT_SHADER) { setError(GLES20.GL_INVALID_ENUM); return 0; }
        Shader s = new Shader();
        s.type = type;
        shaders.put(++next[0], s);
        return next[0];
    }

    static Shader shader(int name) { Shader s = shaders.get(name); if (s == null) setError(GLES20.GL_INVALID_VALUE); return s; }
    static Program program(int name) { Program p = programs.get(name); if (p == null) setError(GLES20.GL_INVALID_VALUE); return p; }

    @Implementation
    protected static synchronized void glShaderSource(int shader, String source) {
        Shader s = shader(shader);
        if (s != null) s.source = source;
    }

    /**
     * A layout(...) qualifier is skipped, so layout(location = N) sets no location here as it does
     * in ES 3.
     */
    static final Pattern DECL = Pattern.compile("(?s)(?:layout\\s*\\([^)]*\\)\\s*)?(uniform|attribute|in)\\s+"
            + "(?:(?:lowp|mediump|highp|flat|smooth|centroid)\\s+)*\\w+\\s+(.+)");
    static final Pattern NAME = Pattern.compile("\\s*(\\w+)\\s*(?:\\[\\s*(\\d+)\\s*\\])?\\s*");

    /** Checks the global level of the source (statements start with a name, braces and parentheses pair up)
     *  and collects its uniform and, for a vertex shader, attribute declarations. */
    @Implementation
    protected static synchronized void glCompileShader(int shader) {
        Shader s = shader(shader);
        if (s == null) return;
        s.uniforms.clear(); s.attributes.clear(); s.compiled = false; s.log = "";
        if (s.source.matches("(?s)\\s*#version\\s+300\\b.*") && major() < 3) { s.log = "ERROR: 0:1: version 300 es not supported"; return; }
        String src = s.source.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("//[^\\n]*", " ").replaceAll("(?m)^\\s*#.*$", " ");
        int depth = 0, parens = 0;
        StringBuilder statement = new StringBuilder();
        for (char c : src.toCharArray()) {
            parens += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c != ';' && c != '{' && c != '}') { statement.append(c); continue; }
            String st = statement.toString().trim();
            statement.setLength(0);
            if (depth == 0 && c != '}' && !st.isEmpty()) {
                if (!Character.isLetter(st.charAt(0)) && st.charAt(0) != '_') { s.log = "ERROR: syntax error near '" + st + "'"; return; }
                Matcher m = DECL.matcher(st);
                boolean uniform = m.matches() && m.group(1).equals("uniform");
                if (c == ';' && m.matches() && (uniform || s.type == GLES20.GL_VERTEX_SHADER)) { // a fragment "in" is a varying
                    for (String part : m.group(2).split(",")) {
                        Matcher n = NAME.matcher(part);
                        if (!n.matches()) { s.log = "ERROR: bad declaration '" + st + "'"; return; }
                        (uniform ? s.uniforms : s.attributes).put(n.group(1), n.group(2) == null ? 1 : Integer.parseInt(n.group(2)));
                    }
                }
            }
            depth += c == '{' ? 1 : c == '}' ? -1 : 0;
            if (depth < 0) break;
        }
        if (depth != 0 || parens != 0 || statement.toString().trim().length() > 0) s.log = "ERROR: unbalanced braces or parentheses, or no ';' at the end";
        else s.compiled = true;
    }

    @Implementation
    protected static synchronized void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        Shader s = shader(shader);
        if (s == null) return;
        // GL_DELETE_STATUS and GL_SHADER_SOURCE_LENGTH give GL_INVALID_ENUM in this stub, though a
        // driver answers them.
        if (pname == GLES20.GL_COMPILE_STATUS) params[offset] = s.compiled ? 1 : 0;
        else if (pname == GLES20.GL_SHADER_TYPE) params[offset] = s.type;
        else if (pname == GLES20.GL_INFO_LOG_LENGTH) params[offset] = s.log.isEmpty() ? 0 : s.log.length() + 1;
        else setError(GLES20.GL_INVALID_ENUM);
    }

    @Implementation protected static synchronized String glGetShaderInfoLog(int shader) { Shader s = shader(shader); return s == null ? "" : s.log; }
    /**
     * The shader leaves the map at once, where a driver only flags a shader attached to a program,
     * so queries on its name keep working until it is detached.
     */
    @Implementation protected static synchronized void glDeleteShader(int shader) { shaders.remove(shader); }
    @Implementation protected static synchronized int glCreateProgram() { programs.put(++next[0], new Program()); return next[0]; }

    @Implementation
    protected static synchronized void glAttachShader(int program, int shader) {
        Program p = program(program);
        Shader s = shader(shader);
        // Only attaching the same shader twice is refused, where an ES driver also refuses a
        // second shader of a type already attached.
        if (p != null && s != null && p.shaders.contains(s)) setError(GLES20.GL_INVALID_OPERATION);
        else if (p != null && s != null) p.shaders.add(s);
    }

    /** Links compiled vertex and fragment shaders; uniforms and attributes get locations in declaration order. */
    @Implementation
    protected static synchronized void glLinkProgram(int program) {
        Program p = program(program);
        if (p == null) return;
        p.uniforms.clear(); p.attributes.clear(); p.linked = false; p.log = "";
        int kinds = 0;
        for (Shader s : p.shaders) {
            if (!s.compiled) { p.log = "ERROR: a shader is not compiled"; return; }
            kinds |= s.type == GLES20.GL_VERTEX_SHADER ? 1 : 2;
        }
        if (kinds != 3) { p.log = "ERROR: a vertex and a fragment shader are needed"; return; }
        int[] free = new int[2];
        for (Shader s : p.shaders) {
            locate(p.uniforms, s.uniforms, free, 0);
            locate(p.attributes, s.attributes, free, 1);
        }
        p.linked = true;
    }

    /** name (and name[i] for arrays) -> consecutive locations from free[which]. */
    static void locate(Map<String, Integer> table, Map<String, Integer> declared, int[] free, int which) {
        for (Map.Entry<String, Integer> d : declared.entrySet()) {
            if (table.containsKey(d.getKey())) continue;
            table.put(d.getKey(), free[which]);
            for (int i = 0; d.getValue() > 1 && i < d.getValue(); i++) table.put(d.getKey() + "[" + i + "]", free[which] + i);
            free[which] += d.getValue();
        }
    }

    @Implementation
    protected static synchronized void glGetProgramiv(int program, int pname, int[] params, int offset) {
        Program p = program(program);
        if (p == null) return;
        // GL_VALIDATE_STATUS mirrors the link status, where a driver reports false until
        // glValidateProgram succeeds. GL_ACTIVE_UNIFORMS, GL_ACTIVE_ATTRIBUTES and their maximum
        // name lengths give GL_INVALID_ENUM here, though a driver answers them.
        if (pname == GLES20.GL_LINK_STATUS || pname == GLES20.GL_VALIDATE_STATUS) params[offset] = p.linked ? 1 : 0;
        else if (pname == GLES20.GL_INFO_LOG_LENGTH) params[offset] = p.log.isEmpty() ? 0 : p.log.length() + 1;
        else if (pname == GLES20.GL_ATTACHED_SHADERS) params[offset] = p.shaders.size();
        else setError(GLES20.GL_INVALID_ENUM);
    }

    @Implementation protected static synchronized String glGetProgramInfoLog(int program) { Program p = program(program); return p == null ? "" : p.log; }
    /**
     * Removed at once even while current, where a driver defers deleting the program in use until
     * it is replaced.
     */
    @Implementation protected static synchronized void glDeleteProgram(int program) { programs.remove(program); }

    @Implementation
    protected static synchronized void glUseProgram(int program) {
        Program p = program == 0 ? null : program(program);
        if (p != null && !p.linked) setError(GLES20.GL_INVALID_OPERATION);
        else if (p != null || program == 0) currentProgram = program;
    }

    static int location(int program, String name, boolean uniform) {
        Program p = program(program);
        if (p != null && !p.linked) setError(GLES20.GL_INVALID_OPERATION);
        // Every declared name has a location here, where a driver may drop uniforms and attributes
        // the shaders never use and answer -1 for them.
        Integer location = p == null || !p.linked ? null : (uniform ? p.uniforms : p.attributes).get(name);
        return location == null ? -1 : location;
    }
    @Implementation protected static synchronized int glGetAttribLocation(int program, String name) { return location(program, name, false); }
    @Implementation protected static synchronized int glGetUniformLocation(int program, String name) { return location(program, name, true); }

    // ---- draws ----
    /** Index draws read the bound element buffer: it must exist and hold the indices read (stricter than a driver). */
    static void drawElements(String call, int mode, int count, int type, int offset) {
        int size = type == GLES20.GL_UNSIGNED_INT ? 4 : type == GLES20.GL_UNSIGNED_SHORT ? 2 : type == GLES20.GL_UNSIGNED_BYTE ? 1 : 0;
        if (size == 0 || (size == 4 && major() < 3 && !hasExtension("GL_OES_element_index_uint"))) setError(GLES20.GL_INVALID_ENUM);
        else if (count < 0) setError(GLES20.GL_INVALID_VALUE);
        else if (elementBuffer == 0 || offset < 0 || offset + (long) count * size > buffers.get(elementBuffer)) {
            System.err.println("GL stand-in: " + call + " reads indices outside the element buffer");
            setError(GLES20.GL_INVALID_OPERATION);
        } else draws.add(new Draw(call, mode, count));
    }

    @Implementation
    protected static synchronized void glDrawElements(int mode, int count, int type, int offset) {
        drawElements("glDrawElements", mode, count, type, offset);
    }

    @Implementation
    protected static synchronized void glDrawArrays(int mode, int first, int count) {
        if (first < 0 || count < 0) setError(GLES20.GL_INVALID_VALUE);
        else draws.add(new Draw("glDrawArrays", mode, count));
    }
}

package io.dranedex.viewer.android.engine.shaders;

import android.opengl.GLES20;
import android.util.Log;

import io.dranedex.viewer.android.engine.geometry.Matrix4x4;
import io.dranedex.viewer.android.engine.utils.exceptions.ShaderCreationException;

import java.util.ArrayList;

/**
 * Contains main functions for creating shaders and verifying errors
 * This class should be extended by specific shaders and related classes
 */
public class AbstractShader {

    /**
     * Cleanup callbacks added by each shader's GetInstance. The list is static and shared by every
     * shader class. Each callback only drops a cached singleton; none deletes a GL program.
     */
    static ArrayList<Runnable> ShadersToClear=new ArrayList<>();


    public final int mProgram;

    /**
     * Logs all pending OpenGL errors and throws if there were any
     */
    protected void checkGlError(String glOperation) throws Exception {
        int error;
        boolean ok=true;

        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.d("SHADER_ERROR",glOperation + ": glError " + error+" (0x" + Integer.toHexString(error) + ")");
            ok=false;
        }
        if(!ok)
            throw new ShaderCreationException(glOperation);
    }

    /**
     * Creates an abstract shader with corresponding vertex and fragment shaders
     * @param vshader vertex shader source
     * @param fshader fragment shader source
     * @throws Exception if compiling or linking fails
     */
    public AbstractShader(String vshader, String fshader) throws Exception {
        // Both stages compile before the program exists, so a compile failure throws before any
        // program is created.
        int vS=createShader(GLES20.GL_VERTEX_SHADER,vshader);
        int fS;
        try { fS=createShader(GLES20.GL_FRAGMENT_SHADER,fshader); }
        catch (Exception e) { GLES20.glDeleteShader(vS); throw e; }

        // set the slots ready
        mProgram = GLES20.glCreateProgram();             // create empty OpenGL Program
        GLES20.glAttachShader(mProgram, vS);   // add the vertex shader to program
        checkGlError("glAttachShader1");

        GLES20.glAttachShader(mProgram, fS); // add the fragment shader to program
        checkGlError("glAttachShader2");

        GLES20.glLinkProgram(mProgram);                  // creates OpenGL program executables
        checkGlError("glLinkProgram");
        // The linked program keeps the code; the shader objects go when it is deleted
        GLES20.glDeleteShader(vS);
        GLES20.glDeleteShader(fS);

        // The program is left current so subclass constructors can set uniforms, such as the
        // sampler unit, right after super() returns.
        GLES20.glUseProgram(mProgram);
        checkGlError("glUseProgram");
    }

    /**
     * Sets shader as a current one on which all commands are called
     */
    public void Use(){
        GLES20.glUseProgram(mProgram);
    }

    /**
     * Returns handle position for a given [a]attribute
     */
    public int GetA(String name){
        return GLES20.glGetAttribLocation(mProgram, name);
    }

    /**
     * Returns handle position for a given [u]niform
     */
    public int GetU(String name)
    {
        int resI=GLES20.glGetUniformLocation(mProgram,name);
        // Reading the error here clears that flag, so a later checkGlError will not see it. The
        // location is still returned, and it is -1 for a name that is not an active uniform.
        int err=GLES20.glGetError();
        if(err!=GLES20.GL_NO_ERROR)
            Log.d("TAG","THere is an error actually");
        return resI;
    }

    /**
     * Sets most common matrix SRT
     */
    public static void SetMatrix(int uniformHandle, Matrix4x4... mats){
        Matrix4x4.SMul(mats).bindToUniform(uniformHandle);
    }


    /**
     * Deletes current program
     */
    public void recycle(){
        // The program is unbound first, because GL only flags a program that is still in use for
        // deletion and frees it later.
        GLES20.glUseProgram(0);
        GLES20.glDeleteProgram(mProgram);
    }

    /**
     * Method for externally related clearing, options are usually stored as static
     */
    public static void AddClearShaderFunction(Runnable run){
        ShadersToClear.add(run);
    }
    /**
     * Callbacks run in the order they were added, then the list is emptied. Each singleton is
     * rebuilt on its next GetInstance, which adds a fresh callback.
     */
    public static void ClearAllShaders(){
        for(Runnable r:ShadersToClear)
            r.run();
        ShadersToClear.clear();
    }


    /**
     * Loads a shader (vertex or fragment) into GLES
     */
    protected int createShader(int type, String def) throws Exception {
        // Errors left by earlier, unrelated GL calls are drained here so that checkGlError below
        // does not blame shader creation for them.
        while(true){
            int err=GLES20.glGetError();
            if(err!=GLES20.GL_NO_ERROR)
                Log.d("SHADER_ERROR","Error before shader creation "+err);
            else
                break;
        }

        int shader=GLES20.glCreateShader(type);
        checkGlError("glCreateShader");
        GLES20.glShaderSource(shader,def);
        checkGlError("glShaderSource");

        GLES20.glCompileShader(shader);
        checkGlError("glCompileShader");

        int[] compiled=new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // GL_COMPILE_STATUS is 1 (GL_TRUE) only on success. The source is logged with the info log
        // so compiler messages can be matched to the code.
        if (compiled[0] != GLES20.GL_TRUE) {
            Log.d("SHADER COMPILE","ERROR "+GLES20.glGetShaderInfoLog(shader)+"\ncode:\n"+def);
            GLES20.glDeleteShader(shader);
            throw new ShaderCreationException("wrong status");
        }
        return shader;
    }
}

/*
 * Helpers for OpenGL ES 2.0 buffer setup that query glGetError after each call and turn any error
 * into an exception; they must run on a thread with a current GL context.
 */
package io.dranedex.viewer.android.engine.utils;

import android.opengl.GLES20;
import android.util.Log;

import io.dranedex.viewer.android.engine.utils.exceptions.CouldNotBindBufferException;
import io.dranedex.viewer.android.engine.utils.exceptions.CouldNotCreateBufferException;
import io.dranedex.viewer.android.engine.utils.exceptions.OutOfMemoryException;
import io.dranedex.viewer.android.engine.utils.exceptions.ShaderBindingException;

public class GLUtils {

	public static final int GL_HALF_FLOAT_OES = 0x8d61;
	public static int glGenBuffer() throws Exception {
		int nBuffer[] = new int[1];
		GLES20.glGenBuffers(1, nBuffer, 0);
		glCheckError(CouldNotCreateBufferException.class);
		return nBuffer[0];
	}
	/**
	 * Builds the exception reflectively, so the class passed in needs an accessible no-argument
	 * constructor.
	 */
	public static <T extends Exception> void glCheckError(Class<T> t) throws Exception {
		int ret;
		if((ret = GLES20.glGetError())!=GLES20.GL_NO_ERROR) {
			Log.wtf("GL ERROR", "GLERROR: "+ret);
			throw t.newInstance();
		}
	}
	public static <T extends Exception> void glCheckShaderBindingError(String shaderName) throws Exception {
		int ret;
		if((ret = GLES20.glGetError())!=GLES20.GL_NO_ERROR) {
			Log.wtf("GL ERROR", "GLERROR: "+ret);
			throw new ShaderBindingException(shaderName);
		}
	}
	public static void glBufferBindOfSize(int type, int id, int size, int usage) throws Exception {
		GLES20.glBindBuffer(type, id);
		glCheckError(CouldNotBindBufferException.class);
		// Passing null data reserves size bytes of uninitialized storage, and out-of-memory gets
		// its own exception type, separate from other failures.
		GLES20.glBufferData(type, size, null, usage);
		
		switch(GLES20.glGetError()) {
			case GLES20.GL_NO_ERROR: break;
			case GLES20.GL_OUT_OF_MEMORY: throw new OutOfMemoryException();
			default: throw new CouldNotCreateBufferException();
		}
	}
}

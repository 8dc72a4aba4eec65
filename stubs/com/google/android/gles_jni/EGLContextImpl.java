/*
 * Stand-in for the Android framework's EGL context of the same name, with its shape (EGL10 makes
 * EGL_NO_CONTEXT as handle 0), made by the EGLImpl stand-in beside it. It also remembers the
 * context it shares GL objects with and the thread it is current on. getGL needs no native code,
 * as no GL call is made through it.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
	long mEGLContext;
	EGLContext sharedContext_ = null;
	Thread currentThread_ = null;

	public EGLContextImpl(long ctx) {
		mEGLContext = ctx;
	}

	public EGLContext getSharedContext() {
		return sharedContext_;
	}

	@Override
	public GL getGL() {
		return new GL() {};
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof EGLContextImpl) && ((EGLContextImpl)o).mEGLContext == mEGLContext;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(mEGLContext);
	}
}

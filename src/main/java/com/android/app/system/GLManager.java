/*
 * Sets up EGL once, in the constructor: it gets the default display, initialises it, then asks for
 * a single matching config. If either step fails, it logs the EGL error code and throws
 * IllegalStateException. The three results are final and returned by the getters, so a constructed
 * instance always holds an initialised display and a chosen config.
 */
package com.android.app.system;

import android.opengl.EGL14;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * The device's EGL: the default display, initialised, and one config for OpenGL ES 2 that serves
 * both window and pbuffer surfaces. GLContext makes its context and surfaces from these.
 */
public class GLManager {
	static final String TAG = "GLManager";
	/**
	 * Key-value pairs ended by EGL_NONE: 8 bits for each colour channel, no alpha size requested,
	 * and a 16-bit depth buffer.
	 */
	private final int[] CONFIG_ATTRIBUTES = {
		EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
		EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT | EGL10.EGL_PBUFFER_BIT,
		EGL10.EGL_RED_SIZE, 8,
		EGL10.EGL_GREEN_SIZE, 8,
		EGL10.EGL_BLUE_SIZE, 8,
		EGL10.EGL_DEPTH_SIZE, 16,
		EGL10.EGL_NONE
	};
	final EGL10 egl_;
	final EGLDisplay display_;
	final EGLConfig config_;

	public GLManager()
	{
		Log.i(TAG, "GLManager::GLManager() start ...");
		egl_ = (EGL10)EGLContext.getEGL();
		display_ = egl_.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		// The int[2] receives the EGL version, which is not kept.
		if (display_ == EGL10.EGL_NO_DISPLAY || !egl_.eglInitialize(display_, new int[2])) {
			printEGLError(egl_);
			throw new IllegalStateException("eglInitialize fail...");
		}
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		// Only one config is requested; a true return with numConfigs 0 still means nothing
		// matched.
		if (!egl_.eglChooseConfig(display_, CONFIG_ATTRIBUTES, configs, 1, numConfigs) || numConfigs[0] == 0) {
			printEGLError(egl_);
			throw new IllegalStateException("eglChooseConfig fail...");
		}
		config_ = configs[0];
	}

	public EGLConfig getConfig()
	{
		return config_;
	}

	public EGLDisplay getDisplay()
	{
		return display_;
	}

	public EGL10 getEGL()
	{
		return egl_;
	}

	public static void printEGLError(EGL10 egl)
	{
		Log.i(TAG, "EGL error : 0x" + Integer.toHexString(egl.eglGetError()));
	}
}

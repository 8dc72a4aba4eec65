/*
 * Holds one EGL rendering context and its surface, taking the EGL interface, config and display
 * from a GLManager at construction. A context is made in one of two ways: as a worker sharing
 * another context with a 1x1 pbuffer (initializeWorkerContext), or lazily for a window in
 * onSurfaceChanged, which also creates the window surface. bind makes the pair current on the
 * calling thread and records that thread; postFrontBuffer swaps only from that thread, and unbind
 * clears it. onSurfaceDestroyed drops just the surface so a later onSurfaceChanged can rebuild it
 * against the kept context, while destroy tears down both.
 */
package com.android.app.system;

import android.opengl.EGL14;
import android.util.Log;

import com.android.aql.Graphics;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class GLContext {
	static final String TAG = "GLContext";
	/**
	 * Attribute list for eglCreateContext requesting an OpenGL ES 2 client, terminated by
	 * EGL_NONE.
	 */
	private final int[] CONTEXT_ATTRIBUTES = {
	        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
	        EGL10.EGL_NONE
	};
	final EGL10 egl_;
	final EGLConfig config_;
	EGLDisplay display_;
	EGLSurface surface_;
	EGLContext context_;
	int surfaceWidth_;
	int surfaceHeight_;
	/**
	 * Thread on which bind last succeeded, null when unbound; read by isBinded, isDeviceThread and
	 * postFrontBuffer.
	 */
	Thread bindedThread_;	
	
	public GLContext(GLManager glManager)
	{
		egl_ = glManager.getEGL();
		config_ = glManager.getConfig();
		display_ = glManager.getDisplay();
	}
	
	public void bind()
	{
		Log.i(TAG, "GLContext::bind() start ...");
		// The surface serves as both draw and read target. The thread is recorded and
		// Graphics.renderEnable is called only on success; a failed call changes nothing and
		// reports nothing.
		if(egl_.eglMakeCurrent(display_, surface_, surface_, context_)){
			Log.i(TAG, "GLContext::bind() eglMakeCurrent()");
			bindedThread_ = Thread.currentThread();
			Graphics.renderEnable();
		}
		return ;
	}
	
	public void destroy()
	{
		Log.i(TAG, "GLContext::destroy() surface/context");
		// surface
		if(surface_ != null){
			// surface_ is cleared before the destroy call, so if it throws, a second destroy will
			// not retry the same handle.
			EGLSurface surface = surface_;
			surface_ = null;
			if(!egl_.eglDestroySurface(display_, surface)){
				GLManager.printEGLError(egl_);
				throw new IllegalStateException("eglDestroySurface fail...");
			}
		}
		
		// context
		if(context_ != null){
			// Unlike the surface, context_ is cleared only after a successful destroy, so a
			// failure leaves it set.
			if(!egl_.eglDestroyContext(display_, context_)){
				GLManager.printEGLError(egl_);
				throw new IllegalStateException("eglDestroyContext fail...");
			}
			context_= null;
		}
	}
	
	public EGLContext getEGLContext()
	{
		return context_;
	}
	
	public EGLSurface getEGLSurface()
	{
		return surface_;
	}
	
	/**
	 * 現在のサーフェース高さを取得します。
	 */
	public int getSurfaceHeight()
	{
		return surfaceHeight_;
	}

	/**
	 * 現在のサーフェース幅を取得します。
	 */
	public int getSurfaceWidth()
	{
		return surfaceWidth_;
	}
	
	public void initializeWorkerContext(EGLContext sharedContext)
	{
		context_ = egl_.eglCreateContext(display_, config_, sharedContext, CONTEXT_ATTRIBUTES);
		if(context_ == EGL10.EGL_NO_CONTEXT){
			GLManager.printEGLError(egl_);
			throw new IllegalStateException("eglCreateContext fail...");
		}	
		// The worker gets an offscreen 1x1 pbuffer rather than a window, so getSurfaceWidth and
		// getSurfaceHeight report 1.
		surfaceWidth_ = 1;
		surfaceHeight_ = 1;
		final int[] attribs = {
			EGL10.EGL_WIDTH, surfaceWidth_,
			EGL10.EGL_HEIGHT, surfaceHeight_,
			EGL10.EGL_NONE
		};
		surface_ = egl_.eglCreatePbufferSurface(display_, config_, attribs);
		if (surface_ == null || surface_ == EGL10.EGL_NO_SURFACE)
			throw new IllegalArgumentException("eglCreatePbufferSurface failed...");			
	}
	
	public boolean isBinded()
	{
		return bindedThread_ != null; 
	}
	
	public boolean isDeviceThread()
	{
		return Thread.currentThread().equals(bindedThread_);
	}
	
	public boolean isSurfaceAvailable()
	{
		return surface_ != null && !surface_.equals(EGL10.EGL_NO_SURFACE);
	}
	
	public void onSurfaceChanged(Object nativeWindow, int width, int height)
	{
		Log.i(TAG, "GLContext::onSurfaceChanged() start ...");

		// Portrait sizes are ignored entirely: 720x1280 returns before any context, size or
		// surface change, while 1280x720 proceeds.
		if(width < height)
		{
			Log.i(TAG, "GLContext::onSurfaceChanged() illegal aspect skip ...");
			return;
		}
		
		// The context is created once and kept across surface changes; it shares with no other
		// context.
		if(context_ == null){
			Log.i(TAG, "GLContext::onSurfaceChanged() eglCreateContext()");
			context_ = egl_.eglCreateContext(display_, config_, EGL10.EGL_NO_CONTEXT, CONTEXT_ATTRIBUTES);
			if (context_ == EGL10.EGL_NO_CONTEXT) {
				GLManager.printEGLError(egl_);
				// Reset to null so that a later call attempts creation again.
				context_ = null;
				throw new IllegalStateException("eglCreateContext fail...");
			}
		}
		
		// Size is recorded even when the surface below is kept or fails to be created.
		surfaceWidth_ = width;
		surfaceHeight_ = height;

		// Create EGLSurface
		if(surface_ == null){
			Log.i(TAG, "GLContext::onSurfaceChanged() eglCreateWindowSurface()");
			final EGLSurface newSurface = egl_.eglCreateWindowSurface(display_, config_, nativeWindow, null);
			// Failure is only logged: surface_ stays null, isSurfaceAvailable reports false, and
			// the next call tries again.
			if (newSurface == EGL10.EGL_NO_SURFACE){
				Log.i(TAG, "eglCreateWindowSurface fail..");
				Log.i(TAG, "==============");
				GLManager.printEGLError(egl_);
				Log.i(TAG, "==============");
			}
			else{
				surface_ = newSurface;
			}
		}
	}

	/**
	 * サーフェース生成.
	 */
	public void onSurfaceCreated()
	{
		Log.i(TAG, "GLContext::onSurfaceCreated() start ...");
		// Size stays zero until onSurfaceChanged supplies real dimensions.
		surfaceWidth_ = 0;
		surfaceHeight_ = 0;
	}
	
	public void onSurfaceDestroyed()
	{
		Log.i(TAG, "GLContext::onSurfaceDestroyed()  start ...");
		// Unlike destroy, the result of eglDestroySurface is ignored and the context is kept for
		// reuse.
		if(surface_ != null){
			EGLSurface surface = surface_;
			surface_ = null;
			egl_.eglDestroySurface(display_, surface);
		}
	}
	
	public void postFrontBuffer()
	{
		if(bindedThread_ != Thread.currentThread()) {
			Log.i(TAG, "GLContext::postFrontBuffer()  Error : Illegal Thread.");
			return ;
		}
		if (!egl_.eglSwapBuffers(display_, surface_)) {
			GLManager.printEGLError(egl_);
			throw new IllegalStateException("eglSwapBuffers failed...");
		}
	}
	
	protected void sleep(int ms)
	{
		try{
			Thread.sleep(ms);
		}
		catch(InterruptedException e){
			// Restores the interrupt flag so callers can still see it; any other exception is
			// swallowed.
			Thread.currentThread().interrupt();
		}
		catch(Exception e){
		}
	}
	
	public void unbind()
	{
		Log.i(TAG, "GLContext::unbind() start ...");
		// Releases whatever is current on this thread; bindedThread_ and renderDisenable change
		// only on success.
		if(egl_.eglMakeCurrent(display_, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)){
			bindedThread_ = null;
			Log.i(TAG, "GLContext::unbind() eglMakeCurrent()");
			Graphics.renderDisenable();
		}
	}
}

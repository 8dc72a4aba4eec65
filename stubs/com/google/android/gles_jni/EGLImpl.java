/*
 * Stand-in for the device's EGL driver: the Android framework's EGLImpl needs the device's native
 * libEGL, which a desktop JVM does not have. This plain-Java one comes ahead of android-all on the
 * class path, so javax.microedition.khronos.egl.EGLContext.getEGL() hands it out. It answers as a
 * working driver does: one default display, one RGBA8888 config with depth and stencil for
 * OpenGL ES 2 window and pbuffer surfaces, contexts (shared or not) and surfaces that live until
 * destroyed, one current context per thread, and eglGetError telling the last error of the
 * calling thread. eglSwapBuffers waits for the next frame of a 60 Hz display. Nothing is drawn.
 */
package com.google.android.gles_jni;

import android.opengl.EGL14;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
	private static final long FRAME_NANOS = 1000000000L / 60;
	private static final EGLDisplay DISPLAY = new EGLDisplay() {};
	private static final EGLConfig CONFIG = new EGLConfig() {};
	/** The one config's attributes. Sizes match when at least as large, bit masks when they hold the asked bits. */
	private static final int[] CONFIG_ATTRIBUTES = {
		EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8, EGL_ALPHA_SIZE, 8,
		EGL_DEPTH_SIZE, 16, EGL_STENCIL_SIZE, 8, EGL_BUFFER_SIZE, 32,
		EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_SURFACE_TYPE, EGL_WINDOW_BIT | EGL_PBUFFER_BIT,
		EGL_CONFIG_ID, 1,
	};

	private static final class Surface extends EGLSurface {
		final boolean isWindow_;

		Surface(boolean isWindow) {
			isWindow_ = isWindow;
		}
	}

	/** What eglMakeCurrent made current on one thread. */
	private static final class Current {
		final EGLSurface draw_;
		final EGLSurface read_;
		final EGLContextImpl context_;

		Current(EGLSurface draw, EGLSurface read, EGLContextImpl context) {
			draw_ = draw;
			read_ = read;
			context_ = context;
		}
	}

	private final Set<Object> live_ = ConcurrentHashMap.newKeySet();
	private final ThreadLocal<Integer> error_ = ThreadLocal.withInitial(() -> EGL_SUCCESS);
	private final ThreadLocal<Current> current_ = new ThreadLocal<Current>();
	private volatile boolean isInitialized_ = false;
	private final AtomicLong nextHandle_ = new AtomicLong();
	private long nextFrame_ = 0;

	private boolean fail(int error) {
		error_.set(error);
		return false;
	}

	private boolean checkDisplay(EGLDisplay display) {
		if (display != DISPLAY) {
			return fail(EGL_BAD_DISPLAY);
		}
		return isInitialized_ || fail(EGL_NOT_INITIALIZED);
	}

	private boolean checkConfig(EGLDisplay display, EGLConfig config) {
		return checkDisplay(display) && (config == CONFIG || fail(EGL_BAD_CONFIG));
	}

	private static int attribute(int attribute) {
		for (int i = 0; i < CONFIG_ATTRIBUTES.length; i += 2) {
			if (CONFIG_ATTRIBUTES[i] == attribute) {
				return CONFIG_ATTRIBUTES[i + 1];
			}
		}
		return -1;
	}

	@Override
	public EGLDisplay eglGetDisplay(Object native_display) {
		return native_display == EGL_DEFAULT_DISPLAY ? DISPLAY : EGL_NO_DISPLAY;
	}

	@Override
	public boolean eglInitialize(EGLDisplay display, int[] major_minor) {
		if (display != DISPLAY) {
			return fail(EGL_BAD_DISPLAY);
		}
		if (major_minor != null && major_minor.length >= 2) {
			major_minor[0] = 1;
			major_minor[1] = 4;
		}
		isInitialized_ = true;
		return true;
	}

	@Override
	public boolean eglTerminate(EGLDisplay display) {
		if (display != DISPLAY) {
			return fail(EGL_BAD_DISPLAY);
		}
		isInitialized_ = false;
		return true;
	}

	@Override
	public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
		if (!checkDisplay(display)) {
			return false;
		}
		if (num_config == null || num_config.length < 1) {
			return fail(EGL_BAD_PARAMETER);
		}
		boolean matches = true;
		// Only the attributes listed in CONFIG_ATTRIBUTES are accepted. Any other, such as
		// EGL_SAMPLES, fails with EGL_BAD_ATTRIBUTE, whereas a real driver accepts it in the list.
		for (int i = 0; attrib_list != null && attrib_list[i] != EGL_NONE; i += 2) {
			int name = attrib_list[i];
			int wanted = attrib_list[i + 1];
			int value = attribute(name);
			if (value < 0) {
				return fail(EGL_BAD_ATTRIBUTE);
			}
			if (name == EGL_RENDERABLE_TYPE || name == EGL_SURFACE_TYPE) {
				matches &= (value & wanted) == wanted;
			} else if (name == EGL_CONFIG_ID) {
				matches &= value == wanted;
			} else {
				matches &= value >= wanted;
			}
		}
		num_config[0] = matches ? 1 : 0;
		if (matches && configs != null && config_size > 0) {
			configs[0] = CONFIG;
		}
		return true;
	}

	@Override
	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config) {
		return eglChooseConfig(display, null, configs, config_size, num_config);
	}

	@Override
	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		if (!checkConfig(display, config)) {
			return false;
		}
		int found = attribute(attribute);
		if (found < 0) {
			return fail(EGL_BAD_ATTRIBUTE);
		}
		value[0] = found;
		return true;
	}

	@Override
	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list) {
		if (!checkConfig(display, config)) {
			return EGL_NO_CONTEXT;
		}
		if (share_context != EGL_NO_CONTEXT && !live_.contains(share_context)) {
			fail(EGL_BAD_CONTEXT);
			return EGL_NO_CONTEXT;
		}
		// attrib_list is not read, so asking for EGL_CONTEXT_CLIENT_VERSION changes nothing here.
		// A real driver makes a context of the version asked for.
		EGLContextImpl context = new EGLContextImpl(nextHandle_.incrementAndGet());
		context.sharedContext_ = share_context;
		live_.add(context);
		return context;
	}

	@Override
	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return checkDisplay(display) && (live_.remove(context) || fail(EGL_BAD_CONTEXT));
	}

	@Override
	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list) {
		if (!checkConfig(display, config)) {
			return EGL_NO_SURFACE;
		}
		// Any non-null object is taken as a window here. Android's EGLImpl accepts only a Surface,
		// SurfaceView, SurfaceHolder or SurfaceTexture and throws for other types.
		if (native_window == null) {
			fail(EGL_BAD_NATIVE_WINDOW);
			return EGL_NO_SURFACE;
		}
		Surface surface = new Surface(true);
		live_.add(surface);
		return surface;
	}

	@Override
	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) {
		if (!checkConfig(display, config)) {
			return EGL_NO_SURFACE;
		}
		// attrib_list is not read, so EGL_WIDTH and EGL_HEIGHT give the pbuffer no size, unlike a
		// real driver, which sizes the pbuffer from them.
		Surface surface = new Surface(false);
		live_.add(surface);
		return surface;
	}

	@Override
	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list) {
		// The one config serves no pixmaps.
		fail(EGL_BAD_MATCH);
		return EGL_NO_SURFACE;
	}

	@Override
	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		return checkDisplay(display) && (live_.remove(surface) || fail(EGL_BAD_SURFACE));
	}

	@Override
	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		if (!checkDisplay(display)) {
			return false;
		}
		Current old = current_.get();
		if (context == EGL_NO_CONTEXT) {
			if (draw != EGL_NO_SURFACE || read != EGL_NO_SURFACE) {
				return fail(EGL_BAD_MATCH);
			}
			return eglReleaseThread();
		}
		if (!live_.contains(context)) {
			return fail(EGL_BAD_CONTEXT);
		}
		if (!live_.contains(draw) || !live_.contains(read)) {
			return fail(EGL_BAD_SURFACE);
		}
		EGLContextImpl impl = (EGLContextImpl)context;
		synchronized (impl) {
			if (impl.currentThread_ != null && impl.currentThread_ != Thread.currentThread()) {
				return fail(EGL_BAD_ACCESS);
			}
			impl.currentThread_ = Thread.currentThread();
		}
		if (old != null && old.context_ != impl) {
			old.context_.currentThread_ = null;
		}
		current_.set(new Current(draw, read, impl));
		return true;
	}

	@Override
	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		if (!checkDisplay(display)) {
			return false;
		}
		Current current = current_.get();
		if (!live_.contains(surface) || current == null || current.draw_ != surface) {
			return fail(EGL_BAD_SURFACE);
		}
		if (((Surface)surface).isWindow_) {
			long wait;
			synchronized (this) {
				long now = System.nanoTime();
				nextFrame_ = Math.max(nextFrame_ + FRAME_NANOS, now);
				wait = nextFrame_ - now;
			}
			try {
				Thread.sleep(wait / 1000000L, (int)(wait % 1000000L));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return true;
	}

	@Override
	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) {
		// Copying to a native pixmap always fails here, once the display is valid, whereas a real
		// driver copies the surface's colour buffer.
		return checkDisplay(display) && fail(EGL_BAD_NATIVE_PIXMAP);
	}

	@Override
	public EGLContext eglGetCurrentContext() {
		Current current = current_.get();
		return current == null ? EGL_NO_CONTEXT : current.context_;
	}

	@Override
	public EGLDisplay eglGetCurrentDisplay() {
		return current_.get() == null ? EGL_NO_DISPLAY : DISPLAY;
	}

	@Override
	public EGLSurface eglGetCurrentSurface(int readdraw) {
		Current current = current_.get();
		if (current == null) {
			return EGL_NO_SURFACE;
		}
		return readdraw == EGL_READ ? current.read_ : current.draw_;
	}

	@Override
	public int eglGetError() {
		int error = error_.get();
		error_.set(EGL_SUCCESS);
		return error;
	}

	/** The one attribute that contexts and surfaces answer is their config's id. */
	private boolean queryConfigId(EGLDisplay display, Object object, int attribute, int[] value, int badObject) {
		if (!checkDisplay(display)) {
			return false;
		}
		if (!live_.contains(object)) {
			return fail(badObject);
		}
		if (attribute != EGL_CONFIG_ID) {
			return fail(EGL_BAD_ATTRIBUTE);
		}
		value[0] = attribute(EGL_CONFIG_ID);
		return true;
	}

	@Override
	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		return queryConfigId(display, context, attribute, value, EGL_BAD_CONTEXT);
	}

	/**
	 * A real driver also answers EGL_WIDTH and EGL_HEIGHT for a surface. This stub fails both with
	 * EGL_BAD_ATTRIBUTE.
	 */
	@Override
	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		return queryConfigId(display, surface, attribute, value, EGL_BAD_SURFACE);
	}

	@Override
	public String eglQueryString(EGLDisplay display, int name) {
		if (!checkDisplay(display)) {
			return null;
		}
		if (name == EGL_VENDOR) {
			return "Stand-in";
		} else if (name == EGL_VERSION) {
			return "1.4 Stand-in";
		} else if (name == EGL_EXTENSIONS) {
			return "";
		}
		fail(EGL_BAD_PARAMETER);
		return null;
	}

	@Override
	public boolean eglReleaseThread() {
		Current old = current_.get();
		if (old != null) {
			old.context_.currentThread_ = null;
		}
		current_.remove();
		return true;
	}

	@Override
	public boolean eglWaitGL() {
		return true;
	}

	@Override
	public boolean eglWaitNative(int engine, Object bindTarget) {
		return true;
	}
}

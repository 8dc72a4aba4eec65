/*
 * Checks, under Robolectric, that a worker GLContext built from a main context's EGL context
 * shares that context and reports the surface state asserted below. It also checks that bind,
 * unbind and destroy on the worker are recorded by Engine as one render enable and one render
 * disable call.
 */
package com.android.app.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import engine.Engine;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GLContextTest {
	@Test
	public void workerContextSharesTheGivenOne() {
		GLManager manager = new GLManager();
		GLContext main = new GLContext(manager);
		main.onSurfaceChanged(new Object(), 1280, 720);
		GLContext worker = new GLContext(manager);
		worker.initializeWorkerContext(main.getEGLContext());
		assertSame(main.getEGLContext(), ReflectionHelpers.callInstanceMethod(worker.getEGLContext(), "getSharedContext"));
		// The worker is expected to report a width of 1, although the main context's surface is
		// 1280 wide.
		assertEquals(1, worker.getSurfaceWidth());
		assertTrue(worker.isSurfaceAvailable());

		// Clears the calls recorded so far, so that only those from bind through destroy are
		// compared at the end.
		Engine.reset();
		worker.bind();
		assertTrue(worker.isDeviceThread());
		worker.unbind();
		worker.destroy();
		assertEquals(List.of("renderEnable()", "renderDisenable()"), Engine.calls());
	}
}

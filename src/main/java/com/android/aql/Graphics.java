package com.android.aql;

/**
 * The engine's GL switch: GLContext tells it when the render thread has bound or released its
 * context.
 */
public class Graphics {
	public static native void renderEnable();

	public static native void renderDisenable();
}

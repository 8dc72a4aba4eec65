package com.android.app;

import android.app.Activity;

/**
 * The engine's entry points for the render loop and the inline text input.
 */
public class AppJni {
    public static native void OpenGLTestInit();

    public static native void OpenGLTestSetup(Activity activity, int width, int height);

    public static native void OpenGLTestSetupTest();

    public static native void OpenGLTestViewUpdate();

    public static native void OpenGLTestExit();

    public static native void imeStarted(String text);

    public static native void imeFinished(String text);
}

package com.android.app;

import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.app.system.GLContext;
import com.android.app.system.GLManager;

/**
 * Runs the engine on its own thread with one GL context on the SurfaceView's surface. Surface and
 * lifecycle events come on the UI thread and are handed over here; all GL work runs on this
 * thread. A frame is rendered each turn while a landscape surface is bound, the activity is not
 * paused and the app has not aborted.
 */
public class RenderThread extends Thread implements SurfaceHolder.Callback {
    private static String TAG = "RenderThread";

    private final AndroidApp app_;
    private GLContext glContext_ = null;

    // UIスレッドからの受け渡し (guarded by this)
    private SurfaceHolder holder_ = null;
    private int width_ = 0;
    private int height_ = 0;
    private boolean isSurfaceCreated_ = false;
    private boolean isSurfaceChanged_ = false;
    private boolean isSurfaceDestroyed_ = false;
    private boolean isPaused_ = false;
    private boolean isDestroy_ = false;
    private boolean isDeleted_ = false;

    public RenderThread(AndroidApp app) {
        super("RenderThread");
        app_ = app;
    }

    public void initialize(SurfaceView view) {
        view.getHolder().addCallback(this);
    }

    public synchronized boolean isDeleted() {
        return isDeleted_;
    }

    /**
     * Ends the loop. The thread then exits the engine and frees GL; isDeleted tells when.
     */
    public synchronized void onDestroy() {
        isDestroy_ = true;
        notifyAll();
    }

    public synchronized void onPause() {
        isPaused_ = true;
    }

    public synchronized void onResume() {
        isPaused_ = false;
        notifyAll();
    }

    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
        isSurfaceCreated_ = true;
        notifyAll();
    }

    @Override
    public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        holder_ = holder;
        width_ = width;
        height_ = height;
        isSurfaceChanged_ = true;
        notifyAll();
    }

    /**
     * The surface is gone once this returns, so it waits until this thread has let go of it.
     */
    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        isSurfaceDestroyed_ = true;
        notifyAll();
        while (isSurfaceDestroyed_ && isAlive() && !isDeleted_) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private boolean canRender() {
        return glContext_ != null && glContext_.isBinded() && glContext_.isSurfaceAvailable() && !app_.isAbort();
    }

    @Override
    public void run() {
        Log.i(TAG, "RenderThread::run() start ...");
        try {
            renderLoop();
        } finally {
            // Set even when the thread dies, so that no one waits for it for ever.
            synchronized (this) {
                isDeleted_ = true;
                notifyAll();
            }
        }
        Log.i(TAG, "RenderThread::run() finish ...");
    }

    private void renderLoop() {
        try {
            glContext_ = new GLContext(new GLManager());
            app_.initialize();
        } catch (RuntimeException e) {
            glContext_ = null;
            AndroidApp.abortWithMessage(app_, e.getMessage());
        }

        while (true) {
            boolean created, changed, destroyed, paused;
            SurfaceHolder holder;
            int width, height;
            synchronized (this) {
                while (!isDestroy_ && !isSurfaceCreated_ && !isSurfaceChanged_ && !isSurfaceDestroyed_ && (isPaused_ || !canRender())) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        isDestroy_ = true;
                    }
                }
                if (isDestroy_) {
                    break;
                }
                // Events before a destroyed surface are stale: a new one comes only after it.
                destroyed = isSurfaceDestroyed_;
                created = isSurfaceCreated_ && !destroyed;
                changed = isSurfaceChanged_ && !destroyed;
                paused = isPaused_;
                holder = holder_;
                width = width_;
                height = height_;
                isSurfaceCreated_ = false;
                isSurfaceChanged_ = false;
            }

            try {
                if (glContext_ != null && !app_.isAbort()) {
                    if (destroyed) {
                        glContext_.onSurfaceDestroyed();
                    }
                    if (created) {
                        glContext_.onSurfaceCreated();
                    }
                    // A portrait size is skipped by GLContext and leaves no surface.
                    if (changed) {
                        glContext_.onSurfaceChanged(holder, width, height);
                        if (glContext_.isSurfaceAvailable()) {
                            app_.surface_width_ = glContext_.getSurfaceWidth();
                            app_.surface_height_ = glContext_.getSurfaceHeight();
                            glContext_.bind();
                            app_.resized();
                        }
                    }
                    if (!paused && canRender()) {
                        app_.render();
                        glContext_.postFrontBuffer();
                    }
                }
            } catch (RuntimeException e) {
                AndroidApp.abortWithMessage(app_, e.getMessage());
            }

            if (destroyed) {
                synchronized (this) {
                    isSurfaceDestroyed_ = false;
                    notifyAll();
                }
            }
        }

        Log.i(TAG, "RenderThread::run() destroy ...");
        try {
            app_.destroy();
            if (glContext_ != null) {
                glContext_.unbind();
                glContext_.destroy();
            }
        } catch (RuntimeException e) {
            Log.i(TAG, "RenderThread::run() destroy error : " + e.getMessage());
        }
    }
}

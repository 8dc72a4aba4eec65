package jp.Fenrano.OMFI;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.app.AndroidApp;
import com.android.app.RenderThread;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does the host's part, under Robolectric, and no more. It creates the activity (with
 * -Dlink=shimamatsu://... as its intent's data), hands its SurfaceView a landscape surface, lets
 * the render thread run briefly, pauses, stops and destroys the activity, and prints the log and
 * what the engine stand-in received. The README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		Engine.reset();
		String link = System.getProperty("link", "");
		Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		ActivityController<AndriodAppActivity> controller = Robolectric.buildActivity(AndriodAppActivity.class, intent);
		controller.create().start().resume().visible();

		SurfaceView view = (SurfaceView)AndroidApp.frameLayout_.getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1280, 720);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();

		controller.pause().stop().destroy();
		RenderThread renderThread = ReflectionHelpers.getStaticField(AndriodAppActivity.class, "renderThread_");
		renderThread.join(5000);

		System.out.println("--- what the engine received ---");
		String last = null;
		int repeats = 0;
		for (String call : Engine.calls()) {
			if (call.equals(last)) {
				repeats++;
				continue;
			}
			if (repeats > 0) {
				System.out.println("  ... " + repeats + " more");
			}
			System.out.println(call);
			last = call;
			repeats = 0;
		}
		if (repeats > 0) {
			System.out.println("  ... " + repeats + " more");
		}
	}
}

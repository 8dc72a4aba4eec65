/*
 * Starts AndriodAppActivity under Robolectric with a view intent, then drives it through the fake
 * surface holder, the lifecycle controller, touch and key events, and new intents. The tests check
 * the views it lays out, the activity it hands to helper classes, and the calls Engine records
 * from the render thread. The render thread is kept in a static field that is read by reflection.
 * start ends any thread left by an earlier test before building a new activity. Frame timing is
 * checked by polling the recorded calls.
 */
package jp.Fenrano.OMFI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.android.app.AndroidApp;
import com.android.app.AppDownload;
import com.android.app.AppIntent;
import com.android.app.AppNotification;
import com.android.app.AppScreenShot;
import com.android.app.AppShareSNS;
import com.android.app.RenderThread;
import com.android.aql.Loader;
import com.android.aql.MsgDialog;
import com.appsflyer.AppsFlyerLib;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndriodAppActivityTest {
	private ActivityController<AndriodAppActivity> controller_;
	private AndriodAppActivity activity_;

	@Before
	public void setUp() {
		// Clears the intent and pre data that AndroidApp keeps in statics, so that a deep link
		// from one test cannot show in the next.
		Engine.reset();
		AndroidApp.deleteIntent();
		AndroidApp.deletePreData();
	}

	private void start(String link) throws InterruptedException {
		// renderThread_ is static, so a thread from an earlier activity would go on recording into
		// Engine. It is told to stop and joined first.
		RenderThread old = renderThread();
		if (old != null) {
			old.onDestroy();
			old.join();
		}
		// Resetting after the join drops the old thread's exit calls.
		Engine.reset();
		// A null link gives an ACTION_VIEW intent with no data.
		Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
		controller_ = Robolectric.buildActivity(AndriodAppActivity.class, intent).setup();
		activity_ = controller_.get();
	}

	private static RenderThread renderThread() {
		return ReflectionHelpers.getStaticField(AndriodAppActivity.class, "renderThread_");
	}

	private static ShadowSurfaceView.FakeSurfaceHolder holder() {
		// The SurfaceView is child 0 of frameLayout_, as startsLaysOutAndRunsTheRenderLoop
		// asserts.
		return shadowOf((SurfaceView)AndroidApp.frameLayout_.getChildAt(0)).getFakeSurfaceHolder();
	}

	private static void giveSurface(int width, int height) {
		// The fake holder's emitSurfaceChanged reports only the change, so surfaceCreated is sent
		// to each callback first, in the order a real surface gives them.
		for (SurfaceHolder.Callback callback : holder().getCallbacks()) {
			callback.surfaceCreated(holder());
		}
		holder().emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
	}

	private static int frames(int atLeast) throws InterruptedException {
		// Waits up to about 3 s (300 × 10 ms) for at least atLeast frame calls, then returns the
		// current count. frames(0) returns the count at once.
		for (int i = 0; i < 300 && Collections.frequency(Engine.calls(), "OpenGLTestViewUpdate()") < atLeast; i++) {
			Thread.sleep(10);
		}
		return Collections.frequency(Engine.calls(), "OpenGLTestViewUpdate()");
	}

	@Test
	public void startsLaysOutAndRunsTheRenderLoop() throws Exception {
		start(null);
		ViewGroup content = activity_.findViewById(android.R.id.content);
		assertSame(AndroidApp.frameLayout_, content.getChildAt(0));
		assertTrue(AndroidApp.frameLayout_.getChildAt(0) instanceof SurfaceView);
		assertSame(AndroidApp.bannerLayout_, AndroidApp.frameLayout_.getChildAt(1));
		for (Class<?> helper : new Class<?>[] {Loader.class, MsgDialog.class, AppDownload.class, AppNotification.class, AppScreenShot.class, AppShareSNS.class}) {
			assertSame(helper.getName(), activity_, ReflectionHelpers.getStaticField(helper, "activity_"));
		}
		assertEquals("YOUR_APPSFLYER_DEV_KEY", AppsFlyerLib.getInstance().getDevKey());

		giveSurface(1280, 720);
		assertTrue(frames(3) >= 3);
		// Expected order: Init at activity creation, then renderEnable, Setup with the landscape
		// size, SetupTest, and the first frame.
		assertEquals(List.of("OpenGLTestInit()", "renderEnable()", "OpenGLTestSetup(AndriodAppActivity, 1280, 720)", "OpenGLTestSetupTest()", "OpenGLTestViewUpdate()"), Engine.calls().subList(0, 5));

		controller_.pause();
		// After pause, at most one more frame, one already under way, may be recorded within 150
		// ms.
		int paused = frames(0);
		Thread.sleep(150);
		assertTrue(frames(0) <= paused + 1);
		controller_.resume();
		assertTrue(frames(paused + 3) >= paused + 3);

		// Destroying the surface is expected to stop frames entirely, with no new frame over 100
		// ms, until a new surface is given.
		for (SurfaceHolder.Callback callback : holder().getCallbacks()) {
			callback.surfaceDestroyed(holder());
		}
		int destroyed = frames(0);
		Thread.sleep(100);
		assertEquals(destroyed, frames(0));
		giveSurface(1280, 720);
		assertTrue(frames(destroyed + 3) >= destroyed + 3);

		controller_.pause().stop().destroy();
		RenderThread renderThread = renderThread();
		// Waits up to 3 s for the thread to end after destroy. Its last two calls must be
		// OpenGLTestExit and then renderDisenable.
		renderThread.join(3000);
		assertTrue(renderThread.isDeleted());
		List<String> calls = Engine.calls();
		assertEquals(List.of("OpenGLTestExit()", "renderDisenable()"), calls.subList(calls.size() - 2, calls.size()));
		// The second surface resumes frames without running OpenGLTestSetup again.
		assertEquals(1, Collections.frequency(calls, "OpenGLTestSetup(AndriodAppActivity, 1280, 720)"));
	}

	@Test
	public void skipsAPortraitSurfaceAndStopsOnAbort() throws Exception {
		start(null);
		// A portrait surface (720 × 1280) is expected not to start rendering. After 200 ms only
		// Init is recorded, while the landscape surface that follows does start frames.
		giveSurface(720, 1280);
		Thread.sleep(200);
		assertEquals(List.of("OpenGLTestInit()"), Engine.calls());

		giveSurface(1280, 720);
		frames(1);
		AndroidApp app = ReflectionHelpers.getField(renderThread(), "app_");
		AndroidApp.abortWithMessage(app, "stop");
		// The 50 ms pause lets a frame already under way finish before the count is taken. The
		// count must then stay the same over the next 150 ms.
		Thread.sleep(50);
		int frames = frames(0);
		Thread.sleep(150);
		assertEquals(frames, frames(0));
	}

	@Test
	public void aSecondCreateTearsTheOldRenderThreadDown() throws Exception {
		start(null);
		RenderThread first = renderThread();
		// Building a second activity is expected to end the first one's render thread, with
		// OpenGLTestExit recorded, and to put a new thread in the static.
		Robolectric.buildActivity(AndriodAppActivity.class).setup();
		assertTrue(first.isDeleted());
		assertTrue(Engine.calls().contains("OpenGLTestExit()"));
		assertNotSame(first, renderThread());
	}

	private void touch(int action, float... xy) {
		// Each x,y pair becomes one pointer, with ids 0, 1, … in order. For example, four floats
		// give two pointers.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		activity_.onTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void touchesReachTheEngineAndCloseTheInputStrip() throws Exception {
		start(null);
		// Opens an input strip holding "abc". The reset that follows drops its calls, so only the
		// touch sequence is compared.
		AndroidApp.processImeOpen(0, 10, "abc".getBytes(), 0, 0, 200, 40);
		Engine.reset();
		touch(MotionEvent.ACTION_DOWN, 10, 20);
		// The pointer index (1) is shifted into the action, as Android does for a second finger.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40);
		touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 11, 21, 31, 41);
		touch(MotionEvent.ACTION_UP, 12, 22);
		// Each call reads as: pointer, then 0 for down, 1 for move or 2 for up, then 0, then x and
		// y. A move gives one call per pointer. The first down closes the strip, which yields
		// imeFinished with its text, right after its own touch call.
		assertEquals(List.of("onTouchEvent(0, 0, 0, 10, 20)", "imeFinished(abc)", "onTouchEvent(1, 0, 0, 30, 40)",
				"onTouchEvent(0, 1, 0, 11, 21)", "onTouchEvent(1, 1, 0, 31, 41)", "onTouchEvent(1, 2, 0, 31, 41)",
				"onTouchEvent(0, 2, 0, 12, 22)"), Engine.calls());
		assertNull(AndroidApp.softKeyLayout_);
	}

	private void back() {
		// A back press is sent as a key down followed by a key up.
		activity_.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity_.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backKeyStaysWhenTheEngineTakesIt() throws Exception {
		start(null);
		// When the engine answers true it takes the key and the activity stays. When it answers
		// false the activity finishes. Each press asks the engine once, so two presses give two
		// calls.
		Engine.setBackKeyAnswer(true);
		back();
		assertFalse(activity_.isFinishing());
		Engine.setBackKeyAnswer(false);
		back();
		assertTrue(activity_.isFinishing());
		assertEquals(2, Collections.frequency(Engine.calls(), "onBackKeyDown()"));
	}

	@Test
	public void deepLinksAtStartAndAsNewIntents() throws Exception {
		// A deep link in the starting intent sets the flag and keeps the URL. Two later restarts
		// must open it exactly once.
		start("shimamatsu://jizen_st?x=1");
		assertTrue(AppIntent.newIntentFlag);
		assertEquals("shimamatsu://jizen_st?x=1", AppIntent.jizenStUrl);
		controller_.pause().stop().restart();
		controller_.pause().stop().restart();
		assertEquals(1, Collections.frequency(Engine.calls(), "openPreUrl(shimamatsu://jizen_st?x=1)"));

		// pre_id_token and pre_access_token fill the pre data. The mig values stay null until
		// id_token and access_token are also present.
		controller_.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("shimamatsu://jizen_ed?pre_id_token=p1&pre_access_token=p2")));
		assertEquals("p1", AndroidApp.getPreId());
		assertEquals("p2", AndroidApp.getPreAccess());
		assertNull(AndroidApp.getMigId());
		controller_.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("shimamatsu://jizen_ed?pre_id_token=p1&pre_access_token=p2&id_token=m1&access_token=m2")));
		assertEquals("m1", AndroidApp.getMigId());
		assertEquals("m2", AndroidApp.getMigAccess());
		controller_.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("shimamatsu://jizen_st")));
		assertTrue(AppIntent.newIntentFlag);
		// The id, access_token and id_token parameters are expected to reach the engine in that
		// order.
		controller_.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("shimamatsu://misp?id=i&access_token=a&id_token=t")));
		assertTrue(Engine.calls().contains("receiveMispIntent(i, a, t)"));

		// After these calls the flag is false, the URL is empty and the token getters give null.
		AndroidApp.deleteIntent();
		AndroidApp.deletePreData();
		assertFalse(AppIntent.newIntentFlag);
		assertEquals("", AppIntent.jizenStUrl);
		assertNull(AndroidApp.getPreId());
		assertNull(AndroidApp.getMigAccess());
	}

	@Test
	public void asksForStoragePermission() throws Exception {
		start(null);
		// Without the grant, checkPermission returns false and asks for WRITE_EXTERNAL_STORAGE.
		assertFalse(activity_.checkPermission());
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity_).getLastRequestedPermission().requestedPermissions[0]);
		// A result with request code 2 is ignored. Only code 1 ends the check.
		activity_.onRequestPermissionsResult(2, new String[0], new int[0]);
		assertFalse(activity_.isCheckPermissionEnd());
		activity_.onRequestPermissionsResult(1, new String[0], new int[0]);
		assertTrue(activity_.isCheckPermissionEnd());
		// isCheckPermissionEnd is true once and then false, so reading it clears it.
		assertFalse(activity_.isCheckPermissionEnd());
		assertFalse(activity_.isPermissionGranted());
		// Once the permission is granted, checkPermission returns true without asking again.
		shadowOf(activity_.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(activity_.checkPermission());
		assertTrue(activity_.isPermissionGranted());
	}

	@Test
	public void processIntentStartsItAndLogsAFailure() throws Exception {
		start(null);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"));
		AndroidApp.processIntent(intent);
		assertSame(intent, shadowOf(activity_).getNextStartedActivity());
		// With checkActivities(true), Robolectric throws when no activity handles an intent.
		// processIntent is expected to catch that and log it under the tag "AndroidApp".
		shadowOf(activity_.getApplication()).checkActivities(true);
		AndroidApp.processIntent(new Intent("no.such.ACTION"));
		assertTrue(ShadowLog.getLogsForTag("AndroidApp").stream().anyMatch(log -> log.msg.contains("catch")));
	}
}

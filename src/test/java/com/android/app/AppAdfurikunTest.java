/*
 * Robolectric tests for the reward and native movie ads of AppAdfurikun, for
 * AppAdfurikunNativeImage and for removeFile. setUp destroys the singleton before building the
 * activity, so getInstance returns an instance made for this activity, and it clears the engine's
 * call log afterwards. SDK callbacks are either delivered by draining the main looper or called
 * directly on the instance to drive the close and error paths.
 */
package com.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import engine.Engine;

import java.io.File;
import java.util.List;

import jp.Fenrano.OMFI.AndriodAppActivity;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieNativeAdView;
import jp.tjkapp.adfurikunsdk.moviereward.MovieRewardData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppAdfurikunTest {
	private AndriodAppActivity activity_;
	private AppAdfurikun ad_;

	@Before
	public void setUp() {
		AppAdfurikun.destroy();
		activity_ = Robolectric.buildActivity(AndriodAppActivity.class).setup().get();
		ad_ = AppAdfurikun.getInstance();
		Engine.reset();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rewardWatchedToTheEndIsComplete() {
		assertTrue(ad_.playReward());
		assertTrue(ad_.isPlayingReward());
		// Still playing, so not prepared for another.
		assertFalse(ad_.playReward());
		// A second play while one is running is refused and sets the failure flag, without
		// stopping the first.
		assertTrue(ad_.isFailureReward());
		// Draining the looper plays the ad to its end, and true is reported to the engine.
		idle();
		assertEquals(List.of("rewardCloseCallback(true)"), Engine.calls());
		assertTrue(ad_.isShowCompleteReward());
		assertFalse(ad_.isPlayingReward());
	}

	@Test
	public void rewardClosedEarlyOrFailedIsNotComplete() {
		MovieRewardData data = new MovieRewardData();
		ad_.playReward();
		// A direct close before the looper has run reports false.
		ad_.onAdClose(data);
		assertEquals(List.of("rewardCloseCallback(false)"), Engine.calls());
		idle();
		Engine.reset();
		ad_.playReward();
		ad_.onFailedPlaying(data);
		// A repeated failure callback sends no second close report.
		ad_.onFailedPlaying(data);
		assertEquals(List.of("rewardCloseCallback(false)"), Engine.calls());
		assertTrue(ad_.isFailureReward());
		assertFalse(ad_.isPlayingReward());
	}

	@Test
	public void nativeMovieShowsAtItsRectUntilDestroyed() {
		// The arguments are left, top, width and height, as the layout params below show; loading
		// stays true until the looper runs.
		assertTrue(ad_.loadNative(10, 20, 300, 200));
		assertTrue(ad_.isLoadingNativeMovie());
		idle();
		assertFalse(ad_.isLoadingNativeMovie());
		AdfurikunMovieNativeAdView view = ReflectionHelpers.getField(ad_, "movieNative_");
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
		assertEquals(List.of(10, 20, 300, 200), List.of(params.leftMargin, params.topMargin, params.width, params.height));
		assertNotNull(view.getParent());

		// An error after loading still sets the failure flag; the view is detached only once the
		// posted work of destroyNative runs.
		ad_.onNativeMovieAdViewLoadError(new AdfurikunMovieError(), "id");
		assertTrue(ad_.isFailureNativeMovie());
		ad_.destroyNative();
		idle();
		assertNull(view.getParent());
	}

	@Test
	public void nativeImageGivesItsInfoOrFails() {
		AppAdfurikunNativeImage image = new AppAdfurikunNativeImage();
		image.load();
		assertFalse(image.isFinish());
		idle();
		assertTrue(image.isFinish());
		assertFalse(image.isFailure());
		// After a successful load, each of the four text fields must be non-empty.
		for (String info : new String[] {image.getTitle(), image.getText(), image.getImageUrl(), image.getLinkUrl()}) {
			assertFalse(info.isEmpty());
		}
		image.recClick();
		image.load();
		// A load error after a click and a reload sets the failure flag, and the title reads null.
		image.onNativeAdLoadError(1, "no fill");
		assertTrue(image.isFailure());
		assertNull(image.getTitle());
	}

	@Test
	public void removeFileRemovesFilesAndFolders() throws Exception {
		// Names passed to removeFile are relative to the app's external files folder.
		File root = activity_.getExternalFilesDir(null);
		File file = new File(root, "a.txt");
		File nested = new File(root, "d/e/f.txt");
		nested.getParentFile().mkdirs();
		assertTrue(file.createNewFile() && nested.createNewFile());
		assertTrue(AppAdfurikun.removeFile("a.txt"));
		// A folder is removed together with its contents, two levels deep here; a name that does
		// not exist still returns true.
		assertTrue(AppAdfurikun.removeFile("d"));
		assertFalse(file.exists() || new File(root, "d").exists());
		assertTrue(AppAdfurikun.removeFile("missing"));
	}
}

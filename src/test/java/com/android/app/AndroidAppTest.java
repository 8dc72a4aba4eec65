/*
 * Robolectric tests for the UI-thread side of AndroidApp: the abort dialog, the inline input
 * strip, the text entry dialog and the attribution events. Each test builds a fresh activity and
 * clears the engine's call log, then calls static entry points. It drains the main looper with
 * idle so that posted work runs before the asserts. The engine's native calls are checked as
 * strings, in call order, through Engine.calls.
 */
package com.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.EditText;

import com.android.app.system.ImeAlertDialog;
import com.appsflyer.AppsFlyerLib;

import engine.Engine;

import java.nio.charset.StandardCharsets;
import java.util.List;

import jp.Fenrano.OMFI.AndriodAppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class AndroidAppTest {
	private AndriodAppActivity activity_;

	@Before
	public void setUp() {
		// setup takes the activity through create, start, resume and visible; the log is reset
		// afterwards, so calls made during startup are not counted.
		activity_ = Robolectric.buildActivity(AndriodAppActivity.class).setup().get();
		Engine.reset();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void abortShowsTheMessageAndOkFinishes() {
		AndroidApp app = new AndroidApp(activity_);
		// The abort flag is set at once, while the dialog appears only after the looper runs.
		AndroidApp.abortWithMessage(app, "GL failed");
		assertTrue(app.isAbort());
		idle();
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("処理を中断します", shadowOf(dialog).getTitle().toString());
		assertEquals("GL failed", shadowOf(dialog).getMessage().toString());
		// The dialog cannot be cancelled, so OK is the only way out, and pressing it finishes the
		// activity.
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity_.isFinishing());
	}

	private void openStrip(int type, String text) {
		// A return of 0 means the strip opened; the trailing 40 is the strip height that the
		// margin test subtracts.
		assertEquals(0, AndroidApp.processImeOnMainThread(type, 5, text.getBytes(StandardCharsets.UTF_8), 0, 0, 200, 40));
		idle();
	}

	@Test
	public void inlineInputSendsTheTextOnEnterOrOk() {
		openStrip(2, "12");
		assertSame(AndroidApp.frameLayout_, AndroidApp.softKeyLayout_.getParent());
		assertEquals(InputType.TYPE_CLASS_NUMBER, AndroidApp.editText_.getInputType());
		AndroidApp.editText_.setText("1234567");
		AndroidApp.editText_.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Seven digits were typed but 12345 is sent, so the 5 passed on opening limits the length
		// here.
		assertEquals(List.of("imeStarted(12)", "imeFinished(12345)"), Engine.calls());
		// Enter removes the strip, and the frame is back to two children.
		assertEquals(2, AndroidApp.frameLayout_.getChildCount());

		openStrip(0, "abc");
		assertEquals(InputType.TYPE_CLASS_TEXT, AndroidApp.editText_.getInputType() & InputType.TYPE_MASK_CLASS);
		AndroidApp.editButton_.performClick();
		assertTrue(Engine.calls().contains("imeFinished(abc)"));
		// OK also sends the text, and it clears the static strip field.
		assertNull(AndroidApp.softKeyLayout_);
	}

	@Test
	public void closeWithoutTextDropsItOnce() {
		openStrip(0, "abc");
		// A close without text reports nothing; the second close finds no strip, so nothing is
		// sent.
		AndroidApp.processImeCloseOnMainThread(false);
		AndroidApp.processImeCloseOnMainThread(true);
		idle();
		assertEquals(List.of("imeStarted(abc)"), Engine.calls());
		assertEquals(2, AndroidApp.frameLayout_.getChildCount());
	}

	@Test
	public void theStripSitsAboveTheKeyboard() {
		openStrip(0, "abc");
		int height = AndroidApp.frameLayout_.getHeight();
		assertEquals(height - 40, AndroidApp.keyBoardLayoutParams_.topMargin);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height - 200);
		AndroidApp.softKeyLayout_.requestLayout();
		idle();
		// The top margin is the visible height minus 40: with a height of 800 it is 760, and
		// shrinking the display by 200, as a keyboard would, moves it to 560 after a relayout.
		assertEquals(height - 200 - 40, AndroidApp.keyBoardLayoutParams_.topMargin);
	}

	private AlertDialog openDialog() {
		// The text is given as UTF-8 bytes, with a four-byte character between two ASCII letters.
		ImeAlertDialog.open("Name", "a\uD83D\uDE00b".getBytes(StandardCharsets.UTF_8), 10);
		idle();
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Name", shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void textEntryDialogReportsOkCancelAndBack() {
		AlertDialog dialog = openDialog();
		EditText editText = (EditText)shadowOf(dialog).getView();
		assertEquals("a\uD83D\uDE00b", editText.getText().toString());
		editText.setText("x\uD83D\uDE00y");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		openDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		openDialog().cancel();
		idle();
		// OK reports the edited text with false, and it arrives as xy without the four-byte
		// character; Cancel and back both report the original text with true.
		assertEquals(List.of("imeFinished(xy, false)", "imeFinished(a\uD83D\uDE00b, true)", "imeFinished(a\uD83D\uDE00b, true)"), Engine.calls());
	}

	@Test
	public void attributionEventsAreLoggedOnTheUiThread() {
		// The SDK's event list persists across tests, so only the six entries added here are
		// compared.
		int before = AppsFlyerLib.getInstance().getEvents().size();
		AndroidApp.processLevelAchievedAppsFlyerMainThread(3);
		AndroidApp.processPurchaseAppsFlyerMainThread("gem_100", 120);
		AndroidApp.processRegisterGUIDAppsFlyerMainThread();
		AndroidApp.processTutorialCompletionAppsFlyerMainThread(2);
		AndroidApp.processTutorialStartAppsFlyerMainThread();
		AndroidApp.processTutorialEndAppsFlyerMainThread();
		idle();
		List<String> logged = AppsFlyerLib.getInstance().getEvents().subList(before, before + 6);
		assertEquals(List.of("af_level_achieved {af_level=3}", "af_purchase {af_content_id=gem_100, af_revenue=120}",
				"af_complete_registration {}", "af_tutorial_completion {af_content_id=2}", "tutorial_start {}", "tutorial_end {}"), logged);
	}
}

/*
 * Stand-in for the game's native engine, libAndroidAppCpp, which is not in this repository and is
 * not rebuilt. Under Robolectric, System.loadLibrary is a no-op for the app's instrumented classes,
 * and the shadows below (registered in robolectric.properties) take each of their native calls:
 * every call is recorded with its arguments, in order, for a run or a test to read, and the engine
 * answers where the Java side needs a value. Nothing is drawn or computed.
 */
package engine;

import android.app.Activity;

import com.android.app.AppAdfurikun;
import com.android.app.AppIntent;
import com.android.app.AppJni;
import com.android.app.AppWebView;
import com.android.app.billing.InAppBilling;
import com.android.app.system.ImeAlertDialog;
import com.android.aql.Graphics;
import com.android.aql.InputOutputDevices;
import com.android.aql.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.Fenrano.OMFI.AndriodAppActivity;

public final class Engine {
	public static final String USER_AGENT = "OMFI/1.0 (Android)";

	private static final List<String> calls_ = new ArrayList<String>();
	private static final Map<String, String> urlReplacements_ = new ConcurrentHashMap<String, String>();
	private static volatile boolean backKeyAnswer_ = false;

	private Engine() {
	}

	/** Records one native call as "name(arg, arg, ...)"; an activity argument by its class name. */
	public static void record(String name, Object... args) {
		StringBuilder call = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			Object arg = (args[i] instanceof Activity) ? args[i].getClass().getSimpleName() : args[i];
			call.append(i == 0 ? "" : ", ").append(arg);
		}
		synchronized (calls_) {
			calls_.add(call.append(')').toString());
		}
	}

	/** Every call recorded since the last reset, in order. */
	public static List<String> calls() {
		synchronized (calls_) {
			return new ArrayList<String>(calls_);
		}
	}

	/** Clears the calls and puts the answers back to their defaults. */
	public static void reset() {
		synchronized (calls_) {
			calls_.clear();
		}
		backKeyAnswer_ = false;
		urlReplacements_.clear();
	}

	/** What onBackKeyDown answers: true when the engine uses the key. */
	public static void setBackKeyAnswer(boolean answer) {
		backKeyAnswer_ = answer;
	}

	/** What overrideUrl answers for this URL; any other URL comes back unchanged. */
	public static void replaceUrl(String url, String replacement) {
		urlReplacements_.put(url, replacement);
	}

	@Implements(AppJni.class)
	public static class AppJniShadow {
		@Implementation
		protected static void OpenGLTestInit() {
			record("OpenGLTestInit");
		}

		@Implementation
		protected static void OpenGLTestSetup(Activity activity, int width, int height) {
			record("OpenGLTestSetup", activity, width, height);
		}

		@Implementation
		protected static void OpenGLTestSetupTest() {
			record("OpenGLTestSetupTest");
		}

		@Implementation
		protected static void OpenGLTestViewUpdate() {
			record("OpenGLTestViewUpdate");
		}

		@Implementation
		protected static void OpenGLTestExit() {
			record("OpenGLTestExit");
		}

		@Implementation
		protected static void imeStarted(String text) {
			record("imeStarted", text);
		}

		@Implementation
		protected static void imeFinished(String text) {
			record("imeFinished", text);
		}
	}

	@Implements(Graphics.class)
	public static class GraphicsShadow {
		@Implementation
		protected static void renderEnable() {
			record("renderEnable");
		}

		@Implementation
		protected static void renderDisenable() {
			record("renderDisenable");
		}
	}

	@Implements(InputOutputDevices.class)
	public static class InputOutputDevicesShadow {
		@Implementation
		protected static void onTouchEvent(int pointerId, int action, int flags, int x, int y) {
			record("onTouchEvent", pointerId, action, flags, x, y);
		}

		@Implementation
		protected static boolean onBackKeyDown() {
			record("onBackKeyDown");
			return backKeyAnswer_;
		}
	}

	@Implements(AppIntent.class)
	public static class AppIntentShadow {
		@Implementation
		protected static void receiveMispIntent(String id, String accessToken, String idToken) {
			record("receiveMispIntent", id, accessToken, idToken);
		}
	}

	/** The activity's shadow keeps Robolectric's own activity shadow working. */
	@Implements(AndriodAppActivity.class)
	public static class AndriodAppActivityShadow extends ShadowActivity {
		@Implementation
		protected void openPreUrl() {
			record("openPreUrl", AppIntent.jizenStUrl);
		}
	}

	@Implements(AppAdfurikun.class)
	public static class AppAdfurikunShadow {
		@Implementation
		protected void rewardCloseCallback(boolean isComplete) {
			record("rewardCloseCallback", isComplete);
		}
	}

	@Implements(AppWebView.class)
	public static class AppWebViewShadow {
		@Implementation
		protected void loadFinish(boolean isLoadError) {
			record("loadFinish", isLoadError);
		}

		@Implementation
		protected void nativeCall(String nativeData) {
			record("nativeCall", nativeData);
		}

		@Implementation
		protected String overrideUrl(String url) {
			record("overrideUrl", url);
			return urlReplacements_.getOrDefault(url, url);
		}

		@Implementation
		protected String getUserAgent() {
			record("getUserAgent");
			return USER_AGENT;
		}
	}

	@Implements(InAppBilling.class)
	public static class InAppBillingShadow {
		@Implementation
		protected static void buyBeforeConsume(int status, String id, String signature, String data) {
			record("buyBeforeConsume", status, id, signature, data);
		}

		@Implementation
		protected static void consumeResult(int status, String id, String signature, String data) {
			record("consumeResult", status, id, signature, data);
		}
	}

	@Implements(ImeAlertDialog.class)
	public static class ImeAlertDialogShadow {
		@Implementation
		protected static void imeFinished(String message, boolean isCanceled) {
			record("imeFinished", message, isCanceled);
		}
	}

	@Implements(Network.class)
	public static class NetworkShadow {
		@Implementation
		protected static void httpSetContentLength(int size) {
			record("httpSetContentLength", size);
		}

		/** The chunk is recorded as its bytes in ISO-8859-1, one char a byte. */
		@Implementation
		protected static void httpSetReceiveData(byte[] buffer, int bytes) {
			record("httpSetReceiveData", new String(buffer, 0, bytes, StandardCharsets.ISO_8859_1), bytes);
		}

		@Implementation
		protected static void httpThreadEntry() {
			record("httpThreadEntry");
		}
	}
}

/*
 * Robolectric tests for AppWebView: its place in the content view, page loading, rect, visibility
 * and cache settings, page-finish reports and URL routing by scheme. setUp builds the activity,
 * creates the wrapper and drains the looper, because the view is made by posted work, and then
 * reads the view back through reflection. Most setters post their work too, so each group of calls
 * is followed by idle before the checks.
 */
package com.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import engine.Engine;

import java.util.List;

import jp.Fenrano.OMFI.AndriodAppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppWebViewTest {
	private AndriodAppActivity activity_;
	private AppWebView web_;
	private WebView view_;

	@Before
	public void setUp() {
		activity_ = Robolectric.buildActivity(AndriodAppActivity.class).setup().get();
		web_ = new AppWebView();
		idle();
		Engine.reset();
		view_ = ReflectionHelpers.getField(web_, "webView_");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void laysOutLoadsAndControlsTheView() {
		ViewGroup layout = (ViewGroup)view_.getParent();
		// The web view sits in a layout of its own that fills the height of the activity's content
		// view.
		assertSame(activity_.findViewById(android.R.id.content), layout.getParent());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layout.getLayoutParams().height);
		// The user agent is set to the engine's string exactly.
		assertEquals(Engine.USER_AGENT, view_.getSettings().getUserAgentString());
		ShadowWebView shadow = shadowOf(view_);

		web_.loadUrl("https://example.com/a");
		idle();
		assertEquals("https://example.com/a", shadow.getLastLoadedUrl());
		web_.loadHtmlString("<p>hi</p>", "https://example.com/");
		idle();
		// loadHtmlString is carried out by loadDataWithBaseURL, using the given base.
		assertEquals("<p>hi</p>", shadow.getLastLoadDataWithBaseURL().data);

		web_.setRect(10, 20, 300, 200);
		web_.setVisible(false);
		web_.setUseCache(false);
		web_.clearCache(true);
		idle();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view_.getLayoutParams();
		assertEquals(List.of(10, 20, 300, 200), List.of(params.leftMargin, params.topMargin, params.width, params.height));
		assertEquals(View.GONE, view_.getVisibility());
		// setUseCache(false) maps to LOAD_NO_CACHE, and true maps back to LOAD_DEFAULT.
		assertEquals(WebSettings.LOAD_NO_CACHE, view_.getSettings().getCacheMode());
		assertTrue(shadow.wasClearCacheCalled());
		web_.setVisible(true);
		web_.setUseCache(true);
		idle();
		assertEquals(View.VISIBLE, view_.getVisibility());
		assertEquals(WebSettings.LOAD_DEFAULT, view_.getSettings().getCacheMode());

		web_.destroy();
		idle();
		assertNull(view_.getParent());
		// destroy detaches the view and nulls the field, so the wrapper holds no view afterwards.
		assertNull(ReflectionHelpers.getField(web_, "webView_"));
	}

	@Test
	public void reportsPageFinishWithTheErrorFlag() {
		WebViewClient client = shadowOf(view_).getWebViewClient();
		// The error sets a flag that is reported on the next page finish, so this finish reports
		// true.
		client.onReceivedError(view_, -2, "no host", "https://x");
		client.onPageFinished(view_, "https://x");
		// A new loadUrl clears the flag without needing the looper, so the next finish reports
		// false.
		web_.loadUrl("https://y");
		client.onPageFinished(view_, "https://y");
		assertEquals(List.of("loadFinish(true)", "loadFinish(false)"), Engine.calls());
	}

	@Test
	public void routesLinksByScheme() {
		WebViewClient client = shadowOf(view_).getWebViewClient();
		for (String url : new String[] {"http://a", "https://a", "file:///a", "javascript:void(0)"}) {
			// Web, file and javascript URLs are left to the WebView, so each returns false.
			assertFalse(url, client.shouldOverrideUrlLoading(view_, url));
		}
		// When the engine maps a URL to another, the new one is loaded in its place and the
		// default load is stopped.
		Engine.replaceUrl("https://old", "https://new");
		assertTrue(client.shouldOverrideUrlLoading(view_, "https://old"));
		assertEquals("https://new", shadowOf(view_).getLastLoadedUrl());

		Engine.reset();
		assertTrue(client.shouldOverrideUrlLoading(view_, "native:abc?x=1"));
		// For the native scheme, the engine first gets the whole URL and then the part after the
		// colon.
		assertEquals(List.of("overrideUrl(native:abc?x=1)", "nativeCall(abc?x=1)"), Engine.calls());

		assertTrue(client.shouldOverrideUrlLoading(view_, "omfi:OpenBrowser/example.com"));
		Intent browser = shadowOf(activity_.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The text after OpenBrowser/ gets an http prefix and is opened by an outside app through
		// ACTION_VIEW.
		assertEquals("http://example.com", browser.getDataString());
		assertTrue(client.shouldOverrideUrlLoading(view_, "market://details?id=x"));
		assertEquals("market://details?id=x", shadowOf(activity_.getApplication()).getNextStartedActivity().getDataString());
		// checkActivities(true) makes starts with no handling app fail; an unknown scheme still
		// returns true.
		shadowOf(activity_.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(view_, "nosuchapp://x"));
	}
}

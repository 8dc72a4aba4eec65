/*
 * Wraps one Android WebView for native code, which reaches it through these public methods and
 * answers through the native methods loadFinish, nativeCall, overrideUrl and getUserAgent. setup
 * must store the activity before any instance is built, since every method works through it. The
 * view is created, and every later change is made, inside runnables passed to runOnUiThread, so
 * each runnable checks that webView_ exists. Each link the page follows passes through
 * shouldOverrideUrlLoading, which lets native code rewrite the URL and sends its own schemes to
 * native code or to other apps. isLoadError_ collects error callbacks between a load call and the
 * finished page, then goes to native code with loadFinish.
 */
package com.android.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Webビューを制御する
 * 主な機能
 * ・URLロード
 */
public class AppWebView {
	/**
	 * Shared by every instance. The constructor and destroy do nothing while it is null, but the
	 * other public methods use it without a check, so setup has to run first.
	 */
	private static Activity activity_  = null;			// アクティビティー
	/**
	 * Null until the constructor's runnable has run on the UI thread, and null again after
	 * destroy, so later calls on this instance do nothing.
	 */
	private WebView webView_;							// Webビュー
	private FrameLayout layout_;
	/**
	 * The load methods reset it on the calling thread, and the error callbacks set it on the UI
	 * thread. onPageFinished passes it to native code.
	 */
	private boolean isLoadError_;						// ロードエラーが発生したらtrue
	
	/**
	 * コンストラクタ
	 */
	AppWebView() {
		
		// ----------------------------------------------------------
		// UIスレッドで下記処理を行う
		if (null != activity_) {
			// runOnUiThread runs at once on the UI thread and is posted from any other thread, so
			// webView_ and layout_ may still be null when the constructor returns.
			activity_.runOnUiThread(new Runnable() {
				public void run() {
					// Webビューの作成
					webView_ = new WebView(activity_);
					// The view must be able to take focus so that setVisible can hand it keyboard
					// focus.
					webView_.setFocusable(true);
					webView_.setFocusableInTouchMode(true);
					
					// layout_ is set only here, so each new AppWebView adds its own full-screen
					// FrameLayout to the activity. destroy() removes it again.
					if (layout_ == null) {
						layout_ = new FrameLayout(activity_);
						activity_.addContentView(layout_, new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
						layout_.setFocusable(true);
						layout_.setFocusableInTouchMode(true);
					}
					// Starts at the full size of the layout. setRect replaces these parameters
					// later.
					layout_.addView(webView_, new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT,
							Gravity.NO_GRAVITY));
					
					// クライアントをこのアプリに変更
					webView_.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageFinished(WebView view, String url) {
							// Reports the flag gathered since the last load, so a page that hit an
							// error still ends here with true.
							loadFinish(isLoadError_);
							Log.d("aql_debug", "webview onPageFinished");
						}
						
						@Override
						public void onReceivedError(WebView view, int errorCode,
								String description, String failingUrl) {
							// Only marks the error. onPageFinished reports it to native code.
							isLoadError_ = true;
							Log.d("aql_debug", "webview onReceivedError");
						}
						
						@Override
						public void onReceivedSslError(WebView view,
								SslErrorHandler handler, SslError e) {
							// cancel stops the load instead of going on despite the certificate
							// error, so the page counts as failed.
							handler.cancel();
							isLoadError_ = true;
							Log.d("aql_debug", "webview onReceivedSslError(SSL Error):" + e.toString());
						}
						
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							// Returning true tells the WebView not to load the URL itself.
							// Returning false lets it load the URL as usual.
							boolean res = false;
							String orgUrl = url;
							// Native code may return a different URL. When it returns the same
							// string, the scheme checks below decide what happens.
							url = overrideUrl(url);
							// A rewritten URL with a web, file or javascript scheme is loaded at
							// once. A rewritten URL with any other scheme falls through to the
							// branches below with the new value; for example, a rewrite to
							// native:x calls nativeCall with x.
							if (orgUrl.equals(url) == false &&
								(url.startsWith("http://") ||
								 url.startsWith("https://") ||
								 url.startsWith("file://") ||
								 url.startsWith("javascript:")))
							{
								// コールバック側でURLが置き換えられた場合、
								// 置き換えた後のURLを再度読み込む。
								view.loadUrl(url);
								res = true;
							}
							else if (url.startsWith("http://") ||
								 url.startsWith("https://") ||
								 url.startsWith("file://") ||
								 url.startsWith("javascript:"))
							{
								// 通常動作
								res = false;
							}
							else if (url.startsWith("native:")) {
								// Native直接コールバック
								String nativeData = url.substring("native:".length());
								// Passes only the text after the prefix, so native:a=1 becomes
								// a=1.
								nativeCall(nativeData);	// JNI側のnativeCallを呼び出し
								res = true;
							}
							else if (url.startsWith("omfi:OpenBrowser/")) {
								// 外部ブラウザで開く
								String openUrl = url.substring("omfi:OpenBrowser/".length());
								if (!openUrl.startsWith("http://") && !openUrl.startsWith("https://")) {
									openUrl = "http://" + openUrl;
								}
								Intent intent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse(openUrl));
								view.getContext().startActivity(intent);
								res = true;
							}
							else {
								// 未知のスキーム（対応する他のアプリに任せる）
								Intent intent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse(url));
								// No installed app may handle the scheme; the link is then dropped.
								try {
									view.getContext().startActivity(intent);
								} catch (ActivityNotFoundException e) {
									Log.d("aql_debug", "webview no activity for " + url);
								}
								// Returns true even when no app took the intent, so the WebView
								// never tries to load the unknown scheme itself.
								res = true;
							}
							return res;
						}
					});
					
					// The settings are applied inside the same runnable, before any load can be
					// posted.
					WebSettings settings = webView_.getSettings();
					// ズーム機能
					settings.setSupportZoom(false);
					// JavaScriptの有効化
					settings.setJavaScriptEnabled(true);
					// 画面幅に合わせて表示
					settings.setUseWideViewPort(true);
					// Used with the wide viewport, this zooms the page out so that its whole width
					// fits the view.
					settings.setLoadWithOverviewMode(true);
					settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
					
					// UserAgentはネイティブ側から取得する
					String userAgent = getUserAgent();
					// getUserAgent is a native call, so native code gets this call on the UI
					// thread while the view is being built.
					settings.setUserAgentString(userAgent);
				}
			});
		}
	}
	
	/**
	 * セットアップ
	 * @param activity アクティビティー
	 */
	public static void setup(Activity activity) {
		// Instances built before this call get no view and stay inert.
		activity_ = activity;
	}
	
	/**
	 * キャッシュを削除する。
	 * @param includeDiskFiles ディスク上のキャッシュファイルも削除
	 */
	public void clearCache(final boolean includeDiskFiles) {
		// Clears the cache, the back/forward history and any find-in-page highlights together, on
		// the UI thread.
		activity_.runOnUiThread(new Runnable() {
			public void run() {
				if (webView_ != null) {
					// キャッシュを削除
					webView_.clearCache(includeDiskFiles);
					// 履歴の削除
					webView_.clearHistory();
					// 検索パターンの削除
					webView_.clearMatches();
				}
			}
		});
	}
	
	/**
	 * このWebViewを解放する。
	 */
	public void destroy() {
		if (null != activity_) {
			activity_.runOnUiThread(new Runnable() {
				public void run() {
					if (webView_ != null) {
						// Takes the view out of the layout and then removes this instance's layout
						// from the activity. After that it removes the clients, so no callbacks
						// reach native code once the view is destroyed.
						layout_.removeView(webView_);
						((ViewGroup)layout_.getParent()).removeView(layout_);
						webView_.setWebChromeClient(null);
						webView_.setWebViewClient(null);
						webView_.destroy();
						webView_ = null;
					}
				}
			});
		}
	}
	
	/**
	 * ロード処理の後、自動的に呼ばれる
	 * JNIのloadFinishを呼び出し。
	 * @param isLoadError ロードエラーが発生したらtrue
	 */
	public native void loadFinish(boolean isLoadError);
	
	/**
	 * 指定したHTML文字列を読み込み
	 * @param htmlString 読み込むHTML文字列
	 * @param baseURL ベースURL
	 */
	public void loadHtmlString(final String htmlString, final String baseURL) {
		// Reset on the caller's thread before the load is posted, so an error from an earlier page
		// is not reported for this one.
		isLoadError_ = false;
		activity_.runOnUiThread(new Runnable() {
			public void run() {
				if (webView_ != null) {
					// The base URL resolves relative links in the HTML. The history URL is null.
					webView_.loadDataWithBaseURL(baseURL, htmlString, "text/html", "utf-8", null);
				}
			}
		});
	}
	
	/**
	 * 指定したURLを読み込み
	 * @param url 読み込みURL文字列
	 */
	public void loadUrl(final String url) {
		isLoadError_ = false;
		activity_.runOnUiThread(new Runnable() {
			public void run() {
				if (webView_ != null) {
					webView_.loadUrl(url);
				}
			}
		});
	}
	
	/**
	 * URLコールバック設定される。
	 * JNIのnativeCallを呼び出し。
	 * @param nativeData URLたる文字列が設定される。(native:の直後から)
	 */
	public native void nativeCall(String nativeData);
	
	/**
	 * URLコールバック設定される。
	 * JNIのoverrideUrlを呼び出し。
	 * @param url 遷移先URL
	 * @return 変更後文字列
	 */
	public native String overrideUrl(String url);
	
	/**
	 * UserAgent文字列をネイティブ側から取得する
	 */
	public native String getUserAgent();
	
	/**
	 * 矩形を変更する。
	 * @param x 左端
	 * @param y 上端
	 * @param width 幅
	 * @param height 高さ
	 */
	public void setRect(final int x, final int y, final int width, final int height) {
		if (null != activity_) {
			// Built on the calling thread and applied on the UI thread. setRect(10, 20, 300, 400)
			// gives a 300x400 view whose top-left corner sits 10 px right and 20 px down in the
			// layout.
			final FrameLayout.LayoutParams params =
					new FrameLayout.LayoutParams(width, height, Gravity.NO_GRAVITY);
			params.setMargins(x, y, 0, 0);
			activity_.runOnUiThread(new Runnable() {
				public void run() {
					if (webView_ != null) {
						webView_.setLayoutParams(params);
					}
				}
			});
		}
	}
	
	/**
	 * キャッシュ使用の設定。
	 * @param useCache キャッシュを使用
	 */
	public void setUseCache(final boolean useCache) {
		activity_.runOnUiThread(new Runnable() {
			public void run() {
				if (webView_ != null) {
					WebSettings settings = webView_.getSettings();
					// LOAD_DEFAULT lets the WebView use its cache by the usual rules.
					// LOAD_NO_CACHE fetches every resource from the network.
					if (useCache) {
						settings.setCacheMode(WebSettings.LOAD_DEFAULT);
					}
					else {
						settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
					}
				}
			}
		});
	}
	
	/**
	 * 表示状態変更。
	 * @param visible 表示を許可
	 */
	public void setVisible(final boolean visible) {
		activity_.runOnUiThread(new Runnable() {
			public void run() {
				if (webView_ != null) {
					if (visible) {
						// 可視化
						webView_.setVisibility(View.VISIBLE);
						// Focuses the layout first and then the WebView, so the view that was just
						// shown ends up with the focus.
						layout_.requestFocus();
						webView_.requestFocus();		// フォーカスを当てる
					}
					else {
						// 不可視化
						webView_.setVisibility(View.GONE);
					}
				}
			}
		});
	}
}

/*
 * Bridges the native app library, loaded in the static block, and the Android UI. setupLayout must
 * run first: it stores the activity and builds the root FrameLayout that hosts the GL view, the
 * banner row and, later, the text-input overlay. Static methods ending in MainThread let callers
 * on other threads post input-overlay and tracking work to the UI thread and return at once. The
 * instance methods drive the native renderer in order: initialize, resized (which runs setup
 * once), render on each frame, and destroy. abortWithMessage shows a blocking dialog and raises a
 * flag that isAbort reports.
 */
package com.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.app.billing.InAppBilling;
import com.android.app.system.AndroidDevice;
import com.android.app.system.ImeAlertDialog;
import com.android.app.system.SoftKeyLayout;
import com.android.aql.Loader;
import com.android.aql.MsgDialog;

import java.nio.charset.Charset;

public class AndroidApp {
    /**
     * Log tag shared by every log call in this class.
     */
    private static String TAG = "AndroidApp";

    // 共有するクラスインスタンスなど
    public AndroidDevice device = new AndroidDevice();

    /**
     * Assigned only in setupLayout, so every static method that uses it needs setupLayout to have
     * run first.
     */
    public static Activity activity_ = null;
    public static FrameLayout frameLayout_ = null;
	/**
	 * Non-null only while the input overlay is open; processImeClose nulls it together with
	 * softKeyLayout_.
	 */
	public static AppCompatEditText editText_ = null;
	/**
	 * Read by the overlay's measure listener, which subtracts the edit field's height from the
	 * measured height.
	 */
	public static LinearLayoutCompat.LayoutParams editTextLayoutParams_ = null;
    /**
     * Null means no input overlay is open, and processImeClose uses that to return early.
     */
    public static SoftKeyLayout softKeyLayout_ = null;
	public static AppCompatButton editButton_ = null;
    /**
     * Layout params of the overlay inside frameLayout_; the measure listener rewrites their
     * topMargin.
     */
    public static FrameLayout.LayoutParams keyBoardLayoutParams_ = null;
    /**
     * The four pre/mig values are plain holders written by the setters, read by the getters and
     * cleared together by deletePreData.
     */
    private static String preId_ = null;
    private static String preAccess_ = null;
    private static String migId_ = null;
    private static String migAccess_ = null;
    
    // レンダリング初期化フラグ
    public int  surface_width_ = 0;
    /**
     * Read by setup and passed to the native setup call; the caller must set them before resized
     * triggers setup.
     */
    public int  surface_height_ = 0;
    /**
     * Set by setup and cleared by destroy, so resized calls setup only once per render lifecycle.
     */
    public boolean renderInitFlags_ = false;

    // フラグなど
    public int flags_ = 0;
    /**
     * Bit 2, value 4, in flags_; abortWithMessage sets it and isAbort tests it.
     */
    public static final int GLAPP_FLAG_ABORT = (1<<2);

    // バナー表示用レイアウト
    public static LinearLayout bannerLayout_ = null;

    // ネイティブライブラリのロード
    static {
        // Runs when the class is first initialized, so the native library is loaded before any
        // instance exists.
        System.loadLibrary("AndroidAppCpp");
    }

    /**
     * device.context must be an Activity, because it is cast to one both to post the dialog and to
     * finish.
     */
    public static void abortWithMessage(final AndroidApp app, final String message) {

        final AndroidDevice device = app.device;
        final Runnable abortRunnable = new Runnable() {
            @Override
            public void run() 
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(device.context);
                builder.setTitle("処理を中断します");
                builder.setMessage(message);
                // With cancel disabled, only the OK button closes the dialog, and it finishes the
                // activity.
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity)device.context).finish();                                    
                    }
                });
                
                builder.show();
            }   
        };
        ((Activity)device.context).runOnUiThread(abortRunnable);
        // Set on the calling thread right away, so isAbort returns true even before the posted
        // dialog has appeared.
        app.flags_ |= GLAPP_FLAG_ABORT;
    }

    /**
     * Resets the intent state held in AppIntent's static fields.
     */
    public static void deleteIntent(){
    	AppIntent.newIntentFlag = false;
    	AppIntent.jizenStUrl = "";
    }

    public static void deletePreData(){
    	preId_ = null;
        preAccess_ = null;
        migId_ = null;
        migAccess_ = null;
    }

    public static String getMigAccess() {
		return migAccess_;
	}

	public static String getMigId() {
		return migId_;
	}

	public static String getPreAccess() {
		return preAccess_;
	}

	public static String getPreId() {
		return preId_;
	}
    
	/**
	 * Both the Enter key and the OK button call this; the early return makes any later call
	 * harmless once the overlay is gone.
	 */
	public static void processImeClose(final boolean isSetText) {
		if (softKeyLayout_ == null)
		{
			return;
		}

		Log.i(TAG, String.format("AndroidApp::processImeClose()  start..."));
		if (isSetText) {
			// The text has to be read here, before editText_ is nulled below.
			AppJni.imeFinished(editText_.getText().toString());
		}
		InputMethodManager inputMethodManager = (InputMethodManager)activity_.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(frameLayout_.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		// Focus goes back to the root frame before the overlay that holds the focused edit field
		// is removed.
		frameLayout_.requestFocus();
		frameLayout_.removeView(softKeyLayout_);
		softKeyLayout_ = null;
		editText_ = null;
		Log.i(TAG, String.format("AndroidApp::processImeClose()  finish..."));
	}

	/**
	 * Posts the close to the UI thread, where the view changes in processImeClose must happen.
	 */
	public static void processImeCloseOnMainThread(final boolean isSetText) { activity_.runOnUiThread(new Runnable() { @Override public void run() { processImeClose(isSetText); }}); }

	/**
	 * Returns 0 as soon as the open is posted, before the overlay exists, so the value never
	 * reports whether the open worked.
	 */
	public static int processImeOnMainThread(final int type, final int maxLength, final byte[] initialTextBytes, final int x, final int y, final int width, final int height) { activity_.runOnUiThread(new Runnable() { @Override public void run() { processImeOpen(type, maxLength, initialTextBytes, x, y, width, height); }}); return 0; }

	/**
	 * Must run on the UI thread. It decodes the initial text as UTF-8 and builds one horizontal
	 * row, the edit field plus an OK button, inside a SoftKeyLayout added to the root frame. It
	 * shows the soft keyboard and then tells the native side the IME started, passing the initial
	 * text.
	 */
	public static void processImeOpen(int type, int maxLength, byte[] initialTextBytes, int x, int y, int width, int height) {
		Log.i(TAG, String.format("AndroidApp::processImeOpen()  start..."));
		// 文字列
		String initialText = new String(initialTextBytes, Charset.forName("UTF-8"));
		// 入力部分
		editText_ = new AppCompatEditText(activity_);
		editText_.setTextColor(Color.BLACK);
		editText_.setText(initialText, TextView.BufferType.NORMAL);
		// The filter is installed after setText, so it limits later edits only; an initial text
		// longer than maxLength is kept as given.
		InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(maxLength)};
		editText_.setFilters(filters);
		editText_.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean ret = false;
				// Only the key-down of Enter commits and closes; returning true consumes it, and
				// every other key passes through.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					processImeClose(true);
					ret = true;
				}
				return ret;
			}
		});
		// Type 2: number
		if(type == 2){
			editText_.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		// 確定ボタン
		editButton_ = new AppCompatButton(activity_);
		editButton_.setText("OK");
		editButton_.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ processImeClose(true); }});
		// キーボード部分
		softKeyLayout_ = new SoftKeyLayout(activity_, frameLayout_);
		softKeyLayout_.setBackgroundColor(Color.WHITE);
		softKeyLayout_.setOrientation(LinearLayout.HORIZONTAL);
		softKeyLayout_.setGravity(Gravity.CENTER);
		// キーボードのサイズが変わった時に位置補正
		softKeyLayout_.setListener(new SoftKeyLayout.OnMeasureChangeListener() {
			public void onMeasureChange(int height) {
				// The listener can fire after processImeClose has nulled softKeyLayout_, and
				// before the first open keyBoardLayoutParams_ is still null.
				if ((keyBoardLayoutParams_ != null) && (softKeyLayout_ != null))
				{
					// Example: a reported height of 1200 with an edit height of 100 gives
					// topMargin 1100, so the row's top sits one edit-field height above the
					// reported height.
					keyBoardLayoutParams_.topMargin = height - editTextLayoutParams_.height;
					softKeyLayout_.setLayoutParams(keyBoardLayoutParams_);
				}
			}
		});
		// 配置
		editTextLayoutParams_ = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
		// width and height are pixel sizes for the edit field; the OK button wraps its content.
		editTextLayoutParams_.width = width;
		editTextLayoutParams_.height = height;
		softKeyLayout_.addView(editText_, editTextLayoutParams_);
		softKeyLayout_.addView(editButton_, new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
		// Full width with wrapped height; topMargin starts at 0 until the measure listener sets
		// it.
		keyBoardLayoutParams_ = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		frameLayout_.addView(softKeyLayout_, keyBoardLayoutParams_);
		// イベント発生
		editText_.requestFocus();
		Log.i(TAG, String.format("AndroidApp::processImeOpen()  show keyboard..."));
        InputMethodManager inputMethodManager = (InputMethodManager)activity_.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT asks for the keyboard without forcing it; the edit field already has focus
		// from the line above.
		inputMethodManager.showSoftInput(editText_, InputMethodManager.SHOW_IMPLICIT);
		AppJni.imeStarted(editText_.getText().toString());
		Log.i(TAG, String.format("AndroidApp::processImeOpen()  finish..."));
	}

    /**
     * Any exception from startActivity, such as no activity handling the intent, is logged without
     * its details and swallowed.
     */
    public static void processIntent(Intent intent) {
        Log.i(TAG, String.format("AndroidApp::processIntent()  start..."));
        try {
            activity_.startActivity(intent);
        } catch (Exception e) {
            Log.i(TAG, String.format("AndroidApp::processIntent()  catch..."));
        }
        Log.i(TAG, String.format("AndroidApp::processIntent()  finish..."));
    }

	// AppsFlyer
	public static int processLevelAchievedAppsFlyerMainThread(final int level) {
		// Each tracking wrapper follows the same pattern: it posts the call, with activity_ where
		// needed, to the UI thread and returns 0 at once.
		activity_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppAppsFlyer.processLevelAchievedMainThread(activity_, level);
			}
		});
		return 0;
	}

	public static int processPurchaseAppsFlyerMainThread(final String productId, final int price) {
		activity_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppAppsFlyer.processPurchaseMainThread(activity_, productId, price);
			}
		});
		return 0;
	}

	public static int processRegisterGUIDAppsFlyerMainThread() {
		activity_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppAppsFlyer.processRegisterGUIDMainThread();
			}
		});
		return 0;
	}

	public static int processTutorialCompletionAppsFlyerMainThread(final int step) {
		activity_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppAppsFlyer.processTutorialCompletionMainThread(activity_, step);
			}
		});
		return 0;
	}

	public static int processTutorialEndAppsFlyerMainThread() {
		activity_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppAppsFlyer.processTutorialEndMainThread(activity_);
			}
		});
		return 0;
	}

	public static int processTutorialStartAppsFlyerMainThread() {
		activity_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppAppsFlyer.processTutorialStartMainThread(activity_);
			}
		});
		return 0;
	}

    public static void setMigAccess(String migAccess) {
		migAccess_ = migAccess;
	}

	public static void setMigId(String migId) {
		migId_ = migId;
	}

	public static void setPreAccess(String preAccess) {
		preAccess_ = preAccess;
	}

	public static void setPreId(String preId) {
		preId_ = preId;
	}

    /**
     * Stores the activity as the device context and initializes the helper modules with it;
     * activity_ is not set here but in setupLayout.
     */
    public AndroidApp(Activity activity) {
        Log.i(TAG, String.format("AndroidApp::AndroidApp()  start..."));

        // Android 端末情報の取得
        device.context = activity;
        Log.i(TAG, String.format("AndroidApp::AndroidApp()  setAssetManager()"));
        activity.getAssets();

        // AQLの初期化
        Loader.setActivity(activity);
        MsgDialog.init(activity);
        InAppBilling.init(activity);
         
        AppAdfurikun.init(activity);

        AppDownload.init(activity);
         
        AppNotification.init(activity);

        AppScreenShot.setup(activity);

        AppShareSNS.setup(activity);

        AppWebView.setup(activity);

        ImeAlertDialog.init(activity);
    }

    /**
     * Clearing the flag lets the next resized run setup again.
     */
    public void destroy() {
    	AppJni.OpenGLTestExit();
    	renderInitFlags_ = false;
    }

    public void initialize() {
    	AppJni.OpenGLTestInit();
    }

    public boolean isAbort() {
        return (flags_ & GLAPP_FLAG_ABORT) != 0;
    }

    public void render() {
    	AppJni.OpenGLTestViewUpdate();
    }
    
    /**
     * Only the first resize after construction or destroy reaches native setup; later resizes are
     * logged and nothing else.
     */
    public void resized() {
        Log.i(TAG, "AndroidApp::resized()");
        if (!renderInitFlags_) {
            setup();
        }
    }

    /**
     * The flag is set between the two native calls, so it is already true when the second one
     * runs.
     */
    public void setup() {
    	AppJni.OpenGLTestSetup(activity_, surface_width_, surface_height_);
    	renderInitFlags_ = true;
    	AppJni.OpenGLTestSetupTest();
    }

    /**
     * GL view first, then the banner row: later FrameLayout children draw above earlier ones, so
     * the banner and the input overlay added later sit on top of the GL view.
     */
    public void setupLayout(Activity activity, View glView) {
        activity_ = activity;
        // frameLayoutを生成
        AndroidApp.frameLayout_ = new FrameLayout(activity_);
        // glsurfaceviewをフレームに追加する
        AndroidApp.frameLayout_.setId(1);
        AndroidApp.frameLayout_.addView(glView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // バナー生成
        bannerLayout_ = new LinearLayout(activity_);
        bannerLayout_.setOrientation(LinearLayout.VERTICAL);
        bannerLayout_.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL );
        FrameLayout.LayoutParams vl = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        // Pins the banner row to the top center of the frame.
        vl.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        AndroidApp.frameLayout_.addView( bannerLayout_, vl );
        // 設定
        activity.setContentView(frameLayout_);
    }
}

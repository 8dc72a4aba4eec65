/*
 * Hosts a SurfaceView drawn by a RenderThread built from an AndroidApp. It passes lifecycle calls
 * to that render thread and, when it exists, to the AppAdfurikun singleton, and sends back-key,
 * touch, billing-result and deep-link data to helper classes. Static fields keep the instance,
 * view, render thread and creation flag when the activity is recreated, so onCreate shuts down any
 * previous render thread before building a new one. Permission handling is polled: checkPermission
 * starts a request, onRequestPermissionsResult raises a flag, and isCheckPermissionEnd consumes
 * that flag once.
 */
package jp.Fenrano.OMFI;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.android.app.AndroidApp;
import com.android.app.AppAdfurikun;
import com.android.app.AppAppsFlyer;
import com.android.app.AppIntent;
import com.android.app.RenderThread;
import com.android.app.billing.InAppBilling;
import com.android.aql.InputOutputDevices;

public class AndriodAppActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	//オブジェクト
	private static String TAG = "Activity";

	/**
	 * Set in onCreate and returned by getInstance, so static callers reach the most recently
	 * created activity.
	 */
	private static AndriodAppActivity instance_ = null;	
	private static SurfaceView view_ = null;
	private static RenderThread renderThread_ = null;
	private static Handler guiThreadHandler;
	/**
	 * True from the end of onCreate until onDestroy; if it is still true when onCreate runs again,
	 * the old render thread is torn down first.
	 */
	private static boolean isCreated_ = false;
	private static int REQUEST_CODE = 1;

	/**
	 * Raised when a matching permission result arrives and cleared by the first
	 * isCheckPermissionEnd call that sees it.
	 */
	private static boolean checkPermissionEndFlag_ = false;
	
	//タッチ情報
	int pointerId1_ = -1;
	/**
	 * Ids of at most two tracked pointers, where -1 marks a free slot; a third simultaneous finger
	 * is not tracked.
	 */
	int pointerId2_ = -1;
	
	/**
	 * Called when the activity is first created. 
	 */
	@Override
	protected void onCreate(Bundle icicle) {

		instance_ = this;

		// Polls in 1 ms sleeps until the old thread reports deletion, so it has finished before a
		// new render thread is created and started on a new view.
		if (isCreated_) {
			//すでに作られていた場合はRenderThreadを破棄して全部再作成する
			Log.i(TAG, "    already created ...");
			renderThread_.onDestroy();
			while (!renderThread_.isDeleted()) {
				// スレッドが削除されるのを待つ
				try {
					Thread.sleep(1);
				} catch (Exception e) {}
			}

			renderThread_ = null;

			isCreated_ = false;
		}
		
		Log.i(TAG, "AndriodAppActivity::onCreate()");
		super.onCreate(icicle);
		
		// Created on the thread running onCreate, so it posts to that thread's looper.
		guiThreadHandler = new Handler();
		AndroidApp app = new AndroidApp(this);
		renderThread_ = new RenderThread(app);

		view_ = new SurfaceView(this);
		// The layout is set up with the view before the render thread is initialized with it and
		// started.
		app.setupLayout(this, view_);
		renderThread_.initialize(view_);
		renderThread_.start();
		isCreated_ = true;

		//AppsFlayer起動開始
		AppAppsFlyer.processStart(this);
	}
	
	@Override
	protected void onStart() {
		Log.i(TAG, "AndriodAppActivity::onStart()");
		super.onStart();

		if ( AppAdfurikun.getInstance() != null ) {
			AppAdfurikun.getInstance().onStart();
		}

		// The empty intent set afterwards has no data URI, so preregistrationTask ignores it on a
		// later onStart.
		Intent intent = getIntent();
		preregistrationTask(intent);
		// 起動Intentは一度だけ処理する
		setIntent(new Intent());
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "AndriodAppActivity::onStop()");
		super.onStop();

		if ( AppAdfurikun.getInstance() != null ) {
			AppAdfurikun.getInstance().onStop();
		}

	}

	@Override
	protected void onPause() {
		Log.i(TAG, "AndriodAppActivity::onPause()");
		super.onPause();

		// The render thread is paused on every pause and is also destroyed when the activity is
		// finishing.
		renderThread_.onPause();
		
		if (isFinishing()) {
			renderThread_.onDestroy();
		}

		if ( AppAdfurikun.getInstance() != null ) {
			AppAdfurikun.getInstance().onPause();
		}

	}
	
	@Override
	protected void onRestart() {
		Log.i(TAG, "AndriodAppActivity::onRestart()");
		super.onRestart();

		// The flag is raised by preregistrationTask for jizen_st links and cleared here, so
		// openPreUrl runs once per such link on the next restart.
		if ( AppIntent.newIntentFlag ) {
			AppIntent.newIntentFlag = false;
			openPreUrl();
		}
		

	}

	@Override
	protected void onResume() {
		Log.i(TAG, "AndriodAppActivity::onResume()");
		super.onResume();

		renderThread_.onResume();

		if ( AppAdfurikun.getInstance() != null ) {
			AppAdfurikun.getInstance().onResume();
		}


	}
	
	@Override
	protected void onDestroy() {
		Log.i(TAG, "AndriodAppActivity::onDestroy()");
		super.onDestroy();

		renderThread_.onDestroy();

		if ( AppAdfurikun.getInstance() != null ) {
			AppAdfurikun.getInstance().onDestroy();
		}

		isCreated_ = false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG, "AndriodAppActivity::onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent msg) {

		boolean ret;

		// If onBackKeyDown returns true, the key is reported as unhandled without reaching super;
		// otherwise default handling applies.
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			ret = InputOutputDevices.onBackKeyDown();
			if( ret ) {
				return false;
			}			
		}

		return super.onKeyDown(keyCode, msg);
	}

	/**
	 * Forwards each tracked pointer to InputOutputDevices.onTouchEvent with action 0 for down, 1
	 * for move, 2 for up and 3 for cancel, using coordinates truncated to int.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		
		int eventAction = event.getActionMasked();
		int pointerIndex = event.getActionIndex();
		int pointerId = event.getPointerId(pointerIndex);
		
		int ptrIndex;
		
		switch(eventAction) {

		case MotionEvent.ACTION_DOWN:
			// A first finger takes slot 1, or slot 2 if slot 1 is busy.
			if (pointerId1_ == -1) {
				pointerId1_ = pointerId;
				InputOutputDevices.onTouchEvent(pointerId1_, 0, 0, (int) event.getX(pointerIndex), (int) event.getY(pointerIndex));
			} else if (pointerId2_ == -1) {
				pointerId2_ = pointerId;
				InputOutputDevices.onTouchEvent(pointerId2_, 0, 0, (int) event.getX(pointerIndex), (int) event.getY(pointerIndex));
			}
			break;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Each slot whose id matches the lifted pointer sends an up event if the pointer is
			// still in the event, then is freed.
			if (pointerId1_ == pointerId) {
				ptrIndex = event.findPointerIndex(pointerId1_);
				if (ptrIndex != -1)
					InputOutputDevices.onTouchEvent(pointerId1_, 2, 0, (int) event.getX(ptrIndex), (int) event.getY(ptrIndex));
				pointerId1_ = -1;
			}
			if (pointerId2_ == pointerId) {
				ptrIndex = event.findPointerIndex(pointerId2_);
				if (ptrIndex != -1)
					InputOutputDevices.onTouchEvent(pointerId2_, 2, 0, (int) event.getX(ptrIndex), (int) event.getY(ptrIndex));
				pointerId2_ = -1;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (pointerId1_ != -1) {
				ptrIndex = event.findPointerIndex(pointerId1_);
				if (ptrIndex != -1) 
					InputOutputDevices.onTouchEvent(pointerId1_, 1, 0, (int) event.getX(ptrIndex), (int) event.getY(ptrIndex));
			}
			if (pointerId2_ != -1) {
				ptrIndex = event.findPointerIndex(pointerId2_);
				if (ptrIndex != -1)
					InputOutputDevices.onTouchEvent(pointerId2_, 1, 0, (int) event.getX(ptrIndex), (int) event.getY(ptrIndex));
			}
			break;
			
		// Cancel ends both slots, and a pointer missing from the event is reported at (0, 0).
		case MotionEvent.ACTION_CANCEL:
			if (pointerId1_ != -1) {
				ptrIndex = event.findPointerIndex(pointerId1_);
				if (ptrIndex != -1)
					InputOutputDevices.onTouchEvent(pointerId1_, 3, 0, (int) event.getX(ptrIndex), (int) event.getY(ptrIndex));
				else
					InputOutputDevices.onTouchEvent(pointerId1_, 3, 0, 0, 0);
				pointerId1_ = -1;
			}
			if (pointerId2_ != -1) {
				ptrIndex = event.findPointerIndex(pointerId2_);
				if (ptrIndex != -1)
					InputOutputDevices.onTouchEvent(pointerId2_, 3, 0, (int) event.getX(ptrIndex), (int) event.getY(ptrIndex));
				else
					InputOutputDevices.onTouchEvent(pointerId2_, 3, 0, 0, 0);
				pointerId2_ = -1;
			}
			break;
			
		case MotionEvent.ACTION_POINTER_DOWN:
			// An extra finger takes slot 2 first and uses slot 1 only when slot 2 is busy.
			if (pointerId2_ == -1) {
				pointerId2_ = pointerId;
				ptrIndex = event.findPointerIndex(pointerId2_);
				InputOutputDevices.onTouchEvent(pointerId2_, 0, 0, (int) event.getX(ptrIndex), (int) event.getY(ptrIndex));
			} else if (pointerId1_ == -1) {
				pointerId1_ = pointerId;
				ptrIndex = event.findPointerIndex(pointerId1_);
				InputOutputDevices.onTouchEvent(pointerId1_, 0, 0, (int) event.getX(ptrIndex), (int) event.getY(ptrIndex));
			}
			break;
		}
		
		// Keeps slot 1 filled before slot 2. For example, with slot 1 = 0 and slot 2 = 1, lifting
		// pointer 0 leaves slot 1 = 1 and slot 2 = -1.
		if (pointerId1_ == -1 && pointerId2_ != -1) {
			pointerId1_ = pointerId2_;
			pointerId2_ = -1;
		}

		// Runs for every touch event, whatever the action.
		AndroidApp.processImeClose(true);

		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 課金処理に結果を渡す
		InAppBilling.onActivityResultCall(requestCode, resultCode, data);
	}
	
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		Log.i(TAG, "AndriodAppActivity::onNewIntent()");

		Uri url = intent.getData();

		if (url != null) {

			String scheme = url.getScheme();
			String controller = url.getHost();

			if (scheme.equals("shimamatsu")) {
				if (controller.equals("misp")) {
					// マイグレ
					String id = url.getQueryParameter( "id" );
					String accessToken = url.getQueryParameter( "access_token" );
					String idToken = url.getQueryParameter( "id_token" );
					AppIntent.receiveMispIntent(id, accessToken, idToken);
				} else if (controller.equals("partytrack")) {
					try {
						String earlyId = url.getQueryParameter("id");
					} catch ( Exception e ) {

					}
				}

			}
			preregistrationTask(intent);
		}

		// 画面が再度開くのを待ってからネイティブに情報を渡す
	}
	
	/**
	 * System.exit ends the whole process, not only this activity.
	 */
	public void finishActivity() {
		Log.i(TAG, "AndriodAppActivity::finishActivity()");
		System.exit(0);
	}
	
	public static AndriodAppActivity getInstance() {
		Log.i(TAG, "AndriodAppActivity::getInstance()");
		return instance_;
	}
	
	public native void openPreUrl();

	public void preregistrationTask(Intent intent) {
		// 事前登録Intentを認識する
		if ( intent != null ) {
			Uri url = intent.getData();

			if (url != null) {

				String scheme = url.getScheme();
				String controller = url.getHost();
				String action = url.getLastPathSegment();

				Log.i(TAG, scheme + controller + action);
				Log.i(TAG, "shimamatsu");
				if (scheme.equals("shimamatsu")) {

					Log.i(TAG, "jizen_st");
					if ( controller.equals("jizen_st") ) {
						Log.i(TAG, "URL");
						AppIntent.newIntentFlag = true;
						AppIntent.jizenStUrl = url.toString();
					} else if ( controller.equals("jizen_ed") ) {
						// 事前マイグレ
						String preId = url.getQueryParameter( "pre_id_token" );
						AndroidApp.setPreId(preId);

						String preAccess = url.getQueryParameter( "pre_access_token" );
						AndroidApp.setPreAccess(preAccess);

						//id_tokenがあれば移行情報も設定する
						String migId = url.getQueryParameter( "id_token" );
						if ( migId != null ) {
							AndroidApp.setMigId(migId);

							String migAccess = url.getQueryParameter( "access_token" );
							AndroidApp.setMigAccess(migAccess);
						}
					}
				}
			}
		}
	}

    /**
     * Returns true only if the permission is already granted; otherwise it starts a request and
     * returns false. The outcome then arrives through onRequestPermissionsResult, which
     * isCheckPermissionEnd reports and isPermissionGranted re-reads.
     */
    public boolean checkPermission() {
		Log.i(TAG, "checkPermission");

		String[] permission = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
		boolean isEnableRequest = false;

		if ( ContextCompat.checkSelfPermission(this, permission[0]) != PackageManager.PERMISSION_GRANTED ) {
			ActivityCompat.requestPermissions(this, permission, REQUEST_CODE);
		} else {
			isEnableRequest = true;
		}

		return isEnableRequest;
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.i(TAG, "onRequestPermissionsResult");
		// Results for other request codes leave the flag unset.
		if ( requestCode != REQUEST_CODE ) {
			Log.i(TAG, "REQUEST_CODE ERROR");
			return;
		}

		checkPermissionEndFlag_ = true;
	}

	/**
	 * Returns true at most once per result, because it clears the flag.
	 */
	public boolean isCheckPermissionEnd() {
		Log.i(TAG, "isCheckPermissionEnd");
		boolean end = false;

		if ( checkPermissionEndFlag_ ) {
			checkPermissionEndFlag_ = false;
			end = true;
		}

		return end;
	}

	public boolean isPermissionGranted() {
		Log.i(TAG, "isPermissionGranted");

		String[] permission = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

		return ContextCompat.checkSelfPermission(this, permission[0]) == PackageManager.PERMISSION_GRANTED;
	}
}

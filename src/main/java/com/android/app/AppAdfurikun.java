/*
 * Wraps a reward-video ad and a native video ad behind a single instance created by init.
 * playReward checks that a video is ready, resets the result flags and starts playback; SDK
 * callbacks then update those flags, and onAdClose or onFailedPlaying report back to native code
 * through rewardCloseCallback. loadNative replaces the native video view inside a full-screen
 * overlay that is created once, and the load callbacks set flags that callers poll. The lifecycle
 * methods forward to the SDK objects, and removeFile recursively deletes a path under the app's
 * external files directory.
 */
package com.android.app;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieNativeAdView;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieNativeAdViewListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieReward;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieRewardListener;
import jp.tjkapp.adfurikunsdk.moviereward.MovieRewardData;

public class AppAdfurikun implements AdfurikunMovieRewardListener, AdfurikunMovieNativeAdViewListener {
    // adfurikunID
    private static final String ADFURIKUN_NATIVE_APPID = "YOUR_ADFURIKUN_NATIVE_APP_ID";
    private static final String ADFURIKUN_REWARD_APPID = "YOUR_ADFURIKUN_REWARD_APP_ID";

    /**
     * init can replace this, but it keeps the existing instance, whose reward object was built
     * with the activity that was current at its creation.
     */
    private static Activity activity_ = null;

    private static AppAdfurikun instance_ = null;
    private static int layoutId_ = 0;
    private static int viewId_ = 0;

    /**
     * Implemented on the native side; it receives true only if onFinishedPlaying ran during the
     * play that just closed.
     */
    public native void rewardCloseCallback(boolean isComplete);

    private AdfurikunMovieReward movieReward_ = null;
    private boolean isPlayingReward_ = false;
    private boolean isShowCompleteReward_ = false;
    private boolean isFailureReward_ = false;

    private AdfurikunMovieNativeAdView movieNative_ = null;
    private FrameLayout layout_ = null;
    /**
     * True from loadNative until either load callback arrives; the failure flag tells the two
     * outcomes apart.
     */
    private boolean isLoadingNativeMovie_ = false;
    private boolean isFailureNativeMovie_ = false;

    /**
     * Reads activity_, which is why init assigns it before constructing the instance.
     */
    private AppAdfurikun() {
        movieReward_ = new AdfurikunMovieReward(ADFURIKUN_REWARD_APPID, activity_);
        movieReward_.setAdfurikunMovieRewardListener(this);
    }

    /**
     * Drops only the reference; the reward object's own teardown goes through onDestroy.
     */
    public static void destroy() {
        instance_ = null;
    }

    public static AppAdfurikun getInstance() {
        return instance_;
    }

    public static void init(Activity activity) {
        activity_ = activity;
        if (instance_ == null) {
            instance_ = new AppAdfurikun();
        }
    }

    /**
     * Example: "cache/a.png" resolves to the external files directory plus "/cache/a.png". It
     * returns false if any deletion fails.
     */
    public static boolean removeFile (String filename) {
        String filePath = activity_.getExternalFilesDir(null).toString();
        String path = filePath+"/"+filename;
        return removeFileRecursive(new File(path));
    }

    /**
     * A missing file returns true. A directory's children are deleted first, because File.delete
     * cannot remove a non-empty directory, and the walk stops at the first child that fails.
     */
    private static boolean removeFileRecursive(File file) {
        boolean ret = true;
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File subfile : files) {
                    if (!removeFileRecursive(subfile)) {
                        return false;
                    }
                }
            }
                
            try
            {
                // Set to false first, so a SecurityException thrown by delete leaves the result
                // false.
                ret = false;
                ret = file.delete();
                // Tells the media scanner to rescan the path after the deletion.
                MediaScannerConnection.scanFile(activity_, new String[] { file.getPath() } , null, null);
            }
            catch (SecurityException e)
            {
            }
        }
        return ret;
    }
    
    // ネイティブ広告
    public void destroyNative() {
        // The null check runs inside the posted task, because the view is only created and cleared
        // on the UI thread.
        activity_.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(movieNative_ != null){
                    layout_.removeView(movieNative_);
                    movieNative_.remove();
                    movieNative_ = null;
                }
            }
        });
    }

    public boolean isFailureNativeMovie() {
        return isFailureNativeMovie_;
    }

    public boolean isFailureReward()
    {
        return isFailureReward_;
    }

    public boolean isLoadingNativeMovie() {
        return isLoadingNativeMovie_;
    }

    public boolean isPlayingReward()
    {
        return isPlayingReward_;
    }

    public boolean isPreparedReward()
    {
        return ((movieReward_ != null) && movieReward_.isPrepared());
    }

    public boolean isShowCompleteReward() {
        return isShowCompleteReward_;
    }

    public boolean loadNative(final int x, final int y, final int width, final int height) {
        destroyNative();
        // These flags change on the calling thread straight away, so pollers see loading before
        // the view even exists.
        isLoadingNativeMovie_ = true;
        isFailureNativeMovie_ = false;
        // Like destroyNative, posted to the UI thread, after the removal above.
        activity_.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The overlay is added over the content view once and reused by every later load.
                if (layout_ == null) {
                    layout_ = new FrameLayout(activity_);
                    activity_.addContentView(layout_, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                movieNative_ = new AdfurikunMovieNativeAdView(activity_, ADFURIKUN_NATIVE_APPID);
                movieNative_.setAdfurikunMovieNativeAdViewListener(AppAdfurikun.this);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.NO_GRAVITY);
                // x and y become the top and left margins, so x=20, y=40 puts the view's top-left
                // corner at (20, 40) within the overlay.
                params.setMargins(x, y, 0, 0);
                layout_.addView(movieNative_, params);
                movieNative_.load();
            }
        });
        return true;
    }

    // リワード
    @Override
    public void onAdClose(MovieRewardData data) {
        isPlayingReward_ = false;
        // onFinishedPlaying sets this flag, so the callback receives true only if the video
        // finished during this play.
        rewardCloseCallback(isShowCompleteReward_);
    }

    public void onDestroy() {
        movieReward_.onDestroy();
    }

    // リワード
    @Override
    public void onFailedPlaying(MovieRewardData data) {
        isFailureReward_ = true;
        // The callback fires only when a play is under way, so a failure outside a play just sets
        // the failure flag.
        if (isPlayingReward_) {
            isPlayingReward_ = false;
            rewardCloseCallback(false);
        }
    }  

    @Override
    public void onFinishedPlaying(MovieRewardData data) {
        isShowCompleteReward_ = true;
    }  

    // ネイティブ広告 
    @Override
    public void onNativeMovieAdViewLoadError(AdfurikunMovieError error, String appId) {
        isLoadingNativeMovie_ = false;
        isFailureNativeMovie_ = true;
        Log.d("aql_debug", "movie native error:" + error);
    }

    @Override
    public void onNativeMovieAdViewLoadFinish(String appId) {
        Log.d("aql_debug", "onNativeMovieAdViewLoadFinish(String appId) start");
        isLoadingNativeMovie_ = false;
        Log.d("aql_debug","onNativeMovieAdViewLoadFinish(String appId) end");
    }

    public void onPause() {
        movieReward_.onPause();
        if (movieNative_ != null) {
            movieNative_.onPause();
        }
    }

    @Override
    public void onPrepareSuccess() {
    }

    public void onResume() {
        movieReward_.onResume();
        if (movieNative_ != null) {
            movieNative_.onResume();
        }
    }

    public void onStart() {
        movieReward_.onStart();
    }

    @Override
    public void onStartPlaying(MovieRewardData data) {
    }

    public void onStop() {
        movieReward_.onStop();
    }

    /**
     * Resets both result flags on each call. If no video is prepared, it marks failure and returns
     * false without starting playback or calling rewardCloseCallback.
     */
    public boolean playReward()
    {
        boolean isPlay = true;
        isShowCompleteReward_ = false;
        isFailureReward_ = false;
        if (isPreparedReward()) {
            movieReward_.play();
            isPlayingReward_ = true;   
        } else {
            isFailureReward_ = true;
            isPlayingReward_ = false;
            isPlay = false;
        }
        return isPlay;
    }
}

/*
 * Shows a web page, whose address comes in the launching intent's "Url" extra, in a
 * portrait-locked screen built on the inherited web activity, with a draggable floating close
 * button on top. onCreate sets up the button and the fullscreen state before it starts the web
 * session and builds the views. Each configuration change removes the old button before building a
 * new one. The static isOpened flag is true from onCreate until onDestroy.
 */
package prod.apptest.com.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sonnyjack.widget.dragview.SonnyJackDragView;

import prod.apptest.com.R;

public class OpenWebActivity extends BaseVasSonicWebActivity {
    private final static String TAG = "OpenWebActivity";

    /**
     * Static, so it holds whatever the latest onCreate or onDestroy of any instance set.
     */
    public static boolean isOpened;
    private SonnyJackDragView mSonnyJackDragView;

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        isOpened = true;
        setCloseButton();
        checkOrientation(getResources().getConfiguration());

        // The address is read from the "Url" string extra and handed to the inherited session
        // setup before the views are built.
        Intent intent = getIntent();
        String url = intent.getStringExtra("Url");
        initSonicSession(url);
        initView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkOrientation(newConfig);
        resize();

        if (mSonnyJackDragView != null) {// 移除视图，防止重复出现
            // The drag view sits in the window's decor view, which is cast to FrameLayout so the
            // view can be detached from it.
            FrameLayout frameLayout = (FrameLayout) mSonnyJackDragView.getActivity().getWindow().getDecorView();
            frameLayout.removeView(mSonnyJackDragView.getDragView());
        }

        // Built only after the old view is removed, so just the new button remains for the new
        // configuration.
        setCloseButton();
    }

    private void setCloseButton() {
        ImageView iv_close = new ImageView(this);
        iv_close.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv_close.setImageResource(R.mipmap.close_floating_window);
        // Tapping the button finishes the activity, which leads to onDestroy and clears isOpened.
        iv_close.setOnClickListener(v -> finish());
        // The button is placed 30 from the left and 100 from the top at size 80, and stays where
        // it is dropped rather than snapping to an edge.
        mSonnyJackDragView = new SonnyJackDragView.Builder()
                .setActivity(this)
                .setDefaultLeft(30)
                .setDefaultTop(100)
                .setNeedNearEdge(false)
                .setSize(80)
                .setView(iv_close)
                .build();
    }

    /**
     * Check orientation; landscape goes fullscreen
     * @param newConfig Configuration
     */
    private void checkOrientation(Configuration newConfig) {
        // Runs at creation and on every configuration change, so fullscreen follows rotation, and
        // portrait clears it.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        isOpened = false;
    }

    //Not open new window
    @Override
    protected Class getOpenWindowClass() {
        return null;
    }

    /**
     * The remaining overrides answer the base activity's hooks with fixed values, and the base
     * class decides what each one turns on or off.
     */
    @Override
    protected boolean isSupportStaticAssets() {
        return false;
    }

    @Override
    protected boolean forceOpenBrowser() {
        return true;
    }

    @Override
    protected boolean isIndexNoCache() {
        return false;
    }

    @Override
    protected boolean isFullyOpenVideo() {
        return false;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_open_web;
    }

    @Override
    protected int getFrameLayoutId() {
        return R.id.frameLayout2;
    }

    @Override
    protected int getWebViewId() {
        return R.id.twv_test;
    }

    @Override
    protected boolean isAutoCloseSplash() {
        return true;
    }

    @Override
    protected boolean isSupportZoom() {
        return true;
    }

    @Override
    protected boolean usingLoading() {
        return false;
    }

    @Override
    protected boolean screenNoSleep() {
        return true;
    }

    @Override
    protected boolean shouldInterceptRequest() {
        return false;
    }
}

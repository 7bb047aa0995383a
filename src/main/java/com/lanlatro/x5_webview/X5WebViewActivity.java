/*
 * Shows a web page in a Tencent X5 WebView through AgentWebX5 and links it to native audio
 * recognition. onCreate builds a root FrameLayout holding the web container, then initView reads
 * intent extras, stores the token, rebuilds the Retrofit client, creates a RecognizeDelegate
 * exposed to JavaScript as "APPWebViewJavascriptBridge", and loads the url. Requests from the page
 * come back as CallResult events on RxBus and are handled on the main thread by code. Code 3 asks
 * for the microphone, and the result either forwards the pending JS call to the delegate or tells
 * the page permission was refused. Pause and resume tell the page about background and foreground
 * and switch keep-screen-on.
 */
package com.lanlatro.x5_webview;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import app.common.AppPrefs;
import app.common.AppUtils;
import app.common.AppLogger;
import app.common.Toaster;

import com.just.agentwebX5.AgentWebX5;
import com.just.agentwebX5.JsInterfaceHolder;
import com.just.agentwebX5.WebDefaultSettingsManager;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.lanlatro.aipeilian.bus.RxBus;
import com.lanlatro.aipeilian.i.CallResult;
import com.lanlatro.aipeilian.practice.http.RetrofitClient;
import com.lanlatro.aipeilian.recorder.RecognizeDelegate;
import com.lanlatro.aipeilian.recorder.WebRecorderBridge;
import com.lanlatro.x5_webview.bean.CallJsResultArgs;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

public final class X5WebViewActivity extends AppCompatActivity {

    /**
     * Defaults to empty, and initView turns a missing extra into "" as well, so go(url) is never
     * handed null.
     */
    private String url = "";
    private WebChromeClient webChromeClient;
    private AgentWebViewClient webViewClient;
    private AgentWebX5 agentWeb;
    private FrameLayout webContainer;

    private Integer musicType = 0;
    private String token = "";
    private Integer userId = 0;
    private Integer memberLevel = 0;
    private String musicId;

    private int pitchMode;

    private CompositeDisposable disposables = new CompositeDisposable();
    private FrameLayout rootLayout;

    /**
     * Taken in initView and passed to the RecognizeDelegate so it can follow this activity's
     * lifecycle.
     */
    private Lifecycle lifecycle;

    /**
     * Set in initView; the lifecycle callbacks check for null because they can run without a
     * delegate having been created.
     */
    private WebRecorderBridge recognizeDelegate;

    /**
     * requestEach emits one Permission result for RECORD_AUDIO. The subscription is disposed on
     * ON_DESTROY, so a result arriving after the activity is gone is dropped.
     */
    private void requestRecordPermission(CallJsResultArgs args) {
        new RxPermissions(this).requestEach(Manifest.permission.RECORD_AUDIO).as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))).subscribe(permission -> {
            if (permission.granted) {
                if (recognizeDelegate != null) {
                    // Permission granted: the stored JS call args go to the delegate together with
                    // pitchMode and musicId.
                    recognizeDelegate.onJsResult(pitchMode, musicId, args);
                }

            } else {
                // After a denial, a rationale flag of true means the user may still be asked
                // again; false means "don't ask again" was chosen. Only the log text differs, and
                // the page is told in both cases.
                if (permission.shouldShowRequestPermissionRationale) {
                    Log.d("permission", "没有选择“以后不再询问”，需要麦克风权限");
                } else {
                    Log.d("permission", "选择了“以后不再询问”，需要去设置中打开麦克风权限");
                }

                //禁止授权
                if (recognizeDelegate != null) {
                    recognizeDelegate.evaluateScript("callbackNotRecordPermission", "{\"success\":true,\"msg\":\"没有获取到录音权限\"}");
                }
            }
        });

    }

    /**
     * Sets layout flags only, so content is laid out under the bars while the bars stay visible;
     * setImmersiveFlags hides them once the window gains focus.
     */
    private void hideSystemUi() {
        //隐藏了StatusBar和NavigationBar布局会被拉伸，占满屏幕。
        int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        visibility = visibility | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        visibility = visibility | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    /**
     * Must run after webContainer exists, because AgentWebX5 attaches its WebView into that
     * container.
     */
    private void initView() {
        String title = getIntent().getStringExtra("title");
        setTitle(title == null ? "" : title);

        url = getIntent().getStringExtra("url");
        if (url == null) url = "";

        musicId = getIntent().getStringExtra("musicId");

        musicType = getIntent().getIntExtra("musicType", 0);

        getIntent().getStringExtra("modelUrl");

        token = getIntent().getStringExtra("token");

        userId = getIntent().getIntExtra("userId", 0);

        memberLevel = getIntent().getIntExtra("memberLevel", 0);

        getIntent().getBooleanExtra("pitchStatus", false);

        getIntent().getStringExtra("modelVersion");

        AppPrefs.getInstance().putString("token", token);
        RetrofitClient.reCreate();

        lifecycle = super.getLifecycle();

        webViewClient = new AgentWebViewClient();
        WebDefaultSettingsManager settingsManager = WebDefaultSettingsManager.getInstance();
        webChromeClient = createChromeClient();


        // 实现原生音频识别能力调用bridge
        recognizeDelegate = new RecognizeDelegate(this, lifecycle, token, userId, memberLevel, musicType, null, false);
        recognizeDelegate.reload();
        //创建 AgentWeb
        agentWeb = AgentWebX5
                .with(this)
                .setAgentWebParent(webContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .closeProgressBar()//不使用默认的进度条
                .setWebChromeClient(webChromeClient)
                .setWebSettings(settingsManager)
                .setWebViewClient(webViewClient)
                .addJavascriptInterface("APPWebViewJavascriptBridge", recognizeDelegate.getHost())
                .createAgentWeb()
                .ready()
                .go(url);

        // js交互代理初始化
        recognizeDelegate.bindAgent(agentWeb);
        if (agentWeb != null) {
            JsInterfaceHolder jsInterfaceHolder = agentWeb.getJsInterfaceHolder();
            if (jsInterfaceHolder != null) {
                jsInterfaceHolder.addJavaObject("APPWebViewJavascriptBridge", recognizeDelegate.getHost());
            }
        }

        subscribeEvents();
    }

    /**
     * Handlers run on the main thread because they call finish, start activities and show dialogs;
     * AutoDispose ends the subscription on ON_DESTROY.
     */
    private void subscribeEvents() {
        disposables.add(RxBus.getInstance().toObservable(CallResult.class)
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(bean -> {
                    // 1 closes, 2 opens app settings, 3 asks for the microphone, 4 opens Bluetooth
                    // settings, 5 and 6 show test toasts, 7 shows a dialog and closes after 1 s;
                    // other codes do nothing.
                    switch (bean.getCode()) {
                        case 1:
                            finish();
                            break;
                        case 2:
                            AppUtils.openAppSettings(this);
                            break;
                        case 4:
                            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                            break;
                        case 3:
                            // The args describe the pending JS call and are forwarded only if
                            // permission is granted.
                            CallJsResultArgs args = bean.getJsResult();
                            requestRecordPermission(args);
                            break;
                        case 5:
                            Toaster.showFormat("自动化测试录音播放结束", "现在关闭");
                            break;
                        case 6:
                            Toaster.showFormat("自动化测试卡顿超过100次", "现在关闭");
                            break;
                        case 7:
                            // The dialog is shown first, and rootLayout.postDelayed then calls
                            // finish 1000 ms later; rootLayout is set in onCreate before initView,
                            // so the delayed close is scheduled.
                            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                    .setTitle("评测打分结束");
                            builder.setMessage("1s后返回");
                            builder.setPositiveButton("确定", (dialog, which) -> dialog.dismiss());
                            builder.create().show();
                            AppLogger.Companion.getInstance().d("自动化测试结束1s后返回");
                            if (rootLayout != null) {
                                rootLayout.postDelayed(() -> {
                                    finish();
                                    AppLogger.Companion.getInstance().d("postSticky Event AutoTestPlayEndEvent");
                                }, 1000);
                            }


                            break;
                    }
                }));
    }

    /**
     * Non-sticky IMMERSIVE: an edge swipe brings the bars back and they stay until the flags are
     * set again, which onWindowFocusChanged does when focus returns.
     */
    private void setImmersiveFlags() {
        int flags =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    private void onAfterInit() {


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; a later request throws.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        hideSystemUi();

        setKeepScreenOn(this, true);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // The web container sits inside rootLayout, and rootLayout is also used to post the
        // delayed finish in event 7.
        rootLayout = new FrameLayout(this);
        webContainer = new FrameLayout(this);
        rootLayout.addView(webContainer);
        setContentView(rootLayout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of the page only in a debuggable build.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        // Runs after setContentView, so the container AgentWeb attaches into is already part of
        // the window.
        initView();


        onAfterInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (recognizeDelegate != null) {
            // Lets the delegate release its recognition resources when the activity is destroyed.
            recognizeDelegate.onDestroy();
        }

        setKeepScreenOn(this, false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // Home finishes the activity, but the call still falls through to super, whose return
            // value is used.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();

        if (recognizeDelegate != null) {
            // The page is told it went to the background before the delegate pauses; the empty
            // string is the callback's argument.
            recognizeDelegate.evaluateScript("callbackAppBackground", "");
            recognizeDelegate.onPause();
        }

        setKeepScreenOn(this, false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (recognizeDelegate != null) {
            // Mirrors onPause: the page hears about the foreground first, then the delegate
            // resumes.
            recognizeDelegate.evaluateScript("callbackAppForeground", "");
            recognizeDelegate.onResume();
        }

        setKeepScreenOn(this, true);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            setImmersiveFlags();
        }

    }

    protected final WebChromeClient createChromeClient() {
        return null;
    }

    /**
     * FLAG_KEEP_SCREEN_ON only takes effect while the window is visible; onResume sets it and
     * onPause clears it, so the screen is held on only while the activity is in the foreground.
     */
    public final void setKeepScreenOn(Activity activity, boolean on) {
        final Window window = activity.getWindow();
        if (on) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

}

/*
 * Builds the app's single WebView, configures it and shows it. The constructor sets view flags,
 * attaches BrowserChromeClient and BrowserWebViewClient, applies WebSettings per SDK level and
 * sets a custom user agent. It then adds the view to the host's main layout and loads the lobby
 * page, so the load starts only after clients and settings are in place. configureUserAgent builds
 * the user-agent prefix from app metadata and device identifiers and, given null settings, falls
 * back to the view's own.
 */
package webview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDelegateImpl;

import com.selrilin.leju.MainActivity;

public class WebViewManager {
    /**
     * SDK_INT captured once and compared against when choosing version-specific settings.
     */
    public final int sdkVersion;
    /**
     * The managed view; BrowserWebViewClient reaches it through hostActivity.webViewHelper to run
     * the share script.
     */
    public WebView webView;

    public WebViewManager(Activity activity, HostActivity activityInterface) {
        this.sdkVersion = Build.VERSION.SDK_INT; //当前SDK版本
        this.webView = new WebView(activity);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            // An id lets the view take part in saved instance state, which setSaveEnabled below
            // relies on; generateViewId exists from API 17, hence the check.
            this.webView.setId(View.generateViewId());
        }
        this.webView.setDrawingCacheBackgroundColor(Color.WHITE);
        this.webView.setFocusableInTouchMode(true); //是指webview是否可以在touch mode获取焦点
        this.webView.setFocusable(true); //是指webview是否可以获取焦点
        this.webView.setDrawingCacheEnabled(false); //是否采用绘制缓存
        this.webView.setWillNotCacheDrawing(true);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            this.webView.setAnimationCacheEnabled(false);
            this.webView.setAlwaysDrawnWithCacheEnabled(false);
        }
        this.webView.setBackgroundColor(Color.WHITE); //背景设为白色
        this.webView.setScrollbarFadingEnabled(true); //滚动条在不使用时淡出
        this.webView.setSaveEnabled(true);
        /** 设置网络是否链接 **/
        this.webView.setNetworkAvailable(true);
        // Both clients get the same activity and host, so onJsAlert and shouldOverrideUrlLoading
        // dispatch to the same MainActivity.
        this.webView.setWebChromeClient(new BrowserChromeClient(activity, activityInterface));
        this.webView.setWebViewClient(new BrowserWebViewClient(activity, activityInterface));
        if (this.webView != null) {
            WebSettings webSettings = this.webView.getSettings();
            if (this.sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
            }
            if (this.sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webSettings.setEnableSmoothTransition(true);
            }
            if (this.sdkVersion > Build.VERSION_CODES.JELLY_BEAN) {
                webSettings.setMediaPlaybackRequiresUserGesture(true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later, secure pages may load some insecure subresources in
                // compatibility mode.
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            } else if (this.sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
            webSettings.setDomStorageEnabled(true); //Sets whether the DOM storage API is enabled.缓存存储dom元素
            webSettings.setAppCacheEnabled(true); //缓存加载html页面
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); //设置Http请求的缓存模式，默认缓存模式
            webSettings.setDatabaseEnabled(true); //设置数据库是否可用
            webSettings.setSupportZoom(true); //设置支持缩放
            webSettings.setBuiltInZoomControls(true); //Sets whether the zoom mechanism built into WebView is used.设置是否使用内置缩放机制
            webSettings.setDisplayZoomControls(false); //设置是否使用界面上的放大、缩小按钮
            webSettings.setAllowContentAccess(true);
            // File URLs may be loaded, but from API 16 pages loaded from file URLs cannot read
            // other file or cross-origin content.
            webSettings.setAllowFileAccess(true);
            if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                webSettings.setAllowFileAccessFromFileURLs(false);
                webSettings.setAllowUniversalAccessFromFileURLs(false);
            }
        }
        synchronized (this) {
            /**设置web page的setting, 设置基本浏览器设置*/
            if (this.webView != null) {
                WebSettings webSettings = this.webView.getSettings();
                webSettings.setDefaultTextEncodingName("UTF-8");
                // Geolocation is off, so pages cannot get location through this view.
                webSettings.setGeolocationEnabled(false);

                if (this.sdkVersion < Build.VERSION_CODES.KITKAT) {
                    webSettings.setPluginState(WebSettings.PluginState.OFF);
                }
                if (this.sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    webSettings.setSavePassword(true);
                }
                webSettings.setSaveFormData(true);

                // JavaScript must be on for the share script, the injected chunked alerts and the
                // page's own navigation to marker URLs.
                webSettings.setJavaScriptEnabled(true);//通过一个 WebView 的设置开关来启用 JavaScript。
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//启用或禁用WebView 通过JavaScript打开窗口 的能力
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);//设置排版算法
                webSettings.setBlockNetworkImage(false);//Sets whether the WebView should not load resources(包括图片！) from the network.

                // The user agent is set before the page load, so the first request already carries
                // it.
                configureUserAgent(activity, webSettings); //载入【自定义】【追加】UA

                // With multiple windows off, window.open and target links load in this same view
                // instead of calling onCreateWindow.
                webSettings.setSupportMultipleWindows(false);//true->JS多窗口属性被设置在window.open()上。如果true，开发者应该实现 onCreateWindow(WebView, boolean, boolean, Message).
                webSettings.setUseWideViewPort(true);//支持viewport
                webSettings.setLoadWithOverviewMode(true);//Sets whether the WebView loads pages in overview mode, that is, zooms out the content.
                webSettings.setTextZoom(100);
                //允许第三方Cookie
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Third-party cookies are off by default from Lollipop, so they are enabled
                    // for this view explicitly.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
                }
            }
        }
        /** 给主布局添加WebView*/
        FrameLayout mainLayout = ((MainActivity) activityInterface).mainLayout;
        if (mainLayout != null && this.webView != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // Index 0 puts the WebView beneath any views already in mainLayout; without a layout
            // the view is never attached, though the URL still loads.
            mainLayout.addView(this.webView, 0, layoutParams);
            this.webView.requestFocus();
        }
        this.webView.loadUrl("https://game.portal.example/h5/lobby/hall");
    }

    /**
     * 载入自定义UA
     */
    public void configureUserAgent(Context context, WebSettings settings) {
        // Returns without change if context is null or no settings can be found; a null settings
        // argument falls back to the view's own.
        if (context == null)
            return;
        WebSettings webSettings = settings;
        if (webSettings == null) {
            WebView mWebView = this.webView;
            if (mWebView == null)
                return;
            webSettings = mWebView.getSettings();
        }
        if (webSettings == null)
            return;
        // versionCode stays 0 and versionName stays empty if the package lookup fails.
        int versionCode = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        String versionCodeStr = String.valueOf(versionCode);

        String versionName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        String channelId = AppCompatDelegateImpl.AppHelper.getMetaData(context, "XTSY_CHANNEL_ID");
        String appId = AppCompatDelegateImpl.AppHelper.getMetaData(context, "XTSY_APP_ID");
        String imei = AppCompatDelegateImpl.AppHelper.getImei(context);
        String oaid = AppCompatDelegateImpl.AppHelper.getString(context, "SP_OAID_STORE_KEY", "");
        // androidId and mac are normalised to empty strings so the format shows nothing rather
        // than null for them.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId))
            androidId = "";
        String mac = "";
        try {
            // The MAC is read per SDK level: below M from WifiManager's connection info, and from
            // M up to N through getMacFromWifiManager. From N it tries getMacFromWlan0, then
            // getMacFromFile, then getMacFromAnyInterface, taking the first non-empty result. Any
            // failure leaves it empty.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                try {
                    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    mac = wifi.getConnectionInfo().getMacAddress();
                } catch (Throwable e) {
                    e.printStackTrace();
                    mac = null;
                }
                if (TextUtils.isEmpty(mac))
                    mac = "";
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M  && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                mac = AppCompatDelegateImpl.AppHelper.getMacFromWifiManager(context);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (!TextUtils.isEmpty(AppCompatDelegateImpl.AppHelper.getMacFromWlan0())) {
                    mac = AppCompatDelegateImpl.AppHelper.getMacFromWlan0();
                } else if (!TextUtils.isEmpty(AppCompatDelegateImpl.AppHelper.getMacFromFile())) {
                    mac = AppCompatDelegateImpl.AppHelper.getMacFromFile();
                } else {
                    mac = AppCompatDelegateImpl.AppHelper.getMacFromAnyInterface();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(mac))
            mac = "";
        String userAgent;
        // From API 17 the base is the system default user agent, so the prefix is added to a clean
        // value; earlier, the view's current string is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            userAgent = WebSettings.getDefaultUserAgent(context);
            //自定义追加UA
            webSettings.setUserAgentString(String.format("lxclientapp_xtsy_android(appid=%s,channelid=%s,vercode=%s,vername=%s,imei=%s,oaid=%s,androidid=%s,mac=%s);%s",
                    appId, channelId, versionCodeStr, versionName, imei, oaid, androidId, mac, userAgent));
        } else {
            userAgent = webSettings.getUserAgentString();
        }
        //Android追加自定义UA参数
        String customUserAgent = String.format("lxclientapp_xtsy_android(appid=%s,channelid=%s,vercode=%s,vername=%s,imei=%s,oaid=%s,androidid=%s,mac=%s);%s",
                appId, channelId, versionCodeStr, versionName, imei, oaid, androidId, mac, userAgent);
        webSettings.setUserAgentString(customUserAgent);
        //调试
        AppCompatDelegateImpl.AppHelper.log("CusUA:" + customUserAgent);
    }

    /**
     * webview监听接口
     */
    public interface WebViewListener {

    }
}

/*
 * Steers WebView navigation: every URL load passes through shouldOverrideUrlLoading, which first
 * catches app-specific marker URLs for login, share, payment and registration notices. Any
 * non-http(s) URL then goes to three launchers tried in order: mailto and intent handling,
 * intent-URI resolution with an app-store fallback, and a plain ACTION_VIEW. http and https URLs
 * are left to WebView to load. The host must be the MainActivity, since marker handling casts it,
 * and page-finish and error callbacks only touch cookies and logging.
 */
package webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegateImpl;

import com.selrilin.leju.HBApp;
import com.selrilin.leju.MainActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import share.ShareInfo;
import app.share.ShareManager;

public class BrowserWebViewClient extends WebViewClient {
    /**
     * Case-insensitive; matches web-style schemes (http, https, file),
     * inline/data/about/javascript, or any text with a colon before an @, as in a user:password@
     * form; group 2 is whatever follows.
     */
    public final Pattern urlPattern;
    public Activity activity;
    public final HostActivity host;

    public BrowserWebViewClient(Activity activity, HostActivity host) {
        this.urlPattern = Pattern.compile("(?i)((?:http|https|file)://|(?:inline|data|about|javascript):|(?:.*:.*@))(.*)");
        this.activity = activity;
        this.host = host;
    }

    //处理邮件地址和intent
    public final boolean handleMailOrIntent(String url, WebView webView) {
        //邮件访问：mail to：xxx
        Intent intent;
        // A mailto URL becomes an ACTION_SEND with type message/rfc822, which email apps handle;
        // the To and Cc addresses are each wrapped in a one-element array, and Cc stays null when
        // absent.
        if (url.startsWith("mailto:")) {
            MailTo mailTo = MailTo.parse(url);
            String to = mailTo.getTo();
            String subject = mailTo.getSubject();
            String body = mailTo.getBody();
            String cc1 = mailTo.getCc();
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            intent.putExtra(Intent.EXTRA_TEXT, body);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_CC, cc1 == null ? null : new String[]{cc1});
            intent.setType("message/rfc822");
            this.activity.startActivity(intent);

            webView.reload();
            return true;
        } else {
            if (!url.startsWith("intent://")) {
                return false;
            }
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                // A malformed intent URI is treated as no match rather than an error.
                intent = null;
            }
            if (intent == null) {
                return false;
            }
            // sanitize the Intent, ensuring web pages can not bypass browser
            // security (only access to BROWSABLE activities).
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing component and selector, with the BROWSABLE category added, means only
            // activities whose filters accept browsable intents can receive it, not a class named
            // in the URI.
            intent.setComponent(null);
            intent.setSelector(null);
            try {
                this.activity.startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                Log.w("Browser", "ActivityNotFoundException");
                // No matching activity returns false, letting openExternalIntent try its app-store
                // fallback.
                return false;
            }
            return true;
        }
    }

    //打开三方安装在本地的Intent应用
    public final boolean openExternalIntent(WebView webView, String url) {
        Intent intent;
        try {
            // Any URL is parsed in intent-URI form here; a plain scheme URL becomes a VIEW intent
            // for that URI, and a parse failure returns false.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (Throwable e) {
            Log.w("Browser", "Bad URI " + url + ": " + e.getMessage());
            return false;
        }
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        if (this.activity.getPackageManager().resolveActivity(intent, 0) == null) {
            String packageName = intent.getPackage();
            if (TextUtils.isEmpty(packageName)) {
                return false;// 如果service或intent的包名没有找到
            }
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + packageName));
            marketIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            this.activity.startActivity(marketIntent);
            return true;
        }
        if (webView != null) {
            // Marks intents launched from WebView navigation with URL_INTENT_ORIGIN set to 1.
            intent.putExtra("URL_INTENT_ORIGIN", 1);
        }
        // For URLs of the urlPattern forms, launching needs a handler whose filter names both a
        // data authority and a data path; handlers that accept such URLs generically are not
        // enough, and the method returns false.
        boolean matches = this.urlPattern.matcher(url).matches(); // 传入URL

        if (matches) {
            List<ResolveInfo> queryIntentActivities = this.activity.getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
            // 只有存在声明了具体数据域名和路径的处理者时才继续
            boolean hasSpecificHandler = false;
            if (queryIntentActivities != null && !queryIntentActivities.isEmpty()) {
                for (ResolveInfo resolveInfo : queryIntentActivities) {
                    IntentFilter intentFilter = resolveInfo.filter;
                    if (intentFilter != null && intentFilter.countDataAuthorities() != 0 && intentFilter.countDataPaths() != 0) {
                        hasSpecificHandler = true;
                        break;
                    }
                }
            }
            if (!hasSpecificHandler) {
                return false;
            }
        }
        try {
            // startActivityIfNeeded with request code -1 starts the activity unless this activity
            // itself is the one that would handle it, in which case it returns false; any launch
            // exception also ends in false.
            if (this.activity.startActivityIfNeeded(intent, -1)) {
                return true;
            }
        } catch (Throwable e2) {
            e2.printStackTrace();
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onPageFinished(WebView view, String url) {
        if (view.isShown()) {
            view.canGoBack();
            view.canGoForward();
            view.postInvalidate();
        }
        // 记录该url的cookie状态
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are accepted globally, and only whether a cookie exists for the finished URL is
        // logged, never its value.
        cookieManager.setAcceptCookie(true);
        String cookieSetting = cookieManager.getCookie(url);
        Log.i("Browser", "lx-Cook:" + (cookieSetting != null ? "[set]" : "null") + "-url:" + url);
        view.getTitle();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap bitmap) {
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
    }

    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (this.host == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int errorCode = error.getErrorCode();
            CharSequence description = error.getDescription();
            Uri requestUri = request.getUrl();
            String errorDescription = description.toString();
            String requestUrl = requestUri.toString();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Delegates the request-based callback to the String version so both API levels share one
        // routing path.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return super.shouldInterceptRequest(view, request);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Returning null lets WebView fetch every resource itself.
        return null;
    }

    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Empty URLs return false, letting WebView handle them itself.
        if (TextUtils.isEmpty(url))
            return false;

        // let the WebView decide what to do with about: and javascript: URLs
        if (url.startsWith("about:"))
            return super.shouldOverrideUrlLoading(webView, url);

        // Marker URLs are matched with contains, so any scheme before the marker host works; a
        // matched marker returns true so WebView does not navigate to it. The casts require the
        // host to be a MainActivity.
        if (this.host != null) {
            boolean isJump = false;
            MainActivity hostActivity = (MainActivity) this.host;
            AppCompatDelegateImpl.AppHelper.log("webLoadNewUrl-url:" + url);
            //跳转第三方微信授权登录 <协议：leju.xtsy.android.wx.login
            if (url.contains("://leju.xtsy.android.wx.login")) {
                final ShareManager shareManager = ShareManager.ShareManagerHolder.instance;
                final Context applicationContext = hostActivity.getApplicationContext();
                if (applicationContext != null) {
                    // Registers on first use, when api is still null.
                    if (shareManager.api == null) {
                        shareManager.register(applicationContext);
                    }
                    //是否安装了微信客户端
                    if (!shareManager.api.isWXAppInstalled()) {
                        Toast.makeText(applicationContext, "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
                    } else {
                        //微信登录代码,微信授权登录时需要调起微信的Activity的登录页面，让用户确认登录
                        final SendAuth.Req req = new SendAuth.Req();
                        req.scope = "snsapi_userinfo";
                        req.state = "wechat_sdk_demo"; //用于保持请求和回调的状态
                        shareManager.api.sendReq(req);
                    }
                }
                isJump = true;
            } else if (url.startsWith("http://game.portal.example/H5/Lobby/redirect.html") || url.startsWith("https://game.portal.example/H5/Lobby/redirect.html")) {
                //重定向页面同步cookie
                try {
                    // On the portal redirect page, cookies gathered so far are written to storage;
                    // older releases use CookieSyncManager, newer ones flush CookieManager.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        CookieSyncManager.getInstance().sync();
                    else
                        CookieManager.getInstance().flush();

                    AppCompatDelegateImpl.AppHelper.log("fixCacheCookies");
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // Not a marker: the redirect page falls through and WebView loads it normally.
                isJump = false;
            } else if (url.contains("://leju.xtsy.android.wx.share")) {
                //【微信调起提前分享】
                //loadUrl方法和evaluateJavascript的区别-重写onJsAlert或OnJsPrompt方法获取返回值
                WebViewManager webViewManager = hostActivity.webViewHelper;

                //采用JS调用的方式准备数据
                if (webViewManager != null) {
                    ShareInfo shareInfo = new ShareInfo(hostActivity);
                    // Script function whose return value is the share data.
                    String shareJsCall = "androidGetWxShareData()";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // On KitKat and later the function's result comes back through
                        // ShareDataCallback.
                        webViewManager.webView.evaluateJavascript("javascript:" + shareJsCall, new ShareDataCallback(webViewManager,  shareInfo));
                    } else {
                        //low api 19
                        webViewManager.webView.loadUrl("javascript:(function(){" +
                                "var str=" + shareJsCall + ";" +
                                "var maxlen=" + 5 * 1024 + "; var len=str.length; var list=[];" +
                                " if(len>maxlen){var count=Math.ceil(len/maxlen); for(var i=0;i<count;i++){" +
                                "if(i==count-1){var cstr=str.substring(maxlen*i);list.push(cstr+'" + "XTSY_STR_END" + "');" +
                                "}else{var cstr=str.substr(i*maxlen,maxlen);list.push(cstr);};};}else{" +
                                "list.push(str+'" + "XTSY_STR_END" + "');};"
                                + " for(var j=0;j<list.length;j++){var tempstr=list[j];alert('" + "XTSY_CusJsCallBackStr:" + "'+tempstr);};})();");
                    }
                }
                isJump = true;
            } else if (url.contains("://leju.xtsy.android.pay.success.verify")) {
                //【支付成功验证】
                //例如：leju.xtsy.android.pay.success.verify?xtype=xxx&amount=xxx
                Map<String, String> paramMap = AppCompatDelegateImpl.AppHelper.getUrlParams(url);
                if (paramMap != null) {
                    String type = paramMap.get("xtype");
                    String amount = paramMap.get("amount");
                    type = TextUtils.isEmpty(type) ? "" : type;
                    // A missing or non-numeric amount leaves money at 0; the success path still
                    // runs whenever amount is non-empty, even if parsing failed.
                    long money = 0;
                    if (!TextUtils.isEmpty(amount)) {
                        try {
                            money = Long.parseLong(amount);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    if (!TextUtils.isEmpty(amount)) {
                        //传递pay支付成功页面传递
                        Bundle bundle = new Bundle();
                        bundle.putInt("sdkChansmitMsgType", 2);
                        bundle.putString("payType", type); //支付渠道，默认为空
                        bundle.putLong("money", money); //金额
                        ((HBApp) hostActivity.getApplication()).onReady();
                    }
                }
                isJump = true;
            } else if (url.contains("://leju.xtsy.android.regi.success.verify")) {
                //【注册成功】
                //例如：leju.xtsy.android.regi.success.verify?type=xxx
                Map<String, String> paramMap = AppCompatDelegateImpl.AppHelper.getUrlParams(url);
                // Registration is reported only when a non-empty type parameter is present; the
                // marker URL is consumed either way.
                if (paramMap != null && !TextUtils.isEmpty(paramMap.get("type"))) {
                    String type = paramMap.get("type");
                    Bundle bundle = new Bundle();
                    bundle.putInt("sdkChansmitMsgType", 1);
                    bundle.putString("registerWay", type);  //注册渠道
                    ((HBApp) hostActivity.getApplication()).onReady();
                }
                isJump = true;
            }

            if (isJump) {
                return true;
            }
        }

        // Any URL not starting with http: or https: (case ignored) goes to the launchers in order,
        // stopping at the first that returns true. The method returns true regardless, so WebView
        // never tries to load a custom scheme itself, even if no app opened it. Exceptions from
        // the launchers are logged and swallowed.
        if (!(url.toLowerCase().startsWith("http:") || url.toLowerCase().startsWith("https:"))) {
            try {
                if (handleMailOrIntent(url, webView) ||
                    openExternalIntent(webView, url) ||
                    openWithIntent(url)) {
                    AppCompatDelegateImpl.AppHelper.log("Had open The third app by url:" + url);
                }
            } catch (Throwable e) {
                Log.w("Browser", "-isOkHttpUrl-err!");
            }
            return true;
        } else {
            // http and https URLs get the default handling, which lets WebView load them.
            return super.shouldOverrideUrlLoading(webView, url);
        }
    }

    /**
     * Last-resort launcher: a VIEW intent for the raw URL in a new task; any failure, including no
     * matching activity, returns false.
     */
    public final boolean openWithIntent(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            //FLAG_ACTIVITY_NEW_TASK：在新的任务中启动Activity
            //FLAG_ACTIVITY_SINGLE_TOP：如果一个Activity的实例存在于当前task的栈顶，且自身又被再次启动，则不会创建新的Activity实例，而是复用已存在的Activtiy实例，但是回调其onNewIntent()
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            this.activity.startActivity(intent);
            return true;
        } catch (Throwable th) {
            Log.w("Browser", "can not open url by intent:" + url);
            return false;
        }
    }
}

/*
 * Receives WebView browser-chrome callbacks for the activity; most are no-ops, and onJsAlert
 * doubles as a data channel from page script. Alerts that carry the custom prefix are collected in
 * jsBuffer across calls until the end marker arrives. The joined text then goes to the host's
 * share handler and the buffer starts over, while other alerts take the default path.
 */
package webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.selrilin.leju.MainActivity;

public class BrowserChromeClient extends WebChromeClient {
    public final Activity activity;
    public final HostActivity host;
    /**
     * Holds the chunks of the current alert-borne message between onJsAlert calls; it is replaced
     * with a new buffer after each completed message.
     */
    public StringBuffer jsBuffer = new StringBuffer();
    /**
     * URL seen by the last onReceivedTitle call, used to skip repeat titles for the same page.
     */
    public String lastUrl;

    public BrowserChromeClient(Activity activity, HostActivity host) {
        this.activity = activity;
        this.host = host;
    }

    public Bitmap getDefaultVideoPoster() {
        return BitmapFactory.decodeResource(this.activity.getResources(), android.R.drawable.spinner_background);
    }

    public void onCloseWindow(WebView window) {
    }

    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        // Returning true reports the window request as handled; no new WebView is made here.
        return true;
    }

    //js--java
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Null, empty or unprefixed messages get the default alert handling.
        if (TextUtils.isEmpty(message) || !message.startsWith("XTSY_CusJsCallBackStr:")) {
            return super.onJsAlert(view, url, message, result);
        } else {
            String jsStr = message.substring("XTSY_CusJsCallBackStr:".length(), message.length());
            // Chunks without the end marker are only buffered. With the 5120-character chunks the
            // injected script sends, a 12000-character payload arrives as 5120, 5120 and 1760
            // characters plus marker, and only the third call dispatches.
            if (!jsStr.endsWith("XTSY_STR_END")) {
                jsBuffer.append(jsStr);
            } else {
                jsStr = jsStr.substring(0, (jsStr.length() - "XTSY_STR_END".length()));
                jsBuffer.append(jsStr);
                jsStr = jsBuffer.toString();
                //数据传输结束，JS数据模拟回调
                HostActivity hostActivity = this.host;
                if (hostActivity != null) {
                    // Only payloads mentioning both share keys are forwarded; false marks the
                    // alert path, as opposed to true from ShareDataCallback.
                    if (!TextUtils.isEmpty(jsStr) && jsStr.contains("sharetype") && jsStr.contains("sharescene")) {
                        ((MainActivity) hostActivity).dispatchShareJs(jsStr, false);
                    }
                }
                jsBuffer = new StringBuffer();
            }
            // Cancelling the result closes the alert without showing any dialog, so chunk messages
            // never reach the user; returning true claims the alert.
            result.cancel();
        }
        return true;
    }

    public void onProgressChanged(WebView view, int newProgress) {
    }

    public void onReceivedIcon(WebView view, Bitmap icon) {
        String url = view.getUrl();
        if (this.activity != null && icon != null && url != null) {
            Uri uri = Uri.parse(url);
            uri.getHost();
        }
    }

    public void onReceivedTitle(WebView view, String title) {
        if (this.lastUrl != null && this.lastUrl.equals(view.getUrl())) return;
        this.lastUrl = view.getUrl();
        if (view.getUrl() != null) {
            view.getUrl();
        }
    }

    public void onHideCustomView() {
    }

    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
    }

    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
    }

    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params) {
        return true;
    }
}

/*
 * Receives the value of the share-data script on KitKat and later and hands it to the activity's
 * share dispatcher, flagged true.
 */
package webview;

import android.webkit.ValueCallback;

import com.selrilin.leju.MainActivity;

import share.ShareInfo;

public class ShareDataCallback implements ValueCallback {
    public final WebViewManager.WebViewListener listener;

    public ShareDataCallback(WebViewManager webViewManager, WebViewManager.WebViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceiveValue(Object value) {
        String json = (String) value;
        /**分享JS数据监听**/
        WebViewManager.WebViewListener listener = this.listener;
        // The listener must be a ShareInfo, whose activity receives the result.
        if (listener != null) {
            ((ShareInfo) listener).activity.dispatchShareJs(json, true);
        }
    }
}

/*
 * Keeps a MainActivity in a final field under the WebViewManager.WebViewListener type and declares
 * no methods of its own.
 */
package share;

import com.selrilin.leju.MainActivity;

import webview.WebViewManager;

/**
 * Listens for the page's share data and passes it to the activity.
 */
public class ShareInfo implements WebViewManager.WebViewListener {
    public final MainActivity activity;

    public ShareInfo(MainActivity activity) {
        this.activity = activity;
    }
}

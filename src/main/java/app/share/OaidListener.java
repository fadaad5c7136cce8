/*
 * Receives the device OAID from the identifier SDK callback and logs it. On the main thread it
 * saves a non-empty value and refreshes the web view so the user agent picks it up.
 */
package app.share;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegateImpl;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.selrilin.leju.MainActivity;

import oaid.MainActivityHolder;
import oaid.OaidCallback;

public final class OaidListener implements IIdentifierListener {
    public final OaidCallback callback;

    public OaidListener(OaidCallback callback) {
        this.callback = callback;
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
        // A null supplier gives no identifier, so a failure message is logged and nothing is
        // posted.
        if (idSupplier == null) {
            AppCompatDelegateImpl.AppHelper.log("获取OAID失败！");
            return;
        }
        if (callback == null) {
            return;
        }
        final String oaid = idSupplier.getOAID();
        AppCompatDelegateImpl.AppHelper.log("OAID:" + oaid);
        // The work touches the activity's web view, so it is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                // The callback must be a MainActivityHolder; any other OaidCallback makes this
                // cast throw.
                MainActivity activity = ((MainActivityHolder) callback).activity;
                if (activity.appContext == null || activity.webViewHelper == null) {
                    return;
                }
                // An empty or null OAID leaves the stored value and the page untouched. Otherwise
                // the user agent is rebuilt before the reload so the reloaded page sees it.
                if (!TextUtils.isEmpty(oaid)) {
                    AppCompatDelegateImpl.AppHelper.putString(activity.appContext, "SP_OAID_STORE_KEY", oaid);
                    activity.webViewHelper.configureUserAgent(activity, null);
                    activity.webViewHelper.webView.reload();
                }
            }
        });
    }

}

/*
 * Activity that hosts a WebView through WebViewManager and acts as ShareManager's listener and
 * share handler. onCreate registers the activity with the singleton. If no OAID value has been
 * stored yet, it starts MdidSdkHelper with an OaidListener that wraps a MainActivityHolder and
 * logs the init result code. Granting READ_PHONE_STATE refreshes the WebView's user agent and
 * reloads the page. dispatchShareJs turns page-supplied JSON into a ShareWebchatBean and sends a
 * link, image or text share through ShareManager's api, moving link and image work onto a new
 * thread.
 */
package com.selrilin.leju;

import app.share.ImageShareTask;
import app.share.OaidListener;
import app.share.ShareManager;
import app.share.ShareTaskRunner;
import app.share.WebpageShareTask;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegateImpl;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.google.gson.Gson;
import com.selrilin.leju.bean.ShareWebchatBean;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;

import java.net.URLDecoder;

import oaid.MainActivityHolder;
import webview.HostActivity;
import webview.WebViewManager;

public class MainActivity extends AppCompatActivity implements HostActivity, ShareManager.ShareOptions {


    public WebViewManager webViewHelper;
    public FrameLayout mainLayout;
    public Context appContext;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        appContext = getApplicationContext();
        setContentView(R.layout.activity_main);
        // The returned value is discarded here; the same call is repeated after request code 1 is
        // granted.
        AppCompatDelegateImpl.AppHelper.getImei(this);
        // onDestroy clears this reference only if it still points here, so a newer instance's
        // registration is not wiped.
        ShareManager.ShareManagerHolder.instance.listener = this;
        mainLayout = findViewById(R.id.main_layout);
        webViewHelper = new WebViewManager(this, this);
        // The OAID SDK is started only while the value stored under "SP_OAID_STORE_KEY" is empty;
        // once a value is stored, later launches skip this block.
        if (TextUtils.isEmpty(AppCompatDelegateImpl.AppHelper.getString(appContext, "SP_OAID_STORE_KEY", ""))) {
            MainActivityHolder listener = new MainActivityHolder(this);
            Context context = getApplicationContext();
            if (context != null) {
                // Any Throwable from SDK init or logging is caught and ignored, so onCreate always
                // finishes.
                try {
                    // Below API 21, nothing is attempted and nothing is logged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        int resultCode = MdidSdkHelper.InitSdk(context, true, new OaidListener(listener));
                        String errDes = "";
                        // Each known code maps to a fixed description. Any other code, such as 0,
                        // leaves errDes empty, so the log line ends in "ErCode:0-ErrDes:".
                        switch (resultCode) {
                            case 1008611:
                                errDes = "\u4e0d\u652f\u6301\u7684\u8bbe\u5907\u5382\u5546";
                                break;
                            case 1008612:
                                errDes = "\u4e0d\u652f\u6301\u7684\u8bbe\u5907";
                                break;
                            case 1008613:
                                errDes = "\u52a0\u8f7d\u914d\u7f6e\u6587\u4ef6\u51fa\u9519";
                                break;
                            case 1008614:
                                errDes = "\u83b7\u53d6\u63a5\u53e3\u662f\u5f02\u6b65\u7684\uff0c\u7ed3\u679c\u4f1a\u5728\u56de\u8c03\u4e2d\u8fd4\u56de\uff0c\u56de\u8c03\u6267\u884c\u7684\u56de\u8c03\u53ef\u80fd\u5728\u5de5\u4f5c\u7ebf\u7a0b";
                                break;
                            case 1008615:
                                errDes = "\u53cd\u5c04\u8c03\u7528\u51fa\u9519";
                                break;
                        }
                        AppCompatDelegateImpl.AppHelper.log("\u83b7\u53d6OAID\u7ed3\u679c" + String.format("ErCode:%d-ErrDes:%s", resultCode, errDes));
                    }
                } catch (Throwable th) {

                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reacts only to request code 1 when the first listed permission is READ_PHONE_STATE and
        // its result is granted; any other entries in the same request are ignored.
        if (requestCode == 1
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && (permissions.length > 0 && Manifest.permission.READ_PHONE_STATE.equals(permissions[0]))) {
            String imei = AppCompatDelegateImpl.AppHelper.getImei(this);
            // The user agent is rebuilt and the page reloaded only when an IMEI is now readable,
            // so the reloaded page sees the updated agent.
            if (webViewHelper != null && !TextUtils.isEmpty(imei)) {
                webViewHelper.configureUserAgent(MainActivity.this, null);
                webViewHelper.webView.reload();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is cleared before super.onDestroy so the singleton does not keep this
        // destroyed activity.
        if (ShareManager.ShareManagerHolder.instance.listener == this) {
            ShareManager.ShareManagerHolder.instance.listener = null;
        }
        super.onDestroy();
    }

    /**
     * Returns false only when json is empty or does not parse into a bean. Every other path
     * returns true, including a missing app or empty content, which are reported by toast instead.
     */
    public final boolean dispatchShareJs(String json, boolean quoted) {
        if (TextUtils.isEmpty(json)) return false;
        // The length is counted in bytes of the platform default charset, not in characters.
        AppCompatDelegateImpl.AppHelper.log("js-callback-len:" + json.getBytes().length);
        if (quoted) {
            // When quoted is true, the quotes around the string and every backslash are removed, so
            // "{\"k\":1}" becomes {"k":1}.
            json = json.substring(1, json.length() - 1).replace("\\", "");
        }
        ShareWebchatBean bean = null;
        try {
            bean = new Gson().fromJson(json, ShareWebchatBean.class);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // Parse errors are caught above, so malformed JSON leaves bean null and ends here.
        if (bean == null) return false;
        int type = bean.sharetype;
        int scene = bean.sharescene;
        String content = null;
        // sharetype 2 means link and 1 means image; any other value is sent as text. sharescene is
        // passed through unchanged as the request scene.
        if (type == 2) {//link
            String title = bean.title;
            // Empty title and content become "", so only the url decides whether a link share
            // proceeds.
            if (TextUtils.isEmpty(title)) title = "";
            content = bean.content;
            if (TextUtils.isEmpty(content)) content = "";
            String url = "";
            // If bean.url is null or decoding fails, url stays "" and the method falls through to
            // the empty-content toast.
            try {
                url = URLDecoder.decode(bean.url, "UTF-8");
            } catch (Throwable th) {
                th.printStackTrace();
            }
            if (!TextUtils.isEmpty(url)) {
                ShareManager mgr = ShareManager.ShareManagerHolder.instance;
                Context context = getApplicationContext();
                if (context != null && !TextUtils.isEmpty(url)) {
                    // If api is still null, register is called before api is used.
                    if (mgr.api == null) mgr.register(context);
                    // If the app is not installed, a toast is shown and true is returned without
                    // sharing.
                    if (!mgr.api.isWXAppInstalled()) {
                        Toast.makeText(context, "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    // Only the link path sets mgr.context before starting its task.
                    mgr.context = context.getApplicationContext();
                    WebpageShareTask task = new WebpageShareTask(mgr, bean.base64imgstr, url, title, content, scene);
                    // The task runs on a new thread, so the method returns true without waiting
                    // for the share to finish.
                    new Thread(new ShareTaskRunner(mgr, task)).start();
                }
                return true;
            }
        } else if (type == 1) {//image
            String imageContent = bean.base64imgstr;
            if (!TextUtils.isEmpty(imageContent)) {
                ShareManager mgr = ShareManager.ShareManagerHolder.instance;
                Context context = getApplicationContext();
                if (context != null && !TextUtils.isEmpty(imageContent)) {
                    if (mgr.api == null) mgr.register(context);
                    if (!mgr.api.isWXAppInstalled()) {
                        Toast.makeText(context, "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    // The base64 image string is passed on as received; any decoding happens
                    // inside the task.
                    ImageShareTask task = new ImageShareTask(mgr, imageContent, scene);
                    new Thread(new ShareTaskRunner(mgr, task)).start();
                }
                return true;
            }
        } else {
            content = bean.content;
            if (!TextUtils.isEmpty(content)) {
                ShareManager mgr = ShareManager.ShareManagerHolder.instance;
                Context context = getApplicationContext();
                if (context != null && !TextUtils.isEmpty(content)) {
                    if (mgr.api == null) mgr.register(context);
                    if (!mgr.api.isWXAppInstalled()) {
                        Toast.makeText(context, "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    // Unlike the link and image paths, the text request is built and sent directly
                    // on the calling thread, using the content as both text and description.
                    WXTextObject textObject = new WXTextObject();
                    textObject.text = content;
                    WXMediaMessage message = new WXMediaMessage();
                    message.mediaObject = textObject;
                    message.description = content;
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // Each request gets its transaction id from newTransactionId with the "text"
                    // tag.
                    req.transaction = mgr.newTransactionId("text");
                    req.message = message;
                    req.scene = scene;
                    mgr.api.sendReq(req);
                }
                return true;
            }
        }
        // Reached when the chosen type lacks its required field: url for a link, base64imgstr for
        // an image, content for text.
        Toast.makeText(getApplicationContext(), "您的分享内容不能为空!", Toast.LENGTH_SHORT).show();

        return true;
    }

}

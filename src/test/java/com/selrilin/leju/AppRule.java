/*
 * Helpers the tests share, all working on Robolectric's single application. launch takes
 * MainActivity through setup, and the accessors reach its web view and the client set on it.
 * installWeChat and awaitStarted let the login and share paths reach WeChat, and let a test see
 * the start that a worker thread posts.
 */
package com.selrilin.leju;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** What the tests share: the app started as Android starts it, and WeChat put on the device. */
final class AppRule {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webView(MainActivity activity) {
        return activity.webViewHelper.webView;
    }

    static WebViewClient client(MainActivity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /** Installs com.tencent.mm signed with the certificate the WeChat SDK checks for. */
    static void installWeChat() throws Exception {
        // The signature string comes by reflection from the SDK's private field, so the fake
        // package passes the SDK's own signature check.
        Field field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        field.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.signatures = new Signature[]{new Signature((String) field.get(null))};
        // From here on the shadow package manager reports com.tencent.mm as installed with that
        // signature.
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Runs the main looper until an activity is started, for work that a worker thread posts. */
    static Intent awaitStarted() throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 seconds; null means nothing was started in that
        // time.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app()).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            // Sleeping gives the worker thread time to post, because idle runs only what is
            // already queued.
            Thread.sleep(25);
        }
        return null;
    }

    private AppRule() {
    }
}

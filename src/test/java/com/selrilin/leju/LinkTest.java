/*
 * Drives the web view client's shouldOverrideUrlLoading with one kind of link per test. True means
 * the app handled the link itself, and false means the web view loads it. A handled link starts an
 * activity that the shadow application records, shows a toast, or notifies the application, which
 * CountingApp counts.
 */
package com.selrilin.leju;

import static com.selrilin.leju.AppRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatDelegateImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * The Config annotation makes Robolectric create CountingApp as the application, so app() can be
 * cast to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LinkTest.CountingApp.class)
public class LinkTest {

    /** The app, counting the notices that reach onReady. */
    public static class CountingApp extends HBApp {
        /**
         * Counts how often onReady was called on this test's application.
         */
        int ready;

        @Override
        public void onReady() {
            // super is not called, so HBApp's own onReady does not run here.
            ready++;
        }
    }

    private MainActivity activity;
    private WebView web;
    private WebViewClient client;

    @Before
    public void setUp() {
        activity = launch();
        web = webView(activity);
        client = client(activity);
        // Clearing the starts made during launch leaves only those caused by the link under test.
        shadowOf(app()).clearNextStartedActivities();
    }

    private int ready() {
        return ((CountingApp) app()).ready;
    }

    @Test
    public void weChatLoginSendsAuthRequestOrShowsToast() throws Exception {
        // Both the lx scheme and an https URL with the login host are caught. Without WeChat the
        // result is a toast and no start.
        assertTrue(client.shouldOverrideUrlLoading(web, "lx://leju.xtsy.android.wx.login"));
        assertEquals("您的设备未安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());

        installWeChat();
        // Once WeChat is installed, a query string on the link does not stop it being caught, and
        // the SDK sends its auth request to com.tencent.mm with these scope and state extras.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://leju.xtsy.android.wx.login?from=hall"));
        Intent sent = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        assertEquals("snsapi_userinfo", sent.getStringExtra("_wxapi_sendauth_req_scope"));
        assertEquals("wechat_sdk_demo", sent.getStringExtra("_wxapi_sendauth_req_state"));
    }

    @Test
    public void lobbyRedirectAndWebLinksLoadInTheWebView() {
        // Lobby redirect pages over http or https, other lobby paths in lower case, and
        // about:blank all stay in the web view and start nothing.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://game.portal.example/H5/Lobby/redirect.html?t=1"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://game.portal.example/H5/Lobby/redirect.html"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://game.portal.example/h5/lobby/room"));
        assertFalse(client.shouldOverrideUrlLoading(web, "about:blank"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void paymentAndRegistrationNoticesReachTheApp() {
        // A payment notice reaches the app only when it has both xtype and amount. The next two
        // links, one missing amount and one with no query, are still caught but leave the count at
        // 1.
        assertTrue(client.shouldOverrideUrlLoading(web, "lx://leju.xtsy.android.pay.success.verify?xtype=wx&amount=600"));
        assertEquals(1, ready());
        assertTrue(client.shouldOverrideUrlLoading(web, "lx://leju.xtsy.android.pay.success.verify?xtype=wx"));
        assertTrue(client.shouldOverrideUrlLoading(web, "lx://leju.xtsy.android.pay.success.verify"));
        assertEquals(1, ready());
        // A registration notice counts with type=phone but not with only from=hall.
        assertTrue(client.shouldOverrideUrlLoading(web, "lx://leju.xtsy.android.regi.success.verify?type=phone"));
        assertEquals(2, ready());
        assertTrue(client.shouldOverrideUrlLoading(web, "lx://leju.xtsy.android.regi.success.verify?from=hall"));
        assertEquals(2, ready());

        Map<String, String> params = AppCompatDelegateImpl.AppHelper.getUrlParams("lx://h/p?xtype=wx&amount=600");
        assertEquals("wx", params.get("xtype"));
        assertEquals("600", params.get("amount"));
        // A URL without a query gives null, not an empty map.
        assertNull(AppCompatDelegateImpl.AppHelper.getUrlParams("lx://h/p"));
    }

    @Test
    public void mailtoStartsAMailAndReloads() {
        int reloads = shadowOf(web).getReloadInvocations();
        // The mailto query is split into recipient, subject, body and cc extras of an ACTION_SEND
        // intent typed message/rfc822.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@b.example?subject=S&body=B&cc=c@b.example"));
        Intent mail = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"a@b.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("S", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("B", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[]{"c@b.example"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        // The web view is also reloaded exactly once.
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void otherSchemesStartOtherApps() {
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;component=com.example.scanner/.Scan;end"));
        Intent scan = shadowOf(app()).getNextStartedActivity();
        assertEquals(Uri.parse("zxing://scan/"), scan.getData());
        assertEquals("com.example.scanner", scan.getPackage());
        assertNull(scan.getComponent());
        assertTrue(scan.hasCategory(Intent.CATEGORY_BROWSABLE));

        assertTrue(client.shouldOverrideUrlLoading(web, "intent:open#Intent;scheme=game;package=com.example.game;end"));
        // This link is answered with a market search for its package.
        assertEquals(Uri.parse("market://search?q=pname:com.example.game"), shadowOf(app()).getNextStartedActivity().getData());

        Intent chat = new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://dl/chat"));
        chat.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.chat";
        info.activityInfo.name = "com.example.chat.Open";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(chat, info);
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://dl/chat"));
        // A resolvable intent goes to startActivityIfNeeded, which Robolectric does not record:
        // no plain VIEW fallback is started.
        assertNull(shadowOf(app()).getNextStartedActivity());

        // This malformed link ends in a plain VIEW of the raw link, with the new-task and
        // single-top flags and BROWSABLE.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://x#Intent;S.broken;end"));
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("intent://x#Intent;S.broken;end"), view.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, view.getFlags());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));

        // With starts checked, an intent:// link whose app is missing falls back to a market search.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.example.absent"));
        market.addCategory(Intent.CATEGORY_BROWSABLE);
        // The market search gets a resolve entry so that starting it succeeds once checking is on.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(market, info);
        // With checking on, the shadow throws ActivityNotFoundException for any start that
        // resolves to nothing, as a device does.
        shadowOf(app()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://open#Intent;scheme=game;package=com.example.absent;end"));
        assertEquals(market.getData(), shadowOf(app()).getNextStartedActivity().getData());
    }
}

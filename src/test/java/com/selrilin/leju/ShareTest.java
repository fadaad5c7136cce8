/*
 * Follows share requests from the page to the intent the WeChat SDK starts. Requests arrive by a
 * URL plus a JavaScript callback, by alert messages in chunks, or through dispatchShareJs
 * directly. The start is posted from a worker thread, so each test waits with awaitStarted and
 * then reads the SDK's extras to check text, scene, URL and the byte limits on image and
 * thumbnail. setUp installs WeChat and clears the launch starts, so the first start seen is the
 * share.
 */
package com.selrilin.leju;

import static com.selrilin.leju.AppRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.webkit.JsResult;
import android.webkit.WebView;

import app.share.ShareManager;
import app.share.WebpageShareTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = launch();
        installWeChat();
        shadowOf(app()).clearNextStartedActivities();
    }

    /** A PNG of random pixels, which compresses badly, as a data URL. */
    private static String dataUrl(int width, int height) {
        // Seeding with the width gives the same pixels on every run, and the OR sets full alpha so
        // every pixel is opaque.
        Random random = new Random(width);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = random.nextInt() | 0xFF000000;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the base64 on one line, as a data URL needs.
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static Bitmap decode(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private boolean alert(String message) {
        WebView web = webView(activity);
        // The return value shows whether the chrome client took the alert as a share message; the
        // JsResult handler does nothing.
        return shadowOf(web).getWebChromeClient().onJsAlert(web, "https://game.portal.example/h5/lobby/hall", message, new JsResult(result -> {
        }));
    }

    @Test
    public void textShareAskedByUrlReachesWeChat() throws Exception {
        WebView web = webView(activity);
        assertTrue(client(activity).shouldOverrideUrlLoading(web, "lx://leju.xtsy.android.wx.share"));
        ShadowWebView shadow = shadowOf(web);
        // The share URL makes the app ask the page for its data by evaluating JavaScript.
        assertEquals("javascript:androidGetWxShareData()", shadow.getLastEvaluatedJavascript());
        // evaluateJavascript delivers strings as quoted, escaped JavaScript literals, so the JSON
        // arrives wrapped that way.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"sharetype\\\":0,\\\"sharescene\\\":1,\\\"content\\\":\\\"hello\\\"}\"");
        Intent sent = awaitStarted();
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", sent.getComponent().getClassName());
        assertEquals("hello", sent.getStringExtra("_wxtextobject_text"));
        assertEquals(1, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
    }

    @Test
    public void linkShareAskedByAlertPartsCarriesItsThumbnail() throws Exception {
        // An alert without the prefix is not taken.
        assertFalse(alert("a plain alert"));
        String json = "{\"sharetype\":2,\"sharescene\":0,\"title\":\"Lobby\",\"content\":\"Come play\","
                + "\"url\":\"https%3A%2F%2Fgame.portal.example%2Fshare%3Fid%3D7\",\"base64imgstr\":\"" + dataUrl(400, 300) + "\"}";
        int half = json.length() / 2;
        // Each chunk carries the prefix, and nothing is sent before the end marker arrives.
        assertTrue(alert("XTSY_CusJsCallBackStr:" + json.substring(0, half)));
        assertNull(awaitStarted());
        // The end marker completes the JSON from both chunks, and the share goes out.
        assertTrue(alert("XTSY_CusJsCallBackStr:" + json.substring(half) + "XTSY_STR_END"));
        Intent sent = awaitStarted();
        // The percent-encoded url field arrives decoded.
        assertEquals("https://game.portal.example/share?id=7", sent.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertEquals("Lobby", sent.getStringExtra("_wxobject_title"));
        assertEquals("Come play", sent.getStringExtra("_wxobject_description"));
        byte[] thumb = sent.getByteArrayExtra("_wxobject_thumbdata");
        // The thumbnail stays within 32768 bytes, which is 32 KiB.
        assertTrue(thumb.length <= 32768);
        // The 400×300 image is scaled to width 150 and keeps its shape: 300 × 150 / 400 = 112.5,
        // which comes out as 113.
        assertEquals(150, decode(thumb).getWidth());
        assertEquals(113, decode(thumb).getHeight());
    }

    @Test
    public void imageShareKeepsPictureAndThumbnailWithinBounds() throws Exception {
        assertTrue(activity.dispatchShareJs("{\"sharetype\":1,\"sharescene\":2,\"base64imgstr\":\"" + dataUrl(1600, 1200) + "\"}", false));
        Intent sent = awaitStarted();
        assertEquals(2, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        byte[] image = sent.getByteArrayExtra("_wximageobject_imageData");
        // The 1600×1200 picture comes out 1280 wide and at most 2097152 bytes (2 MiB), and its
        // thumbnail is again within 32 KiB.
        assertTrue(image.length <= 2097152);
        assertEquals(1280, decode(image).getWidth());
        assertTrue(sent.getByteArrayExtra("_wxobject_thumbdata").length <= 32768);
    }

    @Test
    public void compressionKeepsSmallBytesAndFallsBackToTheLogo() {
        byte[] small = {1, 2, 3};
        // Bytes already under the limit come back as the same array, not a copy. A data URL with
        // no comma decodes to null.
        assertSame(small, ShareManager.compressImage(null, small, 32768L, true));
        assertNull(ShareManager.decodeDataUrl(null, "data:image/png;base64"));

        // load is called here directly and not through the activity, so the holder's context is
        // set by hand first.
        ShareManager.ShareManagerHolder.instance.context = app();
        // An image string with no comma can't be decoded, so load falls back to the 150×150 logo.
        Object[] loaded = new WebpageShareTask(ShareManager.ShareManagerHolder.instance, "no comma", "u", "t", "d", 0).load();
        Bitmap logo = decode((byte[]) loaded[0]);
        assertEquals(150, logo.getWidth());
        assertEquals(150, logo.getHeight());
    }

    @Test
    public void refusals() throws Exception {
        // An empty string and broken JSON are refused with false.
        assertFalse(activity.dispatchShareJs("", true));
        assertFalse(activity.dispatchShareJs("{not json", false));
        for (int type = 0; type < 3; type++) {
            ShadowToast.reset();
            // Empty content is accepted with true but only shows a toast, for each of the three
            // share types. The toast is reset each round, so the check sees this round's toast.
            assertTrue(activity.dispatchShareJs("{\"sharetype\":" + type + ",\"content\":\"\"}", false));
            assertEquals("您的分享内容不能为空!", ShadowToast.getTextOfLatestToast());
        }
        // With WeChat removed, the share is accepted but ends in the not-installed toast and
        // starts nothing.
        shadowOf(app().getPackageManager()).removePackage("com.tencent.mm");
        assertTrue(activity.dispatchShareJs("{\"sharetype\":0,\"content\":\"hello\"}", false));
        assertEquals("您的设备未安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertNull(awaitStarted());
    }
}

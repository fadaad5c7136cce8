/*
 * Checks how the launched activity's user agent picks up device ids. The OAID comes from the SDK
 * on a first start and from preferences later, and the IMEI comes once READ_PHONE_STATE is
 * granted. The fixed fields come from the manifest. Each test reads the agent through the web
 * view's settings and counts reloads on its shadow.
 */
package com.selrilin.leju;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.selrilin.leju.AppRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebSettings;

import androidx.appcompat.app.AppCompatDelegateImpl;

import app.share.OaidListener;
import config.AppConfig;
import oaid.MainActivityHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentityTest {

    private static String agent(MainActivity activity) {
        return webView(activity).getSettings().getUserAgentString();
    }

    private static String storedOaid() {
        return AppCompatDelegateImpl.AppHelper.getString(app(), "SP_OAID_STORE_KEY", "");
    }

    private static boolean logged(String start) {
        // Matching on a prefix lets a line's variable tail differ.
        return ShadowLog.getLogsForTag(AppCompatDelegateImpl.AppHelper.TAG).stream().anyMatch(item -> item.msg.startsWith(start));
    }

    @Test
    public void firstStartStoresOaidAndPutsItInTheAgent() throws Exception {
        MainActivity activity = launch();
        // The OAID arrives from a worker thread, so the loop sleeps and runs the main looper for
        // up to 200 rounds of 25 ms until the key is set.
        for (int i = 0; i < 200 && storedOaid().isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(storedOaid().isEmpty());
        // The commas on both sides make the value fill the whole oaid field.
        assertTrue(agent(activity).contains(",oaid=" + storedOaid() + ","));
        // The new OAID is followed by exactly one reload.
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
        assertTrue(logged("获取OAID结果ErCode:1008614"));
    }

    @Test
    public void storedOaidSkipsTheSdkAndNullSupplierOnlyLogs() throws Exception {
        // With an OAID stored before launch, the agent is built from it and the SDK logs no
        // result.
        AppCompatDelegateImpl.AppHelper.putString(app(), "SP_OAID_STORE_KEY", "stored-oaid");
        MainActivity activity = launch();
        assertTrue(agent(activity).contains(",oaid=stored-oaid,"));
        assertFalse(logged("获取OAID结果"));

        // Calling the listener directly with no supplier only logs a failure; the stored value and
        // the reload count do not change.
        new OaidListener(new MainActivityHolder(activity)).OnSupport(false, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("获取OAID失败"));
        assertEquals("stored-oaid", storedOaid());
        assertEquals(0, shadowOf(webView(activity)).getReloadInvocations());

        AppConfig.debug = false;
        AppCompatDelegateImpl.AppHelper.log("not while debug is off");
        assertFalse(logged("not while debug is off"));
    }

    @Test
    public void grantedPhoneStatePutsTheImeiInTheAgent() {
        AppCompatDelegateImpl.AppHelper.putString(app(), "SP_OAID_STORE_KEY", "stored-oaid");
        MainActivity activity = launch();
        String before = agent(activity);
        String[] asked = {READ_PHONE_STATE};
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("861234567890123");

        // A denial under request code 1, the code getImei uses, leaves the agent unchanged.
        activity.onRequestPermissionsResult(1, asked, new int[]{PERMISSION_DENIED});
        assertEquals(before, agent(activity));

        shadowOf(app()).grantPermissions(READ_PHONE_STATE);
        // When the permission is granted but the device id is null, getImei answers "", so the
        // agent stays the same and nothing reloads.
        shadowOf(telephony).setDeviceId(null);
        activity.onRequestPermissionsResult(1, asked, new int[]{PERMISSION_GRANTED});
        assertEquals(before, agent(activity));
        assertEquals(0, shadowOf(webView(activity)).getReloadInvocations());

        shadowOf(telephony).setDeviceId("861234567890123");
        // Only a granted permission with a real id both writes it into the agent and causes one
        // reload.
        activity.onRequestPermissionsResult(1, asked, new int[]{PERMISSION_GRANTED});
        assertTrue(agent(activity).contains(",imei=861234567890123,"));
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
    }

    @Test
    public void agentCarriesManifestIdsVersionAndDefaultAgent() {
        MainActivity activity = launch();
        // The message argument prints the actual agent when the pattern fails. imei is empty
        // because the permission was not granted at launch. The mac part allows only the
        // upper-case hex and colons that format and getMacFromFile produce. The quoted platform
        // default agent follows the semicolon, so its dots and brackets match literally.
        assertTrue(agent(activity), Pattern.matches(
                "lxclientapp_xtsy_android\\(appid=1001,channelid=xtsy_official,vercode=1,vername=1\\.0,"
                        + "imei=,oaid=[^,]*,androidid=[^,]*,mac=[0-9A-F:]*\\);"
                        + Pattern.quote(WebSettings.getDefaultUserAgent(activity)), agent(activity)));
    }
}

/*
 * Runs the app without a device. main hands this class to JUnit so that the Robolectric runner
 * builds its sandbox, and the one test method does the launching and printing. The launcher
 * activity is looked up from the manifest's launch intent rather than named in the code, and it is
 * built with that intent.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegateImpl;

import com.selrilin.leju.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * The start, not a test: plays Android's part under Robolectric. It launches the app through its
 * launcher intent, lets the main looper run until the OAID has come, and prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        // Robolectric works only under its runner, so main goes through JUnitCore instead of
        // calling start itself.
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when start passed, so a script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's MAIN and LAUNCHER entry; if there is none it
        // is null and the next line fails.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // The cast makes start fail when the launcher is not MainActivity.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        // The wait is at most 100 rounds of 50 ms, about 5 seconds. If no OAID comes, printing
        // still goes ahead with an empty value.
        for (int i = 0; i < 100 && TextUtils.isEmpty(AppCompatDelegateImpl.AppHelper.getString(app, "SP_OAID_STORE_KEY", "")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        System.out.println("application:  " + app.getClass().getName());
        System.out.println("activity:     " + launcher.getName());
        System.out.println("loaded URL:   " + shadowOf(activity.webViewHelper.webView).getLastLoadedUrl());
        System.out.println("user agent:   " + activity.webViewHelper.webView.getSettings().getUserAgentString());
        System.out.println("OAID stored:  " + AppCompatDelegateImpl.AppHelper.getString(app, "SP_OAID_STORE_KEY", ""));
        // A null request means no permission was asked for.
        System.out.println("asked for:    " + (asked == null ? "nothing"
                : Arrays.toString(asked.requestedPermissions) + " (request code " + asked.requestCode + ")"));
    }
}

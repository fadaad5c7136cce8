/*
 * Stand-in for AndroidX AppCompat's AppCompatActivity: a plain Activity. AppCompat is served only
 * as an AAR whose own AppCompatDelegateImpl would clash with the app's class of that name.
 */
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Unlike AndroidX's class, it has no FragmentActivity base and no AppCompatDelegate.
 */
public class AppCompatActivity extends Activity {
}

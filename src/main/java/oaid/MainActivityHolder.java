/*
 * Keeps a MainActivity in a final field under the OaidCallback type, which is how OaidListener
 * receives it.
 */
package oaid;

import com.selrilin.leju.MainActivity;

/**
 * Carries the activity whose user agent the OAID result updates.
 */
public class MainActivityHolder implements OaidCallback {
    public final MainActivity activity;

    public MainActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}

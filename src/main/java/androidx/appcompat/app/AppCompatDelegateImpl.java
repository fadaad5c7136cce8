/*
 * Static helpers with no state of their own except the SharedPreferences file named after the
 * package, which getString and putString both open. The device readers never throw: each catches
 * every Throwable and answers "" (or null for URL parameters), so callers must test for those
 * values. The MAC readers share one hex formatter and give upper-case, colon-separated text, and
 * getMacFromWifiManager falls through to the wlan0 file when WifiManager gives nothing usable.
 * getImei may start a permission request as a side effect and still return "" on that call.
 */
package androidx.appcompat.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import config.AppConfig;

/**
 * Holds the app's static helper AppHelper: logging, preferences, device identity, URL and manifest
 * reading.
 */
public class AppCompatDelegateImpl {

    public static class AppHelper {
        /**
         * Every log line goes under this tag, and the tests filter logs on it.
         */
        public static final String TAG = "leju";

        /** Debug log, written only while AppConfig.debug is set. */
        public static void log(String message) {
            if (AppConfig.debug) {
                // String.valueOf turns a null message into the text "null", because Log.d throws a
                // NullPointerException on a null message.
                Log.d(TAG, String.valueOf(message));
            }
        }

        /** Reads one string from the app's SharedPreferences. */
        public static String getString(Context context, String key, String defaultValue) {
            return preferences(context).getString(key, defaultValue);
        }

        /** Writes one string to the app's SharedPreferences. */
        public static void putString(Context context, String key, String value) {
            // apply updates the in-memory map at once and writes to disk in the background, so a
            // getString right after sees the new value even before it is saved.
            preferences(context).edit().putString(key, value).apply();
        }

        private static SharedPreferences preferences(Context context) {
            // Readers and writers all use the private file named after the package, so a key
            // written here, such as the stored OAID, is the one the tests read back.
            return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        }

        /**
         * The IMEI. Without READ_PHONE_STATE an Activity asks for it (request code 1) and "" comes
         * back; any failure also gives "".
         */
        public static String getImei(Context context) {
            // Below API 23 the permission is granted at install, so the check is skipped and the
            // id is read directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                if (context instanceof Activity) {
                    ((Activity) context).requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                }
                return "";
            }
            try {
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // getDeviceId may return null or throw, for instance a SecurityException, and both
                // end as "", so a denied read looks the same as a missing id.
                String imei = telephony.getDeviceId();
                return imei == null ? "" : imei;
            } catch (Throwable e) {
                return "";
            }
        }

        /** The URL's query parameters, or null when it has none. */
        public static Map<String, String> getUrlParams(String url) {
            try {
                Uri uri = Uri.parse(url);
                Set<String> names = uri.getQueryParameterNames();
                // An empty set gives null rather than an empty map. A non-hierarchical URI such as
                // a mailto: link makes getQueryParameterNames throw, which also ends as null.
                if (names.isEmpty()) {
                    return null;
                }
                Map<String, String> params = new HashMap<>();
                for (String name : names) {
                    params.put(name, uri.getQueryParameter(name));
                }
                return params;
            } catch (Throwable e) {
                return null;
            }
        }

        /** A value of the manifest's application meta-data as a string, "" when it is missing. */
        public static String getMetaData(Context context, String name) {
            try {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Object value = info.metaData == null ? null : info.metaData.get(name);
                // The Bundle holds numeric meta-data as an Integer or a Float, so String.valueOf
                // turns 1001 into "1001".
                return value == null ? "" : String.valueOf(value);
            } catch (Throwable e) {
                return "";
            }
        }

        /** The Wi-Fi MAC on Android 6, where WifiManager answers a fixed placeholder. */
        public static String getMacFromWifiManager(Context context) {
            try {
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                String mac = wifi.getConnectionInfo().getMacAddress();
                // Empty text and the placeholder both count as no answer and fall through to
                // getMacFromFile.
                if (!TextUtils.isEmpty(mac) && !"02:00:00:00:00:00".equals(mac)) {
                    return mac;
                }
            } catch (Throwable ignored) {
            }
            // The file is also read when WifiManager throws, for example on a null service or null
            // connection info.
            return getMacFromFile();
        }

        /** The MAC of interface wlan0, "" when there is none. */
        public static String getMacFromWlan0() {
            try {
                NetworkInterface wlan = NetworkInterface.getByName("wlan0");
                // getHardwareAddress can return null, and format turns that into "".
                return wlan == null ? "" : format(wlan.getHardwareAddress());
            } catch (Throwable e) {
                return "";
            }
        }

        /** The MAC the system file of wlan0 holds, "" when it can't be read. */
        public static String getMacFromFile() {
            try (BufferedReader reader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"))) {
                String line = reader.readLine();
                // Only the first line is read. Upper-casing makes it match format's output, so
                // "0a:1b" becomes "0A:1B".
                return line == null ? "" : line.trim().toUpperCase();
            } catch (Throwable e) {
                return "";
            }
        }

        /** The MAC of the first interface that has one, "" when none has. */
        public static String getMacFromAnyInterface() {
            try {
                // Interfaces are tried in the order the system lists them, and those without a
                // hardware address give "" and are skipped. A null enumeration makes
                // Collections.list throw, which ends as "".
                for (NetworkInterface item : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    String mac = format(item.getHardwareAddress());
                    if (!TextUtils.isEmpty(mac)) {
                        return mac;
                    }
                }
            } catch (Throwable ignored) {
            }
            return "";
        }

        private static String format(byte[] address) {
            // Null or empty input gives "", which every caller treats as no MAC.
            if (address == null || address.length == 0) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : address) {
                // A colon goes before every byte but the first, so none trails the result.
                if (builder.length() > 0) {
                    builder.append(':');
                }
                // %02X prints a Byte as its unsigned value in two upper-case digits, so {0x0A,
                // (byte) 0xFB} becomes "0A:FB" and not a negative number.
                builder.append(String.format("%02X", b));
            }
            return builder.toString();
        }
    }
}

/*
 * Stand-in for the OAID SDK (MSA), the device's OAID service, which no registry serves here.
 * It answers on a worker thread with an OAID derived from this device's build fingerprint, and
 * returns 1008614: the result comes in the callback.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.os.Build;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MdidSdkHelper {
    public static final int RESULT_IN_CALLBACK = 1008614;

    public static int InitSdk(Context context, boolean logEnabled, final IIdentifierListener listener) {
        final String oaid = UUID.nameUUIDFromBytes(
                (Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.FINGERPRINT).getBytes(StandardCharsets.UTF_8)).toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Always reports support and ignores the context and logEnabled arguments, whereas
                // the MSA SDK can report an unsupported device.
                listener.OnSupport(true, new IdSupplier() {
                    @Override
                    public String getOAID() {
                        return oaid;
                    }
                });
            }
        }, "oaid").start();
        return RESULT_IN_CALLBACK;
    }
}

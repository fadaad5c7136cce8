/*
 * Holds the WeChat api used by the share tasks and supplies their shared helpers: decoding a
 * base64 data URL, shrinking image bytes under a byte limit, and making transaction ids. One
 * instance lives in ShareManagerHolder, and tasks read api and context from it, so register must
 * run on that instance before any task delivers. ShareTask splits each share into load, which
 * builds the payload, and deliver, which sends it; ShareTaskRunner calls them in that order.
 */
package app.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

import util.StringUtil;

public class ShareManager {
    public Context context;
    /**
     * This is null until register runs; tasks skip sending while it is null.
     */
    public IWXAPI api;
    public ShareOptions listener;

    public final String logTag = ShareManager.class.getSimpleName() + "-";

    /**
     * The instance is created when this holder class is first used.
     */
    public static class ShareManagerHolder {
        public static final ShareManager instance = new ShareManager();
    }

    public interface ShareOptions {
    }

    public ShareManager() {

    }

    public void register(Context context) {
        api = WXAPIFactory.createWXAPI(context, "WECHAT_APP_ID_PLACEHOLDER", true);
        api.registerApp("WECHAT_APP_ID_PLACEHOLDER");
    }

    /**
     * Returns the base64-decoded text between the first comma and any second comma. It returns
     * null for an empty string, for a string with no comma (items[1] throws) and for invalid
     * base64 (decode throws); both errors are caught.
     */
    public static byte[] decodeDataUrl(ShareManager manager, String dataUrl) {
        if (TextUtils.isEmpty(dataUrl)) {
            return null;
        }
        byte[] result = null;
        try {
            String[] items = dataUrl.split(",");
            result = Base64.decode(items[1], Base64.DEFAULT);
        } catch (Throwable error) {
            result = null;
            error.printStackTrace();
        }
        return result;
    }

    /**
     * Returns data itself when it already fits maxSize, and null when it is empty or cannot be
     * decoded. Otherwise it returns a JPEG of the image scaled to at most 1280 px on its longer
     * side, or 150 px when thumb is true.
     */
    public static byte[] compressImage(ShareManager manager, byte[] data, long maxSize, boolean thumb) {
        if (data.length <= 0) {
            return null;
        }
        if (data.length <= maxSize) {
            return data;
        }
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            bitmap = BitmapFactory.decodeByteArray(data,0, data.length, options);
            int dtWidth = options.outWidth;
            int dtHeight = options.outHeight;
            int limitSize = 1280;
            if (thumb) {
                limitSize = 150;
            }
            float scale = 1.0f;
            // Both branches divide by the longer side. For example, a 4000x3000 image with limit
            // 1280 gets scale 0.32 and becomes 1280x960, and with limit 150 it becomes 150x113. An
            // image within the limit keeps scale 1.
            if (Math.min(dtHeight, dtWidth) > limitSize) {
                scale = limitSize * 1.0f / (dtHeight + dtWidth - Math.min(dtHeight, dtWidth));
            } else if (Math.max(dtHeight, dtWidth) > limitSize) {
                scale = limitSize * 1.0f / Math.max(dtHeight, dtWidth);
            }
            int width = Math.round(scale * dtWidth);
            int height = Math.round(scale * dtHeight);
            bitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    width,
                    height,
                    true
            );
        } catch (Throwable error) {
            error.printStackTrace();
        }
        if (bitmap == null) {
            return null;
        }
        byte[] result;
        try {
            // data is known to exceed maxSize here, so a positive maxSize becomes the limit. A
            // maxSize of zero or below leaves the limit at data.length, and data is returned.
            long maxImageSize = data.length;
            if (maxSize <= maxImageSize && maxSize > 0) {
                maxImageSize = maxSize;
            }
            if (data.length <= maxImageSize) {
                return data;
            }
            int quality = 100;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // lower the JPEG quality until the result fits
            while (true) {
                baos.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                result = baos.toByteArray();
                if (result.length <= maxImageSize) {
                    break;
                }
                // Quality steps through 100, 90 and so on down to 10, then 8, 6, 4 and 2. If 2
                // still does not fit, the loop ends and that last, oversized result is returned.
                if (quality > 10) {
                    quality -= 10;
                } else {
                    quality -= 2;
                }
                if (quality <= 0) {
                    break;
                }
            }
            baos.close();
        } catch (Throwable error) {
            error.printStackTrace();
            // On any encoding error the original bytes are returned unchanged.
            return data;
        }
        try {
            bitmap.recycle();
        } catch (Throwable ignored) {
        }
        return result;
    }


    /**
     * Joins the type with the current time in milliseconds; a null type gives the time alone.
     */
    public final String newTransactionId(String type) {
        if (type == null) {
            return String.valueOf(System.currentTimeMillis());
        }
        return StringUtil.builder(type)
                .append(System.currentTimeMillis()).toString();
    }

    /**
     * load builds the payload and deliver sends it. A null result from load is still passed to
     * deliver, which must accept it.
     */
    public interface ShareTask {
        Object[] load();

        void deliver(Object[] result);
    }

}

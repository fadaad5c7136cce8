/*
 * Prepares an image for sharing to WeChat and sends it. load decodes the data URL, fits the image
 * within the byte limit and builds a thumbnail, and deliver wraps both in a SendMessageToWX
 * request for the stored scene. load returns null when no bitmap could be made, and deliver then
 * sends nothing. The request goes through the api of the ShareManagerHolder singleton, not through
 * the share field, so that instance must be registered first.
 */
package app.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public class ImageShareTask implements ShareManager.ShareTask {

    public final ShareManager share;
    public final String dataUrl;
    public final int scene;

    public ImageShareTask(ShareManager manager, String dataUrl, int scene) {
        this.share = manager;
        this.dataUrl = dataUrl;
        this.scene = scene;
    }

    @Override
    public Object[] load() {
        byte[] data = ShareManager.decodeDataUrl(share, dataUrl);
        Bitmap bitmap;
        byte[] thumb;
        if (data != null && data.length > 0) {
            // image limited to 2 MB, thumbnail to 32 KB
            byte[] compressed = ShareManager.compressImage(share, data, 2097152L, false);
            if (compressed != null && compressed.length > 0) {
                bitmap = BitmapFactory.decodeByteArray(compressed, 0, compressed.length);
            } else {
                bitmap = null;
            }
            // The thumbnail is built from the original bytes, not from the resized image, and only
            // when the main bitmap decoded. It may still be null.
            thumb = bitmap != null ? ShareManager.compressImage(share, data, 32768L, true) : null;
        } else {
            thumb = null;
            bitmap = null;
        }
        if (bitmap == null) {
            return null;
        }
        return new Object[]{bitmap, thumb};
    }

    @Override
    public void deliver(Object[] result) {
        if (result == null) {
            return;
        }
        IWXAPI api = ShareManager.ShareManagerHolder.instance.api;
        if (api == null) {
            return;
        }
        // Entries are read by position, as load packed them: bitmap first, then thumbnail.
        Bitmap bitmap = result.length > 0 ? (Bitmap) result[0] : null;
        byte[] thumb = result.length > 1 ? (byte[]) result[1] : null;
        if (bitmap != null) {
            WXImageObject media = new WXImageObject(bitmap);
            WXMediaMessage message = new WXMediaMessage();
            message.mediaObject = media;
            message.thumbData = thumb;
            SendMessageToWX.Req args = new SendMessageToWX.Req();
            args.transaction = share.newTransactionId("img");
            args.message = message;
            args.scene = scene;
            // Invoke WeChat open api. send data to WeChat client.
            api.sendReq(args);
        }
    }

}

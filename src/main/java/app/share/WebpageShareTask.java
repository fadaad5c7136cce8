/*
 * Shares a web page link to WeChat. load turns the thumbnail data URL into bytes of at most 32 KB,
 * falling back to a 150x150 copy of the app logo. deliver sends a webpage message with the stored
 * URL, title, description and scene. load always returns a one-item array, and deliver sends
 * nothing when that thumbnail is null or the singleton's api is not registered.
 */
package app.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selrilin.leju.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;

public class WebpageShareTask implements ShareManager.ShareTask {
    public final ShareManager share;
    public final String thumbDataUrl;
    public final String webpageUrl;
    public final String title;
    public final String description;
    public final int scene;

    public WebpageShareTask(ShareManager manager, String thumbDataUrl, String webpageUrl, String title, String description, int scene) {
        this.share = manager;
        this.thumbDataUrl = thumbDataUrl;
        this.webpageUrl = webpageUrl;
        this.title = title;
        this.description = description;
        this.scene = scene;
    }

    @Override
    public Object[] load() {
        byte[] thumb = ShareManager.decodeDataUrl(share, thumbDataUrl);
        if (thumb != null && thumb.length > 0) {
            // An oversized thumbnail is scaled to at most 150 px and re-encoded as JPEG.
            // Undecodable bytes make compressImage return null, which triggers the logo fallback.
            thumb = ShareManager.compressImage(share, thumb, 32768L, true);
        } else {
            thumb = null;
        }
        if (thumb == null) {
            // fall back to the app logo as thumbnail
            Context context = ShareManager.ShareManagerHolder.instance.context;
            if (context != null) {
                try {
                    Bitmap old = BitmapFactory.decodeResource(
                            context.getResources(),
                            R.mipmap.app_logo);
                    // The fixed 150x150 size ignores the logo's aspect ratio.
                    Bitmap bitmap = Bitmap.createScaledBitmap(old,150, 150, true);
                    ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 50 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 50, bmpStream);
                    // Recycling here does no harm because the PNG bytes are already in the stream.
                    bitmap.recycle();
                    thumb = bmpStream.toByteArray();
                    bmpStream.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        return new Object[]{thumb};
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
        byte[] thumb = result.length > 0 ? (byte[]) result[0] : null;
        if (thumb == null) {
            return;
        }
        WXWebpageObject media = new WXWebpageObject();
        media.webpageUrl = this.webpageUrl;
        WXMediaMessage message = new WXMediaMessage(media);
        message.title = this.title;
        message.description = this.description;
        message.thumbData = thumb;
        SendMessageToWX.Req args = new SendMessageToWX.Req();
        args.transaction = share.newTransactionId("webpage");
        args.message = message;
        args.scene = scene;
        api.sendReq(args);
    }
}

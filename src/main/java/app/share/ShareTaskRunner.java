/*
 * Runs a ShareTask's load on whichever thread calls run, then hands the result to deliver on the
 * main thread through a Handler message. A null task does nothing.
 */
package app.share;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ShareTaskRunner implements Runnable {
    public final ShareManager.ShareTask task;

    public ShareTaskRunner(final ShareManager manager, ShareManager.ShareTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task == null) {
            return;
        }
        Object[] result = task.load();
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                task.deliver((Object[]) msg.obj);
                // Returning false lets the handler's own handleMessage run too, which does nothing
                // for a plain Handler.
                return false;
            }
        });
        Message msg = handler.obtainMessage();
        msg.obj = result;
        handler.sendMessage(msg);
    }

}

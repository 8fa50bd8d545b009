/*
 * Handler on the context's main looper that shows the same long toast for every message it
 * receives. The toast text is computed once in the static block.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class ToastHandler extends Handler {
    private static final String MESSAGE;

    final DownloadService service;

    private Context context;

    static {
        // Each character is XORed with a key chosen by pos modulo 5, one character per inner pass,
        // until pos reaches the length; for example pos 4 uses 43. The result is interned into
        // MESSAGE.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        if (length <= 1 || length > pos) {
            do {
                int at = pos;
                char[] original = chars;
                while (true) {
                    char ch = chars[at];
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 37;
                            break;
                        case 1:
                            key = 77;
                            break;
                        case 2:
                            key = 12;
                            break;
                        case 3:
                            key = 39;
                            break;
                        default:
                            key = 43;
                            break;
                    }
                    chars[at] = (char) (key ^ ch);
                    pos++;
                    if (length != 0) {
                        break;
                    }
                    at = length;
                    chars = original;
                }
                chars = original;
            } while (length > pos);
        }
        MESSAGE = new String(chars).intern();
    }

    public ToastHandler(DownloadService service, Context context) {
        // Built on the main looper, so the toast is shown on the UI thread whichever thread sends
        // the message.
        super(context.getMainLooper());
        this.service = service;
        this.context = context;
    }

    @Override
    public final void handleMessage(Message msg) {
        // The message's fields are never read; any message gives the same toast.
        super.handleMessage(msg);
        Toast.makeText(context, MESSAGE, Toast.LENGTH_LONG).show();
    }
}

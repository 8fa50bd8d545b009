/*
 * Routes message codes to a PushService held through a weak reference, so queued or delayed
 * messages do not keep the service alive. Each message is handled only while the service is still
 * reachable and its workerThread is alive; otherwise it is just logged as a warning. Codes 7301,
 * 7302, 7303, 7304 and 7306 read a connection id as a long from the message data under the key
 * STRINGS[0]. Codes 7501 and 7502 carry an OutboundRequest in obj. Some 10xx codes schedule other
 * 10xx codes on this same handler.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.helpers.ConnectingHelper;
import cn.jpush.android.helpers.ServiceStatusHelper;
import cn.jpush.android.util.JLogger;
import cn.jpush.protocol.packet.command.OutboundRequest;

import java.lang.ref.WeakReference;

final class ServiceHandler extends Handler
{
    private static final String[] STRINGS;
    /**
     * Weak so that a delayed message, such as 1011 three seconds out, does not pin a finished
     * service; get() may then return null and the message is dropped.
     */
    private final WeakReference<PushService> serviceRef;

    public ServiceHandler(final PushService referent) {
        this.serviceRef = new WeakReference<PushService>(referent);
    }

    @Override
    public final void handleMessage(final Message message) {
        super.handleMessage(message);
        new StringBuilder(STRINGS[1]).append(message.toString());
        JLogger.verbose();
        final PushService pushService = this.serviceRef.get();
        // All three conditions must hold; a dead or missing worker thread means commands and
        // requests have nowhere to go.
        if (pushService != null && pushService.workerThread != null && pushService.workerThread.isAlive()) {
            final Context applicationContext = pushService.getApplicationContext();
            switch (message.what) {
                // Debounces: any pending 1011 and 1010 are cancelled and a single 1011 is
                // scheduled 3000 ms later. For example, 1006 at 0 s and again at 2 s gives one
                // runDelayedCheck at 5 s.
                case 1006: {
                    this.removeMessages(1011);
                    this.removeMessages(1010);
                    this.sendEmptyMessageDelayed(1011, 3000L);
                    break;
                }
                // Posted by PushConnection 100 ms after registration returns 86400; it stops the
                // service and broadcasts DISCONNECTED.
                case 1001: {
                    JLogger.debug();
                    pushService.stopSelf();
                    ConnectingHelper.sendConnectionChanged(applicationContext, ConnectionState.DISCONNECTED);
                    break;
                }
                case 1003: {
                    pushService.stopSelf();
                    break;
                }
                case 1011: {
                    pushService.runDelayedCheck();
                    break;
                }
                case 1022: {
                    PushService.access$3900(pushService);
                    break;
                }
                case 1002: {
                    // The report's content comes from static fields on PushService, so it reflects
                    // whatever was stored there last.
                    ServiceStatusHelper.report(applicationContext, true, PushService.reportState, PushService.reportDetail, PushService.reportExtra);
                    break;
                }
                case 1010: {
                    // Runs the pending-item work that 1007 schedules and that 1006 can cancel.
                    PushService.access$3300(pushService, pushService.pendingItems);
                    break;
                }
                case 1007: {
                    // Unlike 1006, this does not remove an earlier 1010, so two 1007 messages
                    // within 200 ms run the 1010 work twice.
                    this.sendEmptyMessageDelayed(1010, 200L);
                    break;
                }
                case 1009: {
                    // Uses the live static id rather than an id from the message data, unlike
                    // 7302.
                    pushService.workerThread.onCommand(PushConnection.connectionId.get(), message.obj);
                    break;
                }
                case 7306: {
                    // arg2 is the positive login result that PushConnection put in the message.
                    pushService.onLoginFailed(message.getData().getLong(STRINGS[0]), message.arg2);
                    break;
                }
                case 1004: {
                    // 1004 and 1005 share one routine and differ only in the boolean passed.
                    PushService.access$3400(pushService, true);
                    break;
                }
                case 1005: {
                    PushService.access$3400(pushService, false);
                    break;
                }
                case 7304: {
                    pushService.onLoggedIn(message.getData().getLong(STRINGS[0]));
                    break;
                }
                case 7501: {
                    // 7501 and 7502 are handled identically; obj must be an OutboundRequest or the
                    // cast throws.
                    pushService.workerThread.sendRequest((OutboundRequest) message.obj, 0);
                    break;
                }
                case 7502: {
                    pushService.workerThread.sendRequest((OutboundRequest) message.obj, 0);
                    break;
                }
                case 7302: {
                    // Commands forwarded from PushConnection's receive loop, paired with the id
                    // they arrived on.
                    pushService.workerThread.onCommand(message.getData().getLong(STRINGS[0]), message.obj);
                    break;
                }
                case 7303: {
                    // Sent by PushConnection when a status command reports status 2.
                    PushService.access$3800(pushService, message.getData().getLong(STRINGS[0]));
                    break;
                }
                case 7301: {
                    // Sent by PushConnection.closeConnection, with the id left after the native
                    // close.
                    pushService.onConnectionClosed(message.getData().getLong(STRINGS[0]));
                    break;
                }
                case 7307: {
                    // Clears the flag that closeConnection raises around its native close.
                    PushConnection.closing.set(false);
                    break;
                }
                default: {
                    new StringBuilder(STRINGS[2]).append(message.what);
                    JLogger.verbose();
                    break;
                }
            }
        }
        else {
            JLogger.warn();
        }
    }

    // Decodes the string table.
    static {
        String[] target = new String[3];
        String encoded = "";
        int state = -1;
        int index = 0;
        String[] table = target;
        outer:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            int ready;
            if (length <= 1) {
                pos = 0;
                ready = 0;
            }
            else {
                pos = 0;
                ready = 1;
            }
            while (true) {
                if (ready == 0) {
                    int at = pos;
                    char[] source = chars;
                    while (true) {
                        char ch = chars[at];
                        int key;
                        switch (pos % 5) {
                            case 0: {
                                key = 67;
                                break;
                            }
                            case 1: {
                                key = 8;
                                break;
                            }
                            case 2: {
                                key = 121;
                                break;
                            }
                            case 3: {
                                key = 56;
                                break;
                            }
                            default: {
                                key = 29;
                                break;
                            }
                        }
                        chars[at] = (char) (key ^ ch);
                        pos++;
                        if (length != 0) {
                            break;
                        }
                        at = length;
                        chars = source;
                    }
                    chars = source;
                    ready = 1;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (state) {
                        case 0: {
                            target[index] = value;
                            index = 2;
                            encoded = "";
                            state = 1;
                            target = table;
                            continue outer;
                        }
                        case 1: {
                            target[index] = value;
                            STRINGS = table;
                            break outer;
                        }
                        default: {
                            target[index] = value;
                            encoded = "";
                            state = 0;
                            index = 1;
                            target = table;
                            continue outer;
                        }
                    }
                }
                ready = 0;
            }
        }
    }
}

/*
 * Starts each service component that DeviceUtils.findWakeupServices returns, at most once per
 * timeWindow seconds. The throttle uses a last-run time persisted through PushConfig. If the
 * stored time is -1 or lies more than timeWindow away from now in either direction, it records now
 * and sends an explicit start intent to each component. Otherwise it only logs the gap. Security
 * and illegal-state exceptions from the start calls are caught and logged.
 */
package cn.jpush.android.service;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import cn.jpush.android.PushConfig;
import cn.jpush.android.util.DeviceUtils;
import cn.jpush.android.util.JLogger;

import java.util.List;

final class ServiceWakeupTask implements Runnable
{
    private static final String[] STRINGS;
    final PushService service;
    /**
     * In seconds, because it is compared with currentTimeMillis divided by 1000.
     */
    final long timeWindow;

    ServiceWakeupTask(final PushService service, final long timeWindow) {
        this.service = service;
        this.timeWindow = timeWindow;
    }

    @Override
    public final void run() {
        try {
            final long nowSeconds = System.currentTimeMillis() / 1000L;
            final long lastWakeup = PushConfig.getLastWakeupTime();
            new StringBuilder(STRINGS[1]).append(nowSeconds).append(STRINGS[4]).append(lastWakeup);
            JLogger.debug();
            // abs lets a clock moved far backwards also trigger a run. For example, with
            // timeWindow 3600 and last 1000, now 5000 gives 4000 > 3600 and starts services; now
            // 500 gives 500 and does not.
            if (-1L == lastWakeup || Math.abs(nowSeconds - lastWakeup) > this.timeWindow) {
                final List<ComponentName> services = DeviceUtils.findWakeupServices(this.service.getApplicationContext());
                // Recorded before any start call, so a failure partway through still counts as a
                // run and blocks retries until the window passes.
                PushConfig.setLastWakeupTime(nowSeconds);
                // A null list is treated as empty, so the time is still updated even though
                // nothing is started.
                final int count = (services != null) ? services.size() : 0;
                for (int i = 0; i < count; ++i) {
                    final Intent intent = new Intent();
                    intent.setComponent(services.get(i));
                    // The flag lets the intent reach packages that are in the stopped state; it
                    // exists only from API 12, hence the version check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    }
                    // A throw here ends the loop, so components after the failing one are not
                    // started on this run.
                    this.service.startService(intent);
                }
            }
            else {
                new StringBuilder(STRINGS[0]).append(nowSeconds - lastWakeup);
                JLogger.verbose();
            }
        }
        catch (SecurityException | IllegalStateException ex) {
            // Only these two exception types are caught; any other exception escapes run().
            JLogger.warn(STRINGS[2], STRINGS[3]);
            ex.printStackTrace();
        }
    }

    // Decodes the string table.
    static {
        String[] target = new String[5];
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
                                key = 66;
                                break;
                            }
                            case 1: {
                                key = 75;
                                break;
                            }
                            case 2: {
                                key = 43;
                                break;
                            }
                            case 3: {
                                key = 14;
                                break;
                            }
                            default: {
                                key = 19;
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
                            encoded = "";
                            state = 1;
                            index = 2;
                            target = table;
                            continue outer;
                        }
                        case 1: {
                            target[index] = value;
                            encoded = "";
                            state = 2;
                            index = 3;
                            target = table;
                            continue outer;
                        }
                        case 2: {
                            target[index] = value;
                            index = 4;
                            encoded = "";
                            state = 3;
                            target = table;
                            continue outer;
                        }
                        case 3: {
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

// Stand-in for the push SDK's payload filter: no payload type is internal.
package cn.jpush.android.helpers;

public final class PayloadFilter {
    public static boolean isInternal(int type) {
        return false;
    }
}

// Stand-in for the push SDK's PushGlobals: the connection status the push connection logs.
package cn.jpush.android;

public final class PushGlobals {
    public static int status = 0;
}

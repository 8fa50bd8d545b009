// Stand-in for the push SDK's server info: plain, nothing to apply.
package cn.jpush.android.service;

public class SisInfo {
    public void configure() {
    }
}

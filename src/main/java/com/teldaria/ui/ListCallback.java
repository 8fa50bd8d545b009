/*
 * Outcome of BaseActivity.checkPermissions: onAllGranted when every permission is granted;
 * otherwise onDenied with the denied ones, onGranted with the granted ones, then onSomeDenied.
 */
package com.teldaria.ui;

import java.util.List;

public interface ListCallback {

    void onAllGranted();

    void onDenied(List<String> denied);

    void onGranted(List<String> granted);

    void onSomeDenied();
}

/*
 * Outcome of BaseActivity.checkPermissions: showLoading when every permission is granted;
 * otherwise addItems with the denied ones, showItems with the granted ones, then hideLoading.
 */
package com.teldaria.ui;

import java.util.List;

public interface ListCallback {

    void showLoading();

    void addItems(List<String> denied);

    void showItems(List<String> granted);

    void hideLoading();
}

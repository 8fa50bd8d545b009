/*
 * Stand-in for the Baidu Map SDK's BitmapDescriptor (com.baidu.mapapi.map): a marker icon from one
 * of the app's drawables, decoded with the context kept by SDKInitializer.
 */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.mapapi.SDKInitializer;

public class BitmapDescriptor {

    private final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }

    public Bitmap getBitmap() {
        return BitmapFactory.decodeResource(SDKInitializer.getContext().getResources(), resId);
    }

    public int getResId() {
        return resId;
    }
}
